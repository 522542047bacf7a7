/*
 * Lets the user edit the stored profile's name and phone, and the initials avatar follows the name
 * as it is typed. The form is filled from the User held by PrefsManager. On save the name is
 * required. When offline, the values are written to the stored user at once; when online, they are
 * sent with ApiClient's put to /auth/profile. Both the success and error callbacks also write them
 * to the stored user, so every path past the name check saves locally, restores the button and
 * progress bar, and closes the screen; only the toast text differs.
 */
package com.dalvorix.dutytracker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.User;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.AvatarHelper;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends BaseActivity {

    private TextInputEditText etName, etPhone;
    private MaterialButton btnSave;
    private LinearProgressIndicator progressBar;
    private TextView tvAvatar;
    private PrefsManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        prefs = PrefsManager.getInstance(this);

        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        btnSave = findViewById(R.id.btnSave);
        progressBar = findViewById(R.id.progressBar);
        tvAvatar = findViewById(R.id.tvAvatar);

        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // With no stored user, the fields stay empty and no avatar is set.
        User user = prefs.getUser();
        if (user != null) {
            etName.setText(user.getName());
            etPhone.setText(user.getPhone());
            TextView tvEmail = findViewById(R.id.tvEmail);
            if (tvEmail != null)
                tvEmail.setText(user.getEmail());
            if (tvAvatar != null)
                AvatarHelper.setInitials(tvAvatar, user.getName());
        }

        // Live update avatar as user types name
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // s holds the whole current text, so the initials are worked out again from
                // scratch on each edit.
                if (tvAvatar != null)
                    AvatarHelper.setInitials(tvAvatar, s.toString());
            }
        });

        btnSave.setOnClickListener(v -> saveProfile());
    }

    private void saveProfile() {
        String name = etName.getText() != null ? etName.getText().toString().trim() : "";
        String phone = etPhone.getText() != null ? etPhone.getText().toString().trim() : "";

        // Only the name is required. An empty phone is saved and sent as an empty string.
        if (name.isEmpty()) {
            showToast("Enter name");
            return;
        }

        // Shown before the branches. Each exit path below undoes both changes before finishing.
        progressBar.setVisibility(View.VISIBLE);
        btnSave.setEnabled(false);

        if (!NetworkUtils.isConnected(this)) {
            updateLocalUser(name, phone);
            progressBar.setVisibility(View.GONE);
            btnSave.setEnabled(true);
            showToast("Saved locally — sync when online");
            finish();
            return;
        }

        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("phone", phone);

        ApiClient.getInstance(this).put("/auth/profile", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                updateLocalUser(name, phone);
                progressBar.setVisibility(View.GONE);
                btnSave.setEnabled(true);
                showToast("Profile updated");
                finish();
            }

            @Override
            public void onError(String msg) {
                updateLocalUser(name, phone);
                progressBar.setVisibility(View.GONE);
                btnSave.setEnabled(true);
                showToast("Saved locally");
                finish();
            }
        });
    }

    /**
     * Changes only the name and phone on the stored User. If no user is stored, nothing is written
     * and no error is reported.
     */
    private void updateLocalUser(String name, String phone) {
        User user = prefs.getUser();
        if (user != null) {
            user.setName(name);
            user.setPhone(phone);
            prefs.updateUser(user);
        }
    }
}
