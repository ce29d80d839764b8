/*
 * Stand-in for the actionbarpulltorefresh library (not served): the wizard that sets up a
 * PullToRefreshLayout for an activity.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() { }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private boolean mAllChildrenArePullable;
        private OnRefreshListener mListener;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * With no options set, this passes null and the layout's setup then fails, whereas the
         * library falls back to default options.
         */
        public void setup(PullToRefreshLayout layout) {
            layout.setup(mActivity, mOptions, mAllChildrenArePullable, mListener);
        }
    }
}
