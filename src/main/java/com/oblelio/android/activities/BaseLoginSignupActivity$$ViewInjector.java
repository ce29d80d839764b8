/*
 * Binds the seven optional view fields of a BaseLoginSignupActivity. inject looks up each ID in
 * source through the ButterKnife Finder and casts the view to the field's type; reset sets the
 * same fields back to null.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class BaseLoginSignupActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.activities.BaseLoginSignupActivity target, Object source) {
    View view;
    // Optional lookups let a layout omit any of these views, and the field is then left null.
    view = finder.findOptionalView(source, R.id.txtEmail);
    target.txtEmail = (EditText) view;
    view = finder.findOptionalView(source, R.id.txtPassword);
    target.txtPassword = (EditText) view;
    view = finder.findOptionalView(source, R.id.txtZip);
    target.txtZip = (EditText) view;
    view = finder.findOptionalView(source, R.id.txtTermsOfUse);
    target.txtTermsOfUse = (TextView) view;
    view = finder.findOptionalView(source, R.id.txtPrivacyPolicy);
    target.txtPrivacyPolicy = (TextView) view;
    // The txtIntTermsOfService ID fills the txtIntTermsOfUse field.
    view = finder.findOptionalView(source, R.id.txtIntTermsOfService);
    target.txtIntTermsOfUse = (TextView) view;
    view = finder.findOptionalView(source, R.id.txtLogin);
    target.txtLogin = (TextView) view;
  }

  public static void reset(com.oblelio.android.activities.BaseLoginSignupActivity target) {
    target.txtEmail = null;
    target.txtPassword = null;
    target.txtZip = null;
    target.txtTermsOfUse = null;
    target.txtPrivacyPolicy = null;
    target.txtIntTermsOfUse = null;
    target.txtLogin = null;
  }
}
