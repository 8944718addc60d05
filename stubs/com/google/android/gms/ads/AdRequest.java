// Stand-in for the AdMob SDK's AdRequest: an ad service with no ad to give answers every request
// with ERROR_CODE_NO_FILL, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /** Test devices matter only to a service that has ads to show. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
