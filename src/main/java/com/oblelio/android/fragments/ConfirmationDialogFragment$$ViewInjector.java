/*
 * Binds the confirmation dialog's views to its fragment fields and wires its two buttons. inject
 * looks each view up by id in the given source through the finder, stores the title and message
 * views in the target, and forwards OK and cancel clicks to the target's handler methods; reset
 * drops the stored view references.
 */
package com.oblelio.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomTextView;

public class ConfirmationDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConfirmationDialogFragment target, Object source) {
    View view;
    // A required lookup; the description string names the field or method in the failure message
    // when the view is absent.
    view = finder.findRequiredView(source, R.id.text_view_dialog_confirmation_title, "field 'textDialogConfirmationTitle'");
    target.textDialogConfirmationTitle = (CustomTextView)view;
    // Optional lookup, so the message field may be left null when the layout lacks this view.
    view = finder.findOptionalView(source, R.id.text_view_dialog_confirmation_message);
    target.textDialogConfirmationMessage = (CustomTextView)view;
    view = finder.findRequiredView(source, R.id.button_dialog_ok, "method 'onButtonDialogOkClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onButtonDialogOkClick();
        }
      });
    view = finder.findRequiredView(source, R.id.button_dialog_cancel, "method 'onButtonDialogCancelClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onButtonDialogCancelClick();
        }
      });
  }

  /**
   * Only the view fields are cleared; the click listeners set by inject stay on the views.
   */
  public static void reset(ConfirmationDialogFragment target) {
    target.textDialogConfirmationTitle = null;
    target.textDialogConfirmationMessage = null;
  }
}
