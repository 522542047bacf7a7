/*
 * Tests the input checks on the sign-up, login, OTP, add-duty, add-expense, app-lock and profile
 * screens. Each test fills the fields one at a time and presses submit after each, so every press
 * reaches the next failing check in the order the screen runs them. The expected toast therefore
 * names the rule and also proves that the earlier fields passed. Each test ends by showing that
 * nothing left the form: no next screen started, no OTP issued, no row saved, or the stored value
 * unchanged.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormChecksTest extends TestSupport {
    /** Clicks the button and returns the toast it showed (null for none). */
    private static String submit(Activity a, int button) {
        // Clears earlier toasts first, so toast() returns only what this click produced, or null.
        ShadowToast.reset();
        click(a, button);
        return toast();
    }

    /** Job 2: each empty or bad field and being offline stop the sign-up with its toast; nothing is sent. */
    @Test
    public void registerChecks() {
        RegisterActivity a = launch(RegisterActivity.class);
        assertEquals("Enter your name", submit(a, R.id.btnRegister));
        type(a, R.id.etName, "Asha Rao");
        assertEquals("Enter email", submit(a, R.id.btnRegister));
        type(a, R.id.etEmail, "asha@example.com");
        assertEquals("Enter password", submit(a, R.id.btnRegister));
        // Eight characters with the spaces but five without; the refusal shows the length is
        // counted after trimming.
        type(a, R.id.etPassword, "  abcde ");
        assertEquals("Password min 6 characters", submit(a, R.id.btnRegister));
        type(a, R.id.etPassword, "secret1");
        type(a, R.id.etConfirmPassword, "secret2");
        assertEquals("Passwords do not match", submit(a, R.id.btnRegister));
        type(a, R.id.etConfirmPassword, "secret1");
        // With every field valid, only the lost connection is left to stop the sign-up.
        goOffline();
        assertEquals(a.getString(R.string.no_internet), submit(a, R.id.btnRegister));
        // No screen was started and the server holds no code for this address, so the request
        // never went out.
        assertNull(nextStarted(a));
        assertNull(otpFor("asha@example.com"));
    }

    /** Job 4: empty email, empty password and offline stop the login with their toasts. */
    @Test
    public void loginChecks() {
        LoginActivity a = launch(LoginActivity.class);
        assertEquals("Enter email", submit(a, R.id.btnLogin));
        type(a, R.id.etEmail, "asha@example.com");
        assertEquals("Enter password", submit(a, R.id.btnLogin));
        type(a, R.id.etPassword, "secret1");
        goOffline();
        assertEquals(a.getString(R.string.no_internet), submit(a, R.id.btnLogin));
        assertNull(nextStarted(a));
    }

    /** Job 3: a code that is not 6 digits is refused before sending; offline too. */
    @Test
    public void otpChecks() {
        // The email and type extras are what the screen needs to verify a sign-up code.
        OtpVerifyActivity a = launch(OtpVerifyActivity.class, new Intent(app, OtpVerifyActivity.class)
                .putExtra("email", "asha@example.com").putExtra("type", "register"));
        // Both an empty code and five digits padded to seven characters fail; the padded case
        // shows the spaces are not counted.
        for (String code : new String[]{"", " 12345 "}) {
            type(a, R.id.etOtp, code);
            // The code is also the failure message, so a failing case names itself.
            assertEquals(code, "Enter the 6-digit code", submit(a, R.id.btnVerify));
        }
        type(a, R.id.etOtp, "123456");
        goOffline();
        assertEquals(a.getString(R.string.no_internet), submit(a, R.id.btnVerify));
        assertNull(nextStarted(a));
    }

    /** Job 9: title, date and each duty type's required field are checked; nothing is saved. */
    @Test
    public void addDutyChecks() {
        AddDutyActivity a = launch(AddDutyActivity.class);
        assertEquals(a.getString(R.string.enter_duty_title), submit(a, R.id.btnSave));
        type(a, R.id.etTitle, "Night shift");
        // The date field is emptied so that the date check is reached.
        type(a, R.id.etDate, "");
        assertEquals("Select date", submit(a, R.id.btnSave));
        type(a, R.id.etDate, "2024-03-05");
        // With title and date set, the start time is checked next, before any duty-type field.
        assertEquals("Select start time", submit(a, R.id.btnSave));
        ChipGroup types = a.findViewById(R.id.chipDutyType);
        int[] chips = {R.id.chipHourly, R.id.chipDaily, R.id.chipCustom};
        String[] toasts = {"Enter hours worked", "Enter daily rate", "Enter total hours"};
        // Checking each type chip in turn makes that type's own field the first failing check:
        // hours for hourly, rate for daily, total hours for custom.
        for (int i = 0; i < chips.length; i++) {
            types.check(chips[i]);
            assertEquals(toasts[i], submit(a, R.id.btnSave));
        }
        assertFalse(a.isFinishing());
        assertTrue(AppDatabase.getInstance(app).dutyDao().getAll().isEmpty());
    }

    /** Job 12: title, amount, date and an unparseable amount are checked; nothing is saved. */
    @Test
    public void addExpenseChecks() {
        AddExpenseActivity a = launch(AddExpenseActivity.class);
        assertEquals("Enter title", submit(a, R.id.btnSave));
        type(a, R.id.etTitle, "Fuel");
        assertEquals("Enter amount", submit(a, R.id.btnSave));
        // A lone dot is not empty, so it passes the presence check and fails only at parsing.
        type(a, R.id.etAmount, ".");
        assertEquals("Invalid amount", submit(a, R.id.btnSave));
        // Emptied after the amount checks, so the date check comes last.
        type(a, R.id.etDate, "");
        assertEquals("Select date", submit(a, R.id.btnSave));
        assertFalse(a.isFinishing());
        assertTrue(AppDatabase.getInstance(app).expenseDao().getAll().isEmpty());
    }

    /** Job 23: a PIN shorter than 4 characters (after trimming) is refused and not stored. */
    @Test
    public void appLockPinLength() {
        // The setup extra opens the screen for choosing a new PIN.
        AppLockActivity a = launch(AppLockActivity.class, new Intent(app, AppLockActivity.class).putExtra("setup", true));
        // A blank, three digits, and two digits padded to five characters with spaces: all fall
        // under the four-character minimum once trimmed.
        for (String pin : new String[]{"", "123", " 12  "}) {
            type(a, R.id.etPin, pin);
            assertEquals(pin, "Min 4 digits", submit(a, R.id.btnConfirm));
        }
        // The title still asks to set the PIN, so the screen never moved on, and the stored PIN
        // stays empty.
        assertEquals(a.getString(R.string.set_pin), text(a, R.id.tvTitle));
        assertEquals("", PrefsManager.getInstance(app).getPin());
    }

    /** Job 18: an empty name is refused and the stored profile kept. */
    @Test
    public void profileNameRequired() throws Exception {
        // Signing in stores a user profile, and its name must survive the refused save.
        signIn("asha@example.com");
        ProfileActivity a = launch(ProfileActivity.class);
        // Spaces only: a name that is blank after trimming counts as empty.
        type(a, R.id.etName, "   ");
        assertEquals("Enter name", submit(a, R.id.btnSave));
        assertFalse(a.isFinishing());
        assertEquals("Asha Rao", PrefsManager.getInstance(app).getUser().getName());
    }
}
