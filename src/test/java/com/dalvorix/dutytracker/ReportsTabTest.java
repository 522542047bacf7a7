/*
 * Tests the Reports tab of MainActivity: the month's hours, earning, expense and net figures with
 * their colour, the line chart, and the four export buttons. The totals test seeds different data
 * on the server and in the local database, so the figures show which source each mode used. The
 * export test runs offline on local rows only and mixes this month's rows with rows dated outside
 * it, so the month-only PDFs and the all-rows CSVs can be told apart. Each export is checked
 * through the share chooser it starts and the file it writes to the app's exports folder.
 */
package com.dalvorix.dutytracker;

import static com.dalvorix.dutytracker.DutyScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 16-17: the Reports tab's month figures and chart, and its four exports. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTabTest extends TestSupport {

    /** Job 16: online the month totals come from the server (loss in red), offline from the database; the chart gets the month's duties. */
    @Test
    public void reportsTabShowsMonthTotalsAndChart() throws Exception {
        String token = signIn("asha@example.com");
        String today = DateUtils.today();
        // On the server: one 8-hour duty earning 500 and one 800 expense, so the net is 500 - 800
        // = -300, a loss shown in red.
        call("POST", "/duties", token, "{\"local_id\":\"L1\",\"title\":\"Gate duty\",\"duty_date\":\"" + today
                + "\",\"total_hours\":8,\"total_earning\":500}");
        call("POST", "/expenses", token, "{\"local_id\":\"E1\",\"title\":\"Diesel\",\"amount\":800,\"expense_date\":\""
                + today + "\"}");
        // Locally: two duties earning 500 and 300 and no expense, so offline the earning is 800
        // over 16 hours and the net is a profit of 800.
        duty("Gate duty", today, 500);
        duty("Night duty", today, 300);
        MainActivity a = reports();
        waitFor("server totals", () -> text(a, R.id.tvReportExpense).equals("₹800.00"));
        // The net reads 300 with no sign; the red colour carries the loss.
        assertEquals("8.0 hrs|₹500.00|₹300.00", texts(a, R.id.tvReportHours, R.id.tvReportEarning, R.id.tvReportNet));
        assertEquals(app.getColor(R.color.loss_red), ((TextView) a.findViewById(R.id.tvReportNet)).getCurrentTextColor());
        // Waits until the line chart's first data set holds two entries, as many as the duties
        // inserted locally, while the server holds one.
        waitFor("chart", () -> chartPoints(a) == 2);

        goOffline();
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_dashboard);
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_reports);
        waitFor("local totals", () -> text(a, R.id.tvReportEarning).equals("₹800.00"));
        assertEquals("16.0 hrs|₹0.00|₹800.00", texts(a, R.id.tvReportHours, R.id.tvReportExpense, R.id.tvReportNet));
        assertEquals(app.getColor(R.color.profit_green), ((TextView) a.findViewById(R.id.tvReportNet)).getCurrentTextColor());
    }

    /** Job 17: each export writes its file (PDF for the month, CSV for all) and offers it through a chooser with a FileProvider URI. */
    @Test
    public void exportsWriteFilesAndShareThem() throws Exception {
        goOffline();
        duty("Gate duty", DateUtils.today(), 500);
        // A row dated outside the current month is expected in the CSV export but not in the
        // month's PDF.
        duty("Old shift", "2020-01-15", 200);
        expense("Diesel", DateUtils.today(), 800);
        expense("Old fuel", "2020-01-15", 90);
        MainActivity a = reports();

        String pdf = share(a, R.id.btnExportDutyPdf, "application/pdf", "duties_report.pdf");
        // The file starts with the PDF header, and its title names the current month and year.
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Duty Report - " + DateUtils.getMonthYear(DateUtils.getCurrentYear(),
                DateUtils.getCurrentMonth())));
        // PDF text strings are written inside parentheses, so the wrapped title matches a row
        // printed in the report.
        assertTrue(pdf.contains("(Gate duty)"));
        assertFalse(pdf.contains("Old shift"));

        // Rows end with CRLF; the three lines are the header plus both duties, the old one
        // included.
        String[] csv = share(a, R.id.btnExportDutyCsv, "text/csv", "duties_export.csv").split("\r\n");
        assertEquals(3, csv.length);
        assertTrue(csv[0].startsWith("Date,Title,Type,Start,End"));
        // A duty inserted without a type exports as shift.
        assertTrue(csv[1].startsWith(DateUtils.today() + ",Gate duty,shift,"));
        assertTrue(csv[2].startsWith("2020-01-15,Old shift,"));

        pdf = share(a, R.id.btnExportExpensePdf, "application/pdf", "expenses_report.pdf");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("(Diesel)"));
        assertFalse(pdf.contains("Old fuel"));

        csv = share(a, R.id.btnExportExpenseCsv, "text/csv", "expenses_export.csv").split("\r\n");
        assertEquals(3, csv.length);
        assertEquals("Date,Title,Category,Amount,Payment Method,Description,Notes", csv[0]);
        // With no category or payment method set, the expense exports as other and cash, and its
        // amount with two decimals.
        assertTrue(csv[1].startsWith(DateUtils.today() + ",Diesel,other,800.00,cash"));
    }

    private MainActivity reports() {
        MainActivity a = launch(MainActivity.class);
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_reports);
        idle();
        return a;
    }

    /** Clicks an export button and returns the shared file's text after checking the chooser and its URI. */
    private String share(MainActivity a, int button, String mime, String name) throws Exception {
        // Drains the intents already started, so the one read next comes from this click.
        while (nextStarted(a) != null) { }
        click(a, button);
        // A one-slot array lets the lambda pass the intent out, since a lambda cannot assign a
        // local variable.
        Intent[] started = new Intent[1];
        waitFor("share", () -> (started[0] = nextStarted(a)) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + "|" + mime, send.getAction() + "|" + send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through the app's FileProvider under the exports path, not as a file
        // URI.
        assertEquals("content://com.dalvorix.dutytracker.fileprovider/exports/" + name, uri.toString());
        File f = new File(new File(app.getFilesDir(), "exports"), name);
        // ISO-8859-1 maps each byte to one character, so binary PDF bytes read without decode
        // errors and the ASCII text stays searchable.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static int chartPoints(MainActivity a) {
        try {
            LineChart chart = a.findViewById(R.id.lineChart);
            // The chart keeps its data in a field of its superclass; null means no data has been
            // set yet and counts as zero.
            Field f = LineChart.class.getSuperclass().getDeclaredField("data");
            f.setAccessible(true);
            LineData data = (LineData) f.get(chart);
            return data == null ? 0 : data.getDataSets().get(0).getEntries().size();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of reading as an empty chart.
            throw new AssertionError(e);
        }
    }

    private void duty(String title, String date, double earning) {
        // Inserts straight into the local database with 8 hours, bypassing the server.
        Duty d = new Duty();
        d.setTitle(title);
        d.setDutyDate(date);
        d.setTotalHours(8);
        d.setTotalEarning(earning);
        AppDatabase.getInstance(app).dutyDao().insert(d);
    }

    private void expense(String title, String date, double amount) {
        // Inserts straight into the local database with no category or payment method, which the
        // CSV check relies on.
        Expense e = new Expense();
        e.setTitle(title);
        e.setExpenseDate(date);
        e.setAmount(amount);
        AppDatabase.getInstance(app).expenseDao().insert(e);
    }
}
