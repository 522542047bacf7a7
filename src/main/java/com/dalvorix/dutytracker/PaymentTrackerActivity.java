/*
 * Shows what each contractor has earned from duties, what they have been paid and the balance
 * between the two, and lets the user record and review payments. All database reads and the
 * payment insert run on one single-thread executor, so they execute in the order they were queued,
 * and results go back to the UI thread through runOnUiThread. loadContractors fills the header
 * totals and passes a list of ContractorSummary rows to ContractorAdapter. Tapping a row opens the
 * payment history; its button opens the add-payment dialog. Saving a payment queues a reload, and
 * onDestroy shuts the executor down, which loadContractors checks for before queueing.
 */
package com.dalvorix.dutytracker;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Payment;
import com.dalvorix.dutytracker.utils.AvatarHelper;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentTrackerActivity extends BaseActivity {

    private TextView tvTotalEarned, tvTotalPaid, tvTotalBalance;
    private View emptyState;
    private RecyclerView recyclerView;
    private ContractorAdapter adapter;

    private AppDatabase db;
    /**
     * One worker thread is shared by loads, history reads and inserts. Because it has a single
     * thread, an insert queued before a reload finishes before that reload queries.
     */
    private ExecutorService executor;
    /**
     * Read once in onCreate. onResume reloads data but does not read this again, so a currency
     * change made elsewhere shows only after this activity is created again.
     */
    private String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_tracker);

        db = AppDatabase.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        currency = PrefsManager.getInstance(this).getCurrency();

        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tvTotalEarned = findViewById(R.id.tvTotalEarned);
        tvTotalPaid = findViewById(R.id.tvTotalPaid);
        tvTotalBalance = findViewById(R.id.tvTotalBalance);
        emptyState = findViewById(R.id.emptyState);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContractorAdapter();
        recyclerView.setAdapter(adapter);

        loadContractors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch, onCreate and onResume both queue a load. The executor runs them in
        // turn, and the second result replaces the first. This call also picks up duties and
        // payments changed on other screens.
        loadContractors();
    }

    /**
     * Builds one summary per contractor name, using three queries per name. Balance is earned
     * minus paid, rounded to two decimals: earned 1500 and paid 1000 give a balance of 500, and
     * earned 300.30 against payments 100.10 + 200.20 gives exactly 0. The screen totals are the
     * sums over all contractors.
     */
    private void loadContractors() {
        // The reload after a save can come after onDestroy has shut the pool down.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            // Each name needs its own three queries, so n contractors cost 1 + 3n database calls
            // per load.
            List<String> names = db.dutyDao().getAllContractors();
            List<ContractorSummary> summaries = new ArrayList<>();
            double totalEarned = 0;
            double totalPaid = 0;

            for (String name : names) {
                double earning = db.dutyDao().getTotalEarningByContractor(name);
                double paid = db.paymentDao().getTotalPaidByContractor(name);
                int count = db.dutyDao().getCountByContractor(name);
                // Only the row balance is rounded. Earning and paid keep their raw values, and the
                // header totals below add these raw values, not the rounded balances.
                summaries.add(new ContractorSummary(name, earning, paid,
                        Math.round((earning - paid) * 100.0) / 100.0, count));
                totalEarned += earning;
                totalPaid += paid;
            }

            // The loop reassigns totalEarned and totalPaid, so the UI lambda needs these
            // effectively final copies.
            double finalEarned = totalEarned;
            double finalPaid = totalPaid;
            // The header balance is rounded from the raw sums, not added up from row balances. For
            // example, earned 1500 and paid 1000.5 give 499.5.
            double balance = Math.round((finalEarned - finalPaid) * 100.0) / 100.0;

            runOnUiThread(() -> {
                tvTotalEarned.setText(CurrencyUtils.format(finalEarned, currency));
                tvTotalPaid.setText(CurrencyUtils.format(finalPaid, currency));
                tvTotalBalance.setText(CurrencyUtils.format(balance, currency));
                // Zero counts as green here, while a row with balance 0 uses the neutral color.
                tvTotalBalance.setTextColor(getColor(balance >= 0 ? R.color.profit_green : R.color.loss_red));
                adapter.setData(summaries);
                // Allows for a layout without an emptyState view. When present, it is visible only
                // for an empty summary list.
                if (emptyState != null)
                    emptyState.setVisibility(summaries.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Inflates a fresh dialog view on every call. The contractor name is fixed for the dialog and
     * is stored on the saved Payment.
     */
    private void showAddPaymentDialog(String contractorName) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_payment, null);
        TextInputEditText etAmount = dialogView.findViewById(R.id.etPaymentAmount);
        TextInputEditText etDate = dialogView.findViewById(R.id.etPaymentDate);
        TextInputEditText etNotes = dialogView.findViewById(R.id.etPaymentNotes);
        TextView tvContractorLabel = dialogView.findViewById(R.id.tvContractorName);

        tvContractorLabel.setText(contractorName);
        // The field starts with DateUtils.today(), but the picker always opens on the current
        // device date, not on the date already in the field.
        etDate.setText(DateUtils.today());
        etDate.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            // DatePickerDialog months are zero-based, so m + 1 is needed: picking March gives m =
            // 2 and writes month 03. Locale.US keeps the digits ASCII whatever the device locale.
            new DatePickerDialog(this, (dp, y, m, d) ->
                    etDate.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle("Record Payment")
                .setView(dialogView)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Each field's text is trimmed. A null Editable is read as an empty string, so
                    // the checks below treat it as missing.
                    String amount = etAmount.getText() != null ? etAmount.getText().toString().trim() : "";
                    String date = etDate.getText() != null ? etDate.getText().toString().trim() : "";
                    String notes = etNotes.getText() != null ? etNotes.getText().toString().trim() : "";

                    // The checks run in order: amount, number format, date. The first failure
                    // shows its toast and skips the save. The dialog buttons close the dialog
                    // either way, so the entered values are not kept.
                    if (amount.isEmpty()) {
                        showToast("Enter amount");
                        return;
                    }
                    double parsedAmount;
                    try {
                        // Accepts anything Double.parseDouble does, such as 250, 250.75 or 1e3
                        // (stored as 1000.0). Text like 12,50 throws and shows Invalid amount.
                        parsedAmount = Double.parseDouble(amount);
                    } catch (Exception e) {
                        showToast("Invalid amount");
                        return;
                    }
                    if (date.isEmpty()) {
                        showToast("Select date");
                        return;
                    }

                    Payment p = new Payment();
                    p.setContractorName(contractorName);
                    p.setAmount(parsedAmount);
                    p.setPaymentDate(date);
                    p.setNotes(notes);
                    // Sets a new local id and both timestamps here. createdAt and updatedAt come
                    // from two separate now() calls.
                    p.setLocalId(DateUtils.generateLocalId());
                    p.setCreatedAt(DateUtils.now());
                    p.setUpdatedAt(DateUtils.now());

                    // The insert runs on the shared executor. The reload it triggers is queued
                    // after it, so the new payment is counted.
                    executor.execute(() -> {
                        db.paymentDao().insert(p);
                        runOnUiThread(() -> {
                            showToast("Payment recorded");
                            loadContractors();
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Loads this contractor's payments off the UI thread and shows them as one text message. With
     * no payments, only a toast appears and no dialog opens.
     */
    private void showPaymentHistory(String contractorName) {
        executor.execute(() -> {
            List<Payment> payments = db.paymentDao().getByContractor(contractorName);
            runOnUiThread(() -> {
                if (payments.isEmpty()) {
                    showToast("No payments recorded for " + contractorName);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (Payment p : payments) {
                    // Each entry is a bullet with the formatted date and amount. Its notes follow
                    // on an indented line when they are neither null nor empty, and a blank line
                    // ends the entry.
                    sb.append("• ").append(DateUtils.formatDate(p.getPaymentDate()))
                            .append("  —  ").append(CurrencyUtils.format(p.getAmount(), currency));
                    if (p.getNotes() != null && !p.getNotes().isEmpty())
                        sb.append("\n  ").append(p.getNotes());
                    sb.append("\n\n");
                }

                // trim() drops the blank line left after the last entry. Add Payment opens the
                // record dialog for the same contractor.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Payment History — " + contractorName)
                        .setMessage(sb.toString().trim())
                        .setPositiveButton("Close", null)
                        .setNeutralButton("Add Payment", (d, w) -> showAddPaymentDialog(contractorName))
                        .show();
            });
        });
    }

    // ─── Models ─────────────────────────────────────────────────────────────

    static class ContractorSummary {
        String name;
        double earned;
        double paid;
        /**
         * Stored as passed in. The caller computes it as earned minus paid, rounded to two decimals.
         */
        double balance;
        /**
         * Number of duties from getCountByContractor for this name, shown in the row as "N
         * duties".
         */
        int dutyCount;

        ContractorSummary(String name, double earned, double paid, double balance, int dutyCount) {
            this.name = name;
            this.earned = earned;
            this.paid = paid;
            this.balance = balance;
            this.dutyCount = dutyCount;
        }
    }

    // ─── Adapter ────────────────────────────────────────────────────────────

    class ContractorAdapter extends RecyclerView.Adapter<ContractorAdapter.VH> {

        /**
         * setData replaces this reference rather than copying into it. It starts empty, so
         * getItemCount returns 0 before the first load.
         */
        private List<ContractorSummary> data = new ArrayList<>();

        /**
         * A null list becomes an empty one. notifyDataSetChanged rebinds every row, since old and
         * new rows are not compared.
         */
        void setData(List<ContractorSummary> list) {
            this.data = list != null ? list : new ArrayList<>();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contractor, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ContractorSummary s = data.get(position);

            holder.tvName.setText(s.name);
            holder.tvDutyCount.setText(s.dutyCount + " duties");
            holder.tvEarned.setText(CurrencyUtils.format(s.earned, currency));
            holder.tvPaid.setText(CurrencyUtils.format(s.paid, currency));
            holder.tvBalance.setText(CurrencyUtils.format(s.balance, currency));
            // The balance is rounded to two decimals, so a balance of 0 counts as settled. A positive
            // balance is still owed (Pending); a negative one means more was paid than earned
            // (Overpaid).
            holder.tvBalance.setTextColor(getColor(s.balance > 0 ? R.color.profit_green
                    : s.balance < 0 ? R.color.loss_red : R.color.on_surface_variant));

            // Uses the same sign tests as the color above, so label and color always agree.
            if (s.balance > 0)
                holder.tvBalanceLabel.setText("Pending");
            else if (s.balance < 0)
                holder.tvBalanceLabel.setText("Overpaid");
            else
                holder.tvBalanceLabel.setText("Settled");

            // Initials avatar
            AvatarHelper.setInitials(holder.tvAvatar, s.name);

            // Listeners are set on every bind because holders are reused, and each listener must
            // capture the name of the row now shown.
            holder.btnAddPayment.setOnClickListener(v -> showAddPaymentDialog(s.name));
            holder.itemView.setOnClickListener(v -> showPaymentHistory(s.name));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up each row view once when the holder is created, so binding only sets values.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvDutyCount, tvEarned, tvPaid, tvBalance, tvBalanceLabel, tvAvatar;
            View btnAddPayment;

            VH(@NonNull View v) {
                super(v);
                tvName = v.findViewById(R.id.tvContractorName);
                tvDutyCount = v.findViewById(R.id.tvDutyCount);
                tvEarned = v.findViewById(R.id.tvEarned);
                tvPaid = v.findViewById(R.id.tvPaid);
                tvBalance = v.findViewById(R.id.tvBalance);
                tvBalanceLabel = v.findViewById(R.id.tvBalanceLabel);
                tvAvatar = v.findViewById(R.id.tvAvatar);
                btnAddPayment = v.findViewById(R.id.btnAddPayment);
            }
        }
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but rejects new ones, which is why
        // loadContractors checks isShutdown first.
        if (executor != null)
            executor.shutdown();
    }
}
