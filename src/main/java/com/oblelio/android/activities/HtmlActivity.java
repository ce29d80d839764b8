package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.oblelio.android.R;
import com.oblelio.android.fragments.HtmlFragment;

/**
 * This activity wraps a single HTML fragment, for use for things like agreement display.
 */
public class HtmlActivity extends BaseObleLioActivity {

	@Override
	public String getScreenName() {
		if (null != getIntent()) {
			// The key matches TITLE_RES_ID and holds a string resource id. When it is absent the
			// default is 0, which matches no case and falls through to the generic name.
			int title = getIntent().getIntExtra("title", 0);
			switch (title) {
			case R.string.agreement_title_privacy:
				return getString(R.string.screen_name_privacy);
			case R.string.agreement_title_terms:
				return getString(R.string.screen_name_terms);
			}
		}
		return "HTML";
	}
	
	@Override
	public String getScreenType() {
		return getString(R.string.custom_dimen_type_utility);
	}

    /**
     * The title resource identifier to give to this activity.
     */
    public static final String TITLE_RES_ID = "title";

    /**
     * The html resource identifier containing the HTML content to display in the webview.
     */
    public static final String HTML_RES_ID = "html";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the up action button.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_html);

        Intent intent = getIntent();
        FragmentManager fm = getSupportFragmentManager();

        // Both the intent and its extras are required. Without them the activity logs an error and
        // finishes with no content.
        if (intent != null && intent.getExtras() != null) {
            // Set our title to the one contained in the intent.
            setActionBarTitle(intent.getExtras().getInt(TITLE_RES_ID));

            // Load our html fragment into our view.
            if (fm.findFragmentByTag(AGREEMENTS_FRAGMENT) == null) {
                // This runs only when no fragment with this tag exists, so a fragment restored
                // after recreation is not added twice. A missing html extra is passed on as 0.
                fm.beginTransaction().add(R.id.frame_layout_agreements, HtmlFragment.newInstance(intent.getExtras().getInt(HTML_RES_ID)), AGREEMENTS_FRAGMENT).commit();
            }
        } else {
            Log.e(TAG, "This activity has not been given intent extras, which are required. Finishing now.");
            finish();
        }
    }

    static final String TAG = HtmlActivity.class.getSimpleName();
    private static final String AGREEMENTS_FRAGMENT = "agreementsFragments";
}
