/*
 * PIN lock screen with two modes, chosen by the "setup" extra. In setup mode the PIN is typed
 * twice; when both entries match, it is stored and the app lock is turned on. In unlock mode the
 * entry is compared with the stored PIN, and a fingerprint prompt is offered if the device
 * supports it. Either successful unlock opens MainActivity as a fresh task. firstPin keeps the
 * first setup entry between taps of the confirm button.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class AppLockActivity extends BaseActivity {

    private TextInputEditText etPin;
    private PrefsManager prefs;
    private boolean isSetup = false;
    private String firstPin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);

        prefs   = PrefsManager.getInstance(this);
        // If the extra is missing, the screen defaults to unlock mode.
        isSetup = getIntent().getBooleanExtra("setup", false);

        etPin                       = findViewById(R.id.etPin);
        MaterialButton btnConfirm   = findViewById(R.id.btnConfirm);
        TextView tvTitle            = findViewById(R.id.tvTitle);
        TextView tvSubtitle         = findViewById(R.id.tvSubtitle);
        TextView btnFingerprint     = findViewById(R.id.btnFingerprint);
        View orDivider              = findViewById(R.id.orDivider);

        applyWindowInsets(findViewById(R.id.rootLayout));

        if (isSetup) {
            // Setting up PIN for first time — hide fingerprint entirely
            tvTitle.setText(R.string.set_pin);
            if (tvSubtitle != null) tvSubtitle.setVisibility(View.GONE);
            if (btnFingerprint != null) btnFingerprint.setVisibility(View.GONE);
            if (orDivider != null) orDivider.setVisibility(View.GONE);
        } else {
            // Unlock mode
            tvTitle.setText(R.string.enter_pin);
            if (isBiometricAvailable()) {
                // Show fingerprint button and divider
                if (btnFingerprint != null) btnFingerprint.setVisibility(View.VISIBLE);
                if (orDivider != null) orDivider.setVisibility(View.VISIBLE);
                if (tvSubtitle != null) tvSubtitle.setVisibility(View.VISIBLE);

                // Tapping fingerprint text also triggers scan
                if (btnFingerprint != null)
                    btnFingerprint.setOnClickListener(v -> showBiometric());

                // Auto-trigger fingerprint on open
                showBiometric();
                // The biometric flag is stored as soon as biometrics are available, before the
                // prompt has any result.
                prefs.setBiometricEnabled(true);
            } else {
                // No fingerprint — hide all biometric UI, show PIN-only
                if (btnFingerprint != null) btnFingerprint.setVisibility(View.GONE);
                if (orDivider != null) orDivider.setVisibility(View.GONE);
                if (tvSubtitle != null) tvSubtitle.setText("Enter your PIN");
            }
        }

        btnConfirm.setOnClickListener(v -> {
            String pin = etPin.getText() != null
                ? etPin.getText().toString().trim() : "";
            // Only length is checked here: "123" is rejected, and "1234" or anything longer
            // passes.
            if (pin.length() < 4) { showToast("Min 4 digits"); return; }

            if (isSetup) {
                // The first valid entry is held and the field is cleared for confirmation. A
                // matching second entry saves the PIN, and a mismatch clears firstPin so setup
                // starts over from the first entry.
                if (firstPin == null) {
                    firstPin = pin;
                    etPin.setText("");
                    tvTitle.setText(R.string.confirm_pin);
                } else if (firstPin.equals(pin)) {
                    prefs.setPin(pin);
                    prefs.setAppLockEnabled(true);
                    showToast("PIN set successfully");
                    finish();
                } else {
                    showToast(getString(R.string.pin_mismatch));
                    firstPin = null;
                    etPin.setText("");
                    tvTitle.setText(R.string.set_pin);
                }
            } else {
                // A wrong PIN only clears the field; there is no limit on the number of attempts.
                if (pin.equals(prefs.getPin())) {
                    goToMain();
                } else {
                    showToast(getString(R.string.wrong_pin));
                    etPin.setText("");
                }
            }
        });
    }

    /**
     * Weak-class biometrics such as fingerprint count as available. Any exception is treated as
     * unavailable, so the screen falls back to PIN only.
     */
    private boolean isBiometricAvailable() {
        try {
            BiometricManager bm = BiometricManager.from(this);
            return bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) { return false; }
    }

    /**
     * Any errors from the prompt, including the user pressing "Use PIN", are ignored, leaving the
     * PIN field usable. An exception while building the prompt is also swallowed.
     */
    private void showBiometric() {
        try {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock " + getString(R.string.app_name))
                .setSubtitle("Use fingerprint to unlock")
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();

            new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            androidx.biometric.BiometricPrompt.AuthenticationResult r) {
                        goToMain();
                    }
                    @Override
                    public void onAuthenticationFailed() {
                        // This fires for a scan that is not recognised; the prompt stays open for
                        // another try.
                        showToast("Fingerprint not recognised, try again");
                    }
                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {}
                }).authenticate(info);
        } catch (Exception ignored) {}
    }

    /**
     * The new-task and clear-task flags remove this lock screen from the back stack, so Back from
     * the main screen cannot return to it.
     */
    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
