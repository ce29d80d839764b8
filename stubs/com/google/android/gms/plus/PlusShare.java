/*
 * Stand-in for Google Play services Plus (play-services-plus, not served): builds the intent that
 * shares text through the Google+ app.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

public final class PlusShare {
    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() { }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage(PLUS_PACKAGE);

        public Builder(Activity launchingActivity) { }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
