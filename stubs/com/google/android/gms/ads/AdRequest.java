// Stand-in for the ad service's AdRequest (the ad SDK is not served here). It carries nothing:
// the stand-in has no network and never serves an ad.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code every load reports, since the stand-in has no network. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    /**
     * It has none of the SDK Builder's options, such as addTestDevice.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
