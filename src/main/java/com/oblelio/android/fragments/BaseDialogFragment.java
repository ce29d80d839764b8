/*
 * Base dialog fragment that is retained across configuration changes and draws its dialog without
 * a title on a custom background. It offers helpers for the secure API, the progress overlay and
 * croutons. Showing progress calls the host activity directly, while hiding progress and showing
 * croutons are posted on the event bus. Because of this, those two need no attached activity.
 */
package com.oblelio.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.events.HideProgressOverlayEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.utils.BusProvider;

import de.keyboardsurfer.android.widget.crouton.Style;

public class BaseDialogFragment extends DialogFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Both window changes run before super.onActivityCreated, where DialogFragment sets the
        // dialog's content view. A window feature cannot be requested after content is set.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView()
    {

        // For a retained instance, the dialog is torn down with the view on a configuration
        // change. Clearing the dismiss listener first stops that dismissal from reaching the
        // fragment and removing it.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }


    protected ObleLioSecureApi getSecureApi()
    {
        return JTApp.getInstance().getObleLioSecureApi();
    }


    /**
     * Throws ClassCastException if the host activity is not a BaseObleLioActivity.
     */
    protected BaseObleLioActivity getBaseObleLioActivity()
    {
        return (BaseObleLioActivity) getActivity();
    }


    /**
     * True while the fragment is detached, since getActivity returns null then.
     */
    protected boolean isActivityNull()
    {
        return (getBaseObleLioActivity() == null);
    }


    protected void showProgressFragment(int resId)
    {
        showProgressFragment(getString(resId));
    }


    protected void showProgressFragment(String message)
    {
        if (!isActivityNull())
        {
            getBaseObleLioActivity().showProgressOverlay(message);
        }
    }


    /**
     * This is posted on the bus rather than sent to the activity, so it only has an effect if a
     * subscriber is registered when it is posted.
     */
    protected void hideProgressFragment()
    {
        BusProvider.getInstance().post(new HideProgressOverlayEvent());
    }


    protected void showCrouton(int resId, Style style)
    {
        // The text is resolved here and posted with the default request code -1.
        BusProvider.getInstance().post(new ShowCroutonEvent(getString(resId), style));
    }


    protected void showCrouton(String text, Style style)
    {
        BusProvider.getInstance().post(new ShowCroutonEvent(text, style));
    }
}
