/*
 * Dialog that asks for an email address and requests a password reset for it. OK is enabled only
 * while the text is a valid email. Tapping OK or the keyboard's done action leads to
 * resetPassword, which posts a ForgotPasswordEvent, shows progress, starts the reset request and
 * closes the dialog. The request's outcome is shown as a crouton message.
 */
package com.oblelio.android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.ResetPasswordParams;
import com.oblelio.android.api.responses.ForgotPassword;
import com.oblelio.android.events.DoneEvent;
import com.oblelio.android.events.ForgotPasswordEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.KeyboardHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomButton;
import com.oblelio.android.views.CustomEditText;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordDialogFragment extends BaseDialogFragment {
  static final String TAG = ForgotPasswordDialogFragment.class.getSimpleName();
  private static final String EMAIL = "email";
  @InjectView(R.id.edit_text_forgot_password) CustomEditText editText;
  @InjectView(R.id.button_dialog_ok) CustomButton ok;

  public static ForgotPasswordDialogFragment newInstance(String email) {
    ForgotPasswordDialogFragment fragment = new ForgotPasswordDialogFragment();

    Bundle args = new Bundle();
    args.putString(EMAIL, email);
    fragment.setArguments(args);

    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_dialog_forgot_password, container, false);
    ButterKnife.inject(this, v);

    getDialog().setCanceledOnTouchOutside(false);

    // Ties the keyboard's done action to a DoneEvent with code 100, which doneButton filters on.
    KeyboardHelper.setDone(editText, true, new DoneEvent(100));

    String email = getArguments().getString(EMAIL);
    // Prefills the email passed to newInstance only while the field is empty, so text already in
    // the field is kept.
    if (StringHelper.isNullOrEmpty(editText) && !StringHelper.isNullOrEmpty(email)) editText.setText(email);

    ok.setText(R.string.forgot_password_button_ok);

    return v;
  }

  /**
   * Acts only on code 100 and only while OK is enabled, so an invalid email cannot be submitted
   * from the keyboard either.
   */
  @Subscribe public void doneButton(DoneEvent event) {
    if (ok.isEnabled() && event.isResponseCode(100)) resetPassword();
  }

  private void resetPassword() {
    BusProvider.getInstance().post(new ForgotPasswordEvent(editText.getText().toString()));

    showProgressFragment(R.string.forgot_password_resetting);
    // The email is read again inside the runnable. The dialog is dismissed right after the request
    // is handed to RequestHelper, without waiting for the reply.
    RequestHelper.doClientRequest(new Runnable() {
      @Override public void run() {
        String email = editText.getText().toString();
        getSecureApi().resetPassword(new ResetPasswordParams(email), new ApiCallback<ForgotPassword>() {
          @Override public void onSuccess(ForgotPassword apiResponse, Response response) {
            showCrouton(apiResponse.getMessage(), CroutonHelper.STYLE_INFO);
          }

          @Override public void onFailure(ForgotPassword apiResponse, RetrofitError re) {
            showErrorCrouton(apiResponse, R.string.api_standard_error);
          }
        }
        );
      }
    }
    );

    dismiss();
  }

  TextWatcher textWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void afterTextChanged(Editable s) {
      ok.setEnabled(StringHelper.isEmailValid(s.toString()));
    }
  };

  @Override public void onPause() {
    editText.removeTextChangedListener(textWatcher);
    BusProvider.getInstance().unregister(this);
    super.onPause();
  }

  @Override public void onResume() {
    editText.addTextChangedListener(textWatcher);
    // The watcher fires only on edits, so the button's initial state is set here from the current
    // text.
    ok.setEnabled(StringHelper.isEmailValid(editText.getText().toString()));

    BusProvider.getInstance().register(this);
    super.onResume();
  }

  @OnClick(R.id.button_dialog_ok) void onButtonDialogOkClick() {
    resetPassword();
  }

  @OnClick(R.id.button_dialog_cancel) void onButtonDialogCancelClick() {
    dismiss();
  }
}
