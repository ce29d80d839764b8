/*
 * Binds the invite screen's share and copy buttons to InviteActivity. inject looks up each view in
 * source through the ButterKnife finder and attaches a click listener that calls the matching
 * handler on target. Both lookups use findRequiredView, so a layout missing either id makes inject
 * fail.
 */
package com.oblelio.android.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class InviteActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.activities.InviteActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_invite_share, "method 'onButtonInviteShareClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onButtonInviteShareClick();
        }
      });
    view = finder.findRequiredView(source, R.id.button_invite_copy, "method 'onButtonInviteCopyClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onButtonInviteCopyClick();
        }
      });
  }

  /**
   * Nothing to clear, because inject only attaches listeners and stores no view in a field of
   * target.
   */
  public static void reset(com.oblelio.android.activities.InviteActivity target) {
  }
}
