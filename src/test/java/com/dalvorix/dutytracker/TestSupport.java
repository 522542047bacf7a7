package com.dalvorix.dutytracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.User;
import com.dalvorix.dutytracker.stubserver.StubServer;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the tests: a fresh stand-in server on the app's port for each test, fresh app singletons,
 * a test WorkManager, and helpers to sign in, launch screens and wait for background replies.
 */
public abstract class TestSupport {
    protected StubServer server;
    protected Context app;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final PrintStream realOut = System.out;

    @Before
    public void setUpApp() throws Exception {
        // The app's singletons and remembered tab outlive a Robolectric test; each test starts anew.
        for (Class<?> c : new Class<?>[]{PrefsManager.class, AppDatabase.class,
                com.dalvorix.dutytracker.AppDatabase.class,
                com.dalvorix.dutytracker.database.DBHelper.class,
                com.dalvorix.dutytracker.network.ApiClient.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // An indefinite snackbar of an earlier test would hold back this test's snackbars.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        Field tab = MainActivity.class.getDeclaredField("savedTab");
        tab.setAccessible(true);
        tab.set(null, R.id.nav_dashboard);
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { realOut.write(b); synchronized (console) { console.write(b); } }
        }, true));
        server = StubServer.start(8765);
    }

    @After
    public void tearDownApp() throws Exception {
        server.stop();
        System.setOut(realOut);
        Locale.setDefault(Locale.US);
        // The test's activities are never destroyed; AppCompat would recreate them on a mode change.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** The last code the server printed for this email. */
    protected static String otpFor(String email) {
        String text;
        synchronized (console) { text = console.toString(StandardCharsets.UTF_8); }
        Matcher m = Pattern.compile("OTP for " + Pattern.quote(email) + ": (\\d{6})").matcher(text);
        String otp = null;
        while (m.find()) otp = m.group(1);
        return otp;
    }

    /** Calls the stand-in server directly (as another device would) and returns its "data". */
    protected JsonObject call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        String body = new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
                .readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** Registers and verifies an account on the server, and stores its auth data as a login does. */
    protected String signIn(String email) throws Exception {
        call("POST", "/auth/register", null, "{\"name\":\"Asha Rao\",\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"phone\":\"98765\"}");
        JsonObject data = call("POST", "/auth/verify-otp", null, "{\"email\":\"" + email
                + "\",\"otp\":\"" + otpFor(email) + "\"}").getAsJsonObject("data");
        User user = com.dalvorix.dutytracker.network.ApiClient.getInstance(app).getGson()
                .fromJson(data.get("user"), User.class);
        PrefsManager.getInstance(app).saveAuthData(data.get("token").getAsString(),
                data.get("refresh_token").getAsString(), user);
        return data.get("token").getAsString();
    }

    /** Takes the device off the network (each test starts online). */
    protected static void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (server replies, database tasks) post back until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class of the activity this one started last, or null. */
    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }
}
