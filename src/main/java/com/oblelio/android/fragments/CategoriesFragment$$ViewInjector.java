/*
 * Binds the category grid field of a fragment to its view and clears it again.
 */
package com.oblelio.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.HeaderGridView;

public class CategoriesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.oblelio.android.fragments.CategoriesFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the layout has no gridCategories
    // view; otherwise the view is cast to HeaderGridView.
    view = finder.findRequiredView(source, R.id.gridCategories, "field 'gridCategories'");
    target.gridCategories = (com.oblelio.android.views.HeaderGridView) view;
  }

  public static void reset(com.oblelio.android.fragments.CategoriesFragment target) {
    // Resetting drops the reference so the fragment no longer holds the old view.
    target.gridCategories = null;
  }
}
