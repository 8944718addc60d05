// Stand-in for the AdMob SDK's MobileAds: an ad service with no ad to give, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "Ad service without ads initialized for " + applicationCode);
    }
}
