package com.oblelio.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.oblelio.android.R;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * Subclass of a DefaultHeaderTransformer that capitalizes the
 * text on the pull-to-refresh (ptr) header.
 * 
 */
public class CapitalizingHeaderTransformer extends DefaultHeaderTransformer {

    private TextView textView;

    /**
     * Keeps the ptr_text view so each callback below can rewrite its text. It is looked up before
     * super runs, straight from the header view passed in.
     */
    @Override
    public void onViewCreated(Activity activity, View headerView) {

        // We will store the TextView reference here, setting it's content
        // in each of the lifecycle methods below.
        textView = (TextView) headerView.findViewById(R.id.ptr_text);

        // We call super so that the text views are setup properly
        super.onViewCreated(activity, headerView);
    }


    @Override
    public void onReset() {
        // Capitalizing after super means any text super sets in this call is the text that gets
        // upper-cased.
        super.onReset();

        // Null until onViewCreated has run, or if the header has no ptr_text view.
        if (textView != null) {
            CharSequence text = textView.getText();
            textView.setText(StringHelper.toUpperCaseSafe(text != null ? text.toString() : null));
        }
    }

    /**
     * No capitalization here, so the text stays as super leaves it while pulling.
     */
    @Override
    public void onPulled(float percentagePulled) {
        super.onPulled(percentagePulled);
    }

    @Override
    public void onRefreshStarted() {
        super.onRefreshStarted();

        if (textView != null) {
            CharSequence text = textView.getText();
            textView.setText(StringHelper.toUpperCaseSafe(text != null ? text.toString() : null));
        }
    }

    @Override
    public void onReleaseToRefresh() {
        super.onReleaseToRefresh();

        if (textView != null) {
            CharSequence text = textView.getText();
            textView.setText(StringHelper.toUpperCaseSafe(text != null ? text.toString() : null));
        }
    }
}
