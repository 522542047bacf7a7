/*
 * Runs SyncWorker's doWork directly on the test thread. It checks the result, what reaches the
 * test server on port 8765, and how the local rows and the last-sync time change. Each test seeds
 * rows through the DAOs and sets the server and network state before running. Afterwards it reads
 * the server back through call() and compares the last-sync time with NEVER to see whether a run
 * recorded one.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.database.DutyDao;
import com.dalvorix.dutytracker.database.ExpenseDao;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.stubserver.StubServer;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.dalvorix.dutytracker.workers.SyncWorker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest extends TestSupport {
    /**
     * The last-sync value before any sync has been recorded.
     */
    private static final String NEVER = "2000-01-01 00:00:00";

    /**
     * Building the worker and calling doWork runs one pass synchronously, without WorkManager
     * scheduling or its retry policy.
     */
    private Result run() { return TestListenableWorkerBuilder.from(app, SyncWorker.class).build().doWork(); }
    private DutyDao duties() { return AppDatabase.getInstance(app).dutyDao(); }
    private ExpenseDao expenses() { return AppDatabase.getInstance(app).expenseDao(); }
    private PrefsManager prefs() { return PrefsManager.getInstance(app); }

    /**
     * Returns the row id from insert. The duty has no server id, so it counts as unsynced.
     */
    private long addDuty(String localId) {
        Duty d = new Duty();
        d.setLocalId(localId); d.setTitle("Shift " + localId); d.setDutyDate("2024-03-05");
        d.setTotalHours(8); d.setTotalEarning(800); d.setContractorName("Ravi");
        return duties().insert(d);
    }

    /** The server's id for each local_id in a list it returns. */
    private Map<String, Integer> serverIds(String token, String path) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        for (JsonElement el : call("GET", path, token, null).getAsJsonArray("data")) {
            JsonObject o = el.getAsJsonObject();
            // If a local_id repeats, the map keeps the id listed last.
            ids.put(o.get("local_id").getAsString(), o.get("id").getAsInt());
        }
        return ids;
    }

    /** Job 25: logged out ends in success with nothing sent; offline asks for a retry. */
    @Test
    public void loggedOutSendsNothingAndOfflineRetries() throws Exception {
        // The account is created and its token kept before logging out, so the server can still be
        // asked directly and shown to have received nothing.
        String token = signIn("asha@example.com");
        prefs().logout();
        addDuty("L1");
        assertEquals(Result.success(), run());
        assertEquals(0, call("GET", "/duties", token, null).getAsJsonArray("data").size());
        assertEquals(1, duties().getUnsynced().size());
        assertEquals(NEVER, prefs().getLastSync());
        // Offline gives retry even while logged out.
        goOffline();
        assertEquals(Result.retry(), run());
    }

    /** Job 25: a failed push keeps items pending; a good one marks them synced under the server's ids. */
    @Test
    public void pushMarksItemsSyncedUnderServerIds() throws Exception {
        signIn("asha@example.com");
        long d1 = addDuty("L1"), d2 = addDuty("L2");
        Expense e = new Expense();
        e.setLocalId("E1"); e.setTitle("Fuel"); e.setAmount(250); e.setExpenseDate("2024-03-05");
        long e1 = expenses().insert(e);
        // The server is stopped while the network is still reported online. The run still
        // succeeds, but the rows stay unsynced and no sync time is recorded.
        server.stop();
        assertEquals(Result.success(), run());
        assertEquals(2, duties().getUnsynced().size());
        assertEquals(NEVER, prefs().getLastSync());

        // A new server starts with no accounts, so the account is registered again. Assigning the
        // field lets the base class stop this server after the test.
        server = StubServer.start(8765);
        String token = signIn("asha@example.com");
        assertEquals(Result.success(), run());
        Map<String, Integer> dutyIds = serverIds(token, "/duties"), expenseIds = serverIds(token, "/expenses");
        assertEquals(2, dutyIds.size());
        // Each local row is matched to the server's row through its local_id and must hold that
        // row's id.
        assertEquals((int) dutyIds.get("L1"), duties().getById(d1).getServerId());
        assertEquals((int) dutyIds.get("L2"), duties().getById(d2).getServerId());
        assertEquals((int) expenseIds.get("E1"), expenses().getById(e1).getServerId());
        assertTrue(duties().getUnsynced().isEmpty() && expenses().getUnsynced().isEmpty());
        assertNotEquals(NEVER, prefs().getLastSync());
        // The pushed duty keeps its totals and contractor on the server.
        JsonObject pushed = call("GET", "/duties", token, null).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(800, pushed.get("total_earning").getAsDouble(), 0.001);
        assertEquals("Ravi", pushed.get("contractor_name").getAsString());
    }

    /** Job 25: with nothing pending it pulls GET /sync and records the time; a failed pull still succeeds. */
    @Test
    public void nothingPendingPulls() throws Exception {
        signIn("asha@example.com");
        // With nothing pending, the run pulls and records a sync time.
        assertEquals(Result.success(), run());
        assertNotEquals(NEVER, prefs().getLastSync());
        // Resetting the time and then stopping the server shows that a failed pull still returns
        // success but records nothing.
        prefs().setLastSync(NEVER);
        server.stop();
        assertEquals(Result.success(), run());
        assertEquals(NEVER, prefs().getLastSync());
    }
}
