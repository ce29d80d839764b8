/*
 * Binds the FAQ fragment's expandable list view from the inflated layout into its listView field.
 * reset clears that reference again.
 */
package com.oblelio.android.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

import com.oblelio.android.R;

public class FAQFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, FAQFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.expandable_list_view_faq, "field 'listView'");
    target.listView = (ExpandableListView) view;
  }

  public static void reset(FAQFragment target) {
    target.listView = null;
  }
}
