/*
 * Shows the splash layout with a progress loader and an entrance animation, then leaves for the
 * next screen. If CrashLogger holds a stored crash, a dialog showing it appears after 400 ms and
 * its buttons lead on; otherwise navigateNext runs after 2000 ms. navigateNext picks login, app
 * lock or the main screen from the saved login and lock state. All delayed steps go through one
 * main-thread handler that is emptied in onDestroy.
 */
package com.dalvorix.dutytracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalvorix.dutytracker.utils.CrashLogger;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.progressindicator.CircularProgressIndicator;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before navigateNext when no stored crash is found.
     */
    private static final int SPLASH_DURATION = 2000;

    /** Runs the delayed steps; they are dropped when the splash is destroyed first. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // Show self-made loader
        CircularProgressIndicator loader = findViewById(R.id.splashLoader);
        loader.setVisibility(View.VISIBLE);

        // Made visible at once, then show is called 100 ms later on the same handler.
        handler.postDelayed(() -> {
            loader.show();
        }, 100);

        try {
            // Lets the layout draw behind the system bars and asks for light bar icons; any
            // failure here is ignored and the splash still runs.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            }
        } catch (Exception ignored) {}

        View centerGroup = findViewById(R.id.centerGroup);
        if (centerGroup != null) {
            runEntranceAnimation(centerGroup);
        }

        // A stored crash replaces the timed navigation: navigateNext is then reached only from the
        // dialog's buttons.
        String errorData = CrashLogger.getLastCrash(this);
        if (errorData != null) {
            handler.postDelayed(() -> showCrashDialog(errorData), 400);
        } else {
            handler.postDelayed(this::navigateNext, SPLASH_DURATION);
        }
    }

    private void runEntranceAnimation(View view) {
        // Grows from 70% to full size around the view's centre over 600 ms, the overshoot
        // interpolator going slightly past full size before settling.
        ScaleAnimation scale = new ScaleAnimation(
                0.7f, 1.0f, 0.7f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(600);
        scale.setInterpolator(this, android.R.interpolator.overshoot);

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(500);

        // false lets each child keep its own interpolator, so the fade stays linear while the
        // scale overshoots.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        // Keeps the final scale and alpha after the animation ends instead of snapping back.
        set.setFillAfter(true);

        view.startAnimation(set);
    }

    private void navigateNext() {
        try {
            PrefsManager prefs = PrefsManager.getInstance(this);
            Intent intent;

            // Logged in with lock on goes to AppLockActivity, logged in without lock to
            // MainActivity, otherwise to LoginActivity.
            if (prefs.isLoggedIn()) {
                if (prefs.isAppLockEnabled()) {
                    intent = new Intent(this, AppLockActivity.class);
                } else {
                    intent = new Intent(this, MainActivity.class);
                }
            } else {
                intent = new Intent(this, LoginActivity.class);
            }

            // Clearing the task leaves the chosen screen as the only activity, so Back cannot
            // return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // API 34 and above use overrideActivityTransition; older versions fall back to
            // overridePendingTransition for the same fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out);
            } else {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            finish();
        } catch (Exception e) {
            // On failure the error is toasted and the splash stays open without navigating.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showCrashDialog(String fullError) {
        // When both markers exist, the shown text runs from the error marker to 500 characters
        // past the stack marker, capped at the string's end: with markers at 0 and 300 in a
        // 2000-character log it shows characters 0 to 800.
        int idx = fullError.indexOf("--- ERROR ---");
        String detailed;
        if (idx != -1) {
            int stackIdx = fullError.indexOf("--- STACK TRACE ---");
            if (stackIdx != -1) {
                detailed = fullError.substring(idx, Math.min(fullError.length(), stackIdx + 500));
            } else {
                detailed = fullError;
            }
        } else {
            detailed = fullError;
        }

        new android.app.AlertDialog.Builder(this)
                .setTitle("App Crashed Previously")
                .setMessage("Error details:\n\n" + detailed)
                .setPositiveButton("Copy & Continue", (dialog, which) -> {
                    // The clipboard gets the full log, not the trimmed text shown.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Crash Log", fullError);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(this, "Crash log copied!", Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the stored crash keeps this dialog from appearing on the next
                    // launch.
                    CrashLogger.clearLastCrash(this);
                    handler.postDelayed(this::navigateNext, 300);
                })
                .setNegativeButton("Skip", (dialog, which) -> {
                    CrashLogger.clearLastCrash(this);
                    navigateNext();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending loader, dialog and navigation posts, so navigateNext cannot start an
        // activity after this one is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
