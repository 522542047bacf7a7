/*
 * Shows placeholder loading views inside a container and removes them when the real content is
 * ready. Both show methods first drop any view carrying the shared tag, so hide finds only the
 * newest overlay by that tag. Each method then adds its new overlay and starts a pulse that moves
 * alpha between 0.4 and 1 and repeats while the view is still attached. hide() looks up the same
 * tag, fades the view out over 200 ms and then detaches it, which also ends the pulse loop.
 */
package com.dalvorix.dutytracker.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.dalvorix.dutytracker.R;

public class ShimmerHelper {

    /**
     * The only link between the show methods, removeExisting and hide; both kinds of overlay carry
     * it.
     */
    private static final String SHIMMER_TAG = "shimmer_overlay";

    public static void showDashboardShimmer(ViewGroup parent) {
        if (parent == null) return;
        removeExisting(parent);
        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View shimmer = inflater.inflate(R.layout.shimmer_dashboard, parent, false);
            shimmer.setTag(SHIMMER_TAG);
            parent.addView(shimmer);
            startPulse(shimmer);
        } catch (Exception ignored) {}
    }

    /**
     * Builds a vertical column of count copies of the list-item layout; a count of zero or less
     * adds an empty padded column.
     */
    public static void showListShimmer(ViewGroup parent, int count) {
        if (parent == null) return;
        removeExisting(parent);
        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout shimmerContainer = new LinearLayout(parent.getContext());
            shimmerContainer.setOrientation(LinearLayout.VERTICAL);
            shimmerContainer.setTag(SHIMMER_TAG);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            shimmerContainer.setLayoutParams(params);
            // Uses 14 dp on the sides and 8 dp at top and bottom, converted to pixels for this
            // screen.
            shimmerContainer.setPadding(dp(parent, 14), dp(parent, 8), dp(parent, 14), dp(parent, 8));

            for (int i = 0; i < count; i++) {
                View item = inflater.inflate(R.layout.shimmer_list_item, shimmerContainer, false);
                shimmerContainer.addView(item);
            }
            parent.addView(shimmerContainer);
            startPulse(shimmerContainer);
        } catch (Exception ignored) {}
    }

    public static void hide(ViewGroup parent) {
        if (parent == null) return;
        try {
            View shimmer = parent.findViewWithTag(SHIMMER_TAG);
            if (shimmer != null) {
                shimmer.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        try { parent.removeView(shimmer); } catch (Exception ignored) {}
                    })
                    .start();
            }
        } catch (Exception ignored) {}
    }

    private static void startPulse(View view) {
        try {
            // Cancels any running animation on the view first, so a restart does not leave two
            // pulse loops running at once.
            view.animate().cancel();
            view.setAlpha(0.4f);
            view.animate()
                .alpha(1f)
                .setDuration(900)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    // Each half of the pulse checks the parent first, so once hide or
                    // removeExisting detaches the view the loop stops instead of scheduling itself
                    // again.
                    if (view.getParent() != null) {
                        view.animate()
                            .alpha(0.4f)
                            .setDuration(900)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(() -> {
                                if (view.getParent() != null) startPulse(view);
                            })
                            .start();
                    }
                })
                .start();
        } catch (Exception ignored) {}
    }

    private static void removeExisting(ViewGroup parent) {
        try {
            View existing = parent.findViewWithTag(SHIMMER_TAG);
            if (existing != null) parent.removeView(existing);
        } catch (Exception ignored) {}
    }

    private static int dp(View v, int dp) {
        // Truncates toward zero: 14 dp at density 1.5 gives 21 px, and 8 dp at density 2.625 gives
        // 21 px.
        return (int)(dp * v.getContext().getResources().getDisplayMetrics().density);
    }
}
