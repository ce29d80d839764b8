/*
 * Shows the user's invite credit and lets them share or copy their invite link. On a fresh start,
 * LoadCache reads a cached Credit in the background and posts either an InviteCreditEvent with the
 * cached amount or a RequestCreditEvent. The activity is registered on the shared bus only between
 * onResume and onPause, and answers a RequestCreditEvent by calling the API; a successful call
 * posts an InviteCreditEvent and caches the response. onCreditReceived stores the amount in credit
 * and reveals the text. credit is saved on recreation, so a positive saved value skips both the
 * cache and the network.
 */
package com.oblelio.android.activities;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.Credit;
import com.oblelio.android.events.InviteCreditEvent;
import com.oblelio.android.events.RequestCreditEvent;
import com.oblelio.android.fragments.ShareDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ClipboardHelper;
import com.oblelio.android.utils.LocalCache;
import com.oblelio.android.utils.SaveToCacheTask;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteActivity extends BaseObleLioActivity {

	@Override
	public String getScreenType() {
		return getString(R.string.custom_dimen_type_share);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite, true, true, savedInstanceState);
		// Must follow setContentView so that the two buttons exist when their click handlers are
		// bound.
		ButterKnife.inject(this);

		if (null == savedInstanceState) {
			// LoadCache reports back only through bus events, so the result reaches this activity
			// only if it is registered by the time onPostExecute runs.
			new LoadCache().execute();
		} else {
			onRestoreSaveState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// credit is still 0 if no credit event has arrived yet, and onRestoreSaveState treats that
		// value as "not loaded".
		outState.putFloat(CREDIT_AMOUNT, credit);
		super.onSaveInstanceState(outState);
	}

	private void onRestoreSaveState(Bundle savedInstanceState) {
		// getFloat returns 0 when the key is absent. For example, a saved 5.0 redisplays directly,
		// while 0 goes straight to the API and bypasses the cache.
		float amount = savedInstanceState.getFloat(CREDIT_AMOUNT);
		if (amount > 0) {
			// Calls the handler directly instead of posting, because the bus registration happens
			// later, in onResume.
			onCreditReceived(new InviteCreditEvent(amount));
		} else {
			requestCredit();
		}
	}

	@Subscribe
	public void requestCredit(RequestCreditEvent requestCreditEvent) {
		requestCredit();
	}

	private void requestCredit() {
		// On failure, only an error crouton is shown, and text_view_invite_2 stays hidden.
		getApi().inviteCredit(new ApiCallback<Credit>() {
			@Override
			public void onSuccess(Credit creditResponse, Response response) {
				//Send event to show the credit amount
				BusProvider.getInstance().post(new InviteCreditEvent(creditResponse.credit));

				//Cache the credit response
				new SaveToCacheTask().execute(creditResponse);
			}

			@Override
			public void onFailure(Credit body, RetrofitError error) {
				showErrorCrouton(body);
			}
		});
	}

	@Subscribe
	public void onCreditReceived(InviteCreditEvent creditEvent) {
		credit = creditEvent.getCreditAmount();
		CustomTextView inviteText2 = (CustomTextView) findViewById(R.id.text_view_invite_2);
		// The float credit is formatted into the invite_text_2 string resource.
		inviteText2.setText(getResources().getString(R.string.invite_text_2, credit));
		//Make the view visible now that we've loaded the data
		inviteText2.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		// Unregistering here keeps credit events from updating views while the activity is paused.
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@OnClick(R.id.button_invite_share)
	void onButtonInviteShareClick() {
		// track that user clicked to share
		AnalyticsHelper.trackEvent(this, R.string.event_invite, R.string.event_invite_action_share, 0, null);

		// Configures the share dialog through chained setters, using the user's own invite link
		// from the User singleton.
		ShareDialogFragment fragment = ShareDialogFragment.newInstance(R.string.invite_link);
		fragment.setEmailSubjust(getString(R.string.invite_email_subject))
				.setEmailBody(getString(R.string.invite_email_body))
				.setShortMessage(getString(R.string.invite_short_message))
				.setLink(User.getInstance().getLink())
				.setLinkText(getString(R.string.invite_email_link));

		fragment.show(getSupportFragmentManager(), SHARE_FRAGMENT);
	}

	@OnClick(R.id.button_invite_copy)
	void onButtonInviteCopyClick() {
		// track that user clicked to copy
		AnalyticsHelper.trackEvent(this, R.string.event_invite, R.string.event_invite_action_copy, 0, null);

		ClipboardHelper.copyShareLink();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Cache methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	private static class LoadCache extends ThreadPoolAsyncTask<Void, Void, String> {

		/**
		 * Returns null when the cached Credit is stale by the DATA_STALE threshold or cannot be
		 * deserialized. Either case makes onPostExecute request fresh data.
		 */
		@Override protected String doInBackground(Void... params) {
			String creditString = null;
			if (!LocalCache.isSingletonStale(Credit.class, DATA_STALE)) {
				Credit credit = (Credit) LocalCache.deserializeSingleton(Credit.class);
				if (credit != null) {
					creditString = credit.credit;
				}
			}
			return creditString;
		}

		/**
		 * Runs on the main thread. The task is static and holds no activity reference, so it
		 * answers only through bus events.
		 */
		@Override protected void onPostExecute(String cachedCreditString) {
			if (null != cachedCreditString) {
				BusProvider.getInstance().post(new InviteCreditEvent(cachedCreditString));
			} else {
				BusProvider.getInstance().post(new RequestCreditEvent());
			}
			super.onPostExecute(cachedCreditString);
		}
	}

	private static final int DATA_STALE = 24;
	private static final String CREDIT_AMOUNT = "creditAmount";
	private static final String SHARE_FRAGMENT = "shareFragment";

	/**
	 * Last credit amount shown. It is 0 until an InviteCreditEvent is handled.
	 */
	private float credit;
}
