/*
 * Flattens the size options of a Filters response into rows where sizes are grouped under header
 * rows labelled with their department, and maps each size to its row position. Header rows carry
 * no Size, so they never enter the position map, and the positions count the headers in between. A
 * null Filters or a null size list gives no rows.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterSizesAdapterPayload implements Serializable {
    private static final long serialVersionUID = -392045900082270585L;

    private final List<Item> items;
    private final Map<Filters.Size, Integer> sizesToItemsPosition;

    public FilterSizesAdapterPayload(Filters filters) {
        this.items = buildFilterSizeViewItems(filters);
        this.sizesToItemsPosition = buildSizesToItemsPosition();
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int location) {
        return items.get(location);
    }

    /**
     * Check contains first; a size with no row gives null from the map, and unboxing it throws
     * NullPointerException.
     */
    public int getItemPosition(Filters.Size size) {
        return sizesToItemsPosition.get(size);
    }

    public boolean contains(Filters.Size size) {
        return sizesToItemsPosition.containsKey(size);
    }

    /**
     * A header row goes before the first size and before any size whose non-null department
     * differs from the last header label; a later size with a null department stays under the
     * current header. For sizes S(Men), M(Men), S(Women) the rows are header Men, S, M, header
     * Women, S, so the three sizes map to positions 1, 2 and 4.
     */
    private List<Item> buildFilterSizeViewItems(Filters filters) {
        List<Item> items = new ArrayList<>();
        String lastHeaderLabel = null;
        if (filters != null && filters.sizes != null) {
            for (Filters.Size size : filters.sizes) {
                if (lastHeaderLabel == null || (size.department != null && !size.department.equals(lastHeaderLabel))) {
                    items.add(new Item(true, size.department, null));
                    lastHeaderLabel = size.department;
                }
                items.add(new Item(false, size.name, size));
            }
        }
        return items;
    }

    private Map<Filters.Size, Integer> buildSizesToItemsPosition() {
        Map<Filters.Size, Integer> sizesToFilterSizeViewItemsPosition = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Item filterSizeViewItem = items.get(i);
            if (filterSizeViewItem.size != null) {
                sizesToFilterSizeViewItemsPosition.put(filterSizeViewItem.size, i);
            }
        }
        return sizesToFilterSizeViewItemsPosition;
    }


    public static class Item implements Serializable {
        private static final long serialVersionUID = 6455730396618868505L;

        /**
         * True for department header rows, whose label is the department and whose size is null.
         */
        public final boolean header;
        public final String label;
        public final Filters.Size size;

        public Item(boolean header, String label, Filters.Size size) {
            this.header = header;
            this.label = label;
            this.size = size;
        }
    }
}
