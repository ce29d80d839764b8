/*
 * Response for one category, whose nested Category extends BaseProductsResponse and so carries a
 * products page, the total, the filters and its own status fields along with a name.
 */
package com.oblelio.android.api.responses;

/**
 * A null category means the category has no results.
 */
public class CategoryResponse extends BaseResponse {

    private static final long serialVersionUID = 2670128859634151275L;

    public Category category;

    /**
     * Shadows the top-level Category inside this file, so Category here always means this nested
     * type.
     */
    public static class Category extends BaseProductsResponse {

        private static final long serialVersionUID = -1169934905802153530L;

        public String name;
    }
}
