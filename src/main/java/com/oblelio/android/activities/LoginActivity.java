/*
 * Email login screen that also offers Facebook and Google sign-in through BaseLoginSignupActivity.
 * handleLogin reads and trims both fields and validates them. If they pass, it shows a progress
 * overlay and posts a UserTokenRequiredEvent for another bus subscriber to handle. A later
 * LoginCompletedEvent returns the user to the splash screen with RESULT_OK. The activity and its
 * LoginSignupHelper are registered on the bus only between onResume and onPause. Most overrides
 * just call super, so that the @Subscribe or @OnClick annotations attach to the base logic.
 */
package com.oblelio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.oblelio.android.R;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.DoneEvent;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.ForgotPasswordEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.LoginCompletedEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.fragments.ForgotPasswordDialogFragment;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.KeyboardHelper;
import com.oblelio.android.utils.LoginSignupHelper;
import com.oblelio.android.utils.StringHelper;
import com.squareup.otto.Subscribe;

public class LoginActivity extends BaseLoginSignupActivity {

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Tracking
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getScreenType() {
		return getString(R.string.custom_dimen_type_login);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		
		// Created before onResume, which registers the helper on the bus.
		loginSignupHelper = new LoginSignupHelper(this);
		
		setActionBarTitle(R.string.login_actionbar_title);
		
		// Set up the up action button.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// inject views
		ButterKnife.inject(this);
		// Needs the views bound by the injection above, and txtPassword must be non-null before
		// the next line.
		setupUnderlinedText();
		// Code 101 is checked in onDoneEvent, so pressing done on the password keyboard runs
		// handleLogin.
		KeyboardHelper.setDone(txtPassword, true, new DoneEvent(101));
	}

	private void setupUnderlinedText() {
		String text1 = getString(R.string.login_forgot_password);

		TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
		// Underlines the whole forgot-password text.
		StringHelper.setTextWithRedUnderlineSpan(txtForgotPassword, text1, text1, this);

		String text2 = getString(R.string.login_new_to_jt);
		String text3 = getString(R.string.login_sign_up_here);

		TextView txtSignup = (TextView) findViewById(R.id.txtSignup);
		// Only text3 is underlined, inside the combined text2 + text3.
		StringHelper.setTextWithRedUnderlineSpan(txtSignup, text2 + text3, text3, this);

	}

	@Override public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// Registers the helper alongside the activity, and onPause unregisters both.
		loginSignupHelper.register();
	}

	@Override public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		loginSignupHelper.unregister();
	}

	@Subscribe
	public void onDoneEvent(DoneEvent event) {
		// Ignores DoneEvents that carry any other response code.
		if (event.isResponseCode(101)) {
			handleLogin();
		}
	}
	
	@Override
	@OnClick({ R.id.btnFacebookSignup, R.id.btnFacebookLogin })
	@Optional
	public void onFacebookClicked() {
		super.onFacebookClicked();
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
	
	/**
	 * Only delegates, so results from the Facebook and Google flows reach the base class handling.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	@OnClick({ R.id.btnGoogleLogin })
	protected void onGoogleClicked() {
		super.onGoogleClicked();
	}

	@Override
	@Subscribe
	public void onGoogleAccessTokenReceived(final GoogleAccessTokenReceivedEvent event) {
		super.onGoogleAccessTokenReceived(event);
	}

	@Override
	@Subscribe
	public void onConfirmationDialogEvent(ConfirmationDialogEvent event) {
		// Unlike the other overrides, this hands the event to GooglePlusHelper instead of super.
		GooglePlusHelper.onConfirmationDialogEvent(event, this);
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Logic
	// ///////////////////////////////////////////////////////////////////////////////////////

	@OnClick(R.id.btnLogin)
	void handleLogin() {
		// Track Event
		AnalyticsHelper.trackLoginTapped(this, LoginSignupHelper.Method.EMAIL);

		// Hides the keyboard before validation, so an error crouton is not covered.
		hideKeyboard();

		// Both values are trimmed, so a password of only spaces becomes empty and fails
		// validation.
		String email = StringHelper.trimSafe(txtEmail.getText().toString());
		String password = StringHelper.trimSafe(txtPassword.getText().toString());

		// On failure, validateInput has already shown the error, and no request is made.
		if (validateInput(email, password)) {
			showProgressOverlay(getString(R.string.login_progress_text));

			// request a user token with the entered credentials
			BusProvider.getInstance().post(new UserTokenRequiredEvent(new UserTokenParams(email, password), false));
		}
	}

	/**
	 * Checks the email first, so at most one crouton appears. For example, an invalid email with
	 * an empty password reports only the email. The password needs just one character.
	 */
	private boolean validateInput(String email, String password) {
		boolean result = false;
		if (!StringHelper.isEmailValid(email)) {
			showCrouton(getString(R.string.login_invalid_email), CroutonHelper.STYLE_ERROR);
		} else if ((password == null) || (password.length() < 1)) {
			showCrouton(getString(R.string.login_invalid_password), CroutonHelper.STYLE_ERROR);
		} else {
			result = true;
		}

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// BE engine callbacks
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Subscribe
	public void onLoginComplete(LoginCompletedEvent event) {
		// redirect back to splash
		returnToSplash(Activity.RESULT_OK);

		// Analytics are recorded after returnToSplash is called, using this screen's name and
		// type.
		AnalyticsHelper.trackLoginComplete(this, event.getUser(), AnalyticsHelper.getScreenName(this), getScreenType());
	}

	@Subscribe
	public void onForgotDialogDismiss(ForgotPasswordEvent event) {
		// Copies the email used in the forgot-password dialog back into the login field.
		txtEmail.setText(event.getEmail());
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// User action callbacks
	// ///////////////////////////////////////////////////////////////////////////////////////
	@OnClick(R.id.txtForgotPassword)
	void onForgotPasswordClick() {
		// Prefills the dialog with the untrimmed email text.
		ForgotPasswordDialogFragment fragment = ForgotPasswordDialogFragment.newInstance(txtEmail.getText().toString());
		fragment.show(this.getSupportFragmentManager(), FORGOT_PASSWORD_FRAGMENT);
	}

	@OnClick(R.id.txtSignup)
	void onSignupClick() {
		// Passes result code 10 instead of the RESULT_OK used after login, so the splash screen
		// can tell a sign-up request apart from a completed login.
		returnToSplash(10);
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Objects
	// ///////////////////////////////////////////////////////////////////////////////////////

	// bind views
	@InjectView(R.id.txtEmail) EditText txtEmail;
	/**
	 * Both fields are set by ButterKnife.inject and nulled again by the binder's reset.
	 */
	@InjectView(R.id.txtPassword) EditText txtPassword;
	
	/**
	 * Registered and unregistered in step with the activity in onResume and onPause.
	 */
	private LoginSignupHelper loginSignupHelper;
	
	// constants
	private static final String FORGOT_PASSWORD_FRAGMENT = "forgotPasswordFragment";
}
