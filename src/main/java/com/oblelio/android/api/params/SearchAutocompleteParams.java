/*
 * Request body carrying the query string for search autocomplete.
 */
package com.oblelio.android.api.params;

public class SearchAutocompleteParams {

    public String query;

    public SearchAutocompleteParams(String query) {
        this.query = query;
    }
}
