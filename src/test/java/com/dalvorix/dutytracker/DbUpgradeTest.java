/*
 * Checks that DBHelper migrates old database files to schema version 3. Each pass writes an
 * old-schema file by hand under the name the helper opens, stamps its version, then reads and
 * writes through the DAOs. The passes check that the old row survives, that new columns take their
 * defaults, and that a payments table exists. Before the next pass the helper is closed, its
 * singleton cleared by reflection and the file deleted, so the second pass starts from a fresh
 * file.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.dalvorix.dutytracker.database.DBHelper;
import com.dalvorix.dutytracker.database.DutyDao;
import com.dalvorix.dutytracker.database.ExpenseDao;
import com.dalvorix.dutytracker.database.PaymentDao;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.models.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest extends TestSupport {
    /**
     * Version 1 columns. It has no total_hours, local_id or title, and no work_day_type,
     * daily_rate or contractor_name.
     */
    private static final String DUTIES_V1 = "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0,"
            + " duty_date TEXT, start_time TEXT, total_earning REAL DEFAULT 0,"
            + " is_synced INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0";
    /**
     * Version 2 appends these columns to the version 1 list. The work-day, daily-rate and
     * contractor columns are still absent here, so they must come from the upgrade.
     */
    private static final String DUTIES_V2 = ", total_hours REAL DEFAULT 0, local_id TEXT, title TEXT, description TEXT, duty_type TEXT DEFAULT 'shift',"
            + " end_time TEXT, break_minutes INTEGER DEFAULT 0, hourly_rate REAL DEFAULT 0, status TEXT DEFAULT 'scheduled',"
            + " notes TEXT, color_tag TEXT DEFAULT '#6366F1', created_at TEXT, updated_at TEXT";
    private static final String EXPENSES_V1 = "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0,"
            + " amount REAL DEFAULT 0, category TEXT DEFAULT 'other', expense_date TEXT, is_synced INTEGER DEFAULT 0,"
            + " is_deleted INTEGER DEFAULT 0, created_at TEXT";
    private static final String EXPENSES_V2 = ", local_id TEXT, title TEXT, description TEXT,"
            + " payment_method TEXT DEFAULT 'cash', notes TEXT, updated_at TEXT";

    /** DBHelper.onUpgrade: a v1 (no total_hours yet) and a v2 file open as v3 with their rows, the v3 defaults and a payments table. */
    @Test
    public void upgradesVersion1And2FilesToVersion3() throws Exception {
        for (int version = 1; version <= 2; version++) {
            File file = app.getDatabasePath("duty_tracker_local.db");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Version 2 tables are built as the version 1 columns plus the extra list.
            old.execSQL("CREATE TABLE duties (" + DUTIES_V1 + (version == 2 ? DUTIES_V2 : "") + ")");
            old.execSQL("CREATE TABLE expenses (" + EXPENSES_V1 + (version == 2 ? EXPENSES_V2 : "") + ")");
            old.execSQL("INSERT INTO duties (server_id, duty_date, start_time, total_earning, is_synced)"
                    + " VALUES (7, '2024-03-05', '09:00', 500, 1)");
            old.execSQL("INSERT INTO expenses (server_id, amount, category, expense_date, is_synced)"
                    + " VALUES (8, 120, 'food', '2024-03-05', 1)");
            // Stamps the file's user version, which the helper compares against 3 when it opens
            // the file, so the upgrade path runs.
            old.setVersion(version);
            old.close();

            // getInstance must open the file written just above, which is why the singleton is
            // cleared at the end of each pass.
            DBHelper helper = DBHelper.getInstance(app);
            DutyDao duties = new DutyDao(helper);
            Duty d = duties.getAll().get(0);
            assertEquals(7, d.getServerId());
            assertEquals(500, d.getTotalEarning(), 1e-9);
            assertEquals("shift", d.getDutyType());
            assertEquals("scheduled", d.getStatus());
            // Migrated rows must read as a full day with a daily rate of 0 and no contractor.
            assertEquals("full", d.getWorkDayType());
            assertEquals(0, d.getDailyRate(), 1e-9);
            assertNull(d.getContractorName());
            assertEquals("full", duties.getWorkDayTypeForDate("2024-03-05"));
            // Writing the new columns proves the upgrade added them, rather than the reader only
            // supplying defaults.
            Duty daily = new Duty();
            daily.setDutyDate("2024-03-06");
            daily.setWorkDayType("half");
            daily.setDailyRate(300);
            daily.setContractorName("Alpha");
            duties.insert(daily);
            assertEquals("half", duties.getWorkDayTypeForDate("2024-03-06"));
            assertEquals(300, duties.getByContractor("Alpha").get(0).getDailyRate(), 1e-9);
            Expense e = new ExpenseDao(helper).getAll().get(0);
            assertEquals(120, e.getAmount(), 1e-9);
            assertEquals("cash", e.getPaymentMethod());
            // Inserting and totalling a payment proves the payments table exists after the
            // upgrade.
            PaymentDao payments = new PaymentDao(helper);
            Payment p = new Payment();
            p.setContractorName("Alpha");
            p.setAmount(40);
            payments.insert(p);
            assertEquals(40, payments.getTotalPaidByContractor("Alpha"), 1e-9);
            assertEquals(3, helper.getReadableDatabase().getVersion());

            helper.close();
            // Clears the private static instance so the next getInstance builds a new helper for
            // the next pass's file.
            Field f = DBHelper.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            app.deleteDatabase("duty_tracker_local.db");
        }
    }
}
