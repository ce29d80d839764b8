/*
 * Connects the billing detail screen's buttons to its handlers. inject finds the required top
 * Google Wallet button and sends its clicks to onBuyWithGoogleClick, then wires the PayPal button
 * to onCheckoutWithPayPal.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class BillingDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BillingDetailActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_buy_with_google_top, "method 'onBuyWithGoogleClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onBuyWithGoogleClick();
        }
      });
    // findOptionalView yields null when the layout has no PayPal button, so that layout simply
    // gets no listener.
    view = finder.findOptionalView(source, R.id.paypalAddButton);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onCheckoutWithPayPal();
          }
        });
    }
  }

  /**
   * No view fields are stored on the target, so there is nothing to clear.
   */
  public static void reset(BillingDetailActivity target) {
  }
}
