/*
 * Wires AccountActivity's views to its fields and handlers. inject looks up each view by id
 * through the finder and stores the birthday button, confirm button and three CustomEditText
 * fields on the target. It attaches listeners that call straight back into the target's methods.
 * reset nulls those five fields but leaves the listeners on the views.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomEditText;

public class AccountActivity$$ViewInjector {
  /**
   * One view variable is reused for every lookup. Each cast assumes the layout's view has the
   * field's type; a mismatch throws ClassCastException here.
   */
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.activities.AccountActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_account_birthday, "field 'birthdayButton' and method 'showDatePicker'");
    target.birthdayButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override 
        public void onClick(View p0) {
          target.showDatePicker();
        }
      });
    view = finder.findRequiredView(source, R.id.button_confirm, "field 'confirmButton' and method 'onConfirmButtonClick'");
    target.confirmButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override 
        public void onClick(View p0) {
          target.onConfirmButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.edit_text_account_email, "field 'email'");
    target.email = (CustomEditText) view;
    view = finder.findRequiredView(source, R.id.edit_text_account_first_name, "field 'firstName'");
    target.firstName = (CustomEditText) view;
    view = finder.findRequiredView(source, R.id.edit_text_account_last_name, "field 'lastName'");
    target.lastName = (CustomEditText) view;
    // The Google and Facebook buttons only get click handlers and are not stored on the target;
    // the activity finds them by id again when relabelling them.
    view = finder.findRequiredView(source, R.id.button_account_google, "method 'onGooglePlusClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override 
        public void onClick(View p0) {
          target.onGooglePlusClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.button_account_facebook, "method 'onFacebookClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override 
        public void onClick(View p0) {
          target.onFacebookClicked();
        }
      });
    // Only a new selection revalidates the form; onNothingSelected is left empty. The spinner is
    // not stored here either, since the activity looks it up itself in onCreate.
    view = finder.findRequiredView(source, R.id.spinner_account_gender, "method 'validateConfirm'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override 
        public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
          target.validateConfirm();
        }
        @Override 
        public void onNothingSelected(AdapterView<?> p0) {
        }
      });
  }
  /**
   * Clears exactly the five fields that inject assigned; views reached only through listeners hold
   * no field to clear.
   */
  public static void reset(com.oblelio.android.activities.AccountActivity target) {
    target.birthdayButton = null;
    target.confirmButton = null;
    target.email = null;
    target.firstName = null;
    target.lastName = null;
  }
}
