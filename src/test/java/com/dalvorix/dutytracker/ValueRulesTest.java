/*
 * Checks the value rules of Duty.calculateTotals, CurrencyUtils and DateUtils against fixed inputs
 * with exact expected results. duty() builds a duty and totals it in one step, and totals()
 * compares its hours and earnings to within 1e-9.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;

import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ValueRulesTest extends TestSupport {
    /**
     * The totals are seeded with 5 hours and 50 before calculating, so the zero results below
     * prove the totals are reset rather than kept.
     */
    private static Duty duty(String type, String start, String end, int brk, double rate, String day, double daily) {
        Duty d = new Duty();
        d.setDutyType(type); d.setStartTime(start); d.setEndTime(end); d.setBreakMinutes(brk);
        d.setHourlyRate(rate); d.setWorkDayType(day); d.setDailyRate(daily);
        d.setTotalHours(5); d.setTotalEarning(50);
        d.calculateTotals();
        return d;
    }

    private static void totals(double hours, double earning, Duty d) {
        assertEquals(hours, d.getTotalHours(), 1e-9);
        assertEquals(earning, d.getTotalEarning(), 1e-9);
    }

    /** Duty.calculateTotals (jobs 9, 14, 15): overnight shift, break, cents, daily half/full/overtime, missing time. */
    @Test
    public void dutyTotals() {
        // 22:00 to 06:00 crosses midnight: 8 hours less a 30-minute break is 7.5 hours, and 7.5
        // times 100 is 750.
        totals(7.5, 750, duty("shift", "22:00", "06:00", 30, 100, "full", 0));
        // 8.5 hours at 12.345 is 104.9325, which is kept as 104.93 to the cent.
        totals(8.5, 104.93, duty("shift", "09:00", "17:30", 0, 12.345, "full", 0));
        // A 45-minute break on a 30-minute shift gives zero hours, not a negative number.
        totals(0, 0, duty("shift", "09:00", "09:30", 45, 100, "full", 0));
        // A missing or empty start or end time gives zero for both totals.
        totals(0, 0, duty("shift", "09:00", null, 0, 100, "full", 0));
        totals(0, 0, duty("shift", "", "17:00", 0, 100, "full", 0));
        // Daily duties ignore times and the hourly rate. With a daily rate of 200, half is 4 hours
        // at 100, full is 8 hours at 200, and overtime is 12 hours at 300.
        totals(4, 100, duty("daily", null, null, 0, 0, "half", 200));
        totals(8, 200, duty("daily", null, null, 0, 0, "full", 200));
        totals(12, 300, duty("daily", null, null, 0, 0, "overtime", 200));
    }

    /** CurrencyUtils (job 21): conversion through the rate table, identity, round trip, signed formatting. */
    @Test
    public void currencyConversionAndFormat() {
        assertEquals(830, CurrencyUtils.convert(10, "USD", "INR"), 1e-9);
        assertEquals(10, CurrencyUtils.convert(830, "INR", "USD"), 1e-9);
        assertEquals(12.34, CurrencyUtils.convert(12.34, "EUR", "EUR"), 1e-12);
        // Converting 100 from GBP to JPY and back returns 100, so the rate table's two directions
        // agree.
        assertEquals(100, CurrencyUtils.convert(CurrencyUtils.convert(100, "GBP", "JPY"), "JPY", "GBP"), 1e-9);
        // The minus sign comes before the symbol, followed by grouped digits with two decimals.
        assertEquals("-₹1,234.50", CurrencyUtils.format(-1234.5, "INR"));
        assertEquals("$0.50", CurrencyUtils.format(0.5, "USD"));
        assertEquals("A$1,000,000.00", CurrencyUtils.format(1e6, "AUD"));
        // One INR is labelled 0.0120 USD and one USD is labelled 83.00 INR. The same currency on
        // both sides gives no label.
        assertEquals(" (1 INR = 0.0120 USD)", CurrencyUtils.getRateLabel("INR", "USD"));
        assertEquals(" (1 USD = 83.00 INR)", CurrencyUtils.getRateLabel("USD", "INR"));
        assertEquals("", CurrencyUtils.getRateLabel("USD", "USD"));
    }

    /** DateUtils (jobs 6, 14, 16): month bounds, relative dates, 12-hour times. */
    @Test
    public void dateRules() {
        assertEquals("2024-03-01", DateUtils.getMonthStart(2024, 3));
        // February ends on the 29th in the leap year 2024 and on the 28th in 2023. December's end
        // stays within the same year.
        assertEquals("2024-02-29", DateUtils.getMonthEnd(2024, 2));
        assertEquals("2023-02-28", DateUtils.getMonthEnd(2023, 2));
        assertEquals("2024-04-30", DateUtils.getMonthEnd(2024, 4));
        assertEquals("2024-12-31", DateUtils.getMonthEnd(2024, 12));
        LocalDate today = LocalDate.now();
        // Dates within a day of today are shown as words. Any other date is shown as day, short
        // month and year.
        assertEquals("Today", DateUtils.getRelativeDate(today.toString()));
        assertEquals("Yesterday", DateUtils.getRelativeDate(today.minusDays(1).toString()));
        assertEquals("Tomorrow", DateUtils.getRelativeDate(today.plusDays(1).toString()));
        assertEquals("07 Mar 2025", DateUtils.getRelativeDate("2025-03-07"));
        // Midnight shows as 12 AM and noon as 12 PM. Blank or null input gives an empty string.
        assertEquals("01:05 PM", DateUtils.formatTime12h("13:05"));
        assertEquals("12:00 AM", DateUtils.formatTime12h("00:00"));
        assertEquals("12:30 PM", DateUtils.formatTime12h("12:30"));
        assertEquals("", DateUtils.formatTime12h(" "));
        assertEquals("", DateUtils.formatTime12h(null));
    }
}
