/*
 * Immutable pair of a new title and the isSavingProducts flag; both are public final fields that
 * are read directly.
 */
package com.oblelio.android.events;

public class UpdateUITitleEvent
{

    public final String  newTitle;
    public final boolean isSavingProducts;


    public UpdateUITitleEvent(String newTitle, boolean isSavingProducts)
    {
        this.newTitle = newTitle;
        this.isSavingProducts = isSavingProducts;

    }
}
