/*
 * Binds LoginActivity's views and click handlers. inject first runs the base binder for
 * BaseLoginSignupActivity's views, then stores the email and password fields on target and
 * attaches listeners that forward clicks to target's handlers. reset reverses this in the same
 * order, resetting the base bindings and then nulling both fields.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.activities.LoginActivity target, Object source) {
    // Runs first so the inherited fields and listeners are set up as well as the ones declared
    // here.
    BaseLoginSignupActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.txtEmail, "field 'txtEmail'");
    target.txtEmail = (EditText) view;
    view = finder.findRequiredView(source, R.id.txtPassword, "field 'txtPassword'");
    target.txtPassword = (EditText) view;
    // Both Facebook buttons are looked up as optional, so a layout may contain either, both or
    // neither. Each one present calls the same onFacebookClicked.
    view = finder.findOptionalView(source, R.id.btnFacebookLogin);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onFacebookClicked();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.btnFacebookSignup);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onFacebookClicked();
          }
        });
    }
    // Required lookups fail when the id is missing. The description string identifies the binding
    // in that failure.
    view = finder.findRequiredView(source, R.id.btnGoogleLogin, "method 'onGoogleClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onGoogleClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btnLogin, "method 'handleLogin'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.handleLogin();
        }
      });
    view = finder.findRequiredView(source, R.id.txtForgotPassword, "method 'onForgotPasswordClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onForgotPasswordClick();
        }
      });
    view = finder.findRequiredView(source, R.id.txtSignup, "method 'onSignupClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSignupClick();
        }
      });
  }

  /**
   * Clears only fields. Listeners stay attached to their views.
   */
  public static void reset(com.oblelio.android.activities.LoginActivity target) {
    BaseLoginSignupActivity$$ViewInjector.reset(target);
    target.txtEmail = null;
    target.txtPassword = null;
  }
}
