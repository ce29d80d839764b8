/*
 * Turns the brand options of a Filters response into a flat list of rows indexed by position, plus
 * a reverse map from each brand to its row so a selected brand can be found. The constructor must
 * build items first, because the position map is computed by walking that list. A null Filters or
 * a null brand list gives zero items.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBrandsAdapterPayload implements Serializable {

    private static final long serialVersionUID = -1538226699309046452L;
    private final List<Item> items;
    /**
     * Built from items, so every value is a valid index into it; if a brand appears twice, the
     * later position wins.
     */
    private final Map<Filters.Brand, Integer> brandsToItemsPosition;

    public FilterBrandsAdapterPayload(Filters filters) {
        this.items = buildFilterBrandViewItems(filters);
        this.brandsToItemsPosition = buildBrandsToFilterSizeViewItemsPosition();
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Call contains first: for an absent brand the map returns null, and unboxing it to int throws
     * NullPointerException.
     */
    public int getItemPosition(Filters.Brand brand) {
        return brandsToItemsPosition.get(brand);
    }

    public boolean contains(Filters.Brand brand) {
        return brandsToItemsPosition.containsKey(brand);
    }

    private List<Item> buildFilterBrandViewItems(Filters filters) {
        List<Item> items = new ArrayList<>();
        if (filters != null && filters.brands != null) {
            for (Filters.Brand brand : filters.brands) {
                items.add(new Item(brand.name, brand));
            }
        }
        return items;
    }

    /**
     * Skips rows whose brand is null, so only real brands become keys.
     */
    private HashMap<Filters.Brand, Integer> buildBrandsToFilterSizeViewItemsPosition() {
        HashMap<Filters.Brand, Integer> brandsToFilterSizeViewItemsPosition = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Item filterBrandViewItem = items.get(i);
            if (filterBrandViewItem.brand != null) {
                brandsToFilterSizeViewItemsPosition.put(filterBrandViewItem.brand, i);
            }
        }
        return brandsToFilterSizeViewItemsPosition;
    }


    public static class Item implements Serializable {
        private static final long serialVersionUID = -4575427143146279866L;

        public final String label;
        public final Filters.Brand brand;

        public Item(String label, Filters.Brand brand) {
            this.label = label;
            this.brand = brand;
        }
    }
}
