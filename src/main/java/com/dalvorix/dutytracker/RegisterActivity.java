/*
 * Collects name, email, password, confirmation and phone, checks them on the device, then posts
 * them to /auth/register through ApiClient. The checks stop at the first failure with a toast, and
 * no request is sent without a connection. On success the screen opens OtpVerifyActivity with the
 * email, the name and type "register", then closes itself. On error the form stays, re-enabled,
 * with a snackbar.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {
    private TextInputEditText etName, etEmail, etPassword, etConfirmPassword, etPhone;
    private MaterialButton btnRegister;
    private LinearProgressIndicator progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        etName = findViewById(R.id.etName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etPhone = findViewById(R.id.etPhone);
        btnRegister = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.progressBar);
        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.tvLogin).setOnClickListener(v -> finish());
        btnRegister.setOnClickListener(v -> register());
    }

    private void register() {
        String name = getText(etName);
        String email = getText(etEmail);
        String pass = getText(etPassword);
        String confirm = getText(etConfirmPassword);
        String phone = getText(etPhone);
        // The order decides which message shows: name, email, empty password, length, then match.
        // Phone is never checked and may be empty.
        if (name.isEmpty()) {
            showToast("Enter your name");
            return;
        }
        if (email.isEmpty()) {
            showToast("Enter email");
            return;
        }
        if (pass.isEmpty()) {
            showToast("Enter password");
            return;
        }
        // Length is counted after trimming: "  abc12  " becomes abc12, which is five characters,
        // and is rejected.
        if (pass.length() < 6) {
            showToast("Password min 6 characters");
            return;
        }
        // Both values are trimmed before they are compared, so leading or trailing spaces alone
        // never make them differ.
        if (!pass.equals(confirm)) {
            showToast("Passwords do not match");
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.no_internet));
            return;
        }
        // Set only after every check passes, so a failed check leaves the button enabled.
        setLoading(true);
        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("email", email);
        body.put("password", pass);
        body.put("phone", phone);
        ApiClient.getInstance(this).post("/auth/register", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                setLoading(false);
                Intent intent = new Intent(RegisterActivity.this, OtpVerifyActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("name", name);
                intent.putExtra("type", "register");
                startActivity(intent);
                // finish() removes this screen, so going back from verification does not return to
                // the filled form.
                finish();
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                showErrorSnackbar(findViewById(R.id.rootLayout), error);
            }
        });
    }

    /**
     * A null Editable reads as an empty string, which the emptiness checks then reject.
     */
    private String getText(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnRegister.setEnabled(!loading);
    }
}
