/*
 * Converts the department options of a Filters response into position-indexed rows labelled by
 * department name, and indexes each department back to its row. The constructor order matters: the
 * position map reads the already built items list. When Filters or its department list is null,
 * the rows and the map are both empty.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDepartmentsAdapterPayload implements Serializable {
    private static final long serialVersionUID = 202401603189915480L;

    private final List<Item> items;
    /**
     * Each value is the index of that department's row in items; duplicates keep the last index.
     */
    private final Map<Filters.Department, Integer> departmentsToItemsPosition;

    public FilterDepartmentsAdapterPayload(Filters filters) {
        this.items = buildItems(filters);
        this.departmentsToItemsPosition = buildDepartmentsToItemsPosition();
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Only valid after contains returns true for the department; an absent key yields null, and
     * converting that to int throws NullPointerException.
     */
    public int getItemPosition(Filters.Department department) {
        return departmentsToItemsPosition.get(department);
    }

    public boolean contains(Filters.Department department) {
        return departmentsToItemsPosition.containsKey(department);
    }

    private List<Item> buildItems(Filters filters) {
        List<Item> items = new ArrayList<>();
        if (filters != null && filters.departments != null) {
            for (Filters.Department department : filters.departments) {
                items.add(new Item(department.name, department));
            }
        }
        return items;
    }

    /**
     * Rows with a null department are left out, so they cannot be found by lookup.
     */
    private HashMap<Filters.Department, Integer> buildDepartmentsToItemsPosition() {
        HashMap<Filters.Department, Integer> departmentsToItemsPosition = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.department != null) {
                departmentsToItemsPosition.put(item.department, i);
            }
        }
        return departmentsToItemsPosition;
    }

    /**
     * One row per department: label holds the name at build time, department holds the object used
     * as the lookup key.
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = -230445091795708513L;

        public final String label;
        public final Filters.Department department;

        public Item(String label, Filters.Department department) {
            this.label = label;
            this.department = department;
        }
    }
}
