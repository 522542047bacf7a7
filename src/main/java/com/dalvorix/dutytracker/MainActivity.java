/*
 * Runs the app's main screen, where a bottom bar swaps one of five tab layouts (dashboard, duties,
 * expenses, reports, settings) into contentFrame and inflates a fresh layout on every visit. The
 * dashboard, duties and expenses tabs first ask the server through ApiClient. They fall back to
 * the local AppDatabase, read on a two-thread executor, when offline or when the request or
 * parsing fails, and server lists are also written back to that database. A shimmer placeholder
 * covers each tab until results arrive, and dashboard results are dropped once another tab has
 * replaced it. PrefsManager, BillingManager and AdManager decide whether banner and interstitial
 * ads run, and onDestroy shuts the executor so late local loads stop.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvorix.dutytracker.adapters.DutyAdapter;
import com.dalvorix.dutytracker.adapters.ExpenseAdapter;
import com.dalvorix.dutytracker.billing.BillingManager;
import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.DashboardData;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.models.User;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.AdManager;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.dalvorix.dutytracker.utils.ReviewHelper;
import com.dalvorix.dutytracker.utils.ShimmerHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extends BaseActivity, from which applyTopInsets, applyBottomInsets and showToast are inherited.
 * Long-lived helpers are created once in onCreate, while tab views and adapters are replaced on
 * each showTab.
 */
public class MainActivity extends BaseActivity {

    private BottomNavigationView bottomNav;
    private FrameLayout contentFrame;
    private FloatingActionButton fabAdd;
    private LinearLayout adContainer;

    private PrefsManager prefs;
    private ApiClient apiClient;
    private AppDatabase db;
    /**
     * Two worker threads serve database reads and the write-back of server lists; with two threads
     * a write-back and a later read can run at the same time, so their order is not fixed.
     */
    private ExecutorService executor;
    private AdManager adManager;
    private BillingManager billingManager;

    /**
     * The tab shown now; the nav listener compares against it so reselecting the current tab does
     * nothing, and refreshCurrentTab, the back handler and the add button read it.
     */
    private int currentTab = R.id.nav_dashboard;
    /**
     * Static, so it outlives this instance: a new MainActivity created in the same process reopens
     * the tab last picked in the bottom bar rather than the dashboard.
     */
    private static int savedTab = R.id.nav_dashboard; // Remember last tab

    // Cached views
    private View dashboardView;
    /**
     * Reassigned on each visit to the latest inflated layout; unlike dashboardView these are not
     * cleared when another tab is shown, so refreshCurrentTab also checks currentTab.
     */
    private View dutiesView;
    private View expensesView;
    private View reportsView;
    private View settingsView;

    // Double-back to exit
    private long backPressedTime = 0;

    // Filters
    private String dutyFilter = "all";
    /**
     * Both filters hold "all" for no filter, or a value compared with Duty.getStatus() or
     * Expense.getCategory(); they are read when a request is built and again when its results are
     * filtered.
     */
    private String expenseFilter = "all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        prefs = PrefsManager.getInstance(this);
        prefs.incrementAppOpenCount();
        apiClient = ApiClient.getInstance(this);
        db = AppDatabase.getInstance(this);
        executor = Executors.newFixedThreadPool(2);
        adManager = new AdManager(this);

        // Init billing silently
        billingManager = new BillingManager(this);
        // Billing results only hide the banner container, posted with runOnUiThread so the view
        // change runs on the main thread whatever thread reports it; errors are ignored, leaving
        // ads as attachAds set them.
        billingManager.init(new BillingManager.BillingCallback() {
            @Override
            public void onPremiumPurchased() {
                runOnUiThread(() -> {
                    if (adContainer != null) adContainer.setVisibility(View.GONE);
                    showToast("Premium unlocked! Ads removed.");
                });
            }
            @Override
            public void onAlreadyPremium() {
                runOnUiThread(() -> {
                    if (adContainer != null) adContainer.setVisibility(View.GONE);
                });
            }
            @Override
            public void onBillingError(String message) {}
        });

        // Double-back-to-exit (modern API)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Off the dashboard, back returns to it through the nav bar, so the selection
                // listener runs showTab just as for a tap.
                if (currentTab != R.id.nav_dashboard) {
                    bottomNav.setSelectedItemId(R.id.nav_dashboard);
                } else {
                    // Two presses within 2000 ms exit: a press at t shows the toast and stores t;
                    // one at t+1500 passes the check and calls finishAffinity, one at t+2500 fails
                    // it and restarts the window. With backPressedTime starting at 0, the first
                    // press never exits.
                    if (backPressedTime + 2000 > System.currentTimeMillis()) {
                        finishAffinity();
                    } else {
                        showToast("Press back again to exit");
                        backPressedTime = System.currentTimeMillis();
                    }
                }
            }
        });

        // Order matters: initViews fills the view fields that setupBottomNav, attachAds and the
        // tab code read.
        initViews();
        setupBottomNav();
        attachAds();
        adManager.loadInterstitial();

        // Restore last tab instead of always dashboard
        currentTab = savedTab;
        // currentTab is set before selecting the item, so if the selection fires the listener, its
        // early return for an unchanged tab keeps showTab from running twice; the explicit showTab
        // then does the first load.
        bottomNav.setSelectedItemId(currentTab);
        showTab(currentTab);

        applyTopInsets(contentFrame);
        applyBottomInsets(bottomNav);
    }

    private void initViews() {
        contentFrame = findViewById(R.id.contentFrame);
        bottomNav = findViewById(R.id.bottomNav);
        fabAdd = findViewById(R.id.fabAdd);
        adContainer = findViewById(R.id.adContainer);

        // Dynamically set contentFrame margin to match bottomNav height
        View bottomWrapper = findViewById(R.id.bottomWrapper);
        if (bottomWrapper != null) {
            // Runs on every layout pass. The inequality check matters because setLayoutParams
            // causes another layout; without it the margin would be set again on each pass.
            // Example: a wrapper 140 px tall gives contentFrame a 140 px bottom margin once, and
            // later passes see 140 == 140 and do nothing.
            bottomWrapper.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                int navHeight = bottomWrapper.getHeight();
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
                if (lp.bottomMargin != navHeight) {
                    lp.bottomMargin = navHeight;
                    contentFrame.setLayoutParams(lp);
                }
            });
        }
    }

    private void setupBottomNav() {
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Returning true keeps the item shown as selected, also in the reselect case that
            // skips the reload.
            if (id == currentTab) return true;
            currentTab = id;
            savedTab = id; // Remember for next time
            showTab(id);
            return true;
        });

        // The add button opens the expense form on the expenses tab and the duty form on the
        // dashboard and duties tabs; showTab hides it on reports and settings. Non-premium users
        // first go through showInterstitial, which receives the startActivity as its callback.
        fabAdd.setOnClickListener(v -> {
            // Premium users skip ad
            boolean isPremium = prefs.isPremium();
            if (!isPremium) {
                if (currentTab == R.id.nav_expenses) {
                    adManager.showInterstitial(this, () ->
                            startActivity(new Intent(this, AddExpenseActivity.class)));
                } else {
                    adManager.showInterstitial(this, () ->
                            startActivity(new Intent(this, AddDutyActivity.class)));
                }
            } else {
                if (currentTab == R.id.nav_expenses) {
                    startActivity(new Intent(this, AddExpenseActivity.class));
                } else {
                    startActivity(new Intent(this, AddDutyActivity.class));
                }
            }
        });
    }

    private void attachAds() {
        // Premium status is read once here; a later purchase is handled by the billing callbacks
        // hiding the container. With no container, nothing is attached or hidden.
        if (!prefs.isPremium() && adContainer != null) {
            adManager.attachBannerTo(adContainer);
        } else if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh current screen when coming back
        refreshCurrentTab();
        if (!prefs.isPremium()) {
            adManager.loadInterstitial();
        }

        // Delayed review prompt
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> ReviewHelper.askForReview(this, prefs), 2000);
    }

    private void refreshCurrentTab() {
        // Only the dashboard, duties and expenses tabs reload; reports and settings stay as they
        // are. Each branch needs its view, and the list tabs also need their adapter, to exist,
        // which holds once showTab has built that tab. The offline Retry action also comes here.
        if (currentTab == R.id.nav_dashboard && dashboardView != null) {
            loadDashboardData();
        } else if (currentTab == R.id.nav_duties && dutiesView != null && dutyAdapter != null) {
            loadDutiesFromServer(dutyAdapter, null);
        } else if (currentTab == R.id.nav_expenses && expensesView != null && expenseAdapter != null) {
            loadExpensesFromServer(expenseAdapter, null);
        }
    }

    private void showTab(int tabId) {
        // Every visit inflates a fresh layout; the view fields always point to the most recently
        // inflated one. The dashboard's is cleared, so its late results skip other tabs.
        contentFrame.removeAllViews();
        dashboardView = null;

        if (tabId == R.id.nav_dashboard) {
            // The add button shows on the first three tabs and is hidden on reports and settings;
            // an id matching none of the five leaves the frame empty.
            fabAdd.setVisibility(View.VISIBLE);
            fabAdd.setImageResource(android.R.drawable.ic_input_add);
            showDashboard();
        } else if (tabId == R.id.nav_duties) {
            fabAdd.setVisibility(View.VISIBLE);
            fabAdd.setImageResource(android.R.drawable.ic_input_add);
            showDuties();
        } else if (tabId == R.id.nav_expenses) {
            fabAdd.setVisibility(View.VISIBLE);
            fabAdd.setImageResource(android.R.drawable.ic_input_add);
            showExpenses();
        } else if (tabId == R.id.nav_reports) {
            fabAdd.setVisibility(View.GONE);
            showReports();
        } else if (tabId == R.id.nav_settings) {
            fabAdd.setVisibility(View.GONE);
            showSettings();
        }
    }

    // ─── DASHBOARD ─────────────────────────────────────────────

    private void showDashboard() {
        // Inflated with attachToRoot false and then added by hand, so contentFrame still supplies
        // the layout params while the view is kept for lookups.
        dashboardView = LayoutInflater.from(this).inflate(R.layout.content_dashboard, contentFrame, false);
        contentFrame.addView(dashboardView);

        // HIDE real content, show shimmer instead
        View content = dashboardView.findViewById(R.id.dashContent);
        // INVISIBLE rather than GONE keeps the content's size in the layout while the shimmer
        // covers it; both update paths fade it back from alpha 0 to 1 over 300 ms.
        if (content != null) content.setVisibility(View.INVISIBLE);
        ShimmerHelper.showDashboardShimmer(contentFrame);

        // The name comes from the saved user; with no user, the layout's own text stays.
        User user = prefs.getUser();
        if (user != null) {
            TextView tvName = dashboardView.findViewById(R.id.tvUserName);
            if (tvName != null) tvName.setText(user.getName());
        }

        TextView tvMonth = dashboardView.findViewById(R.id.tvMonthYear);
        if (tvMonth != null) {
            tvMonth.setText(DateUtils.getMonthYear(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth()));
        }

        // Calendar button
        View btnCal = dashboardView.findViewById(R.id.btnCalendar);
        if (btnCal != null) {
            btnCal.setOnClickListener(v ->
                    startActivity(new Intent(this, CalendarActivity.class)));
        }

        loadDashboardData();
    }

    /**
     * Offline goes straight to the database. Online, a reply that is null or unparsable, or an
     * error, also ends in loadDashboardFromLocal, so the dashboard is filled either way unless the
     * local queries throw.
     */
    private void loadDashboardData() {
        if (!NetworkUtils.isConnected(this)) {
            loadDashboardFromLocal();
            return;
        }

        String endpoint = "/dashboard?year=" + DateUtils.getCurrentYear() + "&month=" + DateUtils.getCurrentMonth();
        apiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // response.getData() is parsed with the client's Gson; any exception is
                    // swallowed and falls through to the local load below.
                    DashboardData data = apiClient.getGson().fromJson(response.getData(), DashboardData.class);
                    if (data != null) {
                        updateDashboardUI(data);
                        return;
                    }
                } catch (Exception e) {}
                loadDashboardFromLocal();
            }
            @Override
            public void onError(String msg) { loadDashboardFromLocal(); }
        });
    }

    private void updateDashboardUI(DashboardData data) {
        // A null dashboardView means another tab replaced the dashboard after the request went
        // out, so the late reply is dropped.
        if (dashboardView == null || data == null) return;

        // SWAP: hide shimmer, show content
        ShimmerHelper.hide(contentFrame);
        View content = dashboardView.findViewById(R.id.dashContent);
        if (content != null) {
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            content.animate().alpha(1f).setDuration(300).start();
        }

        // Cache today's data for offline
        if (data.getToday() != null) {
            // Today's hours, earning and spent are stored so that loadCachedToday can show them
            // when a later load runs offline.
            prefs.cacheToday(data.getToday().hours, data.getToday().earning, data.getToday().spent);
        }

        String curr = prefs.getCurrency();

        // One try covers all widgets: if a setter or chart throws, the remaining steps are skipped
        // and what was already set stays.
        try {
            // Today stats
            if (data.getToday() != null) {
                // "%.1f" rounds hours to one decimal place, so 7.46 becomes "7.5".
                setDashText(R.id.tvTodayHours, String.format("%.1f", data.getToday().hours));
                setDashText(R.id.tvTodayEarning, CurrencyUtils.format(data.getToday().earning, curr));
                setDashText(R.id.tvTodaySpent, CurrencyUtils.format(data.getToday().spent, curr));
            }

            // Duty summary
            if (data.getDutySummary() != null) {
                setDashText(R.id.tvMonthEarning, CurrencyUtils.format(data.getDutySummary().totalEarning, curr));
                setDashText(R.id.tvMonthDutyCount, data.getDutySummary().dutyCount + " duties");
            }

            // Expense summary
            if (data.getExpenseSummary() != null) {
                setDashText(R.id.tvMonthExpense, CurrencyUtils.format(data.getExpenseSummary().totalExpenses, curr));
                setDashText(R.id.tvMonthExpenseCount, data.getExpenseSummary().expenseCount + " expenses");
            }

            // Net P/L
            TextView tvPL = dashboardView.findViewById(R.id.tvProfitLoss);
            if (tvPL != null) {
                // The server's profit or loss is shown without sign, and the colour carries the
                // sign: green for zero or more, red below zero.
                tvPL.setText(CurrencyUtils.format(Math.abs(data.getProfitLoss()), curr));
                tvPL.setTextColor(getColor(data.getProfitLoss() >= 0 ? R.color.profit_green : R.color.loss_red));
            }

            // Week chart
            if (data.getWeekChart() != null) setupWeekChart(data.getWeekChart());

            // Pie chart
            if (data.getExpenseCategories() != null) setupPieChart(data.getExpenseCategories());

        } catch (Exception ignored) {}
    }

    /**
     * Shared setter for the dashboard's text views; it does nothing when the dashboard is gone or
     * the id is absent from the layout.
     */
    private void setDashText(int viewId, String text) {
        if (dashboardView == null) return;
        TextView tv = dashboardView.findViewById(viewId);
        if (tv != null) tv.setText(text);
    }

    private void loadDashboardFromLocal() {
        // A server reply that lands after onDestroy finds the pool shut down; nothing is loaded.
        if (executor.isShutdown()) return;
        // Month totals come from the local database on the worker pool. If any query throws,
        // nothing is posted, so the shimmer stays up.
        executor.execute(() -> {
            try {
                // Month bounds come from DateUtils for the current year and month and are passed
                // to all four queries, so totals and counts cover the same range.
                String ymStart = DateUtils.getMonthStart(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                String ymEnd = DateUtils.getMonthEnd(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());

                double earning = db.dutyDao().getTotalEarning(ymStart, ymEnd);
                double expense = db.expenseDao().getTotalAmount(ymStart, ymEnd);
                int dutyCount = db.dutyDao().getCount(ymStart, ymEnd);
                int expCount = db.expenseDao().getCount(ymStart, ymEnd);

                // The check runs on the UI thread, so a tab switch during the queries drops the
                // results.
                runOnUiThread(() -> {
                    if (dashboardView == null) return;

                    // SWAP: hide shimmer, show content
                    ShimmerHelper.hide(contentFrame);
                    View content = dashboardView.findViewById(R.id.dashContent);
                    if (content != null) {
                        content.setAlpha(0f);
                        content.setVisibility(View.VISIBLE);
                        content.animate().alpha(1f).setDuration(300).start();
                    }

                    String curr = prefs.getCurrency();
                    setDashText(R.id.tvMonthEarning, CurrencyUtils.format(earning, curr));
                    setDashText(R.id.tvMonthExpense, CurrencyUtils.format(expense, curr));
                    setDashText(R.id.tvMonthDutyCount, dutyCount + " duties");
                    setDashText(R.id.tvMonthExpenseCount, expCount + " expenses");

                    // Example: earning 500 and expenses 800 give -300, shown as 300 in loss_red;
                    // exactly 0 counts as profit and is green.
                    double pl = earning - expense;
                    TextView tv = dashboardView.findViewById(R.id.tvProfitLoss);
                    if (tv != null) {
                        tv.setText(CurrencyUtils.format(Math.abs(pl), curr));
                        tv.setTextColor(getColor(pl >= 0 ? R.color.profit_green : R.color.loss_red));
                    }

                    // Load cached today
                    loadCachedToday();

                    // Show "Offline" retry Snackbar
                    showOfflineRetryBanner();
                });
            } catch (Exception ignored) {}
        });
    }

    // ─── CHARTS (with try/catch to prevent crashes) ───────────

    private void setupWeekChart(List<DashboardData.WeekDay> weekData) {
        // Called only from updateDashboardUI after its null check of dashboardView. A missing
        // chart or a null or empty week list returns before any chart setup.
        BarChart chart = dashboardView.findViewById(R.id.weekChart);
        if (chart == null || weekData == null || weekData.isEmpty()) return;

        try {
            List<BarEntry> earningEntries = new ArrayList<>();
            List<BarEntry> expenseEntries = new ArrayList<>();
            final List<String> labels = new ArrayList<>();

            // Bar i holds day i's earning and expense and label i names that day, so labels line
            // up with x positions 0, 1, 2 and so on.
            for (int i = 0; i < weekData.size(); i++) {
                earningEntries.add(new BarEntry(i, (float) weekData.get(i).earning));
                expenseEntries.add(new BarEntry(i, (float) weekData.get(i).expense));
                labels.add(weekData.get(i).day);
            }

            BarDataSet earningSet = new BarDataSet(earningEntries, "Earnings");
            earningSet.setColor(getColor(R.color.secondary));
            earningSet.setDrawValues(false);

            BarDataSet expenseSet = new BarDataSet(expenseEntries, "Expenses");
            expenseSet.setColor(getColor(R.color.error));
            expenseSet.setDrawValues(false);

            BarData barData = new BarData(earningSet, expenseSet);
            barData.setBarWidth(0.3f);

            chart.setData(barData);
            // (0.3 + 0.05) * 2 bars + 0.3 group space = 1.0 per group
            float groupSpace = 0.3f;
            float barSpace = 0.05f;
            // With a group width of 1.0 and a start of 0, group i spans x from i to i+1, so labels
            // centred at granularity 1 fall under each pair of bars.
            chart.groupBars(0f, groupSpace, barSpace);

            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setCenterAxisLabels(true); // Centers labels under groups
            chart.getAxisLeft().setAxisMinimum(0f);
            chart.getAxisRight().setEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setTextColor(getColor(R.color.on_surface_variant));
            chart.setFitBars(true);
            chart.animateY(500);
            chart.invalidate();
        } catch (Exception e) {
            // Any chart error hides the chart instead of leaving a half-configured one.
            chart.setVisibility(View.GONE);
        }
    }

    private void setupPieChart(List<DashboardData.CategoryData> catData) {
        PieChart chart = dashboardView.findViewById(R.id.pieChart);
        if (chart == null || catData == null) return;

        try {
            List<PieEntry> entries = new ArrayList<>();
            int[] colors = {
                    getColor(R.color.chart_1), getColor(R.color.chart_2),
                    getColor(R.color.chart_3), getColor(R.color.chart_4),
                    getColor(R.color.chart_5), getColor(R.color.chart_6)
            };

            // Only categories with a positive total become slices; if none remain, the chart is
            // hidden below.
            for (DashboardData.CategoryData cat : catData) {
                if (cat.total > 0) {
                    entries.add(new PieEntry((float) cat.total, cap(cat.category)));
                }
            }

            if (entries.isEmpty()) {
                chart.setVisibility(View.GONE);
                return;
            }

            chart.setVisibility(View.VISIBLE);
            PieDataSet dataSet = new PieDataSet(entries, "");
            List<Integer> colorList = new ArrayList<>();
            // Colours cycle through the six chart colours by index, so the seventh slice reuses
            // chart_1.
            for (int i = 0; i < entries.size(); i++) colorList.add(colors[i % colors.length]);
            dataSet.setColors(colorList);
            dataSet.setValueTextSize(11f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setSliceSpace(2f);

            chart.setData(new PieData(dataSet));
            // Percent mode shows each slice's share of the sum of the positive totals: totals of
            // 300 and 100 appear as 75 % and 25 %.
            chart.setUsePercentValues(true);
            chart.getDescription().setEnabled(false);
            chart.setHoleRadius(40f);
            chart.setTransparentCircleRadius(45f);
            chart.setHoleColor(Color.TRANSPARENT);
            chart.getLegend().setTextColor(getColor(R.color.on_surface_variant));
            chart.animateXY(500, 500);
            chart.invalidate();
        } catch (Exception e) {
            chart.setVisibility(View.GONE);
        }
    }

    // ─── DUTIES ────────────────────────────────────────────────

    private DutyAdapter dutyAdapter;

    /**
     * Each visit builds a new adapter and chip listener and resets dutyFilter to match the new
     * layout's chips; dutyAdapter then points at this visit's adapter for refreshCurrentTab.
     */
    private void showDuties() {
        dutiesView = LayoutInflater.from(this).inflate(R.layout.content_duties, contentFrame, false);
        contentFrame.addView(dutiesView);

        RecyclerView rv = dutiesView.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));
        dutyAdapter = new DutyAdapter(this, duty -> {
            // Open duty detail
            Intent intent = new Intent(this, DutyDetailActivity.class);
            // The detail screen receives both the local id and the server id.
            intent.putExtra("duty_id", duty.getId());
            intent.putExtra("server_id", duty.getServerId());
            startActivity(intent);
        });
        rv.setAdapter(dutyAdapter);

        // Chip filters; the fresh chips show All, and so does the filter.
        dutyFilter = "all";
        ChipGroup chipGroup = dutiesView.findViewById(R.id.chipGroup);
        if (chipGroup != null) {
            chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
                // A cleared selection leaves the filter unchanged and loads nothing; when several
                // chips are checked, only the first id counts. Any change reloads with no swipe
                // layout to stop.
                if (checkedIds.isEmpty()) return;
                int id = checkedIds.get(0);
                if (id == R.id.chipAll) dutyFilter = "all";
                else if (id == R.id.chipScheduled) dutyFilter = "scheduled";
                else if (id == R.id.chipInProgress) dutyFilter = "in_progress";
                else if (id == R.id.chipCompleted) dutyFilter = "completed";
                loadDutiesFromServer(dutyAdapter, null);
            });
        }

        // Pull to refresh
        SwipeRefreshLayout swipe = dutiesView.findViewById(R.id.swipeRefresh);
        if (swipe != null) {
            // Only pull-to-refresh passes the layout, so only that path stops its spinner; other
            // loads pass null.
            swipe.setOnRefreshListener(() -> loadDutiesFromServer(dutyAdapter, swipe));
        }

        // Show shimmer, then load real data
        ShimmerHelper.showListShimmer(contentFrame, 4);
        loadDutiesFromServer(dutyAdapter, null);
    }

    /**
     * Online requests come first; when offline, on an error reply, or on any exception while
     * parsing or showing, the load goes to loadDutiesFromLocal with the same adapter and swipe.
     */
    private void loadDutiesFromServer(DutyAdapter adapter, SwipeRefreshLayout swipe) {
        if (!NetworkUtils.isConnected(this)) {
            loadDutiesFromLocal(adapter, swipe);
            return;
        }

        // A chosen status goes into the request, so "completed" gives "/duties?status=completed",
        // while "all" asks for the plain list.
        String endpoint = "/duties";
        if (!"all".equals(dutyFilter)) {
            endpoint += "?status=" + dutyFilter;
        }

        apiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    Type listType = new TypeToken<List<Duty>>(){}.getType();
                    List<Duty> serverDuties = apiClient.getGson().fromJson(response.getData(), listType);
                    if (serverDuties == null) serverDuties = new ArrayList<>();

                    // Sync to local
                    final List<Duty> toStore = serverDuties;
                    // Write-back runs on the pool without being awaited: each duty is marked
                    // synced and stored with insertOrReplace, so a later local load sees the
                    // server's data. If the pool is already shut down, execute throws, and the
                    // catch below hands over to loadDutiesFromLocal, which returns at its shutdown
                    // check.
                    executor.execute(() -> {
                        for (Duty d : toStore) {
                            d.setSynced(true);
                            db.dutyDao().insertOrReplace(d);
                        }
                    });

                    // Filter out soft-deleted
                    List<Duty> filtered = new ArrayList<>();
                    // The reply is filtered again using dutyFilter as it is now, so a reply for an
                    // older chip choice is narrowed to the current one. With "completed" chosen, a
                    // reply holding one scheduled, one completed and one deleted completed duty
                    // shows a single row. Deleted duties are dropped in every case.
                    for (Duty d : serverDuties) {
                        if ("all".equals(dutyFilter) || dutyFilter.equals(d.getStatus())) {
                            if (!d.isDeleted()) filtered.add(d);
                        }
                    }

                    // Hide shimmer, show real data
                    ShimmerHelper.hide(contentFrame);
                    adapter.setDuties(filtered);

                    // Show/hide empty state
                    if (dutiesView != null) {
                        // The empty-state view shows only when nothing is left after filtering.
                        View emptyState = dutiesView.findViewById(R.id.emptyState);
                        if (emptyState != null) emptyState.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    if (swipe != null) swipe.setRefreshing(false);
                } catch (Exception e) {
                    loadDutiesFromLocal(adapter, swipe);
                }
            }
            @Override
            public void onError(String msg) { loadDutiesFromLocal(adapter, swipe); }
        });
    }

    /**
     * Reads run on the pool with getAll or getByStatus depending on the filter, and the list is
     * then posted to the adapter. If the pool is shut down, nothing runs; if a query throws, only
     * the spinner stops.
     */
    private void loadDutiesFromLocal(DutyAdapter adapter, SwipeRefreshLayout swipe) {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                List<Duty> duties;
                if ("all".equals(dutyFilter)) {
                    duties = db.dutyDao().getAll();
                } else {
                    duties = db.dutyDao().getByStatus(dutyFilter);
                }
                runOnUiThread(() -> {
                    ShimmerHelper.hide(contentFrame);
                    adapter.setDuties(duties);
                    if (dutiesView != null) {
                        View emptyState = dutiesView.findViewById(R.id.emptyState);
                        if (emptyState != null) emptyState.setVisibility(duties.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    if (swipe != null) swipe.setRefreshing(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (swipe != null) swipe.setRefreshing(false);
                });
            }
        });
    }

    // ─── EXPENSES ──────────────────────────────────────────────

    private ExpenseAdapter expenseAdapter;

    /**
     * Built like the duties tab: a new adapter, chip listener and swipe handler on each visit,
     * with expenseFilter reset to "all" to match the fresh chips.
     */
    private void showExpenses() {
        expensesView = LayoutInflater.from(this).inflate(R.layout.content_expenses, contentFrame, false);
        contentFrame.addView(expensesView);

        RecyclerView rv = expensesView.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));
        expenseAdapter = new ExpenseAdapter(this, expense -> {
            // Open expense detail
            Intent intent = new Intent(this, ExpenseDetailActivity.class);
            intent.putExtra("expense_id", expense.getId());
            intent.putExtra("server_id", expense.getServerId());
            startActivity(intent);
        });
        rv.setAdapter(expenseAdapter);

        // Category filter chips; the fresh chips show All, and so does the filter.
        expenseFilter = "all";
        ChipGroup chipGroup = expensesView.findViewById(R.id.chipExpenseFilter);
        if (chipGroup != null) {
            chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
                if (checkedIds.isEmpty()) return;
                int id = checkedIds.get(0);
                if (id == R.id.chipExpAll) expenseFilter = "all";
                else if (id == R.id.chipExpFood) expenseFilter = "food";
                else if (id == R.id.chipExpTravel) expenseFilter = "travel";
                else if (id == R.id.chipExpBills) expenseFilter = "bills";
                else if (id == R.id.chipExpShopping) expenseFilter = "shopping";
                else if (id == R.id.chipExpHealth) expenseFilter = "health";
                else if (id == R.id.chipExpEntertainment) expenseFilter = "entertainment";
                else if (id == R.id.chipExpOther) expenseFilter = "other";
                loadExpensesFromServer(expenseAdapter, null);
            });
        }

        // Pull to refresh
        SwipeRefreshLayout swipe = expensesView.findViewById(R.id.swipeRefresh);
        if (swipe != null) {
            swipe.setOnRefreshListener(() -> loadExpensesFromServer(expenseAdapter, swipe));
        }

        // Show shimmer, then load real data
        ShimmerHelper.showListShimmer(contentFrame, 4);
        loadExpensesFromServer(expenseAdapter, null);
    }

    /**
     * Unlike duties, the request never names the category: the server returns every expense, and
     * the category filter is applied only here, after the reply.
     */
    private void loadExpensesFromServer(ExpenseAdapter adapter, SwipeRefreshLayout swipe) {
        if (!NetworkUtils.isConnected(this)) {
            loadExpensesFromLocal(adapter, swipe);
            return;
        }

        apiClient.get("/expenses", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    Type listType = new TypeToken<List<Expense>>(){}.getType();
                    List<Expense> serverExpenses = apiClient.getGson().fromJson(response.getData(), listType);
                    if (serverExpenses == null) serverExpenses = new ArrayList<>();

                    final List<Expense> toStore = serverExpenses;
                    // Same write-back as for duties: each expense is marked synced and stored on
                    // the pool without waiting.
                    executor.execute(() -> {
                        for (Expense e : toStore) {
                            e.setSynced(true);
                            db.expenseDao().insertOrReplace(e);
                        }
                    });

                    List<Expense> filtered = new ArrayList<>();
                    for (Expense e : serverExpenses) {
                        // With "food" chosen, a reply of a food, a travel and a deleted food
                        // expense shows one row. The comparison is case-sensitive, so stored
                        // categories must match the lower-case chip values.
                        if ("all".equals(expenseFilter) || expenseFilter.equals(e.getCategory())) {
                            if (!e.isDeleted()) filtered.add(e);
                        }
                    }

                    // Hide shimmer, show real data
                    ShimmerHelper.hide(contentFrame);
                    adapter.setExpenses(filtered);

                    if (expensesView != null) {
                        View emptyState = expensesView.findViewById(R.id.emptyState);
                        if (emptyState != null) emptyState.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    if (swipe != null) swipe.setRefreshing(false);
                } catch (Exception e) {
                    loadExpensesFromLocal(adapter, swipe);
                }
            }
            @Override
            public void onError(String msg) { loadExpensesFromLocal(adapter, swipe); }
        });
    }

    /**
     * Offline, getByCategory receives the chosen value, so the category filter runs in the query
     * rather than on a full list.
     */
    private void loadExpensesFromLocal(ExpenseAdapter adapter, SwipeRefreshLayout swipe) {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                List<Expense> expenses;
                if ("all".equals(expenseFilter)) {
                    expenses = db.expenseDao().getAll();
                } else {
                    expenses = db.expenseDao().getByCategory(expenseFilter);
                }
                runOnUiThread(() -> {
                    ShimmerHelper.hide(contentFrame);
                    adapter.setExpenses(expenses);
                    if (expensesView != null) {
                        View emptyState = expensesView.findViewById(R.id.emptyState);
                        if (emptyState != null) emptyState.setVisibility(expenses.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    if (swipe != null) swipe.setRefreshing(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (swipe != null) swipe.setRefreshing(false);
                });
            }
        });
    }

    // ─── REPORTS (delegated to ReportsFragment) ────────────────

    private void showReports() {
        reportsView = LayoutInflater.from(this).inflate(R.layout.reports, contentFrame, false);
        contentFrame.addView(reportsView);
        // A new helper is built on each visit around the freshly inflated layout, sharing the
        // activity's database, executor, prefs and API client.
        ReportsFragment fragment = new ReportsFragment(reportsView, this, db, executor, prefs, apiClient);
        fragment.init();
    }

    // ─── SETTINGS (delegated to SettingsFragment) ────────────

    private void showSettings() {
        settingsView = LayoutInflater.from(this).inflate(R.layout.settings, contentFrame, false);
        contentFrame.addView(settingsView);
        // Each visit hands the new settings layout, billingManager and the banner container to a
        // fresh helper.
        SettingsFragment fragment = new SettingsFragment(settingsView, this, prefs, billingManager, adContainer);
        fragment.init();
    }

    // ─── NO INTERNET ─────────────────────────────────────────

    private void showNoInternetBanner() {
        // Use Snackbar for "Offline — showing cached data" with Retry
        showOfflineRetryBanner();
    }

    private void showOfflineRetryBanner() {
        try {
            // The snackbar is indefinite, so it stays with no timeout until Retry is pressed;
            // Retry dismisses it and reruns refreshCurrentTab, which may fall back to local data
            // and show a new one. Any failure while building it is ignored.
            Snackbar snack = Snackbar.make(findViewById(android.R.id.content),
                    "Offline — showing cached data", Snackbar.LENGTH_INDEFINITE);
            snack.setAction("Retry", v -> {
                snack.dismiss();
                refreshCurrentTab();
            });
            snack.setBackgroundTint(getColor(R.color.on_surface));
            snack.setTextColor(getColor(R.color.surface));
            snack.setActionTextColor(getColor(R.color.primary_light));
            snack.show();
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites the today fields only if some cached value is above zero; with all three at zero,
     * the layout's own text stays. Formatting uses the currency set now, not the one in force when
     * the values were cached.
     */
    private void loadCachedToday() {
        if (dashboardView == null) return;
        String curr = prefs.getCurrency();
        double cachedHours = prefs.getCachedTodayHours();
        double cachedEarning = prefs.getCachedTodayEarning();
        double cachedSpent = prefs.getCachedTodaySpent();

        if (cachedHours > 0 || cachedEarning > 0 || cachedSpent > 0) {
            setDashText(R.id.tvTodayHours, String.format("%.1f", cachedHours));
            setDashText(R.id.tvTodayEarning, CurrencyUtils.format(cachedEarning, curr));
            setDashText(R.id.tvTodaySpent, CurrencyUtils.format(cachedSpent, curr));
        }
    }

    /**
     * Upper-cases only the first character, for slice labels: "food" becomes "Food", and null or
     * empty gives "". toUpperCase here uses the default locale.
     */
    private String cap(String s) {
        if (s == null || s.isEmpty()) return "";
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    // ─── LIFECYCLE ─────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but rejects new ones; the local loaders check
        // isShutdown first, so callbacks arriving after this load nothing. Billing is released
        // afterwards.
        if (executor != null && !executor.isShutdown()) executor.shutdown();
        if (billingManager != null) billingManager.destroy();
    }
}
