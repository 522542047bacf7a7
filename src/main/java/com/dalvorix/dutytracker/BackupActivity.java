/*
 * Reports when the last sync ran and how many duties and expenses are still unsynced, and lets the
 * user start a one-off SyncWorker run. onCreate wires the views and shows the status once.
 * backupNow enqueues the work, disables the button and watches the work's state until it finishes
 * or comes back for a retry. At that point it re-enables the button, shows a toast with the
 * outcome and calls showStatus again. While the button is disabled, a second tap cannot enqueue
 * another run from this screen.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.dalvorix.dutytracker.workers.SyncWorker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Shows the last sync time and what is still unsynced, and runs SyncWorker now on request.
 */
public class BackupActivity extends BaseActivity {
    private TextView tvLastSync, tvPendingCount;
    private MaterialButton btnBackupNow;
    private LinearProgressIndicator progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        tvLastSync = findViewById(R.id.tvLastSync);
        tvPendingCount = findViewById(R.id.tvPendingCount);
        btnBackupNow = findViewById(R.id.btnBackupNow);
        progressBar = findViewById(R.id.progressBar);
        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnBackupNow.setOnClickListener(v -> backupNow());
        showStatus();
    }

    /**
     * Both counts are the sizes of the local unsynced lists at the moment of the call. The
     * last-sync text is whatever PrefsManager holds, so it changes only once something else writes
     * it.
     */
    private void showStatus() {
        AppDatabase db = AppDatabase.getInstance(this);
        tvLastSync.setText(getString(R.string.last_sync, PrefsManager.getInstance(this).getLastSync()));
        tvPendingCount.setText(getString(R.string.pending_items,
                db.dutyDao().getUnsynced().size(), db.expenseDao().getUnsynced().size()));
    }

    /**
     * SyncWorker asks for a retry while offline or when the push fails; WorkManager keeps that work
     * for a later run, and the screen shows it as pending.
     */
    private void backupNow() {
        // The bar stays up and the button disabled until the observer below sees an end state.
        progressBar.setVisibility(View.VISIBLE);
        btnBackupNow.setEnabled(false);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(SyncWorker.class);
        WorkManager wm = WorkManager.getInstance(this);
        wm.enqueue(request);
        // The observer is bound to this activity's lifecycle, so it stops delivering once the
        // screen is destroyed.
        wm.getWorkInfoByIdLiveData(request.getId()).observe(this, info -> {
            if (info == null) return;
            // A retried run returns to ENQUEUED with a run-attempt count above zero. For example,
            // ENQUEUED with count 1 counts as a retry, while the initial ENQUEUED with count 0
            // keeps waiting.
            boolean retry = info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0;
            // RUNNING, BLOCKED and the first ENQUEUED state fall through here and leave the
            // progress bar showing.
            if (!info.getState().isFinished() && !retry) return;
            wm.getWorkInfoByIdLiveData(request.getId()).removeObservers(this);
            progressBar.setVisibility(View.GONE);
            btnBackupNow.setEnabled(true);
            // There are three outcomes: a retry gives the pending toast, SUCCEEDED gives the
            // complete toast, and any other finished state (FAILED or CANCELLED) gives the failed
            // toast.
            showToast(retry ? "Sync pending, will retry" : info.getState() == WorkInfo.State.SUCCEEDED
                    ? "Backup complete" : "Backup failed");
            // Re-reads the pending counts and last-sync time after the run ends or is deferred.
            showStatus();
        });
    }
}
