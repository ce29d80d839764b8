/*
 * Reports the end of a fetch for more list items, with one flag saying whether more items remain
 * and another saying whether the list footer should be hidden.
 */
package com.oblelio.android.events;

public class FetchMoreItemsCompletedEvent {

    private boolean hasMoreItems;
    private boolean shouldHideListFooter;

    public FetchMoreItemsCompletedEvent(boolean hasMoreItems, boolean shouldHideListFooter) {
        this.hasMoreItems = hasMoreItems;
        this.shouldHideListFooter = shouldHideListFooter;
    }

    public boolean hasMoreItems() {
        return hasMoreItems;
    }

    /**
     * The two flags are independent and can be changed after posting; later subscribers see the
     * changed values.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    public boolean shouldHideListFooter() {
        return shouldHideListFooter;
    }

    public void setShouldHideListFooter(boolean shouldHideListFooter) {
        this.shouldHideListFooter = shouldHideListFooter;
    }

}
