/*
 * Pairs a search query with the suggestion terms returned for it.
 */
package com.oblelio.android.payload;

import java.util.List;

public class SearchAutocompletePayload {
    public final String query;
    public final List<String> terms;

    public SearchAutocompletePayload(String query, List<String> terms) {
        this.query = query;
        this.terms = terms;
    }

    /**
     * False for both a null and an empty list, so callers need not null-check terms themselves.
     */
    public boolean hasTerms() {
        return terms != null && terms.size() > 0;
    }
}
