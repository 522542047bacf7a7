/*
 * Exercises MainActivity's bottom tabs, its add button, back handling, the banner ad and the
 * delayed review prompt. Data is seeded either on the test server through the POST helpers or
 * straight into the local database, and every seeded row is dated TODAY so it counts for both
 * today and the current month. Online tests read figures the screen got from the server; offline
 * tests read what it builds from local rows and cached values. Several checks use reflection on
 * private fields of the chart and refresh layouts to reach their data or listener.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends TestSupport {
    /**
     * Computed once when the class loads, so every seed in a run shares one date.
     */
    private static final String TODAY = DateUtils.today();

    /** Job 6 online: today, month and profit texts and both charts come from GET /dashboard; the pie shows once an expense comes. */
    @Test
    public void dashboardShowsServerTotals() throws Exception {
        String token = signIn("asha@example.com");
        // One completed duty earning 800 and no expense yet, so the profit is 800 and the pie
        // stays hidden.
        duty(token, "d1", "completed");
        // Built through a controller so the same screen can later be paused and resumed to make it
        // load again.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        tab(a, R.id.nav_dashboard);
        waitFor("dashboard", () -> "₹800.00".equals(text(a, R.id.tvProfitLoss)));
        PieChart pie = a.findViewById(R.id.pieChart);
        assertEquals(View.GONE, pie.getVisibility());
        expense(token, "e1", "food");
        // Resuming reloads the dashboard; with the 300 expense, the profit becomes 800 - 300 =
        // 500, shown in green.
        screen.pause().resume();
        waitFor("dashboard", () -> "₹500.00".equals(text(a, R.id.tvProfitLoss)));
        assertEquals("8.0", text(a, R.id.tvTodayHours));
        assertEquals("₹800.00", text(a, R.id.tvTodayEarning));
        assertEquals("₹300.00", text(a, R.id.tvTodaySpent));
        assertEquals("₹800.00", text(a, R.id.tvMonthEarning));
        assertEquals("1 duties", text(a, R.id.tvMonthDutyCount));
        assertEquals("₹300.00", text(a, R.id.tvMonthExpense));
        assertEquals("1 expenses", text(a, R.id.tvMonthExpenseCount));
        assertEquals(a.getColor(R.color.profit_green), ((TextView) a.findViewById(R.id.tvProfitLoss)).getCurrentTextColor());
        BarChart week = a.findViewById(R.id.weekChart);
        // Index 6, the last of seven bars, is labelled with today's short day name, so the week
        // ends today.
        assertEquals(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                week.getXAxis().getValueFormatter().getFormattedValue(6));
        assertEquals(View.VISIBLE, pie.getVisibility());
        // The pie keeps its data in a field of its superclass; the first slice of the first data
        // set is the food category, labelled Food.
        Field slices = pie.getClass().getSuperclass().getDeclaredField("data");
        slices.setAccessible(true);
        PieEntry food = (PieEntry) ((PieData) slices.get(pie)).getDataSets().get(0).getEntries().get(0);
        assertEquals("Food", food.getLabel());
        assertEquals(a.getColor(R.color.on_surface_variant), pie.getLegend().getTextColor());
    }

    /** Job 6 offline: month totals and a loss from the local database, today's cached values, and the Offline snackbar. */
    @Test
    public void dashboardOfflineShowsLocalTotals() {
        // Offline from the start, so the screen must use the local rows and the cached values for
        // today.
        goOffline();
        Duty d = new Duty();
        d.setDutyDate(TODAY);
        d.setTotalEarning(1200);
        AppDatabase.getInstance(app).dutyDao().insert(d);
        Expense e = new Expense();
        e.setExpenseDate(TODAY);
        e.setAmount(1500);
        AppDatabase.getInstance(app).expenseDao().insert(e);
        // Cached today figures are 5 hours, 500 earned and 50 spent; hours and spending are
        // checked against these, not against the local rows.
        PrefsManager.getInstance(app).cacheToday(5, 500, 50);
        MainActivity a = open(R.id.nav_dashboard);
        waitFor("offline snackbar", () -> AuthTest.shows(a.getWindow().getDecorView(), "Offline — showing cached data"));
        assertEquals("₹1,200.00", text(a, R.id.tvMonthEarning));
        assertEquals("₹1,500.00", text(a, R.id.tvMonthExpense));
        assertEquals("1 duties", text(a, R.id.tvMonthDutyCount));
        assertEquals("1 expenses", text(a, R.id.tvMonthExpenseCount));
        // Earning 1200 minus spending 1500 is a loss of 300; the text shows 300 with no sign and
        // the colour marks the loss.
        assertEquals("₹300.00", text(a, R.id.tvProfitLoss));
        assertEquals(a.getColor(R.color.loss_red), ((TextView) a.findViewById(R.id.tvProfitLoss)).getCurrentTextColor());
        assertEquals("5.0", text(a, R.id.tvTodayHours));
        assertEquals("₹50.00", text(a, R.id.tvTodaySpent));
    }

    /** Job 7: server duties listed and stored locally; status chips, empty state, pull to refresh; offline the chips filter the local copy. */
    @Test
    public void dutiesTabListsFiltersAndRefreshes() throws Exception {
        String token = signIn("asha@example.com");
        // Two completed duties and one scheduled duty, held only on the server until the tab
        // downloads them.
        duty(token, "d1", "completed");
        duty(token, "d2", "completed");
        duty(token, "d3", "scheduled");
        MainActivity a = open(R.id.nav_duties);
        RecyclerView.Adapter<?> list = ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter();
        waitFor("list", () -> list.getItemCount() == 3);
        // The tab also stores what it downloads, and the offline part below depends on that.
        waitFor("local copy", () -> AppDatabase.getInstance(app).dutyDao().getAll().size() == 3);
        click(a, R.id.chipScheduled);
        waitFor("scheduled", () -> list.getItemCount() == 1);
        click(a, R.id.chipInProgress);
        waitFor("empty state", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getItemCount());
        // The new in-progress duty exists only on the server, so the list shows it only after the
        // refresh fetches it.
        duty(token, "d4", "in_progress");
        pull(a);
        assertEquals(1, list.getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.emptyState).getVisibility());
        // Offline, the Completed chip filters the local copy, which gives the two completed
        // duties.
        goOffline();
        click(a, R.id.chipCompleted);
        waitFor("local completed", () -> list.getItemCount() == 2);
        // Back on the tab its chips show All again, and so does the list.
        tab(a, R.id.nav_dashboard);
        tab(a, R.id.nav_duties);
        // Four, because the refresh also stored the fourth duty locally; the adapter is looked up
        // again in case the tab rebuilt the list.
        waitFor("all again", () -> ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 4);
    }

    /** Job 7: a list reply that comes after the screen is destroyed (as on a rotation) is dropped without a crash. */
    @Test
    public void replyAfterDestroyIsDropped() throws Exception {
        // Stops the test server so this test can bind port 8765 itself and hold the request open
        // until the screen is gone.
        server.stop();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        tab(screen.get(), R.id.nav_duties);
        try (ServerSocket held = new ServerSocket(8765)) {
            refresher(screen.get()).onRefresh();
            // Blocks until the app's request arrives, so the screen is destroyed while the call is
            // still waiting.
            Socket request = held.accept();
            screen.pause().stop().destroy();
            // Closing the socket fails the request, so its callback comes after the destroy.
            request.close();
        }
        // About a second of sleeping and idling lets that late callback run on the main thread;
        // the test passes if nothing throws.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(screen.get().isDestroyed());
    }

    /** Job 8: server expenses listed and stored locally; category chips, empty state, pull to refresh; offline from the local copy. */
    @Test
    public void expensesTabListsFiltersAndRefreshes() throws Exception {
        String token = signIn("asha@example.com");
        expense(token, "e1", "food");
        expense(token, "e2", "food");
        // Two food expenses and one travel expense, held on the server.
        expense(token, "e3", "travel");
        MainActivity a = open(R.id.nav_expenses);
        RecyclerView.Adapter<?> list = ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter();
        waitFor("list", () -> list.getItemCount() == 3);
        waitFor("local copy", () -> AppDatabase.getInstance(app).expenseDao().getAll().size() == 3);
        click(a, R.id.chipExpTravel);
        waitFor("travel", () -> list.getItemCount() == 1);
        click(a, R.id.chipExpHealth);
        waitFor("empty state", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getItemCount());
        // A health expense added on the server appears only after the pull.
        expense(token, "e4", "health");
        pull(a);
        assertEquals(1, list.getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.emptyState).getVisibility());
        goOffline();
        click(a, R.id.chipExpFood);
        waitFor("local food", () -> list.getItemCount() == 2);
    }

    /** Job 27: the FAB opens the tab's form for free (no interstitial loaded) and premium users; back goes to the dashboard, then a double back exits. */
    @Test
    public void fabOpensFormsAndBackReturnsThenExits() {
        MainActivity a = open(R.id.nav_duties);
        assertEquals(AddDutyActivity.class.getName(), fab(a));
        tab(a, R.id.nav_expenses);
        assertEquals(AddExpenseActivity.class.getName(), fab(a));
        PrefsManager.getInstance(app).setPremium(true);
        assertEquals(AddExpenseActivity.class.getName(), fab(a));
        tab(a, R.id.nav_dashboard);
        // On the dashboard the button opens the duty form.
        assertEquals(AddDutyActivity.class.getName(), fab(a));
        tab(a, R.id.nav_reports);
        // Back from a tab other than the dashboard first returns to the dashboard, whose content
        // view is present again.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(R.id.nav_dashboard, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertNotNull(a.findViewById(R.id.dashContent));
        // The first back on the dashboard only warns; a second one straight after finishes the
        // screen.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Job 28: free users get a banner in adContainer; for premium users it is hidden and empty. */
    @Test
    public void bannerForFreeHiddenForPremium() {
        LinearLayout ads = open(R.id.nav_dashboard).findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        PrefsManager.getInstance(app).setPremium(true);
        // Reopened after the flag changes; the new screen must leave the container hidden and
        // empty.
        ads = open(R.id.nav_dashboard).findViewById(R.id.adContainer);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    /** Job 29: the review prompt MainActivity posts 2 s after each resume runs, as written, without failing. */
    @Test
    public void reviewPromptRunsAfterResume() {
        MainActivity a = open(R.id.nav_dashboard);
        // Three seconds covers the 2 s delay, so the posted prompt has run before the check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(a.isFinishing());
    }

    private static MainActivity open(int tab) {
        // Launches the main screen and switches to the given tab.
        MainActivity a = launch(MainActivity.class);
        tab(a, tab);
        return a;
    }

    private static void tab(MainActivity a, int tab) {
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(tab);
        // Idling runs the work the tab switch posted to the main looper before the caller reads
        // any views.
        idle();
    }

    private static String fab(MainActivity a) {
        click(a, R.id.fabAdd);
        // Returns the class name of the screen the tap started.
        return nextStarted(a).getComponent().getClassName();
    }

    /** Pulls the list down as a swipe does: refreshing on, then the layout's listener. */
    private static void pull(MainActivity a) throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // Turning refreshing on first mimics a real swipe, so when the screen turns it off again
        // the reload has finished.
        swipe.setRefreshing(true);
        refresher(a).onRefresh();
        waitFor("refresh", () -> !swipe.isRefreshing());
    }

    private static SwipeRefreshLayout.OnRefreshListener refresher(MainActivity a) throws Exception {
        // The layout keeps its listener in a private field with no getter, so it is read by
        // reflection.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipeRefresh));
    }

    private void duty(String token, String localId, String status) throws Exception {
        // Each duty is 8 hours earning 800, dated TODAY, with the given local id and status.
        call("POST", "/duties", token, "{\"local_id\":\"" + localId + "\",\"title\":\"Shift\",\"duty_date\":\"" + TODAY
                + "\",\"total_hours\":8,\"total_earning\":800,\"status\":\"" + status + "\"}");
    }

    private void expense(String token, String localId, String category) throws Exception {
        // Each expense is 300, dated TODAY, with the given local id and category.
        call("POST", "/expenses", token, "{\"local_id\":\"" + localId + "\",\"title\":\"Lunch\",\"amount\":300,\"category\":\""
                + category + "\",\"expense_date\":\"" + TODAY + "\"}");
    }
}
