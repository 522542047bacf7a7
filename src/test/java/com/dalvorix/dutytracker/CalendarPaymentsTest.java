/*
 * Robolectric tests for the calendar screen and the contractor payment tracker. Each test seeds
 * duties, expenses or payments straight into the local database through the duty and pay helpers,
 * then launches a screen and reads text back by view id. Screens load their data asynchronously,
 * so every check on loaded data comes after a waitFor on some visible result. Tracker rows come
 * from the RecyclerView through row, which forces a measure and layout first. rowTexts joins one
 * row's six fields, and paymentDialog opens the add-payment dialog from the first row.
 */
package com.dalvorix.dutytracker;

import static com.dalvorix.dutytracker.DutyScreensTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.models.Payment;
import com.dalvorix.dutytracker.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Jobs 14-15: calendar with attendance, and the contractor payment tracker. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPaymentsTest extends TestSupport {

    /** Job 14: today's items and summary, month counts with the overtime > full > half rule per day, grid, Payments button. */
    @Test
    public void calendarShowsDayAndRanksMonthAttendance() {
        // m keeps the first eight characters, the year and month with the trailing dash, so
        // 2025-03-17 gives 2025-03-.
        String today = DateUtils.today(), m = today.substring(0, 8);
        // Days 01 to 03 of this month, minus today, leave at least two other dates; if today is
        // the 2nd, o holds the 1st and the 3rd.
        String[] o = Stream.of("01", "02", "03").map(x -> m + x).filter(x -> !x.equals(today)).toArray(String[]::new);
        String d1 = o[0], d2 = o[1];
        // Today gets half plus full and should rank as full. d1 gets overtime, full and half and
        // should rank as overtime. d2 gets only half. That gives one day of each kind, three in
        // all.
        duty(today, "half", 100, "");
        duty(today, "full", 600, "");
        duty(d1, "overtime", 900, "");
        duty(d1, "full", 600, "");
        duty(d1, "half", 100, "");
        duty(d2, "half", 100, "");
        // The 150 expense on today feeds the summary: 100 + 600 = 700 earned, less 150 spent, is a
        // net of 550.
        Expense e = new Expense();
        e.setTitle("Tea");
        e.setAmount(150);
        e.setExpenseDate(today);
        AppDatabase.getInstance(app).expenseDao().insert(e);

        CalendarActivity a = launch(CalendarActivity.class);
        // Counts fill in asynchronously, so this waits until the month total reaches 3 before
        // reading the others.
        waitFor("month", () -> text(a, R.id.tvHaziriTotal).equals("3"));
        // The earning is the sum of all six duties, not only the ranked ones: 100 + 600 + 900 +
        // 600 + 100 + 100 = 2,400.
        assertEquals("1|1|1|₹2,400.00", texts(a, R.id.tvHaziriFull, R.id.tvHaziriHalf, R.id.tvHaziriOvertime,
                R.id.tvHaziriEarning));
        assertEquals("Today — " + DateUtils.formatDate(today) + " 🟢", text(a, R.id.tvDateTitle));
        // Today's hours are half (4) plus full (8) = 12.
        assertEquals("12.0 hrs  •  ₹700.00 earned  •  ₹150.00 spent  •  Net ₹550.00", text(a, R.id.tvSummary));
        // Today's list holds its two duties and the one expense.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The test requires the grid's first row to hold exactly the three worked day numbers,
        // ascending, with leading zeros dropped, so 03 shows as 3.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.haziriGrid)).getChildAt(0);
        String want = Stream.of(today, d1, d2).sorted().map(x -> "" + Integer.parseInt(x.substring(8)))
                .collect(Collectors.joining("|"));
        StringJoiner got = new StringJoiner("|");
        View cellD2 = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView c = (TextView) row.getChildAt(i);
            got.add(c.getText());
            // Keeps d2's cell by matching its day number, so it can be clicked after the order
            // check.
            if (c.getText().toString().equals(String.valueOf(Integer.parseInt(d2.substring(8))))) cellD2 = c;
        }
        assertEquals(want, got.toString());
        // Selecting d2 reloads the day, and its only duty is a half day of 4.0 hours.
        cellD2.performClick();
        waitFor("day", () -> text(a, R.id.tvSummary).startsWith("4.0 hrs"));
        assertEquals(DateUtils.formatDate(d2) + " 🟡", text(a, R.id.tvDateTitle));

        // The Payments button must start PaymentTrackerActivity; nextStarted reads the intent the
        // activity launched.
        click(a, R.id.btnPayments);
        assertEquals(PaymentTrackerActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    /** Job 15: a contractor's earned/paid/balance; the payment dialog's amount checks, a recorded payment, and its history. */
    @Test
    public void paymentTrackerRecordsPaymentAndShowsHistory() throws Exception {
        // Ravi earns 1000 + 500 = 1,500 over two duties, and no payments exist yet.
        duty("2025-03-07", "full", 1000, "Ravi");
        duty("2025-03-08", "half", 500, "Ravi");
        ActivityController<PaymentTrackerActivity> screen = Robolectric.buildActivity(PaymentTrackerActivity.class).setup();
        PaymentTrackerActivity a = screen.get();
        // row returns null until the adapter has bound position 0, so this also waits for the
        // load.
        waitFor("rows", () -> row(a, 0) != null);
        // The fields are name, duty count, earned, paid, balance and label.
        assertEquals("Ravi|2 duties|₹1,500.00|₹0.00|₹1,500.00|Pending", rowTexts(a, 0));
        // With no payments recorded, tapping the row gives a toast instead of a history dialog.
        row(a, 0).performClick();
        waitFor("history", () -> ("No payments recorded for Ravi").equals(toast()));

        // An empty amount and a non-numeric amount are each rejected with their own toast. Each
        // pass opens a fresh dialog.
        for (String amount : new String[]{"", "abc"}) {
            AlertDialog d = paymentDialog(a);
            ((TextView) d.findViewById(R.id.etPaymentAmount)).setText(amount);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the queued main-thread work so the toast is posted before it is read.
            idle();
            assertEquals(amount.isEmpty() ? "Enter amount" : "Invalid amount", toast());
        }
        // A valid payment of 1000 dated 2025-03-10 with a note, shown for the contractor of the
        // first row.
        AlertDialog d = paymentDialog(a);
        assertEquals("Ravi", ((TextView) d.findViewById(R.id.tvContractorName)).getText().toString());
        ((TextView) d.findViewById(R.id.etPaymentAmount)).setText("1000");
        ((TextView) d.findViewById(R.id.etPaymentDate)).setText("2025-03-10");
        ((TextView) d.findViewById(R.id.etPaymentNotes)).setText("Advance");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the toast and the reloaded row, because the save and the reload run off
        // the main thread.
        waitFor("payment", () -> "Payment recorded".equals(toast()) && rowTexts(a, 0).contains("₹500.00"));
        // Balance is 1,500 − 1,000 = 500. The label stays Pending because the balance is still
        // positive.
        assertEquals("Ravi|2 duties|₹1,500.00|₹1,000.00|₹500.00|Pending", rowTexts(a, 0));
        // The screen totals cover every contractor, and here there is only Ravi.
        assertEquals("₹1,500.00|₹1,000.00|₹500.00", texts(a, R.id.tvTotalEarned, R.id.tvTotalPaid, R.id.tvTotalBalance));

        // With one payment recorded, the tap now opens a history dialog. It is told apart from the
        // payment dialog by identity.
        row(a, 0).performClick();
        waitFor("history", () -> ShadowDialog.getLatestDialog() != d);
        AlertDialog h = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each history entry is a bullet, the formatted date and the amount, with the note on an
        // indented second line.
        assertEquals("• 10 Mar 2025  —  ₹1,000.00\n  Advance",
                ((TextView) h.findViewById(android.R.id.message)).getText().toString());

        // A payment saved just before the screen closes is kept, and its late reload is dropped.
        Field pool = PaymentTrackerActivity.class.getDeclaredField("executor");
        // Reads the activity's private executor and queues a task that blocks on the latch. This
        // keeps the pool busy while the screen is torn down.
        pool.setAccessible(true);
        CountDownLatch busy = new CountDownLatch(1);
        ExecutorService worker = (ExecutorService) pool.get(a);
        worker.execute(() -> {
            try { busy.await(); } catch (InterruptedException ignored) {}
        });
        AlertDialog last = paymentDialog(a);
        ((TextView) last.findViewById(R.id.etPaymentAmount)).setText("200");
        ((TextView) last.findViewById(R.id.etPaymentDate)).setText("2025-03-11");
        // Records a payment of 200 while the blocking task still holds the pool.
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Destroys the screen before the latch is released, so the insert and its reload finish
        // after the activity is gone.
        screen.pause().stop().destroy();
        // Releasing the latch lets the queued work run.
        busy.countDown();
        // A total of 1000 + 200 = 1,200 shows that the late payment was stored despite the
        // destroyed screen.
        waitFor("saved", () -> AppDatabase.getInstance(app).paymentDao().getTotalPaidByContractor("Ravi") == 1200);
        // Once the pool has finished, the reload the insert posted is on the main thread's queue.
        waitFor("insert done", worker::isTerminated);
        // Runs the posted reload against the destroyed activity; the test fails if that throws.
        idle();
    }

    /** Job 15: a positive balance is Pending, a negative one Overpaid, zero Settled; the total balance sums them. */
    @Test
    public void balanceLabelsPendingOverpaidSettled() {
        // Balances come out as Anil 500 − 200 = 300 (Pending), Bala 300 − 400 = −100 (Overpaid)
        // and Chetan 250 − 250 = 0 (Settled).
        duty("2025-03-07", "full", 500, "Anil");
        duty("2025-03-07", "full", 300, "Bala");
        duty("2025-03-07", "full", 250, "Chetan");
        // Dev's two payments add to 300.30 only approximately, which checks the tolerance used for
        // Settled.
        duty("2025-03-07", "full", 300.30, "Dev");
        pay("Anil", 200);
        pay("Bala", 400);
        pay("Chetan", 250);
        pay("Dev", 100.10);
        pay("Dev", 200.20);
        PaymentTrackerActivity a = launch(PaymentTrackerActivity.class);
        waitFor("rows", () -> row(a, 3) != null);
        assertEquals("Anil|1 duties|₹500.00|₹200.00|₹300.00|Pending", rowTexts(a, 0));
        assertEquals("Bala|1 duties|₹300.00|₹400.00|-₹100.00|Overpaid", rowTexts(a, 1));
        assertEquals("Chetan|1 duties|₹250.00|₹250.00|₹0.00|Settled", rowTexts(a, 2));
        // 100.10 + 200.20 is not exactly 300.30 in floating point; the contractor is still settled.
        assertEquals("Dev|1 duties|₹300.30|₹300.30|₹0.00|Settled", rowTexts(a, 3));
        // The total balance is the sum of all balances: 300 − 100 + 0 + 0 = 200.
        assertEquals("₹200.00", text(a, R.id.tvTotalBalance));
    }

    /**
     * Hours follow the day type: half gives 4, full gives 8, and anything else gives 12. The
     * calendar summaries depend on these hours.
     */
    private void duty(String date, String dayType, double earning, String contractor) {
        Duty d = new Duty();
        d.setTitle("Work");
        d.setDutyType("daily");
        d.setDutyDate(date);
        d.setWorkDayType(dayType);
        d.setTotalEarning(earning);
        d.setTotalHours("half".equals(dayType) ? 4 : "full".equals(dayType) ? 8 : 12);
        d.setContractorName(contractor);
        AppDatabase.getInstance(app).dutyDao().insert(d);
    }

    /**
     * Every payment gets the same fixed date, so only the contractor and the amount vary.
     */
    private void pay(String contractor, double amount) {
        Payment p = new Payment();
        p.setContractorName(contractor);
        p.setAmount(amount);
        p.setPaymentDate("2025-03-10");
        AppDatabase.getInstance(app).paymentDao().insert(p);
    }

    /**
     * Lays the list out at a fixed 1000 × 5000 so Robolectric creates view holders. Without a
     * layout, findViewHolderForAdapterPosition finds nothing.
     */
    private static View row(Activity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        return h == null ? null : h.itemView;
    }

    /**
     * Re-runs row for each field, which lays the list out again each time, so it reads current
     * data after a reload.
     */
    private static String rowTexts(Activity a, int pos) {
        StringJoiner j = new StringJoiner("|");
        for (int id : new int[]{R.id.tvContractorName, R.id.tvDutyCount, R.id.tvEarned, R.id.tvPaid, R.id.tvBalance,
                R.id.tvBalanceLabel})
            j.add(text(row(a, pos), id));
        return j.toString();
    }

    /**
     * Always uses the add button of the first row, then idles so the dialog is shown before it is
     * fetched as the latest dialog.
     */
    private static AlertDialog paymentDialog(Activity a) {
        row(a, 0).findViewById(R.id.btnAddPayment).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
