// Stand-in for the AdMob SDK's InterstitialAd: an ad service with no ad to give. Every load fails
// with ERROR_CODE_NO_FILL and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Posts the failure to the main looper, so a listener set just after this call hears it. */
    public void loadAd(AdRequest request) {
        // Nothing here checks that an ad unit id was set; the SDK's InterstitialAd throws
        // IllegalStateException from loadAd without one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.w("Ads", "The interstitial has not loaded.");
    }
}
