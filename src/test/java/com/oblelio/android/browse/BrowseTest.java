/*
 * Browses the catalogue from the welcome gate's "Look around" into the sales screen's three tabs
 * and on to a listing's products, without logging in. Each test compares what grids and lists show
 * with the test server's catalogue, and two also count the rows stored through the app's content
 * providers, so what is shown was cached as well.
 */
package com.oblelio.android.browse;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.db.CategoriesProvider;
import com.oblelio.android.db.SalesProvider;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's sales, seasonal shops, shop by style, and a listing's products. */
public class BrowseTest extends BrowseTestCase {

    @Test
    public void todaysSalesAreFetchedStoredShownAndOpenTheirProducts() {
        SalesActivity sales = lookAround();
        GridView grid = grid(sales, TAB_SALES);
        assertEquals(asList("DENIM DAYS", "SUMMER DRESSES", "THE COPPER KITCHEN"), texts(grid, R.id.txtSaleName));
        // The end time is shown as a countdown in days and hours.
        assertEquals("ENDS IN 2 DAYS 23 HOURS", texts(grid, R.id.txtSaleEnds).get(0));
        // Counting the sales table proves the fetch was stored, not only displayed.
        assertEquals(4, rows(SalesProvider.Sales.CONTENT_URI));

        ProductsActivity products = tap(grid, 0);
        assertEquals("DENIM DAYS", text(products, R.id.txtPrimary));
        waitFor(() -> text(products, R.id.txtSecondary).equals("ENDS IN 2 DAYS 23 HOURS"));
        assertTrue(shown(products, R.id.txtSecondary));
        assertEquals(asList("Blue Mill Slim Fit Jeans", "Blue Mill Relaxed Jeans", "Luna Rose High Rise Skinny Jeans"),
                shownProducts(products));
        ListView list = (ListView) products.findViewById(R.id.lstProducts);
        // Waits for the second row's picture, which appears only after its image request
        // completes.
        waitForImage((ImageView) list.getChildAt(1).findViewById(R.id.image));
    }

    @Test
    public void seasonalShopsShowNoTimer() {
        GridView grid = openTab(lookAround(), TAB_SHOPS);
        assertEquals(asList("HOLIDAY GIFT SHOP"), texts(grid, R.id.txtSaleName));
        View item = grid.getAdapter().getView(0, null, grid);
        // Seasonal shops have no end, so their timer is GONE and takes no room.
        assertEquals(View.GONE, item.findViewById(R.id.txtSaleEnds).getVisibility());

        ProductsActivity shop = tap(grid, 0);
        assertEquals("HOLIDAY GIFT SHOP", text(shop, R.id.txtPrimary));
        assertFalse(shown(shop, R.id.txtSecondary));
        assertFalse(shownProducts(shop).isEmpty());
    }

    @Test
    public void shopByStyleListsCategoriesWithProductsAndOpensOne() {
        GridView grid = openTab(lookAround(), TAB_STYLES);
        assertEquals(asList("DRESSES", "JEANS", "KITCHEN", "TOPS & ACCESSORIES"), texts(grid, R.id.txtCategoryName));
        assertEquals(4, rows(CategoriesProvider.Categories.CONTENT_URI));

        ProductsActivity dresses = tap(grid, 0);
        assertEquals("DRESSES", text(dresses, R.id.txtPrimary));
        assertEquals(asList("Luna Rose Wrap Dress", "Harbor & Pine Linen Shirt Dress"), shownProducts(dresses));
        assertNull("a category has no sale to share", shadowOf(dresses).getOptionsMenu().findItem(R.id.actionbar_invite));
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTotalProducts() {
        // Copies product 1001 150 times, so the sale holds 153 products: a first page of 100, then
        // 53 more.
        server.copyProduct(1001, 150);
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        ListView list = (ListView) products.findViewById(R.id.lstProducts);
        assertEquals(100, shownProducts(products).size());

        // Selecting the last row scrolls the list to its end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> shownProducts(products).size() == 153);
        // The loading footer goes once the last page is in.
        waitFor(() -> list.getFooterViewsCount() == 0);

        // Scrolling to the end again with all 153 loaded must not bring the footer back, since
        // there is no further page.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        assertEquals("no page is asked for past total_products", 0, list.getFooterViewsCount());
    }
}
