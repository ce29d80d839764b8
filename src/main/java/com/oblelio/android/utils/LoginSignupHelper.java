package com.oblelio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.activities.BaseLoginSignupActivity;
import com.oblelio.android.activities.ThrillistUpsellActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.ThrillistEdition;
import com.oblelio.android.api.responses.ThrillistEditionsResponse;
import com.oblelio.android.api.responses.TokenResponse;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.HideProgressOverlayEvent;
import com.oblelio.android.events.LoginCompletedEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.SignupCompletedEvent;
import com.oblelio.android.events.ThrillistEditionsReceivedEvent;
import com.oblelio.android.events.UserInfoRequiredEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.model.User;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A class that encapsulates the login and signup process as a single flow. Specifically, it contains
 * the chain of events that must occur in order for a user to login, e.g. get user token, get user info,
 * etc. It contains methods for initiating the flow from both the signup and login flows. The events
 * that are posted to the bus from various callbacks trigger the next step in the chain. This is done
 * so that the activities can simply "call" the login or signup methods from this class without having
 * a need to parse the data that comes back. The events process the data and transition the user through
 * the login and signup steps. Once the user is through the whole process, when there is not more work to
 * be done, a LoginCompletedEvent is sent that the activity can handle to finish the activity.
 */
public class LoginSignupHelper {

	/**
	 * Sign-in methods reported to analytics.
	 */
	public enum Method {
		EMAIL, FACEBOOK, GOOGLE, LOGIN
	}
public static final String LOGGED_IN_USING = "loggedInUsing";
	public static final int REQUEST_CODE_THRILLIST_UPSELL = 20;
	public static final String ERROR_EXISTING_JT_NOT_LINKED = "existing_jt_account_not_linked";
	public static final String ERROR_EXISTING_JT_LINKED = "existing_jt_account_linked";

	private static final String ERROR_INVALID_LOGIN = "invalid_grant";

	/**
	 * Held weakly so pending callbacks do not keep a finished activity alive; every use has to
	 * cope with the activity being gone.
	 */
	private final WeakReference<Activity> activityRef;

	public LoginSignupHelper(Activity activity) {
		this.activityRef = new WeakReference<>(activity);
	}

	public void register(){
		BusProvider.getInstance().register(this);
	}

	public void unregister(){
		BusProvider.getInstance().unregister(this);
	}

	private boolean hasActivityRef() {
		return this.activityRef != null && this.activityRef.get() != null;
	}

	/*
	 * Manage the outcome between signing up and just simply logging in using an existing account.
	 */
	@DebugLog
	@Subscribe
	public void onUserTokenRequired(UserTokenRequiredEvent event) {
		// Signup token leads to SignupCompletedEvent and then edition selection. Login token leads
		// to user info and then LoginCompletedEvent.
		if (event.isSignup()) {
			fetchUserTokenForSignup(event.getUserTokenParams());
		} else {
			fetchUserTokenForLogin(event.getUserTokenParams());
		}
	}

	/*
	 * Signup the user with their Facebook credentials. This uses a separate end point for Facebook
	 * signup which returns user info directly instead of a user token.
	 */
	@DebugLog
	public static void signupWithFacebook(Context context, final FacebookParams fbSignupParams) {
		// Static, but the UserTokenRequiredEvent it posts is handled only by a registered helper
		// instance.
		final WeakReference<Context> contextRef = new WeakReference<>(context);

		RequestHelper.doClientRequest(new Runnable() {
			@Override
			public void run() {
				// The client access token is read when the runnable runs, not when the request is
				// queued.
				fbSignupParams.setSignupParams(JTApp.getInstance().getClientAccessToken());

				ObleLioSecureApi api = JTApp.getInstance().getObleLioSecureApi();
				api.signupWithFacebook(fbSignupParams, new ApiCallback<UserInfoResponse>() {
					@DebugLog
					@Override
					public void onSuccess(UserInfoResponse userInfoResponse, Response response) {
						// immediately store these response results.
						User user = User.getInstance();
						user.initFromUserInfo(userInfoResponse.user);
						user.save();


						Context context = contextRef.get();
						if (context != null) {
							AnalyticsHelper.trackSignUpSuccess(context, Method.FACEBOOK);
						}

						// generate a new user token event to finalize the process of getting user info and set the
						// signup flag to true.
						UserTokenParams params = new UserTokenParams(fbSignupParams.email, fbSignupParams.fbToken, "facebook");
						// true sends this through the signup path, so a new Facebook user goes on
						// to edition selection instead of finishing straight away.
						BusProvider.getInstance().post(new UserTokenRequiredEvent(params, true));
					}

					@DebugLog
					@Override
					public void onFailure(UserInfoResponse userInfoResponse, RetrofitError error) {
						// If the e-mail is already linked with an existing ObleLio account, log in with the
						// Facebook token instead.
						if (userInfoResponse != null && userInfoResponse.hasErrorCode() && ERROR_EXISTING_JT_LINKED.equals(userInfoResponse.getErrorCode())) {
							// show the Facebook login progress overlay.
							BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.login_with_fb_progress_text));

							// generate a new user token event to finalize the process of getting user info and set the
							// signup flag to false, as this is the process of simply logging in with a Facebook token.
							UserTokenParams userTokenParams = new UserTokenParams(fbSignupParams.email, fbSignupParams.fbToken, "facebook");
							BusProvider.getInstance().post(new UserTokenRequiredEvent(userTokenParams, false));
						} else {
							showErrorCrouton(userInfoResponse, JTApp.getInstance().getString(R.string.api_standard_error));
						}
					}

					@DebugLog
					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess() {
						// Keeps the progress indicator up because later steps continue the flow.
						// It is hidden by the HideProgressOverlayEvent posted at the end.
						return false;
					}
				});
			}
		});
	}

	@DebugLog
	private void fetchUserTokenForLogin(final UserTokenParams userTokenParams) {
		RequestHelper.doClientRequest(new Runnable() {
			@Override
			public void run() {
				// Captured before the request is sent and stored together with the token.
				final long requestTime = DateTimeHelper.getUnixTime();

				JTApp.getInstance().getObleLioSecureApi().getUserToken(userTokenParams, new ApiCallback<TokenResponse>() {
					@DebugLog
					@Override
					public void onSuccess(TokenResponse tokenResponse, Response response) {
						// immediately store these response results.
						User user = User.getNewInstance();
						user.setUserAccessToken(tokenResponse, requestTime);
						user.save();

						sendLoginSuccessTrackingEvent(userTokenParams.authType);

                        // remember which google account was used to log in.
                        if (isGoogleLogin(userTokenParams.authType)) {
                            // Recorded only after the token succeeds, so a failed Google login
                            // leaves the remembered account unchanged.
                            JTApp.getInstance().setCurrentGoogleAccount(userTokenParams.username);
                        }

						// dispatch the next event in our chain, a request for user information
						BusProvider.getInstance().post(new UserInfoRequiredEvent(tokenResponse.accessToken));
					}

					@DebugLog
					@Override
					public void onFailure(TokenResponse apiResponse, RetrofitError retrofitError) {
						String progressIndicatorErrorText = null;

						final JTApp app = JTApp.getInstance();

						if (isInvalidLogin(retrofitError, apiResponse)) {
							progressIndicatorErrorText = app.getString(R.string.login_invalid_info);
						} else {
							progressIndicatorErrorText = app.getString(R.string.api_standard_error);
						}

						if (isGoogleLogin(userTokenParams.authType)) {
							// For Google logins the password field carries the Google token. A
							// rejected token is invalidated so the next attempt does not reuse it.
							if (apiResponse != null && "invalid_token".equals(apiResponse.getErrorCode())) {
								GoogleAuthUtil.invalidateToken(app, userTokenParams.password);
							}
						}

                        showErrorCrouton(apiResponse, progressIndicatorErrorText);
					}

					@DebugLog
					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess() {
						return false;
					}

					private boolean isGoogleLogin(final String authType) {
						return "google".equals(authType);
					}

					@DebugLog
					private boolean isInvalidLogin(RetrofitError retrofitError, TokenResponse apiResponse) {
						boolean result = false;

						// When a RetrofitError is present, only its body is checked and
						// apiResponse is ignored. Reading the body consumes its stream.
						if (retrofitError != null) {
							if (retrofitError.getResponse() != null && retrofitError.getResponse().getBody() != null) {

								try {
									String errorText = StringHelper.inputStreamToString(retrofitError.getResponse().getBody().in());

									if (errorText != null) {
										result = errorText.contains(ERROR_INVALID_LOGIN);
									}
								} catch (IOException e) {
									//result stays false.
								}
							}
						} else if (apiResponse != null) {
							if (apiResponse.error.equals(ERROR_INVALID_LOGIN)) {
								result = true;
							}
						}

						return result;
					}

					@DebugLog
					private void sendLoginSuccessTrackingEvent(final String authType) {
						Activity activity = activityRef.get();
						if (activity != null) {
							// Only "google" and "facebook" are mapped; any other auth type is
							// reported as EMAIL.
							if ("google".equals(authType)) {
								AnalyticsHelper.trackLoginSuccess(activity, Method.GOOGLE);
							} else if ("facebook".equals(authType)) {
								AnalyticsHelper.trackLoginSuccess(activity, Method.FACEBOOK);
							} else {
								AnalyticsHelper.trackLoginSuccess(activity, Method.EMAIL);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Respond to an event requesting the current user's information, which is needed when we store their credentials for later
	 * use or for simply getting their name when they logged in.
	 *
	 * @param userInfoRequiredEvent the {@code UserInfoRequiredEvent}
	 */
	@DebugLog
	@Subscribe
	public void onUserInfoRequired(UserInfoRequiredEvent userInfoRequiredEvent) {
		fetchUserInfo(userInfoRequiredEvent.getUserAccessToken());
	}

	@DebugLog
	private void fetchUserInfo(final String userAccessToken) {
		JTApp.getInstance().getObleLioSecureApi().getUserInfo(userAccessToken, true, true, new ApiCallback<UserInfoResponse>() {
			@DebugLog
			@Override
			public void onSuccess(UserInfoResponse userInfoResponse, Response response) {
				// immediately store these response results.
				User user = User.getInstance();
				user.initFromUserInfo(userInfoResponse.user);
				// The logged-in flag is set only once user info arrives, not when the token is
				// received.
				user.setLoggedIn(true);
				user.save();

				if (userInfoResponse.user.orderCount > 0) {
					// Assumes the activity is a BaseObleLioActivity.
					BaseObleLioActivity activity = (BaseObleLioActivity) activityRef.get();
					if (activity != null) {
						AnalyticsHelper.trackBuyerStatus(activity);
					}
				}

				// Admin mode follows the server's isEmployee flag on every login.
				JTApp.getInstance().setAdminMode(userInfoResponse.user.isEmployee);

				// hide the progress overlay and post an event stating that login is complete.
				BusProvider.getInstance().post(new HideProgressOverlayEvent());
				BusProvider.getInstance().post(new LoginCompletedEvent(userInfoResponse.user));
			}

			@DebugLog
			@Override
			public void onFailure(UserInfoResponse apiResponse, RetrofitError retrofitError) {
				showErrorCrouton(apiResponse, JTApp.getInstance().getString(R.string.api_standard_error));
			}

			@Override
			protected boolean shouldDismissProgressIndicatorOnSuccess() {
				return false;
			}
		});
	}

	@DebugLog
    private void fetchUserTokenForSignup(final UserTokenParams userTokenParams) {
        RequestHelper.doClientRequest(new Runnable() {
			@Override
			public void run() {
				JTApp.getInstance().getObleLioSecureApi().getUserToken(userTokenParams, new ApiCallback<TokenResponse>() {
					@Override
					public void onSuccess(TokenResponse tokenResponse, Response response) {
						// dispatch the next event in our chain...successful signups signal the app to
						// continue through the signup process, specifically the screens to select the
						// Thrillist edition.
						BusProvider.getInstance().post(new SignupCompletedEvent(tokenResponse));

						BaseObleLioActivity activity = (BaseObleLioActivity) activityRef.get();
						if (activity != null) {
							AnalyticsHelper.trackSignUpComplete(activity, userTokenParams.authType);
						}
					}

					@Override
					public void onFailure(TokenResponse apiResponse, RetrofitError retrofitError) {
						showErrorCrouton(apiResponse, JTApp.getInstance().getString(R.string.api_standard_error));
					}

					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess() {
						return false;
					}
				});
			}
		});
    }

	@DebugLog
	@Subscribe
	public void onSignupCompletedEvent(SignupCompletedEvent signupCompletedEvent) {
		// On signup the user is marked logged in from the token alone, without a user-info fetch.
		final long requestTime = DateTimeHelper.getUnixTime();

		// immediately store these response results.
		User user = User.getInstance();
		user.setUserAccessToken(signupCompletedEvent.getTokenResponse(), requestTime);
		user.setLoggedIn(true);
		user.save();

		fetchThrillistEditions();

		AnalyticsHelper.jitrTrackEvent(JTApp.getInstance().getString(R.string.jitr_event_signup));
	}

	@DebugLog
	private void fetchThrillistEditions() {
		JTApp.getInstance().getObleLioApi().fetchThrillistEditions(new ApiCallback<ThrillistEditionsResponse>(){
			@Override
			public void onSuccess(ThrillistEditionsResponse apiResponse, Response response) {
				BusProvider.getInstance().post(new ThrillistEditionsReceivedEvent(apiResponse.editions));
			}

			@Override
			public void onFailure(ThrillistEditionsResponse apiResponse, RetrofitError retrofitError) {
				showErrorCrouton(apiResponse);

				//finish the signup flow without the edition selection.
				BaseLoginSignupActivity activity = (BaseLoginSignupActivity) activityRef.get();
				if (activity != null) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}

			@Override
			protected boolean shouldDismissProgressIndicatorOnSuccess() {
				return false;
			}
		});

	}

	@DebugLog
	@Subscribe
    public void onThrillistEditionsReceived(ThrillistEditionsReceivedEvent thrillistEditionsReceivedEvent) {
		// Stops here when there is no longer an activity to start the upsell from.
		if (!hasActivityRef()) {
			// no activity to start the upsell from.
			return;
		}

        ThrillistEdition[] editions = thrillistEditionsReceivedEvent.getEditions();
        ThrillistEdition defaultEdition = null;
		User user = User.getInstance();

		// get default thrillist selection based on user's current location
        // if we already have the user's edition, use it
		if (user.hasThrillistEdition()) {
			defaultEdition = user.getThrillistEdition();
		} else {
			defaultEdition = getNearestThrillistEdition(editions);
		}

		// stop the progress dialog and start the Thrillist edition signup activity to get the information
        // that we need from the user about their edition
		BusProvider.getInstance().post(new HideProgressOverlayEvent());

		Intent intent = new Intent(activityRef.get(), ThrillistUpsellActivity.class)
				.putExtra("editions", editions)
				.putExtra("current_edition", defaultEdition);

		// The choice comes back to this activity's onActivityResult with
		// REQUEST_CODE_THRILLIST_UPSELL.
		activityRef.get().startActivityForResult(intent, REQUEST_CODE_THRILLIST_UPSELL);
    }

	/**
	 * Get the thrillist edition nearest to the user's current location, or null if one could not be found
	 */
	@DebugLog
	private ThrillistEdition getNearestThrillistEdition(ThrillistEdition[] editions) {

		LocationManager locationManager = (LocationManager) JTApp.getInstance().getSystemService(Context.LOCATION_SERVICE);

		// Get last location and use that if we have one
		Location bestLocation = LocationHelper.getBestLastKnownLocation(locationManager);

		//if location is still null, use (0,0)
		if (bestLocation == null) {
			// With no fix from any provider, distances are measured from (0,0), so usually no
			// edition is within range and the id 2 fallback applies.
			bestLocation = new Location("currentLocation");
			bestLocation.setLatitude(0);
			bestLocation.setLongitude(0);
		}

		ThrillistEdition nearestEdition = null;

		if (editions != null && editions.length > 0) {
			Location otherLocation = new Location("editionLocation");
			bestLocation.distanceTo(otherLocation);
			// 50 miles × 1609.34 m = 80467 m; distanceTo returns meters.
			final float MILES_UNDER_50_MILES = 80467f;
			float shortestDistance = Float.MAX_VALUE;
			float distance;

			for (int i = 0; i < editions.length; i++) {
				otherLocation.setLatitude(editions[i].lat);
				otherLocation.setLongitude(editions[i].lng);
				distance = bestLocation.distanceTo(otherLocation);

				// take the nearest edition within 50 miles (in meters); edition 2 is the
				// fallback while no edition has been chosen yet.
				if ((distance < shortestDistance && distance < MILES_UNDER_50_MILES)
						|| (nearestEdition == null && editions[i].id == ThrillistUpsellActivity.THRILLIST_EDITION_ID)) {
					shortestDistance = distance;
					nearestEdition = editions[i];
				}
			}
		}
		// Null when editions is null or empty, or when nothing is within range and no edition has
		// id 2.
		return nearestEdition;
	}
}
