// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (not served by any registry reachable here): never called here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
