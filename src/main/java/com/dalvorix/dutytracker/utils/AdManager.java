/*
 * Keeps one banner and at most one cached interstitial ad for the Activity given at construction.
 * That Activity supplies every load and the ad unit id strings. loadInterstitial fills the
 * interstitial slot asynchronously, and showInterstitial empties the slot before showing, so each
 * loaded ad is shown at most once and another loadInterstitial call is needed to get the next. The
 * loading flag and the slot together stop a second load from starting while one is pending or
 * cached.
 */
package com.dalvorix.dutytracker.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.dalvorix.dutytracker.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Banner and interstitial ads for free users. Ad unit ids are string resources.
 */
public class AdManager {

    private final Activity activity;
    private InterstitialAd interstitialAd;
    private boolean loading;

    public AdManager(Activity activity) {
        this.activity = activity;
        MobileAds.initialize(activity);
    }

    /** Loads one interstitial unless one is loaded or loading. */
    public void loadInterstitial() {
        if (interstitialAd != null || loading) return;
        loading = true;
        InterstitialAd.load(activity, activity.getString(R.string.ad_unit_interstitial),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                        // On failure the flag is cleared so a later loadInterstitial call can
                        // retry, and the empty slot makes showInterstitial fall straight through
                        // to onDone.
                        interstitialAd = null;
                    }
                });
    }

    /** Shows the loaded interstitial and runs onDone when it closes; with none loaded, at once. */
    public void showInterstitial(Activity host, Runnable onDone) {
        if (interstitialAd == null) {
            onDone.run();
            return;
        }
        InterstitialAd ad = interstitialAd;
        // The slot is cleared before show, so a second showInterstitial call during display runs
        // onDone at once instead of reusing this ad, and loadInterstitial may fetch a replacement.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() { onDone.run(); }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) { onDone.run(); }
        });
        ad.show(host);
    }

    /** Puts a loading banner into the container. */
    public void attachBannerTo(LinearLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.ad_unit_banner));
        // Any earlier banner in the container is dropped, so calling this again replaces the
        // banner rather than stacking banners.
        container.removeAllViews();
        container.addView(adView);
        // The view is already in the layout while its first ad loads.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
