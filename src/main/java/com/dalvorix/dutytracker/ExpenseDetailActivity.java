/*
 * Shows one stored expense, looked up by the id passed in the intent. The record is read from the
 * local database on a background thread, then the screen is filled on the UI thread. It is loaded
 * in onCreate and again in every onResume, so coming back to this screen shows current values.
 * Deleting asks for confirmation. It then removes the record on the server and with the DAO's
 * hardDelete, or uses deleteById when offline, when the record has no server id, or when the
 * server call fails.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ExpenseDetailActivity - View expense details.
 */
public class ExpenseDetailActivity extends BaseActivity {

    /**
     * A single thread runs the load and delete tasks one after another. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor;
    private Expense expense;
    private long expenseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expense_detail);

        executor = Executors.newSingleThreadExecutor();
        // If the extra is missing, -1 is used. loadExpense closes the screen whenever the lookup
        // returns null.
        expenseId = getIntent().getLongExtra("expense_id", -1);

        View root = findViewById(R.id.rootLayout);
        applyWindowInsets(root);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddExpenseActivity.class);
            intent.putExtra("expense_id", expenseId);
            intent.putExtra("mode", "edit");
            startActivity(intent);
            // This screen closes once the edit screen is opened, so going back from editing does
            // not land on stale details.
            finish();
        });

        MaterialButton btnDelete = findViewById(R.id.btnDelete);
        if (btnDelete != null) {
            btnDelete.setOnClickListener(v ->
                new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_confirm)
                    .setPositiveButton(R.string.delete, (d, w) -> deleteExpense())
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            );
        }

        loadExpense();
    }

    private void loadExpense() {
        executor.execute(() -> {
            // The field is written here on the executor thread and read later by bindViews and
            // deleteExpense.
            expense = AppDatabase.getInstance(this).expenseDao().getById(expenseId);
            if (expense == null) {
                runOnUiThread(this::finish);
                return;
            }
            // Views may only be touched on the UI thread, so binding is posted there.
            runOnUiThread(this::bindViews);
        });
    }

    private void bindViews() {
        if (expense == null) return;

        String currency = PrefsManager.getInstance(this).getCurrency();

        setText(R.id.tvTitle, expense.getTitle() != null ? expense.getTitle() : "Untitled");
        setText(R.id.tvCategory, capitalize(expense.getCategory()));
        setText(R.id.tvCategoryIcon, expense.getCategoryIcon());
        // The formatted amount is prefixed with a dash, so the amount reads as spent money.
        setText(R.id.tvAmount, "– " + CurrencyUtils.format(expense.getAmount(), currency));
        setText(R.id.tvDate, DateUtils.formatDate(expense.getExpenseDate()));
        setText(R.id.tvPaymentMethod, capitalize(expense.getPaymentMethod()));

        String notes = expense.getNotes();
        // The notes row is made visible only for notes that are not blank. Otherwise it keeps the
        // visibility set in the layout.
        if (notes != null && !notes.trim().isEmpty()) {
            setText(R.id.tvNotes, notes.trim());
            View rowNotes = findViewById(R.id.rowNotes);
            if (rowNotes != null) rowNotes.setVisibility(View.VISIBLE);
        }
    }

    private void deleteExpense() {
        if (expense == null) return;

        executor.execute(() -> {
            // The server is only called when online and the record has a positive server id. A
            // record without one takes the local-only branch.
            if (NetworkUtils.isConnected(this) && expense.getServerId() > 0) {
                ApiClient.getInstance(this).delete(
                    "/expenses?id=" + expense.getServerId(),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            AppDatabase.getInstance(ExpenseDetailActivity.this)
                                .expenseDao().hardDelete(expense.getId());
                            // The toast and finish are posted to the UI thread after the database
                            // write.
                            runOnUiThread(() -> {
                                showToast("Expense deleted");
                                finish();
                            });
                        }
                        @Override
                        public void onError(String error) {
                            AppDatabase.getInstance(ExpenseDetailActivity.this)
                                .expenseDao().deleteById(expense.getId());
                            runOnUiThread(() -> {
                                showToast("Deleted locally, will sync later");
                                finish();
                            });
                        }
                    }
                );
            } else {
                AppDatabase.getInstance(this).expenseDao().deleteById(expense.getId());
                runOnUiThread(() -> {
                    showToast("Expense deleted");
                    finish();
                });
            }
        });
    }

    private void setText(int id, String text) {
        TextView tv = findViewById(id);
        if (tv != null) tv.setText(text);
    }

    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        // For example, "credit_card" becomes "Credit card": only the first character is
        // uppercased, and underscores become spaces.
        return s.substring(0, 1).toUpperCase() + s.substring(1).replace('_', ' ');
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a first open queues two loads on the single
        // thread.
        loadExpense();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but rejects any new ones.
        executor.shutdown();
    }
}
