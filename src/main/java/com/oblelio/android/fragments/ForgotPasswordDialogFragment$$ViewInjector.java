/*
 * Binds the forgot-password dialog's email field and OK button to the fragment. It wires OK to
 * onButtonDialogOkClick and Cancel to onButtonDialogCancelClick, and reset clears both field
 * references. findRequiredView fails if an id is missing, using the given string to name the field
 * or method.
 */
package com.oblelio.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomButton;
import com.oblelio.android.views.CustomEditText;

public class ForgotPasswordDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ForgotPasswordDialogFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_forgot_password, "field 'editText'");
    target.editText = (CustomEditText) view;
    view = finder.findRequiredView(source, R.id.button_dialog_ok, "field 'ok' and method 'onButtonDialogOkClick'");
    target.ok = (CustomButton) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onButtonDialogOkClick();
      }
    });
    // Cancel is bound only for its click handler, so reset has no field of its own to clear for
    // it.
    view = finder.findRequiredView(source, R.id.button_dialog_cancel, "method 'onButtonDialogCancelClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onButtonDialogCancelClick();
      }
    });
  }

  public static void reset(ForgotPasswordDialogFragment target) {
    target.editText = null;
    target.ok = null;
  }
}
