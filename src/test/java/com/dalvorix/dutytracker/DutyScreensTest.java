/*
 * Robolectric UI tests for adding, editing, deleting and viewing a duty. Some tests sign in and
 * use the server's REST endpoints through TestSupport; others go offline first. Each test types
 * into fields, clicks, waits for the screen to finish, then checks the toast, the local DAO state
 * and, where relevant, the server's duty list. texts and confirm are package-visible statics that
 * CalendarPaymentsTest also uses.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.database.DutyDao;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.network.ApiClient;
import com.google.android.material.chip.Chip;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9-11: adding, editing, deleting and viewing a duty. */
@RunWith(RobolectricTestRunner.class)
public class DutyScreensTest extends TestSupport {

    /** Job 9: a shift with status and contractor shows live totals, is stored, POSTed and marked synced. */
    @Test
    public void addShiftDutyOnlineIsPostedAndMarkedSynced() throws Exception {
        // The token from signIn is used later to read the server's duty list.
        String token = signIn("asha@example.com");
        AddDutyActivity a = launch(AddDutyActivity.class);
        type(a, R.id.etTitle, "Gate duty");
        type(a, R.id.etStartTime, "09:00 AM");
        type(a, R.id.etEndTime, "05:30 PM");
        type(a, R.id.etBreak, "30");
        type(a, R.id.etRate, "100");
        // 09:00 AM to 05:30 PM is 8.5 hours; less the 30-minute break that is 8.0 hours, and 8.0 ×
        // 100 = 800.
        assertEquals("8.0 hrs|₹800.00", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        click(a, R.id.chipStatusCompleted);
        type(a, R.id.etContractor, "Ravi");
        click(a, R.id.btnSave);
        waitFor("save", a::isFinishing);
        assertEquals("Duty saved", toast());
        JsonArray list = duties(token);
        assertEquals(1, list.size());
        JsonObject s = list.get(0).getAsJsonObject();
        // Times reach the server in 24-hour form, so 05:30 PM becomes 17:30. The type defaults to
        // shift.
        assertEquals("Gate duty|shift|09:00|17:30|completed|Ravi", s.get("title").getAsString() + "|"
                + s.get("duty_type").getAsString() + "|" + s.get("start_time").getAsString() + "|"
                + s.get("end_time").getAsString() + "|" + s.get("status").getAsString() + "|"
                + s.get("contractor_name").getAsString());
        assertEquals(800, s.get("total_earning").getAsDouble(), 0.001);
        Duty d = dao().getAll().get(0);
        assertTrue(d.isSynced());
        // The local row takes its server id from the id the server assigned.
        assertEquals(s.get("id").getAsInt(), d.getServerId());
    }

    /** Job 9: hourly, custom and daily (full/half/overtime) show their group and live totals; offline it is saved locally only. */
    @Test
    public void dutyTypesShowLiveTotalsAndSaveOffline() throws Exception {
        String token = signIn("asha@example.com");
        // Goes offline before launching, so the save can only be local.
        goOffline();
        AddDutyActivity a = launch(AddDutyActivity.class);
        click(a, R.id.chipHourly);
        type(a, R.id.etHoursWorked, "7.5");
        type(a, R.id.etHourlyRate, "12.345");
        // 7.5 × 12.345 = 92.5875, which shows rounded to 92.59.
        assertEquals("7.5 hrs|₹92.59", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        click(a, R.id.chipCustom);
        type(a, R.id.etCustomHours, "3");
        type(a, R.id.etCustomEarning, "450");
        // For the custom type, hours and earning are taken as typed.
        assertEquals("3.0 hrs|₹450.00", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        click(a, R.id.chipDaily);
        type(a, R.id.etDailyRate, "200");
        // A full day is 8 hours at the daily rate of 200.
        assertEquals("8.0 hrs|₹200.00", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        click(a, R.id.chipHalfDay);
        // A half day is 4 hours at half the rate, 100.
        assertEquals("4.0 hrs|₹100.00", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        click(a, R.id.chipOvertime);
        // Overtime is 12 hours at one and a half times the rate, 300.
        assertEquals("12.0 hrs|₹300.00", texts(a, R.id.tvCalcHours, R.id.tvCalcEarning));
        int[] groups = {R.id.groupShift, R.id.groupHourly, R.id.groupDaily, R.id.groupCustom};
        // Only the group for the selected type, daily, stays visible.
        for (int g : groups) assertEquals(g == R.id.groupDaily, a.findViewById(g).getVisibility() == View.VISIBLE);
        type(a, R.id.etTitle, "Site work");
        click(a, R.id.btnSave);
        waitFor("save", a::isFinishing);
        assertEquals("Saved offline", toast());
        // The last selected day type, overtime, is what gets stored, and the row is not marked
        // synced.
        Duty d = dao().getAll().get(0);
        assertEquals("daily|overtime|12.0|300.0|false", d.getDutyType() + "|" + d.getWorkDayType() + "|"
                + d.getTotalHours() + "|" + d.getTotalEarning() + "|" + d.isSynced());
        // The server list is still empty because nothing was posted while offline.
        assertEquals(0, duties(token).size());
    }

    /** Job 10: edit mode loads the duty, PUTs the change (server record updated); delete confirms, DELETEs and removes it locally. */
    @Test
    public void editDutyPutsChangeAndDeleteRemovesIt() throws Exception {
        String token = signIn("asha@example.com");
        // Creates the duty on the server, then stores the server's copy locally as synced, so
        // editing starts from a record the server knows.
        JsonObject r = call("POST", "/duties", token, "{\"local_id\":\"L1\",\"title\":\"Gate duty\","
                + "\"duty_type\":\"hourly\",\"duty_date\":\"2025-03-07\",\"total_hours\":8,\"hourly_rate\":100,"
                + "\"total_earning\":800,\"status\":\"scheduled\"}").getAsJsonObject("data");
        Duty seed = ApiClient.getInstance(app).getGson().fromJson(r, Duty.class);
        seed.setSynced(true);
        long id = dao().insert(seed);
        // Both extras are needed: mode selects edit mode and duty_id picks the row to load.
        Intent edit = new Intent(app, AddDutyActivity.class).putExtra("mode", "edit").putExtra("duty_id", id);
        AddDutyActivity a = launch(AddDutyActivity.class, edit);
        // Fields fill in asynchronously, so this waits for the stored hours.
        waitFor("load", () -> text(a, R.id.etHoursWorked).equals("8.0"));
        assertEquals("Edit Duty|Gate duty|100.0|₹800.00", texts(a, R.id.tvScreenTitle, R.id.etTitle,
                R.id.etHourlyRate, R.id.tvCalcEarning));
        assertTrue(((Chip) a.findViewById(R.id.chipHourly)).isChecked());
        type(a, R.id.etTitle, "Main gate");
        // 10 hours × 100 = 1,000, which the server must show after the update.
        type(a, R.id.etHoursWorked, "10");
        click(a, R.id.btnSave);
        waitFor("update", a::isFinishing);
        assertEquals("Duty updated", toast());
        JsonArray list = duties(token);
        assertEquals(1, list.size());
        assertEquals("Main gate", list.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(1000, list.get(0).getAsJsonObject().get("total_earning").getAsDouble(), 0.001);
        assertTrue(dao().getById(id).isSynced());

        AddDutyActivity b = launch(AddDutyActivity.class, edit);
        waitFor("load", () -> text(b, R.id.etTitle).equals("Main gate"));
        click(b, R.id.btnDelete);
        // Delete asks first; confirm presses the dialog's positive button.
        confirm();
        waitFor("delete", b::isFinishing);
        assertEquals("Duty deleted", toast());
        // The server keeps the record with is_deleted set, while the local row is removed
        // entirely.
        assertTrue(duties(token).get(0).getAsJsonObject().get("is_deleted").getAsBoolean());
        assertNull(dao().getById(id));
    }

    /** Job 11: the detail shows a daily and a shift duty with their rows, opens the editor, and deletes (offline: locally). */
    @Test
    public void dutyDetailShowsDutyOpensEditorAndDeletes() {
        // A half-day daily duty with a rate of 600 and an earning of 300, plus the optional text
        // fields that each show their own row.
        Duty d = duty("Brick work", "daily", "completed");
        d.setWorkDayType("half");
        d.setDailyRate(600);
        d.setTotalHours(4);
        d.setTotalEarning(300);
        d.setDescription("Wall");
        d.setContractorName("Ravi");
        d.setNotes("Bring tools");
        long id = dao().insert(d);
        DutyDetailActivity a = launch(DutyDetailActivity.class,
                new Intent(app, DutyDetailActivity.class).putExtra("duty_id", id));
        waitFor("bind", () -> text(a, R.id.tvTitle).equals("Brick work"));
        assertEquals("Daily Wage|Completed|4.0 hrs|₹300.00|07 Mar 2025|Half Day|₹600.00 / day|Wall|Ravi|Bring tools",
                texts(a, R.id.tvType, R.id.tvStatus, R.id.tvTotalHours, R.id.tvTotalEarning, R.id.tvDate,
                        R.id.tvDayType, R.id.tvDailyRate, R.id.tvWorkDesc, R.id.tvContractor, R.id.tvNotes));
        // The daily fields and the text fields are shown; time, break and rate are hidden.
        assertEquals("11111000", rows(a));
        // Edit opens the editor in edit mode for the same id and finishes the detail screen.
        click(a, R.id.btnEdit);
        Intent i = nextStarted(a);
        assertEquals(AddDutyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("edit", i.getStringExtra("mode"));
        assertEquals(id, i.getLongExtra("duty_id", -1));
        assertTrue(a.isFinishing());

        Duty s = duty("Gate duty", "shift", "in_progress");
        s.setStartTime("09:00");
        s.setEndTime("17:30");
        s.setBreakMinutes(30);
        s.setHourlyRate(100);
        long sid = dao().insert(s);
        goOffline();
        DutyDetailActivity b = launch(DutyDetailActivity.class,
                new Intent(app, DutyDetailActivity.class).putExtra("duty_id", sid));
        waitFor("bind", () -> text(b, R.id.tvTitle).equals("Gate duty"));
        // Stored 24-hour times are shown in 12-hour form.
        assertEquals("Shift|In Progress|09:00 AM  →  05:30 PM|30 minutes|₹100.00 / hr",
                texts(b, R.id.tvType, R.id.tvStatus, R.id.tvTime, R.id.tvBreak, R.id.tvRate));
        // Only the shift rows show, because this duty sets no day type, description, contractor or
        // notes.
        assertEquals("00000111", rows(b));
        click(b, R.id.btnDelete);
        confirm();
        waitFor("delete", b::isFinishing);
        assertEquals("Duty deleted", toast());
        // Offline delete is a soft delete: the first duty stays listed, and this one stays stored
        // with its deleted flag.
        assertEquals(1, dao().getAll().size());
        assertTrue(dao().getById(sid).isDeleted());
    }

    private DutyDao dao() {
        return AppDatabase.getInstance(app).dutyDao();
    }

    /**
     * The fixed date 2025-03-07 is what the detail screen shows as 07 Mar 2025.
     */
    private static Duty duty(String title, String type, String status) {
        Duty d = new Duty();
        d.setTitle(title);
        d.setDutyType(type);
        d.setStatus(status);
        d.setDutyDate("2025-03-07");
        return d;
    }

    /**
     * Reads the data array from GET /duties, which is the server's current list for this user.
     */
    private JsonArray duties(String token) throws Exception {
        return call("GET", "/duties", token, null).getAsJsonArray("data");
    }

    /** Visibility of the optional detail rows, 1 = shown. */
    private static String rows(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.rowDayType, R.id.rowDailyRate, R.id.rowWorkDesc, R.id.rowContractor,
                R.id.rowNotes, R.id.rowTime, R.id.rowBreak, R.id.rowRate})
            sb.append(a.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        return sb.toString();
    }

    /**
     * Joins the text of each view with a pipe, in the order the ids are given, so one assertion
     * can compare several fields at once.
     */
    static String texts(Activity a, int... ids) {
        StringJoiner j = new StringJoiner("|");
        for (int id : ids) j.add(text(a, id));
        return j.toString();
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the confirmed action has
     * been dispatched.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
