package com.dalvorix.dutytracker;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 30: the standalone screens open with every view they bind found with its type. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {
    @Test
    public void standaloneScreensBindTheirViews() throws Exception {
        for (Class<? extends Activity> c : java.util.List.of(ContentDashboardActivity.class,
                ContentDutiesActivity.class, ContentExpensesActivity.class, ReportsActivity.class,
                SettingsActivity.class)) {
            Activity a = launch(c);
            // A view of another type for a bound id fails the launch with a ClassCastException.
            for (Field f : c.getDeclaredFields()) {
                if (!View.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                assertNotNull(c.getSimpleName() + "." + f.getName(), f.get(a));
            }
        }
    }
}
