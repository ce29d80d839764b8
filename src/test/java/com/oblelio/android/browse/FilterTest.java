/*
 * Opens the filter screen from a sale's listing, makes choices and returns, checking that the
 * listing is fetched again with them, restored when they are cleared, left alone on back, and
 * replaced by a no-results message when nothing matches. The filter screen is started for a
 * result, so openFilter keeps its start request in request, and apply or returnResult tear the
 * filter screen down and replay its result into the listing; openFilter must come first.
 */
package com.oblelio.android.browse;

import android.app.Activity;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.FilterActivity;
import com.oblelio.android.activities.ProductsActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filter and sort a listing. */
public class FilterTest extends BrowseTestCase {

    /**
     * The first sale's products in the server's order, as the unfiltered listing shows them.
     */
    private static final List<String> DENIM_DAYS = asList(
            "Blue Mill Slim Fit Jeans", "Blue Mill Relaxed Jeans", "Luna Rose High Rise Skinny Jeans");

    /**
     * Set by openFilter and read by returnResult; each opening replaces it, so it always belongs
     * to the latest filter screen.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void choicesComeFromTheListingAndApplyingThemReFetchesIt() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        FilterActivity filter = openFilter(products);
        assertEquals(asList("All", "Blue Mill", "Luna Rose"), choices(filter, R.id.brand));
        // Sizes come grouped, each heading such as MEN placed before the sizes under it.
        assertEquals(asList("All", "MEN", "30", "32", "34", "WOMEN", "Small", "Medium"), choices(filter, R.id.size));
        ViewGroup sorts = (ViewGroup) filter.findViewById(R.id.filter_sort_options_wrapper);
        assertEquals("LOW TO HIGH", ((TextView) sorts.getChildAt(0)).getText().toString());

        // Brand 1 is the first brand after "All", and the first sort orders by price low to high,
        // leaving the two jeans of that brand in that order.
        choose(filter, R.id.brand, 1);
        sorts.getChildAt(0).performClick();
        apply(products, filter);
        waitFor(() -> shownProducts(products).equals(asList("Blue Mill Relaxed Jeans", "Blue Mill Slim Fit Jeans")));
    }

    @Test
    public void clearingTheFiltersRestoresTheListing() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        FilterActivity filter = openFilter(products);
        choose(filter, R.id.brand, 2);
        apply(products, filter);
        waitFor(() -> shownProducts(products).equals(asList("Luna Rose High Rise Skinny Jeans")));

        FilterActivity again = openFilter(products);
        // The reopened screen still shows the earlier brand, so the listing hands its current
        // filters back to it.
        assertEquals(2, ((Spinner) again.findViewById(R.id.brand)).getSelectedItemPosition());
        click(again, again.getString(R.string.filter_clear));
        apply(products, again);
        waitFor(() -> shownProducts(products).equals(DENIM_DAYS));
    }

    @Test
    public void backLeavesTheListingAsItWas() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        FilterActivity filter = openFilter(products);
        choose(filter, R.id.brand, 1);
        // A whole back press, down then up, is what finishes the screen.
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(filter.isFinishing());
        assertFalse("no new preferences, so no re-fetch", shadowOf(filter).getResultIntent().hasExtra("preferences"));
        returnResult(products, filter);
        assertEquals(DENIM_DAYS, shownProducts(products));
    }

    @Test
    public void filtersThatMatchNothingSaySo() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        FilterActivity filter = openFilter(products);
        choose(filter, R.id.brand, 1);
        // Position 6 is "Small", which together with the first brand matches no product.
        choose(filter, R.id.size, 6);
        apply(products, filter);
        waitFor(() -> shown(products, R.id.no_results));
        assertEquals(products.getString(R.string.products_filter_no_results), text(products, R.id.message1));
    }

    /** Taps the filter button once the listing's filters are known, and waits for the choices. */
    private FilterActivity openFilter(ProductsActivity products) {
        waitFor(() -> shadowOf(products).getOptionsMenu().findItem(R.id.actionbar_filter).isEnabled());
        products.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_filter));
        // Taken straight after the click, while this start is the next one pending.
        request = shadowOf(products).getNextStartedActivityForResult();
        FilterActivity filter = next(FilterActivity.class);
        // The brand spinner gets its adapter only once the choices have arrived.
        waitFor(() -> ((Spinner) filter.findViewById(R.id.brand)).getAdapter() != null);
        return filter;
    }

    private static List<String> choices(Activity filter, int spinnerId) {
        Spinner spinner = (Spinner) filter.findViewById(spinnerId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Reads the drop-down view of every item, the labels shown when the spinner is open.
            labels.add(((TextView) spinner.getAdapter().getDropDownView(i, null, spinner)).getText().toString());
        }
        return labels;
    }

    private static void choose(Activity filter, int spinnerId, int position) {
        ((Spinner) filter.findViewById(spinnerId)).setSelection(position);
        // An always-true condition only gives waitFor a turn, so work posted after the selection
        // runs before the next step.
        waitFor(() -> true);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view showing the text; with none, get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    /** Taps the action mode's check button, which closes the filter screen with its result. */
    private void apply(ProductsActivity products, FilterActivity filter) {
        // The check button belongs to the platform's action mode, so its id is looked up in the
        // android package rather than in R.
        int check = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        filter.getWindow().getDecorView().findViewById(check).performClick();
        assertTrue(filter.isFinishing());
        returnResult(products, filter);
    }

    private void returnResult(ProductsActivity products, FilterActivity filter) {
        // The filter screen is taken through its lifecycle before the listing receives its result.
        close(filter);
        shadowOf(products).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }
}
