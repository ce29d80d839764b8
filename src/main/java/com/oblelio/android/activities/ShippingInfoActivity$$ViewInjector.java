/*
 * Binds the required top Google Wallet button found in the source view hierarchy, so that each
 * click calls the shipping list activity's onBuyWithGoogleClick. reset holds no view references to
 * clear.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class ShippingInfoActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShippingInfoActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_buy_with_google_top, "method 'onBuyWithGoogleClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onBuyWithGoogleClick();
        }
      });
  }

  public static void reset(ShippingInfoActivity target) {
  }
}
