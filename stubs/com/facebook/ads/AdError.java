// Stand-in for the Facebook Audience Network SDK's AdError: why a load failed.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        // The error code is dropped here; the SDK's AdError keeps it and returns it from
        // getErrorCode.
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
