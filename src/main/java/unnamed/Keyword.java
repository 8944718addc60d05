/*
 * Holds one saved search query; saved searches are matched on this text ignoring case.
 */
package unnamed;

/**
 * A saved search query.
 */
public class Keyword {
    private final String keyword;

    public Keyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
