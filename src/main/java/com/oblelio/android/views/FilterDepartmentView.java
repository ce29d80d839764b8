package com.oblelio.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;

/**
 * A subclass of BaseFilterChoiceView that displays the department-specific filter choice view.
 *
 */
public class FilterDepartmentView extends BaseFilterChoiceView {

    private Filters.Department department;

    // Override constructors
    public FilterDepartmentView(Context context, AttributeSet attrs, int defStyle) {
        // Runs after super, whose init has already inflated the label view that setLabel writes
        // to.
        super(context, attrs, defStyle);
        init(context);
    }

    public FilterDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterDepartmentView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        // Set the label text, pulling from resources
        setLabel(context.getResources().getString(R.string.filter_department_label));
    }


    /**
     * Use the current data (given through the setDepartment method) to set up the appropriate views.
     */
    private void setupViews(){

        // Set the text of the value display
        setValue(department != null ? department.name : getContext().getString(R.string.filter_all));

    }

    /**
     * Set the department view with the given department.
     *
     * @param d The new department.
     */
    public void setDepartment(Filters.Department d){
        // A null department means no department filter and shows the "all" text. The display is
        // refreshed immediately.
        this.department = d;
        setupViews();
    }

}
