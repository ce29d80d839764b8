/*
 * Binds the two views HtmlFragment uses: inject finds each required view by id in the source and
 * casts it into the target's field, and reset clears both fields so the fragment drops its view
 * references.
 */
package com.oblelio.android.fragments;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomTextView;

public class HtmlFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HtmlFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_view_html, "field 'textView'");
    target.textView = (CustomTextView) view;
    view = finder.findRequiredView(source, R.id.progress_bar_html, "field 'progressSpinner'");
    target.progressSpinner = (ProgressBar) view;
  }

  public static void reset(HtmlFragment target) {
    target.textView = null;
    target.progressSpinner = null;
  }
}
