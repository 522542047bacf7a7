// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (not served by any registry reachable here): built and ignored.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {}

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) { return this; }
        public RequestConfiguration build() { return new RequestConfiguration(); }
    }
}
