/*
 * Names the ad unit whose ad finished loading, through a public mutable field.
 */
package com.oblelio.android.events;

public class AdLoadedEvent {
    public String adUnitId;

    public AdLoadedEvent(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
