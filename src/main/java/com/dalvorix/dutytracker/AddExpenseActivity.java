/*
 * Screen that creates a new expense or edits an existing one. Each save writes the record to the
 * local database first, on a single background thread. When the device is online it then sends the
 * record to the server and stores the returned server id. Edit mode is chosen when the "mode"
 * extra is "edit"; the row is then read by "expense_id" and fills the form. Chip selections are
 * converted to and from lowercase strings. Each save or delete that gets past its checks ends by
 * clearing the loading state, showing a toast and closing the screen.
 */
package com.dalvorix.dutytracker;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddExpenseActivity extends BaseActivity {

    private TextInputEditText etTitle, etAmount, etDate, etNotes;
    private ChipGroup chipCategory, chipPayment;
    private MaterialButton btnSave;
    private TextView btnDelete, tvScreenTitle;
    private LinearProgressIndicator progressBar;
    private AppDatabase db;
    private ExecutorService executor;

    /**
     * isEditMode and editId come from the intent; existingExpense is set on the executor thread by
     * loadExpense and is later read by saveExpense and deleteExpense.
     */
    private boolean isEditMode = false;
    private long editId = -1;
    private Expense existingExpense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_expense);
        db       = AppDatabase.getInstance(this);
        // One worker thread runs database work in submission order, so the load queued in onCreate
        // runs before any save or delete queued later.
        executor = Executors.newSingleThreadExecutor();
        initViews();
        setupListeners();
        applyWindowInsets(findViewById(R.id.rootLayout));

        String mode = getIntent().getStringExtra("mode");
        if ("edit".equals(mode)) {
            isEditMode = true;
            editId = getIntent().getLongExtra("expense_id", -1);
            tvScreenTitle.setText(R.string.edit_expense);
            btnDelete.setVisibility(View.VISIBLE);
            loadExpense();
        } else {
            // A new expense gets today's date by default; in edit mode the date comes from the
            // loaded row instead.
            etDate.setText(DateUtils.today());
        }
    }

    private void initViews() {
        etTitle       = findViewById(R.id.etTitle);
        etAmount      = findViewById(R.id.etAmount);
        etDate        = findViewById(R.id.etDate);
        etNotes       = findViewById(R.id.etNotes);
        chipCategory  = findViewById(R.id.chipCategory);
        chipPayment   = findViewById(R.id.chipPayment);
        btnSave       = findViewById(R.id.btnSave);
        btnDelete     = findViewById(R.id.btnDelete);
        tvScreenTitle = findViewById(R.id.tvScreenTitle);
        progressBar   = findViewById(R.id.progressBar);
    }

    private void setupListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etDate.setOnClickListener(v -> {
            // The picker opens on the current date. Its month is 0-based, so month index 0 is
            // written as "01", giving the same yyyy-MM-dd shape in any locale.
            Calendar cal = Calendar.getInstance();
            DatePickerDialog dlg = new DatePickerDialog(this,
                (view, year, month, day) ->
                    etDate.setText(String.format(Locale.US, "%04d-%02d-%02d",
                        year, month + 1, day)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
            dlg.show();
        });

        btnSave.setOnClickListener(v -> saveExpense());

        btnDelete.setOnClickListener(v ->
            new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.delete, (d, w) -> deleteExpense())
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    /**
     * When no chip is checked, getCheckedChipId returns View.NO_ID and the result falls through to
     * "other", as it does for chipOther. These strings must match the cases in selectCategoryChip.
     */
    private String getSelectedCategory() {
        int id = chipCategory.getCheckedChipId();
        if (id == R.id.chipFood)          return "food";
        if (id == R.id.chipTravel)        return "travel";
        if (id == R.id.chipBills)         return "bills";
        if (id == R.id.chipShopping)      return "shopping";
        if (id == R.id.chipHealth)        return "health";
        if (id == R.id.chipEntertainment) return "entertainment";
        if (id == R.id.chipEducation)     return "education";
        if (id == R.id.chipRent)          return "rent";
        if (id == R.id.chipUtilities)     return "utilities";
        return "other";
    }

    /**
     * Cash is the fallback when no payment chip, or the cash chip, is checked; selectPaymentChip
     * reverses this mapping.
     */
    private String getSelectedPayment() {
        int id = chipPayment.getCheckedChipId();
        if (id == R.id.chipCard)     return "card";
        if (id == R.id.chipUpi)      return "upi";
        if (id == R.id.chipOtherPay) return "other";
        return "cash";
    }

    /**
     * Validation runs in order: title, then amount, then date. The first empty field shows its
     * toast and stops the save before any loading state or database work begins.
     */
    private void saveExpense() {
        String title  = getText(etTitle);
        String amount = getText(etAmount);
        String date   = getText(etDate);

        if (title.isEmpty())  { showToast("Enter title"); return; }
        if (amount.isEmpty()) { showToast("Enter amount"); return; }
        if (date.isEmpty())   { showToast("Select date"); return; }

        double amt;
        // Double.parseDouble accepts "12.50" as 12.5 but rejects "12,50", which ends the save with
        // "Invalid amount".
        try { amt = Double.parseDouble(amount); }
        catch (Exception e) { showToast("Invalid amount"); return; }

        // This disables the save button while the background work runs, so another tap cannot
        // queue a second save.
        setLoading(true);

        // In edit mode the loaded object is reused, so its row id, server id, local id and
        // creation time carry over unchanged; only the form fields below are overwritten.
        Expense expense = isEditMode && existingExpense != null
            ? existingExpense : new Expense();
        expense.setTitle(title);
        expense.setAmount(amt);
        expense.setExpenseDate(date);
        expense.setCategory(getSelectedCategory());
        expense.setPaymentMethod(getSelectedPayment());
        expense.setNotes(getText(etNotes));
        // Each save starts out unsynced; only markSynced, after the server answers with an id,
        // changes that.
        expense.setSynced(false);

        // A local id and a creation time are assigned only to new records; an edit keeps the ones
        // it was loaded with.
        if (!isEditMode) {
            expense.setLocalId(DateUtils.generateLocalId());
            expense.setCreatedAt(DateUtils.now());
        }
        expense.setUpdatedAt(DateUtils.now());

        executor.execute(() -> {
            if (isEditMode) {
                db.expenseDao().update(expense);
            } else {
                // The row id returned by insert is stored back on the object so markSynced can
                // address this row later.
                expense.setId(db.expenseDao().insert(expense));
            }

            if (NetworkUtils.isConnected(this)) {
                Map<String, Object> body = new HashMap<>();
                // The server id is sent only for an edit whose row already has one above zero; a
                // new record is identified by local_id alone.
                if (isEditMode && expense.getServerId() > 0)
                    body.put("id", expense.getServerId());
                body.put("local_id",       expense.getLocalId());
                body.put("title",          expense.getTitle());
                body.put("amount",         expense.getAmount());
                body.put("category",       expense.getCategory());
                body.put("expense_date",   expense.getExpenseDate());
                body.put("payment_method", expense.getPaymentMethod());
                body.put("notes",          expense.getNotes());

                ApiClient.ApiCallback cb = new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse r) {
                        try {
                            // The server id is read from data.id only when data is a JSON object.
                            // Any parse failure is ignored, which leaves the row unsynced while
                            // the screen still reports "Saved".
                            if (r.getData() != null && r.getData().isJsonObject()) {
                                JsonObject d = r.getData().getAsJsonObject();
                                if (d.has("id")) {
                                    int sid = d.get("id").getAsInt();
                                    if (sid > 0)
                                        db.expenseDao().markSynced(expense.getId(), sid);
                                }
                            }
                        } catch (Exception ignored) {}
                        runOnUiThread(() -> { setLoading(false); showToast("Saved"); finish(); });
                    }
                    @Override
                    public void onError(String e) {
                        // On a network or server error the row stays in the database unsynced, so
                        // the user is told it was saved locally.
                        runOnUiThread(() -> { setLoading(false); showToast("Saved locally"); finish(); });
                    }
                };

                // An edit is sent with PUT and a new record with POST; both go to the same path
                // with the same body.
                if (isEditMode)
                    ApiClient.getInstance(this).put("/expenses", body, cb);
                else
                    ApiClient.getInstance(this).post("/expenses", body, cb);
            } else {
                runOnUiThread(() -> { setLoading(false); showToast("Saved offline"); finish(); });
            }
        });
    }

    /**
     * This does nothing until loadExpense has set existingExpense. The server is contacted only
     * when the device is online and the row has a server id above zero.
     */
    private void deleteExpense() {
        if (existingExpense == null) return;
        setLoading(true);
        executor.execute(() -> {
            if (NetworkUtils.isConnected(this) && existingExpense.getServerId() > 0) {
                ApiClient.getInstance(this).delete(
                    "/expenses?id=" + existingExpense.getServerId(),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse r) {
                            // The server confirmed the delete, so the row is removed with
                            // hardDelete.
                            db.expenseDao().hardDelete(existingExpense.getId());
                            runOnUiThread(() -> { setLoading(false); showToast("Deleted"); finish(); });
                        }
                        @Override
                        public void onError(String e) {
                            // The server call failed, so deleteById is used instead of hardDelete,
                            // the same call as the offline path.
                            db.expenseDao().deleteById(existingExpense.getId());
                            runOnUiThread(() -> { setLoading(false); showToast("Deleted locally"); finish(); });
                        }
                    });
            } else {
                db.expenseDao().deleteById(existingExpense.getId());
                runOnUiThread(() -> { setLoading(false); showToast("Deleted"); finish(); });
            }
        });
    }

    /**
     * If no row matches editId, the screen closes; otherwise the form is filled on the UI thread.
     */
    private void loadExpense() {
        executor.execute(() -> {
            existingExpense = db.expenseDao().getById(editId);
            if (existingExpense == null) { runOnUiThread(this::finish); return; }
            runOnUiThread(() -> {
                etTitle.setText(existingExpense.getTitle());
                // String.valueOf on a double always shows a decimal part: 12 becomes "12.0" and
                // 12.5 becomes "12.5".
                etAmount.setText(String.valueOf(existingExpense.getAmount()));
                etDate.setText(existingExpense.getExpenseDate());
                etNotes.setText(existingExpense.getNotes());
                selectCategoryChip(existingExpense.getCategory());
                selectPaymentChip(existingExpense.getPaymentMethod());
            });
        });
    }

    /**
     * A null category leaves the chip group as it is; any unrecognised string checks chipOther.
     */
    private void selectCategoryChip(String cat) {
        if (cat == null) return;
        switch (cat) {
            case "food":          chipCategory.check(R.id.chipFood); break;
            case "travel":        chipCategory.check(R.id.chipTravel); break;
            case "bills":         chipCategory.check(R.id.chipBills); break;
            case "shopping":      chipCategory.check(R.id.chipShopping); break;
            case "health":        chipCategory.check(R.id.chipHealth); break;
            case "entertainment": chipCategory.check(R.id.chipEntertainment); break;
            case "education":     chipCategory.check(R.id.chipEducation); break;
            case "rent":          chipCategory.check(R.id.chipRent); break;
            case "utilities":     chipCategory.check(R.id.chipUtilities); break;
            default:              chipCategory.check(R.id.chipOther);
        }
    }

    /**
     * A null method leaves the group unchanged; any value other than card, upi or other checks the
     * cash chip.
     */
    private void selectPaymentChip(String pay) {
        if (pay == null) return;
        switch (pay) {
            case "card":  chipPayment.check(R.id.chipCard); break;
            case "upi":   chipPayment.check(R.id.chipUpi); break;
            case "other": chipPayment.check(R.id.chipOtherPay); break;
            default:      chipPayment.check(R.id.chipCash);
        }
    }

    /**
     * Returns the trimmed text, or "" when the field has no Editable, so callers can use isEmpty()
     * directly.
     */
    private String getText(TextInputEditText f) {
        return f.getText() != null ? f.getText().toString().trim() : "";
    }

    /**
     * The change is posted to the UI thread so background tasks and callbacks can call this
     * directly.
     */
    private void setLoading(boolean loading) {
        runOnUiThread(() -> {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            btnSave.setEnabled(!loading);
        });
    }

    @Override
    protected void onDestroy() { super.onDestroy(); executor.shutdown(); }
}
