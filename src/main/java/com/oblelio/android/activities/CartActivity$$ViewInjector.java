/*
 * Routes taps on the buy-with-Google button to the activity's onButtonBuyWithGoogleClick; there is
 * no other binding, so reset has nothing to release.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class CartActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CartActivity target, Object source) {
    View view;
    // Lookup fails if the layout lacks this view; the text names the method for that error
    // message.
    view = finder.findRequiredView(source, R.id.button_buy_with_google_bottom, "method 'onButtonBuyWithGoogleClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onButtonBuyWithGoogleClick();
        }
      });
  }

  public static void reset(CartActivity target) {
  }
}
