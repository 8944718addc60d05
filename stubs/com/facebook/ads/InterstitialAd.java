// Stand-in for the Facebook Audience Network SDK's InterstitialAd: an ad service with no ad to give.
// Every load ends in onError with AdError.NO_FILL and nothing is ever shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /** Posts the failure to the main looper; a destroyed ad (no listener) reports nothing. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean show() {
        Log.w("FBAudienceNetwork", "No ad loaded for placement " + placementId);
        // This always returns false; in the SDK, show returns true once it displays a loaded ad.
        return false;
    }

    @Override
    public void destroy() {
        adListener = null;
    }
}
