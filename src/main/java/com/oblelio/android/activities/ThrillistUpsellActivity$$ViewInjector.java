/*
 * Binds the upsell screen's views: inject stores the city selector TextView in the target's field
 * and attaches click listeners that call the target's select-city, link, accept and decline
 * methods, ignoring the clicked view. Each lookup is required, and its text names the field or
 * method for the error raised when the id is missing. reset clears the only stored field.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class ThrillistUpsellActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ThrillistUpsellActivity target, Object source) {
    View view;
    // Because the same view is needed as a field and as a click target, its description names
    // both.
    view = finder.findRequiredView(source, R.id.txtSelectCity, "field 'txtSelectCity' and method 'showCityPopup'");
    // The field is assigned before the listener, so it is set even if the target never clicks.
    target.txtSelectCity = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.showCityPopup();
        }
      });
    view = finder.findRequiredView(source, R.id.txtDesc, "method 'followThrillistLink'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.followThrillistLink();
        }
      });
    view = finder.findRequiredView(source, R.id.btnAcceptInvite, "method 'acceptInvite'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.acceptInvite();
        }
      });
    view = finder.findRequiredView(source, R.id.btnNotNow, "method 'rejectInvite'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.rejectInvite();
        }
      });
  }

  /**
   * Only the field is cleared; listeners stay on the views.
   */
  public static void reset(ThrillistUpsellActivity target) {
    target.txtSelectCity = null;
  }
}
