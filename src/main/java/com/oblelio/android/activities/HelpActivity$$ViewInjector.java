/*
 * Binds HelpActivity's tabs and viewPager fields to their views found in the source, and clears
 * both fields in reset.
 */
package com.oblelio.android.activities;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.oblelio.android.R;

// Generated code from Butter Knife. Do not modify!
public class HelpActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HelpActivity target, Object source) {
    View view;
    // With Butter Knife, findRequiredView throws when the id is absent and uses the field text in
    // its message.
    view = finder.findRequiredView(source, R.id.pager_sliding_tab_strip, "field 'tabs'");
    target.tabs = (PagerSlidingTabStrip) view;
    view = finder.findRequiredView(source, R.id.view_pager_help, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
  }

  public static void reset(HelpActivity target) {
    target.tabs = null;
    target.viewPager = null;
  }
}
