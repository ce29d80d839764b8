/*
 * Stand-in for the actionbarpulltorefresh library (not served): a FrameLayout that shows the
 * header at its top while a child at the top of its scroll is pulled down, and starts a refresh
 * when released past the scroll distance (a share of the layout's height).
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final int mTouchSlop;
    private Options mOptions;
    private boolean mAllChildrenArePullable;
    private OnRefreshListener mListener;
    private View mHeaderView;

    private float mInitialY;
    private View mPulledView;
    private boolean mPulling;
    private boolean mReadyToRefresh;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Activity activity, Options options, boolean allChildrenArePullable, OnRefreshListener listener) {
        mOptions = options;
        mAllChildrenArePullable = allChildrenArePullable;
        mListener = listener;
        // The header is inflated as a child at the top of this layout, whereas the library places
        // it over the activity's action bar.
        mHeaderView = LayoutInflater.from(getContext()).inflate(options.headerLayout, this, false);
        mHeaderView.setVisibility(GONE);
        addView(mHeaderView);
        options.headerTransformer.onViewCreated(activity, mHeaderView);
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackPull(event);
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackPull(event);
        return mPulledView != null;
    }

    private void trackPull(MotionEvent event) {
        if (mListener == null || mRefreshing) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mPulledView = mAllChildrenArePullable ? findChildUnder(event.getX(), event.getY()) : null;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getY() - mInitialY;
                if (mPulling) {
                    onPulled(distance / (getHeight() * mOptions.scrollDistance));
                } else if (mPulledView != null && distance > mTouchSlop && !mPulledView.canScrollVertically(-1)) {
                    mPulling = true;
                    mHeaderView.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling && mReadyToRefresh && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mRefreshing = true;
                    mReadyToRefresh = false;
                    mOptions.headerTransformer.onRefreshStarted();
                    mListener.onRefreshStarted(mPulledView);
                } else if (mPulling) {
                    reset();
                }
                mPulling = false;
                mPulledView = null;
                break;
        }
    }

    private void onPulled(float share) {
        if (share >= 1f) {
            if (!mReadyToRefresh) {
                mReadyToRefresh = true;
                mOptions.headerTransformer.onReleaseToRefresh();
            }
        } else {
            if (mReadyToRefresh) {
                mReadyToRefresh = false;
                mOptions.headerTransformer.onReset();
            }
            mOptions.headerTransformer.onPulled(Math.max(0f, share));
        }
    }

    private void reset() {
        mReadyToRefresh = false;
        if (mHeaderView != null) {
            // The header is hidden at once, where the library's default transformer animates it
            // out.
            mHeaderView.setVisibility(GONE);
            mOptions.headerTransformer.onReset();
        }
    }

    private View findChildUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mHeaderView && child.getVisibility() == VISIBLE && x >= child.getLeft()
                    && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
