/*
 * Request body for one page of a product search: the query, the offset and limit that select the
 * page, and the ids of the filters chosen in a FilterPreferencesPayload.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.payload.FilterPreferencesPayload;

/**
 * The filter preferences are flattened to the ids of the chosen filters; unset ones are not
 * sent.
 */
public class SearchProductsParams {

    public String query;

    public int offset;

    public int limit;

    /**
     * sort takes the string id of a Filters.Sort, while the other filters are numeric ids boxed as
     * Long so they can stay null.
     */
    public String sort;

    @SerializedName("size_id")
    public Long sizeId;

    @SerializedName("brand_id")
    public Long brandId;

    @SerializedName("color_id")
    public Long colorId;

    @SerializedName("department_id")
    public Long departmentId;

    public SearchProductsParams(String query, int offset, int limit, FilterPreferencesPayload filters) {
        this.query = query;
        this.offset = offset;
        this.limit = limit;
        // With null filters every filter field stays null. Example: filters holding only a brand
        // with id 7 give brandId 7 and null for sort, sizeId, colorId and departmentId.
        if (filters != null) {
            sort = filters.sort != null ? filters.sort.id : null;
            sizeId = filters.size != null ? filters.size.id : null;
            brandId = filters.brand != null ? filters.brand.id : null;
            colorId = filters.color != null ? filters.color.id : null;
            departmentId = filters.department != null ? filters.department.id : null;
        }
    }
}
