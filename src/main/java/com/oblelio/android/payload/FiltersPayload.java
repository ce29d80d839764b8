/*
 * Bundles the result count with one view payload per filter section, all built from the same
 * Filters instance, and each treats a null Filters as empty. The sorts payload renames Sort
 * objects inside filters before the other four run, which does not affect them because none of
 * them reads the sort options.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.Filters;

import java.io.Serializable;

public class FiltersPayload implements Serializable {

    private static final long serialVersionUID = 2181566013126439897L;

    public final int resultsCount;
    public final FilterSortsViewPayload filterSortsViewPayload;
    public final FilterSizesAdapterPayload sizesAdapterPayload;
    public final FilterBrandsAdapterPayload brandsAdapterPayload;
    public final FilterColorsAdapterPayload colorsAdapterPayload;
    public final FilterDepartmentsAdapterPayload departmentsAdapterPayload;

    public FiltersPayload(Filters filters, int resultsCount) {
        this.resultsCount = resultsCount;
        this.filterSortsViewPayload = new FilterSortsViewPayload(filters);
        this.sizesAdapterPayload = new FilterSizesAdapterPayload(filters);
        this.brandsAdapterPayload = new FilterBrandsAdapterPayload(filters);
        this.colorsAdapterPayload = new FilterColorsAdapterPayload(filters);
        this.departmentsAdapterPayload = new FilterDepartmentsAdapterPayload(filters);
    }

}
