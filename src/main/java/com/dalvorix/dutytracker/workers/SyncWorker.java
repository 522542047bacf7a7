/*
 * Background WorkManager job that pushes locally changed duties and expenses to the server in one
 * request and then marks them synced. It asks to run again later when offline or when anything
 * throws, and finishes at once when no user is logged in. With nothing pending it only asks the
 * server for changes since the stored last-sync time. Otherwise it sends both lists in one body to
 * /sync, takes the server id returned for each local_id through serverId, marks every sent row
 * synced and stores the new last-sync time.
 */
package com.dalvorix.dutytracker.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Returning retry lets WorkManager run the job again later under its backoff policy,
        // instead of treating a missing network as a failure.
        if (!NetworkUtils.isConnected(getApplicationContext())) return Result.retry();

        try {
            PrefsManager prefs = PrefsManager.getInstance(getApplicationContext());
            // With no login there is nothing to send, and returning success stops further runs of
            // this request.
            if (!prefs.isLoggedIn()) return Result.success();

            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            ApiClient   api = ApiClient.getInstance(getApplicationContext());

            // Get unsynced items
            List<Duty>    unsyncedDuties  = db.dutyDao().getUnsynced();
            List<Expense> unsyncedExpenses = db.expenseDao().getUnsynced();

            // A pull happens only on this path; a run that pushes changes does not also pull.
            if (unsyncedDuties.isEmpty() && unsyncedExpenses.isEmpty()) {
                // Just pull server changes
                pullFromServer(api, db, prefs);
                return Result.success();
            }

            // Build sync payload
            Map<String, Object> syncPayload = new HashMap<>();

            // Duties
            JsonArray dutiesArr = new JsonArray();
            for (Duty d : unsyncedDuties) {
                JsonObject obj = new JsonObject();
                // Records the server has never seen have a server id of 0 or less and are sent
                // without this field, so only local_id identifies them.
                if (d.getServerId() > 0) obj.addProperty("server_id", d.getServerId());
                obj.addProperty("local_id",    d.getLocalId());
                obj.addProperty("title",       d.getTitle());
                obj.addProperty("description", d.getDescription());
                obj.addProperty("duty_type",   d.getDutyType());
                obj.addProperty("duty_date",   d.getDutyDate());
                obj.addProperty("start_time",  d.getStartTime());
                obj.addProperty("end_time",    d.getEndTime());
                obj.addProperty("break_minutes", d.getBreakMinutes());
                obj.addProperty("hourly_rate", d.getHourlyRate());
                obj.addProperty("total_hours", d.getTotalHours());
                obj.addProperty("total_earning", d.getTotalEarning());
                obj.addProperty("daily_rate",  d.getDailyRate());
                obj.addProperty("work_day_type", d.getWorkDayType());
                obj.addProperty("contractor_name", d.getContractorName());
                obj.addProperty("status",      d.getStatus());
                obj.addProperty("notes",       d.getNotes());
                obj.addProperty("color_tag",   d.getColorTag());
                // Deleted rows are still sent, flagged as deleted, so the deletion reaches the
                // server.
                obj.addProperty("is_deleted",  d.isDeleted());
                dutiesArr.add(obj);
            }

            // Expenses
            JsonArray expensesArr = new JsonArray();
            for (Expense e : unsyncedExpenses) {
                JsonObject obj = new JsonObject();
                if (e.getServerId() > 0) obj.addProperty("server_id", e.getServerId());
                obj.addProperty("local_id",       e.getLocalId());
                obj.addProperty("title",          e.getTitle());
                obj.addProperty("amount",         e.getAmount());
                obj.addProperty("category",       e.getCategory());
                obj.addProperty("expense_date",   e.getExpenseDate());
                obj.addProperty("payment_method", e.getPaymentMethod());
                obj.addProperty("notes",          e.getNotes());
                obj.addProperty("is_deleted",     e.isDeleted());
                expensesArr.add(obj);
            }

            JsonObject body = new JsonObject();
            body.add("duties",   dutiesArr);
            body.add("expenses", expensesArr);

            ApiResponse resp = api.syncPost("/sync", body);

            // On a null or failed answer no row is marked, so the same rows are read as unsynced
            // on the next run, though this run still reports success.
            if (resp != null && resp.isSuccess()) {
                // Mark local items as synced, under the server id the answer gives for each local_id
                JsonObject ids = resp.getData().getAsJsonObject();
                for (Duty d : unsyncedDuties) {
                    // Each duty is marked synced under the id from the answer. For example, a duty
                    // with local_id "a1" answered by {"local_id":"a1","id":42} gets 42.
                    db.dutyDao().markSynced(d.getId(), serverId(ids, "duties", d.getLocalId(), d.getServerId()));
                }
                for (Expense e : unsyncedExpenses) {
                    db.expenseDao().markSynced(e.getId(), serverId(ids, "expenses", e.getLocalId(), e.getServerId()));
                }
                // Updated only after a successful push, so a failed push keeps the older time for
                // the next pull.
                prefs.setLastSync(DateUtils.now());
            }

            return Result.success();

        } catch (Exception e) {
            // Any exception from the database, the request or the parsing of the answer makes
            // WorkManager run the job again.
            return Result.retry();
        }
    }

    /** The server id that the sync answer gives for this local_id, else the one already known. */
    private int serverId(JsonObject data, String key, String localId, int known) {
        // Scans the answer's array under this key in order and returns on the first entry whose
        // local_id matches. A null localId never matches, so the known id is kept.
        for (JsonElement el : data.getAsJsonArray(key)) {
            JsonObject o = el.getAsJsonObject();
            if (localId != null && localId.equals(o.get("local_id").getAsString())) return o.get("id").getAsInt();
        }
        return known;
    }

    private void pullFromServer(ApiClient api, AppDatabase db, PrefsManager prefs) {
        try {
            String since = prefs.getLastSync();
            // Exceptions here are swallowed, so a failed pull still lets doWork report success.
            ApiResponse resp = api.syncGet("/sync?since=" + since);
            // The last-sync time moves to now only on a successful answer that carries data;
            // otherwise the next pull asks again from the same point.
            if (resp != null && resp.isSuccess() && resp.getData() != null) {
                prefs.setLastSync(DateUtils.now());
            }
        } catch (Exception ignored) {}
    }
}
