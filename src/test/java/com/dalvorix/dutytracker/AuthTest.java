/*
 * Robolectric tests of registration, OTP verification, login and PIN unlock against the
 * TestSupport server. Each test types into views, clicks buttons, then checks the Intent the
 * Activity started next, the saved PrefsManager state, or a message on screen. started waits for
 * the next Intent, while nextStarted is checked directly where no screen may open. The OTP test
 * reads the issued code from the server through otpFor rather than from the app.
 */
package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvorix.dutytracker.utils.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends TestSupport {
    private static final String EMAIL = "asha@example.com";

    /** Job 2: valid fields POST /auth/register (the server issues a code) and open OtpVerifyActivity with its extras. */
    @Test
    public void registerOpensOtp() {
        RegisterActivity a = launch(RegisterActivity.class);
        type(a, R.id.etName, "Asha Rao");
        type(a, R.id.etEmail, EMAIL);
        type(a, R.id.etPassword, "secret1");
        type(a, R.id.etConfirmPassword, "secret1");
        click(a, R.id.btnRegister);
        Intent i = started(a);
        assertEquals(OtpVerifyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(EMAIL, i.getStringExtra("email"));
        assertEquals("Asha Rao", i.getStringExtra("name"));
        assertEquals("register", i.getStringExtra("type"));
        // A code issued for the email shows the registration reached the server, not only that the
        // screen changed.
        assertNotNull(otpFor(EMAIL));
    }

    /** Job 3: a wrong code shows the error and stays; the right one stores a working token and the user, and opens MainActivity. */
    @Test
    public void otpWrongCodeStaysRightCodeSignsIn() throws Exception {
        // Registers through the API directly so the test starts on the OTP screen with a code
        // already issued.
        call("POST", "/auth/register", null, "{\"name\":\"Asha\",\"email\":\"" + EMAIL + "\",\"password\":\"secret1\"}");
        String otp = otpFor(EMAIL);
        OtpVerifyActivity a = launch(OtpVerifyActivity.class, new Intent(app, OtpVerifyActivity.class)
                .putExtra("email", EMAIL).putExtra("name", "Asha").putExtra("type", "register"));
        // Adding one modulo 1000000 and padding to six digits always gives a different code, e.g.
        // "999999" becomes "000000".
        type(a, R.id.etOtp, String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000));
        click(a, R.id.btnVerify);
        waitFor("OTP error", () -> shows(a.getWindow().getDecorView(), "Invalid OTP"));
        PrefsManager p = PrefsManager.getInstance(app);
        assertFalse(p.isLoggedIn());
        // The error text is already on screen, so nextStarted is read at once to confirm the
        // failed attempt started nothing.
        assertNull(nextStarted(a));
        type(a, R.id.etOtp, otp);
        click(a, R.id.btnVerify);
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(p.isLoggedIn());
        assertEquals(EMAIL, p.getUser().getEmail());
        // The saved token must also be accepted by the server, not just stored.
        assertTrue(call("GET", "/dashboard", p.getToken(), null).get("success").getAsBoolean());
    }

    /** Job 4: the link opens RegisterActivity; a wrong password shows the error and stays; the right one saves auth and opens MainActivity. */
    @Test
    public void loginWrongPasswordStaysRightOneOpensMain() throws Exception {
        // logout clears the session saved by signIn, so LoginActivity opens signed out and the
        // isLoggedIn check after the wrong password is meaningful.
        signIn(EMAIL);
        PrefsManager p = PrefsManager.getInstance(app);
        p.logout();
        LoginActivity a = launch(LoginActivity.class);
        click(a, R.id.tvRegister);
        // This reads the link's Intent, so the later null check sees only what the wrong-password
        // attempt started.
        assertEquals(RegisterActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        type(a, R.id.etEmail, EMAIL);
        type(a, R.id.etPassword, "wrong12");
        click(a, R.id.btnLogin);
        waitFor("login error", () -> shows(a.getWindow().getDecorView(), "Invalid email or password"));
        assertFalse(p.isLoggedIn());
        assertNull(nextStarted(a));
        type(a, R.id.etPassword, "secret1");
        click(a, R.id.btnLogin);
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(p.isLoggedIn());
        assertEquals("Asha Rao", p.getUser().getName());
    }

    /** Job 5: the unlock screen rejects a wrong PIN with a toast and opens MainActivity for the stored one. */
    @Test
    public void unlockAcceptsOnlyStoredPin() {
        PrefsManager.getInstance(app).setPin("1234");
        PrefsManager.getInstance(app).setAppLockEnabled(true);
        AppLockActivity a = launch(AppLockActivity.class);
        type(a, R.id.etPin, "9999");
        click(a, R.id.btnConfirm);
        // Compared with the string resource rather than literal text.
        assertEquals(a.getString(R.string.wrong_pin), toast());
        assertNull(nextStarted(a));
        type(a, R.id.etPin, "1234");
        click(a, R.id.btnConfirm);
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // isFinishing shows the lock screen closes itself after opening MainActivity.
        assertTrue(a.isFinishing());
    }

    /**
     * Waits until the Activity has started another screen and returns that Intent; the array
     * carries the value out of the lambda.
     */
    private static Intent started(Activity a) {
        Intent[] i = new Intent[1];
        waitFor("next screen", () -> (i[0] = nextStarted(a)) != null);
        return i[0];
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals s exactly; TextView
     * subclasses such as buttons and edit fields also match.
     */
    static boolean shows(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }
}
