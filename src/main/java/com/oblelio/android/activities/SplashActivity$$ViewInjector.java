/*
 * Wires the splash screen's five buttons to SplashActivity methods. inject looks up each required
 * view by id in source through the finder, then installs a click listener that ignores the clicked
 * view and calls the matching method on target. Each lookup passes a text naming the bound method,
 * which ButterKnife uses in its error when the id is absent from the layout. reset has nothing to
 * undo because no view is stored on the target.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class SplashActivity$$ViewInjector {
  /**
   * Must run after the layout containing these ids is in place; SplashActivity calls it through
   * ButterKnife.inject right after setContentView, and skips it entirely on the straight-to-login
   * path.
   */
  public static void inject(ButterKnife.Finder finder, final SplashActivity target, Object source) {
    // One local is reused for every lookup; each listener captures target, not the view.
    View view;
    view = finder.findRequiredView(source, R.id.btnLogin, "method 'launchLogin'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.launchLogin();
        }
      });
    view = finder.findRequiredView(source, R.id.btnGooglePlus, "method 'onConnectWithGoogleClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onConnectWithGoogleClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btnFacebook, "method 'onConnectWithFacebookClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onConnectWithFacebookClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSignup, "method 'launchSignup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.launchSignup();
        }
      });
    view = finder.findRequiredView(source, R.id.btnLookAround, "method 'lookAround'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.lookAround();
        }
      });
  }

  /**
   * Empty because inject only sets listeners and assigns no fields on target.
   */
  public static void reset(SplashActivity target) {
  }
}
