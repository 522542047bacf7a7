/*
 * Holds one process-wide set of the three DAOs. All three are built on the single shared DBHelper,
 * so every caller that goes through getInstance reads and writes the same SQLite database.
 */
package com.dalvorix.dutytracker.database;

import android.content.Context;

public class AppDatabase {

    private static AppDatabase instance;

    private final DutyDao    dutyDao;
    private final ExpenseDao expenseDao;
    private final PaymentDao paymentDao;

    private AppDatabase(Context context) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dutyDao    = new DutyDao(dbHelper);
        expenseDao = new ExpenseDao(dbHelper);
        paymentDao = new PaymentDao(dbHelper);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        // Only the application context is stored, so the cached instance never keeps an Activity
        // alive.
        if (instance == null) instance = new AppDatabase(context.getApplicationContext());
        return instance;
    }

    public DutyDao    dutyDao()    { return dutyDao;    }
    public ExpenseDao expenseDao() { return expenseDao; }
    public PaymentDao paymentDao() { return paymentDao; }
}
