/*
 * Holds a list of Field entries fixed at construction; the getter hands back that same list, so
 * changes made through it are shared.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.List;

public class InvalidFields implements Serializable {
    private static final long serialVersionUID = 426000142990087404L;

    private final List<Field> fieldList;

    public InvalidFields(List<Field> fieldList) {
        this.fieldList = fieldList;
    }

    public List<Field> getInvalidFields() {
        return fieldList;
    }
}
