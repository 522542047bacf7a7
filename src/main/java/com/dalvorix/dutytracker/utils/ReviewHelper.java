package com.dalvorix.dutytracker.utils;

import android.app.Activity;

import com.google.android.play.core.review.testing.FakeReviewManager;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ReviewHelper {

    private static final String TAG = "ReviewHelper";

    public static void askForReview(Activity activity, PrefsManager prefs) {
        // Only a test review manager is created; no review flow is launched.
        new FakeReviewManager(activity);
    }
}
