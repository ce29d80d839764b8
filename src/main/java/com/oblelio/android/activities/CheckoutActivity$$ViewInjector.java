/*
 * Binds the checkout layout's views to fields of a CheckoutActivity and connects its payment
 * buttons to the activity's handlers. inject fills three view fields that must exist in the
 * source. It then attaches click handlers to three buttons that may be missing. reset clears only
 * the view fields again.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomTextView;

public class CheckoutActivity$$ViewInjector {
  /**
   * findRequiredView receives a descriptive name for the field, for use when the view is absent.
   * Each optional lookup is null-checked, so a layout without that button just gets no listener.
   */
  public static void inject(ButterKnife.Finder finder, final CheckoutActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.relativeLayoutGoogleWalletPaymentMethod, "field 'relativeLayoutGoogleWalletPaymentMethod'");
    target.relativeLayoutGoogleWalletPaymentMethod = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.textGoogleWalletEmail, "field 'textGoogleWalletEmail'");
    target.textGoogleWalletEmail = (CustomTextView) view;
    view = finder.findRequiredView(source, R.id.textGoogleWalletCreditCard, "field 'textGoogleWalletCreditCard'");
    target.textGoogleWalletCreditCard = (CustomTextView) view;
    // The top and bottom Google buttons both route to the same onBuyWithGoogleClick handler, so
    // either one starts the same flow.
    view = finder.findOptionalView(source, R.id.button_buy_with_google_top);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View p0) {
            target.onBuyWithGoogleClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.button_buy_with_google_bottom);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View p0) {
            target.onBuyWithGoogleClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.paypalCheckoutButton);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View p0) {
            target.onCheckoutWithPayPal();
          }
        });
    }
  }

  /**
   * Only the three view fields are nulled; click listeners attached in inject stay on their views.
   */
  public static void reset(CheckoutActivity target) {
    target.relativeLayoutGoogleWalletPaymentMethod = null;
    target.textGoogleWalletEmail = null;
    target.textGoogleWalletCreditCard = null;
  }
}
