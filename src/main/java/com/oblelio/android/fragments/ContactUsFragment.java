/*
 * Lets a user pick a subject and send a contact message, validating the form as it changes.
 * Subjects arrive as a ContactUsQuestionEvent on the event bus. They are split into display texts
 * and a text-to-id map, and become the spinner's adapter once both the view and the data exist.
 * validateConfirmButton checks the spinner, name, email and comment in order, styling the confirm
 * button and recording the first failing field's hint. Confirm then either sends the form through
 * the API or shows that warning. Bus registration and the text watchers are active only between
 * onResume and onPause.
 */
package com.oblelio.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.Optional;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.adapters.HintingStringSpinnerAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.params.ContactParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.Question;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.ContactUsQuestionEvent;
import com.oblelio.android.events.ResetContactUsEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomEditText;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactUsFragment extends BaseObleLioFragment {
	static final String TAG = "ContactUsFragment";

	/**
	 * Maps subject row ids to the message of a call-support prompt that is shown when that subject
	 * is picked.
	 */
	private static final HashMap<Long, String> QUESTIONS_WITH_CALL_PROMPT = new HashMap<Long, String>();

	static {
		QUESTIONS_WITH_CALL_PROMPT.put(2L, "For quick exchanges, Call Customer service [1-800-555-0199].");
		QUESTIONS_WITH_CALL_PROMPT.put(4L, "For faster service, Call Customer service [1-800-555-0199].");
	}

	@InjectView(R.id.edit_text_contact_name) CustomEditText editName;
	@InjectView(R.id.edit_text_contact_email) CustomEditText editEmail;
	@InjectView(R.id.edit_text_contact_comments) CustomEditText editComment;
	@InjectView(R.id.button_confirm) Button confirmButton;
	@InjectView(R.id.spinner_subject) Spinner spinner;
	@Optional @InjectView(R.id.button_buy_with_google_bottom) ImageButton buttonBuyWithGoogleWallet;

	/**
	 * Built together from the received questions; getQuestionId maps the selected spinner text
	 * back to its id through this map.
	 */
	HashMap<String, Integer> questionIdsByQuestionText;
	List<String> questionTexts;
	List<Question> questions;
	HintingStringSpinnerAdapter spinnerAdapter;

	/**
	 * Set by validateConfirmButton; warningMessage holds the hint of the first invalid field, or
	 * null when no subject is chosen.
	 */
	private boolean isConfirmEnabled;
	private String warningMessage;
	/**
	 * Last spinner position seen; starting at -1 makes the first selection callback, even for
	 * position 0, run the checks.
	 */
	private int currentContactSubject = -1;

	public static ContactUsFragment newInstance() {
		ContactUsFragment fragment = new ContactUsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_us, container, false);
		ButterKnife.inject(this, v);

		setupViews();

		// The optional wallet button is hidden on this screen whenever the layout has it.
		if(buttonBuyWithGoogleWallet != null) {
			buttonBuyWithGoogleWallet.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Covers questions that arrived before the activity was created; setupSpinner itself skips
		// if the view or the questions are still missing.
		setupSpinner();

		super.onActivityCreated(savedInstanceState);
	}

	private void setupViews() {
		User user = User.getInstance();

		if(user.isLoggedIn()) {
			String name = "";

			// The name is filled only when both parts are non-empty; a first name with an empty
			// last name leaves the field empty.
			if(!(StringHelper.isNullOrEmpty(user.getFirstName()) || StringHelper.isNullOrEmpty(user.getLastName()))) {
				name = user.getFirstName() + " " + user.getLastName();
			}

			editName.setText(name);
			editEmail.setText(user.getEmail());
		}

		confirmButton.setText(StringHelper.toUpperCaseSafe(getString(R.string.button_confirm_send)));

		// Runs here so the button has the right background before any text changes.
		validateConfirmButton();
	}

	private void setupSpinner() {
		// The null-adapter check sets the adapter at most once, so later calls from resetViews or
		// new question events leave the existing adapter in place.
		if(getView() != null && questions != null && spinner.getAdapter() == null) {
			spinnerAdapter = new HintingStringSpinnerAdapter(
					getActivity(),
					R.string.contact_us_hint_spinner_format,
					R.string.contact_us_hint_spinner_label,
					questionTexts);

			spinner.setAdapter(spinnerAdapter);
		}
	}

	private boolean checkForContactCallPrompt(long id) {
		boolean prompted = false;

		if (QUESTIONS_WITH_CALL_PROMPT.containsKey(id)) {
			// Id and event code are 0 and the confirm label is the call button; the answer comes
			// back through onConfirmationDialogEvent.
			ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(
					getString(R.string.dialog_title_call_support),
					QUESTIONS_WITH_CALL_PROMPT.get(id),
					0,
					0,
					R.string.dialog_button_call,
					R.string.dialog_button_cancel);

			dialog.setCancelable(true);
			dialog.show(getFragmentManager(), null);
			// Returns true when a dialog was shown.
			prompted = true;
		}

		return prompted;
	}

	@Subscribe
	public void onConfirmationDialogEvent(ConfirmationDialogEvent event) {
		// Any confirmed ConfirmationDialogEvent received while registered opens the dialer with
		// the support number from resources.
		if(event.isConfirmed()) {
			startActivity(new Intent(Intent.ACTION_DIAL)
					.setData(Uri.parse("tel:" + getResources().getString(R.string.help_call_cs_phone_number))));
		}
	}

	@OnClick(R.id.button_confirm)
	void onButtonConfirmClick() {
		if(isConfirmEnabled) {
			sendQuestion();
		} else {
			// With no field hint recorded (no subject chosen) the spinner warning is shown;
			// otherwise the hint is formatted into the general warning.
			String message = warningMessage == null ? getString(R.string.contact_us_warning_spinner) : getString(R.string.contact_us_warning, warningMessage);
			BusProvider.getInstance().post(new ShowCroutonEvent(message, CroutonHelper.STYLE_ERROR));
		}
	}

	@OnItemSelected(R.id.spinner_subject)
	void onSpinnerItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// The call prompt check and validation rerun only when the position really changed. The
		// position is recorded in either case.
		if(currentContactSubject != position) {
			checkForContactCallPrompt(id);
			validateConfirmButton();
		}
		currentContactSubject = position;
	}

	/**
	 * Revalidates after every edit of the three text fields; it is attached in onResume and
	 * removed in onPause, so it is never added twice.
	 */
	private final TextWatcher validation = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
  		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
  		public void afterTextChanged(Editable s) {
  			validateConfirmButton();
        }
	};

	private void validateConfirmButton() {
		// Position 0 counts as no subject chosen. The checks stop at the first failure: with a
		// subject and a name set but an invalid email, warningMessage becomes the email field's
		// hint and the button gets the secondary background.
		if(spinner != null && spinner.getSelectedItemPosition() == 0) {
			warningMessage = null;
			isConfirmEnabled = false;
		} else if(StringHelper.isNullOrEmpty(editName)) {
			warningMessage = (String)editName.getHint();
			isConfirmEnabled = false;
		} else if(!StringHelper.isEmailValid(editEmail)) {
			warningMessage = (String)editEmail.getHint();
			isConfirmEnabled = false;
		} else if(StringHelper.isNullOrEmpty(editComment)) {
			warningMessage = (String)editComment.getHint();
			isConfirmEnabled = false;
		} else {
			isConfirmEnabled = true;
		}

		// Only the background changes; the button stays clickable so a click can explain what is
		// missing.
		if(isConfirmEnabled) {
			confirmButton.setBackgroundResource(R.drawable.selector_button_primary);
		} else {
			confirmButton.setBackgroundResource(R.drawable.selector_button_secondary);
		}
	}

	private int getQuestionId() {
		// Looks up the id by the selected item's text, so two questions with the same text share
		// the id of the later one.
		return questionIdsByQuestionText.get(spinner.getSelectedItem());
	}

	@Subscribe
	public void onQuestionsRecieved(ContactUsQuestionEvent event) {
		// A null question list keeps any earlier data.
		if(event.getQuestions() != null) {
			this.questions = event.getQuestions();

			questionTexts = new ArrayList<String>(questions.size());
			questionIdsByQuestionText = new HashMap<String, Integer>(questions.size());
			for(Question question: event.getQuestions()) {
				questionTexts.add(question.text);
				questionIdsByQuestionText.put(question.text, question.id);
			}
		}

		setupSpinner(); // in case the ui is loaded before
	}

	private ObleLioApi getApi() {
		return JTApp.getInstance().getObleLioApi();
	}

	private void sendQuestion() {
		getBaseObleLioActivity().showProgressOverlay(R.string.contact_us_sending);
		getBaseObleLioActivity().hideKeyboard();

		ContactParams params = new ContactParams(getQuestionId(), editEmail.getText().toString(), editName.getText().toString(), editComment.getText().toString());
		// On success the reset event clears the form through resetViews while this fragment is
		// registered; on failure an error crouton is shown with the API response.
		getApi().contact(params, new ApiCallback<BaseResponse>() {
			@Override
			public void onSuccess(BaseResponse apiResponse, Response response) {
				AnalyticsHelper.trackEvent(getActivity(), R.string.event_help, R.string.event_help_action_contact, R.string.event_help_label_send, null);

				BusProvider.getInstance().post(new ResetContactUsEvent());
				BusProvider.getInstance().post(new ShowCroutonEvent(R.string.contact_us_success, CroutonHelper.STYLE_INFO));
			}

			@Override
			public void onFailure(BaseResponse apiResponse, RetrofitError retrofitError) {
				showErrorCrouton(apiResponse, R.string.contact_us_failed_send);
			}
		});
	}

	@Subscribe
	public void resetViews(ResetContactUsEvent event) {
		// Clearing first matters: setupViews refills name and email only for a logged-in user, so
		// a guest gets blank fields, and it then revalidates the form.
		editName.setText("");
		editEmail.setText("");
		editComment.setText("");

		setupViews();
		setupSpinner();
	}

	@Override
	public void onPause() {
		// Unregistering here means question, reset and dialog events are not received while
		// paused.
		BusProvider.getInstance().unregister(this);
		editName.removeTextChangedListener(validation);
		editEmail.removeTextChangedListener(validation);
		editComment.removeTextChangedListener(validation);

		super.onPause();
	}

	@Override
	public void onResume() {
		BusProvider.getInstance().register(this);
		editName.addTextChangedListener(validation);
		editEmail.addTextChangedListener(validation);
		editComment.addTextChangedListener(validation);

		super.onResume();
	}
}
