package com.dalvorix.dutytracker;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalvorix.dutytracker.utils.LanguageHelper;
import com.dalvorix.dutytracker.utils.PrefsManager;

/**
 * Lists the languages the app offers with the stored one checked. Choosing one stores and applies
 * it, then reopens the main screen in that language.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language);
        applyWindowInsets(findViewById(R.id.rootLayout));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        PrefsManager prefs = PrefsManager.getInstance(this);
        RadioGroup group = findViewById(R.id.languageGroup);
        for (int i = 0; i < LanguageHelper.LANGUAGES.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(i + 1);
            rb.setText(LanguageHelper.LANGUAGES[i][1]);
            group.addView(rb);
            if (LanguageHelper.LANGUAGES[i][0].equals(prefs.getLanguage())) rb.setChecked(true);
        }
        // Added after the stored choice is checked, so opening the screen changes nothing.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            String code = LanguageHelper.LANGUAGES[checkedId - 1][0];
            prefs.setLanguage(code);
            LanguageHelper.apply(this, code);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
