// Stand-in for the Google Mobile Ads SDK's AdView (not served by any registry reachable here): an empty banner that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Takes no space; there is no ad server, so a load brings nothing. */
public class AdView extends View {
    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void loadAd(AdRequest request) {}

    @Override protected void onMeasure(int w, int h) { setMeasuredDimension(0, 0); }
}
