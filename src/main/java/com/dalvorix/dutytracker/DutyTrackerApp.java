/*
 * Runs once per process before any screen. It installs the crash logger first, then sets the
 * app-wide night mode from the stored preference and registers the reminder notification channel.
 * Through Configuration.Provider it also hands WorkManager the configuration it uses when first
 * asked for an instance.
 */
package com.dalvorix.dutytracker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.dalvorix.dutytracker.utils.CrashLogger;
import com.dalvorix.dutytracker.utils.PrefsManager;

/**
 * Process start-up: crash logging, the stored dark mode, the reminder channel and WorkManager's
 * on-demand configuration (no androidx.startup provider runs it here).
 */
public class DutyTrackerApp extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashLogger.install(this);
        // The stored flag maps to forced night or forced day only; nothing here selects following
        // the system setting.
        AppCompatDelegate.setDefaultNightMode(PrefsManager.getInstance(this).isDarkMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // NotificationReceiver posts on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. The id "duty_reminders" is the key the channel is
            // looked up by.
            NotificationChannel channel = new NotificationChannel("duty_reminders",
                    "Duty reminders", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists keeps the existing one, so running this
            // on every start is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A default builder, so WorkManager starts with its stock settings the first time
        // WorkManager.getInstance is called.
        return new Configuration.Builder().build();
    }
}
