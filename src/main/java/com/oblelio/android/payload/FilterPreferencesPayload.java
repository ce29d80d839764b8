/*
 * Holds the user's current sort and filter choices. It compares them by value and clones them
 * shallowly, so a changed copy can be checked against the original.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;
import java.util.Arrays;

public class FilterPreferencesPayload implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public Filters.Sort sort;
    public Filters.Size size;
    public Filters.Brand brand;
    public Filters.Color color;
    public Filters.Department department;

    public boolean hasPreferences() {
        // True if any single choice is set.
        return sort != null || size != null || brand != null || color != null || department != null;
    }

    @Override
    public FilterPreferencesPayload clone() {
        try {
            // A shallow copy: the clone shares the same Filters choice objects, so change the
            // clone's fields by assigning new ones.
            return (FilterPreferencesPayload) super.clone();
        } catch (CloneNotSupportedException e) {
            // Never reached, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares the fields in values() order using the Filters equality rules, so copies that
        // return through an Intent still match.
        return o instanceof FilterPreferencesPayload && Arrays.equals(values(), ((FilterPreferencesPayload) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // This order drives both equals and hashCode, and a field left out of this array is
        // ignored by both.
        return new Object[] { sort, size, brand, color, department };
    }
}
