package com.oblelio.android.browse;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 39: a VIEW intent for a sale, a category or a product opens the matching screen. */
public class DeepLinkTest extends BrowseTestCase {

    @Test
    public void aSaleLinkOpensTheSalesProducts() {
        openLink("oblelio://sales/102");
        ProductsActivity products = listed(next(ProductsActivity.class));
        waitFor(() -> text(products, R.id.txtPrimary).equals("SUMMER DRESSES"));
        assertEquals(asList("Luna Rose Wrap Dress", "Harbor & Pine Linen Shirt Dress", "Harbor & Pine Striped Tee"), shownProducts(products));
    }

    @Test
    public void aCategoryLinkOpensTheCategorysProducts() {
        openLink("https://www.shop.example/categories/14");
        ProductsActivity products = listed(next(ProductsActivity.class));
        waitFor(() -> text(products, R.id.txtPrimary).equals("KITCHEN"));
        assertEquals(asList("Copperpot Copper Saucepan", "Copperpot Cast Iron Skillet", "Copperpot Holiday Cookie Tin"), shownProducts(products));
    }

    @Test
    public void aProductLinkOpensTheProductDetail() {
        openLink("http://shop.example/products/1004");
        Intent detail = peekNext();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1004, detail.getLongExtra("product_id", 0));
        assertTrue(detail.getBooleanExtra("launched_via_deeplink", false));
    }

    @Test
    public void aLinkToNoSaleCategoryOrProductOpensTheAppAsUsual() {
        openLink("https://shop.example/about-us");
        next(SplashActivity.class);
    }

    /** Hands the link to the app as Android does: to the activity whose intent filter takes it. */
    private static void openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SalesActivity.class.getName(), target.activityInfo.name);
        launch(SalesActivity.class, view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    private static Intent peekNext() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
