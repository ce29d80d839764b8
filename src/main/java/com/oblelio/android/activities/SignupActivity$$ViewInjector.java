/*
 * Binds SignupActivity's views: the parent class's bindings run first, then the 21+ switch is
 * stored in a field and click listeners are attached. The listeners forward taps on the three
 * agreement links, the login link and the signup button to the matching activity methods. Each
 * findRequiredView call takes a description naming the field or method that needs the view. reset
 * undoes only the field assignments.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.PreferenceSwitch;

public class SignupActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SignupActivity target, Object source) {
    // Inherited view bindings are handed to the parent class's injector before this class adds its
    // own.
    BaseLoginSignupActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.preference_switch_is_21, "field 'switchIs21'");
    // The view with this id must be a PreferenceSwitch, or the cast throws ClassCastException.
    target.switchIs21 = (PreferenceSwitch) view;
    view = finder.findRequiredView(source, R.id.txtTermsOfUse, "method 'onTOSClick'");
    // Each listener captures the final target and ignores the clicked view p0, so one handler
    // method serves one id.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onTOSClick();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.txtPrivacyPolicy, "method 'onPrivacyPolicyClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onPrivacyPolicyClick();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.txtIntTermsOfService, "method 'onIntTOSClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onIntTOSClick();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.txtLogin, "method 'onLoginClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onLoginClick();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btnSignup, "method 'onSignupClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onSignupClick();
        }
      }
    );
  }

  /**
   * Only switchIs21 is cleared here; the click listeners set in inject stay attached to their
   * views.
   */
  public static void reset(SignupActivity target) {
    BaseLoginSignupActivity$$ViewInjector.reset(target);
    target.switchIs21 = null;
  }
}
