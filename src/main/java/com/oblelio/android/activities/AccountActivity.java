/*
 * Lets the signed-in user edit their email, names, birthday, gender and daily-newsletter flag, and
 * connect or disconnect Google and Facebook accounts. onCreate fills the form from the User
 * singleton and, on a fresh start, asks the server for user info. onResume registers on the event
 * bus and adds text watchers, and onPause removes both, so bus events and revalidation happen only
 * while the screen is in front. Edits and gender changes run validateConfirm, which sets
 * isConfirmEnabled and warningMessage for the confirm button. Each social connect or disconnect
 * call is followed by a user-info fetch tagged with a request code, whose AccountConnectionEvent
 * saves the user and relabels the buttons.
 */
package com.oblelio.android.activities;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.doomonafireball.betterpickers.datepicker.DatePickerBuilder;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.adapters.HintingStringSpinnerAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.EditUserParams;
import com.oblelio.android.api.params.FacebookParams;
import com.oblelio.android.api.params.GoogleParams;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.AccountConnectionEvent;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.FacebookMeRequestCompletedEvent;
import com.oblelio.android.events.FacebookStateChangeEvent;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.UserInfoReceivedEvent;
import com.oblelio.android.events.UserInfoRequiredEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.FetchGoogleAccessTokenTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.FacebookHelper;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.TriggerMailHelper;
import com.oblelio.android.views.CustomEditText;
import com.oblelio.android.views.PreferenceSwitch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountActivity extends BaseFacebookActivity implements DatePickerDialogFragment.DatePickerDialogHandler
{

	static final String TAG = AccountActivity.class.getSimpleName();

	/**
	 * Server error code whose failures get the specific "update failed" text; every other failure
	 * uses the generic error crouton.
	 */
	private static final String ERROR_CODE_SAVE_FAILED = "unspecified_error";

	/**
	 * Request codes tag a user-info fetch so its success knows which event to post: GENERAL posts
	 * UserInfoReceivedEvent, while GOOGLE and FACEBOOK post AccountConnectionEvent with account
	 * type 0 or 1.
	 */
	private static final int USER_INFO_REQUEST_CODE_GENERAL = 0;

	private static final int USER_INFO_REQUEST_CODE_GOOGLE = 1;

	private static final int USER_INFO_REQUEST_CODE_FACEBOOK = 2;

	/**
	 * Display pattern for the birthday button, e.g. "March 05, 1990". getBirthValue parses the
	 * button text back with this same pattern, so both uses must stay in step.
	 */
	private static final String DATE_FORMAT_SPINNER = "MMMM dd, yyyy";

	@InjectView(R.id.button_account_birthday)
	Button birthdayButton;

	@InjectView(R.id.button_confirm)
	Button confirmButton;

	/**
	 * Found by id in onCreate rather than injected; validateConfirm treats null as no gender
	 * chosen.
	 */
	Spinner genderSpinner;

	@InjectView(R.id.edit_text_account_email)
	CustomEditText email;

	@InjectView(R.id.edit_text_account_first_name)
	CustomEditText firstName;

	@InjectView(R.id.edit_text_account_last_name)
	CustomEditText lastName;

	PreferenceSwitch subscribeSwitch;

	/**
	 * Hint or label of the first invalid field, set by validateConfirm and shown by
	 * onConfirmButtonClick while confirm is disabled.
	 */
	String warningMessage;

	/**
	 * Outcome of the latest validateConfirm run; decides whether a confirm click saves or shows
	 * the warning.
	 */
	boolean isConfirmEnabled;

	@Override
	public String getScreenType()
	{
		return getString(R.string.custom_dimen_type_account);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account, true, true, savedInstanceState);

		// Must run before any injected field is touched below; until then birthdayButton, email,
		// firstName, lastName and confirmButton are null.
		ButterKnife.inject(this);

		User user = User.getInstance();

		email.setText(user.getEmail());
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());

		// The stored "yyyy-MM-dd" birthday is reformatted for display; a missing or unparseable
		// one becomes "", which leaves the grey hint showing.
		setBirthday(getBirthString());

		genderSpinner = (Spinner) ButterKnife.findById(this, R.id.spinner_account_gender);
		genderSpinner.setAdapter(new HintingStringSpinnerAdapter(this, R.string.account_gender_hint_format,
				R.string.account_gender_hint_label, R.array.account_gender));
		// Position 0 of the adapter is the hint row, so value indexes shift by one. A gender at
		// value index 1 selects position 2, and an unknown gender (index -1) selects the hint.
		int index = StringHelper.indexOfString(getResources().getStringArray(R.array.account_gender_vaules),
				user.getGender());
		genderSpinner.setSelection(index > -1 ? index + 1 : 0);

		subscribeSwitch = (PreferenceSwitch) ButterKnife.findById(this, R.id.preference_switch_account_subscribe);
		subscribeSwitch.setChecked(user.isSubscribedDaily());

		confirmButton.setText(getString(R.string.account_confirm_button));

		// On a fresh start the social buttons are disabled and show spinners until user info
		// arrives. After a rotation they show their labels at once.
		updateSocialConnectButtons(user.isGoogleConnected(), user.isFacebookConnected(), savedInstanceState == null);

		// don't do that if just rotating
		if (savedInstanceState == null)
		{
			// Success posts UserInfoReceivedEvent, which saves the user and replaces the spinners.
			// Failure restores the buttons from the cached User state.
			fetchUserInfo(USER_INFO_REQUEST_CODE_GENERAL);
		}

		ImageButton buttonBuyWithGoogleWallet = (ImageButton) ButterKnife.findById(this,
				R.id.button_buy_with_google_bottom);
		// findById yields null when the layout lacks this view, so it is hidden only when present.
		if (buttonBuyWithGoogleWallet != null)
		{
			buttonBuyWithGoogleWallet.setVisibility(View.GONE);
		}
	}

	private void setBirthday(String birthDate)
	{
		// Null or empty shows the hint in grey, anything else the date in black. getBirthValue
		// relies on the hint text failing to parse as a date.
		if (StringHelper.isNullOrEmpty(birthDate))
		{
			birthdayButton.setText(R.string.account_hint_birthday);
			birthdayButton.setTextColor(getResources().getColor(R.color.jt_greymid));
		}
		else
		{
			birthdayButton.setText(birthDate);
			birthdayButton.setTextColor(getResources().getColor(R.color.jt_black));
		}
	}

	@OnClick(R.id.button_account_birthday)
	void showDatePicker()
	{
		DatePickerBuilder datePickerBuilder = new DatePickerBuilder().setFragmentManager(getSupportFragmentManager())
				.setStyleResId(R.style.jt_date_picker);
		// Presets the picker from the saved User birthday, not the button text. "1990-03-05"
		// splits into year 1990, month 3 - 1 = 2 (zero-based) and day 5. A date picked but not yet
		// saved is therefore not preset.
		String birthString = User.getInstance().getBirthday();
		if (birthString != null)
		{
			String birthArray[] = birthString.split("[-]");
			datePickerBuilder.setYear(Integer.valueOf(birthArray[0]))
					.setMonthOfYear(Integer.valueOf(birthArray[1]) - 1).setDayOfMonth(Integer.valueOf(birthArray[2]));
		}
		datePickerBuilder.show();
	}

	@Override
	public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth)
	{
		// monthOfYear is zero-based, matching GregorianCalendar. The pick only changes the button
		// text; User gets it after confirm and a successful edit call.
		GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		setBirthday(formatBirthDate(cal.getTime()));
	}

	private Date getBirthDate()
	{
		Date date;
		// Returns null both when no birthday is stored and when it fails to parse.
		if (User.getInstance().getBirthday() == null)
		{
			date = null;
		}
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try
			{
				date = formatter.parse(User.getInstance().getBirthday());
			}
			catch (ParseException e)
			{
				date = null;
			}
		}
		return date;
	}

	private String formatBirthDate(Date birthDate)
	{
		String formattedDate;
		if (birthDate != null)
		{
			// Uses the device's configured locale, so the month name is localized; getBirthValue
			// parses with the same locale.
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SPINNER, getResources().getConfiguration().locale);
			formattedDate = formatter.format(birthDate);
		}
		else
		{
			formattedDate = null;
		}
		return formattedDate;
	}

	private String getBirthString()
	{
		Date birthDate = getBirthDate();
		String birthDateString = formatBirthDate(birthDate);
		// Turns a missing date into "" so setBirthday shows the hint.
		if (birthDateString == null)
		{
			birthDateString = "";
		}
		return birthDateString;
	}

	@OnItemSelected(R.id.spinner_account_gender)
	void validateConfirm()
	{
		// Checks run in order and stop at the first failure, so warningMessage names only that
		// field. Last name and birthday are not checked.
		if (!StringHelper.isEmailValid(email))
		{
			warningMessage = (String) email.getHint();
			isConfirmEnabled = false;
		}
		else if (StringHelper.isNullOrEmpty(firstName))
		{
			warningMessage = (String) firstName.getHint();
			isConfirmEnabled = false;
		}
		else if (genderSpinner == null || genderSpinner.getSelectedItemPosition() == 0)
		{
			warningMessage = getString(R.string.account_gender);
			isConfirmEnabled = false;
		}
		else
		{
			isConfirmEnabled = true;
		}
		// Only the background changes. The button stays clickable so onConfirmButtonClick can show
		// the warning.
		confirmButton.setBackgroundResource(isConfirmEnabled ? R.drawable.selector_button_primary
				: R.drawable.selector_button_secondary);
	}

	protected void editUserDetails()
	{
		final EditUserParams params = new EditUserParams();
		params.email = email.getText().toString();
		try
		{
			// The email is URL-encoded before sending. If encoding throws, the raw text is sent.
			params.email = URLEncoder.encode(params.email, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		params.firstName = firstName.getText().toString();
		params.lastName = lastName.getText().toString();
		// Converted to the stored "yyyy-MM-dd" form, or the saved value when the button shows the
		// hint.
		params.birthday = getBirthValue();
		params.gender = getGenderValue();
		// The newsletter flag is sent as 1 or 0.
		params.dailyNewsletter = subscribeSwitch.isChecked() ? 1 : 0;
		RequestHelper.doUserRequest(new Runnable()
		{
			@Override
			public void run()
			{
				BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.account_overlay));
				getSecureApi().editUser(params, new ApiCallback<UserInfoResponse>()
				{

					@Override
					public void onSuccess(UserInfoResponse userResponse, Response response)
					{
						// Server values overwrite the cached user fields before save, so the local
						// copy matches what the server accepted.
						User user = User.getInstance();
						user.setEmail(userResponse.user.email);
						user.setFirstName(userResponse.user.firstName);
						user.setLastName(userResponse.user.lastName);
						user.setBirthday(userResponse.user.birthday);
						user.setGender(userResponse.user.gender);
						user.setSubscribedDaily(userResponse.user.subscriptions.daily);
						user.save();
						// The switch is compared with the value just saved from the server. The
						// subscribe event is tracked only when the two differ.
						if (User.getInstance().isSubscribedDaily() != subscribeSwitch.isChecked())
						{
							AnalyticsHelper.trackEvent(
									getApplicationContext(),
									getString(R.string.event_email),
									getString(R.string.event_email_action_subscribe),
									getString(subscribeSwitch.isChecked() ? R.string.yes : R.string.no), null);
						}
						showCrouton(R.string.account_updated, CroutonHelper.STYLE_INFO);
					}

					@Override
					public void onFailure(final UserInfoResponse error, RetrofitError re)
					{
						// Only the "unspecified_error" code gets the account_update_failed text. A
						// null error or any other code goes to the generic error crouton.
						if ((error != null) && (error.hasErrorCode()) && (error.getErrorCode().equals(ERROR_CODE_SAVE_FAILED)))
						{
							showErrorCrouton(error, R.string.account_update_failed);
						}
						else
						{
							showErrorCrouton(error);
						}
					}
				});
			}
		});
	}

	/**
	 * Parses the button text with the display pattern and rewrites it as "yyyy-MM-dd", e.g. "March
	 * 05, 1990" becomes "1990-03-05". When the button shows the hint, parsing fails and the saved
	 * User birthday, possibly null, is returned unchanged.
	 */
	private String getBirthValue()
	{
		String birthDate;
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SPINNER, getResources().getConfiguration().locale);
		Date date;
		try
		{
			date = formatter.parse(birthdayButton.getText().toString());
		}
		catch (ParseException e)
		{
			return User.getInstance().getBirthday();
		}
		SimpleDateFormat storedFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		birthDate = storedFormatter.format(date);
		return birthDate;
	}

	private String getGenderValue()
	{
		String[] stringArray = getResources().getStringArray(R.array.account_gender_vaules);
		// Subtracts one for the hint row. Position 0 would index -1; editUserDetails is reached
		// only when isConfirmEnabled, which requires a position above 0.
		String gender = stringArray[genderSpinner.getSelectedItemPosition() - 1];
		return gender;
	}

	/**
	 * Only afterTextChanged does work: every edit to email, first or last name revalidates the
	 * form.
	 */
	TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			validateConfirm();
		}
	};

	/**
	 * Paired with removeTextWatchers in onResume and onPause. This keeps one watcher per field
	 * instead of stacking another on each resume.
	 */
	private void addTextWatchers()
	{
		email.addTextChangedListener(textWatcher);
		firstName.addTextChangedListener(textWatcher);
		lastName.addTextChangedListener(textWatcher);
	}

	private void removeTextWatchers()
	{
		email.removeTextChangedListener(textWatcher);
		firstName.removeTextChangedListener(textWatcher);
		lastName.removeTextChangedListener(textWatcher);
	}

	@Override
	public void onPause()
	{
		// Unregistering here stops bus events from reaching a paused activity. The register call
		// in onResume must stay balanced with it.
		BusProvider.getInstance().unregister(this);
		removeTextWatchers();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		BusProvider.getInstance().register(this);
		addTextWatchers();
		// Revalidates on every resume so the confirm state matches text restored or changed while
		// away.
		validateConfirm();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only OK results are handled here; cancelled or failed results for any code go to the
		// base class.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case GooglePlusHelper.REQUEST_CODE_RESOLVE_ERR:
			case GooglePlusHelper.REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT:
				// An OK from the account picker or from the token-error resolution retries the
				// token fetch with the account name in the result extras.
				fetchGoogleAccessToken(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				break;
			case GooglePlusHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES:
				// Account choice runs next. Its own result fetches the token.
				chooseGoogleAccount();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@OnClick(R.id.button_account_google)
	void onGooglePlusClicked()
	{
		// Nothing further happens here when the Play Services check fails.
		if (GooglePlusHelper.checkPlayServices(this))
		{
			chooseGoogleAccount();
		}
	}

	private void chooseGoogleAccount()
	{
		String currentAccount = JTApp.getInstance().getCurrentGoogleAccount();
		// A connected user with a remembered account skips the picker. The token fetched then
		// drives a disconnect, since onGoogleAccessTokenReceived passes connect =
		// !isGoogleConnected.
		if (User.getInstance().isGoogleConnected() && currentAccount != null)
		{
			fetchGoogleAccessToken(currentAccount);
		}
		else
		{
			// The picker is limited to Google accounts and always shown, even with only one
			// account.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE },
					true, null, GooglePlusHelper.getScope(), null, null);
			startActivityForResult(intent, GooglePlusHelper.REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT);
		}
	}

	private void fetchGoogleAccessToken(String accountName)
	{
		// The token comes back through onGoogleAccessTokenReceived as a
		// GoogleAccessTokenReceivedEvent.
		new FetchGoogleAccessTokenTask().execute(accountName);
	}

	@Subscribe
	public void onGoogleAccessTokenReceived(GoogleAccessTokenReceivedEvent event)
	{
		// An empty token means the user must act first. The event's intent is launched, and its OK
		// result retries the fetch under REQUEST_CODE_RESOLVE_ERR.
		if (!StringHelper.isNullOrEmpty(event.getAccessToken()))
		{
			connectGoogleAccount(event.getEmail(), event.getAccessToken(), !User.getInstance().isGoogleConnected());
		}
		else
		{
			startActivityForResult(event.getIntent(), GooglePlusHelper.REQUEST_CODE_RESOLVE_ERR);
		}
	}

	private void connectGoogleAccount(final String email, final String accessToken, final boolean connect)
	{
		// The overlay text follows the current state: disconnecting when already connected,
		// connecting otherwise.
		showProgressOverlay(User.getInstance().isGoogleConnected() ? R.string.account_disconnecting_google
				: R.string.account_connecting_google);
		final GoogleParams params = new GoogleParams(accessToken);
		RequestHelper.doUserRequest(new Runnable()
		{
			@Override
			public void run()
			{
				ApiCallback<UserInfoResponse> callback = new ApiCallback<UserInfoResponse>()
				{
					@Override
					public void onSuccess(UserInfoResponse unused, Response response)
					{
						// The connect call's own response is ignored. A user-info fetch tagged
						// GOOGLE follows, and its AccountConnectionEvent saves the user and hides
						// the overlay.
						BusProvider.getInstance().post(
								new UserInfoRequiredEvent(User.getInstance().getUserAccessToken(), USER_INFO_REQUEST_CODE_GOOGLE));

						if (connect)
						{
							JTApp.getInstance().setCurrentGoogleAccount(email);
							AnalyticsHelper.trackEvent(getApplicationContext(), getString(R.string.event_email),
									getString(R.string.event_email_action_google), null, null);
						}
						else
						{
							// After a disconnect the token is dropped from the local token cache
							// and the remembered account cleared.
							GoogleAuthUtil.invalidateToken(JTApp.getInstance(), accessToken);
							JTApp.getInstance().setCurrentGoogleAccount(null);
						}
					}

					@Override
					public void onFailure(UserInfoResponse error, RetrofitError re)
					{
						showErrorCrouton(error);
						// On failure the account is remembered by default, then cleared if the
						// server reports "accounts_not_connected". An "invalid_token" error also
						// drops the cached token so the next fetch gets a new one.
						JTApp.getInstance().setCurrentGoogleAccount(email);
						if (error != null)
						{
							if ("invalid_token".equals(error.getErrorCode()))
							{
								GoogleAuthUtil.invalidateToken(JTApp.getInstance(), accessToken);
							}
							if ("accounts_not_connected".equals(error.getErrorCode()))
							{
								JTApp.getInstance().setCurrentGoogleAccount(null);
							}
						}
					}

					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess()
					{
						// Returns false for this flow. The overlay is hidden later in
						// onAccountConnection after the follow-up fetch.
						return false;
					}
				};

				if (connect)
				{
					getSecureApi().connectGoogleAccount(params, callback);
				}
				else
				{
					getSecureApi().disconnectGoogleAccount(params, callback);
				}
			}
		});
	}

	@Subscribe
	public void onConfirmationDialogEvent(ConfirmationDialogEvent event)
	{
		switch (event.getEventCode())
		{
		// Only the Play Services error dialog is handled; any other dialog event falls through to
		// default.
		case ConfirmationDialogFragment.GOOGLE_PLAY_SERVICES_ERROR_EVENT:
			if (event.isConfirmed())
			{
				// let Play Services resolve its error
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				try
				{
					// A confirmed dialog starts Play Services' own resolution. Its OK result comes
					// back to onActivityResult under the request code below. A cancelled intent
					// does nothing.
					PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(status, this,
							GooglePlusHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES);
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							GooglePlusHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES, null, 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
				}
			}
			break;
		default:
			break;
		}
	}

	@OnClick(R.id.button_account_facebook)
	void onFacebookClicked()
	{
		boolean isUserFbConnected = User.getInstance().isFacebookConnected();

		int resId;
		if (isUserFbConnected)
		{
			resId = R.string.account_disconnecting_facebook;
		}
		else
		{
			resId = R.string.account_connecting_facebook;
		}
		// Records the chosen action so the Facebook session callbacks below know whether to
		// connect or disconnect.
		pendingFbAction = isUserFbConnected ? PendingFacebookAction.DISCONNECT : PendingFacebookAction.CONNECT;
		openFacebookSessionOrDoAction(resId);
	}

	@Subscribe
	public void onFacebookStateChanged(FacebookStateChangeEvent event)
	{
		// Continues only for an opened session with a connect or disconnect pending; other state
		// changes are ignored.
		if ((pendingFbAction == PendingFacebookAction.CONNECT || pendingFbAction == PendingFacebookAction.DISCONNECT)
				&& event.getState().isOpened())
		{

			int resId = pendingFbAction == PendingFacebookAction.CONNECT ? R.string.account_connecting_facebook
					: R.string.account_disconnecting_facebook;

			FacebookHelper.makeMeRequest(event.getSession(), resId);
		}
	}

	@Override
	@Subscribe
	public boolean onFacebookMeRequestCompleted(FacebookMeRequestCompletedEvent event)
	{
		// Acts only with an action pending and when the base class returns false. The action is
		// reset to NONE first, so a repeated event sends no second request. The method returns
		// true in every case.
		if (pendingFbAction != PendingFacebookAction.NONE)
		{
			if (!super.onFacebookMeRequestCompleted(event))
			{
				pendingFbAction = PendingFacebookAction.NONE;

				final FacebookParams params = getFacebookParams(event.getSession(), event.getGraphUser());

				boolean isUserFbConnected = User.getInstance().isFacebookConnected();

				// Connect or disconnect follows the current User state, since pendingFbAction has
				// already been cleared.
				connectFacebookAccount(params, !isUserFbConnected);
			}
		}

		return true;
	}

	private void connectFacebookAccount(final FacebookParams params, final boolean connect)
	{
		RequestHelper.doUserRequest(new Runnable()
		{
			@Override
			public void run()
			{
				ApiCallback<UserInfoResponse> callback = new ApiCallback<UserInfoResponse>()
				{
					@Override
					public void onSuccess(UserInfoResponse unused, Response response)
					{
						if (connect)
						{
							AnalyticsHelper.trackEvent(getApplicationContext(), getString(R.string.event_email),
									getString(R.string.event_email_action_facebook), null, null);
						}

						// As for Google, a user-info fetch tagged FACEBOOK follows. Its
						// AccountConnectionEvent of type 1 updates the user and, after a
						// disconnect, closes the session.
						BusProvider.getInstance().post(
								new UserInfoRequiredEvent(User.getInstance().getUserAccessToken(), USER_INFO_REQUEST_CODE_FACEBOOK));
					}

					@Override
					public void onFailure(UserInfoResponse error, RetrofitError re)
					{
						showErrorCrouton(error);
					}

					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess()
					{
						return false;
					}
				};

				if (connect)
				{
					getSecureApi().connectFacebookAccount(params, callback);
				}
				else
				{
					getSecureApi().disconnectFacebookAccount(params, callback);
				}
			}
		});
	}

	@Subscribe
	public void onUserInfoRequired(UserInfoRequiredEvent event)
	{
		// Posting UserInfoRequiredEvent starts a fetch; the connect callbacks use this to chain
		// into fetchUserInfo.
		fetchUserInfo(event.getRequestCode());
	}

	private void fetchUserInfo(final int userInfoRequestCode)
	{
		RequestHelper.doUserRequest(new Runnable()
		{
			@Override
			public void run()
			{
				getSecureApi().getUserInfo(User.getInstance().getUserAccessToken(), new ApiCallback<UserInfoResponse>()
				{
					@Override
					public void onSuccess(UserInfoResponse userInfoResponse, Response response)
					{
						Bus bus = BusProvider.getInstance();
						// The request code picks the event: GENERAL posts UserInfoReceivedEvent,
						// GOOGLE and FACEBOOK post AccountConnectionEvent, and any other code
						// posts nothing.
						switch (userInfoRequestCode)
						{
						case USER_INFO_REQUEST_CODE_GENERAL:
							bus.post(new UserInfoReceivedEvent(userInfoResponse.user));
							break;
						// account type 0: Google
						case USER_INFO_REQUEST_CODE_GOOGLE:
							bus.post(new AccountConnectionEvent(userInfoResponse.user, 0));
							break;
						// account type 1: Facebook
						case USER_INFO_REQUEST_CODE_FACEBOOK:
							bus.post(new AccountConnectionEvent(userInfoResponse.user, 1));
							break;
						default:
							break;
						}
					}

					@Override
					public void onFailure(UserInfoResponse error, RetrofitError re)
					{
						showErrorCrouton(error);
						// A failed GENERAL fetch still swaps the startup spinners for labels from
						// the cached User. Failed GOOGLE or FACEBOOK fetches leave the buttons
						// unchanged.
						if (userInfoRequestCode == USER_INFO_REQUEST_CODE_GENERAL)
						{
							updateSocialConnectButtons(User.getInstance().isGoogleConnected(),
									User.getInstance().isFacebookConnected(), false);
						}
					}

					@Override
					protected boolean shouldDismissProgressIndicatorOnSuccess()
					{
						return false;
					}
				});
			}
		});
	}

	@Subscribe
	public void onAccountConnection(AccountConnectionEvent event)
	{
		User user = User.getInstance();
		user.initFromUserInfo(event.getUser());
		user.save();
		// Ends the overlay kept up through the connect or disconnect call and its follow-up fetch.
		hideProgressOverlay();
		boolean isGoogleConnected = User.getInstance().isGoogleConnected();
		boolean isFbConnected = User.getInstance().isFacebookConnected();

		updateSocialConnectButtons(isGoogleConnected, isFbConnected, false);

		// Type 0 is Google and type 1 Facebook, as fetchUserInfo assigns them.
		if (event.getAccountType() == 0)
		{
			showCrouton(isGoogleConnected ? R.string.account_connected_google : R.string.account_disconnected_google,
					CroutonHelper.STYLE_INFO);
		}
		else if (event.getAccountType() == 1)
		{
			showCrouton(isFbConnected ? R.string.account_connected_facebook : R.string.account_disconnected_facebook,
					CroutonHelper.STYLE_INFO);

			if (!isFbConnected)
			{
				// A Facebook disconnect also closes and clears the active Facebook session.
				FacebookHelper.closeAndClearSession(Session.getActiveSession());
			}
		}
		TriggerMailHelper.trackIdentify(event.getUser());
	}

	@Subscribe
	public void onUserInfoReceived(UserInfoReceivedEvent event)
	{
		User user = User.getInstance();
		user.initFromUserInfo(event.getUser());
		user.save();
		// Replaces any spinners with labels for the freshly saved connection state.
		updateSocialConnectButtons(user.isGoogleConnected(), user.isFacebookConnected(), false);
	}

	private void updateSocialConnectButtons(boolean isGoogleConnected, boolean isFacebookConnected, boolean animate)
	{
		// Looked up by id on each call, since these buttons are not held in fields.
		Button btnGoogle = (Button) findViewById(R.id.button_account_google);
		Button btnFaceook = (Button) findViewById(R.id.button_account_facebook);

		// animate=true disables both buttons, blanks their text and shows the spinners. false
		// re-enables them with connect or disconnect labels for the given state.
		btnGoogle.setEnabled(!animate);
		btnFaceook.setEnabled(!animate);

		if (animate)
		{
			btnGoogle.setText(null);
			btnFaceook.setText(null);
		}
		else
		{
			btnGoogle.setText(isGoogleConnected ? R.string.account_disconnect_google : R.string.account_connect_google);
			btnFaceook.setText(isFacebookConnected ? R.string.account_disconnect_facebook : R.string.account_connect_facebook);
		}

		findViewById(R.id.progressGoogle).setVisibility(animate ? View.VISIBLE : View.GONE);
		findViewById(R.id.progressFacebook).setVisibility(animate ? View.VISIBLE : View.GONE);
	}

	@OnClick(R.id.button_confirm)
	void onConfirmButtonClick()
	{
		if (isConfirmEnabled)
		{
			editUserDetails();
			// Tracks an unsubscribe whenever confirm is pressed with the switch off. This happens
			// even if the user was already unsubscribed, and before the save's outcome is known.
			if (!subscribeSwitch.isChecked())
			{
				AnalyticsHelper.trackUserEmailUnsubscribe();
			}
		}
		else
		{
			// warningMessage is filled into the account_warning string and shown as an error
			// crouton.
			String message = getString(R.string.account_warning, warningMessage);
			BusProvider.getInstance().post(new ShowCroutonEvent(message, CroutonHelper.STYLE_ERROR));
		}
	}

}
