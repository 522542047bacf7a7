/*
 * Binds a settings screen, found inside a given root view, to values read from PrefsManager and to
 * click and toggle handlers; init must be called once after construction to do this. Each view
 * lookup is null-checked, so a layout without a control skips that setting. A currency change runs
 * from the choice dialog to convertAllAmounts, which rewrites stored amounts on a background
 * thread and then, on the main thread, saves the new currency and recreates the activity. Logout
 * clears the database tables, the avatar file and the preferences, then restarts at the login
 * screen in a fresh task.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dalvorix.dutytracker.billing.BillingManager;
import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.database.DBHelper;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.Constants;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.LanguageHelper;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.util.List;

public class SettingsFragment {

    /**
     * Container in which every control is looked up; this class only reads from it and never
     * inflates it.
     */
    private final View root;
    private final MainActivity context;
    private final PrefsManager prefs;
    private final BillingManager billingManager;
    private final LinearLayout adContainer;

    public SettingsFragment(View root, MainActivity context, PrefsManager prefs,
                            BillingManager billingManager, LinearLayout adContainer) {
        this.root = root;
        this.context = context;
        this.prefs = prefs;
        this.billingManager = billingManager;
        this.adContainer = adContainer;
    }

    /**
     * Sets each control's shown value from prefs before attaching its listener; a second call
     * replaces the click listeners rather than adding to them.
     */
    public void init() {
        // Profile
        TextView tvName = root.findViewById(R.id.tvUserName);
        TextView tvEmail = root.findViewById(R.id.tvUserEmail);
        // When no user is stored, both labels keep whatever text the layout gives them.
        if (prefs.getUser() != null) {
            if (tvName != null) tvName.setText(prefs.getUser().getName());
            if (tvEmail != null) tvEmail.setText(prefs.getUser().getEmail());
        }

        View profileSection = root.findViewById(R.id.profileSection);
        if (profileSection != null) {
            profileSection.setOnClickListener(v -> context.startActivity(new Intent(context, ProfileActivity.class)));
        }

        // Dark Mode
        MaterialSwitch switchDarkMode = root.findViewById(R.id.switchDarkMode);
        if (switchDarkMode != null) {
            // The state is set before the listener is attached, so the initial value does not fire
            // the listener and write prefs or change night mode.
            switchDarkMode.setChecked(prefs.isDarkMode());
            switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                prefs.setDarkMode(isChecked);
                // The mode is saved to prefs and also applied app-wide through AppCompat at once,
                // not only at the next launch.
                AppCompatDelegate.setDefaultNightMode(isChecked ?
                        AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            });
        }

        // Language
        TextView tvLanguage = root.findViewById(R.id.tvCurrentLanguage);
        if (tvLanguage != null) {
            tvLanguage.setText(LanguageHelper.getLanguageName(prefs.getLanguage()));
        }
        View langSection = root.findViewById(R.id.settingLanguage);
        if (langSection != null) {
            langSection.setOnClickListener(v -> context.startActivity(new Intent(context, LanguageActivity.class)));
        }

        // Currency
        TextView tvCurrency = root.findViewById(R.id.tvCurrentCurrency);
        if (tvCurrency != null) {
            tvCurrency.setText(prefs.getCurrency());
        }
        View currencySection = root.findViewById(R.id.settingCurrency);
        if (currencySection != null) {
            currencySection.setOnClickListener(v -> showCurrencyDialog());
        }

        // Notifications
        MaterialSwitch switchNotifications = root.findViewById(R.id.switchNotifications);
        if (switchNotifications != null) {
            switchNotifications.setChecked(prefs.isNotificationsEnabled());
            switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) ->
                    prefs.setNotificationsEnabled(isChecked));
        }

        // App Lock
        MaterialSwitch switchAppLock = root.findViewById(R.id.switchAppLock);
        if (switchAppLock != null) {
            switchAppLock.setChecked(prefs.isAppLockEnabled());
            switchAppLock.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning the switch on only opens AppLockActivity with the setup extra and writes
                // no pref here, so enabling depends on that screen; turning it off disables the
                // lock and clears the stored PIN at once.
                if (isChecked) {
                    context.startActivity(new Intent(context, AppLockActivity.class).putExtra("setup", true));
                } else {
                    prefs.setAppLockEnabled(false);
                    prefs.setPin("");
                }
            });
        }

        // Premium Status
        View premiumSection = root.findViewById(R.id.settingPremium);
        TextView tvPremiumStatus = root.findViewById(R.id.tvPremiumStatus);
        if (premiumSection != null) {
            // Premium is read once during init: when already active, the section is disabled and
            // gets no click listener.
            if (prefs.isPremium()) {
                if (tvPremiumStatus != null) tvPremiumStatus.setText("Active ✓");
                premiumSection.setEnabled(false);
            } else {
                if (tvPremiumStatus != null) tvPremiumStatus.setText("Upgrade");
                premiumSection.setOnClickListener(v -> {
                    // Each callback posts its view changes through runOnUiThread, so they run on
                    // the main thread whichever thread BillingManager calls back on.
                    billingManager.launchPurchaseFlow(context, new BillingManager.BillingCallback() {
                        @Override
                        public void onPremiumPurchased() {
                            context.runOnUiThread(() -> {
                                context.showToast("Premium unlocked! Ads removed.");
                                if (adContainer != null) adContainer.setVisibility(View.GONE);
                                if (tvPremiumStatus != null) tvPremiumStatus.setText("Active ✓");
                                premiumSection.setEnabled(false);
                            });
                        }
                        @Override
                        public void onBillingError(String error) {
                            context.runOnUiThread(() -> context.showToast(error));
                        }
                        @Override
                        public void onAlreadyPremium() {
                            context.runOnUiThread(() -> {
                                if (adContainer != null) adContainer.setVisibility(View.GONE);
                                if (tvPremiumStatus != null) tvPremiumStatus.setText("Active ✓");
                                premiumSection.setEnabled(false);
                            });
                        }
                    });
                });
            }
        }

        // Backup
        View backupSection = root.findViewById(R.id.settingBackup);
        if (backupSection != null) {
            backupSection.setOnClickListener(v -> context.startActivity(new Intent(context, BackupActivity.class)));
        }

        // Logout
        View btnLogout = root.findViewById(R.id.btnLogout);
        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> {
                new MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.logout)
                        .setMessage(R.string.are_you_sure)
                        .setPositiveButton(R.string.logout, (dialog, which) -> {
                            // The three clearAll calls run on a new thread that this handler does
                            // not wait for, and any exception there is dropped.
                            new Thread(() -> {
                                try {
                                    AppDatabase db = AppDatabase.getInstance(context);
                                    db.dutyDao().clearAll();
                                    db.expenseDao().clearAll();
                                    db.paymentDao().clearAll();
                                } catch (Exception ignored) {}
                            }).start();

                            try {
                                // The avatar lives in the app's internal files directory; the
                                // result of delete is not checked.
                                File avatarFile = new File(context.getFilesDir(), "user_avatar.jpg");
                                if (avatarFile.exists()) avatarFile.delete();
                            } catch (Exception ignored) {}

                            prefs.clearTodayCache();
                            prefs.logout();

                            Intent intent = new Intent(context, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK removes the existing activities from the
                            // task, so Back cannot return to logged-in screens; finish also ends
                            // the current one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            context.finish();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            });
        }

        // Version
        try {
            // A failed package lookup is caught below and leaves the version label unchanged.
            String vName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            TextView tvVersion = root.findViewById(R.id.tvVersion);
            if (tvVersion != null) {
                tvVersion.setText(context.getString(R.string.version, vName));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds one label per row of Constants.CURRENCIES, each row holding code, symbol and name at
     * indexes 0, 1 and 2; a row with code EUR, symbol € and name Euro becomes "€ EUR - Euro"
     * followed by its rate label against the current currency.
     */
    private void showCurrencyDialog() {
        String[] currencyNames = new String[Constants.CURRENCIES.length];
        String current = prefs.getCurrency();
        // Stays 0 when the saved currency is not in the table, so the first row is preselected.
        int checkedItem = 0;

        for (int i = 0; i < Constants.CURRENCIES.length; i++) {
            String code = Constants.CURRENCIES[i][0];
            String symbol = Constants.CURRENCIES[i][1];
            String name = Constants.CURRENCIES[i][2];
            String rateLabel = CurrencyUtils.getRateLabel(current, code);
            currencyNames[i] = symbol + " " + code + " - " + name + rateLabel;
            if (code.equals(current)) checkedItem = i;
        }

        new MaterialAlertDialogBuilder(context)
                .setTitle("Select Currency")
                .setSingleChoiceItems(currencyNames, checkedItem, (dialog, which) -> {
                    // which indexes the same table the labels were built from, so it maps straight
                    // back to a currency code.
                    String newCurrency = Constants.CURRENCIES[which][0];
                    String oldCurrency = prefs.getCurrency();

                    dialog.dismiss();
                    // Choosing the currency already in use just closes the dialog.
                    if (newCurrency.equals(oldCurrency)) return;

                    // The new currency is saved only in onComplete, which runs after a successful
                    // conversion; on failure prefs keep the old currency to match the unchanged
                    // amounts.
                    convertAllAmounts(oldCurrency, newCurrency, () -> {
                        prefs.setCurrency(newCurrency);
                        TextView tvCur = root.findViewById(R.id.tvCurrentCurrency);
                        if (tvCur != null) tvCur.setText(newCurrency);
                        context.showToast("Currency changed to " + newCurrency);
                        // Recreating the activity redraws the screens with the converted amounts
                        // and new currency.
                        context.recreate();
                    });
                })
                .show();
    }

    /**
     * Shows a non-cancelable loading dialog, converts every duty's total earning and hourly rate
     * and every expense amount on a new thread, rounds each to two decimals, then dismisses the
     * dialog on the main thread and runs onComplete, or shows an error toast instead.
     */
    private void convertAllAmounts(String fromCurrency, String toCurrency, Runnable onComplete) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        android.widget.TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText("Converting amounts...");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // A failure to show the dialog is ignored and the conversion still runs.
        try { dialog.show(); } catch (Exception ignored) {}

        new Thread(() -> {
            SQLiteDatabase sql = null;
            try {
                AppDatabase db = AppDatabase.getInstance(context);
                // All rows change in one transaction on the DAOs' shared database, so an error part
                // way leaves every amount as it was.
                sql = DBHelper.getInstance(context).getWritableDatabase();
                sql.beginTransaction();

                List<Duty> allDuties = db.dutyDao().getAll();
                for (Duty duty : allDuties) {
                    double converted = CurrencyUtils.convert(duty.getTotalEarning(), fromCurrency, toCurrency);
                    double convertedRate = CurrencyUtils.convert(duty.getHourlyRate(), fromCurrency, toCurrency);
                    // Rounds to two decimals: 10.006 times 100 is 1000.6, Math.round gives 1001,
                    // divided by 100 gives 10.01.
                    duty.setTotalEarning(Math.round(converted * 100.0) / 100.0);
                    duty.setHourlyRate(Math.round(convertedRate * 100.0) / 100.0);
                    db.dutyDao().update(duty);
                }

                List<Expense> allExpenses = db.expenseDao().getAll();
                for (Expense e : allExpenses) {
                    double converted = CurrencyUtils.convert(e.getAmount(), fromCurrency, toCurrency);
                    e.setAmount(Math.round(converted * 100.0) / 100.0);
                    // Each row is updated on its own, inside the one transaction.
                    db.expenseDao().update(e);
                }
                // Marking success before endTransaction commits the updates.
                sql.setTransactionSuccessful();
                sql.endTransaction();

                // onComplete runs after the dismiss, on the main thread, since it touches views
                // and recreates the activity.
                context.runOnUiThread(() -> {
                    try { dialog.dismiss(); } catch (Exception ignored) {}
                    if (onComplete != null) onComplete.run();
                });
            } catch (Exception e) {
                // Ending the transaction without the success mark rolls it back; the inTransaction
                // check skips this when the error came before beginTransaction.
                if (sql != null && sql.inTransaction()) sql.endTransaction();
                context.runOnUiThread(() -> {
                    try { dialog.dismiss(); } catch (Exception ignored) {}
                    context.showToast("Conversion error: " + e.getMessage());
                });
            }
        }).start();
    }
}
