// Host glue, not a test: starts the app as Robolectric hosts it (run with -Dtest=AppLauncher -Dlaunch=true).
package com.dalvorix.dutytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.dalvorix.dutytracker.stubserver.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Launches SplashActivity, follows each activity it starts, prints the front screen's texts and writes its PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads the system property, so without -Dlaunch=true JUnit reports
        // this method as skipped rather than failed.
        Assume.assumeTrue("start on purpose with -Dlaunch=true", Boolean.getBoolean("launch"));
        StubServer server = null;
        // If something already accepts connections on port 8765 it is reused and server stays
        // null; any failure to connect starts StubServer on that same port.
        try (Socket s = new Socket("127.0.0.1", 8765)) {
            System.out.println("Using the server already on 127.0.0.1:8765");
        } catch (Exception e) {
            server = StubServer.start(8765);
            System.out.println("Started the stand-in server on 127.0.0.1:8765");
        }
        try {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // setup() drives the activity through create, start, resume and becoming visible.
            Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
            String route = front.getClass().getSimpleName();
            // The clock must move on before the next started activity is read, so that delayed
            // startActivity calls have already run.
            settle(looper);
            Intent next;
            // Each hop asks the newest front activity for the intent it started, for at most 10
            // hops; route grows as, for example, "SplashActivity -> A -> B".
            for (int hops = 0; hops < 10 && (next = shadowOf(front).getNextStartedActivity()) != null; hops++) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The started intent is passed along so its extras reach the new activity.
                front = Robolectric.buildActivity(cls, next).setup().get();
                route += " -> " + cls.getSimpleName();
                settle(looper);
            }
            System.out.println("Route: " + route);
            System.out.println("Front activity: " + front.getClass().getName());
            View root = front.getWindow().getDecorView();
            printTexts(root);
            // The decor view is measured and laid out again at its own size with EXACTLY specs, so
            // drawing uses those bounds; a zero width or height makes createBitmap throw.
            int w = root.getWidth(), h = root.getHeight();
            root.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The path comes from the shot property, else target/launch.png; making it absolute
            // gives a non-null parent for mkdirs.
            File out = new File(System.getProperty("shot", "target/launch.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screenshot " + w + "x" + h + " -> " + out + " (" + out.length() + " bytes)");
        } finally {
            // Only a server started by this run is stopped.
            if (server != null) server.stop();
        }
    }

    /** Runs the main looper past the splash delay, then lets background replies (network, database) land. */
    private static void settle(ShadowLooper looper) throws InterruptedException {
        // idleFor advances the main looper clock by 3 seconds and runs the tasks that fall due;
        // each later pass sleeps real time so other threads can post results, then drains them.
        looper.idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            looper.idle();
        }
    }

    private static void printTexts(View v) {
        // A view that is not shown hides its whole subtree, so the walk stops here.
        if (!v.isShown()) return;
        // An empty EditText prints its hint in brackets; a non-empty EditText is a TextView and
        // falls through to print its text.
        if (v instanceof EditText && ((EditText) v).length() == 0) {
            if (((EditText) v).getHint() != null) System.out.println("  [" + ((EditText) v).getHint() + "]");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
