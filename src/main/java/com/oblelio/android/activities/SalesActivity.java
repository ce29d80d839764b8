/*
 * Hosts the main shopping screen: a ViewPager of three tabs, two sales lists and a categories
 * list. It shows them with a sliding tab strip in portrait and action bar tabs in landscape, and
 * listens to both sides to keep them in sync and to log a screen view per page. On creation and on
 * each resume it checks the intent for a deep link and launches its target, flagging the intent so
 * the same link is not launched twice. onResume registers with the Otto bus and starts the sales,
 * categories and user info fetches unless the activity was just recreated; bus subscribers react
 * to missing data, new sales and sale taps.
 */
package com.oblelio.android.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.LaunchProductsGridEvent;
import com.oblelio.android.events.NewSalesEvent;
import com.oblelio.android.events.NoDataFailureEvent;
import com.oblelio.android.fragments.BaseAdViewFragment;
import com.oblelio.android.fragments.CategoriesFragment;
import com.oblelio.android.fragments.SalesFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.FetchCategoriesTask;
import com.oblelio.android.tasks.FetchSalesTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CrittercismHelper;
import com.oblelio.android.utils.CustomFontHelper;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.ProductSearchHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.ScreenSizeHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.XtifyHelper;
import com.squareup.otto.Subscribe;

import net.hockeyapp.android.UpdateManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity hosting the main screen (Sales tab) in the app.
 */
public class SalesActivity extends BaseSalesFunnelActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener, ProductSearchHelper.Host {

    static final String TAG = SalesActivity.class.getSimpleName();

    /**
     * Pager positions of the three tabs; SalesPagerAdapter.getItem maps each to its fragment.
     */
    public static final int TAB_TODAYS_SALES = 0;
    public static final int TAB_SEASONAL_SHOPS = 1;
    public static final int TAB_SHOP_BY_STYLE = 2;

    /**
     * Boolean intent extra that makes launchScreenFromIntentIfNecessary skip the intent; it is set
     * on the intent once its link has been launched.
     */
    public static final String EXTRA_IGNORE_DEEP_LINK = "IGNORE_DEEP_LINK";

    private XtifyHelper deepLinkHelper;

    private final ProductSearchHelper productSearchHelper = new ProductSearchHelper(this);

    private ViewPager viewPager;

    /**
     * True for the first resume after recreation from saved state, so that resume skips
     * refetching; onResume then resets it.
     */
    private boolean isRotating = false;

    /**
     * Only in landscape does onPageSelected push the page back into the action bar tab selection.
     */
    private boolean isLandscape = false;
    /**
     * Analytics screen names indexed by pager position.
     */
    private String[] screenNames;

    private Integer smallestWidthDp = null;

    /**
     * Set only in portrait, when the tab stub is inflated.
     */
    PagerSlidingTabStrip tabs;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_offerings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Crash reporting and analytics start before any deep link or splash redirect, so they run
        // even when this activity hands off at once.
        CrittercismHelper.init(getApplicationContext());
        checkForHockeyAppUpdates(savedInstanceState);
        AnalyticsHelper.trackAppOpenedOrActivated();

        // launch any screen from a deep linked intent
        if (launchScreenFromIntentIfNecessary(getIntent())) {
            overridePendingTransition(0, 0); // no transition animation

            // should track actual deep link target
            shouldTrackView = shouldTrackScreenView();
        } else {
            // Without a deep link, a logged-out user who is not looking around is sent to the
            // splash screen and this activity finishes.
            showSplashIfNecessary();
        }

        // the activity may already be finishing at this point
        if (!isFinishing()) {
            // The layout is built only when not finishing, so the pager and screenNames stay unset
            // after a redirect.
            setContentView(R.layout.activity_sales, true, true, savedInstanceState);
            // The pager is created first because the portrait tab strip binds to it.
            setupViewPager();
            if (getResources().getBoolean(R.bool.is_portrait)) {
                setupViewPagerTabs();
                hideActionBarShadow();
            }
            else { // isLandscape
                setupActionBarTabs();
                hideViewPagerTabsShadow();
                //If we are not using a tablet hide the search icon in the ActionBar
                if (!ScreenSizeHelper.isTablet(this)) {
                    productSearchHelper.setShowSearchAsActionButtonInLandscape(false);
                }
            }

            // Any saved state means a recreation such as a rotation; see onResume.
            isRotating = savedInstanceState != null;
            isLandscape = getResources().getBoolean(R.bool.is_landscape);
            screenNames = getResources().getStringArray(R.array.screen_name_sales_array);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Only stores the intent; the deep link check at the end of onResume acts on it.
        setIntent(newIntent);
    }

    private boolean launchScreenFromIntentIfNecessary(Intent intent) {

        boolean shouldIgnoreIntent = intent.getBooleanExtra(EXTRA_IGNORE_DEEP_LINK, false);

        if (shouldIgnoreIntent) {
            Log.w(TAG, "Manually ignoring deep link (b/c of EXTRA_IGNORE_DEEP_LINK flag)");
        }

        boolean launched = false;
        // Example: an intent whose data URI XtifyHelper accepts launches the target, gets the
        // ignore flag and returns true; calling again with the same intent logs the flag and
        // returns false.
        if (intent != null && !shouldIgnoreIntent) {
            String strUri = intent.getDataString();
            deepLinkHelper = new XtifyHelper(strUri);
            if (deepLinkHelper.isValidURI()) {
                deepLinkHelper.launchIntent();
                intent.putExtra(EXTRA_IGNORE_DEEP_LINK, true);
                launched = true;
            }
            else {
                Log.d(TAG, "deeplink Invalid URI format: " + strUri);
            }
        }
        return launched;
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            SalesPagerAdapter pagerAdapter = new SalesPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
        }
    }

    private void setupViewPagerTabs() {
        ViewStub stubTabs = (ViewStub) findViewById(R.id.stub_sales_tabs_port);
        // inflate and wire up pager tabs
        stubTabs.inflate();
        tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_sliding_tab_strip);
        tabs.setViewPager(viewPager);
        tabs.setTypeface(CustomFontHelper.getFont(this, getString(R.string.font_fjalla_one)), 0);
        tabs.setTextSize(ImageHelper.spToPixels(this, getResources().getInteger(R.integer.tab_title_font_size_sp)));
        tabs.setTextColor(getResources().getColor(R.color.jt_black));
        // The strip installs its own listener on the pager in setViewPager, so the activity
        // registers through the strip to keep getting page callbacks.
        tabs.setOnPageChangeListener(this);
    }

    private void hideViewPagerTabsShadow() {
        View shadow = findViewById(R.id.tabs_shadow);
        if (shadow != null) {
            shadow.setVisibility(View.GONE);
        }
    }

    private void setupActionBarTabs() {
        ActionBar actionBar = getActionBar();

        // set tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        String[] tabTitles = getTabTitles();
        // Each tab reports selection to onTabSelected, which moves the pager.
        for (int i = 0; i < tabTitles.length; i++) {
            // add a tab per title
            actionBar.addTab(actionBar.newTab()
                            .setText(tabTitles[i])
                            .setTabListener(this)
            );
        }

        // inflate and set a custom title view for each tab
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each tab's text is copied into its own view_tab_title view, so the tabs use that
        // layout's styling.
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            View customView = inflater.inflate(R.layout.view_tab_title, null);
            TextView titleTV = (TextView) customView.findViewById(R.id.title);
            titleTV.setText(actionBar.getTabAt(i).getText());
            actionBar.getTabAt(i).setCustomView(customView);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_sales, menu);

        MenuItem cartButton = menu.findItem(R.id.actionbar_cart);
        // Never show the cart as an action on landscape phones
        if (getResources().getBoolean(R.bool.is_landscape) && !ScreenSizeHelper.isTablet(this)) {
            cartButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // The icon is set on each menu creation; onResume invalidates the menu so it is refreshed.
        cartButton.setIcon(getCartActionBarIcon());
        productSearchHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        // The search helper gets the first chance at every item; only items it leaves unhandled
        // reach the cart check and then the base class.
        if (productSearchHelper.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (item.getItemId()) {
                case R.id.actionbar_cart:
                    onActionCartClick();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        productSearchHelper.onResume();

        // Registering before the fetches start means bus events arriving after them find this
        // subscriber; onPause unregisters.
        BusProvider.getInstance().register(this);

        checkForHockeyAppCrashes();

        // Makes onCreateOptionsMenu run again, refreshing the cart icon.
        supportInvalidateOptionsMenu();

        // only fetch data if this isn't a rotation
        if (!isRotating) {
            new FetchSalesTask().execute();
            new FetchCategoriesTask().execute();

            // Fetch updated user info in the background, if necessary
            if (!User.getInstance().isUserInfoFresh()) {
                fetchUserInfo();
            }
        }

        // Cleared after the first resume so every later resume fetches again.
        isRotating = false;

        // in case we received an intent that should launch a different screen w/out finishing
        if (launchScreenFromIntentIfNecessary(getIntent())) {
            overridePendingTransition(0, 0); // no transition animation

            // should track actual deep link target
            shouldTrackView = shouldTrackScreenView();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        productSearchHelper.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        unregisterHockeyAppUpdateManager();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start; the deep link branch in onResume may set it again from
        // shouldTrackScreenView.
        shouldTrackView = true;
    }


    /**
     * Shows the splash screen and finishes this activity if the user is not
     * logged in and the intent did not ask to "look around".
     */
    private void showSplashIfNecessary() {
        boolean lookAround = false;
        Intent intent = getIntent();
        if (intent != null) {
            lookAround = intent.getBooleanExtra("look_around", false);
        }

        if (!lookAround) {
            User user = User.getInstance();
            if (!user.isLoggedIn()) {
                // finish() here makes isFinishing() true, so onCreate skips building the layout.
                startActivity(SplashActivity.class);
                finish();
            }
        }
    }

    private String[] getTabTitles() {
        // Example: a smallest width of 320dp picks the short titles, 360dp the full ones.
        int arrayId = ScreenSizeHelper.getSmallestDpDimension(this) <= 320
                ? R.array.sales_tab_titles_short
                : R.array.sales_tab_titles;
        return getResources().getStringArray(arrayId);
    }

    private void checkForHockeyAppUpdates(Bundle savedInstanceState) {
    }

    private void checkForHockeyAppCrashes() {
    }

    private void unregisterHockeyAppUpdateManager() {
        UpdateManager.unregister();
    }

    /* ActionBar + ViewPager Overrides */

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Keeps the pager in step with action bar tab taps in landscape.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only landscape uses action bar tabs; in portrait the strip follows the pager on its own.
        if (isLandscape) {
            getActionBar().setSelectedNavigationItem(position);
        }
        // Track subtab SalesFragments
        AnalyticsHelper.trackView(this, screenNames[position], getScreenType());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /* Bus Subscribers */

    /**
     * Event received when there is no data available.
     */
    @Subscribe
    public void onNoDataFailure(NoDataFailureEvent event) {
        setLoadingSpinnerVisible(false);
        // Shows the empty view in place of both grids; each lookup is null-checked because a grid
        // may not be in the view hierarchy.
        View empty = findViewById(R.id.empty);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
        View sales = findViewById(R.id.gridSales);
        if (sales != null) {
            sales.setVisibility(View.GONE);
        }
        View categories = findViewById(R.id.gridCategories);
        if (categories != null) {
            categories.setVisibility(View.GONE);
        }
    }

    // Fetches user information in the background.
    private void fetchUserInfo() {
        final User user = User.getInstance();
        // Nothing is requested for a logged-out user.
        if (user.isLoggedIn()) {
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().getUserInfo(user.getUserAccessToken(), new ApiCallback<UserInfoResponse>() {
                        @Override
                        public void onSuccess(UserInfoResponse response, Response r) {
                            // Update/save user info
                            User user = User.getInstance();

                            // The singleton is updated from the response and then persisted.
                            user.initFromUserInfo(response.user);
                            user.save();
                        }

                        @Override
                        public void onFailure(UserInfoResponse response, RetrofitError e) {
                            showErrorCrouton(response);
                        }

                        @Override
                        protected boolean shouldDismissProgressIndicatorOnSuccess() {
                            return false;
                        }
                    });
                }
            });
        }
    }


    /**
     * Called when new sales are available
     */
    @Subscribe
    public void onNewSalesAvailable(NewSalesEvent event) {
        // Refetches sales whenever the bus reports new ones while this activity is registered.
        new FetchSalesTask().execute();
    }

    @Subscribe
    public void onSaleSelected(LaunchProductsGridEvent event) {
        // Opens the product grid for the tapped sale with filters cleared.
        startActivity(new Intent(this, ProductsActivity.class)
                .putExtra("clear_filters", true)
                .putExtra("referrer", 0)
                .putExtra("sale_id", event.getSaleId()));
    }

    public String getSearchQuery() {
        // Exposes the helper's last executed search query.
        return productSearchHelper.getExecutedSearchQuery();
    }

    /**
     * This method checks the deep link URI to see if it points to the sales screen.
     *
     * @return true if the deep link URI contains the sales URI, false otherwise.
     */
    private boolean shouldTrackScreenView() {
        String salesUri = "oblelio://sales/";
        String deepLinkUri = getIntent().getDataString();
        return (!StringHelper.isNullOrEmpty(deepLinkUri) && deepLinkUri.contains(salesUri));
    }

    /* Overrides from ProductSearchHelper.Host */

    @Override
    public ViewGroup getParentViewForSearchSuggestionsView() {
        // Search suggestions are attached to the activity's root layout.
        return (ViewGroup) findViewById(R.id.activity_sales_root);
    }

    /* Overrides from ProductSearchHelper.Host */

    @Override
    public BaseSalesFunnelActivity getBaseSalesFunnelActivity() {
        return this;
    }

    @Override
    public String getScreenName() {
        // Positions outside the checked range fall back to the first screen name.
        int pagerPosition = viewPager.getCurrentItem();
        if (pagerPosition < 0 || pagerPosition > screenNames.length) {
            pagerPosition = 0;
        }
        return screenNames[pagerPosition];
    }

    /* ViewPager Adapter */

    private class SalesPagerAdapter extends FragmentPagerAdapter {

        public SalesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment yet for the position;
            // any position other than the three tab constants yields null.
            BaseAdViewFragment fragment = null;
            switch(position) {
                case TAB_TODAYS_SALES:
                    fragment = SalesFragment.newInstance(TAB_TODAYS_SALES);
                    break;
                case TAB_SEASONAL_SHOPS:
                    fragment = SalesFragment.newInstance(TAB_SEASONAL_SHOPS);
                    break;
                case TAB_SHOP_BY_STYLE:
                    fragment = CategoriesFragment.newInstance(TAB_SHOP_BY_STYLE, categoryId);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count comes from the full title array whichever title set getTabTitles picks, so
            // getPageTitle relies on both arrays having the same length.
            return getResources().getStringArray(R.array.sales_tab_titles).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] tabTitles = getTabTitles();
            return tabTitles[position];
        }
    }
}
