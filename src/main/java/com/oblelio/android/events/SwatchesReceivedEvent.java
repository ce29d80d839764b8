/*
 * Passes a list of swatches to subscribers; the list itself is returned, not a copy, so edits to
 * it are shared.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Swatch;

import java.util.ArrayList;

public class SwatchesReceivedEvent
{

    ArrayList<Swatch> swatches;


    public SwatchesReceivedEvent(ArrayList<Swatch> swatches)
    {
        this.swatches = swatches;
    }


    public ArrayList<Swatch> getSwatches()
    {
        return this.swatches;
    }
}
