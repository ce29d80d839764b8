/*
 * Stores the full edition array as received and filters it each time it is read.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ThrillistEdition;

import java.util.ArrayList;

public class ThrillistEditionsReceivedEvent
{

    private ThrillistEdition[] editions;


    public ThrillistEditionsReceivedEvent(ThrillistEdition[] result)
    {
        this.editions = result;

    }


    /**
     * Builds a new array of only the entries whose active flag is true, keeping their original
     * order. Null or empty input gives a zero-length array. For example, three editions flagged
     * true, false and true yield two.
     */
    public ThrillistEdition[] getEditions()
    {
        ArrayList<ThrillistEdition> activeEditionList = new ArrayList<ThrillistEdition>();

        if (this.editions != null)
        {
            if (this.editions.length > 0)
            {
                for (ThrillistEdition te : editions)
                {
                    if (te.active)
                    {
                        activeEditionList.add(te);
                    }
                }
            }
        }

        ThrillistEdition[] activeEditions = new ThrillistEdition[activeEditionList.size()];

        // toArray fills the presized array because its length matches the list size.
        activeEditions = activeEditionList.toArray(activeEditions);

        return activeEditions;
    }
}
