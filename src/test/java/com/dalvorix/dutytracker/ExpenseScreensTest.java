/*
 * Drives the add-expense, expense-detail and edit screens under Robolectric and checks each result
 * in three places: the toast, the server's GET /expenses list and the rows in the local database
 * read through the DAO. The first test creates an expense through the form. The second seeds one
 * expense on the server and locally, then walks through detail, edit, a relaunched detail and
 * delete in that order, each step starting from the state the previous one left. Both tests sign
 * in first, and the returned token is what the direct server calls use.
 */
package com.dalvorix.dutytracker;

import static com.dalvorix.dutytracker.DutyScreensTest.confirm;
import static com.dalvorix.dutytracker.DutyScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.database.ExpenseDao;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.network.ApiClient;
import com.google.android.material.chip.Chip;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12-13: adding, viewing, editing and deleting an expense. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseScreensTest extends TestSupport {

    /** Job 12: the chosen category and payment method are stored locally, POSTed, and the row marked synced. */
    @Test
    public void addExpenseOnlineIsPostedAndMarkedSynced() throws Exception {
        String token = signIn("asha@example.com");
        AddExpenseActivity a = launch(AddExpenseActivity.class);
        type(a, R.id.etTitle, "Lunch");
        type(a, R.id.etAmount, "120.50");
        click(a, R.id.chipFood);
        click(a, R.id.chipUpi);
        type(a, R.id.etNotes, "Canteen");
        click(a, R.id.btnSave);
        // Saving is not checked straight after the click: the test waits for the screen to finish,
        // and only then are the toast, the server row and the local row in place.
        waitFor("save", a::isFinishing);
        assertEquals("Saved", toast());
        JsonArray list = expenses(token);
        assertEquals(1, list.size());
        JsonObject s = list.get(0).getAsJsonObject();
        // Joining the four string fields into one value lets a single assert show every mismatch
        // at once; the Food and UPI chips must arrive as the lower-case codes food and upi.
        assertEquals("Lunch|food|upi|Canteen", s.get("title").getAsString() + "|" + s.get("category").getAsString()
                + "|" + s.get("payment_method").getAsString() + "|" + s.get("notes").getAsString());
        // The typed 120.50 arrives as the number 120.5; the delta absorbs double rounding.
        assertEquals(120.5, s.get("amount").getAsDouble(), 0.001);
        Expense e = dao().getAll().get(0);
        // Locally the amount prints as 120.5 through double-to-string concatenation, and the row
        // must already be marked synced by the time the screen has finished.
        assertEquals("food|upi|120.5|true", e.getCategory() + "|" + e.getPaymentMethod() + "|" + e.getAmount()
                + "|" + e.isSynced());
        // The local row keeps the server's id, which is what ties the two copies together.
        assertEquals(s.get("id").getAsInt(), e.getServerId());
    }

    /** Job 13: the detail shows the expense and opens the editor, which PUTs the change; delete from the detail DELETEs it. */
    @Test
    public void expenseDetailEditAndDelete() throws Exception {
        String token = signIn("asha@example.com");
        // Seeds the expense through the API, then reads the reply's data object back with the
        // app's own Gson, so field names map exactly as they do in the app.
        JsonObject r = call("POST", "/expenses", token, "{\"local_id\":\"E1\",\"title\":\"Bus pass\",\"amount\":250,"
                + "\"category\":\"travel\",\"expense_date\":\"2025-03-07\",\"payment_method\":\"card\","
                + "\"notes\":\"Monthly\"}").getAsJsonObject("data");
        Expense seed = ApiClient.getInstance(app).getGson().fromJson(r, Expense.class);
        // Marked synced and inserted directly, so the screens start from a row that already
        // matches the server; insert returns the local id that the detail intent carries.
        seed.setSynced(true);
        long id = dao().insert(seed);
        Intent show = new Intent(app, ExpenseDetailActivity.class).putExtra("expense_id", id);
        ExpenseDetailActivity a = launch(ExpenseDetailActivity.class, show);
        waitFor("bind", () -> text(a, R.id.tvTitle).equals("Bus pass"));
        // The detail formats the stored values: category capitalised, amount with a leading dash
        // and two decimals, date as day, short month and year, and the payment method capitalised.
        assertEquals("Travel|– ₹250.00|07 Mar 2025|Card|Monthly", texts(a, R.id.tvCategory, R.id.tvAmount,
                R.id.tvDate, R.id.tvPaymentMethod, R.id.tvNotes));
        // The notes row is visible because the seed has notes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowNotes).getVisibility());
        click(a, R.id.btnEdit);
        Intent edit = nextStarted(a);
        assertEquals(AddExpenseActivity.class.getName(), edit.getComponent().getClassName());
        // Opening the editor also finishes the detail screen.
        assertTrue(a.isFinishing());

        // The editor is launched with the exact intent the detail built, so it loads the expense
        // from the same extras.
        AddExpenseActivity e = launch(AddExpenseActivity.class, edit);
        // The amount field shows 250.0, the double's text form, so waiting on it means the load
        // has finished.
        waitFor("load", () -> text(e, R.id.etAmount).equals("250.0"));
        assertEquals("Edit Expense|Bus pass|2025-03-07", texts(e, R.id.tvScreenTitle, R.id.etTitle, R.id.etDate));
        assertTrue(((Chip) e.findViewById(R.id.chipTravel)).isChecked());
        assertTrue(((Chip) e.findViewById(R.id.chipCard)).isChecked());
        type(e, R.id.etAmount, "300");
        click(e, R.id.btnSave);
        waitFor("update", e::isFinishing);
        assertEquals("Saved", toast());
        JsonArray list = expenses(token);
        assertEquals(1, list.size());
        // Still one server row: the edit updated the existing expense rather than adding another.
        assertEquals(300, list.get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        assertEquals(300, dao().getById(id).getAmount(), 0.001);

        // The same show intent reopens the detail, which must now read the edited amount.
        ExpenseDetailActivity b = launch(ExpenseDetailActivity.class, show);
        waitFor("bind", () -> text(b, R.id.tvAmount).equals("– ₹300.00"));
        click(b, R.id.btnDelete);
        // Accepts the delete confirmation.
        confirm();
        waitFor("delete", b::isFinishing);
        assertEquals("Expense deleted", toast());
        // The server keeps the row flagged is_deleted, while the local row is removed outright.
        assertTrue(expenses(token).get(0).getAsJsonObject().get("is_deleted").getAsBoolean());
        assertNull(dao().getById(id));
    }

    private ExpenseDao dao() {
        // Fetches the app's database instance on each call instead of keeping a DAO in a field.
        return AppDatabase.getInstance(app).expenseDao();
    }

    private JsonArray expenses(String token) throws Exception {
        // Returns the data array of the signed-in user's expense list.
        return call("GET", "/expenses", token, null).getAsJsonArray("data");
    }
}
