/*
 * Binds the checkout prompt's title, OK, cancel and Google buy buttons, plus the Google button's
 * layout, to the fragment, and routes the three button clicks to its handlers.
 * ConfirmationDialogFragment's binding runs first so inherited fields are set too. reset likewise
 * clears the inherited fields before the fragment's own.
 */
package com.oblelio.android.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomButton;
import com.oblelio.android.views.CustomTextView;

public class GotoCheckoutPromptDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GotoCheckoutPromptDialogFragment target, Object source) {
    ConfirmationDialogFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.text_view_dialog_confirmation_title, "field 'textDialogTitle'");
    target.textDialogTitle = (CustomTextView) view;
    // findRequiredView fails with the given description if the id is missing from the inflated
    // view.
    view = finder.findRequiredView(source, R.id.button_dialog_ok, "field 'buttonOk' and method 'onButtonOkClick'");
    target.buttonOk = (CustomButton) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onButtonOkClick();
      }
    });
    view = finder.findRequiredView(source, R.id.button_dialog_cancel, "field 'buttonCancel' and method 'onButtonCancelClick'");
    target.buttonCancel = (CustomButton) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onButtonCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.button_buy_with_google, "field 'buttonBuyWithGoogle'");
    target.buttonBuyWithGoogle = (ImageButton) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.onButtonBuyWithGoogleClick();
      }
    });
    // This layout is bound without a click handler. Like the other views, it must be present in
    // the layout.
    target.linearLayoutGoogleConfirmButton = (LinearLayout) finder.findRequiredView(source, R.id.linearLayoutGoogleConfirmButton, "field 'linearLayoutGoogleConfirmButton'");
  }

  public static void reset(GotoCheckoutPromptDialogFragment target) {
    ConfirmationDialogFragment$$ViewInjector.reset(target);
    target.textDialogTitle = null;
    target.buttonOk = null;
    target.buttonCancel = null;
    target.buttonBuyWithGoogle = null;
    target.linearLayoutGoogleConfirmButton = null;
  }
}
