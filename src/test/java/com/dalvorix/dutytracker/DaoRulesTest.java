/*
 * Tests the three DAOs directly over the shared DBHelper instance, without any screen. The tests
 * cover upsert matching in insertOrReplace, soft versus hard deletion and the sync queue,
 * inclusive date ranges, and per-contractor totals. The static builders d, e and p fill only the
 * fields each rule needs. Titles are sorted before comparing wherever the query order is not
 * itself under test.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvorix.dutytracker.database.DBHelper;
import com.dalvorix.dutytracker.database.DutyDao;
import com.dalvorix.dutytracker.database.ExpenseDao;
import com.dalvorix.dutytracker.database.PaymentDao;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.models.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest extends TestSupport {
    /**
     * Each accessor wraps the same DBHelper instance in a new DAO, so rows written through one are
     * seen by the next within a test.
     */
    private DutyDao duties() { return new DutyDao(DBHelper.getInstance(app)); }
    private ExpenseDao expenses() { return new ExpenseDao(DBHelper.getInstance(app)); }
    private PaymentDao payments() { return new PaymentDao(DBHelper.getInstance(app)); }

    /**
     * Every duty gets 1 hour, so total hours over a range equals the number of rows counted.
     */
    private static Duty d(int serverId, String localId, String title, String date, String contractor, double earning) {
        Duty d = new Duty();
        d.setServerId(serverId); d.setLocalId(localId); d.setTitle(title); d.setDutyDate(date);
        d.setContractorName(contractor); d.setTotalEarning(earning); d.setTotalHours(1);
        return d;
    }

    private static Expense e(int serverId, String localId, String title, String date, double amount) {
        Expense e = new Expense();
        e.setServerId(serverId); e.setLocalId(localId); e.setTitle(title); e.setExpenseDate(date); e.setAmount(amount);
        return e;
    }

    private static Payment p(String contractor, double amount) {
        Payment p = new Payment();
        p.setContractorName(contractor); p.setAmount(amount); p.setPaymentDate("2024-03-05");
        return p;
    }

    /**
     * Sorting makes these comparisons independent of the order the DAO returns rows in.
     */
    private static List<String> dutyTitles(List<Duty> l) { return l.stream().map(Duty::getTitle).sorted().collect(Collectors.toList()); }
    private static List<String> expenseTitles(List<Expense> l) { return l.stream().map(Expense::getTitle).sorted().collect(Collectors.toList()); }

    /** insertOrReplace (jobs 7, 8, 25): match by server id, else by local id, else plain insert; deletion applied through a match. */
    @Test
    public void insertOrReplaceMatchesServerIdThenLocalId() {
        DutyDao dao = duties();
        // Both have server id 0 and local id L1. The second must update the first's row, and
        // insertOrReplace must write the row id back into the object.
        Duty a = d(0, "L1", "A", "2024-03-05", null, 10), a2 = d(0, "L1", "A2", "2024-03-05", null, 10);
        dao.insertOrReplace(a);
        dao.insertOrReplace(a2);
        assertEquals(a.getId(), a2.getId());
        // s has an unmatched server id but a local id that is already stored, and the test
        // requires a new row for it. s2 has a different local id but the same server id 42, so it
        // matches s's row.
        Duty s = d(42, "L1", "S", "2024-03-05", null, 10), s2 = d(42, "other", "S2", "2024-03-05", null, 10);
        dao.insertOrReplace(s);
        assertNotEquals(a.getId(), s.getId());
        // The deleted flag reaches the stored row through the server-id match. getAll then hides
        // it, while getById still returns it.
        s2.setDeleted(true);
        dao.insertOrReplace(s2);
        assertEquals(s.getId(), s2.getId());
        // An empty local id and then a null local id never match. Each inserts its own row, and
        // the deleted flag on a plain insert does not hide it, so N appears twice.
        Duty n = d(0, "", "N", "2024-03-05", null, 10);
        n.setDeleted(true);
        dao.insertOrReplace(n);
        dao.insertOrReplace(d(0, null, "N", "2024-03-05", null, 10));
        assertEquals(List.of("A2", "N", "N"), dutyTitles(dao.getAll()));
        assertEquals("S2", dao.getById(s.getId()).getTitle());
        assertTrue(dao.getById(s.getId()).isDeleted());

        ExpenseDao ed = expenses();
        Expense x = e(0, "E1", "X", "2024-03-05", 5), x2 = e(0, "E1", "X2", "2024-03-05", 5);
        ed.insertOrReplace(x);
        ed.insertOrReplace(x2);
        assertEquals(x.getId(), x2.getId());
        // Same rule for expenses: y matches nothing by server id 9 and inserts a row, while y2 has
        // no local id and still matches y by server id.
        Expense y = e(9, "E1", "Y", "2024-03-05", 5), y2 = e(9, null, "Y2", "2024-03-05", 5);
        ed.insertOrReplace(y);
        assertNotEquals(x.getId(), y.getId());
        y2.setDeleted(true);
        ed.insertOrReplace(y2);
        assertEquals(y.getId(), y2.getId());
        // The deleted Y2 is left out, so only X2 and Z are listed.
        ed.insertOrReplace(e(0, null, "Z", "2024-03-05", 5));
        assertEquals(List.of("X2", "Z"), expenseTitles(ed.getAll()));
        assertEquals("Y2", ed.getById(y.getId()).getTitle());
    }

    /** deleteById hides a row from lists but keeps it for getById and puts it back in the sync queue; hardDelete removes it (jobs 10, 13, 25). */
    @Test
    public void softAndHardDelete() {
        DutyDao dao = duties();
        long gone = dao.insert(d(0, "L1", "A", "2024-03-05", null, 10));
        dao.insert(d(0, "L2", "B", "2024-03-05", null, 10));
        // Marks the row synced with server id 5, so before the delete only B is unsynced.
        dao.markSynced(gone, 5);
        // Soft delete hides the row from getAll but flags it unsynced again, which brings the
        // unsynced count back to 2.
        dao.deleteById(gone);
        assertEquals(List.of("B"), dutyTitles(dao.getAll()));
        assertTrue(dao.getById(gone).isDeleted());
        assertEquals(2, dao.getUnsynced().size());
        // Hard delete removes the row entirely, so getById returns null and it leaves the sync
        // queue.
        dao.hardDelete(gone);
        assertNull(dao.getById(gone));
        assertEquals(1, dao.getUnsynced().size());

        ExpenseDao ed = expenses();
        long x = ed.insert(e(0, "E1", "X", "2024-03-05", 5));
        ed.insert(e(0, "E2", "Y", "2024-03-05", 5));
        ed.markSynced(x, 6);
        ed.deleteById(x);
        assertEquals(List.of("Y"), expenseTitles(ed.getAll()));
        assertTrue(ed.getById(x).isDeleted());
        assertEquals(2, ed.getUnsynced().size());
        ed.hardDelete(x);
        assertNull(ed.getById(x));
        assertEquals(1, ed.getUnsynced().size());

        PaymentDao pd = payments();
        long pay = pd.insert(p("Alpha", 30));
        pd.insert(p("Alpha", 10));
        // Payments follow the same soft-delete rule: hidden from getAll but still returned by
        // getById.
        pd.deleteById(pay);
        assertEquals(1, pd.getAll().size());
        assertNotNull(pd.getById(pay));
        pd.hardDelete(pay);
        assertNull(pd.getById(pay));
    }

    /** Date ranges include both bounds and skip deleted rows (jobs 6, 14, 16). */
    @Test
    public void dateRangesIncludeBothBounds() {
        DutyDao dao = duties();
        // Earnings are 10 to the power of the index: 1, 10, 100, 1000 and 10000. The fifth date,
        // 03-15, is soft-deleted on its pass, so only 03-01 (10) and 03-31 (100) count in March:
        // 110.
        String[] dates = {"2024-02-29", "2024-03-01", "2024-03-31", "2024-04-01", "2024-03-15"};
        for (int i = 0; i < dates.length; i++) {
            long id = dao.insert(d(0, null, "D" + i, dates[i], null, Math.pow(10, i)));
            long eid = expenses().insert(e(0, null, "E" + i, dates[i], Math.pow(10, i)));
            if (i == 4) { dao.deleteById(id); expenses().deleteById(eid); }
        }
        // This order puts the 03-31 duty before the 03-01 duty, so getByDateRange returns the
        // latest date first.
        assertEquals(List.of("D2", "D1"), dao.getByDateRange("2024-03-01", "2024-03-31").stream()
                .map(Duty::getTitle).collect(Collectors.toList()));
        assertEquals(110, dao.getTotalEarning("2024-03-01", "2024-03-31"), 1e-9);
        assertEquals(2, dao.getTotalHours("2024-03-01", "2024-03-31"), 1e-9);
        assertEquals(2, dao.getCount("2024-03-01", "2024-03-31"));
        // The month argument is 1-based: 2 gives February, including the leap day 2024-02-29.
        assertEquals(List.of("2024-02-29"), dao.getWorkedDatesInMonth(2024, 2));
        // Worked dates come back ascending and leave out the deleted 03-15.
        assertEquals(List.of("2024-03-01", "2024-03-31"), dao.getWorkedDatesInMonth(2024, 3));
        ExpenseDao ed = expenses();
        assertEquals(List.of("E1", "E2"), expenseTitles(ed.getByDateRange("2024-03-01", "2024-03-31")));
        assertEquals(110, ed.getTotalAmount("2024-03-01", "2024-03-31"), 1e-9);
        assertEquals(2, ed.getCount("2024-03-01", "2024-03-31"));
    }

    /** Contractor names, earned and paid totals behind the payment tracker (job 15). */
    @Test
    public void contractorTotals() {
        DutyDao dao = duties();
        // Rows with an empty or null contractor, and contractors who have only deleted duties,
        // must not be listed.
        dao.insert(d(0, null, "z", "2024-03-05", "Zed", 100));
        dao.insert(d(0, null, "a1", "2024-03-05", "Alpha", 50));
        dao.insert(d(0, null, "a2", "2024-03-06", "Alpha", 25));
        dao.insert(d(0, null, "e", "2024-03-06", "", 7));
        dao.insert(d(0, null, "n", "2024-03-06", null, 8));
        dao.deleteById(dao.insert(d(0, null, "a3", "2024-03-07", "Alpha", 1000)));
        dao.deleteById(dao.insert(d(0, null, "g", "2024-03-07", "Ghost", 1)));
        // Alpha comes before Zed even though Zed was inserted first, so names come back sorted.
        assertEquals(List.of("Alpha", "Zed"), dao.getAllContractors());
        // Alpha's total is 50 + 25 = 75; the deleted 1000 is left out.
        assertEquals(75, dao.getTotalEarningByContractor("Alpha"), 1e-9);
        // An unknown contractor gives 0 rather than failing.
        assertEquals(0, dao.getTotalEarningByContractor("Nobody"), 1e-9);
        assertEquals(2, dao.getCountByContractor("Alpha"));
        assertEquals(2, dao.getByContractor("Alpha").size());

        PaymentDao pd = payments();
        pd.insert(p("Alpha", 30));
        pd.insert(p("Alpha", 10));
        pd.insert(p("Zed", 5));
        pd.deleteById(pd.insert(p("Alpha", 99)));
        // Alpha's payments are 30 + 10 = 40; the deleted 99 is left out.
        assertEquals(40, pd.getTotalPaidByContractor("Alpha"), 1e-9);
        assertEquals(0, pd.getTotalPaidByContractor("Nobody"), 1e-9);
        assertEquals(2, pd.getByContractor("Alpha").size());
    }
}
