/*
 * Stores login data, user settings, a dashboard cache and review-prompt counters in one private
 * SharedPreferences file, shared through a single instance. Every setter writes with apply(), so
 * later reads on this instance see the change at once while the disk write happens in the
 * background. The user is kept as a JSON string through one Gson instance and parsed again on each
 * read. logout() wipes the file but writes language, currency and dark mode back, so those three
 * survive a sign-out while tokens, flags, counters and cache do not.
 */
package com.dalvorix.dutytracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvorix.dutytracker.models.User;
import com.google.gson.Gson;

public class PrefsManager {

    private static final String PREF_NAME      = "duty_tracker_prefs";
    private static final String KEY_TOKEN      = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER       = "user_data";
    private static final String KEY_LOGGED_IN  = "is_logged_in";
    private static final String KEY_DARK_MODE  = "dark_mode";
    private static final String KEY_LANGUAGE   = "language";
    private static final String KEY_CURRENCY   = "currency";
    private static final String KEY_LAST_SYNC  = "last_sync";
    private static final String KEY_PREMIUM    = "is_premium";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_NOTIFICATIONS = "notifications_enabled";
    private static final String KEY_APP_LOCK   = "app_lock_enabled";
    private static final String KEY_PIN        = "app_pin";
    private static final String KEY_BIOMETRIC  = "biometric_enabled";
    private static final String KEY_CACHE_TODAY_HOURS  = "cache_today_hours";
    private static final String KEY_CACHE_TODAY_EARNING = "cache_today_earning";
    private static final String KEY_CACHE_TODAY_SPENT  = "cache_today_spent";
    private static final String KEY_APP_OPEN_COUNT     = "app_open_count";
    private static final String KEY_DUTY_ADD_COUNT     = "duty_add_count";
    private static final String KEY_REVIEW_DONE        = "review_done";

    private static PrefsManager instance;
    private final SharedPreferences prefs;
    private final Gson gson;

    private PrefsManager(Context context) {
        prefs = context.getApplicationContext()
                       .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson  = new Gson();
    }

    /**
     * Synchronized so two threads calling it for the first time at once cannot build two
     * instances. Only the application context is kept, so any Context may be passed here.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) instance = new PrefsManager(context.getApplicationContext());
        return instance;
    }

    // Auth
    public void saveAuthData(String token, String refreshToken, User user) {
        // All four values go through one editor, so a reader never sees the logged-in flag without
        // the tokens and user that belong to it.
        prefs.edit()
             .putString(KEY_TOKEN, token)
             .putString(KEY_REFRESH_TOKEN, refreshToken)
             .putString(KEY_USER, gson.toJson(user))
             .putBoolean(KEY_LOGGED_IN, true)
             .apply();
    }

    /**
     * Both tokens read as an empty string, not null, when none is stored, so callers test for
     * empty to detect a missing token.
     */
    public String getToken() { return prefs.getString(KEY_TOKEN, ""); }
    public String getRefreshToken() { return prefs.getString(KEY_REFRESH_TOKEN, ""); }

    /**
     * Returns null when no user was ever saved or after logout. Otherwise it returns a fresh
     * object parsed from JSON, and edits to that object are not stored until it is passed to
     * updateUser.
     */
    public User getUser() {
        String json = prefs.getString(KEY_USER, null);
        if (json == null) return null;
        return gson.fromJson(json, User.class);
    }

    public void updateUser(User user) {
        // Replaces only the stored user; the tokens and the logged-in flag stay as they were.
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public boolean isLoggedIn() { return prefs.getBoolean(KEY_LOGGED_IN, false); }

    /**
     * The three settings must be read before clear(), because afterwards the getters would only
     * return defaults. An unset one is written back as its default, so an unset language becomes a
     * stored "en". Clearing also resets first launch to true, the review counters to zero, app
     * lock to off and notifications to their default of on.
     */
    public void logout() {
        // Preserve language, currency and dark mode
        String lang = getLanguage();
        String curr = getCurrency();
        boolean dark = isDarkMode();
        prefs.edit().clear().apply();
        // Restore preferences
        prefs.edit()
             .putString(KEY_LANGUAGE, lang)
             .putString(KEY_CURRENCY, curr)
             .putBoolean(KEY_DARK_MODE, dark)
             .apply();
    }

    // Dark Mode
    public void setDarkMode(boolean dark) {
        prefs.edit().putBoolean(KEY_DARK_MODE, dark).apply();
    }
    public boolean isDarkMode() { return prefs.getBoolean(KEY_DARK_MODE, false); }

    // Language
    public void setLanguage(String lang) {
        prefs.edit().putString(KEY_LANGUAGE, lang).apply();
    }
    public String getLanguage() { return prefs.getString(KEY_LANGUAGE, "en"); }

    // Currency
    public void setCurrency(String currency) {
        prefs.edit().putString(KEY_CURRENCY, currency).apply();
    }
    public String getCurrency() { return prefs.getString(KEY_CURRENCY, "INR"); }

    // Sync
    public void setLastSync(String time) {
        prefs.edit().putString(KEY_LAST_SYNC, time).apply();
    }
    public String getLastSync() {
        // Before any sync this returns a fixed early timestamp in the same "yyyy-MM-dd HH:mm:ss"
        // shape, so callers always get a timestamp string and never null.
        return prefs.getString(KEY_LAST_SYNC, "2000-01-01 00:00:00");
    }

    // App Lock
    public void setAppLockEnabled(boolean locked) {
        prefs.edit().putBoolean(KEY_APP_LOCK, locked).apply();
    }
    public boolean isAppLockEnabled() { return prefs.getBoolean(KEY_APP_LOCK, false); }
    public void setPin(String pin) { prefs.edit().putString(KEY_PIN, pin).apply(); }
    public String getPin() { return prefs.getString(KEY_PIN, ""); }
    public void setBiometricEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply();
    }
    public boolean isBiometricEnabled() {
        return prefs.getBoolean(KEY_BIOMETRIC, false);
    }

    // Notifications
    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
    }
    public boolean isNotificationsEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATIONS, true);
    }

    // Premium
    public void setPremium(boolean premium) {
        prefs.edit().putBoolean(KEY_PREMIUM, premium).apply();
    }
    public boolean isPremium() { return prefs.getBoolean(KEY_PREMIUM, false); }

    // First Launch
    public boolean isFirstLaunch() { return prefs.getBoolean(KEY_FIRST_LAUNCH, true); }
    /**
     * Once this is called, isFirstLaunch returns false until logout clears the file.
     */
    public void setFirstLaunchDone() {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    // Dashboard Cache
    public void cacheToday(double hours, double earning, double spent) {
        // Values are narrowed to float, the only decimal type SharedPreferences stores, so the
        // getters return a double with only float precision (about seven significant digits).
        prefs.edit()
             .putFloat(KEY_CACHE_TODAY_HOURS, (float) hours)
             .putFloat(KEY_CACHE_TODAY_EARNING, (float) earning)
             .putFloat(KEY_CACHE_TODAY_SPENT, (float) spent)
             .apply();
    }
    /**
     * Each getter reads 0 when nothing is cached or after clearTodayCache.
     */
    public double getCachedTodayHours()   { return prefs.getFloat(KEY_CACHE_TODAY_HOURS, 0f); }
    public double getCachedTodayEarning() { return prefs.getFloat(KEY_CACHE_TODAY_EARNING, 0f); }
    public double getCachedTodaySpent()   { return prefs.getFloat(KEY_CACHE_TODAY_SPENT, 0f); }

    // ── Review Prompt Tracking ──
    public void incrementAppOpenCount() {
        int count = prefs.getInt(KEY_APP_OPEN_COUNT, 0);
        prefs.edit().putInt(KEY_APP_OPEN_COUNT, count + 1).apply();
    }
    public int getAppOpenCount() { return prefs.getInt(KEY_APP_OPEN_COUNT, 0); }

    public void incrementDutyAddCount() {
        int count = prefs.getInt(KEY_DUTY_ADD_COUNT, 0);
        prefs.edit().putInt(KEY_DUTY_ADD_COUNT, count + 1).apply();
    }
    public int getDutyAddCount() { return prefs.getInt(KEY_DUTY_ADD_COUNT, 0); }

    public void setReviewDone() {
        prefs.edit().putBoolean(KEY_REVIEW_DONE, true).apply();
    }
    public boolean isReviewDone() { return prefs.getBoolean(KEY_REVIEW_DONE, false); }

    /**
     * Needs at least three app opens and at least three added duties, and never returns true after
     * setReviewDone. For example, 5 opens with 2 duties gives false, while 3 opens with 3 duties
     * gives true.
     */
    public boolean shouldAskReview() {
        if (isReviewDone()) return false;
        return getAppOpenCount() >= 3 && getDutyAddCount() >= 3;
    }

    public void clearTodayCache() {
        prefs.edit()
             .remove(KEY_CACHE_TODAY_HOURS)
             .remove(KEY_CACHE_TODAY_EARNING)
             .remove(KEY_CACHE_TODAY_SPENT)
             .apply();
    }
}
