/*
 * Tests where the splash screen sends the user and how it reports a crash from an earlier run. The
 * splash acts only after a delay, so each check advances the main looper three seconds before it
 * reads the next started intent. The routing test changes the sign-in and lock state step by step
 * on one set of preferences, so each launch sees the state that the previous steps built.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dalvorix.dutytracker.utils.CrashLogger;
import com.dalvorix.dutytracker.utils.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TestSupport {
    /** Job 1: the splash routes to LoginActivity logged out, MainActivity logged in, AppLockActivity with the app lock on. */
    @Test
    public void launchRoutesByLoginAndLock() throws Exception {
        assertEquals(LoginActivity.class.getName(), route(launch(SplashActivity.class)));
        signIn("asha@example.com");
        assertEquals(MainActivity.class.getName(), route(launch(SplashActivity.class)));
        PrefsManager.getInstance(app).setAppLockEnabled(true);
        // The lock takes precedence over being signed in, which is still the case here.
        assertEquals(AppLockActivity.class.getName(), route(launch(SplashActivity.class)));
    }

    /** Job 1: an uncaught crash is recorded; the next launch shows it and waits; Skip clears it and routes on. */
    @Test
    public void crashShownOnNextLaunchAndSkipGoesOn() {
        // Calls the installed default handler directly, as an uncaught throw would, so the crash
        // is recorded without ending the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        SplashActivity splash = launch(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Crashed Previously", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("java.lang.RuntimeException: boom"));
        // While the dialog is open, the splash starts nothing.
        assertNull(nextStarted(splash));
        // The negative button is Skip; it clears the record, and because no one is signed in the
        // splash goes on to login.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(CrashLogger.getLastCrash(app));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    private static String route(SplashActivity splash) {
        // Three seconds covers the splash delay before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return nextStarted(splash).getComponent().getClassName();
    }
}
