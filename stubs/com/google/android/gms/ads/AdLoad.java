// Part of the ad-service stand-in (the ad SDK is not served here): with no network every load
// fails, and the failure is reported later on the main looper, so a listener set just after
// loadAd still hears it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

final class AdLoad {
    private AdLoad() {
    }

    static void fail(Supplier<AdListener> listenerSource) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = listenerSource.get();
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }
}
