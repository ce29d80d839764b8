/*
 * Shows a six-tab help pager and fetches the data for its contact-us and FAQ tabs. Contact-us
 * questions come from LocalCache while it holds a fresh copy, otherwise from the API; FAQs always
 * come from the API. Each result is kept in a field and posted on the Otto bus. The @Produce
 * methods replay those fields to subscribers that register later. Bus registration follows
 * onResume and onPause, and the selected tab picks the analytics screen name.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.FAQsResponse;
import com.oblelio.android.api.responses.Question;
import com.oblelio.android.api.responses.QuestionsResponse;
import com.oblelio.android.events.ContactUsQuestionEvent;
import com.oblelio.android.events.FAQEvent;
import com.oblelio.android.fragments.ContactUsFragment;
import com.oblelio.android.fragments.FAQFragment;
import com.oblelio.android.fragments.HtmlFragment;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CustomFontHelper;
import com.oblelio.android.utils.GAHelper;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.LocalCache;
import com.oblelio.android.utils.SaveToCacheTask;
import com.squareup.otto.Produce;

import java.io.Serializable;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpActivity extends BaseObleLioActivity {

    static final String TAG = "HelpActivity";

    /**
     * Tab positions matched by HelpPagerAdapter.getItem; the help_tabs and screen-name arrays must
     * follow the same order.
     */
    private static final int CONTACT_US = 0;
    private static final int FAQS = 1;
    private static final int TERMS_OF_USE = 2;
    private static final int INTERNATIONAL = 3;
    private static final int PRIVACY_POLICY = 4;
    private static final int LICENSES = 5;

    /**
     * Staleness limit passed to LocalCache.isSingletonStale when deciding whether to refetch
     * questions.
     */
    private static final int DATA_STALE = 24;

    @InjectView(R.id.pager_sliding_tab_strip)
    PagerSlidingTabStrip tabs;

    @InjectView(R.id.view_pager_help)
    ViewPager viewPager;

    HelpPagerAdapter pagerAdapter;

    private String[] screenNames;

    // Events Queues
    List<Question> questions;
    /**
     * Null until the FAQ call succeeds; produceFAQEvent wraps it either way.
     */
    FAQsResponse faqsResponseCache;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_utility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.help_title);

        setContentView(R.layout.activity_help, true, true, savedInstanceState);
        // Injection must come before the adapter and tabs touch viewPager and tabs.
        ButterKnife.inject(this);
        hideActionBarShadow();

        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        setupTabs();

        // Fetches start in onCreate, before this activity registers on the bus in onResume. A
        // synchronous cached post may reach no fragment, and the producers cover subscribers that
        // register later.
        fetchQuestions();
        fetchFAQs();

        screenNames = getResources().getStringArray(R.array.screen_name_help_array);
        // getScreenName indexes this array by the pager position, so it needs an entry for each of
        // the six tabs.
        GAHelper.setViewPager(this, tabs, screenNames, getScreenType());

        ImageButton buttonBuyWithGoogleWallet = (ImageButton) findViewById(R.id.button_buy_with_google_bottom);
        // The button is hidden only when the inflated layout contains it.
        if (buttonBuyWithGoogleWallet != null) {
            buttonBuyWithGoogleWallet.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle;
        switch (item.getItemId()) {
            case R.id.actionbar_call_cs:
                // ACTION_DIAL opens the dialer with the resource number filled in and does not
                // place the call.
                startActivity(new Intent(
                        Intent.ACTION_DIAL)
                        .setData(Uri.parse("tel:" + getResources().getString(R.string.help_call_cs_phone_number))));
                didHandle = true;
                break;
            default:
                didHandle = super.onOptionsItemSelected(item);
                break;
        }
        return didHandle;
    }

    private void setupTabs() {
        tabs.setViewPager(viewPager);
        tabs.setTypeface(CustomFontHelper.getFont(this, getString(
                R.string.font_fjalla_one)), Typeface.NORMAL);
        tabs.setTextSize(ImageHelper.spToPixels(this,
                getResources().getInteger(R.integer.tab_title_font_size_sp)));
        tabs.setTextColor(getResources().getColor(R.color.jt_black));
    }

    public void fetchQuestions() {

        // A stale cache or a failed cache read both fall through to the API; only a fresh,
        // readable response is used directly.
        if (LocalCache.isSingletonStale(QuestionsResponse.class, DATA_STALE)) {
            apiQuestions();
        } else {
            QuestionsResponse contactUsResponse = (QuestionsResponse) LocalCache.deserializeSingleton(QuestionsResponse.class);

            if (contactUsResponse == null) {
                apiQuestions();
            } else { // must be in the cache
                questions = contactUsResponse.questions;
                BusProvider.getInstance().post(new ContactUsQuestionEvent(questions));
            }
        }
    }

    private void apiQuestions() {
        getApi().listQuestions(new ApiCallback<QuestionsResponse>() {
            @Override
            public void onSuccess(QuestionsResponse questionResponse, Response response) {
                // Saving in the background lets a later fetchQuestions within the staleness limit
                // skip the network.
                new SaveToCacheTask().execute(new Serializable[]{questionResponse});
                questions = questionResponse.questions;

                // A response without questions is still cached and stored, but nothing is posted.
                if (questions != null) {
                    BusProvider.getInstance().post(new ContactUsQuestionEvent(questions));
                }

            }

            @Override
            public void onFailure(QuestionsResponse apiResponse, RetrofitError re) {
                showErrorCrouton(apiResponse, R.string.api_standard_error);
            }
        });
    }

    private void fetchFAQs() {
        apiFAQs();
    }

    private void apiFAQs() {
        getApi().listFAQs(new ApiCallback<FAQsResponse>() {
            @Override
            public void onSuccess(FAQsResponse faqsResponse, Response response) {
                FAQEvent faqEvent = new FAQEvent(faqsResponse);

                faqsResponseCache = faqsResponse;
                // The event was just constructed, so the post depends on the FAQ response yielding
                // both questions and answers.
                if (faqEvent != null && faqEvent.getQuestions() != null && faqEvent.getAnswers() != null) {
                    BusProvider.getInstance().post(faqEvent);
                }
            }

            @Override
            public void onFailure(FAQsResponse apiResponse, RetrofitError re) {
                showErrorCrouton(apiResponse, R.string.api_standard_error);
            }
        });
    }

    @Produce
    public ContactUsQuestionEvent produceContactUsQuestionEvent() {
        // Before any fetch completes this wraps a null question list.
        return new ContactUsQuestionEvent(questions);
    }

    @Produce
    public FAQEvent produceFAQEvent() {
        return new FAQEvent(faqsResponseCache);
    }

    @Override
    public void onResume() {
        // Registration happens before super.onResume, and unregistration before super.onPause.
        BusProvider.getInstance().register(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public String getScreenName() {
        return screenNames[viewPager.getCurrentItem()];
    }

    private class HelpPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;
        /**
         * Must match the six tab positions and the length of titles.
         */
        private static final int NUMBER_OF_PAGES = 6;

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
            this.titles = getResources().getStringArray(R.array.help_tabs);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }

        @Override
        public Fragment getItem(int position) {

            // getCount limits positions to 0 through 5; any other position only logs and returns
            // null.
            Fragment fragment = null;

            switch (position) {
                case CONTACT_US:
                    fragment = ContactUsFragment.newInstance();
                    break;
                case FAQS:
                    fragment = FAQFragment.newInstance();
                    break;
                case TERMS_OF_USE:
                    fragment = HtmlFragment.newInstance(R.string.terms_and_conditions);
                    break;
                case INTERNATIONAL:
                    fragment = HtmlFragment.newInstance(R.string.international);
                    break;
                case PRIVACY_POLICY:
                    fragment = HtmlFragment.newInstance(R.string.privacy_policy);
                    break;
                case LICENSES:
                    fragment = HtmlFragment.newInstance(R.string.licenses);
                    break;
                default:
                    Log.e(TAG, "Fragment not found!");
                    break;
            }

            return fragment;

        }
    }
}
