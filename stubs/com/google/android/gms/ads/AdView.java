// Stand-in for the ad service's banner AdView (the ad SDK is not served here): an empty view
// whose loads always fail, so no banner ever shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request is ignored, where the SDK's AdView sends it to fetch a banner.
     */
    public void loadAd(AdRequest request) {
        AdLoad.fail(() -> adListener);
    }
}
