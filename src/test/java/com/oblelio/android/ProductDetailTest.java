/*
 * Walks a shopper from the sales grid through a sale's product list to the product detail screen.
 * The tests check brand, name, price, the delivery estimate, the colour and size spinners, adding
 * to the cart, the log-in prompt for guests, and the image viewer. Cart results are checked both
 * on screen, through the badge and the confirmation dialog, and in the server's own record of the
 * cart, fetched with the account's credentials. openProduct is the shared path: it launches the
 * app, passes the welcome gate when the launcher finishes at once, taps a sale by grid position,
 * then taps a product tile in the first data row of the list.
 */
package com.oblelio.android;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.activities.ProductImageViewerActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.views.HackyViewPager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailTest extends AppTestCase {

    @Test
    public void openASaleTapAProductChooseASizeAndAddToCart() {
        // Logging in first means adding to the cart needs no prompt, so the add goes straight to
        // the server.
        signUpAndLogIn("pat@example.com", "secret1");
        ProductDetailActivity detail = openProduct(0, 0);
        assertEquals("Blue Mill", text(detail, R.id.txtBrand));
        assertEquals("Slim Fit Jeans", text(detail, R.id.txtName));
        assertEquals("$49.00", text(detail, R.id.txtPrice));
        // The delivery estimate fills in after the other texts, so it is polled instead of read
        // once.
        waitFor(() -> text(detail, R.id.txtEstDelivery).startsWith("Estimated delivery"));
        ((Spinner) detail.findViewById(R.id.spinnerSize)).setSelection(1);
        detail.findViewById(R.id.btnAddToCart).performClick();
        // Waiting for the prompt's fragment tag gives the add call time to come back before the
        // server cart is read.
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("goto_checkout_prompt") != null);

        JsonArray items = serverCart("pat@example.com", "secret1").getAsJsonArray("items");
        assertEquals(1, items.size());
        assertEquals("BM-SLIM-IND-32", items.get(0).getAsJsonObject().get("sku").getAsString());
        // The cart badge must count the same single item the server holds.
        assertEquals("1", badge(detail));

        DialogFragment prompt = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("goto_checkout_prompt");
        assertEquals("Added to your cart", text(prompt.getView(), R.id.text_view_dialog_confirmation_title));
        // OK on the prompt leads to the cart screen, which next then picks up.
        prompt.getView().findViewById(R.id.button_dialog_ok).performClick();
        next(CartActivity.class);
    }

    @Test
    public void aColourOffersItsOwnSizesAndSoldOutOptionsAreLeftOut() {
        signUpAndLogIn("pat@example.com", "secret1");
        ProductDetailActivity jeans = openProduct(0, 0);
        // A product with no colour choice hides the colour spinner. The first product of the
        // second sale shows two colours and two sizes.
        assertEquals(View.GONE, jeans.findViewById(R.id.spinnerColor).getVisibility());
        ProductDetailActivity dress = openProduct(1, 0);
        Spinner colours = (Spinner) dress.findViewById(R.id.spinnerColor);
        Spinner sizes = (Spinner) dress.findViewById(R.id.spinnerSize);
        assertEquals(2, colours.getCount());
        assertEquals(2, sizes.getCount());
        // The selection listener runs through the main looper, so the looper is idled before the
        // size count is read. The second colour offers one size because its other size is sold out
        // and left out.
        colours.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sizes.getCount());
        dress.findViewById(R.id.btnAddToCart).performClick();
        // The add call answers asynchronously, so the server cart is polled until it holds the
        // item.
        waitFor(() -> serverCart("pat@example.com", "secret1").getAsJsonArray("items").size() == 1);
        assertEquals("LR-WRAP-BLK-L", serverCart("pat@example.com", "secret1").getAsJsonArray("items").get(0).getAsJsonObject().get("sku").getAsString());
    }

    @Test
    public void aGuestIsAskedToLogInAndTheItemIsAddedAfterwards() {
        // The account is created on the server only, so the app starts logged out and openProduct
        // goes through the welcome gate's look-around path.
        callServer("POST", "/services/v1/users", "method=email&email=pat@example.com&password=secret1");
        ProductDetailActivity detail = openProduct(0, 0);
        detail.findViewById(R.id.btnAddToCart).performClick();
        // After the login the pending add goes through, which the server cart then shows as one
        // item.
        logInWhenAsked(detail, "pat@example.com", "secret1");
        waitFor(() -> serverCart("pat@example.com", "secret1").getAsJsonArray("items").size() == 1);
    }

    @Test
    public void tappingTheImageOpensTheViewerOnTheProductsImages() {
        ProductDetailActivity detail = openProduct(0, 0);
        detail.findViewById(R.id.imgProduct).performClick();
        ProductImageViewerActivity viewer = next(ProductImageViewerActivity.class);
        HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.pager);
        // Two pages mean the viewer received both of the product's images. Waiting for the first
        // page's image ensures it actually loaded.
        assertEquals(2, pager.getAdapter().getCount());
        waitForImage((ImageView) pager.getChildAt(0));
        assertTrue(viewer.getScreenName().contains("Slim Fit Jeans"));
    }

    /**
     * sale is a zero-based position in the sales grid, and product is a zero-based child index
     * within the list's first data row.
     */
    private ProductDetailActivity openProduct(int sale, int product) {
        SalesActivity sales = launchApp();
        // When logged out, the launcher activity finishes at once and hands over to the splash
        // screen. Look around then opens the sales screen without an account.
        if (sales.isFinishing()) {
            next(SplashActivity.class).findViewById(R.id.btnLookAround).performClick();
            sales = next(SalesActivity.class);
        }
        GridView grid = (GridView) sales.findViewById(R.id.gridSales);
        // The adapter is set only after the sales load, so both null and size are checked before
        // clicking position sale.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > sale);
        grid.performItemClick(null, sale, grid.getAdapter().getItemId(sale));
        ProductsActivity products = next(ProductsActivity.class);
        ListView list = (ListView) products.findViewById(R.id.lstProducts);
        // Header rows count as adapter positions, so the first row of products sits at
        // getHeaderViewsCount().
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // A row built straight from the adapter holds one child per product tile, and tapping a
        // tile's overlay opens that product's detail.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.getChildAt(product).findViewById(R.id.imageOverlay).performClick();
        return next(ProductDetailActivity.class);
    }
}
