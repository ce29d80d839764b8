/*
 * Shows FAQ questions and answers that arrive over the Otto event bus in an expandable list. The
 * adapter holds two parallel lists: questions as groups and answers as children, matched by
 * position. A question with an empty answer is drawn as an uppercase category header. Any other
 * question is a tappable row that expands to show its answer, rendered from HTML. Bus events are
 * handled only between onResume and onPause.
 */
package com.oblelio.android.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.events.FAQEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class FAQFragment extends BaseObleLioFragment {
  static final String TAG = "FAQFragment";
  @InjectView(R.id.expandable_list_view_faq) ExpandableListView listView;
  private ExpandableAdapter listAdapter;
  private List<String> faqGroups;
  /**
   * Answers, aligned by index with faqGroups. A null or empty entry marks that index as a category
   * header rather than a question.
   */
  private List<String> faqFAQs;

  public static FAQFragment newInstance() {
    FAQFragment fragment = new FAQFragment();

    Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_faq, container, false);
    ButterKnife.inject(this, v);

    // The adapter keeps the list view so its rows can expand and collapse groups themselves. It
    // starts with empty lists, so nothing shows until an FAQEvent arrives.
    listAdapter = new ExpandableAdapter(listView);
    listView.setAdapter(listAdapter);

    return v;
  }

  /**
   * Hands the event's lists to the adapter by reference and redraws. Both lists need the same
   * length: getGroupCount counts questions, while group types and children read answers at the
   * same positions.
   */
  @Subscribe
  public void onFAQsReceived(FAQEvent event) {
    // ignore events without both questions and answers
    if (event.getQuestions() == null || event.getAnswers() == null) return;
    // get the questions and answers
    faqGroups = event.getQuestions();
    faqFAQs = event.getAnswers();

    if (faqGroups != null && faqFAQs != null) {
      listAdapter.setGroups(faqGroups);
      listAdapter.setFAQs(faqFAQs);
      listAdapter.notifyDataSetChanged();
    }
  }

  @Override public void onPause() {
    BusProvider.getInstance().unregister(this);
    super.onPause();
  }

  /**
   * Registering here and unregistering in onPause means FAQ events are only handled while the
   * fragment is resumed.
   */
  @Override public void onResume() {
    BusProvider.getInstance().register(this);
    super.onResume();
  }

  private static class ExpandableAdapter extends BaseExpandableListAdapter {
    ExpandableListView listView;
    private List<String> groups;
    private List<String> children;
    public static final int CATEGORY_VIEW = 0;
    public static final int GROUP_VIEW = 1;

    public ExpandableAdapter(ExpandableListView listView) {
      this.listView = listView;
      this.groups = new ArrayList<>();
      this.children = new ArrayList<>();
    }

    public void setGroups(List<String> groups) {
      this.groups = groups;
    }

    public void setFAQs(List<String> faqs) {
      this.children = faqs;
    }

    /**
     * childPosition is ignored because a group has at most one child, read from the same index as
     * its question.
     */
    public String getChild(int groupPosition, int childPosition) {
      return children.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
      return groupPosition;
    }

    /**
     * Returns 1 for a question with an answer and 0 for a category header, so headers cannot
     * expand.
     */
    public int getChildrenCount(int groupPosition) {
      return StringHelper.isNullOrEmpty(children.get(groupPosition)) ? 0 : 1;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
      ViewHolderChild holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_child, null);

        holder = new ViewHolderChild(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolderChild) convertView.getTag();
      }

      // The answer HTML is rendered to styled text on each bind and its trailing whitespace is
      // cut. LinkMovementMethod makes links in the answer tappable.
      Spannable text = removeTrailingWhitespace(new HtmlSpanner().fromHtml(children.get(groupPosition)));
      holder.text.setText(text);
      holder.text.setMovementMethod(LinkMovementMethod.getInstance());

      return convertView;
    }

    /**
     * Example: for "Yes \n" of length 5, i moves from 4 ('\n') to 3 (' ') and stops at 2 ('s'), so
     * characters 0 to 2 remain, giving "Yes". All-whitespace text ends with i at -1 and gives an
     * empty builder, as does null.
     */
    public SpannableStringBuilder removeTrailingWhitespace(Spannable spannableString) {
      if (spannableString != null) {
        int i = spannableString.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(spannableString.charAt(i))) {
        }

        // return a spannableStringBuilder with the originalSpannableString
        return new SpannableStringBuilder(spannableString.subSequence(0, i + 1));
      } else {
        return new SpannableStringBuilder("");
      }
    }

    /**
     * With two types, the list view passes getGroupView only recycled rows of the same type. That
     * keeps a convertView's holder matched to the layout chosen for that type.
     */
    @Override public int getGroupTypeCount() {
      return 2; // category and group
    }

    public String getGroup(int groupPosition) {
      return groups.get(groupPosition);
    }

    public int getGroupCount() {
      return groups.size();
    }

    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    /**
     * Uses the same empty-answer test as getChildrenCount, so category headers are exactly the
     * groups without children.
     */
    @Override public int getGroupType(int groupPosition) {
      return StringHelper.isNullOrEmpty(children.get(groupPosition)) ? CATEGORY_VIEW : GROUP_VIEW;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
      ViewHolderGroup holder;
      int groupType = getGroupType(groupPosition);

      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(getLayout(groupType), null);
        holder = new ViewHolderGroup(convertView, groupType);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolderGroup) convertView.getTag();
      }

      // Question rows toggle their own expansion on tap. The analytics event carrying the question
      // text is sent only when expanding, not when collapsing.
      if (groupType == GROUP_VIEW) {
        holder.text.setText(groups.get(groupPosition));
        final String selectedFAQText = (String) holder.text.getText();
        holder.text.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listView.isGroupExpanded(groupPosition)) {
              listView.collapseGroup(groupPosition);
            } else {
              AnalyticsHelper
                  .trackEvent(JTApp.getInstance(), JTApp.getInstance().getString(R.string.event_help_faq_expand),
                      selectedFAQText, JTApp.getInstance().getString(R.string.event_help_faq_expand), null);
              listView.expandGroup(groupPosition);
            }
          }
        });
      } else {
        // Headers are shown in uppercase, and their click listener is cleared so a tap does
        // nothing.
        holder.text.setText(StringHelper.toUpperCaseSafe(groups.get(groupPosition)));
        holder.text.setOnClickListener(null);
      }

      return convertView;
    }

    private int getLayout(int groupType) {
      return groupType == CATEGORY_VIEW ? R.layout.item_faq_category : R.layout.item_faq_group;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
    }

    public boolean hasStableIds() {
      return true;
    }

    private static class ViewHolderChild {
      public final CustomTextView text;

      public ViewHolderChild(View convertView) {
        text = (CustomTextView) convertView.findViewById(R.id.text_view_faq_child);
      }
    }

    private static class ViewHolderGroup {
      public final CustomTextView text;

      /**
       * Category and question layouts use different text view ids, so the id is picked from the
       * group type.
       */
      public ViewHolderGroup(View convertView, int groupType) {
        text = (CustomTextView) convertView.findViewById(getTextView(groupType));
      }

      private int getTextView(int groupType) {
        return groupType == CATEGORY_VIEW ? R.id.text_view_faq_category : R.id.text_view_faq_group;
      }
    }
  }
}
