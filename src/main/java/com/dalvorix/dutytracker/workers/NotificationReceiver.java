package com.dalvorix.dutytracker.workers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dalvorix.dutytracker.MainActivity;
import com.dalvorix.dutytracker.R;
import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.utils.PrefsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * BroadcastReceiver that posts a duty reminder notification.
 * Extras: "title", "message", "notif_id" (int), "duty_id" (long, optional)
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is posted while notifications are off, nor for a duty deleted since its alarm
        // was set ("duty_id" comes from scheduleReminder).
        if (!PrefsManager.getInstance(context).isNotificationsEnabled()) return;
        if (intent.hasExtra("duty_id")) {
            Duty duty = AppDatabase.getInstance(context).dutyDao().getById(intent.getLongExtra("duty_id", 0));
            if (duty == null || duty.isDeleted()) return;
        }

        String title   = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        // Falls back to id 1001. Posting with an id already shown replaces that notification.
        int    notifId = intent.getIntExtra("notif_id", 1001);

        if (title   == null) title   = "Duty Reminder";
        if (message == null) message = "You have a scheduled duty coming up!";

        // Intent to open the app when the notification is tapped
        Intent openApp = new Intent(context, MainActivity.class);
        // NEW_TASK is required when starting from a non-Activity context. CLEAR_TASK starts
        // MainActivity on a fresh task.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using notifId as the request code gives each id its own PendingIntent. FLAG_IMMUTABLE is
        // required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifId, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "duty_reminders")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{0, 250, 250, 250});

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifId, builder.build());
        }
    }

    /**
     * Sets one alarm at the duty's date and start time that broadcasts its reminder here, while
     * notifications are on. A duty without a start time, or one already begun, gets none.
     */
    public static void scheduleReminder(Context context, Duty duty) {
        if (!PrefsManager.getInstance(context).isNotificationsEnabled()) return;
        try {
            Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .parse(duty.getDutyDate() + " " + duty.getStartTime());
            if (at == null || at.getTime() <= System.currentTimeMillis()) return;
            Intent intent = new Intent(context, NotificationReceiver.class)
                    .putExtra("title", duty.getTitle())
                    .putExtra("message", "Starts at " + duty.getStartTime())
                    .putExtra("notif_id", (int) duty.getId())
                    .putExtra("duty_id", duty.getId());
            PendingIntent pi = PendingIntent.getBroadcast(context, (int) duty.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, at.getTime(), pi);
        } catch (ParseException ignored) {}
    }
}
