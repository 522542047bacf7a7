/*
 * Fills a report screen with the current month's hours, earnings, expenses and net result, draws a
 * line chart of earnings per duty, and wires four export buttons. Totals come from the dashboard
 * endpoint when NetworkUtils reports a connection, otherwise from the local database DAOs run on
 * the executor; both routes end in loadChartFromLocal, which always reads duties locally. Database
 * reads and exports run on the shared executor and hand their results back through
 * MainActivity.runOnUiThread, so the context passed in must be a MainActivity. init must be called
 * once after construction to start loading and attach the button listeners.
 */
package com.dalvorix.dutytracker;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.DashboardData;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.ExportHelper;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A plain wrapper around an already inflated root view with no lifecycle of its own; every view
 * lookup goes through root.
 */
public class ReportsFragment {

    private final View root;
    private final Context context;
    private final AppDatabase db;
    private final ExecutorService executor;
    /**
     * Read once in the constructor, so a currency change in PrefsManager only shows up in a new
     * instance.
     */
    private final String currency;
    private final ApiClient apiClient;

    public ReportsFragment(View root, Context context, AppDatabase db,
                           ExecutorService executor, PrefsManager prefs,
                           ApiClient apiClient) {
        this.root = root;
        this.context = context;
        this.db = db;
        this.executor = executor;
        this.currency = prefs.getCurrency();
        this.apiClient = apiClient;
    }

    /**
     * Loading starts before the listeners are attached; each button is looked up separately and
     * simply left unwired if the layout does not contain it.
     */
    public void init() {
        loadReportData();
        View btnDutyPdf = root.findViewById(R.id.btnExportDutyPdf);
        View btnDutyCsv = root.findViewById(R.id.btnExportDutyCsv);
        View btnExpPdf = root.findViewById(R.id.btnExportExpensePdf);
        View btnExpCsv = root.findViewById(R.id.btnExportExpenseCsv);
        if (btnDutyPdf != null) btnDutyPdf.setOnClickListener(v -> exportDutyPdf());
        if (btnDutyCsv != null) btnDutyCsv.setOnClickListener(v -> exportDutyCsv());
        if (btnExpPdf != null) btnExpPdf.setOnClickListener(v -> exportExpensePdf());
        if (btnExpCsv != null) btnExpCsv.setOnClickListener(v -> exportExpenseCsv());
    }

    /**
     * The connectivity check only picks the first source; a failed server call still falls back to
     * local data through onError.
     */
    private void loadReportData() {
        if (NetworkUtils.isConnected(context)) {
            loadReportFromServer();
        } else {
            loadReportFromLocal();
        }
    }

    private void loadReportFromServer() {
        // The query names the current year and month from DateUtils, so the server totals cover
        // the same month as the local queries below.
        String endpoint = "/dashboard?year=" + DateUtils.getCurrentYear() + "&month=" + DateUtils.getCurrentMonth();
        apiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // Any exception here, such as malformed JSON or a null data payload, is
                    // swallowed and leaves the text views with whatever they showed before.
                    DashboardData data = apiClient.getGson().fromJson(response.getData(), DashboardData.class);
                    if (data != null) {
                        // A missing duty or expense summary counts as zero, so the other total
                        // still displays.
                        double totalEarning = data.getDutySummary() != null ? data.getDutySummary().totalEarning : 0;
                        double totalExpense = data.getExpenseSummary() != null ? data.getExpenseSummary().totalExpenses : 0;
                        double totalHours = data.getDutySummary() != null ? data.getDutySummary().totalHours : 0;
                        setText(R.id.tvReportHours, String.format("%.1f hrs", totalHours));
                        setText(R.id.tvReportEarning, CurrencyUtils.format(totalEarning, currency));
                        setText(R.id.tvReportExpense, CurrencyUtils.format(totalExpense, currency));
                        double net = totalEarning - totalExpense;
                        TextView tvNet = root.findViewById(R.id.tvReportNet);
                        if (tvNet != null) {
                            // Only the magnitude is printed and the sign is carried by colour:
                            // earning 1200 and expense 1500 give net -300, shown as 300 in
                            // loss_red, while zero counts as profit_green.
                            tvNet.setText(CurrencyUtils.format(Math.abs(net), currency));
                            tvNet.setTextColor(context.getColor(net >= 0 ? R.color.profit_green : R.color.loss_red));
                        }
                    }
                } catch (Exception ignored) {}
                // Runs whether or not parsing succeeded; the chart never uses server data.
                loadChartFromLocal();
            }

            @Override
            public void onError(String message) {
                // Any server failure reuses the offline path, so the screen still shows local
                // totals.
                loadReportFromLocal();
            }
        });
    }

    private void loadReportFromLocal() {
        // A server reply that lands after the activity's onDestroy finds the pool shut down.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            // The month bounds are strings from DateUtils and are passed straight into the DAO
            // range queries; the chart and PDF exports compute the same bounds.
            String start = DateUtils.getMonthStart(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
            String end = DateUtils.getMonthEnd(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
            double earning = db.dutyDao().getTotalEarning(start, end);
            double expense = db.expenseDao().getTotalAmount(start, end);
            double hours = db.dutyDao().getTotalHours(start, end);

            ((MainActivity) context).runOnUiThread(() -> {
                setText(R.id.tvReportHours, String.format("%.1f hrs", hours));
                setText(R.id.tvReportEarning, CurrencyUtils.format(earning, currency));
                setText(R.id.tvReportExpense, CurrencyUtils.format(expense, currency));
                double net = earning - expense;
                TextView tvNet = root.findViewById(R.id.tvReportNet);
                if (tvNet != null) {
                    tvNet.setText(CurrencyUtils.format(Math.abs(net), currency));
                    tvNet.setTextColor(context.getColor(net >= 0 ? R.color.profit_green : R.color.loss_red));
                }
                // Called from the UI thread, but loadChartFromLocal submits its own query to the
                // executor, so the chart fills in after the totals.
                loadChartFromLocal();
            });
        });
    }

    private void loadChartFromLocal() {
        // The same guard as loadReportFromLocal, since this can also be reached from a late server
        // reply.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            String start = DateUtils.getMonthStart(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
            String end = DateUtils.getMonthEnd(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
            List<Duty> duties = db.dutyDao().getByDateRange(start, end);

            ((MainActivity) context).runOnUiThread(() -> {
                LineChart chart = root.findViewById(R.id.lineChart);
                // With no duties this month the chart is left untouched rather than cleared.
                if (chart == null || duties.isEmpty()) return;
                try {
                    List<Entry> entries = new ArrayList<>();
                    // The x value is the list position, not the date: three duties become points
                    // at 0, 1 and 2 in whatever order the DAO returns them.
                    for (int i = 0; i < duties.size(); i++) {
                        entries.add(new Entry(i, (float) duties.get(i).getTotalEarning()));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, "Earnings");
                    dataSet.setColor(context.getColor(R.color.primary));
                    dataSet.setCircleColor(context.getColor(R.color.primary));
                    dataSet.setLineWidth(2f);
                    dataSet.setDrawValues(false);
                    dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    chart.setData(new LineData(dataSet));
                    chart.getDescription().setEnabled(false);
                    chart.getAxisRight().setEnabled(false);
                    chart.getXAxis().setDrawLabels(false);
                    chart.animateX(400);
                    chart.invalidate();
                } catch (Exception ignored) {
                    // Any charting failure hides the chart, and no later load in this class makes
                    // it visible again.
                    chart.setVisibility(View.GONE);
                }
            });
        });
    }

    // ═══════════════════════════════════════
    // EXPORT FUNCTIONS
    // ═══════════════════════════════════════

    private void exportDutyPdf() {
        // The PDF covers only the current month, built from the same range query used for the
        // chart.
        executor.execute(() -> {
            try {
                String start = DateUtils.getMonthStart(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                String end = DateUtils.getMonthEnd(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                List<Duty> duties = db.dutyDao().getByDateRange(start, end);
                String title = "Duty Report - " + DateUtils.getMonthYear(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                File file = ExportHelper.exportDutiesPdf(context, duties, title, "duties_report");
                ((MainActivity) context).runOnUiThread(() -> ExportHelper.shareFile(context, file, "application/pdf"));
            } catch (Exception e) {
                ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).showToast("Export failed: " + e.getMessage()));
            }
        });
    }

    private void exportDutyCsv() {
        executor.execute(() -> {
            try {
                // Unlike the PDF, the CSV takes every duty from getAll, not just the current
                // month.
                List<Duty> duties = db.dutyDao().getAll();
                File file = ExportHelper.exportDutiesCsv(context, duties, "duties_export");
                ((MainActivity) context).runOnUiThread(() -> ExportHelper.shareFile(context, file, "text/csv"));
            } catch (Exception e) {
                ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).showToast("Export failed"));
            }
        });
    }

    private void exportExpensePdf() {
        executor.execute(() -> {
            try {
                String start = DateUtils.getMonthStart(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                String end = DateUtils.getMonthEnd(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                List<Expense> expenses = db.expenseDao().getByDateRange(start, end);
                String title = "Expense Report - " + DateUtils.getMonthYear(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth());
                File file = ExportHelper.exportExpensesPdf(context, expenses, title, "expenses_report");
                ((MainActivity) context).runOnUiThread(() -> ExportHelper.shareFile(context, file, "application/pdf"));
            } catch (Exception e) {
                ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).showToast("Export failed"));
            }
        });
    }

    private void exportExpenseCsv() {
        executor.execute(() -> {
            try {
                // Exports all expenses regardless of date, matching the duty CSV.
                List<Expense> expenses = db.expenseDao().getAll();
                File file = ExportHelper.exportExpensesCsv(context, expenses, "expenses_export");
                ((MainActivity) context).runOnUiThread(() -> ExportHelper.shareFile(context, file, "text/csv"));
            } catch (Exception e) {
                ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).showToast("Export failed"));
            }
        });
    }

    /**
     * Shared by both loading paths so that a layout without one of the report views skips it
     * instead of throwing.
     */
    private void setText(int viewId, String text) {
        TextView tv = root.findViewById(viewId);
        if (tv != null) tv.setText(text);
    }
}
