package com.oblelio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.activities.BillingDetailActivity;
import com.oblelio.android.activities.BillingInfoActivity;
import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.HelpActivity;
import com.oblelio.android.activities.HtmlActivity;
import com.oblelio.android.activities.OrderHistoryActivity;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.activities.ProductImageViewerActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.RedeemActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.ShippingDetailActivity;
import com.oblelio.android.activities.ShippingInfoActivity;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.model.User;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Helper class to simplify Google Analytics tracking. */
public final class GAHelper {
    /**
     * Preferences key holding the first-open time in epoch milliseconds. A missing key reads back
     * as 0, which means it was never recorded.
     */
    public static final String FIRST_OPENNED = "firstOpenned";

    /** Preferences key under which the install referrer is stored. */
    public static final String REFERRER = "referrer";

    public static final String IS_TOP_LEVEL = "isTopLevel";

    final static String TAG = GAHelper.class.getSimpleName();

    /**
     * If any activity needs to be not automatically tracked, add it to this
     * set.
     */
    private static final Set<Class<?>> GA_DONT_AUTO_TRACK = new HashSet<Class<?>>();

    /** Indicates whether the firstOpenDate has been set yet for this session. */
    private static boolean firstOpenCalled = false;

    // Custom dimension ids
    public static final int DIMEN_SCREEN_TYPE = 1;

    /**
     * Each integer id equals the ordinal of the CustomDimensions constant with the same name
     * (DIMEN_LOGGED_IN is ordinal 2), so both forms address the same dimension slot.
     */
    public static final int DIMEN_LOGGED_IN = 2;

    public static final int DIMEN_LOCALE = 3;

    public static final int DIMEN_MEMBER_ID = 6;

    public static final int DIMEN_SIGNUP_DATE = 7;

    public static final int DIMEN_FIRST_OPEN_DATE = 8;

    public static final int DIMEN_SOURCE_ID = 9;

    public static final int DIMEN_PUSH_NOTIFICATIONS = 10;

    // Campaign identifiers
    private static final String MEDIUM = "medium";

    private static final String SOURCE = "source";

    private static final String TERM = "term";

    private static final String CONTENT = "content";

    private static final String CAMPAIGN = "campaign";

    // Previously logged values for custom dimension setter methods. Don't
    // resend
    // to GA unless it has changed.
    private static String referrer = null;

    /**
     * Last member id sent. It starts at 0, so a uid of 0 is not sent until some other uid has been
     * sent first.
     */
    private static long memberId = 0;

    private static String loggedInWith = null;

    /**
     * Set once a non-null source is found and never reset, so the source dimension is sent at most
     * once per process.
     */
    private static String source = null;

    // Custom Dimensions for GA
    public enum CustomDimensions {
        /** No custom dimension required. */
        DIMEN_NONE,
        /** Screen Type. */
        DIMEN_SCREEN_TYPE,
        /** Logged in: the method the user logged in with. */
        DIMEN_LOGGED_IN,
        /** Locale. */
        DIMEN_LOCALE,
        /** Screen ID. */
        DIMEN_SCREEN_ID,
        /**
         * Holds ordinal 5 so that DIMEN_MEMBER_ID stays at ordinal 6. Ordinals are sent as the
         * dimension index, so inserting, removing or reordering constants moves every later
         * dimension to a different slot.
         */
        DIMEN_5,
        /** Member ID: Unique identifier of the user */
        DIMEN_MEMBER_ID,
        /** Signup date: Format "yyyy-MM-dd" */
        DIMEN_SIGNUP_DATE,
        /** First open date: Format "yyyy-MM-dd" */
        DIMEN_FIRST_OPEN_DATE,
        /** Source ID: From the `source` referrer parameter. */
        DIMEN_SOURCE_ID,
        /**
         * Push Notifications: on/off depending on whether user has enabled
         * push notifications.
         */
        DIMEN_PUSH_NOTIFICATIONS,
        /**
         * Fillers holding ordinals 11 to 13 so that DIMEN_BUYER_STATUS lands on index 14.
         */
        DIMEN_11,
        DIMEN_12,
        DIMEN_13,
        DIMEN_BUYER_STATUS
    }

    static {
        // Use a static initializer to define which classes should not be
        // auto-tracked
        GA_DONT_AUTO_TRACK.add(SalesActivity.class);
        // Matching is by exact class, so a subclass of a listed activity is still auto-tracked.
        // The set is filled only here and only read afterwards.
        GA_DONT_AUTO_TRACK.add(ProductsActivity.class);
        GA_DONT_AUTO_TRACK.add(ProductDetailActivity.class);
        GA_DONT_AUTO_TRACK.add(ProductImageViewerActivity.class);
        GA_DONT_AUTO_TRACK.add(ShippingInfoActivity.class);
        GA_DONT_AUTO_TRACK.add(ShippingDetailActivity.class);
        GA_DONT_AUTO_TRACK.add(BillingInfoActivity.class);
        GA_DONT_AUTO_TRACK.add(BillingDetailActivity.class);
        GA_DONT_AUTO_TRACK.add(OrderHistoryActivity.class);
        GA_DONT_AUTO_TRACK.add(CartActivity.class);
        GA_DONT_AUTO_TRACK.add(RedeemActivity.class);
        GA_DONT_AUTO_TRACK.add(HelpActivity.class);
        GA_DONT_AUTO_TRACK.add(HtmlActivity.class);
    }

    private GAHelper()
    {
    }

    /**
     * Initialise the GA library and get it's tracker.
     * 
     * @param context Any valid context.
     */
    public static void init(Context context)
    {
        // The tracker is created as a side effect and the returned instance is dropped.
        getAppTracker(context);
    }

    /**
     * Get the app tracker from the shared GATracker instance.
     * 
     * @param context
     * @return
     */
    public static Tracker getAppTracker(Context context)
    {
        return GATracker.getInstance().getTracker(GATracker.TrackerName.APP_TRACKER, context);
    }

    /**
     * Set up the tab strip at the provided location to listen for page changes
     * and send
     * a ScreenView hit with the appropriate name each time.
     * 
     * @param context The context to send the ScreenView from.
     * @param pager The tab strip attached to the ViewPager, may be null.
     * @param screenNames Names to send for each page as an appropriate length
     *            array, in order.
     * @param screenType The screen type dimension value.
     */
    public static void setViewPager(final Context context, final PagerSlidingTabStrip pager,
            final String[] screenNames, final String screenType)
    {
        // Use weak reference to prevent memory leak
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);

        // With a null strip no listener is attached, so page changes send no screen views.
        if (pager != null) {
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {}

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {}

                @Override
                public void onPageSelected(int position) {
                    Context sendContext = contextRef.get();
                    if (sendContext != null) {
                        // screenNames needs an entry for every page position, or a position past
                        // its end throws here. The weak reference lets a destroyed activity be
                        // collected; pages selected after that send nothing.
                        GAHelper.sendViewWithDimension(sendContext, screenNames[position], screenType);
                    }
                }
            });
        }
    }

    /**
     * Sends a screen view with only the screen-type dimension and campaign params. The dimensions
     * stored in GATracker are not attached.
     */
    public static void sendViewWithDimension(final Context context, final String screenName,
            final String screenType)
    {
        final Tracker appTracker = getAppTracker(context);
        // The name stays set on the shared tracker, so later hits from it carry this name until
        // another screen view replaces it.
        appTracker.setScreenName(screenName);

        final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(CustomDimensions.DIMEN_SCREEN_TYPE.ordinal(), screenType);
        String referrer = getReferrer();

        if (referrer != null) {
            builder.setCampaignParamsFromUrl(referrer);
        }

        appTracker.send(builder.build());
        // Dispatches queued hits now instead of waiting for the periodic dispatch.
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    /**
     * dimen is a raw dimension index. Passing the screen-type index (1) makes value replace
     * screenType.
     */
    public static void sendCustomViewWithDimension(final Context context, final String screenName,
            final String screenType, int dimen, String value)
    {
        final Tracker appTracker = getAppTracker(context);
        appTracker.setScreenName(screenName);

        final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(CustomDimensions.DIMEN_SCREEN_TYPE.ordinal(), screenType);
        builder.setCustomDimension(dimen, value);
        String referrer = getReferrer();

        if (referrer != null) {
            builder.setCampaignParamsFromUrl(referrer);
        }

        appTracker.send(builder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    private static SharedPreferences getPrefs() {
        return JTApp.getInstance().getAppPrefs();
    }

    /**
     * Caches the stored referrer for the process and returns an empty string when none is stored.
     * While the cache is empty, every call re-reads preferences, so a referrer saved later is
     * picked up. Once a non-empty value is cached, later saves are not seen here.
     */
    private static String getReferrer() {
        if (referrer == null || referrer.isEmpty()) {
            referrer = getPrefs().getString(REFERRER, "");
        }

        return referrer;
    }

    /**
     * Returns the value of the first '&'-separated pair that contains key, or null if none does.
     * For "utm_source=google&utm_medium=cpc" and key "medium" the result is "cpc".
     */
    private static String parseReferrer(final String key) {
        String[] params = getReferrer().split("&");
        String value = null;

        for (String param : params) {
            // This is a substring match anywhere in the pair, so "utm_source=x" matches key
            // "source", and so does a value that contains the key text.
            if (param.contains(key)) {
                // If the pair has no '=', index is -1 and the whole pair is returned.
                final int index = param.indexOf("=");
                value = param.substring(index + 1);
                break;
            }
        }

        return value;
    }

    public static String getSource() {
        return parseReferrer(SOURCE);
    }

    public static String getMedium() {
        return parseReferrer(MEDIUM);
    }

    public static String getTerm() {
        return parseReferrer(TERM);
    }

    public static String getContent() {
        return parseReferrer(CONTENT);
    }

    public static String getCampaign() {
        return parseReferrer(CAMPAIGN);
    }

    /**
     * Sends an event using a single resource id for each Category, Action and
     * Label, and a
     * single value for the event.
     * 
     * @param context The context of the call from within your Activity or other
     *            context extension.
     * @param category The resource Id of the category label for the event, or
     *            0 to not send a category.
     * @param action The resource Id of the action label for the event, or 0 to
     *            not send an action.
     * @param label The resource Id of the label for the event.
     * @param value The generic value for the event, or null to send no value.
     */
    public static void sendGAEvent(Context context, int category, int action, int label,
            Long value)
    {
        // A resource id of 0 leaves that field unset; this also applies to label. Any other id
        // must resolve, or getString throws Resources.NotFoundException.
        String sCategory = null, sAction = null, sLabel = null;
        if (category != 0) {
            sCategory = context.getString(category);
        }

        if (action != 0) {
            sAction = context.getString(action);
        }

        if (label != 0) {
            sLabel = context.getString(label);
        }

        sendGAEvent(context, sCategory, sAction, sLabel, value);
    }

    /**
     * Sends an event using a resource id for the Category and Label and a
     * literal string
     * for the Action, and a value for the event.
     * 
     * @param context The context of the call from within your Activity or other
     *            context extension.
     * @param category The resource Id of the category label for the event, or
     *            0 to not send a category.
     * @param action An action label for the event (no resource).
     * @param label The resource Id of the label for the event.
     * @param value The generic value for the event, or null to send no value.
     */
    public static void sendGAEvent(Context context, int category, String action, int label,
            Long value)
    {
        String sCategory = null, sLabel = null;
        if (category != 0) {
            sCategory = context.getString(category);
        }

        if (label != 0) {
            sLabel = context.getString(label);
        }

        sendGAEvent(context, sCategory, action, sLabel, value);
    }

    /**
     * Sends an event using a resource id for the Category and a literal string
     * for the
     * Action and Label, and a value for the event.
     * 
     * @param context The context of the call from within your Activity or other
     *            context extension.
     * @param category The resource Id of the category label for the event, or
     *            0 to not send a category.
     * @param action An action label for the event (no resource).
     * @param label The label for the event (no resource).
     * @param value The generic value for the event, or null to send no value.
     */
    public static void sendGAEvent(Context context, int category, String action, String label,
            Long value)
    {
        String sCategory = null;
        if (category != 0) {
            sCategory = context.getString(category);
        }

        sendGAEvent(context, sCategory, action, label, value);
    }

    /**
     * Sends an event using only literal strings for the Category, Action and
     * Label and a value for the event.
     * 
     * @param context The context of the call from within your Activity or other
     *            context extension.
     * @param category The category label for the event (no resource).
     * @param action An action label for the event (no resource).
     * @param label The label for the event (no resource).
     * @param value The generic value for the event, or null to send no value.
     */
    public static void sendGAEvent(Context context, String category, String action, String label,
            Long value)
    {
        // Unlike the screen-view senders, every event carries all dimensions currently stored in
        // GATracker, indexed by ordinal.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        Map<CustomDimensions, String> customDimensions = GATracker.getInstance().mCustomDimensions;

        for (Map.Entry<CustomDimensions, String> dimension : customDimensions.entrySet()) {
            if (dimension != null) {
                builder.setCustomDimension(dimension.getKey().ordinal(), dimension.getValue());
            }
        }

        // Null fields are left off the hit rather than sent empty.
        if (category != null) {
            builder.setCategory(category);
        }
        if (action != null) {
            builder.setAction(action);
        }
        if (label != null) {
            builder.setLabel(label);
        }
        if (value != null) {
            builder.setValue(value);
        }
        String referrer = getReferrer();

        if (referrer != null) {
            builder.setCampaignParamsFromUrl(referrer);
        }

        getAppTracker(context).send(builder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    /**
     * Social hits carry neither stored dimensions nor campaign params.
     */
    public static void sendSocialEvent(Context context, String action, String network, String target)
    {
        final HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
        builder.setAction(action).setNetwork(network).setTarget(target);

        getAppTracker(context).send(builder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    /**
     * Defines the Member Id and Logged in status.
     * 
     * @param context
     */
    public static void setLoginDimens(Context context) {
        // Member id and login method are sent again only when they differ from the values this
        // process last sent.
        User user = User.getInstance();
        long memberId = user.getUid();

        // Send member ID
        if (GAHelper.memberId != memberId) {
            GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_MEMBER_ID,
                    Long.toString(memberId));
            GAHelper.memberId = memberId;
        }

        // Send login details
        String loggedInWith = JTApp.getInstance().getAppPrefs()
                .getString("loggedInUsing", null);

        // A null login method is sent on every call; a non-null one only when it changes.
        if (loggedInWith == null || !loggedInWith.equals(GAHelper.loggedInWith)) {
            GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_LOGGED_IN,
                    loggedInWith);
            GAHelper.loggedInWith = loggedInWith;
        }
    }

    /**
     * Sets the date the user signed up.
     * 
     * @param context
     */
    public static void setSignUpDate(Context context) {
        // Uses the current day rather than a stored date, so this only makes sense at the moment
        // of signup. Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date now = Calendar.getInstance().getTime();
        GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_SIGNUP_DATE,
                outFormat.format(now));
    }

    /**
     * Set the date the user first opened the app.
     * 
     * @param context
     */
    public static void setFirstOpenDate(Context context) {
        // Runs once per process; later calls do nothing.
        if (!firstOpenCalled) {
            Date firstOpened = new Date(getPrefs().getLong(FIRST_OPENNED, 0));
            // The first call ever records the current time. Every later launch reuses that stored
            // value.
            if (firstOpened.getTime() == 0) {
                Date now = Calendar.getInstance().getTime();
                // commit() writes synchronously, so the date is on disk before the dimension is
                // set.
                getPrefs().edit().putLong(FIRST_OPENNED, now.getTime()).commit();
                firstOpened = now;
            }
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_FIRST_OPEN_DATE,
                    outFormat.format(firstOpened));
            firstOpenCalled = true;
        }
    }

    public static void setSource(Context context) {
        // A null result is retried on the next call. Once a value is found, it is never re-read.
        if (source == null) {
            source = getSource();
            if (source != null) {
                GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_SOURCE_ID,
                        source);
            }
        }
    }

    public static void setPushNotifications(Context context, boolean on) {
        GATracker.getInstance().setCustomDimension(CustomDimensions.DIMEN_PUSH_NOTIFICATIONS,
                on ? "on" : "off");
    }

    /**
     * Percent-decodes as UTF-8, and '+' becomes a space. For "utm_source%3Dx%26utm_medium%3Dy" the
     * result is "utm_source=x&utm_medium=y", the form parseReferrer splits. A malformed escape
     * makes URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public static String decodeReferrer(final String url) {
        String referrer = "";
        try {
            referrer = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return referrer;
    }

    /**
     * Stored exactly as given. parseReferrer expects plain '&' and '=' separators, so an encoded
     * string needs decodeReferrer first.
     */
    public static void saveReferrerString(final String referrer) {
        SharedPreferences.Editor prefsEditor = JTApp.getInstance().getAppPrefs().edit();

        // Overwrite the old one
        prefsEditor.remove(GAHelper.REFERRER);
        prefsEditor.putString(GAHelper.REFERRER, referrer);
        prefsEditor.commit();

        if (BuildHelper.isDevelopment(JTApp.getInstance())) {
            StringBuilder sb = new StringBuilder();

            sb.append("Source: ");
            sb.append(GAHelper.getSource());

            sb.append("\nMedium: ");
            sb.append(GAHelper.getMedium());

            sb.append("\nTerm: ");
            sb.append(GAHelper.getTerm());

            sb.append("\nContent: ");
            sb.append(GAHelper.getContent());

            sb.append("\nCampaign: ");
            sb.append(GAHelper.getCampaign());
        }
    }

    /**
     * Gets the name of an activity's screen analytics description.
     * 
     * @param activity The activity to determine the name of.
     * @return Returns the name of the screen as in strings.xml with the key
     *         being equal to the
     *         class. Returns <code>null</code> if no name can be found.
     */
    public static String getScreenName(BaseObleLioActivity activity)
    {
        // Try and get screen name from the activity if overridden
        String screenName = activity.getScreenName();
        // A name returned by the activity takes precedence; the resource lookup is the fallback.
        if (screenName == null) {
            // If no name provided, try and get if from context.
            screenName = GAHelper.getScreenName(activity.getClass());
        }
        return screenName;
    }

    /**
     * Gets the screen name from a string resource with key equal to the class.
     * Searching for the screen name is expensive, so if there is an immediate
     * mechanism to achieve screen names in the activity then it should rather
     * just override the getScreenName() method.
     * 
     * @param classObject An object of an activity or view to determine the
     *            name of
     * @return The name of the screen as in strings.xml with the key being equal
     *         to the
     *         class. Returns <code>null</code> if no name can be found.
     */
    public static String getScreenName(Class<?> classObject)
    {
        // getIdentifier returns 0 when no string resource has this name.
        int resid = JTApp.getInstance().getResources()
                .getIdentifier(classObject.getCanonicalName(), "string",
                        JTApp.getInstance().getPackageName());
        String screenName = null;

        try {
            // getString(0) throws Resources.NotFoundException, so an unmatched class yields null.
            screenName = JTApp.getInstance().getString(resid);
        } catch (Resources.NotFoundException nfe) {
            // Pass. A missing screen name is not an error here.
        }

        return screenName;
    }

    /**
     * Checks the <code>GA_DONT_AUTO_TRACK</code> set to see if the class is
     * present.
     * 
     * @param classObject Object to check.
     * @return <code>true</code> if the object being checked is not a member of
     *         the
     *         dont auto track exception set, i.e. should be tracked.
     *         <code>false</code> if it should not.
     */
    public static boolean shouldAutoTrackActivity(Object classObject) {
        // The set holds Class objects, so pass activity.getClass(). Passing the activity instance
        // itself never matches and always returns true.
        return !GA_DONT_AUTO_TRACK.contains(classObject);
    }

    /**
     * Sends a full purchase Transaction hit to Google Analytics.
     * 
     * @param context
     * @param cart
     * @param orderId
     */
    public static void sendPurchaseEvent(Context context, final Cart cart, final long orderId)
    {
        HitBuilders.TransactionBuilder builder = new HitBuilders.TransactionBuilder();

        builder.setTransactionId(String.valueOf(orderId))
                .setAffiliation(context.getString(R.string.ga_affiliation))
                .setRevenue(StringHelper.toDoubleSafe(cart.total))
                .setTax(StringHelper.toDoubleSafe(cart.tax))
                .setShipping(StringHelper.toDoubleSafe(cart.shipping))
                .setCurrencyCode(JTApp.getCurrency().code);

        // Unlike the other senders, no immediate dispatch follows, so the hit goes out with the
        // next dispatch.
        getAppTracker(context).send(builder.build());
    }

    /**
     * Sends a purchase item hit to Google Analytics.
     * 
     * @param context
     * @param cartItem
     * @param orderId
     */
    public static void sendPurchaseItemEvent(Context context, CartItem cartItem, final long orderId)
    {
        HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
        // Items are tied to the transaction by the same orderId. The name joins product id and
        // name, so productId 42 and name "Tee" give "42:Tee". The category is the sale id.
        builder.setTransactionId(String.valueOf(orderId))
                .setName(String.valueOf(cartItem.productId) + ":" + cartItem.name)
                .setSku(cartItem.sku)
                .setCategory(String.valueOf(cartItem.sale.id))
                .setPrice(StringHelper.toDoubleSafe(cartItem.price))
                .setQuantity(Long.valueOf(cartItem.qty))
                .setCurrencyCode(JTApp.getCurrency().code);

        getAppTracker(context).send(builder.build());
    }
}
