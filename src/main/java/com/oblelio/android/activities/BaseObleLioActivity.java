/*
 * The base activity every screen extends. It ties each screen's lifecycle to shared app services:
 * crash breadcrumbs, cache invalidation, analytics, screen-shot watching, and an event-bus adapter
 * that is active only between onResume and onPause. Screens that call the four-argument
 * setContentView with useDrawer true get a navigation drawer with an ad footer; without it, the
 * drawer fields stay null and every drawer step is skipped. A drawer tap runs through
 * DrawerItemClickListener, then selectNavDrawerItem (login gating), then
 * startActivityFromNavDrawer and updateNavDrawer. It also shows crouton messages, a tagged
 * progress-overlay fragment and the action-bar spinner.
 */
package com.oblelio.android.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.admin.AdminActivity;
import com.oblelio.android.api.ActionXApi;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.events.CartTimerExpiredEvent;
import com.oblelio.android.events.CroutonTappedEvent;
import com.oblelio.android.events.EventBusAdapter;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.fragments.ProgressFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AdvertListener;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CacheHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.GAHelper;
import com.oblelio.android.utils.GATracker;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.ScreenShotObserver;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.TypefaceSpan;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parent class for all ObleLio activities.
 */
@SuppressWarnings("deprecation")
public abstract class BaseObleLioActivity extends FragmentActivity {
    static final String TAG = BaseObleLioActivity.class.getSimpleName();

    /**
     * Tag under which showProgressOverlay adds the ProgressFragment; hideProgressOverlay and
     * isProgressOverlayVisible find it again by this tag.
     */
    private static final String TAG_PROGRESS_FRAGMENT = "progress_fragment";
    /**
     * Bundle key that carries the action-bar spinner state across recreation; onSaveInstanceState
     * writes it and onCreate reads it back.
     */
    private static final String KEY_LOADING_SPINNER_VISIBLE = "loading_spinner_visible";

    /**
     * Intent extra with a referrer string. onStart saves a non-empty value once and then removes
     * it from the intent.
     */
    public static final String KEY_GA_REFERRER = "ga_referrer";
    /**
     * Intent extra read by isTopLevel; when it is absent, the screen counts as top level.
     */
    public static final String IS_TOP_LEVEL = "isTopLevel";
    public static final String KEY_GENERIC_ALERT_MESSAGE = "generic_alert_message";

    /**
     * Screen ids double as drawer row positions. selectNavDrawerItem switches on the tapped row's
     * position, and updateNavDrawer checks the row and reads navDrawerLabels at that same index,
     * so label i must belong to screen i.
     */
    private static final int SCREEN_SALES = 0;
    private static final int SCREEN_INVITE = 1;
    private static final int SCREEN_ACCOUNT = 2;
    private static final int SCREEN_ORDER_HISTORY = 3;
    private static final int SCREEN_BILLING_INFO = 4;
    private static final int SCREEN_SHIPPING_INFO = 5;
    private static final int SCREEN_REDEEM = 6;
    private static final int SCREEN_APP_NOTIFICATIONS = 7;
    private static final int SCREEN_HELP = 8;
    private static final int SCREEN_SIGNUP_LOGIN = 9;
    /**
     * The admin label is appended after the label array's entries, so it sits at position 10 only
     * when R.array.nav_drawer_labels holds ten labels (indices 0 to 9).
     */
    private static final int SCREEN_ADMIN = 10;

    /**
     * Maps each activity class to its screen id. onCreate uses it for mScreenId, and onResume uses
     * it to highlight the current drawer row. Signup and Login share one id, so both highlight the
     * same row.
     */
    private static final HashMap<Class<?>, Integer> CLASS_NAME_TO_ID_MAP = new HashMap<>();

    /**
     * Screen ids that can be opened from the drawer while logged out; selectNavDrawerItem
     * redirects any other position to SCREEN_SIGNUP_LOGIN.
     */
    private static final Set<Integer> LOGIN_NOT_REQUIRED_SET;

    static {
        CLASS_NAME_TO_ID_MAP.put(SalesActivity.class, SCREEN_SALES);
        CLASS_NAME_TO_ID_MAP.put(InviteActivity.class, SCREEN_INVITE);
        CLASS_NAME_TO_ID_MAP.put(AccountActivity.class, SCREEN_ACCOUNT);
        CLASS_NAME_TO_ID_MAP.put(OrderHistoryActivity.class, SCREEN_ORDER_HISTORY);
        CLASS_NAME_TO_ID_MAP.put(BillingInfoActivity.class, SCREEN_BILLING_INFO);
        CLASS_NAME_TO_ID_MAP.put(ShippingInfoActivity.class, SCREEN_SHIPPING_INFO);
        CLASS_NAME_TO_ID_MAP.put(RedeemActivity.class, SCREEN_REDEEM);
        CLASS_NAME_TO_ID_MAP.put(AppNotificationsActivity.class, SCREEN_APP_NOTIFICATIONS);
        CLASS_NAME_TO_ID_MAP.put(HelpActivity.class, SCREEN_HELP);
        CLASS_NAME_TO_ID_MAP.put(SignupActivity.class, SCREEN_SIGNUP_LOGIN);
        CLASS_NAME_TO_ID_MAP.put(LoginActivity.class, SCREEN_SIGNUP_LOGIN);
        CLASS_NAME_TO_ID_MAP.put(AdminActivity.class, SCREEN_ADMIN);

        LOGIN_NOT_REQUIRED_SET = new HashSet<>();
        LOGIN_NOT_REQUIRED_SET.add(SCREEN_SALES);
        LOGIN_NOT_REQUIRED_SET.add(SCREEN_APP_NOTIFICATIONS);
        LOGIN_NOT_REQUIRED_SET.add(SCREEN_HELP);
        LOGIN_NOT_REQUIRED_SET.add(SCREEN_ADMIN);
    }

    /**
     * Stays null unless setupNavigationDrawer has run; every drawer-related method checks for null
     * before using it.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Non-null only on top-level drawer screens. It decides whether Home toggles the drawer or
     * acts as Back in onOptionsItemSelected, and whether updateNavDrawer does anything.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    /**
     * Ad shown with the drawer; onDestroy destroys it, clears its listener and drops the
     * reference.
     */
    private AdView adView;

    /**
     * Last title passed through setActionBarTitle; the drawer toggle puts it back when the drawer
     * closes.
     */
    private CharSequence mTitle;

    /**
     * Backing list of the drawer's ArrayAdapter. Changes made in onResume appear only after
     * notifyDataSetChanged is called on that adapter.
     */
    private ArrayList<String> navDrawerLabels;

    /**
     * Tracks the action-bar spinner; it changes only when an action bar exists.
     */
    private boolean isLoadingSpinnerVisible = false;

    /**
     * Registered in onResume and unregistered in onPause, so whatever it subscribes is active only
     * while this activity is resumed.
     */
    private EventBusAdapter eventBusAdapter;

    /**
     * Set from an intent extra. When true, both Back and Up go to SalesActivity with a cleared
     * task instead of just finishing.
     */
    protected boolean isLaunchedFromDeepLink = false;
    protected String deeplinkReferringURI;

    /**
     * Passed to AnalyticsHelper.onStart by trackView; a subclass must change it before onStart
     * runs for the change to take effect.
     */
    protected boolean shouldTrackView = true;

    /**
     * Screen id from CLASS_NAME_TO_ID_MAP, set in onCreate and overwritten by updateNavDrawer
     * whenever it checks a drawer row.
     */
    private int mScreenId = 0;

    private boolean isVisible = false;

    /**
     * Started with the screen name in onResume and stopped in onPause, so it runs only while the
     * screen is in the foreground.
     */
    private ScreenShotObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() means none of the setup below runs; Android then goes
        // straight to onDestroy, whose null checks cope with the unset ad and drawer fields.
        if(!isTaskRoot()){
            // Launched from the launcher while a task already exists - finish
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Overlay loading spinner image
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // A fresh start has no bundle, so the spinner starts hidden; after recreation it returns
        // to its saved state.
        setLoadingSpinnerVisible(savedInstanceState != null
                && savedInstanceState.getBoolean(KEY_LOADING_SPINNER_VISIBLE, false));

        eventBusAdapter = new EventBusAdapter(this);

        // Crittercism
        Crittercism.leaveBreadcrumb(getClass().getSimpleName());

        // Clear caches if necessary
        if (JTApp.getInstance().needCacheBust()) {
            Log.d(TAG, "App version, build, or locale has changed - clearing caches.");
            CacheHelper.invalidateAllCaches();
        }

        // Save app version/build/locale for comparison with next time the app is used
        JTApp.getInstance().saveAppInfo();

        // Screen ID of this activity
        Integer val = CLASS_NAME_TO_ID_MAP.get(this.getClass());
        // A subclass missing from the map gets 0, the same value as SCREEN_SALES.
        mScreenId = val == null ? 0 : val;

        // GA
        AnalyticsHelper.init(this);

        // Crouton info message if the activity is freshly created and have no network connectivity
        if (savedInstanceState == null && !isNetworkConnectedOrConnecting(this)) {
            showCrouton(R.string.api_offline, CroutonHelper.STYLE_INFO);
        }

        // Deep linking
        Intent intent = getIntent();
        // Missing extras leave isLaunchedFromDeepLink false and deeplinkReferringURI null.
        if (intent != null) {
            isLaunchedFromDeepLink = intent.getBooleanExtra("is_launched_from_deep_link", false);
            deeplinkReferringURI = intent.getStringExtra("deeplink_uri");
        }

        observer = new ScreenShotObserver();
    }

    @Override
    protected void onStart() {
        // Google Analytics referrer tracking
        Intent intent = getIntent();
        // The referrer is consumed only when it is non-empty; an empty value stays in the intent
        // but is ignored each time.
        if (intent != null && intent.hasExtra(KEY_GA_REFERRER)) {
            if (!StringHelper.isNullOrEmpty(intent.getStringExtra(KEY_GA_REFERRER))) {
                GAHelper.saveReferrerString(intent.getStringExtra(KEY_GA_REFERRER));
                // Remove referrer once it is recognized so that it is not used again
                intent.removeExtra(KEY_GA_REFERRER);
            }
        }

        // Tracks the screen view on every start, including returns from other screens, unless
        // shouldTrackView is false.
        trackView();

        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsHelper.onStop(this, getClass());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Employees switch on admin mode before the drawer labels are refreshed further down, so
        // the admin entry appears on this resume.
        if (User.getInstance().isEmployee()) {
            JTApp.getInstance().setAdminMode(true);
        }

        AnalyticsHelper.onResume(this);

        eventBusAdapter.register();

        if (User.getInstance().isEmployee()) {
            JTApp.getInstance().setAdminMode(true);
        }

        // A top-level screen must be listed in CLASS_NAME_TO_ID_MAP, because the looked-up Integer
        // is unboxed into updateNavDrawer's int parameter.
        if (mDrawerToggle != null) {
            // Update the drawer selection for this screen
            updateNavDrawer(CLASS_NAME_TO_ID_MAP.get(this.getClass()));
        }

        if (mDrawerList != null) {
            // Update admin nav entry and login/logout label
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) mDrawerList.getAdapter();
            if (adapter != null) {
                ListAdapter wrappedAdapter = adapter.getWrappedAdapter();
                if (wrappedAdapter != null) {
                    Log.d(TAG, "Getting admin mode - " + (JTApp.getInstance().isAdmin() ? "ON" : "OFF"));
                    if (JTApp.getInstance().isAdmin()) {
                        // The contains check stops repeated resumes from appending the admin label
                        // more than once.
                        if (!navDrawerLabels.contains(getString(R.string.admin_nav_title))) {
                            navDrawerLabels.add(getString(R.string.admin_nav_title));
                        }
                    } else {
                        navDrawerLabels.remove(getString(R.string.admin_nav_title));
                    }

                    // Index 9 is the SCREEN_SIGNUP_LOGIN row, labelled logout while logged in;
                    // selectNavDrawerItem logs the user out when that row is tapped. The list must
                    // hold at least ten labels, or set throws IndexOutOfBoundsException.
                    navDrawerLabels.set(9, User.getInstance().isLoggedIn() ? getString(R.string.nav_drawer_logout)
                            : getString(R.string.nav_drawer_login));
                    ((BaseAdapter) wrappedAdapter).notifyDataSetChanged();
                }
            }
        }

        // App-wide flag read by isVisible(); onPause clears it, so it reflects whichever subclass
        // instance was resumed most recently.
        JTApp.getInstance().isAppVisible = true;

        observer.start(getScreenName());
    }

    private int getNavDrawerPosFromBottom() {
        // Returns 2 when admin mode adds the extra admin row to the list, otherwise 1.
        return JTApp.getInstance().isAdmin() ? 2 : 1;
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBusAdapter.unregister();

        AnalyticsHelper.onPause(this);

        JTApp.getInstance().isAppVisible = false;

        observer.stopWatching();
    }

    @Override
    protected void onDestroy() {
        // Clearing the ad and drawer listeners drops their references to objects created by this
        // activity, including inner-class listeners that keep a reference to the activity.
        if (adView != null) {
            adView.destroy();
            adView.setAdListener(null);
            adView = null;
        }

        if (mDrawerList != null) {
            mDrawerList.setOnItemClickListener(null);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(null);
        }

        // Removes any croutons still queued or showing for this activity, so they do not outlive
        // it.
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep track of spinner overlay image visibility
        outState.putBoolean(KEY_LOADING_SPINNER_VISIBLE, isLoadingSpinnerVisible);
    }

    /**
     * Looks up a string resource named after this class's fully qualified name. getIdentifier
     * returns 0 when no such resource exists, and in that case the method returns null.
     */
    public String getScreenName() {
        // Use human readable name for localization
        String key = getClass().getName();
        String packageName = getPackageName();
        return getResources().getIdentifier(key, "string", packageName) != 0 ? getString(getResources().getIdentifier(key, "string", packageName)) : null;
    }

    protected void setScreenType() {
        // Sends getScreenType as a custom analytics dimension; with the default implementation
        // that value is null.
        GATracker.getInstance().setCustomDimension(GAHelper.CustomDimensions.DIMEN_SCREEN_TYPE, getScreenType());
    }

    public String getScreenType() {
        // Subclasses should override this if they want to send a screen type
        return null;
    }

    /**
     * Similar to setContentView(int), but allows specifying
     * whether to use the screen drawer or not.
     *
     * @param layoutResId int resource ID of the layout to inflate
     * @param useDrawer   flag to specify whether to use screen drawer or not
     * @param isTopLevel  flag to enable/disable the drawer toggle
     */
    protected void setContentView(int layoutResId, boolean useDrawer, boolean isTopLevel, Bundle savedInstanceState) {
        // With the drawer, the given layout is inflated into the content_view container of
        // view_nav_drawer (attached immediately) and then the drawer is built. Without it, the
        // drawer fields stay null and every drawer path is skipped.
        if (useDrawer) {
            // Inflate given layout
            super.setContentView(R.layout.view_nav_drawer);
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutResId, (ViewGroup) findViewById(R.id.content_view), true);

            // Setup our drawer
            setupNavigationDrawer(savedInstanceState, isTopLevel);
        } else {
            super.setContentView(layoutResId);
        }
    }

    @DebugLog
    protected void setupNavigationDrawer(Bundle savedInstanceState, boolean isTopLevel) {
        // Captures the activity title so the drawer toggle can restore it when the drawer closes.
        mTitle = getTitle();
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the admin
        // label is added to and removed from this list.
        navDrawerLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.nav_drawer_labels)));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Default listener that only refreshes the options menu; top-level screens replace it with
        // mDrawerToggle below.
        mDrawerLayout.setDrawerListener(new JTDrawerListener());

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set login analytics dimensions if user is logged in
        if (User.getInstance().isLoggedIn()) {
            AnalyticsHelper.setLoginDimens(this);
        }

        if (JTApp.getInstance().isAdmin()) {
            navDrawerLabels.add(getString(R.string.admin_nav_title));
        } else {
            navDrawerLabels.remove(getString(R.string.admin_nav_title));
        }

        // Set the adapter for the list view
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.item_nav_drawer, navDrawerLabels);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        View footer = getLayoutInflater().inflate(R.layout.view_ad_nav_drawer, null);
        // The footer is added before setAdapter, as older ListView versions require. It takes the
        // last position, which is why updateNavDrawer compares positions against getCount() - 1.
        mDrawerList.addFooterView(footer);
        // Set the list's click listener
        mDrawerList.setAdapter(listAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Load ad
        adView = (AdView) findViewById(R.id.nav_drawer_ad);
        // The ad listener is built with the SPLASH ad id and the drawer's ad view, then a default
        // ad request is loaded.
        adView.setAdListener(new AdvertListener(AdvertListener.AdId.SPLASH, adView));
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        // Make icon in app logo a back arrow
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Enables drawer icon/listener - Only enabled on specified screens
        if (isTopLevel) {
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                    R.string.drawer_open,  /* "open drawer" description */
                    R.string.drawer_close  /* "close drawer" description */
            ) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    // Restores the remembered title and re-runs onPrepareOptionsMenu so the hidden
                    // menu items come back.
                    setActionBarTitle(mTitle);
                    supportInvalidateOptionsMenu();
                }

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                @Override
                public void onDrawerOpened(View drawerView) {
                    // While the drawer is open, the logo replaces the title and menu items are
                    // hidden through onPrepareOptionsMenu.
                    showActionBarLogo();
                    supportInvalidateOptionsMenu();
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    public boolean isTopLevel() {
        // Defaults to true when the intent has no extras or lacks IS_TOP_LEVEL.
        boolean result = true;

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            result = intent.getExtras().getBoolean(IS_TOP_LEVEL, true);
        }

        return result;
    }

    @DebugLog
    protected void returnToSalesActivity() {
        // Show home screen
        hideProgressOverlay();

        // NEW_TASK plus CLEAR_TASK clears the whole task, including this activity, so
        // SalesActivity becomes the only screen in it; the overlay is hidden first so it does not
        // linger.
        Intent intent = new Intent(this, SalesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("look_around", true);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The toggle gets the first chance at the item; on top-level screens it consumes Home and
        // opens or closes the drawer. Without a toggle, Home behaves like Back: a deep-linked
        // screen resets to Sales, any other screen finishes. Every other item goes to super.
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
            if (mDrawerToggle == null && item.getItemId() == android.R.id.home) {
                if (isLaunchedFromDeepLink) {
                    returnToSalesActivity();
                } else {
                    // Custom back functionality if we don't have a drawer
                    // Don't finish() if we enter the app via a deep link
                    finish();
                }
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        if (menu != null && mDrawerLayout != null && mDrawerList != null) {
            boolean drawerOpen = isDrawerOpen();
            int numItems = menu.size();
            for (int i = 0; i < numItems; ++i) {
                MenuItem item = menu.getItem(i);
                item.setVisible(!drawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected boolean isDrawerOpen() {
        // Returns false on screens without a drawer.
        return mDrawerLayout != null ? mDrawerLayout.isDrawerOpen(mDrawerList) : false;
    }

    protected void launchSplashForResult(int requestCode, Bundle bundleExtras) {
        // Convenience overload that passes false for the token-expired flag.
        launchSplashForResult(requestCode, bundleExtras, false);
    }

    protected void launchSplashForResult(int requestCode, Bundle bundleExtras, boolean userTokenExpired) {
        // Send GA event for login prompt
        AnalyticsHelper.trackEvent(JTApp.getInstance(), getString(R.string.event_login),
                getString(R.string.event_login_action_prompt),
                AnalyticsHelper.getScreenName(this),
                null);

        Intent intent = new Intent(this, SplashActivity.class);
        // Caller extras are added last, so a bundle carrying request_code, user_token_expired or
        // go_straight_to_login overrides those values. A null bundle becomes an empty one.
        Intent intent2 = intent
                .putExtra("request_code", requestCode).
                        putExtra("user_token_expired", userTokenExpired).
                        putExtra("go_straight_to_login", true).
                        putExtras(bundleExtras != null ? bundleExtras : new Bundle());

        startActivityForResult(intent2, requestCode);
    }

    private void selectNavDrawerItem(int position) {

        User user = User.getInstance();
        boolean isLoggedIn = User.getInstance().isLoggedIn();

        // Get fresh login/signup screen if user is trying to access non-universal screen and is not logged in
        if (!isLoggedIn && !LOGIN_NOT_REQUIRED_SET.contains(position)) {
            position = SCREEN_SIGNUP_LOGIN;
        }

        // Launch activity corresponding to selected position
        switch (position) {
            case SCREEN_SALES:
                startActivityFromNavDrawer(SalesActivity.class);
                break;
            case SCREEN_INVITE:
                startActivityFromNavDrawer(InviteActivity.class);
                break;
            case SCREEN_ACCOUNT:
                startActivityFromNavDrawer(AccountActivity.class);
                break;
            case SCREEN_ORDER_HISTORY:
                startActivityFromNavDrawer(OrderHistoryActivity.class);
                break;
            case SCREEN_BILLING_INFO:
                startActivityFromNavDrawer(BillingInfoActivity.class);
                break;
            case SCREEN_SHIPPING_INFO:
                startActivityFromNavDrawer(ShippingInfoActivity.class);
                break;
            case SCREEN_REDEEM:
                startActivityFromNavDrawer(RedeemActivity.class);
                break;
            case SCREEN_APP_NOTIFICATIONS:
                startActivityFromNavDrawer(AppNotificationsActivity.class);
                break;
            case SCREEN_HELP:
                startActivityFromNavDrawer(HelpActivity.class);
                break;
            case SCREEN_SIGNUP_LOGIN:
                // Log user out if they tap this item
                if (isLoggedIn) {
                    user.logOut();
                }

                startActivityFromNavDrawer(SplashActivity.class);
                break;
            case SCREEN_ADMIN:
                startActivityFromNavDrawer(AdminActivity.class);
            default:
                break;
        }

        // Uses the possibly redirected position, so the highlighted row matches the screen
        // actually launched.
        updateNavDrawer(position);
    }

    private void updateNavDrawer(int position) {
        if (mDrawerToggle != null && mDrawerList != null) {
            // Highlight the selected item, update the title, and close the drawer
            if (position < mDrawerList.getCount() - 1) {
                mScreenId = position;
                mDrawerList.setItemChecked(position, true);
                if (position != SCREEN_SALES && position != SCREEN_SIGNUP_LOGIN) {
                    setActionBarTitle(navDrawerLabels.get(position));
                }
            }
            // The drawer closes even when the position is out of range.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    private void startActivityFromNavDrawer(Class<?> classToLaunch) {
        // Tapping the current screen's own entry does nothing.
        if (!this.getClass().equals(classToLaunch)) {
            boolean isComingFromSales = SalesActivity.class.equals(this.getClass());

            // Bring the sales screen to the front, then launch the selected screen on top of it
            Intent salesIntent = new Intent(this, SalesActivity.class);
            salesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(salesIntent);

            Intent jtIntent = new Intent(this, classToLaunch);
            jtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(jtIntent);

            // GA
            AnalyticsHelper.trackEvent(this,
                    getString(R.string.event_navdrawer),
                    AnalyticsHelper.getScreenName(classToLaunch),
                    null,
                    null);

            // Determine whether to animate entry or exit
            if (isComingFromSales) {
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_no_transition);
            } else {
                overridePendingTransition(R.anim.activity_no_transition, R.anim.activity_fade_out);
            }

            // Finish drawer entry activity if needed
            if (SplashActivity.class.equals(classToLaunch)) {
                finish();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // Utility methods to set the action bar title in the app font
    // --------------------------------------------------------------------------------
    protected void setActionBarTitle(int titleID) {
        setActionBarTitle(getString(titleID));
    }

    protected void setActionBarTitle(CharSequence title) {
        // The title is stored even when there is no action bar, so the toggle can still restore it
        // later.
        mTitle = title;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            SpannableString s = new SpannableString(title);
            // Applies the app font over the whole title through a span, from 0 to the title's
            // length.
            s.setSpan(new TypefaceSpan(this, getString(R.string.font_fjalla_one)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
    }

    protected void showActionBarLogo() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Logo instead of title; it is shown while the drawer is open, and setActionBarTitle
            // reverses it.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }
    //---------------------------------------------------------------------------------

    public boolean isLoadingSpinnerVisible() {
        return isLoadingSpinnerVisible;
    }

    public void setLoadingSpinnerVisible(ShowProgressSpinnerEvent event) {
        // Entry point for ShowProgressSpinnerEvent; it delegates to the boolean version.
        setLoadingSpinnerVisible(event.isShow());
    }

    public void setLoadingSpinnerVisible(boolean visible) {
        // Without an action bar neither the spinner nor the flag changes, so
        // isLoadingSpinnerVisible keeps its earlier value.
        if (getActionBar() != null) {
            setProgressBarIndeterminateVisibility(visible);
            isLoadingSpinnerVisible = visible;
        }
    }

    protected void startActivity(Class<?> classToLaunch) {
        // Shorthand for starting an activity by class with no extras or flags.
        Intent intent = new Intent(this, classToLaunch);
        startActivity(intent);
    }

    public void showCrouton(ShowCroutonEvent event) {
        // Entry point for ShowCroutonEvent; it forwards the message, style and request code.
        String message = event.getMessage();
        Style style = event.getStyle();
        int requestCode = event.getRequestCode();

        showCrouton(message, style, requestCode);
    }

    public void showCrouton(int messageID, Style style) {
        // -1 means no request code, so the crouton gets no click handler.
        showCrouton(getString(messageID), style, -1 /* noRequestCode */);
    }

    public void showCrouton(int messageID, Style style, int requestCode) {
        showCrouton(getString(messageID), style, requestCode);
    }

    public void showCrouton(String message, Style style) {
        showCrouton(message, style, -1 /* noRequestCode */);
    }

    public void showCrouton(String message, Style style, final int requestCode) {
        // Long error style
        if (style == CroutonHelper.STYLE_ERROR && !StringHelper.isNullOrEmpty(message) && message.length() > 100) {
            style = CroutonHelper.STYLE_ERROR_LONG;
        }

        // The message is upper-cased and set in the app font.
        Crouton crouton = Crouton.makeText(this, getTypefaceTextSpan(StringHelper.toUpperCaseSafe(message)), style);

        // A tap posts the request code on the bus, so whichever subscriber handles
        // CroutonTappedEvent can react to that specific message.
        if (requestCode != -1 /* noRequestCode */) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new CroutonTappedEvent(requestCode));
                }
            });
        }

        crouton.show();
    }

    private SpannableString getTypefaceTextSpan(String message) {
        // Uses the application context rather than this activity to build the typeface span.
        Context context = JTApp.getInstance();
        SpannableString result = new SpannableString(message);
        result.setSpan(new TypefaceSpan(context, context.getString(R.string.font_fjalla_one)), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public void showProgressOverlay(ShowProgressOverlayEvent event) {
        showProgressOverlay(event.getMessage());
    }

    public void showProgressOverlay(int messageResourceID) {
        showProgressOverlay(getString(messageResourceID));
    }

    public void showProgressOverlay(String message) {
        FragmentManager fm = getSupportFragmentManager();

        if (fm != null) {
            // Each call adds a new ProgressFragment over android.R.id.content under the shared
            // tag. A second show before a hide adds a second fragment, and each hide removes one.
            message = StringHelper.toUpperCaseSafe(message);
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.push_down_in, 0)
                    .add(android.R.id.content, ProgressFragment.newInstance(message), TAG_PROGRESS_FRAGMENT)
                    .commit();
        }
    }

    public void hideProgressOverlay() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(TAG_PROGRESS_FRAGMENT);
            if (fragment != null) {
                // Fragment may have changed - Get fresh handle
                FragmentManager freshFM = fragment.getFragmentManager();
                // If the fragment has no manager (for example, it is detached), nothing is
                // removed.
                if (freshFM != null) {
                    freshFM.beginTransaction()
                            .setCustomAnimations(0, R.anim.push_up_out)
                            .remove(fragment)
                            .commit();
                }
            }
        }
    }

    protected boolean isProgressOverlayVisible() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(TAG_PROGRESS_FRAGMENT);
            // True only when the tagged fragment exists and is currently visible.
            return (fragment != null && fragment.isVisible());
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // A deep-linked screen goes back to Sales even when the overlay is showing, because
        // returnToSalesActivity hides the overlay first. Otherwise Back first dismisses a visible
        // overlay and stays on the screen.
        if (isLaunchedFromDeepLink) {
            returnToSalesActivity();
        } else if (isProgressOverlayVisible()) {
            // Hide spinner overlay if it's visible
            hideProgressOverlay();
        } else {
            super.onBackPressed();
        }
    }

    public void handleUserTokenExpired() {
        // Skipped on the splash, signup and login screens themselves; on any other screen the
        // splash opens for result with the token-expired flag set.
        if (!(this instanceof SplashActivity)
                && !(this instanceof SignupActivity)
                && !(this instanceof LoginActivity)) {
            // Show login prompt
            launchSplashForResult(1109, null, true);
            // Send GA event for login prompt
            AnalyticsHelper.trackEvent(JTApp.getInstance(),
                    getString(R.string.event_login),
                    getString(R.string.event_login_action_prompt),
                    AnalyticsHelper.getScreenName(this),
                    null);
        }
    }

    public void onCartTimerExpired(CartTimerExpiredEvent event) {
        showCrouton(R.string.cart_timer_expired, CroutonHelper.STYLE_ERROR);
        // Re-runs onPrepareOptionsMenu so subclasses can update cart-related menu items after
        // expiry.
        supportInvalidateOptionsMenu();
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view in the window
        // has focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void hideActionBarShadow() {
        View shadow = findViewById(R.id.actionbar_shadow);
        // Does nothing when the layout has no action-bar shadow view.
        if (shadow != null) {
            shadow.setVisibility(View.GONE);
        }
    }

    public boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network (nothing connected) returns false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * @return ObleLioApi instance
     */
    public ObleLioApi getApi() {
        return JTApp.getInstance().getObleLioApi();
    }

    /**
     * @return ObleLioSecureApi instance
     */
    public ObleLioSecureApi getSecureApi() {
        return JTApp.getInstance().getObleLioSecureApi();
    }

    /**
     * @return ActionXApi instance
     */
    public ActionXApi getActionXApi() {
        return JTApp.getInstance().getActionXApi();
    }

    protected void toggleGoogleWalletBranding(Intent intent, boolean goingToCheckout) {
        // Branding shows only when heading to checkout with a non-null intent that is not flagged
        // as a wallet checkout. For example, goingToCheckout true with IS_GOOGLE_WALLET_CHECKOUT
        // true hides the button. The method does nothing when the layout lacks the button.
        boolean showGWBranding = goingToCheckout && intent != null
                && !intent.getBooleanExtra("IS_GOOGLE_WALLET_CHECKOUT", false);

        ImageButton imageBtn = (ImageButton) findViewById(R.id.button_buy_with_google_top);
        if (imageBtn != null) {
            if (showGWBranding) {
                findViewById(R.id.button_buy_with_google_top).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.button_buy_with_google_top).setVisibility(View.GONE);
            }
        }
    }

    protected boolean toggleAllGoogleWalletBranding() {
        // Returns true when the locale is outside the supported country codes and both wallet
        // buttons are hidden; otherwise it returns false and leaves their visibility untouched.
        boolean isHidden = !BaseGoogleWalletActivity.VALID_GW_COUNTRY_CODES.contains(JTApp.getInstance().getFakeLocale());

        // Hide all checkout branding if we need to
        if (!BaseGoogleWalletActivity.VALID_GW_COUNTRY_CODES.contains(JTApp.getInstance().getFakeLocale())) {
            List<View> gwViews = new ArrayList<>();
            gwViews.add(findViewById(R.id.button_buy_with_google_bottom));
            gwViews.add(findViewById(R.id.button_buy_with_google_top));

            for (View view : gwViews) {
                // A layout may contain only one of the two buttons; a missing one is null, and the
                // exception from calling it is swallowed so the other button is still hidden.
                try {
                    view.setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            }
        }

        return isHidden;
    }

    @SuppressWarnings(value = "deprecation")
    private int getScreenWidthDP() {
        // Reads widthPixels from the current display metrics.
        return getResources().getDisplayMetrics().widthPixels;
    }

    protected void limitViewWidth(int resId, int maxWidthDP) {

        // Set max width on tablets
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            View v = findViewById(resId);
            v.getLayoutParams().width = maxWidthDP;
        }
    }

    protected void limitViewWidth(int resId) {
        // Two-thirds of the display width; for example, 1200 becomes Math.round(800.0), which is
        // 800.
        int width = (int) Math.round(getScreenWidthDP() / 1.5); // Custom view width for non phones
        limitViewWidth(resId, width);
    }

    protected void onBuyWithGoogleClick(Context context) {
        // Opens the cart with a flag asking it to start the wallet flow, clears screens above the
        // cart, and finishes this screen.
        Intent intent = new Intent(context, CartActivity.class)
                .putExtra("init_google_wallet_from_other_view", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    protected void onConnectWithGoogleClicked() {
        // The account chooser opens only when the play-services check passes.
        if (GooglePlusHelper.checkPlayServices(this)) {
            GooglePlusHelper.chooseGoogleAccount(this);
        }
    }

    protected boolean isPortrait() {
        // Read from a boolean resource, so its value follows the resource qualifiers in effect.
        return getResources().getBoolean(R.bool.is_portrait);
    }

    protected void showErrorCrouton(String message) {
        // Posts to the bus instead of calling showCrouton directly, so the message appears only if
        // a registered subscriber handles ShowCroutonEvent.
        BusProvider.getInstance().post(new ShowCroutonEvent(message, CroutonHelper.STYLE_ERROR));
    }

    protected void showErrorCrouton(int messageID) {
        showErrorCrouton(getString(messageID));
    }

    protected boolean isVisible() {
        // Returns the app-wide flag set by any resumed BaseObleLioActivity, not this instance's
        // own state.
        return JTApp.getInstance().isAppVisible;
    }

    protected void trackView() {
        // Tell GA to track this screen view if shouldTrackView flag is true
        AnalyticsHelper.onStart(this, getClass(), getScreenName(), getScreenType(), shouldTrackView);
    }

    /**
     * Default drawer listener: opening or closing only re-runs onPrepareOptionsMenu. It is used on
     * non-top-level screens and is reinstalled after each drawer selection.
     */
    class JTDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawer, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawer) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawer) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * Handles drawer row taps by delaying the launch until the drawer has almost finished closing.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Since the close animation takes a while to complete, selecting the item as soon
            // as the user presses the drawer option would make the user endure the drawer
            // sliding out. So we wait until the drawer is nearly closed, and then update the content.
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                // Launch threshold as a fraction of the drawer's open width. For example, slide
                // offsets 0.8, 0.4 and then 0.09 trigger the launch at 0.09.
                static final float START_LAUNCH = 0.1f;
                // Ensures the selection fires only once, even if more slide callbacks below the
                // threshold arrive.
                boolean hasSelectedItem = false;

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerSlide(View drawer, float slideOffset) {
                    if (slideOffset < START_LAUNCH && !hasSelectedItem) {
                        hasSelectedItem = true;
                        // Select the correct activity to load.
                        selectNavDrawerItem(position);
                        //Reset the listener
                        mDrawerLayout.setDrawerListener(new JTDrawerListener());
                    }
                }

                @Override
                public void onDrawerOpened(View drawer) {
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawer) {

                    supportInvalidateOptionsMenu();
                }

            });

            // Closing the drawer produces the slide callbacks the one-shot listener waits for;
            // without this call, no launch would happen.
            mDrawerLayout.closeDrawer(mDrawerList);

        }
    }
}
