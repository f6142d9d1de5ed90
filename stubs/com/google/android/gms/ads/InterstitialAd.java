// Stand-in for the ad service's full-screen InterstitialAd (the ad SDK is not served here): no
// ad ever loads, so show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped, and loadAd never checks it; the SDK's loadAd throws when no id was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoad.fail(() -> adListener);
    }

    public void show() {
    }
}
