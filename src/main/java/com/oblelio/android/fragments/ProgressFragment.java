/*
 * Full-screen progress overlay built in code from a spinner and a message.
 */
package com.oblelio.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressFragment extends Fragment {

    private static final String KEY_MESSAGE = "message";

    /**
     * Keeps the message in the fragment arguments so it is still there when the fragment is
     * recreated. An instance made with the plain constructor has null arguments, and onCreateView
     * would throw.
     */
    public static ProgressFragment newInstance(String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Translucent black, in ARGB form, so the screen below stays faintly visible.
        layout.setBackgroundColor(0xCC000000);
        // Swallows touches so the screen below cannot be used while the overlay shows.
        layout.setClickable(true);

        layout.addView(new ProgressBar(getActivity()));

        TextView text = new TextView(getActivity());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText(getArguments().getString(KEY_MESSAGE));
        layout.addView(text);

        return layout;
    }
}
