/*
 * Sends marketing events to a remote tracking API through static helpers: every convenience method
 * builds metric and action strings and funnels through the overload chain into the six-argument
 * sendActionXEvent. That method skips development builds, reloads any stored session from
 * SharedPreferences, then calls JTApp's API with the advertiser token, device identifiers, session
 * and device info. A START_SESSION response is stored by onActionXResponseEvent, both in
 * USER_SESSION and in preferences, before the result is posted on the bus. So a session from an
 * earlier launch is reused and startSession only requests a new one when none is stored.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.events.ActionXResponseEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActionXHelper {

	/**
	 * Preferences file name, the class's simple name, shared by the read in
	 * checkForExistingUserSession and the write in onActionXResponseEvent so both hit the same
	 * file.
	 */
	private static final String KEY_SHARED_PREFERENCES = ActionXHelper.class.getSimpleName();
	private static final String KEY_SHARED_PREFERENCES_USER_SESSION = "actionx_user_session";
	/**
	 * Metric strings passed as the marketingMetric or extraV argument; START_SESSION and
	 * ACTION_START hold the same value, so only the local event type tells them apart.
	 */
	public static final class MARKETING_METRICS {
		public static final String START_SESSION = "s:1";
		public static final String ACTION_START = "s:1";
		public static final String END_SESSION = "-s:1";

		public static final String USER_LOGIN = "loggedIn:b:true";
		public static final String USER_LOGOUT = "loggedIn:b:false";

		public static final String INSTALL_OR_FIRST_LAUNCH = "i:1";

		public static final String SIGNUP = "signup:1";
	}

	private static final String ADVERTISER_TOKEN = "YOUR_ACTIONX_ADVERTISER_TOKEN";
	private static final String TAG = ActionXHelper.class.getSimpleName();

	/**
	 * In-memory session: null until loaded from preferences or set from a START_SESSION response,
	 * and cleared by endSession without touching the stored copy.
	 */
	private static String USER_SESSION;

	private ActionXHelper() { }

	/**
	 * Handles a null error or null message by logging a generic line instead of dereferencing it.
	 */
	private static void logError(RetrofitError re) {
		if(re != null && re.getMessage() != null) {
			re.printStackTrace();
			Log.d(TAG, "ActionX Error: " + re.getMessage());
		} else {
			Log.d(TAG, "ActionX Error: unknown");
		}
	}

	/**
	 * Built from the running API level, e.g. API 28 gives "Android:28:Unknown".
	 */
	private static String getDeviceInfo() {
		return "Android:" + android.os.Build.VERSION.SDK_INT + ":Unknown";
	}

	public static String getUserSession() { return USER_SESSION; }
	/**
	 * Reads only the in-memory field, so it reports false until some send or startSession has
	 * loaded the stored value.
	 */
	public static boolean hasUserSession() { return !StringHelper.isNullOrEmpty(getUserSession()); }

	/**
	 * Overwrites USER_SESSION only when a non-empty value is stored; a missing or empty entry
	 * leaves the field as it was and returns false.
	 */
	private static boolean checkForExistingUserSession() {
		String userSession = JTApp.getInstance().getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SHARED_PREFERENCES_USER_SESSION, null);
		if(!StringHelper.isNullOrEmpty(userSession)) {
			USER_SESSION = userSession;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires the whole string to be 8-4-4-4-12 letters or digits (not just hex); a null argument
	 * throws NullPointerException.
	 */
	public static boolean validateGUID(String guid) { return guid.matches("[0-9a-zA-Z]{8}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{12}"); }

	/**
	 * Get all available device Ids
	 */
	public static String getUserIdentifiers() {
		// Each available ID is prefixed and the list joined with "&i=", e.g. IDs "abc" and "x1"
		// give "a:abc&i=g:x1"; with neither present the result is an empty string.
		String aid = JTApp.getAndroidID();
		String ifa = JTApp.getGoogleAID();

		List<String> uids = new ArrayList<String>();
		if(!StringHelper.isNullOrEmpty(aid))
			uids.add("a:" + aid);
		if(!StringHelper.isNullOrEmpty(ifa))
			uids.add("g:" + ifa);

		return TextUtils.join("&i=", uids);
	}

	public static String getAndroidId() {
		String aid = JTApp.getAndroidID();
		// Prefixed with "a:", or null when the platform ID is empty so the request field is left
		// out.
		return !StringHelper.isNullOrEmpty(aid) ? ("a:" + aid) : null;
	}

	public static String getGoogleAID() {
		String ifa = JTApp.getGoogleAID();
		return !StringHelper.isNullOrEmpty(ifa) ? ("g:" + ifa) : null;
	}

	/**
	 * Sends data to ActionX and runs the callback when a response is received
	 */
	public static void sendActionXEvent(final ActionXResponseEvent.ActionXEventType type, final String userIdentifier1, final String userIdentifier2, final String marketingMetric, final String action, final String extraV) {
		// Logging runs even in development builds, before the early return below.
		Log.d(TAG, "ActionX send event: \n\tType: " + type.toString() + "\n\tUser Identifier(s): " + userIdentifier1 + " " + userIdentifier2 + "\n\tMarketing Metric(s): " + marketingMetric + "\n\tAction: " + action + "\n\tUnknown V Param: " + extraV);

		// Development builds return here, so they load no session, send no request and post no bus
		// event.
		if(BuildHelper.isDevelopment(JTApp.getInstance())) {
			Log.d(TAG, "Aborting ActionX event - app is in debug mode");
			return;
		}

		// A stored session is loaded first. A START_SESSION event sends no request when one exists;
		// subscribers get an event carrying "Already have a session" instead of a server response.
		if(checkForExistingUserSession() && type == ActionXResponseEvent.ActionXEventType.START_SESSION) {
			Log.e(TAG, "ActionX doesn't have a user session");
			BusProvider.getInstance().post(new ActionXResponseEvent(type, "Already have a session"));
		} else {
			// Because checkForExistingUserSession runs first in the condition above, every
			// non-development send reloads the stored session into USER_SESSION before it is read
			// here; the event type itself is not sent, only used for the local response event.
			JTApp.getInstance().getActionXApi().request(
					ADVERTISER_TOKEN,
					userIdentifier1,
					userIdentifier2,
					marketingMetric,
					USER_SESSION,
					getDeviceInfo(),
					action,
					extraV,
					new ApiCallback<String>() {
						@Override
						public void onSuccess(String axResponse, Response response) {
							// The session handler runs before the bus post so subscribers to a
							// START_SESSION response already see the new value through
							// getUserSession.
							ActionXResponseEvent actionXResponseEvent = new ActionXResponseEvent(type, axResponse);
							ActionXHelper.onActionXResponseEvent(actionXResponseEvent);
							BusProvider.getInstance().post(actionXResponseEvent);
						}

						@Override
						public void onFailure(String axResponse, RetrofitError re) {
							// Failures are only logged; no event is posted, so bus subscribers
							// hear nothing about a failed request.
							ActionXHelper.logError(re);
						}
					}
			);
		}
	}

	public static void sendActionXEvent(final ActionXResponseEvent.ActionXEventType type, final String marketingMetric, String action, String extraV) {
		// Fills both identifier slots from getAndroidId and getGoogleAID, each null when that ID
		// is unavailable.
		sendActionXEvent(type, getAndroidId(), getGoogleAID(), marketingMetric, action, extraV);
	}

	public static void sendActionXEvent(final ActionXResponseEvent.ActionXEventType type, final String marketingMetric, String action) {
		sendActionXEvent(type, marketingMetric, action, null);
	}

	public static void sendActionXEvent(final ActionXResponseEvent.ActionXEventType type, String extraV) {
		// Leaves metric and action null, so the given string travels only in the extraV field.
		sendActionXEvent(type, null, null, extraV);
	}

	/**
	 * Skips the request when a session is stored or already held in memory; otherwise sends
	 * START_SESSION, whose response becomes the session.
	 */
	public static void startSession() {
		if(checkForExistingUserSession()) {
			return;
		} else if(USER_SESSION != null) {
			Log.d(TAG, "User session already started!" + USER_SESSION);
			return;
		} else {
			ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.START_SESSION, ActionXHelper.MARKETING_METRICS.START_SESSION, null);
		}
	}

	public static void endSession() {
		// Only the field is cleared; the send path reloads the stored session, so the END_SESSION
		// request still carries it whenever preferences hold one.
		USER_SESSION = null;
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.END_SESSION, ActionXHelper.MARKETING_METRICS.END_SESSION, null);
	}

	public static void userLogin() {
		// The login metric is sent twice, as marketingMetric and as extraV.
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.USER_LOGIN, ActionXHelper.MARKETING_METRICS.USER_LOGIN, null, ActionXHelper.MARKETING_METRICS.USER_LOGIN);
	}

	public static void userLogout() {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.USER_LOGOUT, ActionXHelper.MARKETING_METRICS.USER_LOGOUT, null, ActionXHelper.MARKETING_METRICS.USER_LOGOUT);
	}

	public static void installTheApp() {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.INSTALL_OR_FIRST_LAUNCH, ActionXHelper.MARKETING_METRICS.INSTALL_OR_FIRST_LAUNCH, null);
	}

	public static void appOpenedOrActivated() {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.ACTION_START, ActionXHelper.MARKETING_METRICS.ACTION_START, null);
	}

	public static void signupForJT() {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.SIGNUP, ActionXHelper.MARKETING_METRICS.SIGNUP, null);
	}

	public static void viewProduct(long productID) {
		// Product events put "<id>:<code>" in the action field, e.g. product 42 gives "42:v"; cart
		// add, cart removal and purchase use "c", "-c" and "p".
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.PRODUCT_VIEWED, null, productID + ":v");
	}

	public static void addToCart(long productID) {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.PRODUCT_ADDED_TO_CART, null, productID + ":c");
	}

	public static void removeFromCart(long productID) {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.PRODUCT_REMOVED_TO_CART, null, productID + ":-c");
	}

	public static void purchase(long productID) {
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.PURCHASE_MADE, null, productID + ":p");
	}

	public static void completeCheckout(Double total) {
		// The total goes into extraV with a "r:" prefix, e.g. 19.99 gives "r:19.99" and a null
		// total gives "r:null".
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.CHECKOUT_COMPLETE, null, null, "r:" + total);
	}

	public static void deeplink(String uri) {
		// Uses the single-string overload, so the "deeplink:s:"-prefixed URI is sent as extraV
		// with no metric or action.
		ActionXHelper.sendActionXEvent(ActionXResponseEvent.ActionXEventType.DEEP_LINK, "deeplink:s:" + uri);
	}

	private static void onActionXResponseEvent(ActionXResponseEvent actionXResponseEvent) {
		// Only START_SESSION responses with a non-empty body become the session; it is written
		// with apply, which commits to disk asynchronously while the field updates at once.
		if(actionXResponseEvent.getType() == ActionXResponseEvent.ActionXEventType.START_SESSION) {
			if(!StringHelper.isNullOrEmpty(actionXResponseEvent.getDataPlain())) {
				USER_SESSION = actionXResponseEvent.getDataPlain();
				JTApp.getInstance().getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_SHARED_PREFERENCES_USER_SESSION, USER_SESSION).apply();
				Log.d(TAG, "ActionX set user session to " + USER_SESSION);
			}
		}
	}

}
