/*
 * Immutable pair of a help page's heading and body text, read by HelpPagerAdapter when it fills
 * each page.
 */
package unnamed;

/**
 * One page of the help screen.
 */
public class HelpItem {
    private final String title;
    private final String info;

    public HelpItem(String title, String info) {
        this.title = title;
        this.info = info;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }
}
