/*
 * Stand-in for the actionbarpulltorefresh library (not served): keeps the header's text
 * (id ptr_text) and, if the header has one, its progress bar (id ptr_progress) in step with the
 * pull.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultHeaderTransformer {
    /**
     * These are fixed English text, whereas the library reads its pull, release and refreshing
     * labels from string resources, so they follow the locale.
     */
    private static final String PULL_TEXT = "Pull to refresh";
    private static final String RELEASE_TEXT = "Release to refresh";
    private static final String REFRESHING_TEXT = "Loading\u2026";

    private TextView mTextView;
    private ProgressBar mProgressBar;

    public void onViewCreated(Activity activity, View headerView) {
        mTextView = (TextView) headerView.findViewById(idOf(activity, "ptr_text"));
        mProgressBar = (ProgressBar) headerView.findViewById(idOf(activity, "ptr_progress"));
        onReset();
    }

    public void onReset() {
        setText(PULL_TEXT);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void onPulled(float percentagePulled) {
        showProgress(false, percentagePulled);
    }

    public void onRefreshStarted() {
        setText(REFRESHING_TEXT);
        showProgress(true, 1f);
    }

    public void onReleaseToRefresh() {
        setText(RELEASE_TEXT);
        showProgress(false, 1f);
    }

    private void showProgress(boolean indeterminate, float share) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(indeterminate);
            mProgressBar.setProgress(Math.round(share * mProgressBar.getMax()));
        }
    }

    private void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

    private static int idOf(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
