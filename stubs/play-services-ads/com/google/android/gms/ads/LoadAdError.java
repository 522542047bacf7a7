// Stand-in for the Google Mobile Ads SDK's LoadAdError (not served by any registry reachable here): why no ad loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message); }
}
