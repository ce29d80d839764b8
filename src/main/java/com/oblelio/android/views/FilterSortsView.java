package com.oblelio.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.payload.FilterSortsViewPayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ViewHelper;

/**
 * View used at the top of the search results page for setting the sort parameter for the search results.
 *
 * Sort options are passed in as a part of the initialization payload, and can be changed at any time (the display
 * is updated immediately).
 *
 */
public class FilterSortsView extends RelativeLayout {

    /** Payload for initializing the view */
    private FilterSortsViewPayload payload;

    /** The currently-selected sort option */
    private Filters.Sort selection;

    // Override constructors
    public FilterSortsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public FilterSortsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public FilterSortsView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Called when the class is created.  Sets up any initial values for the class.
     *
     * @param context The Context the view is running in.
     */
    private void init(Context context){

        // Inflate the view layout
        LayoutInflater.from(context).inflate(R.layout.view_filter_sort, this, true);

    }

    /**
     * Set the initialization payload and use it to set up the view.
     *
     * @param p The new payload for initialization.
     */
    public void setPayload(FilterSortsViewPayload p){

        // Calling this again rebuilds every button from the new sorts.
        payload = p;
        setupViews();
    }

    /**
     * Set the view's currently-selected sort option, and update the views appropriately.
     *
     * @param s The new currently-selected sort option.
     */
    public void setSelectedSort(Filters.Sort s){
        // setPayload must come first, because updateViewSelection reads payload.sorts without a
        // null check.
        selection = s;
        updateViewSelection();
    }

    /**
     * Set up the sort buttons.  Generates a new button for each sort, adjusting the layout as necessary depending on the
     * screen width.
     */
    private void setupViews(){

        // With no payload, nothing is built.
        if( payload != null ) {

            Resources res = getResources();
            int buttonMarginBase = res.getDimensionPixelSize(R.dimen.filter_sort_button_margin_base);
            int buttonWidthBase = res.getDimensionPixelSize(R.dimen.filter_sort_button_width);
            int wrapperMarginSidesHorizontal = res.getDimensionPixelSize(R.dimen.filter_sort_wrapper_margin_sides_horizontal);

            Point screenDimensions = ImageHelper.getScreenDimensions(getContext());


            // Both operands are ints, so the division already truncates. For example, screen
            // 1080px, side margin 16, margin base 8, button width 200: (1080 - 32) / (16 + 200) =
            // 4 per row. A screen narrower than one button gives 0, and the next division throws
            // ArithmeticException.
            int buttonsPerRow = (int)Math.floor((screenDimensions.x - wrapperMarginSidesHorizontal * 2) /
                                                 (buttonMarginBase * 2 + buttonWidthBase));

            // The row width is shared among the buttons after reserving 3 margin bases for each.
            // With the numbers above: (1048 - 8*3*4) / 4 = 238px.
            int buttonWidthActual = (screenDimensions.x - (wrapperMarginSidesHorizontal * 2) - (buttonMarginBase * 3 * buttonsPerRow)) /
                                    buttonsPerRow;
            
            
            RelativeLayout wrapper = findFilterSortOptionsWrapper();
            // Children are rebuilt in payload order, so child i is the button for
            // payload.sorts[i], which updateViewSelection relies on.
            wrapper.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            
            int counter = 0, counterOnColumn = 0;
            for( Filters.Sort s : payload.sorts ){
                
            	RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(buttonWidthActual,
                                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);

                // Inflated without a parent, because its layout params are set explicitly below.
                CustomButton b = (CustomButton) inflater.inflate(R.layout.view_filter_sort_button, null);

            	// Set a generated unique view ID instead of using the index, or we won't be able to properly layout the buttons.
                int generatedViewId = ViewHelper.generateViewId();
            	// RelativeLayout rules refer to siblings by ID, so each button needs a distinct
            	// one.
            	b.setId(generatedViewId);

                // These defaults are used by the first button and by each button that starts a new
                // row. counterOnColumn counts the buttons in the current row.
                int marginLeft = buttonMarginBase;
                int marginRight = buttonMarginBase * 2;
                int marginBottom = buttonMarginBase;
                // The first button will be put in the top left
                if(counter > 0){

                    // While the current row has room, place the button next to the previous one
                    if( counterOnColumn < buttonsPerRow ){

                        // Anchored to button behind it
                        int anchorId = wrapper.getChildAt(counter - 1).getId();
                        // Placed to the right of the previous button and aligned with its top.
                        localLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchorId);
                        localLayoutParams.addRule(RelativeLayout.ALIGN_TOP, anchorId);

                        // If we aren't on the end yet, we add a larger margin, but otherwise a smaller right margin
                        if( counterOnColumn < buttonsPerRow - 1 ){
                            // Inner buttons get the wider margin on both sides. The last one in a
                            // row keeps a narrow right margin.
                            marginLeft = marginRight = buttonMarginBase * 2;
                        }
                        else{
                            marginLeft = buttonMarginBase * 2;
                            marginRight = buttonMarginBase;
                        }
                        counterOnColumn++;
                    }
                    else {
                        // Start a new row below the button one row up; this button is the first on the new row
                        int anchorId = wrapper.getChildAt(counter - buttonsPerRow).getId();
                        // Goes below the button buttonsPerRow positions back, which is the first
                        // of the previous row. With 4 per row, button 4 sits below button 0 at the
                        // left edge.
                        localLayoutParams.addRule(RelativeLayout.BELOW, anchorId);
                        counterOnColumn = 1;
                    }
                }
                else {
                    // This is the first button
                    counterOnColumn++;
                }

                localLayoutParams.setMargins(marginLeft, 0, marginRight, marginBottom);
                b.setLayoutParams(localLayoutParams);
                b.setText(StringHelper.toUpperCaseSafe(s.name));
                b.setOnClickListener(new OnSortButtonClickedListener(s));

                wrapper.addView(b);
                
                counter++;
            }

            // Reapplies the current selection to the freshly built buttons.
            updateViewSelection();
        }
    }

    /**
     * Update all the sort option button displays to reflect the appropriate selected state.
     */
    private void updateViewSelection(){

        // Update all the button background selectors to reflect the sort that is selected
        RelativeLayout filterSortOptionsWrapper = findFilterSortOptionsWrapper();
        for( int i = 0; i < payload.sorts.size(); i++ ) {

            Filters.Sort sort = payload.sorts.get(i);
            CustomButton optionButton = (CustomButton)filterSortOptionsWrapper.getChildAt(i);

            // A null selection matches nothing, so every button gets the secondary background.
            optionButton.setBackgroundResource(sort.equals(selection) ? R.drawable.selector_button_primary : R.drawable.selector_button_secondary);
        }
    }

    /** Return the object reference to the wrapper layout for the sort options */
    private RelativeLayout findFilterSortOptionsWrapper(){
        return (RelativeLayout) findViewById(R.id.filter_sort_options_wrapper);
    }

    /**
     * When a sort button is tapped, push the tapped sort option to interested listeners.
     */
    private final class OnSortButtonClickedListener implements OnClickListener {

        /** Sort to be used */
        private final Filters.Sort sort;

        /**
         * Constructor
         *
         * @param sort  Sort to set
         */
        private OnSortButtonClickedListener(Filters.Sort sort){
            this.sort = sort;
        }

        /** When the button is tapped, push the new sort */
        @Override
        public void onClick(View view) {

            // Only set sort if not previously selected, otherwise clear
            Filters.Sort newSortSelection = !sort.equals(selection) ? sort : null;

            // The view does not update its own selection; a subscriber must call setSelectedSort.
            BusProvider.getInstance().post(new SortPreferenceChangedEvent(newSortSelection));
        }
    }

    /** Event posted when a new sort option is selected */
    public static class SortPreferenceChangedEvent {

        /**
         * Null when the user tapped the already-selected sort to clear it.
         */
        public final Filters.Sort sort;
        public SortPreferenceChangedEvent(Filters.Sort newSort){
            sort = newSort;
        }
    }
}
