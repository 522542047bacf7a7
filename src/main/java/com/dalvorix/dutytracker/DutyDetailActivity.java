/*
 * Shows one stored duty, read by the id passed in the launching intent, and lets the user go back,
 * edit it or delete it. Database reads and deletes run on a single background executor, and
 * results reach the views through runOnUiThread. loadDuty stores the row in the shared duty field,
 * which bindViews and deleteDuty then read. Deleting first tries the server when the device is
 * online and the duty has a server id, and otherwise only removes the local row.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DutyDetailActivity extends BaseActivity {

    /**
     * Single-threaded, so loads and deletes run one at a time in the order they were queued and
     * never touch the database on the main thread.
     */
    private ExecutorService executor;
    /**
     * Holds -1 when the intent carries no duty_id extra.
     */
    private long          dutyId;
    /**
     * Written on the executor thread by loadDuty and read on the main thread by bindViews and
     * deleteDuty. It stays null until the first load finishes.
     */
    private Duty          duty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.duty_detail);
        executor = Executors.newSingleThreadExecutor();
        dutyId   = getIntent().getLongExtra("duty_id", -1);

        View root = findViewById(R.id.rootLayout);
        // Applies window insets to the root layout through the inherited helper.
        applyWindowInsets(root);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Hands the same id to the editor in edit mode, then finishes, so this screen does not
        // stay underneath the editor.
        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent i = new Intent(this, AddDutyActivity.class);
            i.putExtra("duty_id", dutyId);
            i.putExtra("mode",    "edit");
            startActivity(i);
            finish();
        });

        // Delete button — asks for confirmation first
        MaterialButton btnDelete = findViewById(R.id.btnDelete);
        // The null check lets layouts without a delete button still open. deleteDuty runs only
        // from the positive button, and cancel just closes the dialog.
        if (btnDelete != null) btnDelete.setOnClickListener(v ->
            new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.delete, (d, w) -> deleteDuty())
                .setNegativeButton(R.string.cancel, null)
                .show());

        loadDuty();
    }

    private void loadDuty() {
        // Because onResume follows onCreate, the first launch queues two loads. The single-thread
        // executor runs them one after the other, and each load rebinds the views.
        executor.execute(() -> {
            duty = AppDatabase.getInstance(this).dutyDao().getById(dutyId);
            // A missing row, including a lookup for the -1 default id when it returns null, closes
            // the screen instead of binding.
            if (duty == null) { runOnUiThread(this::finish); return; }
            runOnUiThread(this::bindViews);
        });
    }

    private void bindViews() {
        // Guards against being called before any successful load.
        if (duty == null) return;
        String cc = PrefsManager.getInstance(this).getCurrency();

        setText(R.id.tvTitle,      duty.getTitle() != null ? duty.getTitle() : "Untitled");
        setText(R.id.tvType,       formatType(duty.getDutyType()));

        TextView tvStatus = findViewById(R.id.tvStatus);
        if (tvStatus != null) {
            // A null status is treated as scheduled, for the text as well as the colour.
            String status = duty.getStatus() != null ? duty.getStatus() : "scheduled";
            tvStatus.setText(formatStatus(status));
            int col;
            switch (status) {
                case "completed":   col = getColor(R.color.status_completed);   break;
                case "in_progress": col = getColor(R.color.status_in_progress); break;
                default:            col = getColor(R.color.status_scheduled);   break;
            }
            tvStatus.setTextColor(col);
        }

        // Locale.US keeps a dot as the decimal separator on every device. For example, 8.0 total
        // hours renders as "8.0 hrs".
        setText(R.id.tvTotalHours,   String.format(Locale.US, "%.1f hrs", duty.getTotalHours()));
        setText(R.id.tvTotalEarning, CurrencyUtils.format(duty.getTotalEarning(), cc));
        setText(R.id.tvDate,         DateUtils.formatDate(duty.getDutyDate()));

        // Contractor (hidden if empty)
        String contractor = duty.getContractorName();
        // Blank and whitespace-only names leave the row in its layout state. show only sets
        // VISIBLE and no code here hides a row, so a row shown by an earlier bind stays shown on a
        // later one.
        if (contractor != null && !contractor.trim().isEmpty()) {
            setText(R.id.tvContractor, contractor.trim());
            show(R.id.rowContractor);
        }

        // Daily wage fields
        if ("daily".equals(duty.getDutyType())) {
            setText(R.id.tvDayType, duty.getFormattedWorkDayType());
            show(R.id.rowDayType);
            // A rate of zero or less keeps the rate row out of view.
            if (duty.getDailyRate() > 0) {
                setText(R.id.tvDailyRate, CurrencyUtils.format(duty.getDailyRate(), cc) + " / day");
                show(R.id.rowDailyRate);
            }
            String desc = duty.getDescription();
            if (desc != null && !desc.trim().isEmpty()) {
                setText(R.id.tvWorkDesc, desc.trim());
                show(R.id.rowWorkDesc);
            }
        }
        // Shift fields
        else if ("shift".equals(duty.getDutyType())) {
            String st = DateUtils.formatTime12h(duty.getStartTime());
            String et = DateUtils.formatTime12h(duty.getEndTime());
            // The time row appears only when both formatted times are non-empty. With start 09:00
            // and end 17:00, for example, it reads start, an arrow, then end.
            if (!st.isEmpty() && !et.isEmpty()) {
                setText(R.id.tvTime, st + "  →  " + et);
                show(R.id.rowTime);
            }
            if (duty.getBreakMinutes() > 0) {
                setText(R.id.tvBreak, duty.getBreakMinutes() + " minutes");
                show(R.id.rowBreak);
            }
        }

        // Rate (not for custom/daily)
        if (duty.getHourlyRate() > 0
            && !"custom".equals(duty.getDutyType())
            && !"daily".equals(duty.getDutyType())) {
            // Reached for every type except custom and daily, including shift, hourly and a null
            // type, and only when the hourly rate is positive.
            setText(R.id.tvRate, CurrencyUtils.format(duty.getHourlyRate(), cc) + " / hr");
            show(R.id.rowRate);
        }

        // Notes
        if (duty.getNotes() != null && !duty.getNotes().trim().isEmpty()) {
            setText(R.id.tvNotes, duty.getNotes().trim());
            show(R.id.rowNotes);
        }
    }

    private void deleteDuty() {
        // Nothing to delete when the load failed or has not finished.
        if (duty == null) return;
        executor.execute(() -> {
            // A server id of zero or less means the duty has no server copy, so it takes the
            // local-only branch even when the device is online.
            if (NetworkUtils.isConnected(this) && duty.getServerId() > 0) {
                // Builds the path from the server id, so server id 42 gives "/duties?id=42".
                ApiClient.getInstance(this).delete("/duties?id=" + duty.getServerId(),
                    new ApiClient.ApiCallback() {
                        @Override public void onSuccess(ApiResponse resp) {
                            // After the server confirms, the local row is removed with hardDelete,
                            // a different DAO call from the deleteById used in the other two
                            // paths.
                            AppDatabase.getInstance(DutyDetailActivity.this)
                                .dutyDao().hardDelete(duty.getId());
                            runOnUiThread(() -> { showToast("Duty deleted"); finish(); });
                        }
                        @Override public void onError(String err) {
                            // Still delete locally
                            AppDatabase.getInstance(DutyDetailActivity.this)
                                .dutyDao().deleteById(duty.getId());
                            runOnUiThread(() -> { showToast("Deleted locally"); finish(); });
                        }
                    });
            } else {
                // Offline or never synced: only the local row is removed, through the same DAO
                // call as the error path.
                AppDatabase.getInstance(this).dutyDao().deleteById(duty.getId());
                runOnUiThread(() -> { showToast("Duty deleted"); finish(); });
            }
        });
    }

    /**
     * Does nothing if the layout has no view with that id, so bindViews works with layouts that
     * omit some rows.
     */
    private void setText(int id, String val) {
        TextView tv = findViewById(id);
        if (tv != null) tv.setText(val);
    }

    /**
     * Null-tolerant like setText. It only makes a view visible and never hides one.
     */
    private void show(int id) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the stored type to a label. Null and any unlisted value, "shift" included, give
     * "Shift".
     */
    private String formatType(String t) {
        if (t == null) return "Shift";
        switch (t) {
            case "daily":  return "Daily Wage";
            case "custom": return "Custom";
            case "hourly": return "Hourly";
            default:       return "Shift";
        }
    }

    /**
     * Null and any value other than in_progress or completed give "Scheduled", in line with the
     * default colour chosen in bindViews.
     */
    private String formatStatus(String s) {
        if (s == null) return "Scheduled";
        switch (s) {
            case "in_progress": return "In Progress";
            case "completed":   return "Completed";
            default:            return "Scheduled";
        }
    }

    /**
     * Reloading on resume lets changes saved in another screen appear when the user returns.
     */
    @Override protected void onResume()  { super.onResume(); loadDuty(); }
    /**
     * shutdown lets tasks already queued finish but rejects new ones. Any loadDuty or deleteDuty
     * call after this point would be refused by the executor.
     */
    @Override protected void onDestroy() { super.onDestroy(); executor.shutdown(); }
}
