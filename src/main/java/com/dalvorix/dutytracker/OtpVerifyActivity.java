/*
 * Takes the email and type extras from the starting intent and shows the email under the info
 * text. On Verify it sends the email, the code and the type to /auth/verify-otp. A successful
 * answer ends like login, through LoginActivity.saveAuthAndOpenMain. An error re-enables the
 * button and shows a snackbar, so the user can correct the code and try again.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the code the server sent for the email in the "email" extra (type "register"). A right
 * code signs the user in; a wrong one shows the server's message and stays.
 */
public class OtpVerifyActivity extends BaseActivity {
    private TextInputEditText etOtp;
    private MaterialButton btnVerify;
    private LinearProgressIndicator progressBar;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_verify);
        // The email is read once here and reused for every verify attempt.
        email = getIntent().getStringExtra("email");
        etOtp = findViewById(R.id.etOtp);
        btnVerify = findViewById(R.id.btnVerify);
        progressBar = findViewById(R.id.progressBar);
        applyWindowInsets(findViewById(R.id.rootLayout));
        TextView tvInfo = findViewById(R.id.tvOtpInfo);
        // Appends the email to the layout's own text on a new line.
        tvInfo.setText(tvInfo.getText() + "\n" + email);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnVerify.setOnClickListener(v -> verify());
    }

    private void verify() {
        // Null text becomes an empty string and surrounding spaces are trimmed before the length
        // check.
        String otp = etOtp.getText() != null ? etOtp.getText().toString().trim() : "";
        // Only the trimmed length is checked here. For example, "12345 " trims to five characters
        // and is rejected without a request.
        if (otp.length() != 6) {
            showToast("Enter the 6-digit code");
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.no_internet));
            return;
        }
        setLoading(true);
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("otp", otp);
        // The type is read from the intent on each attempt rather than kept in a field.
        body.put("type", getIntent().getStringExtra("type"));
        ApiClient.getInstance(this).post("/auth/verify-otp", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                setLoading(false);
                // OtpVerifyActivity.this is needed because this inside the callback is the
                // anonymous ApiCallback.
                LoginActivity.saveAuthAndOpenMain(OtpVerifyActivity.this, response);
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                showErrorSnackbar(findViewById(R.id.rootLayout), error);
            }
        });
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnVerify.setEnabled(!loading);
    }
}
