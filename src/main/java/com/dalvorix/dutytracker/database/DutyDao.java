/*
 * Maps Duty objects to and from rows of the duties table and answers the list, total and count
 * queries built on it. Each call takes a readable or writable database from the shared DBHelper
 * and closes its cursor before returning. Deletion is soft by default: deleteById flags the row
 * and clears is_synced, and most queries filter on is_deleted=0. getUnsynced and markSynced form
 * the push side of syncing, while insertOrReplace merges incoming rows by server_id or local_id.
 * Dates are stored as TEXT, and ranges compare them as strings.
 */
package com.dalvorix.dutytracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvorix.dutytracker.models.Duty;

import java.util.ArrayList;
import java.util.List;

public class DutyDao {

    private final DBHelper helper;

    public DutyDao(DBHelper helper) { this.helper = helper; }

    /**
     * is_deleted is forced to 0 because buildContentValues leaves it out. id is omitted as well,
     * so SQLite assigns the next AUTOINCREMENT value and returns it, or -1 if the insert fails.
     */
    public long insert(Duty duty) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = buildContentValues(duty);
        cv.put("is_deleted", 0);
        return db.insert("duties", null, cv);
    }

    /**
     * Rewrites every mapped column of the row with this id. is_deleted is not among the values, so
     * a soft-deleted row stays deleted. is_synced is written from the Duty, so the row reaches
     * getUnsynced only if the Duty's synced flag is false.
     */
    public void update(Duty duty) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update("duties", buildContentValues(duty), "id=?",
                new String[]{String.valueOf(duty.getId())});
    }

    /**
     * Upsert keyed by server_id when it is positive, otherwise by a non-empty local_id. The
     * matched or new row id is written back onto the Duty, and is_deleted comes from the Duty
     * rather than being forced to 0. Example: a Duty with serverId 42 updates the row whose
     * server_id is 42, even if its local_id differs. With serverId 0 and an empty localId, it
     * falls through to a plain insert.
     */
    public void insertOrReplace(Duty duty) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Server duty: match by server_id
        if (duty.getServerId() > 0) {
            // Because of LIMIT 1, if several rows share this server_id only the first one found is
            // updated.
            Cursor c = db.rawQuery("SELECT id FROM duties WHERE server_id=? LIMIT 1",
                    new String[]{String.valueOf(duty.getServerId())});
            if (c.moveToFirst()) {
                // The cursor is closed before the write in both branches.
                long existingId = c.getLong(0); c.close();
                duty.setId(existingId);
                ContentValues cv = buildContentValues(duty);
                cv.put("is_deleted", duty.isDeleted() ? 1 : 0);
                db.update("duties", cv, "id=?", new String[]{String.valueOf(existingId)});
            } else {
                c.close();
                ContentValues cv = buildContentValues(duty);
                cv.put("is_deleted", duty.isDeleted() ? 1 : 0);
                long newId = db.insert("duties", null, cv);
                duty.setId(newId);
            }
        } else if (duty.getLocalId() != null && !duty.getLocalId().isEmpty()) {
            Cursor c = db.rawQuery("SELECT id FROM duties WHERE local_id=? LIMIT 1",
                    new String[]{duty.getLocalId()});
            if (c.moveToFirst()) {
                long existingId = c.getLong(0); c.close();
                duty.setId(existingId);
                ContentValues cv = buildContentValues(duty);
                cv.put("is_deleted", duty.isDeleted() ? 1 : 0);
                db.update("duties", cv, "id=?", new String[]{String.valueOf(existingId)});
            } else {
                c.close();
                ContentValues cv = buildContentValues(duty);
                cv.put("is_deleted", duty.isDeleted() ? 1 : 0);
                long newId = db.insert("duties", null, cv);
                duty.setId(newId);
            }
        } else {
            // Neither key is usable here, so the row is inserted with is_deleted 0 whatever the
            // Duty's own flag says.
            insert(duty);
        }
    }

    /**
     * Soft delete. The row stays and only vanishes from queries that filter is_deleted=0.
     * is_synced is cleared, so the next sync pushes the deletion.
     */
    public void deleteById(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        cv.put("is_synced", 0);
        db.update("duties", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the row outright. Unlike deleteById, nothing is left behind for getUnsynced to push.
     */
    public void hardDelete(long id) {
        helper.getWritableDatabase().delete("duties", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row with this server_id. A value of 0 matches all rows that never received a
     * server id, since 0 is the column default.
     */
    public void hardDeleteByServerId(int serverId) {
        helper.getWritableDatabase().delete("duties", "server_id=?",
                new String[]{String.valueOf(serverId)});
    }

    /**
     * There is no is_deleted filter, so a soft-deleted row is still returned. Returns null when
     * the id does not exist.
     */
    public Duty getById(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM duties WHERE id=? LIMIT 1",
                new String[]{String.valueOf(id)});
        Duty d = null;
        if (c.moveToFirst()) d = fromCursor(c);
        c.close();
        return d;
    }

    /**
     * Newest first: rows are ordered by duty_date descending, then by start_time descending within
     * a day, both as string comparisons.
     */
    public List<Duty> getAll() {
        List<Duty> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM duties WHERE is_deleted=0 ORDER BY duty_date DESC, start_time DESC", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public List<Duty> getByStatus(String status) {
        List<Duty> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM duties WHERE is_deleted=0 AND status=? ORDER BY duty_date DESC, start_time DESC",
                new String[]{status});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /**
     * BETWEEN is inclusive at both ends and compares TEXT, so all dates must share one zero-padded
     * format for the range to hold. Within the range, only duty_date orders the rows.
     */
    public List<Duty> getByDateRange(String startDate, String endDate) {
        List<Duty> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM duties WHERE duty_date BETWEEN ? AND ? AND is_deleted=0"
                        + " ORDER BY duty_date DESC",
                new String[]{startDate, endDate});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public List<Duty> getByContractor(String contractorName) {
        List<Duty> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM duties WHERE contractor_name=? AND is_deleted=0"
                        + " ORDER BY duty_date DESC",
                new String[]{contractorName});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /**
     * DISTINCT collapses repeated names, and null or empty names are skipped. Matching is exact,
     * so names that differ only in case appear as separate entries.
     */
    public List<String> getAllContractors() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT DISTINCT contractor_name FROM duties "
                        + "WHERE contractor_name IS NOT NULL AND contractor_name != '' "
                        + "AND is_deleted=0 ORDER BY contractor_name ASC",
                null);
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /**
     * COALESCE turns the NULL that SUM gives over zero rows into 0, so a contractor with no live
     * duties yields 0.0.
     */
    public double getTotalEarningByContractor(String name) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(total_earning),0) FROM duties "
                        + "WHERE contractor_name=? AND is_deleted=0",
                new String[]{name});
        double val = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return val;
    }

    public int getCountByContractor(String name) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM duties WHERE contractor_name=? AND is_deleted=0",
                new String[]{name});
        int val = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return val;
    }

    /**
     * month is 1-based. Example: year 2024 and month 3 give the bounds 2024-03-01 and 2024-03-31.
     * As text, every real day of a shorter month, such as 2024-02-29, still sorts at or below its
     * -31 bound, so one upper bound covers every month. A date with several duties is listed once.
     */
    public List<String> getWorkedDatesInMonth(int year, int month) {
        List<String> list = new ArrayList<>();
        String from = String.format("%04d-%02d-01", year, month);
        String to   = String.format("%04d-%02d-31", year, month);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT DISTINCT duty_date FROM duties "
                        + "WHERE duty_date BETWEEN ? AND ? AND is_deleted=0 ORDER BY duty_date",
                new String[]{from, to});
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /**
     * There is no ORDER BY, so when several duties share the date, SQLite decides which row
     * answers. Returns null when no live duty exists on that date.
     */
    public String getWorkDayTypeForDate(String date) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT work_day_type FROM duties WHERE duty_date=? AND is_deleted=0 LIMIT 1",
                new String[]{date});
        String val = null;
        if (c.moveToFirst()) val = c.getString(0);
        c.close();
        return val;
    }

    /**
     * No is_deleted filter, so soft-deleted rows waiting to be synced are included.
     */
    public List<Duty> getUnsynced() {
        List<Duty> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // There is no ORDER BY, so rows come back in whatever order SQLite yields them.
        Cursor c = db.rawQuery("SELECT * FROM duties WHERE is_synced=0", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /**
     * Uses the same inclusive text range as getByDateRange. COALESCE makes an empty range return 0
     * rather than NULL.
     */
    public double getTotalEarning(String startDate, String endDate) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(total_earning),0) FROM duties"
                        + " WHERE duty_date BETWEEN ? AND ? AND is_deleted=0",
                new String[]{startDate, endDate});
        double val = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return val;
    }

    /**
     * Same range and zero fallback as getTotalEarning, applied to the stored total_hours values.
     */
    public double getTotalHours(String startDate, String endDate) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(total_hours),0) FROM duties"
                        + " WHERE duty_date BETWEEN ? AND ? AND is_deleted=0",
                new String[]{startDate, endDate});
        double val = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return val;
    }

    public int getCount(String startDate, String endDate) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM duties WHERE duty_date BETWEEN ? AND ? AND is_deleted=0",
                new String[]{startDate, endDate});
        int val = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return val;
    }

    /**
     * Sets is_synced and the given server id on one row. is_deleted is left as it is, so a
     * soft-deleted row stays flagged but no longer appears in getUnsynced.
     */
    public void markSynced(long id, int serverId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_synced", 1);
        cv.put("server_id", serverId);
        db.update("duties", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes every duty row, including soft-deleted and unsynced ones.
     */
    public void clearAll() {
        helper.getWritableDatabase().delete("duties", null, null);
    }

    /**
     * Maps every column except id and is_deleted. id is the key used in the WHERE clauses, and
     * is_deleted is set separately by each caller. Booleans are stored as 1 or 0.
     */
    private ContentValues buildContentValues(Duty d) {
        ContentValues cv = new ContentValues();
        cv.put("server_id",      d.getServerId());
        cv.put("local_id",       d.getLocalId());
        cv.put("title",          d.getTitle());
        cv.put("description",    d.getDescription());
        cv.put("duty_type",      d.getDutyType());
        cv.put("duty_date",      d.getDutyDate());
        cv.put("start_time",     d.getStartTime());
        cv.put("end_time",       d.getEndTime());
        cv.put("break_minutes",  d.getBreakMinutes());
        cv.put("hourly_rate",    d.getHourlyRate());
        cv.put("total_hours",    d.getTotalHours());
        cv.put("total_earning",  d.getTotalEarning());
        cv.put("status",         d.getStatus());
        cv.put("notes",          d.getNotes());
        cv.put("color_tag",      d.getColorTag());
        cv.put("daily_rate",     d.getDailyRate());
        cv.put("work_day_type",  d.getWorkDayType());
        cv.put("contractor_name",d.getContractorName());
        cv.put("is_synced",      d.isSynced() ? 1 : 0);
        cv.put("created_at",     d.getCreatedAt());
        cv.put("updated_at",     d.getUpdatedAt());
        return cv;
    }

    /**
     * Reads each column by name, so the order of columns in SELECT * does not matter. A column
     * missing from the unguarded reads throws IllegalArgumentException.
     */
    private Duty fromCursor(Cursor c) {
        Duty d = new Duty();
        d.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        d.setServerId(c.getInt(c.getColumnIndexOrThrow("server_id")));
        d.setLocalId(c.getString(c.getColumnIndexOrThrow("local_id")));
        d.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        d.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        d.setDutyType(c.getString(c.getColumnIndexOrThrow("duty_type")));
        d.setDutyDate(c.getString(c.getColumnIndexOrThrow("duty_date")));
        d.setStartTime(c.getString(c.getColumnIndexOrThrow("start_time")));
        d.setEndTime(c.getString(c.getColumnIndexOrThrow("end_time")));
        d.setBreakMinutes(c.getInt(c.getColumnIndexOrThrow("break_minutes")));
        d.setHourlyRate(c.getDouble(c.getColumnIndexOrThrow("hourly_rate")));
        d.setTotalHours(c.getDouble(c.getColumnIndexOrThrow("total_hours")));
        d.setTotalEarning(c.getDouble(c.getColumnIndexOrThrow("total_earning")));
        d.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        d.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
        d.setColorTag(c.getString(c.getColumnIndexOrThrow("color_tag")));
        // v3 columns — guarded in case they are missing
        try { d.setDailyRate(c.getDouble(c.getColumnIndexOrThrow("daily_rate")));      } catch (Exception ignored) {}
        try { d.setWorkDayType(c.getString(c.getColumnIndexOrThrow("work_day_type"))); } catch (Exception ignored) {}
        try { d.setContractorName(c.getString(c.getColumnIndexOrThrow("contractor_name"))); } catch (Exception ignored) {}
        d.setSynced(c.getInt(c.getColumnIndexOrThrow("is_synced")) == 1);
        d.setDeleted(c.getInt(c.getColumnIndexOrThrow("is_deleted")) == 1);
        d.setCreatedAt(c.getString(c.getColumnIndexOrThrow("created_at")));
        d.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updated_at")));
        return d;
    }
}
