/*
 * Reads and writes rows of the expenses table through a shared DBHelper, with buildContentValues
 * mapping an Expense to column values on the way in and fromCursor mapping each row back on the
 * way out. Deletion is normally soft: the row stays with is_deleted set, the list, count and total
 * queries skip it, but getUnsynced does not, so pending deletions can be pushed. insertOrReplace
 * merges incoming records by server_id or local_id. markSynced stores the server's id after an
 * upload, which lets later merges find the row by server_id.
 */
package com.dalvorix.dutytracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvorix.dutytracker.models.Expense;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for expenses table.
 */
public class ExpenseDao {

    /**
     * Source of the database handle; each method asks it for a readable or writable database per
     * call rather than keeping one.
     */
    private final DBHelper helper;

    public ExpenseDao(DBHelper helper) {
        this.helper = helper;
    }

    // ── Write ───────────────────────────────────────────────────────────────

    public long insert(Expense e) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv  = buildContentValues(e);
        // New rows always start not deleted, whatever e.isDeleted() says, because
        // buildContentValues leaves is_deleted out. Returns the new row id, or -1 if SQLite
        // rejects the insert.
        cv.put("is_deleted", 0);
        return db.insert("expenses", null, cv);
    }

    /**
     * Overwrites every mapped column of the row whose id equals e.getId(); is_deleted is not among
     * the values, so a soft-deleted row stays deleted. Nothing changes when the id matches no row.
     */
    public void update(Expense e) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv  = buildContentValues(e);
        db.update("expenses", cv,
                "id=?",
                new String[]{String.valueOf(e.getId())});
    }

    /**
     * Updates the existing row matched by server_id (or, without one, by local_id),
     * otherwise inserts a new row.
     */
    public void insertOrReplace(Expense e) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // A positive server id is the preferred match key; 0 or below falls through to the
        // local_id check.
        if (e.getServerId() > 0) {
            Cursor c = db.rawQuery(
                    "SELECT id FROM expenses WHERE server_id=? LIMIT 1",
                    new String[]{String.valueOf(e.getServerId())});

            // On a match the existing row id is reused, so the caller's object points at that row.
            // Example: server_id 42 already stored as id 7, so e gets id 7 and row 7 is
            // overwritten, is_deleted included from e.
            if (c.moveToFirst()) {
                long existingId = c.getLong(0);
                c.close();
                e.setId(existingId);
                ContentValues cv = buildContentValues(e);
                cv.put("is_deleted", e.isDeleted() ? 1 : 0);
                db.update("expenses", cv,
                        "id=?",
                        new String[]{String.valueOf(existingId)});
                return;
            }
            // No row had this server id, so a new row is added and its id written back into e.
            c.close();

            ContentValues cv = buildContentValues(e);
            cv.put("is_deleted", e.isDeleted() ? 1 : 0);
            long newId = db.insert("expenses", null, cv);
            e.setId(newId);

        } else if (e.getLocalId() != null && !e.getLocalId().isEmpty()) {
            // Same update-or-insert as above, keyed on local_id instead, for records that have no
            // server id yet.
            Cursor c = db.rawQuery(
                    "SELECT id FROM expenses WHERE local_id=? LIMIT 1",
                    new String[]{e.getLocalId()});

            if (c.moveToFirst()) {
                long existingId = c.getLong(0);
                c.close();
                e.setId(existingId);
                ContentValues cv = buildContentValues(e);
                cv.put("is_deleted", e.isDeleted() ? 1 : 0);
                db.update("expenses", cv,
                        "id=?",
                        new String[]{String.valueOf(existingId)});
                return;
            }
            c.close();

            ContentValues cv = buildContentValues(e);
            cv.put("is_deleted", e.isDeleted() ? 1 : 0);
            long newId = db.insert("expenses", null, cv);
            e.setId(newId);

        } else {
            // Neither key present: plain insert, which forces is_deleted to 0 and does not write
            // the new id back into e.
            insert(e);
        }
    }

    public void deleteById(long id) {
        // Soft delete: the row stays, is_deleted is set and is_synced cleared, so getUnsynced
        // returns the row and the deletion reaches the server.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        cv.put("is_synced", 0);
        db.update("expenses", cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Removes the row outright; unlike deleteById, nothing is left for getUnsynced to report.
     */
    public void hardDelete(long id) {
        helper.getWritableDatabase().delete("expenses",
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row carrying this server id, if any.
     */
    public void hardDeleteByServerId(int serverId) {
        helper.getWritableDatabase().delete("expenses",
                "server_id=?",
                new String[]{String.valueOf(serverId)});
    }

    // ── Read ────────────────────────────────────────────────────────────────

    public Expense getById(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM expenses WHERE id=? LIMIT 1",
                new String[]{String.valueOf(id)});
        Expense result = null;
        // Returns null when no row has this id; soft-deleted rows are still returned, with
        // isDeleted true.
        if (c.moveToFirst()) result = fromCursor(c);
        c.close();
        return result;
    }

    public List<Expense> getAll() {
        List<Expense> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Hides soft-deleted rows; the second sort key orders expenses on the same date by
        // created_at, newest first.
        Cursor c = db.rawQuery(
                "SELECT * FROM expenses WHERE is_deleted=0 ORDER BY expense_date DESC, created_at DESC", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public List<Expense> getByCategory(String category) {
        List<Expense> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM expenses WHERE is_deleted=0 AND category=? ORDER BY expense_date DESC, created_at DESC",
                new String[]{category});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public List<Expense> getByDateRange(String fromDate, String toDate) {
        List<Expense> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // BETWEEN includes both bounds, so both arguments must be written in the same format as
        // the stored expense_date values for the range to match. Only expense_date orders the
        // result.
        Cursor c = db.rawQuery(
                "SELECT * FROM expenses WHERE expense_date BETWEEN ? AND ? AND is_deleted=0 ORDER BY expense_date DESC",
                new String[]{fromDate, toDate});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    public List<Expense> getUnsynced() {
        List<Expense> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // No is_deleted filter: unsynced soft-deleted rows are returned too, with isDeleted true.
        Cursor c = db.rawQuery(
                "SELECT * FROM expenses WHERE is_synced=0", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /** Sum of all non-deleted expense amounts within a date range. */
    public double getTotalAmount(String fromDate, String toDate) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // SUM over no rows gives NULL, so COALESCE turns an empty range into 0.
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM expenses WHERE expense_date BETWEEN ? AND ? AND is_deleted=0",
                new String[]{fromDate, toDate});
        double total = 0;
        if (c.moveToFirst()) total = c.getDouble(0);
        c.close();
        return total;
    }

    /** Count of non-deleted expenses in a date range. */
    public int getCount(String fromDate, String toDate) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // COUNT yields one row even for an empty range, giving 0; the filter matches
        // getTotalAmount, so both cover the same rows.
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM expenses WHERE expense_date BETWEEN ? AND ? AND is_deleted=0",
                new String[]{fromDate, toDate});
        int count = 0;
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        return count;
    }

    // ── Sync helpers ────────────────────────────────────────────────────────

    public void markSynced(long id, int serverId) {
        // Matches on the id column, not on local_id.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_synced", 1);
        // With the server id stored, a later insertOrReplace for the same record finds this row by
        // server_id instead of adding a second one.
        cv.put("server_id", serverId);
        db.update("expenses", cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    public void clearAll() {
        // Deletes every row, synced or not, with no soft delete.
        helper.getWritableDatabase().delete("expenses", null, null);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private ContentValues buildContentValues(Expense e) {
        // Leaves out id and is_deleted: the row id is never written from the model, and each
        // caller sets is_deleted itself or leaves it alone.
        ContentValues cv = new ContentValues();
        cv.put("server_id",      e.getServerId());
        cv.put("local_id",       e.getLocalId());
        cv.put("title",          e.getTitle());
        cv.put("description",    e.getDescription());
        cv.put("amount",         e.getAmount());
        cv.put("category",       e.getCategory());
        cv.put("expense_date",   e.getExpenseDate());
        cv.put("payment_method", e.getPaymentMethod());
        cv.put("notes",          e.getNotes());
        cv.put("is_synced",      e.isSynced() ? 1 : 0);
        cv.put("created_at",     e.getCreatedAt());
        cv.put("updated_at",     e.getUpdatedAt());
        return cv;
    }

    private Expense fromCursor(Cursor c) {
        Expense e = new Expense();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // queries using this helper select all columns.
        e.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        e.setServerId(c.getInt(c.getColumnIndexOrThrow("server_id")));
        e.setLocalId(c.getString(c.getColumnIndexOrThrow("local_id")));
        e.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        e.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        e.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
        e.setCategory(c.getString(c.getColumnIndexOrThrow("category")));
        e.setExpenseDate(c.getString(c.getColumnIndexOrThrow("expense_date")));
        e.setPaymentMethod(c.getString(c.getColumnIndexOrThrow("payment_method")));
        e.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
        // Flags are stored as integers; only the value 1 reads as true.
        e.setSynced(c.getInt(c.getColumnIndexOrThrow("is_synced")) == 1);
        e.setDeleted(c.getInt(c.getColumnIndexOrThrow("is_deleted")) == 1);
        e.setCreatedAt(c.getString(c.getColumnIndexOrThrow("created_at")));
        e.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updated_at")));
        return e;
    }
}
