/*
 * Binds and unbinds the two views of APIHealthWarningActivity. inject looks up each view by its
 * resource id through the finder, which is given a field description for a required view, then
 * casts the view and stores it on the target. reset sets both fields back to null.
 */
package com.oblelio.android.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class APIHealthWarningActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.activities.APIHealthWarningActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textViewServerMessage, "field 'textViewServerMessage'");
    target.textViewServerMessage = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageMaintenance, "field 'imageMaintenance'");
    target.imageMaintenance = (ImageView) view;
  }

  public static void reset(com.oblelio.android.activities.APIHealthWarningActivity target) {
    target.textViewServerMessage = null;
    target.imageMaintenance = null;
  }
}
