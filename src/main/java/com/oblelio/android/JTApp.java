/*
 * Application subclass that holds process-wide state for the shopping client: API base URLs,
 * lazily built Retrofit service instances, saved preferences (token, cart, currency, locale/build
 * markers) and the Google advertising ID. The onCreate method loads any saved API server override,
 * computes the base URLs, starts first-launch work and analytics, and fetches the advertising ID
 * on a background thread. Service getters cache their instances until reloadObleLioAPIs clears
 * them, so any change to the URL or log level must be followed by a reload. A nested lifecycle
 * listener pings the health endpoint at most once every 15 minutes and opens a warning screen when
 * the API reports maintenance.
 */
package com.oblelio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oblelio.android.activities.APIHealthWarningActivity;
import com.oblelio.android.api.ActionXApi;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.BaseRequestInterceptor;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.KeyValuePairConverter;
import com.oblelio.android.api.XtifyApi;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.Currency;
import com.oblelio.android.api.responses.HealthResponse;
import com.oblelio.android.api.responses.InvalidFields;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.api.responses.SwatchList;
import com.oblelio.android.api.responses.TokenResponse;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.AppFirstLaunchTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BuildHelper;
import com.oblelio.android.utils.CacheHelper;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.CreditCardDeserializer;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.InvalidFieldsListDeserializer;
import com.oblelio.android.utils.PrimaryPaymentMethodDeserializer;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.SwatchListDeserializer;
import com.squareup.okhttp.OkHttpClient;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Most static helpers reach the running application through getInstance, so they rely on the
 * constructor having stored the instance first.
 */
public class JTApp extends Application {
	
	public static final String TAG = "APPLICATION";
	
	public static final boolean USE_STRICT_MODE = false;
	
	/**
	 * Evaluated once when the class loads, from the device's SDK level.
	 */
	public static final boolean IS_AT_LEAST_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean USE_RETROFIT_DEBUG_MODE = false;
	/**
	 * Host name with no scheme; when non-null, updateAPIBaseURL uses it in place of the built-in
	 * host for both base URLs.
	 */
	public static String DEBUG_API_SERVER = null;

	/**
	 * Read each time getRestAdapterBuilder runs, so a change only reaches services built
	 * afterwards.
	 */
	public static RestAdapter.LogLevel RETROFIT_LOG_LEVEL = RestAdapter.LogLevel.BASIC;
	
	public static final String API_SOURCE = "android";
	public static final boolean ENABLE_HOCKEYAPP = false;
	
	public static final boolean USE_GOOGLE_ANALYTICS_DEBUG_MODE = false;
	/* Show ADs in this version */
	public static final boolean SHOW_ADS = true;
	/* Enable Triggermail debug utilities */
	public static final boolean USE_TRIGGERMAIL_DEBUG = false;
	/* Enabled Tap's extended logging */
	public static final boolean USE_TAP_COMMERCE_LOGGING = false;
	public static final boolean USE_GOOGLE_WALLET_SANDBOX = false;
	public static final int ADX_LOG_LEVEL = 1;
	
	/**
	 * Intent extra key under which showMaintenanceMode passes the health response to the warning
	 * activity.
	 */
	public static final String MAINTENANCE_MODE_STATUS = "maintenance_mode_status";
	
	/**
	 * Name of the private preferences file that every getter and setter here reads and writes
	 * through getAppPrefs.
	 */
	public static final String PREFS_NAME = "com.oblelio.android";

	public static final String KEY_CLIENT_ACCESS_TOKEN = "client_access_token";

	public static final String KEY_CLIENT_TOKEN_EXPIRY_TIME = "client_token_expiry_time";

	public static final String KEY_CART_NUM_ITEMS = "cart_num_items";

	/**
	 * Stores -1 when the server sent no cart expiration; a missing key reads back as -2 (see
	 * getExpiryTimeMillis).
	 */
	public static final String KEY_CART_EXPIRY_TIME = "cart_expiry_time";
	
	public static final String KEY_CART_HAS_EXPIRED_ITEMS = "cart_has_expired_items";

	static public final String KEY_APP_FIRST_LAUNCH = "app_first_launch";
	
	static public final String KEY_CURRENT_GOOGLE_ACCOUNT = "current_google_account";
	
	/**
	 * Persisted by changeAPIBaseURL and read back by checkForAdmin, so an override survives a
	 * restart.
	 */
	static public final String KEY_ADMIN_API_SERVER_OVERRIDE = "admin_api_server_override";

	/**
	 * Both base URLs stay null until updateAPIBaseURL runs; service getters read them only at
	 * build time.
	 */
	public static String API_URL = null;
	public static String SECURE_API_URL = null;
	public static String FAKE_LOCALE_COUNTRY_CODE = null;
	public static boolean CURRENCY_IS_RESTRICTED = false;
	/**
	 * Upper-case country code to currency code, used only when currency is restricted. For example
	 * "CA" maps to "CAD", while a code with no entry, such as "UK", falls back to the "US" entry.
	 */
	public static HashMap<String, String> currencyMap = new HashMap<String, String>();

	static {
		currencyMap.put("US", "USD");
		currencyMap.put("CA", "CAD");
		currencyMap.put("AU", "AUD");
		currencyMap.put("SG", "SGD");
	}

	/**
	 * Set in the constructor rather than in onCreate, so it is already available while onCreate
	 * runs.
	 */
	private static JTApp instance;

	public static JTApp getInstance() {
		return instance;
	}
	
	private boolean isAdmin = false;
	private boolean adminRequiresChallenge = true;
	
	private Currency currency;

	private ObleLioApi api;
	private ObleLioSecureApi secureApi;
	private XtifyApi xtifyApi;
	private ActionXApi actionXApi;

	public JTApp() {
		super();
		instance = this;
	}

	/**
	 * Order matters here: employee admin mode is set before checkForAdmin, and the base URLs must
	 * be computed before anything builds a service instance.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		
		registerActivityLifecycleCallbacks(new JTActivityLifecycleCallbacks());
		
		if (BuildHelper.isDevelopment(getInstance())) {
		}

		// Employees get admin mode
		if (User.getInstance().isEmployee()) {
			setAdminMode(true);
		}

		// Applies any saved server override and recomputes both URLs.
		checkForAdmin();
		
		// Runs again after checkForAdmin; it only recomputes the same two URLs from
		// DEBUG_API_SERVER.
		updateAPIBaseURL();
		
		setupAppFirstLaunch();

		AnalyticsHelper.init(this);		
		
		getGoogleAdvertisingID();
	}

	/**
	 * Loads the override from preferences into DEBUG_API_SERVER only when it is non-empty;
	 * otherwise the current value is kept. Cached services are then dropped so the next getter
	 * builds them against the new URL.
	 */
	public void checkForAdmin()
	{
		// check preferences for an API server override
		String apiServerOverride = JTApp.getInstance().getAppPrefs().getString(KEY_ADMIN_API_SERVER_OVERRIDE, null);

		Log.d(TAG, "Old API: " + DEBUG_API_SERVER);
		if (!StringHelper.isNullOrEmpty(apiServerOverride)) {
			DEBUG_API_SERVER = apiServerOverride;
			Log.d(TAG, "New API " + DEBUG_API_SERVER);
		} else {
			Log.d(TAG, "Couldn't find API override in settings");
		}

		// Cached services are cleared first; they are rebuilt lazily, after updateAPIBaseURL has
		// set the new URLs.
		reloadObleLioAPIs();
		updateAPIBaseURL();
	}

	/**
	 * Only nulls the cached references; each getter rebuilds its service on its next call.
	 */
	public void reloadObleLioAPIs()	{
		Log.d(TAG, "Reloading API instances.");
		api = null;
		secureApi = null;
		xtifyApi = null;
		actionXApi = null;
	}

	/**
	 * Persists the new host so checkForAdmin restores it on the next launch. It then recomputes
	 * the URLs, drops cached services and clears all caches so no data from the old server stays
	 * in use.
	 */
	public void changeAPIBaseURL(String newURL)
	{
		DEBUG_API_SERVER = newURL;
		JTApp.getInstance().getAppPrefs().edit().putString(KEY_ADMIN_API_SERVER_OVERRIDE, newURL).commit();

		updateAPIBaseURL();
		reloadObleLioAPIs();
		CacheHelper.invalidateAllCaches();
	}

	public void updateAPIBaseURL() {
		API_URL = "https://" + (DEBUG_API_SERVER != null ? DEBUG_API_SERVER : "android.shop.example");
		SECURE_API_URL = "https://" + (DEBUG_API_SERVER != null ? DEBUG_API_SERVER : "android.shop.example");
	}

	/**
	 * Cached services keep the log level they were built with, so a reload is needed for the new
	 * level to take effect.
	 */
	public static void setRetrofitDebugMode(RestAdapter.LogLevel level)	{
		Log.d(TAG, "Setting Retrofit log level to " + level.name() + " " + level.toString());
		RETROFIT_LOG_LEVEL = level;
		getInstance().reloadObleLioAPIs();
	}

	/**
	 * Only sales content is invalidated, so other cached data stays until it refreshes on its own.
	 */
	public void setFakeLocale(String countryCode) {
		FAKE_LOCALE_COUNTRY_CODE = countryCode;

		// so that results show for the new locale
		CacheHelper.invalidateAllCaches(SalesProvider.Sales.CONTENT_URI);
	}

	/**
	 * Gives the same result as getCountryCode: an override takes precedence over the device
	 * locale, and "GB" in any case is returned as "UK".
	 */
	public String getFakeLocale() {
		String countryCode = Locale.getDefault().getCountry();

		if (!StringHelper.isNullOrEmpty(FAKE_LOCALE_COUNTRY_CODE))
			countryCode = FAKE_LOCALE_COUNTRY_CODE;

		if (countryCode.toUpperCase().equals("GB"))
			countryCode = "UK";

		return countryCode;
	}

	/**
	 * Built lazily and cached until reloadObleLioAPIs clears it. The endpoint is fixed at
	 * build time, so a later URL change needs a reload to take effect.
	 */
	public ObleLioApi getObleLioApi() {
		if (api == null) {
			RestAdapter restAdapter = getRestAdapterBuilder()
					.setEndpoint(API_URL)
					.setClient(new OkClient(createOkHttpClient()))
					.setRequestInterceptor(new BaseRequestInterceptor())
					.build();

			api = restAdapter.create(ObleLioApi.class);
		}

		return api;
	}

	/**
	 * Builds a new, uncached service each call, using the caller's interceptor in place of
	 * BaseRequestInterceptor; it does not touch the cached api field.
	 */
	public ObleLioApi getObleLioApiForFilter(RequestInterceptor requestInterceptor) {
		RestAdapter restAdapter = getRestAdapterBuilder()
				.setEndpoint(API_URL)
				.setClient(new OkClient(createOkHttpClient()))
				.setRequestInterceptor(requestInterceptor)
				.build();

		return restAdapter.create(ObleLioApi.class);
	}

	/**
	 * Same lazy caching as getObleLioApi, but bound to SECURE_API_URL when first built.
	 */
	public ObleLioSecureApi getObleLioSecureApi() {
		if (secureApi == null) {
			RestAdapter restAdapter = getRestAdapterBuilder()
					.setEndpoint(SECURE_API_URL)
					.setClient(new OkClient(createOkHttpClient()))
					.setRequestInterceptor(new BaseRequestInterceptor())
					.build();

			secureApi = restAdapter.create(ObleLioSecureApi.class);
		}

		return secureApi;
	}

	/**
	 * Uses the shared converter and TLS client but no request interceptor, so requests to this
	 * fixed host carry no BaseRequestInterceptor additions.
	 */
	public ActionXApi getActionXApi() {
		if (actionXApi == null) {
			RestAdapter restAdapter = getRestAdapterBuilder()
					.setEndpoint("https://data.actnx.com")
					.setClient(new OkClient(createOkHttpClient()))
					.build();

			actionXApi = restAdapter.create(ActionXApi.class);

		}

		return actionXApi;
	}

	/*
	 * TODO: merge some of these methods
	 */
	public XtifyApi getXtifyApi() {
		// Built without getRestAdapterBuilder, so it uses Retrofit's default converter and client.
		// It also logs at FULL regardless of RETROFIT_LOG_LEVEL, and its interceptor does nothing.
		if (xtifyApi == null) {
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade requestFacade) { }
					})
					.setLogLevel(RestAdapter.LogLevel.FULL)
					.setEndpoint("http://api.xtify.com/2.0")
					.build();

			xtifyApi = restAdapter.create(XtifyApi.class);
		}

		return xtifyApi;
	}

	/**
	 * Registers custom deserializers for swatch lists, invalid-field lists, credit-card lists and
	 * primary payment methods; a fresh Gson is created on every call.
	 */
	private RestAdapter.Builder getRestAdapterBuilder() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SwatchList.class, new SwatchListDeserializer())
                .registerTypeAdapter(InvalidFields.class, new InvalidFieldsListDeserializer())
                .registerTypeAdapter(ListOfCreditCards.class, new CreditCardDeserializer())
                .registerTypeAdapter(PaymentMethodsResponse.PaymentMethods.Primary.class, new PrimaryPaymentMethodDeserializer())
                .create();

		RestAdapter.Builder builder = new RestAdapter.Builder();

		if (BuildHelper.isDevelopment(getInstance())) {
		}

		builder.setLogLevel(RETROFIT_LOG_LEVEL);

		// Wraps the configured Gson in KeyValuePairConverter, so responses are parsed with the
		// custom deserializers above.
		builder.setConverter(new KeyValuePairConverter(gson));

		return builder;
	}

	/** The country code for the current locale
	 *
	 * @return Will return, for example, "US" or "UK"
     */
	public @DebugLog String getCountryCode() {
		String countryCode = Locale.getDefault().getCountry();

		if (!StringHelper.isNullOrEmpty(FAKE_LOCALE_COUNTRY_CODE))
			countryCode = FAKE_LOCALE_COUNTRY_CODE;

		// The comparison upper-cases the code, but the value returned keeps its original case
		// unless it becomes "UK". For example, an override "ca" is returned as "ca".
		if (countryCode.toUpperCase().equals("GB"))
			countryCode = "UK";

		return countryCode;
	}
    /**
     * get the currency code based on region.  For example, if targeting users
     * that live in the US the current_currency will be USD ($)
     */
    public @DebugLog String getCurrencyCode() {
        // Restricted mode picks a code from currencyMap; unrestricted mode always returns the
        // literal "1".
        String currencyCode;
		String countryCode = this.getCountryCode(); // ISO
        if (isCurrencyRestricted()) {
			Log.d(TAG, "Currency is restricted (country = " + countryCode + ")");

            // The lookup is case-sensitive, so a lower-case override such as "ca" misses and
            // resolves to "USD".
            if (JTApp.currencyMap.containsKey(countryCode))
                currencyCode = JTApp.currencyMap.get(this.getCountryCode());
            else
                currencyCode = JTApp.currencyMap.get("US");
        }
        else {
			// Wrapped because getCurrency may return null, and reading .code would then throw; the
			// failure only skips the log line.
			try {
				Log.d(TAG, "Unrestricted currency - " + countryCode + "/" + getCurrency().code);
			} catch (Exception e) {
				//NOP
			}
            currencyCode = "1";
        }

        return currencyCode;
    }
    /**
     * Process-wide flag held in a static field; it is not persisted, so it starts false on each
     * launch.
     */
    public static boolean isCurrencyRestricted() {
        return JTApp.CURRENCY_IS_RESTRICTED;
    }
    public static void setCurrencyRestrictions(boolean currencyIsRestricted) {
        JTApp.CURRENCY_IS_RESTRICTED = currencyIsRestricted;
    }

	/**
	 * Each call returns a new client whose sockets come from a TLS context, so every service built
	 * above gets its own client.
	 */
	public OkHttpClient createOkHttpClient() {
		OkHttpClient client = new OkHttpClient();
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
		} catch (GeneralSecurityException e) {
			// Any failure to obtain or initialise TLS ends in an AssertionError instead of a
			// fallback.
			throw new AssertionError(); // The system has no TLS. Just give up.
		}
		client.setSslSocketFactory(sslContext.getSocketFactory());
		return client;
	}

	public String getClientAccessToken() {
		return getAppPrefs().getString(KEY_CLIENT_ACCESS_TOKEN, null);
	}

	/**
	 * Expiry is requestTime plus expiresIn, in whatever unit the caller uses. For example, 1000
	 * and 3600 store 4600. A null response stores a null token and expiry 0, which clears the
	 * session.
	 */
	public void setClientAccessToken(TokenResponse tokenResponse, long requestTime) {
		getAppPrefs().edit()
				.putString(KEY_CLIENT_ACCESS_TOKEN, tokenResponse != null ? tokenResponse.accessToken : null)
				.putLong(KEY_CLIENT_TOKEN_EXPIRY_TIME, tokenResponse != null ? (requestTime + tokenResponse.expiresIn) : 0)
				.commit();
	}

	public long getClientTokenExpiryTime() {
		return getAppPrefs().getLong(KEY_CLIENT_TOKEN_EXPIRY_TIME, 0);
	}
	
	public String getCurrentGoogleAccount() {
		return getAppPrefs().getString(KEY_CURRENT_GOOGLE_ACCOUNT, null);
	}
	
	public void setCurrentGoogleAccount(String account)
	{
		getAppPrefs().edit()
		.putString(KEY_CURRENT_GOOGLE_ACCOUNT, account)
			.commit();
	}

	/**
	 * True only when the stored value is exactly -1, the marker for a cart with no expiration
	 * string; a missing key reads as -2 and counts as not expired.
	 */
	public boolean isCartExpired() {
		return getAppPrefs().getLong(KEY_CART_EXPIRY_TIME, -2) == -1;
	}
	
	public boolean cartHasExpiredItems() {
		return getAppPrefs().getBoolean(KEY_CART_HAS_EXPIRED_ITEMS, false);
	}
	
	public long getCartExpiryTime() {
		return getAppPrefs().getLong(KEY_CART_EXPIRY_TIME, -2);
	}
	
	/**
	 * Returns -1 for a null string, -2 when parsing fails, otherwise epoch milliseconds from a
	 * timestamp read as New York time.
	 */
	public static long getExpiryTimeMillis(String cartExpirationStr) {
		long expirationTimestamp;
		if (cartExpirationStr == null) {
			expirationTimestamp = -1;
		} else {
			Date expirationDate = DateTimeHelper.parseNewYorkTimestamp(cartExpirationStr);  //Time appears to be in NY
			expirationTimestamp = expirationDate != null ? expirationDate.getTime() : -2;
		}
		return expirationTimestamp;
	}
	
	/**
	 * All three values go into one commit, so readers see them updated together.
	 */
	public void setCartInfo(int cartNumItems, long cartExpiryTime, boolean hasExpiredItems) {
		getAppPrefs().edit()
				.putInt(KEY_CART_NUM_ITEMS, cartNumItems)
				.putLong(KEY_CART_EXPIRY_TIME, cartExpiryTime)
				.putBoolean(KEY_CART_HAS_EXPIRED_ITEMS, hasExpiredItems)
				.commit();
	}

	/**
	 * Derives the count, expiry and expired flag from the cart and stores them through the
	 * overload above.
	 */
	@DebugLog
	public void setCartInfo(Cart cart) {
		setCartInfo(CartHelper.getCartItemCount(cart), getExpiryTimeMillis(cart.cartExpiration), cart.hasExpiredItems());
	}

	/**
	 * Held in memory only, so it resets to true on each launch.
	 */
	private boolean shouldShowSalesBannerAd = true;

	public boolean shouldShowSalesBannerAd() {
		return shouldShowSalesBannerAd;
	}

	public void setShouldShowSalesBannerAd(boolean shouldShowSalesBannerAd) {
		this.shouldShowSalesBannerAd = shouldShowSalesBannerAd;
	}

	public void setAdminMode(boolean adminMode) {
		Log.d(TAG, "Setting admin mode to " + (adminMode ? "ON" : "OFF"));
		this.isAdmin = adminMode;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}	

	/**
	 * Defaults to true; it is kept separately from isAdmin, so admin mode alone does not change
	 * it.
	 */
	public boolean adminRequiresChallenge() {
		return adminRequiresChallenge;
	}
	
	public void setAdminRequiresChallenge(boolean adminRequiresChallenge) {
		this.adminRequiresChallenge = adminRequiresChallenge;		
	}
	
	public boolean isAppVisible = false;
	
	/**
	 * Each call asks the platform for the same private preferences file by name.
	 */
	public SharedPreferences getAppPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	@SuppressLint("NewApi")
	private void setupStrictMode() {
		
		StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();
		
		threadPolicyBuilder
			.detectAll()
			.penaltyLog()
			.penaltyDropBox();
		
		
		// The screen-flash penalty is added only on API level 11 and higher.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			threadPolicyBuilder.penaltyFlashScreen();
		}
		
		StrictMode.setThreadPolicy(threadPolicyBuilder.build());
		
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .penaltyDropBox()
        .build()
		);
	}
	
	/**
	 * Set up APP first launch checks in a separate thread
	 */
	private void setupAppFirstLaunch(){
		// Runs first-launch checks on the thread pool, so onCreate does not wait for them.
		new AppFirstLaunchTask().executeOnThreadPoolExecutor();
	}

	static public String LAST_LOCALE = "last_locale";
	static public String LAST_APP_BUILD = "last_app_build";
	static public String LAST_APP_VERSION = "last_app_version";

	/**
	 * True when any saved marker is missing, as on first run, or when the country code, build
	 * number or version differs from the saved values; saveAppInfo writes the current values
	 * afterwards.
	 */
	public boolean needCacheBust() {
		String lastLocale = getAppPrefs().getString(LAST_LOCALE, null);
		String lastBuild = getAppPrefs().getString(LAST_APP_BUILD, null);
		String lastVersion = getAppPrefs().getString(LAST_APP_VERSION, null);

		// Any null marker short-circuits the check, so equals is never called against a missing
		// value.
		return (lastLocale == null || lastBuild == null || lastVersion == null ||
				!getCountryCode().equals(lastLocale) ||
				!getAppBuildNumber().equals(lastBuild) ||
				!getAppVersion().equals(lastVersion) );
	}

	/**
	 * All three markers are written in one commit, so needCacheBust compares against a consistent
	 * set.
	 */
	public void saveAppInfo() {
		getAppPrefs().edit()
				.putString(LAST_LOCALE, getCountryCode())
				.putString(LAST_APP_BUILD, getAppBuildNumber())
				.putString(LAST_APP_VERSION, getAppVersion())
				.commit();
	}

	//Helpers for currency
	/**
	 * @return current currency or null if currency hadn't been set previously
	 */
	public static final Currency getCurrency() {
		// Preferences are re-read on every call; a successful parse replaces the cached field,
		// while a missing string or a parse failure leaves the previous field, possibly null, in
		// place.
		String savedCurrencyJSON = getInstance().getAppPrefs().getString(Currency.KEY_PREFERENCES, null);

		//If SharedPreferences didn't get null than deserialize JSON and set instance currency field
		if (!StringHelper.isNullOrEmpty(savedCurrencyJSON)) {
			try {
				getInstance().currency = new Gson().fromJson(savedCurrencyJSON, Currency.class);
			} catch (Exception e) {
				e.printStackTrace();
				//NOP
			}
		}

		//Return instance field, which may be null
		return getInstance().currency == null ? null : getInstance().currency;
	}

	/**
	 * A null currency is logged and ignored, so it never clears the saved one. Otherwise the
	 * in-memory field is updated first and the JSON is written under "key_currency".
	 */
	public static final void setCurrency(final Currency newCurrency) {
		if (newCurrency == null) {
			Log.d(TAG, "Not saving currency - payload empty");
		}
		else {
			Log.d(TAG, "Setting currency to " + newCurrency.name + " ("+newCurrency.getSymbol()+")");
			//Set instance currency field
			getInstance().currency = newCurrency;

			//Save serialized new currency to SharedPreferences
			try {
				// A serialization or commit failure is logged, but the in-memory currency set
				// above stays in effect.
				getInstance().getAppPrefs().edit().putString("key_currency", new Gson().toJson(newCurrency, Currency.class)).commit();
			} catch (Exception e) {
				Log.e(TAG, "Error saving JSON for currency from sp");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the platform's secure ANDROID_ID setting through the application context.
	 */
	public static final String getAndroidID() {
		return Settings.Secure.getString(JTApp.instance.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Written from background threads and read without synchronization, so callers may see null
	 * until a lookup finishes.
	 */
	private static String GOOGLE_AID = null;
	private static AdvertisingIdClient.Info GOOGLE_AID_INFO = null;

	//Google Advertising ID: call in JTApp.onCreate
	private static final void getGoogleAdvertisingID() {

		// The advertising ID lookup blocks, so it runs on a new thread and onCreate is not held
		// up.
		new Thread(new Runnable(){

			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getInstance().getApplicationContext());

				} catch (IOException e) {
					// Unrecoverable error connecting to Google Play services (e.g.,
					// the old version of the service doesn't support getting AdvertisingId).
					Log.e(TAG, "Couldn't connect to Google Play Services. " + e.getMessage());
				} catch (GooglePlayServicesNotAvailableException e) {
					// Google Play services is not available entirely.
					Log.e(TAG, "Google Play Services is not available. " + e.getMessage());
				} catch(Exception e) {
					Log.e(TAG, "Can't get Google AID because " + e.getMessage());
				}
				// Both fields are set together only when lookup succeeded; on any failure they
				// keep their previous values.
				if (adInfo != null) {
					GOOGLE_AID = adInfo.getId();
					GOOGLE_AID_INFO = adInfo;
				} else {
					Log.e(TAG, "getGoogleAdvertisingID(): ad info NULL");
				}
			}
		}).start();
	}

	/**
	 * Starts a lookup only if either field is still null, so repeated calls after a success do
	 * nothing. Failures are printed, not logged under TAG.
	 */
	public static final void getGoogleAdvertisingID(final Context context)	{
		if (GOOGLE_AID == null || GOOGLE_AID_INFO == null) {
			new Thread(new Runnable(){

				@Override
				public void run() {
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					} catch (IOException e) {
						// Unrecoverable error connecting to Google Play services (e.g.,
						// the old version of the service doesn't support getting AdvertisingId).
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						// Google Play services is not available entirely.
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
					if (adInfo != null) {
						GOOGLE_AID = adInfo.getId();
						GOOGLE_AID_INFO = adInfo;
					}
				}
			}).start();
		}
	}
	public static final String getGoogleAID() {
		return GOOGLE_AID;
	}
	public static final AdvertisingIdClient.Info getGoogleAIDInfo() {
		return GOOGLE_AID_INFO;
	}

	/**
	 * Returns the installed package's version name, or defaultVersion if the lookup throws.
	 */
	public final String getAppVersion(String defaultVersion) {
		String appver = defaultVersion;
		try {
			appver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appver;
	}

	public final String getAppVersion() {
		return this.getAppVersion(null);
	}

	/**
	 * The build number is a fixed constant, not read from the package.
	 */
	public final String getAppBuildNumber() {
		return String.valueOf(74);
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it, using a
	 * case-sensitive test. For example, maker "abc" with model "abc 1" gives "Abc 1", and with
	 * model "Z2" it gives "Abc Z2".
	 */
	public static final String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return StringHelper.toFirstLetterUpperCase(model);
		}
		return StringHelper.toFirstLetterUpperCase(manufacturer) + " " + model;
	}

    /**
     * Triggers the throttled health check on activity start, resume and state save; the other
     * callbacks do nothing.
     */
    private static final class JTActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private static final int API_MAINTENANCE_MODE_HTTP_CODE = 503;
        /**
         * 15 × 60 × 1000 = 900000 ms between health pings.
         */
        private static final long HEALTH_CHECK_TIMEOUT = 15*60*1000;  // 15min
        /**
         * Static and starting at 0, so the first lifecycle event after launch always triggers a
         * check.
         */
        private static long lastHealthCheckTimestamp = 0;

        public JTActivityLifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            checkHealth();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            checkHealth();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            checkHealth();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
        /**
         * NEW_TASK is required because the activity is started from the application context rather
         * than from an activity.
         */
        private void showMaintenanceMode(HealthResponse healthResponse) {
            Intent intent = new Intent(JTApp.getInstance().getApplicationContext(), APIHealthWarningActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(MAINTENANCE_MODE_STATUS, healthResponse);
            JTApp.getInstance().startActivity(intent);
        }

        private void checkHealth() {
            final long timeStamp = System.currentTimeMillis();
            // For example, if the last check was at 1000000 ms, the next one fires at 1900000 ms
            // or later.
            if (timeStamp - lastHealthCheckTimestamp >= HEALTH_CHECK_TIMEOUT) {
                Log.i(TAG, "Pinging API for health check");
                // The request is asynchronous; the outcome is handled in the callbacks below.
                JTApp.getInstance().getObleLioApi().getHealthStatus(new ApiCallback<HealthResponse>() {
                    @Override
                    public void onSuccess(HealthResponse healthResponse, Response response) {
                        Log.i(TAG, "Health response event : " + (healthResponse.maintenance ? "maintenance" : "OK"));
                        if (healthResponse.maintenance) {
                            showMaintenanceMode(healthResponse);
                        }
                    }

                    @Override
                    public void onFailure(HealthResponse healthResponse, RetrofitError re) {
                        if (re == null) {
                            Log.e(TAG, "Retrofit error is null");
                        }
                        else if (re.getResponse() == null) {
                            re.printStackTrace();
                        }
                        else {
                            try {
                                Log.e(TAG, "Retrofit status: " + re.getResponse().getStatus());
                            } catch (Exception e) {
                                Log.e(TAG, "Cant get Retrofit status");
                            }
                        }

                        // Only an HTTP 503 response opens the maintenance screen; network errors
                        // and other statuses are just logged.
                        if (re != null && re.getResponse() != null && re.getResponse().getStatus() == API_MAINTENANCE_MODE_HTTP_CODE) {
                            showMaintenanceMode(healthResponse);
                        }
                        else {
                            Log.e(TAG, "API health check failed - " + (re != null ? re.getMessage() : "UNKNOWN"));
                        }
                    }
                });
                // The timestamp is updated as soon as the request is sent, whatever its outcome,
                // so a failed ping still waits the full interval before the next try.
                lastHealthCheckTimestamp = timeStamp;
            }
        }

    }
}
