/*
 * Binds RedeemActivity's three views by ID and releases them again. inject looks up each required
 * view in source through the Finder, casts it into the target's fields and routes confirm-button
 * taps to onButtonConfirmClick, while reset nulls the same fields so the activity no longer holds
 * those views.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomTextView;

public class RedeemActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RedeemActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_gift_code, "field 'editTextCode'");
    target.editTextCode = (EditText) view;
    view = finder.findRequiredView(source, R.id.text_view_gift_balance, "field 'textViewBalance'");
    target.textViewBalance = (CustomTextView) view;
    view = finder.findRequiredView(source, R.id.button_confirm, "field 'confirmButton' and method 'onButtonConfirmClick'");
    target.confirmButton = (Button) view;
    // The listener captures target, hence the final parameter; a tap reaches onRedeemRequest
    // through onButtonConfirmClick.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          target.onButtonConfirmClick();
        }
      });
  }

  public static void reset(RedeemActivity target) {
    target.editTextCode = null;
    target.textViewBalance = null;
    target.confirmButton = null;
  }
}
