/*
 * Stand-in for the edgeeffectoverride library (not served): a context for scrolling views. The
 * platform already draws their overscroll edge in the theme's colour, so it passes straight
 * through to the wrapped context.
 */
package uk.co.androidalliance.edgeeffectoverride;

import android.content.Context;
import android.content.ContextWrapper;

public class ContextWrapperEdgeEffect extends ContextWrapper {

    public ContextWrapperEdgeEffect(Context context) {
        super(context);
    }
}
