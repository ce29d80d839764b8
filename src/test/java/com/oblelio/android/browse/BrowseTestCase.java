/*
 * Shared steps for the browse tests: start the app, pass the welcome gate to the sales screen,
 * switch its tabs, open a grid item's products and read back what grids and lists display. Each
 * step that acts waits until the next screen has data before it returns, so a test can assert at
 * once; the reading helpers build item views from the adapters instead of relying on what is laid
 * out.
 */
package com.oblelio.android.browse;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.android.AppTestCase;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

/** Browsing from the app's start: the sales tabs, a listing's products, the names a screen shows. */
abstract class BrowseTestCase extends AppTestCase {

    /**
     * Tab indexes, matched against the int each tab fragment carries under "type" in its
     * arguments.
     */
    static final int TAB_SALES = 0;
    static final int TAB_SHOPS = 1;
    static final int TAB_STYLES = 2;

    /** The launcher, the welcome gate's "Look around", and the sales grid filled from the server. */
    static SalesActivity lookAround() {
        launchApp();
        next(SplashActivity.class).findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = next(SalesActivity.class);
        waitFor(() -> filled(grid(sales, TAB_SALES)));
        return sales;
    }

    /** Taps a tab of the sales screen and returns the tab's grid once it shows items. */
    static GridView openTab(SalesActivity sales, int tab) {
        ViewGroup strip = (ViewGroup) sales.findViewById(R.id.pager_sliding_tab_strip);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(tab).performClick();
        waitFor(() -> filled(grid(sales, tab)));
        return grid(sales, tab);
    }

    /** The grid of a sales tab (its fragment's view), or null before the tab is made. */
    static GridView grid(SalesActivity sales, int tab) {
        List<Fragment> fragments = sales.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            // A fragment counts only once it has arguments and a view, so this gives null until
            // the tab is made, which filled treats as not ready.
            if (f != null && f.getArguments() != null && f.getArguments().getInt("type", -1) == tab && f.getView() != null) {
                // The styles tab shows categories in its own grid; the other two tabs use the
                // sales grid.
                return (GridView) f.getView().findViewById(tab == TAB_STYLES ? R.id.gridCategories : R.id.gridSales);
            }
        }
        return null;
    }

    /** Taps an item of a grid and returns the products screen it opens, once its first page is listed. */
    static ProductsActivity tap(GridView grid, int position) {
        // The position doubles as the item id, and the item view is built from the adapter, so the
        // item need not be on screen.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return listed(next(ProductsActivity.class));
    }

    /** Waits until the products screen lists products. */
    static ProductsActivity listed(ProductsActivity products) {
        waitFor(() -> !shownProducts(products).isEmpty());
        return products;
    }

    static boolean filled(AdapterView<?> view) {
        return view != null && view.getAdapter() != null && view.getAdapter().getCount() > 0;
    }

    /** The texts a grid's items show in the given view. */
    static List<String> texts(AdapterView<?> grid, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Building each view from the adapter covers items scrolled off screen too.
            View item = ((ListAdapter) grid.getAdapter()).getView(i, null, grid);
            texts.add(((TextView) item.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The product names the list shows, row by row, column by column. */
    static List<String> shownProducts(ProductsActivity products) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) products.findViewById(R.id.lstProducts);
        // An empty result for a missing, hidden or unfilled list lets waits poll this before the
        // screen is ready.
        if (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return names;
        }
        // The list carries a footer, so its adapter is a HeaderViewListAdapter; the wrapped
        // adapter holds only the product rows.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int r = 0; r < rows.getCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getView(r, null, list);
            // A row lays out several products side by side; cells that are not VISIBLE are
            // skipped, so a part-filled last row adds only its real products.
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    names.add(((TextView) row.getChildAt(c).findViewById(R.id.txtProductName)).getText().toString());
                }
            }
        }
        return names;
    }

    /** The rows the app has stored under a content URI. */
    static int rows(Uri uri) {
        // try-with-resources closes the cursor once the rows are counted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every parent visible, so a view inside a hidden layout counts as not
        // shown.
        return view != null && view.isShown();
    }

    /** Takes a finished activity through onPause, onStop and onDestroy, as Android does next. */
    static void close(Activity finished) {
        // finish only marks the activity; these calls run the rest of its lifecycle so it is torn
        // down before the test opens another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(finished);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
    }
}
