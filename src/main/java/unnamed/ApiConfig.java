/*
 * Holds four values fixed in the constructor and exposes them only through getters, so an instance
 * never changes after it is built.
 */
package unnamed;

/**
 * Settings read from the app's config file: the keys for the web services and two switches.
 */
public class ApiConfig {
    private final String apiKey;
    private final String apiSecret;
    private final boolean enabled;
    private final boolean searchEnabled;

    /**
     * Values are stored as given; nothing here checks them for null or empty.
     */
    public ApiConfig(String apiKey, String apiSecret, boolean enabled, boolean searchEnabled) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.enabled = enabled;
        this.searchEnabled = searchEnabled;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    /**
     * True when an interstitial is shown as a new song starts.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }
}
