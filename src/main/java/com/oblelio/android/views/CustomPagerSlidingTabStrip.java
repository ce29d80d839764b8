package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;
import com.oblelio.android.utils.ScrollingViewHelper;

import uk.co.androidalliance.edgeeffectoverride.ContextWrapperEdgeEffect;

/**
 * Extends the third-party PagerSlidingTabStrip so that it is initialized through the ScrollingViewHelper and, when
 * inflated with attributes, uses an edge effect context wrapper.
 *
 */
public class CustomPagerSlidingTabStrip extends PagerSlidingTabStrip {

    /** Override constructor */
    public CustomPagerSlidingTabStrip(Context context) {
        // Unlike the attribute constructors, this one passes the context through without the
        // ContextWrapperEdgeEffect wrapper.
        super(context);

        init();
    }

    /** Override constructor */
    public CustomPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(new ContextWrapperEdgeEffect(context), attrs);

        init();
    }

    /** Override constructor */
    public CustomPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextWrapperEdgeEffect(context), attrs, defStyle);

        init();
    }

    /**
     * Called when the object is created.  Use this method for any initialization.
     */
    private void init(){
        // Runs after super, so the helper receives a fully constructed strip.
        ScrollingViewHelper.initView(this);
    }
}
