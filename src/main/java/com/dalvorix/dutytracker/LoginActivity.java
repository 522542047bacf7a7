/*
 * Login screen. login checks the two fields and connectivity locally, posts them to /auth/login
 * and, on success, passes the answer to saveAuthAndOpenMain. That method stores the tokens and
 * user and replaces the task with MainActivity. Errors arrive from ApiClient on the main thread
 * and show as an error-tinted snackbar on the root layout. setLoading is undone on both callback
 * paths, so the button is disabled only while a request is outstanding.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.User;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with email and password through /auth/login, stores the auth data and opens the
 * dashboard. New users go on to RegisterActivity.
 */
public class LoginActivity extends BaseActivity {
    private TextInputEditText etEmail, etPassword;
    private MaterialButton btnLogin;
    private LinearProgressIndicator progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.tvRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        btnLogin.setOnClickListener(v -> login());
    }

    /**
     * The checks run in order and stop at the first failure: empty email, then empty password,
     * then no network. Only when all three pass is a request sent.
     */
    private void login() {
        String email = getText(etEmail);
        String pass = getText(etPassword);
        if (email.isEmpty()) {
            showToast("Enter email");
            return;
        }
        if (pass.isEmpty()) {
            showToast("Enter password");
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.no_internet));
            return;
        }
        // The button is disabled before the post, so repeated taps during the request send nothing
        // more.
        setLoading(true);
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", pass);
        ApiClient.getInstance(this).post("/auth/login", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                setLoading(false);
                // LoginActivity.this is needed because this inside the callback is the anonymous
                // ApiCallback.
                saveAuthAndOpenMain(LoginActivity.this, response);
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                showErrorSnackbar(findViewById(R.id.rootLayout), error);
            }
        });
    }

    /**
     * Stores the token, refresh token and user from an auth answer and opens MainActivity on a
     * new task. OtpVerifyActivity ends the same way.
     */
    static void saveAuthAndOpenMain(BaseActivity activity, ApiResponse response) {
        ApiClient api = ApiClient.getInstance(activity);
        // The answer's data must be a JSON object holding "user", "token" and "refresh_token".
        JsonObject data = response.getData().getAsJsonObject();
        // The user is parsed with ApiClient's snake_case Gson, so its fields line up with the
        // server's keys.
        User user = api.getGson().fromJson(data.get("user"), User.class);
        PrefsManager.getInstance(activity).saveAuthData(data.get("token").getAsString(),
                data.get("refresh_token").getAsString(), user);
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and everything under it, so Back
        // from the dashboard does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private String getText(TextInputEditText et) {
        // Null text becomes an empty string and surrounding spaces are trimmed, so input made only
        // of spaces counts as empty.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
    }
}
