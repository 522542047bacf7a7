/*
 * Stores and reads rows of the payments table through DBHelper, with buildContentValues and
 * fromCursor converting between Payment objects and column values. Deletion is either soft,
 * setting is_deleted so the list and total queries skip the row, or hard, removing it.
 * Per-contractor queries filter on contractor_name and return that contractor's payments newest
 * first or their summed amount.
 */
package com.dalvorix.dutytracker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvorix.dutytracker.models.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for payments table.
 */
public class PaymentDao {

    /**
     * Each method asks this helper for a readable or writable database per call.
     */
    private final DBHelper helper;

    public PaymentDao(DBHelper helper) {
        this.helper = helper;
    }

    public long insert(Payment p) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv  = buildContentValues(p);
        // New rows start not deleted, since buildContentValues leaves is_deleted out; returns the
        // new row id, or -1 if the insert fails.
        cv.put("is_deleted", 0);
        return db.insert("payments", null, cv);
    }

    /**
     * Rewrites all mapped columns of the row with p's id; is_deleted is not among them, so the
     * deletion state is kept.
     */
    public void update(Payment p) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv  = buildContentValues(p);
        db.update("payments", cv,
                "id=?",
                new String[]{String.valueOf(p.getId())});
    }

    /**
     * Removes the row itself rather than flagging it.
     */
    public void hardDelete(long id) {
        helper.getWritableDatabase().delete("payments",
                "id=?",
                new String[]{String.valueOf(id)});
    }

    public void deleteById(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Soft delete: only is_deleted changes; is_synced keeps its current value.
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        db.update("payments", cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    public Payment getById(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM payments WHERE id=? LIMIT 1",
                new String[]{String.valueOf(id)});
        Payment result = null;
        // Returns null when the id matches no row; soft-deleted rows are still returned, with
        // isDeleted true.
        if (c.moveToFirst()) result = fromCursor(c);
        c.close();
        return result;
    }

    public List<Payment> getAll() {
        List<Payment> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Soft-deleted rows are hidden; payments on the same date have no further sort key.
        Cursor c = db.rawQuery(
                "SELECT * FROM payments WHERE is_deleted=0 ORDER BY payment_date DESC", null);
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /** Non-deleted payments for a specific contractor, newest first. */
    public List<Payment> getByContractor(String contractorName) {
        List<Payment> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT * FROM payments WHERE contractor_name=? AND is_deleted=0 ORDER BY payment_date DESC",
                new String[]{contractorName});
        while (c.moveToNext()) list.add(fromCursor(c));
        c.close();
        return list;
    }

    /** Total amount paid out to a specific contractor across all non-deleted payments. */
    public double getTotalPaidByContractor(String contractorName) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM payments WHERE contractor_name=? AND is_deleted=0",
                new String[]{contractorName});
        // COALESCE gives 0 for a contractor with no payments, so the method returns 0 instead of
        // reading a NULL.
        double total = 0;
        if (c.moveToFirst()) total = c.getDouble(0);
        c.close();
        return total;
    }

    public void clearAll() {
        // Removes every payment row at once, deleted or not.
        helper.getWritableDatabase().delete("payments", null, null);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private ContentValues buildContentValues(Payment p) {
        // id and is_deleted are left out; insert sets is_deleted itself and update leaves it
        // unchanged.
        ContentValues cv = new ContentValues();
        cv.put("server_id",        p.getServerId());
        cv.put("local_id",         p.getLocalId());
        cv.put("contractor_name",  p.getContractorName());
        cv.put("amount",           p.getAmount());
        cv.put("payment_date",     p.getPaymentDate());
        cv.put("notes",            p.getNotes());
        cv.put("is_synced",        p.isSynced() ? 1 : 0);
        cv.put("created_at",       p.getCreatedAt());
        cv.put("updated_at",       p.getUpdatedAt());
        return cv;
    }

    private Payment fromCursor(Cursor c) {
        Payment p = new Payment();
        p.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        p.setServerId(c.getInt(c.getColumnIndexOrThrow("server_id")));
        p.setLocalId(c.getString(c.getColumnIndexOrThrow("local_id")));
        p.setContractorName(c.getString(c.getColumnIndexOrThrow("contractor_name")));
        p.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
        p.setPaymentDate(c.getString(c.getColumnIndexOrThrow("payment_date")));
        p.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
        // Flags read as true only when stored as 1.
        p.setSynced(c.getInt(c.getColumnIndexOrThrow("is_synced")) == 1);
        p.setDeleted(c.getInt(c.getColumnIndexOrThrow("is_deleted")) == 1);
        p.setCreatedAt(c.getString(c.getColumnIndexOrThrow("created_at")));
        p.setUpdatedAt(c.getString(c.getColumnIndexOrThrow("updated_at")));
        return p;
    }
}
