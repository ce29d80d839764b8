/*
 * Shows an HTML agreement, chosen by string resource id, as styled text, with a spinner visible
 * while it loads. onCreateView either starts a background parse of the resource's HTML or reuses a
 * Spannable already parsed. The parse result comes back through postAgreement on the UI thread.
 * There it is cached in the agreement field and put on screen by setAgreement.
 */
package com.oblelio.android.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.oblelio.android.R;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.views.CustomTextView;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class HtmlFragment extends BaseObleLioFragment {

    private static final String AGREEMENT = "agreement";
    @InjectView(R.id.text_view_html)
    CustomTextView textView;
    @InjectView(R.id.progress_bar_html)
    ProgressBar progressSpinner;
    /**
     * The parsed result is kept across view recreation while the fragment instance lives, so a
     * recreated view skips reparsing.
     */
    private Spannable agreement;

    public static HtmlFragment newInstance(int agreementResId) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle buns = new Bundle();
        buns.putInt(AGREEMENT, agreementResId);
        fragment.setArguments(buns);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_html, container, false);
        ButterKnife.inject(this, v);
        progressSpinner.setVisibility(View.VISIBLE);
        // load agreeement into spanner
        if (agreement == null) {
            // The string resource is resolved here on the UI thread; only the HtmlSpanner parse
            // runs in the background.
            new AgreementThreader().execute(getString(getArguments().getInt(AGREEMENT)));
        } else {
            setAgreement();
        }

        return v;
    }

    private void setAgreement() {
        progressSpinner.setVisibility(View.GONE);
        textView.setText(agreement);
    }


    private void postAgreement(final Spannable string) {
        // A detached fragment has no activity to post to, so the result is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if we are still attached.
                if (getView() != null) {
                    // Caching happens only when a view exists; otherwise the next onCreateView
                    // parses again.
                    agreement = string;
                    setAgreement();
                }
            }
        });
    }

    private class AgreementThreader extends ThreadPoolAsyncTask<String, Void, Spannable> {
        @Override
        protected Spannable doInBackground(String... params) {
            return params[0] == null ? null : new HtmlSpanner().fromHtml(params[0]);
        }

        @Override
        protected void onPostExecute(Spannable result) {
            postAgreement(result);
            super.onPostExecute(result);
        }
    }
}
