/*
 * Gives every screen subclass three shared behaviours. The base context is wrapped with the stored
 * language before any resource loads, and the window draws behind the system bars. Helper methods
 * then put padding back where the bars would cover content. The inset helpers record the view's
 * own padding once and add the bar sizes on each inset pass, so repeated passes do not stack
 * padding. Subclasses call one of the apply*Insets methods on their root view after
 * setContentView.
 */
package com.dalvorix.dutytracker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalvorix.dutytracker.utils.LanguageHelper;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base of the app's screens: the stored language, edge-to-edge drawing with system-bar padding,
 * and toast/snackbar helpers.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The wrap has to happen in attachBaseContext, before onCreate. That way every string and
        // layout this activity loads already uses the chosen locale.
        super.attachBaseContext(LanguageHelper.wrap(base, PrefsManager.getInstance(base).getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With fitting turned off, content runs under the status and navigation bars, which is why
        // the apply*Insets helpers exist.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showErrorSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getColor(R.color.error))
                .show();
    }

    /** Pads the view by the system bars on every side. */
    protected void applyWindowInsets(View view) { padBySystemBars(view, true, true); }

    protected void applyTopInsets(View view) { padBySystemBars(view, true, false); }

    protected void applyBottomInsets(View view) { padBySystemBars(view, false, true); }

    private void padBySystemBars(View view, boolean top, boolean bottom) {
        // The padding is captured before the listener is set, so every inset pass starts from the
        // layout's own padding. Reading the current padding inside the listener would add the bars
        // again on each pass.
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        // Left and right bar insets apply only when both top and bottom are asked for, which only
        // applyWindowInsets does. For example, applyTopInsets on a screen with a side navigation
        // bar adds no side padding.
        boolean sides = top && bottom;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(l + (sides ? bars.left : 0), t + (top ? bars.top : 0),
                    r + (sides ? bars.right : 0), b + (bottom ? bars.bottom : 0));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }
}
