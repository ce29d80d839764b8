/*
 * Shows a spinner in place of a ListView while its data loads and switches back when bus events
 * report the data. After register(requestCode), startLoading hides the list and adds a spinner to
 * the list's parent. A LoadingEvent with a matching code then calls cacheLoaded for cached data or
 * finishedLoading for network data. Each of those shows the list, removes the spinner, attaches
 * the empty view and posts a ShowProgressSpinnerEvent. Only finishedLoading clears the spinner
 * references and sets the finished flag, which cacheLoaded and isLoaded read.
 */
package com.oblelio.android.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * Add/remove progress spinner from empty views where data is loading from the network
 */
public class ListLoadingHelper {
    final static String TAG = ListLoadingHelper.class.getSimpleName();
    /**
     * Weak references don't keep the views alive, so every use checks get() for null first.
     */
    private final WeakReference<ListView> listRef;
    private final WeakReference<View> emptyViewRef;

    private WeakReference<ViewGroup> parentGroupRef;
    private WeakReference<ProgressBar> progressRef;

    private boolean hasFinishedBeenCalled;
    /**
     * A value of 0 means not listening: unregister resets it, and dataLoaded ignores all events
     * while it is 0.
     */
    private int requestCode;

    public ListLoadingHelper(ListView listView, View emptyView) {
        listRef = new WeakReference<ListView>(listView);
        emptyViewRef = new WeakReference<View>(emptyView);
    }

    public void register(int requestCode) {
        this.requestCode = requestCode;
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        this.requestCode = 0;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Does nothing if the list is gone. If the parent isn't a ViewGroup, nothing is hidden or
     * added. Layout params center the spinner in a RelativeLayout or LinearLayout, and any other
     * parent gets the default params from addView. Resetting the flag lets cached results act
     * again for this new load.
     */
    public void startLoading() {
        if (listRef.get() == null) return;
        hasFinishedBeenCalled = false;

        //Look up parent of listView
        ViewParent parent = listRef.get().getParent();

        if (parent instanceof ViewGroup) {
            parentGroupRef = new WeakReference<ViewGroup>((ViewGroup) parent);
            ProgressBar progressBar = new ProgressBar(parentGroupRef.get().getContext());
            progressRef = new WeakReference<ProgressBar>(progressBar);

            //Add progressbar according to type of layout container for list
            if (parentGroupRef.get() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressRef.get().setLayoutParams(layoutParams);
            } else if (parentGroupRef.get() instanceof LinearLayout) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                progressRef.get().setLayoutParams(layoutParams);
            }

            listRef.get().setVisibility(View.GONE);
            parentGroupRef.get().addView(progressRef.get());
        }
    }

    /**
     * Cached data is shown only while the network load is unfinished, so a late cache event can't
     * undo a finished load. The spinner references are kept, and the returned flag tells the
     * caller whether network data has already arrived.
     */
    public boolean cacheLoaded() {
        if (listRef.get() != null && emptyViewRef != null && !hasFinishedBeenCalled) {
            setEmptyView();
            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
            removeProgressBar();
        }
        return hasFinishedBeenCalled;
    }

    /**
     * The final step of a load. Clearing the references means a later removeProgressBar only shows
     * the list, and the flag stops any later cacheLoaded from acting.
     */
    public void finishedLoading() {
        if (listRef.get() != null & emptyViewRef != null) {
            setEmptyView();
            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
            removeProgressBar();
            progressRef = null;
            parentGroupRef = null;
            hasFinishedBeenCalled = true;
        }
    }

    /*
     * Return whether finishedLoading() was called and the call was 'finished'.
     */
    public boolean isLoaded() {
        return hasFinishedBeenCalled;
    }

    /**
     * Callers check that the list still exists before calling this, since it is made visible here
     * without a null check.
     */
    private void removeProgressBar() {
        //Remove progressbar
        if (parentGroupRef != null && progressRef != null) parentGroupRef.get().removeView(progressRef.get());
        //Show listView
        listRef.get().setVisibility(View.VISIBLE);
    }

    /**
     * The empty view is attached only once data arrives, so the list can't show it during loading.
     * An empty view the list already has is left in place.
     */
    private void setEmptyView() {
        if (listRef.get() != null && emptyViewRef.get() != null && listRef.get().getEmptyView() == null) {
            listRef.get().setEmptyView(emptyViewRef.get());
        }
    }

    @Subscribe
    public void dataLoaded(LoadingEvent event) {
        // Routes only events carrying this helper's request code. CACHED leads to cacheLoaded,
        // NETWORK leads to finishedLoading, and other data types are ignored.
        if (0 == requestCode || !event.isRequestCode(requestCode)) return;

        if (event.isDataType(LoadingEvent.DataType.CACHED)) {
            cacheLoaded();
        } else if (event.isDataType(LoadingEvent.DataType.NETWORK)) {
            finishedLoading();
        }
    }
}
