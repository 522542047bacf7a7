// Stand-in for the Google Mobile Ads SDK's MobileAds (not served by any registry reachable here): there is no ad server to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
    public static void setRequestConfiguration(RequestConfiguration configuration) {}
}
