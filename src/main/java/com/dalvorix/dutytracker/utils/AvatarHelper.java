package com.dalvorix.dutytracker.utils;

import android.widget.TextView;

import java.util.Locale;

/**
 * Text avatars.
 */
public class AvatarHelper {

    /** Shows the first letters of the name's first two words, e.g. "Ravi Kumar" gives "RK". */
    public static void setInitials(TextView view, String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && sb.length() < 2) sb.appendCodePoint(word.codePointAt(0));
            }
        }
        view.setText(sb.length() > 0 ? sb.toString().toUpperCase(Locale.getDefault()) : "?");
    }
}
