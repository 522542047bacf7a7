/*
 * Lazily builds one process-wide holder around a single DBHelper and gives out the same expense,
 * duty and payment DAOs to every caller.
 */
package com.dalvorix.dutytracker;

import android.content.Context;

import com.dalvorix.dutytracker.database.DBHelper;
import com.dalvorix.dutytracker.database.DutyDao;
import com.dalvorix.dutytracker.database.ExpenseDao;
import com.dalvorix.dutytracker.database.PaymentDao;

public class AppDatabase {
    private static AppDatabase instance;
    private final DutyDao dutyDao;
    private final ExpenseDao expenseDao;
    private final PaymentDao paymentDao;

    private AppDatabase(Context ctx) {
        DBHelper helper = DBHelper.getInstance(ctx);
        this.dutyDao    = new DutyDao(helper);
        this.expenseDao = new ExpenseDao(helper);
        this.paymentDao = new PaymentDao(helper);
    }

    /**
     * Synchronized so concurrent first calls create only one instance. It keeps the application
     * context, not the caller's, so an activity is not held for the life of the process.
     */
    public static synchronized AppDatabase getInstance(Context ctx) {
        if (instance == null)
            instance = new AppDatabase(ctx.getApplicationContext());
        return instance;
    }

    public DutyDao    dutyDao()    { return dutyDao; }
    public ExpenseDao expenseDao() { return expenseDao; }
    public PaymentDao paymentDao() { return paymentDao; }
}
