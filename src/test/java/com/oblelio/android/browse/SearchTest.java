/*
 * Drives the sales screen's search box. openSearch expands the search menu item to get its
 * SearchView. type sets a query without submitting, lets delayed main-looper work run, and waits
 * for the suggestion list to show. Submitting, or tapping a suggestion, opens a ProductsActivity
 * whose title reads "SEARCH: " plus the term, and whose list holds the matches. A search with no
 * matches shows a message instead of the list.
 */
package com.oblelio.android.browse;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search with suggestions from the sales screen's search box. */
public class SearchTest extends BrowseTestCase {

    @Test
    public void suggestionsShowWhileTypingAndResultsAreListedOnSubmit() {
        SalesActivity sales = lookAround();
        SearchView search = openSearch(sales);
        type(search, "jea");
        // Compared as a list, so the suggestions must also come in this order.
        assertEquals(asList("Slim Fit Jeans", "Jeans", "Relaxed Jeans", "High Rise Skinny Jeans"), suggestions(sales));

        // Passing true submits the query. type passes false, which only fills the box.
        search.setQuery("jeans", true);
        ProductsActivity results = listed(next(ProductsActivity.class));
        assertEquals("SEARCH: JEANS", text(results, R.id.txtPrimary));
        assertEquals(asList("Blue Mill Slim Fit Jeans", "Blue Mill Relaxed Jeans", "Luna Rose High Rise Skinny Jeans"),
                shownProducts(results));
    }

    @Test
    public void tappingASuggestionSearchesForIt() {
        SalesActivity sales = lookAround();
        type(openSearch(sales), "relax");
        ListView list = (ListView) sales.findViewById(R.id.search_suggestions);
        // getView builds a fresh row for position 0, and the click reports position 0 with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProductsActivity results = listed(next(ProductsActivity.class));
        assertEquals("SEARCH: RELAXED JEANS", text(results, R.id.txtPrimary));
        assertEquals(asList("Blue Mill Relaxed Jeans"), shownProducts(results));
    }

    @Test
    public void aSearchWithNoResultsSaysSo() {
        openSearch(lookAround()).setQuery("zebra", true);
        ProductsActivity results = next(ProductsActivity.class);
        waitFor(() -> shown(results, R.id.no_results));
        assertEquals("No results for \"zebra\".", text(results, R.id.message1));
        // With no results, the product list stays hidden while the message shows.
        assertFalse(shown(results, R.id.lstProducts));
    }

    private static SearchView openSearch(SalesActivity sales) {
        MenuItem item = shadowOf(sales).getOptionsMenu().findItem(R.id.actionbar_search);
        // Expanding the item opens the box as a tap on the search icon would.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Types into the box and pauses, so the suggestions are fetched and shown. */
    private static void type(SearchView search, String text) {
        search.setQuery(text, false);
        // Advances the main looper's clock by 150 ms and runs tasks posted with delays inside that
        // span, so a delayed suggestion fetch can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        waitFor(() -> {
            // Looked up from the root view, because the suggestion list lives in the activity's
            // layout and not inside the SearchView.
            View list = search.getRootView().findViewById(R.id.search_suggestions);
            return list != null && list.getVisibility() == View.VISIBLE;
        });
    }

    private static List<String> suggestions(SalesActivity sales) {
        ListView list = (ListView) sales.findViewById(R.id.search_suggestions);
        List<String> terms = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast needs the adapter's items to be Strings, or it throws ClassCastException.
            terms.add((String) list.getAdapter().getItem(i));
        }
        return terms;
    }
}
