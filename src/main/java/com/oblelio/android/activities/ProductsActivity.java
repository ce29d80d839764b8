/*
 * Shows the products of one sale, category or search query in a list whose rows each hold several
 * grid columns, fed by a cursor over the products content provider. onCreate reads the intent
 * extras (referrer, sale id, category id, search query, titles), and fetchProducts starts a
 * FetchProductsTask for one page. The LOADER_PRODUCTS cursor loader then feeds ProductsAdapter,
 * and once it delivers, a second loader reads the stored filters row and builds a FiltersPayload
 * off the main thread. Otto bus events carry task and API results back, and they reach this
 * activity only between the register in onResume and the unregister in onPause. Scroll position,
 * footer and paging state, filter preferences and the share link survive recreation through the
 * saved-instance bundle.
 */
package com.oblelio.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.adapters.ProductsAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.SaleDetail;
import com.oblelio.android.api.responses.ShareLink;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.FetchMoreItemsCompletedEvent;
import com.oblelio.android.events.FetchProductsTaskReturnedNoResultsEvent;
import com.oblelio.android.events.NoDataFailureEvent;
import com.oblelio.android.events.ProductDetailsReceivedEvent;
import com.oblelio.android.events.ProductDetailsSavedEvent;
import com.oblelio.android.events.ProductsReceivedEvent;
import com.oblelio.android.events.SaleDetailsReceivedEvent;
import com.oblelio.android.events.ShareLinkEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.UpdateUITitleEvent;
import com.oblelio.android.fragments.BaseAdViewFragment;
import com.oblelio.android.fragments.ShareDialogFragment;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.payload.FiltersPayload;
import com.oblelio.android.tasks.BuildFiltersPayloadTask;
import com.oblelio.android.tasks.FetchProductsTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CacheHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.CustomFontHelper;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.ProductSearchHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;
import com.oblelio.android.views.TextDrawable;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import hugo.weaving.DebugLog;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays all of the items for a particular sale group in a grid.
 *
 * Other key functions of the activity are text-based search of products and filtering based on a set
 * number of criteria.
 *
 * Uses {@link ProductsProvider.Products} to display products and {@link ProductsProvider.ProductsFilters} to display
 * current filter results and item count.
 *
 * @see ProductsAdapter
 */
public class ProductsActivity extends BaseSalesFunnelActivity implements ProductSearchHelper.Host {
    private static final String TAG = ProductsActivity.class.getSimpleName();

    /**
     * Keys under which onSaveInstanceState stores the list's scroll, footer and paging state;
     * onCreate reads the same keys back when a bundle is present.
     */
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String FOOTER_SHOWING_KEY = "footerShowing";
    private static final String MORE_ITEMS_KEY = "hasMoreItems";

    /**
     * Holds the last ShareLinkEvent across recreation, so fetchLink can re-post it instead of
     * asking the API for the link again.
     */
    private static final String KEY_SHARE_LINK = "shareLink";
    /**
     * Tag for the share dialog fragment that onShareLink shows.
     */
    public static final String SHARE_FRAGMENT = "shareFragment";

    /**
     * Key for the serialized filter preferences in the saved-instance bundle.
     */
    private static final String KEY_FILTER_PREFERENCES = "filter preferences";

    /**
     * Intent extra keys for the header titles and timer visibility; onSaleDetailsReceived and
     * onUpdateUITitleEvent write new titles back into the intent under these keys.
     */
    public static final String KEY_PRIMARY_TITLE = "primary_title";
    public static final String KEY_SECONDARY_TITLE = "secondary_title";
    public static final String KEY_SHOW_TIMER = "show_timer";

    /**
     * Intent extra keys read in onCreate; when a key is absent the int and long lookups fall back
     * to MISSING_EXTRA_VALUE_INT.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_REFERRER = "referrer";
    public static final String KEY_NUM_PRODUCTS = "num_products";
    public static final String KEY_SALE_ID = "sale_id";
    public static final String KEY_SEARCH_QUERY = "search_query";
    public static final String KEY_CLEAR_FILTERS = "clear_filters";

    /**
     * Page size handed to FetchProductsTask as its limit on every fetch.
     */
    public static final int FETCH_PRODUCTS_LIMIT = 100;

    /**
     * Loader ids; the filters loader is started only from the products loader's onLoadFinished.
     */
    private static final int LOADER_PRODUCTS = 0;
    private static final int LOADER_PRODUCTS_FILTERS = 1;

    /**
     * Request code for FilterActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FILTER = 42;

    /**
     * Default for missing numeric extras; onCreateOptionsMenu also compares saleId with it to
     * decide whether to drop the invite item.
     */
    private static final int MISSING_EXTRA_VALUE_INT = -1;
    private static final String MISSING_EXTRA_VALUE_STRING = "";
    private static final String KEY_WELDETIA_VIEWED_SALE_OR_CATEGORY_EVENT_SENT = "weldetia viewed sale or category event sent";
    /**
     * How many list rows before the end the scroll listener starts fetching the next page. For
     * example, with 30 rows in total, first visible row 12 and 8 rows visible, 12 + 8 + 10 = 30 >=
     * 30, so a fetch starts.
     */
    private static final int AUTO_PAGINATE_LOOKAHEAD_ROWS = 10;
    public static final int REFERRER_DO_NOT_SAVE_CACHE = 4;
    public static final int REFERRER_FILTER_PRODUCTS = 5;

    private ProductsAdapter productsAdapter;

    /**
     * Switch comments elsewhere read 0 as sale, 1 as shop, 2 as style and 3 as search; the value
     * picks the loader selection, screen name and type, and the no-results text.
     */
    private int referrer;
    private String primaryTitle;
    private String secondaryTitle;
    /**
     * When false, the secondary line under the title is hidden after it is filled in.
     */
    private Boolean showTimer;

    protected String referrerObjectType;
    private String searchQuery;
    /**
     * Starts empty and is replaced by the FilterActivity result or the saved bundle.
     * hasPreferences() decides cache invalidation, the no-results text and whether the filter icon
     * shows a count.
     */
    private FilterPreferencesPayload filterPreferences = new FilterPreferencesPayload();

    /**
     * Ensures the sale or category view is sent to analytics only once per screen, including
     * across recreation.
     */
    private boolean viewedSaleOrCategoryEventSent;

    /**
     * True while the loading footer is attached; it also keeps a second page fetch from starting
     * before FetchMoreItemsCompletedEvent clears it.
     */
    private boolean isFooterShowing;

    private View footerView;
    private View headerView;

    private ListView lstProducts;
    /**
     * Cached link, set in onShareLink, so a later invite tap skips the network call.
     */
    private ShareLinkEvent shareLinkEvent;
    /**
     * Null until BuildFiltersPayloadTask reports back; while null the filter menu item is
     * disabled.
     */
    private FiltersPayload filtersPayload;
    private final ProductSearchHelper productSearchHelper = new ProductSearchHelper(this);
    /**
     * Number of products per list row, used to convert between row positions and item counts.
     */
    private int mNumColumns;
    /**
     * Scroll state saved across recreation; mListPosition holds an item index while saved and a
     * row index after onResume converts it.
     */
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;
    /**
     * Set from each FetchMoreItemsCompletedEvent; once false, scrolling no longer triggers page
     * fetches.
     */
    private boolean hasMoreItems = true;
    /**
     * True only for a creation from saved state; onResume uses it once to restore the pixel
     * offset, then clears it.
     */
    private boolean isRotating = false;
    private boolean skipSavedInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A deep-link launch throws away any saved state, so the screen is rebuilt from the link's
        // ids instead of restored.
        Intent intent = getIntent();
        boolean isLaunchedFromDeepLink = intent.getBooleanExtra("launched_via_deeplink", false);

        if (intent != null && isLaunchedFromDeepLink) {
            savedInstanceState = null;
        }

        // The base class receives the possibly nulled bundle, so it also starts fresh on a deep
        // link.
        super.onCreate(savedInstanceState);

        if (intent != null) {
            // Clear cached products and filters when requested on a fresh start
            if (intent.getBooleanExtra(KEY_CLEAR_FILTERS, false) && savedInstanceState == null && filterPreferences.hasPreferences()) {
                CacheHelper.invalidateProductAndFilterCaches();
            }

            // Missing referrer, sale id or category id extras become -1, which the later
            // positive-value checks treat as absent.
            referrer = intent.getIntExtra(KEY_REFERRER, MISSING_EXTRA_VALUE_INT);
            // saleId and categoryId are inherited fields that the loader selection, analytics and
            // ad arguments all read.
            saleId = (long) intent.getLongExtra(KEY_SALE_ID, (long) MISSING_EXTRA_VALUE_INT);

            categoryId = intent.getLongExtra(
                    KEY_CATEGORY_ID,
                    (long) MISSING_EXTRA_VALUE_INT);

            // With no object type extra, the adapter is built with the type "sale".
            referrerObjectType = intent.getStringExtra("referrer_object_type");
            if (StringHelper.isNullOrEmpty(referrerObjectType)) {
                referrerObjectType = "sale";
            }

            // For a search, categoryId is set to Long.MAX_VALUE, so a referrer 2 or 3 loader query
            // selects rows whose categories_id equals that value.
            if (intent.hasExtra(KEY_SEARCH_QUERY)) {
                searchQuery = intent.getStringExtra(KEY_SEARCH_QUERY);

                categoryId = Long.MAX_VALUE;

                AnalyticsHelper.trackSearch(searchQuery);
            }

            // Absent titles become empty strings rather than null.
            primaryTitle = (intent.hasExtra(KEY_PRIMARY_TITLE))
                ? intent.getStringExtra(KEY_PRIMARY_TITLE)
                : MISSING_EXTRA_VALUE_STRING;

            secondaryTitle = (intent.hasExtra(KEY_SECONDARY_TITLE))
                ? intent.getStringExtra(KEY_SECONDARY_TITLE)
                : MISSING_EXTRA_VALUE_STRING;

            showTimer = (intent.hasExtra(KEY_SHOW_TIMER))
                ? intent.getBooleanExtra(KEY_SHOW_TIMER, false)
                : false;

            // A deep link with a positive sale id clears product and filter caches and fetches
            // with the current referrer. A link with only a category id defaults the referrer to 2
            // (style), clears the sales caches and fetches with referrer 2. The fresh-start fetch
            // further down skips deep links, so these are the only fetches for them.
            if (isLaunchedFromDeepLink && (saleId > 0 || categoryId > 0)) {
                savedInstanceState = null;// Force the product view to refresh
                if (saleId > 0) {
                    CacheHelper.invalidateProductAndFilterCaches();
                    fetchProducts(0, false);
                } else if (categoryId > 0) {
                    if (referrer == MISSING_EXTRA_VALUE_INT) {
                        referrer = 2;
                    }
                    CacheHelper.invalidateAllCaches(SalesProvider.Sales.CONTENT_URI);
                    fetchProducts(2, 0, false);
                }
            }

            // A deep link with neither a positive sale id nor a non-negative category id opens the
            // sales list as a new cleared task and finishes this activity.
            if (saleId < 1 && categoryId < 0 && isLaunchedFromDeepLink) {
                Intent intentHome = new Intent(this, SalesActivity.class);
                intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentHome.putExtra("IGNORE_DEEP_LINK", true);
                startActivity(intentHome);
                finish();
            }
        }

        // The search helper is initialised before the content view is set.
        productSearchHelper.onCreate();
        setContentView(R.layout.activity_products, true, false, savedInstanceState);
        // Read after setContentView so the column count matches the current configuration, which
        // can differ after rotation.
        mNumColumns = getResources().getInteger(R.integer.products_num_columns);
        // Recreation from a bundle marks the next onResume as a rotation restore.
        isRotating = savedInstanceState != null ? true : false;

        // The list is built only once a currency is known; otherwise onProductsReceivedEvent
        // stores the currency and calls initList itself.
        if (JTApp.getCurrency() != null) {
            initList();
        }

        if (savedInstanceState != null) {
            // Restored values replace the field defaults; filterPreferences here overrides the
            // empty instance created at construction.
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
            isFooterShowing = savedInstanceState.getBoolean(FOOTER_SHOWING_KEY, false);
            hasMoreItems = savedInstanceState.getBoolean(MORE_ITEMS_KEY, true);
            shareLinkEvent = (ShareLinkEvent) savedInstanceState.getSerializable(KEY_SHARE_LINK);
            filterPreferences = (FilterPreferencesPayload) savedInstanceState.getSerializable(KEY_FILTER_PREFERENCES);
            viewedSaleOrCategoryEventSent = savedInstanceState.getBoolean(KEY_WELDETIA_VIEWED_SALE_OR_CATEGORY_EVENT_SENT);

            // The header's secondary line is refreshed from the stored title and hidden when the
            // timer is off.
            TextView txtSecondary = (TextView) findViewById(R.id.txtSecondary);

            if (txtSecondary != null) {
                if (secondaryTitle != null) {
                    txtSecondary.setText(secondaryTitle);
                }

                if (!showTimer) {
                    txtSecondary.setVisibility(View.GONE);
                }
            }
        }

        // A footer that was showing before recreation is re-attached; lstProducts stays null if
        // initList did not run.
        if (isFooterShowing && lstProducts != null) {
            lstProducts.addFooterView(getFooter());
        }

        // initLoader reconnects to an existing loader after rotation instead of re-querying from
        // scratch.
        getSupportLoaderManager().initLoader(LOADER_PRODUCTS, null, this.productsLoader);

        // 3: search
        if (referrer == 3 && productSearchHelper.isSearchResultEmpty()) {
            // A search whose result is already known to be empty shows the no-results view and
            // skips fetching.
            setupNoResultsView();
        } else if (savedInstanceState == null && !isLaunchedFromDeepLink) {
            // Only a fresh, non-deep-link start fetches the first page (offset 0, cache allowed);
            // after recreation the loader's existing data is shown instead.
            fetchProducts(0, false);
        }

        if (!viewedSaleOrCategoryEventSent) {
            // Guarded by the restored flag, so a rotation does not report the view again.
            AnalyticsHelper.trackSaleOrCategoryView(this, saleId, categoryId);
            viewedSaleOrCategoryEventSent = true;
        }

        // Ads
        Bundle args = new Bundle();

        // The banner ad fragment receives the sale id as its listing id.
        args.putInt("type", type);
        args.putInt("ad_unit_id", R.string.ad_id_sale_banner);
        args.putLong("listing_id", saleId);

        BaseAdViewFragment adViewFragment = new BaseAdViewFragment();
        adViewFragment.setArguments(args);

        // replace swaps out any fragment already restored into frameBanner after recreation
        // instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameBanner, adViewFragment).commit();

    }

    /**
     * Once the adapter exists, only notifies it of changes. The first call builds a search adapter
     * or a category/sale adapter, attaches a single header, sets the adapter and installs the
     * scroll listener that drives paging. It is called from onCreate and from the product-detail
     * and products-received events.
     */
    private void initList() {
        Intent intent = this.getIntent();
        if (productsAdapter != null) {
            Log.d("devnote", "initList calling data change on adapter");
            productsAdapter.notifyDataSetChanged();
        }
        else {
        // A non-empty search query extra selects the search constructor, which also gets the
        // search helper and the query.
        if (intent != null && intent.hasExtra(KEY_SEARCH_QUERY) && !StringHelper.isNullOrEmpty(intent.getStringExtra(KEY_SEARCH_QUERY))) {
            productsAdapter = new ProductsAdapter(this, null, R.layout.item_product, productSearchHelper, "search", MISSING_EXTRA_VALUE_INT, searchQuery);
        } else {
            productsAdapter = new ProductsAdapter(this, null, R.layout.item_product, referrerObjectType, categoryId);
        }

        lstProducts = (ListView) findViewById(R.id.lstProducts);
        // The count check keeps repeated setup from stacking headers.
        if (lstProducts.getHeaderViewsCount() < 1) {
            lstProducts.addHeaderView(getHeader());
        }
        lstProducts.setAdapter(productsAdapter);
        lstProducts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll callback goes to footerScrollListener, which decides whether to
                // load the next page.
                footerScrollListener(firstVisibleItem, visibleItemCount, totalItemCount, false);
            }
        });
        }
    }

    @Subscribe
    public void onProductDetailsReceived(ProductDetailsReceivedEvent event) {
        // Only refreshes the adapter if it already exists; otherwise it builds the list.
        initList();
    }

    @Subscribe
    public void onProductDetailsSaved(ProductDetailsSavedEvent event) {
        // Same as for received details: an existing adapter is just told its data changed.
        initList();
    }

    /**
     * Inflates a new header on every call and stores it in headerView so onUpdateUITitleEvent can
     * rewrite its title. The secondary line starts blank and is visible only for referrer 0
     * (sale).
     */
    private View getHeader() {
        this.headerView = LayoutInflater.from(this).inflate(R.layout.view_products_header, null, false);

        TextView txtPrimary = (TextView) this.headerView.findViewById(R.id.txtPrimary);
        txtPrimary.setText(StringHelper.toUpperCaseSafe(this.primaryTitle));

        TextView txtSecondary = (TextView) this.headerView.findViewById(R.id.txtSecondary);
        txtSecondary.setText("");
        // 0: sale
        txtSecondary.setVisibility(referrer != 0 ? View.GONE : View.VISIBLE);

        return this.headerView;
    }

    /**
     * Inflated once and reused, so removeFooterView is always given the same view instance that
     * addFooterView added.
     */
    private View getFooter() {
        if (this.footerView == null) {
            this.footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        }

        return this.footerView;
    }

    @Override
    public void onStart() {
        /**
         * Tracking a sale or style here, once, when the extras include a primary title.
         */
        if (!hasTrackedView && primaryTitle != null) {
            // shouldTrackView and hasTrackedView are inherited. The flag is set before
            // super.onStart() so the base class's onStart already sees it, and hasTrackedView set
            // afterwards limits this to the first start.
            shouldTrackView = true;
        }

        super.onStart();

        hasTrackedView = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        productSearchHelper.onResume();
        // Registering here and unregistering in onPause means bus events posted while the activity
        // is paused are not delivered to it.
        BusProvider.getInstance().register(this);

        // Rebuild the action bar menu:
        supportInvalidateOptionsMenu();

        // Restores the list's own state first, then the row conversion below: 3 columns and a
        // saved item index of 9 give floor(9 / 3) + 1 = row 4.
        if (lstProducts != null) {

            if (mListState != null) {
                lstProducts.onRestoreInstanceState(mListState);
            }

            // Convert the saved item position back to a row position (+1 for header view):
            mListPosition = (int)Math.floor((double)mListPosition / mNumColumns) + 1;

            // The pixel offset is clamped so the first row is moved up by at most one image
            // height: a saved top of -500 with 300-pixel images gives max(-500, -300) = -300.
            if (isRotating) {
                int itemHeight = productsAdapter.getImageHeight(); // Get height of a single image
                lstProducts.setSelectionFromTop(mListPosition, Math.max(mItemPosition, -itemHeight));
            }

        }

        // Cleared so later resumes, such as returning from FilterActivity, do not reapply the
        // saved offset.
        isRotating = false;

    }

    @Override
    public void onPause() {
        super.onPause();

        productSearchHelper.onPause();
        // Pairs with the registration in onResume.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The primary title and filter preferences are always saved; everything below only when
        // the list exists.
        outState.putString(KEY_PRIMARY_TITLE, primaryTitle);
        outState.putSerializable(KEY_FILTER_PREFERENCES, filterPreferences);

        if (this.lstProducts != null) {

            // The list's own state is saved alongside the positions below, and onResume restores
            // it before the explicit selection.
            mListState = this.lstProducts.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, mListState);

            // Converts the first visible row into an item index: row 4 minus the header is row 3,
            // and with 3 columns that is item 9.
            mListPosition = this.lstProducts.getFirstVisiblePosition() - 1; // -1 for header view
            mListPosition = mListPosition * mNumColumns; // Account for multiple columns in grid
            outState.putInt(LIST_POSITION_KEY, mListPosition);

            View itemView = this.lstProducts.getChildAt(0);
            // Top of the first visible child in pixels, zero or negative when that row is partly
            // scrolled off; 0 when there are no children.
            mItemPosition = itemView == null ? 0 : itemView.getTop();
            outState.putInt(ITEM_POSITION_KEY, mItemPosition);

            outState.putBoolean(FOOTER_SHOWING_KEY, isFooterShowing);

            outState.putBoolean(MORE_ITEMS_KEY, hasMoreItems);

            outState.putSerializable(KEY_SHARE_LINK, shareLinkEvent);

            outState.putBoolean(KEY_WELDETIA_VIEWED_SALE_OR_CATEGORY_EVENT_SENT, viewedSaleOrCategoryEventSent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a real finish, not a configuration change, drops filtered product and filter
        // caches, so the next visit does not start from filtered data.
        if (isFinishing()) {
            if (filterPreferences.hasPreferences()) {
                CacheHelper.invalidateProductAndFilterCaches();
            }
        }

    }

    // ==================================
    // = Action bar + overflow
    // ==================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cart icon comes from the inherited getCartActionBarIcon().
        super.onCreateOptionsMenu(menu);

        this.getMenuInflater().inflate(R.menu.activity_products, menu);

        MenuItem cartActionButton = menu.findItem(R.id.actionbar_cart);
                cartActionButton.setIcon(this.getCartActionBarIcon());

        // Only offer invite when a sale id is known
        if (saleId == MISSING_EXTRA_VALUE_INT) {
            menu.removeItem(R.id.actionbar_invite);
        }

        // The filter item stays disabled until filtersPayload arrives;
        // onDeserializeFiltersTaskResult invalidates the menu so this runs again with the count
        // icon.
        MenuItem filterActionButton = menu.findItem(R.id.actionbar_filter);
                filterActionButton.setIcon(this.getFilterActionButtonIcon());
                filterActionButton.setEnabled(this.filtersPayload != null);

        // The search helper adds its own search action to the same menu.
        this.productSearchHelper.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The search helper gets first claim on the item; only unclaimed items reach the switch.
        if (this.productSearchHelper.onOptionsItemSelected(item)) {

            // The search action button and editable textview is handled in ProductSearchHelper.

        }
        else {

            switch (item.getItemId()) {

                case R.id.actionbar_invite:
                    result = this.fetchLink();
                    break;

                case R.id.actionbar_cart:
                    this.onActionCartClick();
                    break;

                case R.id.actionbar_filter:
                    this.onActionFilterClick();
                    break;

                default:
                    // Anything not handled here goes to the base class, whose return value is
                    // passed on.
                    result = super.onOptionsItemSelected(item);
                    break;

            }
        }

        return result;

    }

    /**
     * A cached link is re-posted so onShareLink shows the dialog without a network call. Otherwise
     * a progress overlay is shown and the sale link is requested; the success path posts a
     * ShareLinkEvent with request code 0, which onShareLink accepts. It always returns true.
     */
    private boolean fetchLink() {
        if (shareLinkEvent != null) {
            BusProvider.getInstance().post(shareLinkEvent);
        } else {
            BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.invite_getting_link));
            this.getApi().getSaleLink(saleId, new ApiCallback<ShareLink>() {
                @Override
                public void onSuccess(ShareLink apiResponse, Response response) {
                    BusProvider.getInstance().post(new ShareLinkEvent(apiResponse.text, apiResponse.url, 0));
                }

                @Override
                public void onFailure(ShareLink apiResponse, RetrofitError re) {
                    // A failed link request shows an error crouton built from the API response.
                    showErrorCrouton(apiResponse);
                }
            });
        }
        return true;
    }

    /**
     * Hands the current preferences to FilterActivity; its result returns through onActivityResult
     * under REQUEST_CODE_FILTER.
     */
    private void onActionFilterClick() {
        Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("preferences", filterPreferences);
        startActivityForResult(i, REQUEST_CODE_FILTER);

        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CODE_FILTER:
                // A cancelled result or one without preferences leaves the current filters as they
                // are.
                if (resultCode == RESULT_OK && intent != null && intent.hasExtra("preferences")) {
                    filterPreferences = (FilterPreferencesPayload) intent.getSerializableExtra("preferences");

                    // Refetches from offset 0 and bypasses the cache, so the grid reflects the new
                    // filters.
                    fetchProducts(0, true);

                    // The user needs to be scrolled back to the top.
                    if (JTApp.IS_AT_LEAST_ICS) {
                        // On ICS and later the list animates back to the top over the short
                        // animation duration; older versions jump there with setSelection.
                        this.lstProducts.smoothScrollToPositionFromTop(
                            0,
                            0,
                            getResources().getInteger(R.integer.animation_duration_short));
                    } else {
                        this.lstProducts.setSelection(0);
                    }

                    Crouton.showText(this, R.string.products_filter_updated, CroutonHelper.STYLE_INFO);
                }
                break;

            default:

                // Do nothing
                break;
        }
    }

    // ==================================
    // = Subscribers
    // ==================================

    @Subscribe
    public void onShareLink(ShareLinkEvent event) {
        // Only request code 0 events, the code fetchLink uses, are handled; the event is cached
        // for the next invite tap.
        if (event.getRequestCode() == 0) {
            this.shareLinkEvent = event;

            String text = event.getText();

            ShareDialogFragment.newInstance(R.string.products_sale)
                .setLink(event.getUrl())
                .setShortMessage(text)
                .setEmailBody(text)
                .setEmailSubjust(getString(R.string.invite_email_subject))
                .show(getSupportFragmentManager(), SHARE_FRAGMENT);

            // onShareClick is inherited and runs after the dialog is shown.
            onShareClick();
        }
    }

    /**
     * Runs on every scroll. It first removes the footer whenever the flag says it is not showing.
     * Paging needs more items to exist, more than 10 rows in total, the end within 10 rows, no
     * fetch already in progress and a first visible row other than 0. Once it fires, it shows the
     * footer, which sets the in-progress flag, and fetches from the current item count.
     */
    private void footerScrollListener(int firstVisibleListItem, int visibleListItemCount,  int totalListItemCount, boolean overrideScroll){
        if(!this.isFooterShowing && getFooter() != null){
            setFooterVisibility(false);
        }

        if (hasMoreItems) {
           boolean isFooterVisible = false;

           if (totalListItemCount > AUTO_PAGINATE_LOOKAHEAD_ROWS) {
                isFooterVisible = (firstVisibleListItem + visibleListItemCount + AUTO_PAGINATE_LOOKAHEAD_ROWS) >= totalListItemCount;
            }

            if (isFooterVisible && !this.isFooterShowing && firstVisibleListItem != 0){
                this.setFooterVisibility(true);

                // The fetch offset is the adapter count times the column resource: an adapter
                // count of 20 with 3 columns requests items from 60 onward.
                int numGridItems = productsAdapter.getCount() * getResources().getInteger(R.integer.products_num_columns);

                fetchProducts(numGridItems, false);
            }
        }
    }

    /**
     * With data it shows the grid and title and hides both the empty and no-results views. Without
     * data it hides only the grid and title and leaves those two views as they were.
     */
    private void setGridVisibility(boolean visible) {
        View lstProducts = (View) findViewById(R.id.lstProducts);
        View title = (View) findViewById(R.id.viewTitle);
        View empty = findViewById(R.id.empty);
        View noResults = findViewById(R.id.no_results);

        if (visible) {
         lstProducts.setVisibility(View.VISIBLE);
         title.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            noResults.setVisibility(View.GONE);
        } else {
         lstProducts.setVisibility(View.GONE);
         title.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onProductsReceivedEvent(ProductsReceivedEvent event) {
        // The currency is stored before anything else, because onCreate builds the list only when
        // a currency is known.
        JTApp.setCurrency(event.getProductsResponse().currency);

        AnalyticsHelper.trackProductsListingView(this, getScreenType(), event.getProductsResponse().products);

        // The list is built or refreshed only when there is no adapter yet or it is empty; later
        // pages reach the grid through the loader.
        if (this.productsAdapter == null || this.productsAdapter.getCount() == 0) {
            initList();
        }

    }

    @Subscribe
    public void onSaleDetailsReceived(SaleDetailsReceivedEvent event) {
        SaleDetail saleDetails = event.getSaleDetails();
        TextView txtPrimary = (TextView) findViewById(R.id.txtPrimary);
        TextView txtSecondary = (TextView) findViewById(R.id.txtSecondary);

        // Details are applied only when they carry a name and match this screen's sale id;
        // anything else opens the sales list in the else branch.
        if (saleDetails != null && saleDetails.name != null && saleDetails.id == saleId) {
            primaryTitle = saleDetails.name;

            String primaryTitleCaps = StringHelper.toUpperCaseSafe(primaryTitle);
            // This local shadows the secondaryTitle field, so the new value reaches the header
            // view and the intent extra but not the field.
            String secondaryTitle = DateTimeHelper.getSaleEndIntervalString(saleDetails.endDate);

            if (txtPrimary != null) {
                txtPrimary.setText(primaryTitleCaps);
            }

            if (txtSecondary != null) {
                txtSecondary.setText(secondaryTitle);

                if (!showTimer) {
                    txtSecondary.setVisibility(View.GONE);
                }
            }

            // Store the received titles in the intent so they are available when the activity is recreated
            Intent intent = this.getIntent();

            if (intent != null) {
                intent.putExtra(KEY_PRIMARY_TITLE, primaryTitle);
                intent.putExtra(KEY_SECONDARY_TITLE, secondaryTitle);
            }

            // trackView is inherited and runs once the titles are in place.
            this.trackView();
        } else {
            // Sale details missing or for another sale: go back to the sales list
            Intent intent = new Intent(this, SalesActivity.class);
            // Starts the sales list without finishing this activity.
            intent.putExtra("look_around", true);
            intent.putExtra("IGNORE_DEEP_LINK", true); // Make sure we ignore the deep link when opening the sales list
            startActivity(intent);
        }
    }

    @Subscribe
    public void onNoDataFailure(NoDataFailureEvent event) {
        // Hides the spinner and shows the empty view in place of the list and the no-results view.
        setLoadingSpinnerVisible(false);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        findViewById(R.id.no_results).setVisibility(View.GONE);
        findViewById(R.id.lstProducts).setVisibility(View.GONE);
    }

    @Subscribe
    public void onFetchMoreItemsCompletedEvent(FetchMoreItemsCompletedEvent event) {
        // Either removes the footer or only clears the flag and leaves it attached; both reopen
        // paging for the next scroll.
        if (event.shouldHideListFooter()) {
            setFooterVisibility(false);
        }else{
            this.isFooterShowing = false;
        }
        hasMoreItems = event.hasMoreItems();
    }

    /**
     * Shows the no results view when the products fetch returned nothing.
     */
    @Subscribe
    public void onFetchProductsTaskReturnedNoResultsEvent(FetchProductsTaskReturnedNoResultsEvent event) {
        // Shows an error crouton, swaps in the no-results view and logs the search analytics event
        // and view.
        this.showErrorCrouton(this.getString(R.string.products_sale_no_result));
        setupNoResultsView();
        sendNoSearchResultsEvent();
    }

    /**
     * Chooses the message pair by priority: active filters first, then search (referrer 3, with
     * the query in the first line), then the sale text. It then shows the no-results view in place
     * of the empty view and the list.
     */
    private void setupNoResultsView() {
        String message1Text;
        String message2Text;

        if (filterPreferences.hasPreferences()) {
            message1Text = this.getString(R.string.products_filter_no_results);
            message2Text = this.getString(R.string.products_filter_please_refine);
        } else if (referrer == 3) { // search
            message1Text = this.getString(R.string.products_search_no_results, searchQuery);
            message2Text = this.getString(R.string.products_search_please_refine);
        } else {
            message1Text = this.getString(R.string.products_sale_no_result);
            message2Text = this.getString(R.string.products_sale_please_select);
        }

        if ((message1Text != null) && (message2Text != null)) {
            CustomTextView message1 = (CustomTextView) findViewById(R.id.message1);
            CustomTextView message2 = (CustomTextView) findViewById(R.id.message2);
            message1.setText(message1Text);
            message2.setText(message2Text);
        }

        findViewById(R.id.no_results).setVisibility(View.VISIBLE);
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.lstProducts).setVisibility(View.GONE);
    }

    /**
     * Adds or removes the single shared footer and records the state in isFooterShowing, which
     * footerScrollListener reads as its in-progress guard.
     */
    private void setFooterVisibility(boolean visible) {
        if (visible) {
            lstProducts.addFooterView(getFooter());
        } else {
            lstProducts.removeFooterView(getFooter());
        }
        isFooterShowing = visible;
    }

    // ==================================
    // = Private
    // ==================================

    /**
     * Returns the filter action button's icon for the action bar: a layer drawable with the result count
     * when filters are applied, otherwise the regular filter drawable.
     *
     * @return Drawable
     */
    private Drawable getFilterActionButtonIcon() {
        Resources res = this.getResources();

        // A count is drawn only when the payload has arrived and filters are active; otherwise a
        // single plain icon is returned.
        final boolean showCount = (filtersPayload != null) && filterPreferences.hasPreferences();

        // If there is a filters count draw a layer list
        Drawable[] layers = new Drawable[(showCount) ? 2 : 1];

        layers[0] = res.getDrawable((showCount) ? R.drawable.ic_filter_box : R.drawable.ic_filter);

        if (showCount) {
            int textXResId = R.dimen.products_grid_filter_items_count_x_0_plus;

            // Counts of 100 or more use a different x offset, so 250 uses the 100_plus dimension
            // and 99 the 0_plus one.
            if (filtersPayload.resultsCount >= 100) {
                textXResId = R.dimen.products_grid_filter_items_count_x_100_plus;
            }

            final int count = filtersPayload.resultsCount;
            final Paint paint = getTextPaintForFilterIcon();
            final int textX = (int) res.getDimension(textXResId);
            final int textY = (int) res.getDimension(R.dimen.products_grid_filter_items_count_y);

            layers[1] = new TextDrawable(String.valueOf(count), paint, textX, textY);
        }

        return new LayerDrawable(layers);
    }

    /**
     * Called only when a count is drawn, so filtersPayload is non-null here. It builds a centred,
     * anti-aliased white fill paint in the custom font.
     */
    private Paint getTextPaintForFilterIcon()  {
        Resources res = this.getResources();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        int textSizeResId = R.dimen.products_grid_filter_items_count_font_size_0_plus;

        // Counts of 1000 or more switch to the 1000_plus font size; 1200 uses it and 999 keeps the
        // default.
        if (filtersPayload.resultsCount >= 1000) {
            textSizeResId = R.dimen.products_grid_filter_items_count_font_size_1000_plus;
        }

        paint.setTextSize(res.getDimension(textSizeResId));

        paint.setColor(Color.WHITE);
        paint.setTypeface(CustomFontHelper.getFont(this, this.getString(R.string.font_fjalla_one)));

        return paint;
    }

    // ==================================
    // = Screen Name
    // ==================================

    @Override
    public String getScreenName() {
        // Returns null for any referrer outside 0 to 3, including -1 when the extra was missing.
        String screenName = null;

        switch (referrer) {
            case 0: // sale
                // Sale and shop names format the sale id and title; style uses the category id;
                // search takes no arguments.
                screenName = this.getString(R.string.screen_name_product_grid_sales, saleId, primaryTitle);
                break;

            case 1: // shop
                screenName = this.getString(R.string.screen_name_product_grid_shop, saleId, primaryTitle);
                break;

            case 2: // style
                screenName = this.getString(R.string.screen_name_product_grid_style, categoryId, primaryTitle);
                break;

            case 3: // search
                screenName = this.getString(R.string.screen_name_product_grid_search);
                break;

            default:
                break;
        }

        return screenName;
    }

    @Override
    public String getScreenType() {
        // Unknown referrers fall back to the sales type string.
        int screenTypeResId = R.string.custom_dimen_type_sales;

        switch (referrer) {
            case 0: // sale
                screenTypeResId = R.string.custom_dimen_type_sales;
                break;

            case 1: // shop
                screenTypeResId = R.string.custom_dimen_type_shops;
                break;

            case 2: // style
                screenTypeResId = R.string.custom_dimen_type_deparment;
                break;

            case 3: // search
                screenTypeResId = R.string.custom_dimen_type_search;
                break;

            default:
                break;
        }

        return this.getString(screenTypeResId);
    }

    /**
     * Sends the search-no-results event, with the query as its label, plus a separate screen view
     * for the no-results state.
     */
    private void sendNoSearchResultsEvent() {
        final String category = this.getString(R.string.event_search);
        final String action = this.getString(R.string.event_search_no_results);
        final String screenName = this.getString(R.string.screen_name_product_grid_search_no_results);

        // Overloading label with search query term.
        AnalyticsHelper.trackEvent(this, category, action, searchQuery, null);
        AnalyticsHelper.trackView(this, screenName, null);
    }

    // ==================================
    // = ProductSearchHelper.Host
    // ==================================

    @Override
    public ViewGroup getParentViewForSearchSuggestionsView() {
        // The search helper attaches its suggestions view inside the activity's root layout.
        return (ViewGroup) findViewById(R.id.activity_products);
    }

    /**
     * Receives the built filters payload and refreshes the filter action button.
     */
    @Subscribe
    public void onDeserializeFiltersTaskResult(BuildFiltersPayloadTask.Result event) {
        this.filtersPayload = event.payload;

        // Invalidating the menu reruns onCreateOptionsMenu, which enables the filter item and
        // draws the count icon.
        this.supportInvalidateOptionsMenu();
    }

    @Subscribe
    @DebugLog
    public void onUpdateUITitleEvent(UpdateUITitleEvent event) {
        // The spinner stays visible while products are still being saved.
        if (!event.isSavingProducts) {
            setLoadingSpinnerVisible(false);
        }
        // The upper-cased title also goes into the intent, so a recreation via onCreate picks it
        // up.
        this.primaryTitle = StringHelper.toUpperCaseSafe(event.newTitle);
        this.getIntent().putExtra(KEY_PRIMARY_TITLE, this.primaryTitle);
        ((TextView) this.headerView.findViewById(R.id.txtPrimary)).setText(this.primaryTitle);
    }

    // ==================================
    // = Loaders, Adapters
    // ==================================

    private final LoaderManager.LoaderCallbacks<Cursor> productsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The selection is built by concatenating a long into the SQL text with no selection
            // arguments. For example, sale id 57 gives "sale_id = 57".
            String select;

            // Order returned products by their display order at the sale level:
            String sortOrder = "sort_order" + " ASC";

            // Style (2) and search (3) select by category id, which for search is Long.MAX_VALUE;
            // every other referrer, including missing ones, selects by sale id.
            switch (referrer) {

                case 2: // style

                // Searching falls through to here:
                case 3: // search
                    select = "categories_id" + " = " + categoryId;
                    break;

                default:
                    select = "sale_id" + " = " + saleId;
                    break;
            }

            return new CursorLoader(
                ProductsActivity.this,
                ProductsProvider.Products.CONTENT_URI,
                ProductsProvider.Products.PROJECTION_PRODUCTS_GRID,
                select,
                null,
                sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // If the referrer isn't search or if we are doing search and it has products we can process the internal loader
            if ((referrer != 3 || !productSearchHelper.isSearchResultEmpty()) && productsAdapter != null) {
                // Skipped for an empty search result or before the adapter exists. Otherwise it
                // swaps in the cursor, shows the grid only if it has a first row, and starts the
                // filters loader, which initLoader reuses on later deliveries.
                productsAdapter.swapCursor(data);
                setGridVisibility(data.moveToFirst());

                getSupportLoaderManager().initLoader(LOADER_PRODUCTS_FILTERS, null, productsFiltersLoader);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Any exception from detaching the cursor, including a null adapter, is caught and
            // ignored.
            try {
                productsAdapter.swapCursor(null);
            }
            catch (Exception e){

            }
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> productsFiltersLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries the whole filters table; only the first row is read.
            return new CursorLoader(
                ProductsActivity.this,
                ProductsProvider.ProductsFilters.CONTENT_URI,
                null,
                null,
                null,
                null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor.moveToFirst()) {
                // The filters JSON and result count from the first row are parsed off the main
                // thread.
                final String filtersJson = cursor.getString(cursor.getColumnIndex("filters_json"));
                final int resultsCount = cursor.getInt(cursor.getColumnIndex("results_count"));

                // BuildFiltersPayloadTask.Result is the event type that
                // onDeserializeFiltersTaskResult receives to store the payload.
                new BuildFiltersPayloadTask(filtersJson, resultsCount).executeOnThreadPoolExecutor();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Do nothing
        }
    };

    @Override
    public BaseSalesFunnelActivity getBaseSalesFunnelActivity(){
        // Returns this activity itself as the funnel activity.
        return this;
    }
    /**
     * Returns the raw referrer, including -1 when the extra was missing.
     */
    public int getReferrer_2(){
        return referrer;
    }

    /**
     * Shows the spinner, then starts a task with the current sale, category, search query and
     * filters. numGridItems is the starting offset and FETCH_PRODUCTS_LIMIT the page size.
     */
    private void fetchProducts(int referrerOverride, int numGridItems, boolean ignoreCache) {
        setLoadingSpinnerVisible(true);

        new FetchProductsTask(referrerOverride, saleId, categoryId, searchQuery, numGridItems, FETCH_PRODUCTS_LIMIT, filterPreferences, ignoreCache).execute();

        // Clears the helper's no-results state before the new results arrive.
        productSearchHelper.resetSearchNoResultsState();
    }

    /**
     * Uses this screen's own referrer; onCreate's category deep link calls the three-argument form
     * with 2 instead.
     */
    private void fetchProducts(int numGridItems, boolean ignoreCache) {
        fetchProducts(this.referrer, numGridItems, ignoreCache);
    }

    private void fetchProductsTransient() {
        fetchProducts(REFERRER_DO_NOT_SAVE_CACHE, 0, true);
    }

}
