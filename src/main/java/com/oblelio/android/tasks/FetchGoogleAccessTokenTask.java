/*
 * Gets a Google access token for an account email through GoogleAuthUtil. The token, the email and
 * any exception are kept in fields that onPostExecute reads afterwards. On success it posts
 * GoogleAccessTokenReceivedEvent with the email and token. A user-recoverable error posts the same
 * event type carrying a resolution intent. An I/O error shows a connection-failed crouton, and
 * other auth errors post nothing.
 */
package com.oblelio.android.tasks;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.GoogleAccessTokenReceivedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.GooglePlusHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.io.IOException;

public class FetchGoogleAccessTokenTask extends ThreadPoolAsyncTask<String, Void, Void> {

	private String accessToken;
	private String email;
	private Exception exception;

	@Override
	protected Void doInBackground(String... params) {
		try {
			// A missing first param passes a null email to getToken.
			email = params != null && params.length > 0 ? params[0] : null;
			accessToken = GoogleAuthUtil.getToken(JTApp.getInstance(), email, GooglePlusHelper.getScope());
		} catch (UserRecoverableAuthException e) {
			// User-recoverable; its resolution intent is posted from handleError
			exception = e;
		} catch (IOException e) {
			// catches transient network errors -> recoverable
			exception = e;
		} catch (GoogleAuthException e) {
			// truly fatal
			exception = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// An empty token counts as a failure even without an exception; with no exception,
		// handleError matches neither branch and posts nothing.
		if (StringHelper.isNullOrEmpty(accessToken) || exception != null) {
			handleError();
		} else {
			BusProvider.getInstance().post(new GoogleAccessTokenReceivedEvent(email, accessToken));
		}
	}

	private void handleError() {
		if (exception instanceof UserRecoverableAuthException) {
			// The ACCESS_TOKEN fetch failed on a user-recoverable exception; send an intent so the
			// error can be resolved
			Intent intent = ((UserRecoverableAuthException)exception).getIntent();
			// Subscribers receive the intent the user needs to resolve the error, not a token.
			BusProvider.getInstance().post(new GoogleAccessTokenReceivedEvent(intent));
		} else if (exception instanceof IOException) {
			BusProvider.getInstance().post(
					new ShowCroutonEvent(R.string.account_google_connection_failed, CroutonHelper.STYLE_ERROR));
		}
	}
}
