/*
 * Keeps a single crash report on disk. install chains a default uncaught-exception handler that
 * writes the time, thread, device and stack trace to last_crash.txt in the app's files directory,
 * overwriting any earlier report. It then hands the error on to the handler that was set before
 * it. getLastCrash reads that file back as UTF-8 and clearLastCrash deletes it, so a reader that
 * clears after reading shows each report once.
 */
package com.dalvorix.dutytracker.utils;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Records an uncaught crash as text in a file, then lets the crash go on. SplashActivity shows
 * the record on the next launch.
 */
public class CrashLogger {

    private static final String FILE_NAME = "last_crash.txt";

    public static void install(Context context) {
        // Only the application context is captured by the handler, not the possibly short-lived
        // context passed in.
        Context app = context.getApplicationContext();
        // Read before replacing, so the earlier handler still receives every error after the
        // record is written.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                String text = "Time: " + DateUtils.now()
                        + "\nThread: " + thread.getName()
                        + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + " (SDK " + Build.VERSION.SDK_INT + ")"
                        + "\n\n--- ERROR ---\n" + error
                        + "\n\n--- STACK TRACE ---\n" + trace;
                try (FileOutputStream out = new FileOutputStream(file(app))) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /** The last recorded crash, or null when there is none. */
    public static String getLastCrash(Context context) {
        File f = file(context);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    public static void clearLastCrash(Context context) {
        file(context).delete();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
