/*
 * Shows an ad's view when its ad loads and hides it when loading fails, posting an AdLoadedEvent
 * with the ad unit ID on the bus after a load. The view is held weakly, so a late callback does
 * nothing once the view has been collected. For the SALES ad the visibility change goes to the
 * view's grandparent container instead.
 */
package com.oblelio.android.utils;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.oblelio.android.events.AdLoadedEvent;

import java.lang.ref.WeakReference;

public class AdvertListener extends AdListener {

	public enum AdId {SPLASH, NAV_DRAWER, SALES, ADD_TO_CART};
	/**
	 * Weak so the listener does not keep the view alive; each callback checks it through
	 * hasAdViewRef first.
	 */
	private WeakReference<AdView> adViewRef;
	private AdId adId;

	public AdvertListener(AdId adId, AdView adView) {
		this.adId = adId;
		this.adViewRef = new WeakReference<AdView>(adView);
	}

    @Override
    public void onAdLoaded() {
		if(hasAdViewRef()) {
			BusProvider.getInstance().post(new AdLoadedEvent(adViewRef.get().getAdUnitId()));
			View view = adViewRef.get();
			// SALES ads toggle the grandparent so the whole surrounding container appears or
			// disappears.
			if(adId == AdId.SALES) view = (ViewGroup)view.getParent().getParent();
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		if(hasAdViewRef()) {
			View view = adViewRef.get();
			if(adId == AdId.SALES) view = (ViewGroup)view.getParent().getParent();
			// GONE rather than INVISIBLE, so a failed ad takes no layout space.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdLeftApplication() {
	}

	private String getAdName() {
    	return adId.name();
	}

	private boolean hasAdViewRef() {
		return adViewRef != null && adViewRef.get() != null;
	}
}
