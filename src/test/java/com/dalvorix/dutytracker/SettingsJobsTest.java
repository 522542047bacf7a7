/*
 * Drives each Settings row of the main screen under Robolectric and checks what it changes: stored
 * preferences, the local duty and expense tables, the test server on port 8765, alarms and
 * notifications. Most tests start from settings(), which opens MainActivity on its Settings tab,
 * and then open(), which follows the intent a row starts into the next screen. Plain clicks settle
 * with idle, and background replies are awaited with waitFor. Rows are seeded straight into the
 * DAOs by localDutyAndExpense, and the server is read back through call() as a second client would
 * read it.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.dalvorix.dutytracker.workers.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 18-26 driven from the Settings tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends TestSupport {

    /**
     * These lookups return the singletons that the base class clears before each test, so each
     * test works on fresh preferences and a fresh database instance.
     */
    private PrefsManager prefs() { return PrefsManager.getInstance(app); }

    private AppDatabase db() { return AppDatabase.getInstance(app); }

    /**
     * Each call launches a new MainActivity. Selecting the tab through the bottom bar runs the
     * same path a tap would, and idle lets the queued tab switch finish before any Settings view
     * is looked up.
     */
    private MainActivity settings() {
        MainActivity m = launch(MainActivity.class);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) m.findViewById(R.id.bottomNav))
                .setSelectedItemId(R.id.nav_settings);
        idle();
        return m;
    }

    /** Clicks a Settings row and launches the screen it starts. */
    private <T extends android.app.Activity> T open(MainActivity m, int row, Class<T> cls) {
        click(m, row);
        // The shadow only records the intent a row starts. The test checks the intent's target,
        // then launches that screen with the same intent so that any extras carry over.
        Intent i = nextStarted(m);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return launch(cls, i);
    }

    /**
     * Inserts one duty and one expense with no server id, so the Backup test counts one of each as
     * waiting to sync. The amounts are multiples of 83, so at the 83-to-one USD rate they convert
     * to whole numbers: 830 to 10, 83 to 1 and 166 to 2.
     */
    private void localDutyAndExpense() {
        Duty d = new Duty();
        d.setTitle("Gate shift");
        d.setLocalId("d-1");
        d.setDutyDate("2024-05-10");
        d.setDutyType("custom");
        d.setStatus("completed");
        d.setTotalHours(8);
        d.setHourlyRate(83);
        d.setTotalEarning(830);
        db().dutyDao().insert(d);
        Expense e = new Expense();
        e.setTitle("Lunch");
        e.setLocalId("e-1");
        e.setAmount(166);
        e.setCategory("food");
        e.setExpenseDate("2024-05-10");
        db().expenseDao().insert(e);
    }

    /** Job 18: the profile edit reaches the server and the local copy; offline it is kept locally. */
    @Test
    public void profileEditOnlineAndOffline() throws Exception {
        // The account is registered under the name Asha Rao, which the profile screen must show
        // prefilled.
        signIn("asha@example.com");
        ProfileActivity p = open(settings(), R.id.profileSection, ProfileActivity.class);
        assertEquals("Asha Rao", text(p, R.id.etName));
        type(p, R.id.etName, "Asha Verma");
        type(p, R.id.etPhone, "11122");
        click(p, R.id.btnSave);
        // Saving online waits for the server's reply, so the screen finishes only later.
        waitFor("profile saved", p::isFinishing);
        assertEquals("Profile updated", toast());
        assertEquals("Asha Verma", prefs().getUser().getName());
        assertEquals("11122", prefs().getUser().getPhone());
        // Logging in again directly at the server shows that the new name reached the server, not
        // only the local copy.
        String login = "{\"email\":\"asha@example.com\",\"password\":\"secret1\"}";
        assertEquals("Asha Verma", call("POST", "/auth/login", null, login)
                .getAsJsonObject("data").getAsJsonObject("user").get("name").getAsString());

        // When offline, saving finishes at once without waiting, changes only the local user, and
        // leaves the server copy with the earlier name.
        goOffline();
        p = launch(ProfileActivity.class);
        type(p, R.id.etName, "Asha K");
        click(p, R.id.btnSave);
        assertEquals("Saved locally — sync when online", toast());
        assertTrue(p.isFinishing());
        assertEquals("Asha K", prefs().getUser().getName());
        assertEquals("Asha Verma", call("POST", "/auth/login", null, login)
                .getAsJsonObject("data").getAsJsonObject("user").get("name").getAsString());
    }

    /** Job 19: the dark mode switch applies at once, is stored, and the app applies it at start. */
    @Test
    public void darkModeAppliedAndReadAtStart() throws Exception {
        MainActivity m = settings();
        // One click turns the switch on from its off state. The mode is applied at once through
        // AppCompatDelegate as well as stored.
        m.findViewById(R.id.switchDarkMode).performClick();
        idle();
        assertTrue(prefs().isDarkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The test resets the mode and reruns the application's onCreate. This shows that the
        // stored choice is applied at start, not just left over from the click. The base class
        // sets the mode back to off after each test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ((DutyTrackerApp) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Job 20: choosing Hindi stores it and reopens the main screen in Hindi; English comes back. */
    @Test
    public void languageSwitchToHindiAndBack() {
        LanguageActivity l = open(settings(), R.id.settingLanguage, LanguageActivity.class);
        // The language options are found by plain numeric ids. The assert after each click shows
        // which language that option stores.
        l.findViewById(2).performClick();
        idle();
        assertEquals("hi", prefs().getLanguage());
        // The application's own resources now resolve to Hindi text, so the change reaches the
        // whole app and not only this screen.
        assertEquals("सेटिंग्स", app.getString(R.string.settings));
        // Choosing a language restarts the main screen instead of just closing the picker.
        Intent main = nextStarted(l);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A new main screen reads the stored language. Its header is in Hindi, while the
        // current-language label still names the language in English.
        MainActivity m = settings();
        assertEquals("सेटिंग्स", text(m, R.id.textview82));
        assertEquals("Hindi", text(m, R.id.tvCurrentLanguage));

        // Opening the picker again from that screen and choosing the other option stores en and
        // brings back the English header.
        l = open(m, R.id.settingLanguage, LanguageActivity.class);
        l.findViewById(1).performClick();
        idle();
        assertEquals("en", prefs().getLanguage());
        assertEquals("Settings", text(settings(), R.id.textview82));
    }

    /** Job 21: a new currency converts the stored amounts, is stored, and screens format with it. */
    @Test
    public void currencyChangeConvertsStoredAmounts() {
        localDutyAndExpense();
        MainActivity m = settings();
        click(m, R.id.settingCurrency);
        // The currency row opens a list dialog. performItemClick needs a row view, so one is built
        // from the adapter for position 1, which the wait below expects to store USD.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The conversion runs off the main thread. The row checks right after this wait rely on
        // the amounts already being converted by the time the currency is stored.
        waitFor("currency stored", () -> "USD".equals(prefs().getCurrency()));
        Duty d = db().dutyDao().getAll().get(0);
        assertEquals(10.0, d.getTotalEarning(), 0.001);
        assertEquals(1.0, d.getHourlyRate(), 0.001);
        assertEquals(2.0, db().expenseDao().getAll().get(0).getAmount(), 0.001);
        assertEquals("Currency changed to USD", toast());

        assertEquals("USD", text(settings(), R.id.tvCurrentCurrency));
        // The detail screen loads the duty in the background and formats its total with the new
        // currency's symbol, so the test polls until $10.00 appears.
        DutyDetailActivity detail = launch(DutyDetailActivity.class,
                new Intent(app, DutyDetailActivity.class).putExtra("duty_id", d.getId()));
        waitFor("detail shown", () -> "$10.00".equals(text(detail, R.id.tvTotalEarning)));
    }

    /**
     * Saves a shift dated tomorrow so that its reminder lies in the future. Locale.US keeps the
     * date in ASCII digits even after another test changes the default locale. Times are typed in
     * 12-hour form, while the reminder message shows the start in 24-hour form.
     */
    private AddDutyActivity saveFutureShift(String title) {
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        AddDutyActivity a = launch(AddDutyActivity.class);
        type(a, R.id.etTitle, title);
        type(a, R.id.etDate, tomorrow);
        type(a, R.id.etStartTime, "09:00 AM");
        type(a, R.id.etEndTime, "05:00 PM");
        click(a, R.id.btnSave);
        waitFor("duty saved", a::isFinishing);
        return a;
    }

    /** The alarms set through this screen's own AlarmManager (each context has its own shadow). */
    private static ShadowAlarmManager alarms(android.app.Activity a) {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    /** Job 22: a future shift sets a reminder only while notifications are on; it posts on duty_reminders, unless switched off or deleted since. */
    @Test
    public void notificationSwitchAndDutyReminder() {
        goOffline();
        // Notifications start switched on, so one click turns them off. A shift saved in that
        // state sets no alarm.
        settings().findViewById(R.id.switchNotifications).performClick();
        assertFalse(prefs().isNotificationsEnabled());
        assertEquals(0, alarms(saveFutureShift("Night gate")).getScheduledAlarms().size());

        settings().findViewById(R.id.switchNotifications).performClick();
        assertTrue(prefs().isNotificationsEnabled());
        ShadowAlarmManager am = alarms(saveFutureShift("Day gate"));
        assertEquals(1, am.getScheduledAlarms().size());
        // The saved intent inside the pending intent is what the alarm would deliver: it targets
        // NotificationReceiver and carries the shift's title and start time.
        Intent fired = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Day gate", fired.getStringExtra("title"));
        assertEquals("Starts at 09:00", fired.getStringExtra("message"));

        // Calling onReceive directly plays the alarm firing. It creates the duty_reminders channel
        // and posts a notification under the id carried in notif_id; tapping it opens
        // MainActivity.
        new NotificationReceiver().onReceive(app, fired);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("duty_reminders"));
        Notification n = shadowOf(nm).getNotification(fired.getIntExtra("notif_id", -1));
        assertEquals("duty_reminders", n.getChannelId());
        assertEquals("Day gate", shadowOf(n).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing first means the counts below show only what the later calls post. The receiver
        // checks the switch and the duty when it fires, so an alarm set earlier posts nothing once
        // notifications are off or its duty is deleted.
        nm.cancelAll();
        settings().findViewById(R.id.switchNotifications).performClick();
        new NotificationReceiver().onReceive(app, fired);
        assertEquals("nothing while notifications are off", 0, shadowOf(nm).size());
        settings().findViewById(R.id.switchNotifications).performClick();
        db().dutyDao().deleteById(fired.getLongExtra("duty_id", -1));
        new NotificationReceiver().onReceive(app, fired);
        assertEquals("nothing for a deleted duty", 0, shadowOf(nm).size());
    }

    /** Job 23: the PIN is asked twice (a mismatch restarts), stored with the lock on; off clears it. */
    @Test
    public void appLockSetupAndSwitchOff() {
        MainActivity m = settings();
        // Turning the lock on stores nothing yet. It starts the lock screen with setup set to
        // true.
        m.findViewById(R.id.switchAppLock).performClick();
        Intent i = nextStarted(m);
        assertTrue(i.getBooleanExtra("setup", false));
        AppLockActivity lock = launch(AppLockActivity.class, i);
        // The second entry is the confirmation. Two different PINs show the mismatch toast, return
        // the screen to its first step and leave the lock off.
        for (String pin : new String[]{"1234", "9999"}) {
            type(lock, R.id.etPin, pin);
            click(lock, R.id.btnConfirm);
        }
        assertEquals(app.getString(R.string.pin_mismatch), toast());
        assertEquals(app.getString(R.string.set_pin), text(lock, R.id.tvTitle));
        assertFalse(prefs().isAppLockEnabled());
        // Two matching entries store the PIN, turn the lock on and close the screen.
        for (String pin : new String[]{"4321", "4321"}) {
            type(lock, R.id.etPin, pin);
            click(lock, R.id.btnConfirm);
        }
        assertTrue(lock.isFinishing());
        assertEquals("4321", prefs().getPin());
        assertTrue(prefs().isAppLockEnabled());

        // Turning the switch off clears the stored PIN as well as the lock flag.
        settings().findViewById(R.id.switchAppLock).performClick();
        assertFalse(prefs().isAppLockEnabled());
        assertEquals("", prefs().getPin());
    }

    /** Job 24: unpaid billing ends in its error toast with ads kept; a premium user sees the row active. */
    @Test
    public void premiumPurchaseFailsAndPremiumRowActive() {
        MainActivity m = settings();
        // Billing finds no product here, so the purchase ends in the error toast, the ads stay
        // visible and the row still offers an upgrade.
        click(m, R.id.settingPremium);
        waitFor("billing error", () -> "Product not available. Check internet connection.".equals(toast()));
        assertEquals(View.VISIBLE, m.findViewById(R.id.adContainer).getVisibility());
        assertEquals("Upgrade", text(m, R.id.tvPremiumStatus));

        // The premium flag is read when the screen is built, so a new main screen shows the row as
        // active and disabled.
        prefs().setPremium(true);
        m = settings();
        assertEquals("Active ✓", text(m, R.id.tvPremiumStatus));
        assertFalse(m.findViewById(R.id.settingPremium).isEnabled());
    }

    /** Job 25: Backup shows status, pushes unsynced rows through SyncWorker, and offline stays pending. */
    @Test
    public void backupPushesUnsyncedAndOfflineStaysPending() throws Exception {
        String token = signIn("asha@example.com");
        localDutyAndExpense();
        // Before any sync, the last-sync line shows the default time and both seeded rows count as
        // waiting.
        BackupActivity b = open(settings(), R.id.settingBackup, BackupActivity.class);
        assertEquals("Last sync: 2000-01-01 00:00:00", text(b, R.id.tvLastSync));
        assertEquals("Waiting to sync: 1 duties, 1 expenses", text(b, R.id.tvPendingCount));
        // Backup runs SyncWorker on the test WorkManager, and the wait lets its results post back
        // to the screen.
        click(b, R.id.btnBackupNow);
        waitFor("backup done", () -> "Backup complete".equals(toast()));
        assertEquals("Gate shift", call("GET", "/duties", token, null).getAsJsonArray("data")
                .get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(1, call("GET", "/expenses", token, null).getAsJsonArray("data").size());
        // The local duty now holds the id the server gave it, and both pending counts drop to
        // zero.
        assertTrue(db().dutyDao().getAll().get(0).getServerId() > 0);
        assertEquals("Waiting to sync: 0 duties, 0 expenses", text(b, R.id.tvPendingCount));
        assertNotEquals("Last sync: 2000-01-01 00:00:00", text(b, R.id.tvLastSync));

        // When offline, a new blank expense stays unsynced: the backup reports it as pending and
        // keeps counting it.
        goOffline();
        db().expenseDao().insert(new Expense());
        click(b, R.id.btnBackupNow);
        waitFor("backup pending", () -> "Sync pending, will retry".equals(toast()));
        assertEquals("Waiting to sync: 0 duties, 1 expenses", text(b, R.id.tvPendingCount));
    }

    /** Job 26: logout clears the tables and the account, keeps language/currency/dark mode, opens login. */
    @Test
    public void logoutClearsAccountKeepsSettings() throws Exception {
        signIn("asha@example.com");
        localDutyAndExpense();
        // Language, currency and dark mode are set away from their defaults so that the checks
        // after logout can show they were kept.
        prefs().setLanguage("hi");
        prefs().setCurrency("USD");
        prefs().setDarkMode(true);
        MainActivity m = settings();
        click(m, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tables are cleared in the background, so the test polls until both are empty.
        waitFor("tables cleared", () -> db().dutyDao().getAll().isEmpty() && db().expenseDao().getAll().isEmpty());
        assertFalse(prefs().isLoggedIn());
        assertNull(prefs().getUser());
        assertEquals("hi", prefs().getLanguage());
        assertEquals("USD", prefs().getCurrency());
        assertTrue(prefs().isDarkMode());
        assertEquals(LoginActivity.class.getName(), nextStarted(m).getComponent().getClassName());
        assertTrue(m.isFinishing());
    }
}
