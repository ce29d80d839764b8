/*
 * Runs the email signup screen and, on success or on a duplicate account, logs the user in over
 * the event bus. onCreate binds the views and switches the 21+ switch on at first creation. It
 * also underlines the link texts and, on a first portrait launch, focuses the email field with the
 * keyboard shown. A signup tap trims and validates email, password and zip, then URL-encodes the
 * credentials and calls secureApi.signUp inside RequestHelper.doClientRequest. A success saves a
 * new User and posts UserTokenRequiredEvent with the decoded credentials. The error code
 * "register_create_user" turns into a login attempt, and bus events reach this screen only between
 * onResume and onPause.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.SignUpParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.LoginCompletedEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.LoginSignupHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.PreferenceSwitch;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupActivity extends BaseLoginSignupActivity {

	/**
	 * Package-private so the injector can assign it; reset sets it back to null.
	 */
	@InjectView(R.id.preference_switch_is_21)
	PreferenceSwitch switchIs21;

	/**
	 * Set in onCreate and used by signUp for the signup request.
	 */
	private ObleLioSecureApi secureApi;
	/**
	 * Created in onCreate and registered and unregistered together with this activity's bus
	 * subscription.
	 */
	private LoginSignupHelper loginSignupHelper;

    @Override
    public String getScreenType() { return getString(R.string.custom_dimen_type_login); }

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
        ButterKnife.inject(this);

		loginSignupHelper = new LoginSignupHelper(this);

		ButterKnife.inject(this);
		setActionBarTitle(R.string.signup_actionbar_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		secureApi = getSecureApi();
		// The switch is set to checked only on first creation; on recreation this code leaves it
		// alone.
		if (savedInstanceState == null) {
			switchIs21.setChecked(true);
		}

		String termsOfUse = getString(R.string.signup_terms_of_use);
		StringHelper.setTextWithRedUnderlineSpan(txtTermsOfUse, termsOfUse, termsOfUse, this);

		String privacyPolicy = getString(R.string.signup_privacy_policy);
		StringHelper.setTextWithRedUnderlineSpan(txtPrivacyPolicy, privacyPolicy, privacyPolicy, this);

		String intTermsOfUse = getString(R.string.signup_international_terms_of_service);
		StringHelper.setTextWithRedUnderlineSpan(txtIntTermsOfUse, intTermsOfUse, intTermsOfUse, this);

		String alreadyMember = getString(R.string.signup_already_have_account);
		String logInHere = getString(R.string.signup_log_in_here);
		// For the first three links the whole text is underlined; here the text is "already have
		// an account" plus "log in here", and only the second part is underlined.
		StringHelper.setTextWithRedUnderlineSpan(txtLogin, alreadyMember + logInHere, logInHere, this);

		// is_portrait is a resource flag, so this keyboard-and-focus behaviour applies only on a
		// first launch with the portrait resources.
		if(savedInstanceState == null && getResources().getBoolean(R.bool.is_portrait))
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			txtEmail.requestFocus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is balanced with the unregister calls in onPause, so the @Subscribe
		// handlers run only while the activity is in the foreground.
		BusProvider.getInstance().register(this);
		loginSignupHelper.register();
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		loginSignupHelper.unregister();
	}

	/**
	 * The extras carry resource ids, not resolved text, under the keys "title" and "html".
	 */
	private void launchAgreement(int titleResId, int agreementResId) {
		startActivity(new Intent(this, HtmlActivity.class)
			.putExtra("title", titleResId)
			.putExtra("html", agreementResId));
	}

	@OnClick(R.id.txtTermsOfUse)
	void onTOSClick() {
		launchAgreement(R.string.agreement_title_terms, R.string.terms_and_conditions);
	}

	@OnClick(R.id.txtPrivacyPolicy)
	void onPrivacyPolicyClick() {
		launchAgreement(R.string.agreement_title_privacy, R.string.privacy_policy);
	}

	@OnClick(R.id.txtIntTermsOfService)
	void onIntTOSClick() {
		launchAgreement(R.string.agreement_title_int_terms, R.string.international);
	}

	@OnClick(R.id.txtLogin)
	void onLoginClick() {
		returnToSplash(11);
	}

	@Override
	@Subscribe
	public void onGoogleAccessTokenReceived(GoogleAccessTokenReceivedEvent event) {
		super.onGoogleAccessTokenReceived(event);
	}

	@Override
	@Subscribe
	public void onFacebookStateChanged(FacebookStateChangeEvent event) {
		super.onFacebookStateChanged(event);
	}

	@Override
	@Subscribe
	public boolean onFacebookMeRequestCompleted(FacebookMeRequestCompletedEvent event) {
		return super.onFacebookMeRequestCompleted(event);
	}

	@OnClick(R.id.btnSignup)
	void onSignupClick() {
		AnalyticsHelper.trackEvent(this, R.string.event_signup, 0, R.string.event_signup_label_tapped, null);
		handleSignup();
	}

	/**
	 * Builds the request from the form: every text field is trimmed, and is21 is 1 when the switch
	 * is checked and 0 otherwise.
	 */
	private void handleSignup() {
		hideKeyboard();

		final SignUpParams signupParams = new SignUpParams();
		signupParams.method = "email";
		signupParams.email = StringHelper.trimSafe(txtEmail.getText().toString());
		signupParams.password = StringHelper.trimSafe(txtPassword.getText().toString());
		signupParams.zip = StringHelper.trimSafe(txtZip.getText().toString());
		signupParams.is21 = switchIs21.isChecked() ? 1 : 0;

		// The progress overlay and request start only when validation passes; otherwise the user
		// sees the validation message.
		if (validateInput(signupParams)) {
			showProgressOverlay(getString(R.string.signup_progress_text));
			signUp(signupParams);
		}
	}

	/**
	 * Fields are checked in order (email, password, zip) and only the first failure is reported.
	 * For example, a valid email with an empty password shows only the password error and returns
	 * false.
	 */
	private boolean validateInput(final SignUpParams signupParams) {
		boolean valid = false;
		if (!StringHelper.isEmailValid(signupParams.email)) {
			showCrouton(getString(R.string.signup_invalid_email), CroutonHelper.STYLE_ERROR);
		} else {
			if (signupParams.password == null || signupParams.password.length() < 1) {
				showCrouton(getString(R.string.signup_invalid_password), CroutonHelper.STYLE_ERROR);
			} else {
				if (signupParams.zip == null || signupParams.zip.length() < 1) {
					showCrouton(getString(R.string.signup_invalid_zip), CroutonHelper.STYLE_ERROR);
				} else {
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * The encoding changes the shared params object in place, which is why both login paths decode
	 * email and password again. If UTF-8 is unsupported the stack trace is printed and the raw
	 * values are sent.
	 */
	private void signUp(final SignUpParams signupParams) {
		try {
			signupParams.email = URLEncoder.encode(signupParams.email, "UTF-8");
			signupParams.password = URLEncoder.encode(signupParams.password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		RequestHelper.doClientRequest(new Runnable() {
			@Override
			public void run() {
				// The client access token is read when the runnable runs, not when signUp is
				// called.
				signupParams.clientAccessToken = JTApp.getInstance().getClientAccessToken();
				secureApi.signUp(signupParams, new ApiCallback<UserInfoResponse>() {
					@Override
					public void onSuccess(UserInfoResponse userInfoResponse, Response response) {
						User user = User.getNewInstance();
						user.initFromUserInfo(userInfoResponse.user);
						// defaultEdition may be absent; the user's edition fields are only set
						// when the response includes it.
						if (userInfoResponse.defaultEdition != null) {
							user.setThrillistEditionId(userInfoResponse.defaultEdition.id);
							user.setThrillistEditionName(userInfoResponse.defaultEdition.name);
						}
						user.save();

						AnalyticsHelper.trackSignUpSuccess(SignupActivity.this, LoginSignupHelper.Method.EMAIL);
						//Log the user in once they sign up.
						UserTokenParams params = new UserTokenParams(
								URLDecoder.decode(signupParams.email),
								URLDecoder.decode(signupParams.password));
						//Don't dismiss the progress indicator, because we are logging in next.
						BusProvider.getInstance().post(new UserTokenRequiredEvent(params, true));
					}

					@Override
					public void onFailure(UserInfoResponse apiResponse, RetrofitError re) {
						// A true result means a login was started for an existing account, so the
						// generic error message is skipped.
						if(!loginIfAlreadyRegistered(apiResponse, signupParams)) {
							showErrorCrouton(
									apiResponse,
									getString(R.string.api_standard_error));
						}
					}

					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess() {
						return false;
					}
				});
			}
		});
	}


	/**
	 * Returns true only for a non-null response whose error code is "register_create_user", and
	 * then starts a login. Any other code, a response with no code, or a null response returns
	 * false.
	 */
	private boolean loginIfAlreadyRegistered(UserInfoResponse apiResponse,
												   SignUpParams signUpParams) {
		boolean registered = false;
		if (apiResponse != null && apiResponse.hasErrorCode()) {
			String apiError = apiResponse.getErrorCode();
			if (apiError.equals("register_create_user")) {
				registered = true;
				//Go ahead and try to log in if the person submitted the correct credentials
				loginRegisteredUser(signUpParams);
			}
		}
		return registered;
	}

	private final void loginRegisteredUser(SignUpParams signUpParams) {
		// The overlay text changes to the login message, and the event is posted with false,
		// unlike the success path, which posts true.
		showProgressOverlay(getString(R.string.login_progress_text));
		BusProvider.getInstance().post(new UserTokenRequiredEvent(
				new UserTokenParams(
						URLDecoder.decode(signUpParams.email),
						URLDecoder.decode(signUpParams.password)), false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public String getScreenName() {
		return getString(R.string.screen_name_sign_up);
	}

	@Subscribe
	public void onLoginComplete(LoginCompletedEvent event) {
		returnToSplash(RESULT_OK);
		AnalyticsHelper.trackLoginComplete(this, event.getUser(), AnalyticsHelper.getScreenName(this), getScreenType());
	}
}
