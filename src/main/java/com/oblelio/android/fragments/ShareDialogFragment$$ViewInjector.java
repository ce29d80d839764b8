/*
 * Binds ShareDialogFragment's title text view and grid of share targets: inject finds each
 * required view by id in the source and casts it into the target field, and reset nulls both
 * references.
 */
package com.oblelio.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomGridView;
import com.oblelio.android.views.CustomTextView;

public class ShareDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShareDialogFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_view_share_title, "field 'title'");
    target.title = (CustomTextView) view;
    view = finder.findRequiredView(source, R.id.grid_view_share, "field 'gridView'");
    target.gridView = (CustomGridView) view;
  }

  public static void reset(ShareDialogFragment target) {
    target.title = null;
    target.gridView = null;
  }
}
