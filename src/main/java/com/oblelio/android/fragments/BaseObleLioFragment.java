/*
 * Abstract base for app fragments that is retained by default and routes progress overlay and
 * crouton calls to the host activity. Each helper first checks that an activity is attached and
 * does nothing otherwise. Subclasses can turn retention off by calling setRetainInstance(false)
 * after super.onCreate, as the ad fragment does.
 */
package com.oblelio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.oblelio.android.activities.BaseObleLioActivity;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * class for creating jack threads fragments
 */
public abstract class BaseObleLioFragment extends Fragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is set after super.onCreate, so a subclass that wants a fresh instance per
        // configuration change must reset it after calling super.
        setRetainInstance(true);
    }
    
    /**
     * Throws ClassCastException if the host activity is not a BaseObleLioActivity.
     */
    protected BaseObleLioActivity getBaseObleLioActivity()
    {
        return (BaseObleLioActivity)getActivity();
    }

    protected boolean isActivityNull()
    {
        return (getBaseObleLioActivity()==null);
    }
    
    protected void showProgressFragment(int messageResId)
    {
        showProgressFragment(getString(messageResId));
    }
    
    protected void showProgressFragment(String message)
    {
        if(!isActivityNull())
        {
            getBaseObleLioActivity().showProgressOverlay(message);
        }

    }
    
    protected void hideProgressFragment()
    {
        if(!isActivityNull())
        {
            getBaseObleLioActivity().hideProgressOverlay();
        }
    }
    
    protected void showCrouton(int messageResId, Style style)
    {
        if(!isActivityNull())
        {
            getBaseObleLioActivity().showCrouton(messageResId, style);
        }
    }
    
    protected void showCrouton(String text, Style style)
    {
        if(!isActivityNull())
        {
            getBaseObleLioActivity().showCrouton(text, style);
        }
    }

    @Override
    public void onPause()
    {
        // The keyboard is hidden on every pause, before the framework pause runs.
        getBaseObleLioActivity().hideKeyboard();
        super.onPause();
    }
    
    /**
     * Builds an explicit intent for the given activity class and starts it from the host activity.
     */
    protected void startActivity(Class<?> activity) {
        getActivity().startActivity(new Intent(getActivity(), activity));
    }
}
