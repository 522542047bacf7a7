// Stand-in for the Google Mobile Ads SDK's AdSize (not served by any registry reachable here): the banner size constant.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {}
}
