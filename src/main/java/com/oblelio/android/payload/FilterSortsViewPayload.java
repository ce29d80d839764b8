/*
 * Keeps only the sort options whose id is in a fixed table and gives each kept sort that table's
 * display name, preserving the response order. Sorts with other ids are dropped, and a null
 * Filters or null sort list gives an empty list.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterSortsViewPayload implements Serializable {
    private static final long serialVersionUID = -314618994309140435L;

    /**
     * Serves both as the set of accepted sort ids and as the source of their display names.
     */
    private static final HashMap<String,String> SORTS_OVERRIDES = new HashMap<>();
    static {
        SORTS_OVERRIDES.put("price_low","Low to High");
        SORTS_OVERRIDES.put("price_high","High to Low");
        SORTS_OVERRIDES.put("best_selling","Best Selling");
    }

    public final List<Filters.Sort> sorts;

    public FilterSortsViewPayload(Filters filters) {
        this.sorts = buildSorts(filters);
    }

    private List<Filters.Sort> buildSorts(Filters filters) {
        List<Filters.Sort> sorts = new ArrayList<>();
        if (filters != null && filters.sorts != null) {
            for (Filters.Sort sort : filters.sorts) {
                if (SORTS_OVERRIDES.containsKey(sort.id)) {
                    // Writes the name onto the Sort object from the response itself, so the
                    // Filters passed in sees the new name as well.
                    sort.name = SORTS_OVERRIDES.get(sort.id);
                    sorts.add(sort);
                }
            }
        }
        return sorts;
    }
}
