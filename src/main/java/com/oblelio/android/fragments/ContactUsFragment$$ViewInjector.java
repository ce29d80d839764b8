/*
 * Binds the contact form's views to ContactUsFragment and connects their events. inject looks
 * views up by id through the finder: the three text fields, the confirm button and the subject
 * spinner are required, while the wallet button is optional and may be left null. Confirm clicks
 * go to onButtonConfirmClick, and spinner selections go to onSpinnerItemSelected with all four
 * listener arguments; reset nulls every stored view.
 */
package com.oblelio.android.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomEditText;

public class ContactUsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ContactUsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_contact_name, "field 'editName'");
    target.editName = (CustomEditText)view;
    view = finder.findRequiredView(source, R.id.edit_text_contact_email, "field 'editEmail'");
    target.editEmail = (CustomEditText)view;
    view = finder.findRequiredView(source, R.id.edit_text_contact_comments, "field 'editComment'");
    target.editComment = (CustomEditText)view;
    // One lookup serves both the field and the click handler, so the description names both.
    view = finder.findRequiredView(source, R.id.button_confirm, "field 'confirmButton' and method 'onButtonConfirmClick'");
    target.confirmButton = (Button)view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onButtonConfirmClick();
        }
      });
    view = finder.findRequiredView(source, R.id.spinner_subject, "field 'spinner' and method 'onSpinnerItemSelected'");
    target.spinner = (Spinner)view;
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        // Forwards the parent, row view, position and row id unchanged.
        @Override public void onItemSelected(
          android.widget.AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          target.onSpinnerItemSelected(p0, p1, p2, p3);
        }
        // Clearing the selection triggers nothing.
        @Override public void onNothingSelected(
          android.widget.AdapterView<?> p0
        ) {
        }
      });
    // Optional, so a layout without this button leaves the field null.
    view = finder.findOptionalView(source, R.id.button_buy_with_google_bottom);
    target.buttonBuyWithGoogleWallet = (ImageButton)view;
  }

  /**
   * Only the references are cleared; the listeners added in inject stay attached.
   */
  public static void reset(ContactUsFragment target) {
    target.editName = null;
    target.editEmail = null;
    target.editComment = null;
    target.confirmButton = null;
    target.spinner = null;
    target.buttonBuyWithGoogleWallet = null;
  }
}
