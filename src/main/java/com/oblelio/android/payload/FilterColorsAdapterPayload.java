/*
 * Maps the color options of a Filters response to rows for a list, each labelled with the color's
 * name, and keeps a reverse map from color to row position. Items are built before the map because
 * the map's positions are indexes into that list. A null Filters or a null color list leaves both
 * empty.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterColorsAdapterPayload implements Serializable {
    private static final long serialVersionUID = 202401603189915480L;

    private final List<Item> items;
    /**
     * Values are indexes into items; a color listed twice maps to its last position.
     */
    private final Map<Filters.Color, Integer> colorsToItemsPosition;

    public FilterColorsAdapterPayload(Filters filters) {
        this.items = buildItems(filters);
        this.colorsToItemsPosition = buildColorsToItemsPosition();
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Requires a color for which contains is true; otherwise get returns null and unboxing it
     * throws NullPointerException.
     */
    public int getItemPosition(Filters.Color color) {
        return colorsToItemsPosition.get(color);
    }

    public boolean contains(Filters.Color color) {
        return colorsToItemsPosition.containsKey(color);
    }

    private List<Item> buildItems(Filters filters) {
        List<Item> items = new ArrayList<>();
        if (filters != null && filters.colors != null) {
            for (Filters.Color color : filters.colors) {
                items.add(new Item(color.name, color));
            }
        }
        return items;
    }

    /**
     * Records each row's index against its color, skipping rows that have none.
     */
    private HashMap<Filters.Color, Integer> buildColorsToItemsPosition() {
        HashMap<Filters.Color, Integer> colorsToItemsPosition = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.color != null) {
                colorsToItemsPosition.put(item.color, i);
            }
        }
        return colorsToItemsPosition;
    }

    /**
     * label is the color's name copied when the row was built; color is the source object and the
     * key for position lookups.
     */
    public static class Item implements Serializable {
        public final String label;
        public final Filters.Color color;

        public Item(String label, Filters.Color color) {
            this.label = label;
            this.color = color;
        }
    }
}
