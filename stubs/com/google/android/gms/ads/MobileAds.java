// Stand-in for the ad service's MobileAds (the ad SDK is not served here): there is no service
// to set up, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
