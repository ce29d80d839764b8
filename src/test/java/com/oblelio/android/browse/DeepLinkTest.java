/*
 * Deep links are resolved as Android resolves them: openLink asks the package manager which
 * activity's intent filter takes the VIEW intent, asserts it is the sales screen and launches
 * that. The sales screen then hands on to the products or product detail screen, and each test
 * checks that screen shows the linked item from the test server. Custom-scheme and web links, with
 * or without www, are accepted, while a path naming no sale, category or product falls back to the
 * usual start.
 */
package com.oblelio.android.browse;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A VIEW intent for a sale, a category or a product opens the matching screen, which shows it. */
public class DeepLinkTest extends BrowseTestCase {

    @Test
    public void aSaleLinkOpensTheSalesProducts() {
        openLink("oblelio://sales/102");
        ProductsActivity products = listed(next(ProductsActivity.class));
        // The title is waited on separately from the products, which may show first.
        waitFor(() -> text(products, R.id.txtPrimary).equals("SUMMER DRESSES"));
        assertEquals(asList("Luna Rose Wrap Dress", "Harbor & Pine Linen Shirt Dress", "Harbor & Pine Striped Tee"), shownProducts(products));
    }

    @Test
    public void theLinkedScreenOpensOnceNotAgainOnReturnToTheSalesList() {
        SalesActivity sales = openLink("oblelio://sales/102");
        next(ProductsActivity.class);
        // Pausing and resuming the sales screen must not start the linked screen again: with the
        // first start already taken by next, none is left.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(sales);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(sales);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCategoryLinkOpensTheCategorysProducts() {
        openLink("https://www.shop.example/categories/14");
        ProductsActivity products = listed(next(ProductsActivity.class));
        waitFor(() -> text(products, R.id.txtPrimary).equals("KITCHEN"));
        assertEquals(asList("Copperpot Copper Saucepan", "Copperpot Cast Iron Skillet", "Copperpot Holiday Cookie Tin"), shownProducts(products));
    }

    @Test
    public void aProductLinkOnAFreshInstallFetchesTheProductShowsItAndAddsToCart() {
        // A new account gives adding to cart a cart on the server to write to.
        signUpAndLogIn("pat@example.com", "secret1");
        ProductDetailActivity detail = openProduct("http://shop.example/products/1004");
        // The detail screen learns that a link opened it through this extra.
        assertTrue(detail.getIntent().getBooleanExtra("launched_via_deeplink", false));
        waitFor(() -> text(detail, R.id.txtName).equals("Wrap Dress"));
        assertEquals("Luna Rose", text(detail, R.id.txtBrand));
        assertEquals("$69.00", text(detail, R.id.txtPrice));
        // Colour and size each offer two choices from the product's variants.
        assertEquals(2, ((Spinner) detail.findViewById(R.id.spinnerColor)).getCount());
        Spinner sizes = (Spinner) detail.findViewById(R.id.spinnerSize);
        assertEquals(2, sizes.getCount());
        // the sale comes from the reply: the estimated delivery is asked for under it
        waitFor(() -> detail.findViewById(R.id.txtEstDelivery).isShown());

        // Size position 1 picks the second size, whose SKU the server's cart then records.
        sizes.setSelection(1);
        detail.findViewById(R.id.btnAddToCart).performClick();
        // Polling the server's cart for one item proves the add reached the server.
        waitFor(() -> serverCart("pat@example.com", "secret1").getAsJsonArray("items").size() == 1);
        assertEquals("LR-WRAP-RED-M", serverCart("pat@example.com", "secret1").getAsJsonArray("items")
                .get(0).getAsJsonObject().get("sku").getAsString());
    }

    @Test
    public void aLinkToASalesProductShowsTheProductAndAnUnknownProductAnError() {
        ProductDetailActivity inSale = openProduct("https://shop.example/sales/101/products/1001");
        waitFor(() -> text(inSale, R.id.txtName).equals("Slim Fit Jeans"));
        assertTrue(inSale.findViewById(R.id.btnAddToCart).isEnabled());
        // The first detail screen is torn down before the second is opened in the same test.
        close(inSale);

        ProductDetailActivity unknown = openProduct("https://shop.example/products/9999");
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 500 ms, so delayed posts such as the
            // error message get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shows(unknown.getWindow().getDecorView(), "That product could not be found.");
        });
        // The name stays empty and adding to cart stays disabled.
        assertEquals("", text(unknown, R.id.txtName));
        assertFalse(unknown.findViewById(R.id.btnAddToCart).isEnabled());
    }

    @Test
    public void aLinkToNoSaleCategoryOrProductOpensTheAppAsUsual() {
        openLink("https://shop.example/about-us");
        next(SplashActivity.class);
    }

    /** Hands the link to the app as Android does: to the activity whose intent filter takes it. */
    private static SalesActivity openLink(String link) {
        // BROWSABLE is added because links from a browser are matched only by filters that accept
        // that category.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SalesActivity.class.getName(), target.activityInfo.name);
        // The intent is made explicit with the resolved class, so launch starts exactly the
        // activity the filter chose.
        return launch(SalesActivity.class, view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    private static ProductDetailActivity openProduct(String link) {
        openLink(link);
        return next(ProductDetailActivity.class);
    }
}
