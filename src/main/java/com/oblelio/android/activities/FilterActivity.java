/*
 * Lets the user edit filter preferences for sort, size, brand, color and department inside an
 * action mode, and hands the result back to the caller when that action mode closes. The starting
 * preferences come from the launching intent, and the filter options come from a cursor loader
 * over the products filters URI. A background task turns the loaded JSON row into a FiltersPayload
 * and delivers it over the Otto bus. Each control posts a change event on the bus, and the
 * matching handler updates the shared preferences object and invalidates the action mode. That
 * refreshes the clear item and the check button against the starting values.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblelio.android.R;
import com.oblelio.android.adapters.FilterBrandsAdapter;
import com.oblelio.android.adapters.FilterColorsAdapter;
import com.oblelio.android.adapters.FilterDepartmentsAdapter;
import com.oblelio.android.adapters.FilterSizesAdapter;
import com.oblelio.android.api.responses.Filters;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.payload.FilterBrandsAdapterPayload;
import com.oblelio.android.payload.FilterColorsAdapterPayload;
import com.oblelio.android.payload.FilterDepartmentsAdapterPayload;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.payload.FilterSizesAdapterPayload;
import com.oblelio.android.payload.FiltersPayload;
import com.oblelio.android.tasks.BuildFiltersPayloadTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.views.CustomSpinner;
import com.oblelio.android.views.FilterSortsView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class FilterActivity extends BaseSalesFunnelActivity implements ActionMode.Callback,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra key used both ways: on launch it carries the starting preferences, and in the
     * result it carries the edited preferences only when they differ from the start.
     */
    public static final String EXTRA_PREFERENCES = "preferences";

    public static final String EXTRA_PRODUCTS_EXTRAS = "intent extras from " + ProductsActivity.class.getSimpleName();

    /**
     * Bundle keys for keeping the payload and the working preferences across activity recreation.
     */
    private static final String KEY_FILTERS_PAYLOAD = "filters payload";
    private static final String KEY_PREFERENCES_CURRENT = "current preferences";

    /**
     * Created with the activity, so it posts to the main looper; onPrepareActionMode uses it to
     * defer the close-button lookup.
     */
    private final Handler handler = new Handler();

    /**
     * Stays null until a BuildFiltersPayloadTask result arrives or a saved one is restored;
     * setupUi builds nothing while it is null.
     */
    private FiltersPayload payload;

    /**
     * Working copy that every change handler writes to; isPreferencesDirty compares it with the
     * intent extra.
     */
    private FilterPreferencesPayload preferences;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; invalidateActionMode reads it
     * to refresh the clear item and close button.
     */
    private WeakReference<ActionMode> actionModeRef;

    /**
     * Set in onPause when no payload has arrived yet, so onResume restarts the loader.
     */
    private boolean reloadFiltersOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter, true, false,
                savedInstanceState);

        // The whole screen lives in this action mode, and closing it through onDestroyActionMode
        // finishes the activity with a result.
        startActionMode(this);

        // Restored state already holds edited preferences, so setupUi runs at once and the loader
        // starts only if no payload was saved.
        if (savedInstanceState != null) {
            payload = (FiltersPayload) savedInstanceState.getSerializable(KEY_FILTERS_PAYLOAD);
            preferences = (FilterPreferencesPayload) savedInstanceState.getSerializable(
                    KEY_PREFERENCES_CURRENT);

            setupUi();
            if (payload == null) {
                getSupportLoaderManager().initLoader(0, null, this);
            }
        } else {
            FilterPreferencesPayload original =
                    (FilterPreferencesPayload) getIntent().getSerializableExtra(EXTRA_PREFERENCES);
            // Works on a clone rather than the object read from the intent, because
            // isPreferencesDirty and the back key both reread the extra as the baseline.
            preferences = original != null ? original.clone() : null;

            if (preferences == null) {
                preferences = new FilterPreferencesPayload();
            }
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is needed before the task Result and the spinner change events reach this
        // activity's handlers.
        BusProvider.getInstance().register(this);
        if (reloadFiltersOnResume) {
            reloadFiltersOnResume = false;
            // restartLoader rather than initLoader forces a fresh load, so a new
            // BuildFiltersPayloadTask runs and posts a Result while registered.
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // A Result event posted while paused is not delivered, so the filters are reloaded on resume.
        reloadFiltersOnResume = payload == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The payload may be null here; in that case onCreate sees the null on restore and starts
        // the loader again.
        outState.putSerializable(KEY_FILTERS_PAYLOAD, payload);
        outState.putSerializable(KEY_PREFERENCES_CURRENT, preferences);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_filter);
    }

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_filter);
    }

    // ActionMode.Callback

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean didHandle;
        switch (item.getItemId()) {
            case R.id.item_clear:
                // Clearing swaps in empty preferences; setupUi then reselects each spinner's
                // default and refreshes the action mode, but only once a payload exists.
                preferences = new FilterPreferencesPayload();
                setupUi();
                didHandle = true;
                break;
            default:
                didHandle = false;
                break;
        }
        return didHandle;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        this.actionModeRef = new WeakReference<ActionMode>(mode);
        getMenuInflater().inflate(R.menu.activity_filter, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Intent data = new Intent();
        // The extra is added only for changed preferences, so a caller that receives RESULT_OK
        // with no extra gets no new preferences.
        if (isPreferencesDirty()) {
            data.putExtra(EXTRA_PREFERENCES, preferences);
        }

        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(
                R.anim.slide_down_in,
                R.anim.slide_down_out);

        actionModeRef = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back-key release the edits are replaced by a copy of the starting values before the
        // key closes the action mode. onDestroyActionMode then builds its result from the original
        // preferences instead of the edits.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FilterPreferencesPayload original = (FilterPreferencesPayload) getIntent().getSerializableExtra(
                    EXTRA_PREFERENCES);
            preferences = original != null ? original.clone() : new FilterPreferencesPayload();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Posting defers the close-button lookup to a later main-thread pass, after this prepare
        // call has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupActionModeCloseButton();
            }
        });

        mode.setTitle(R.string.filter_title);

        // Clear is enabled only when the working preferences hold at least one choice.
        menu.findItem(R.id.item_clear).setEnabled(preferences != null && preferences.hasPreferences());

        return true;
    }

    @SuppressWarnings("deprecation")
    private void setupActionModeCloseButton() {
        // Finds the platform's internal id for the action mode close button wrapper; its first
        // child is taken as the button's image.
        int closeButtonWrapperId = Resources.getSystem().getIdentifier("action_mode_close_button",
                "id", "android");
        LinearLayout closeButtonWrapper =
                (LinearLayout) getWindow().findViewById(closeButtonWrapperId);
        ImageView closeButton = (ImageView) closeButtonWrapper.getChildAt(0);
        // The check button is disabled and greyed whenever the preferences equal the starting
        // values, so confirming is possible only after a change.
        boolean enabled = isPreferencesDirty();
        closeButtonWrapper.setEnabled(enabled);
        closeButton.setImageResource(enabled ? R.drawable.ic_check : R.drawable.ic_check_disabled);
    }

    // LoaderCallbacks<Cursor>

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the filters URI with no projection, selection or sort order; onLoadFinished
        // reads only the first row.
        return new CursorLoader(
                this,
                ProductsProvider.ProductsFilters.CONTENT_URI,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor starts no task, so the payload stays null and the controls stay unbuilt.
        if (cursor.moveToFirst()) {
            String filtersJson = cursor.getString(cursor.getColumnIndex("filters_json"));
            int resultsCount = cursor.getInt(cursor.getColumnIndex("results_count"));

            // JSON parsing runs on the thread pool, and the result comes back through the bus to
            // onDeserializeFiltersTaskResult.
            new BuildFiltersPayloadTask(filtersJson, resultsCount).executeOnThreadPoolExecutor();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // Event Handlers //

    @Subscribe
    public void onDeserializeFiltersTaskResult(BuildFiltersPayloadTask.Result event) {
        payload = event.payload;
        setupUi();
    }

    // UI

    private void setupUi() {
        if (payload != null) {
            // Invalidating first refreshes the clear item and close button for the preferences the
            // views are about to show.
            invalidateActionMode();

            setupSortView();
            setupSizeView();
            setupBrandView();
            setupColorView();
            setupDepartmentView();
        }
    }

    // Sorts

    private void setupSortView() {
        FilterSortsView sortView = (FilterSortsView) findViewById(R.id.sort);
        sortView.setPayload(payload.filterSortsViewPayload);
        // Selects the current sort on a view built from the payload.
        sortView.setSelectedSort(preferences.sort);
    }

    @Subscribe
    public void onSortPreferenceChangedEvent(FilterSortsView.SortPreferenceChangedEvent event) {
        preferences.sort = event.sort;

        // The sort view is rebuilt so it shows the new selection, unlike the spinners, which
        // already display what was picked.
        setupSortView();
        onFilterPreferencesChanged();

        // Uses the sort name as the action, or an empty string when the sort is cleared.
        AnalyticsHelper.trackEvent(this, getString(R.string.event_filter),
                event.sort != null ? event.sort.name : "",
                getString(R.string.event_filter_sort_tapped), null);
    }

    // Size

    private void setupSizeView() {
        final CustomSpinner sizeSpinner = (CustomSpinner) findViewById(R.id.size);
        // A new adapter is built on each setupUi call, so Clear and payload delivery both reset
        // the spinner to the preferences.
        final FilterSizesAdapter sizesAdapter = new FilterSizesAdapter(payload.sizesAdapterPayload);
        sizeSpinner.setAdapter(sizesAdapter);
        // Sets the starting position without animation. Each listener compares the selected
        // position with indexOf(preferences), so a selection that already matches the preferences
        // posts no event.
        sizeSpinner.setSelection(sizesAdapter.indexOf(preferences), false);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FilterSizesAdapterPayload.Item item = sizesAdapter.getItem(position);
                // A null size at position 0 is the no-size choice. At any other position a null
                // size marks a header, which the listener bounces back to position 0.
                if (position != 0 && item.size == null) {
                    // selected header item, reset
                    ((CustomSpinner) parent).setSelection(0);
                } else if (sizesAdapter.indexOf(preferences) != position) {
                    // actual size changed, fire event
                    BusProvider.getInstance().post(new SizePreferenceChangedEvent(item.size));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setSpinnerDropDownHorizontalOffset(sizeSpinner);
    }

    @Subscribe
    public void onSizePreferenceChangedEvent(SizePreferenceChangedEvent event) {
        // Only the preference and the action mode are updated, because the spinner already shows
        // the chosen item.
        preferences.size = event.size;
        onFilterPreferencesChanged();

        AnalyticsHelper.trackEvent(this, getString(R.string.event_filter),
                getString(R.string.event_filter_size),
                event.size != null ? event.size.name : "", null);
    }

    /**
     * Carries the picked size from the spinner listener to onSizePreferenceChangedEvent; a null
     * size means no size filter.
     */
    public static class SizePreferenceChangedEvent {
        public final Filters.Size size;

        public SizePreferenceChangedEvent(Filters.Size size) {
            this.size = size;
        }
    }

    // Brand

    private void setupBrandView() {
        final CustomSpinner brandSpinner = (CustomSpinner) findViewById(R.id.brand);
        final FilterBrandsAdapter brandsAdapter = new FilterBrandsAdapter(payload.brandsAdapterPayload);
        brandSpinner.setAdapter(brandsAdapter);
        brandSpinner.setSelection(brandsAdapter.indexOf(preferences), false);
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same guard as for sizes, but brands have no header rows, so every differing
                // position posts its item's brand.
                if (brandsAdapter.indexOf(preferences) != position) {
                    FilterBrandsAdapterPayload.Item item = brandsAdapter.getItem(position);
                    BusProvider.getInstance().post(new BrandPreferenceChangedEvent(item.brand));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setSpinnerDropDownHorizontalOffset(brandSpinner);
    }

    @Subscribe
    public void onBrandPreferenceChangedEvent(BrandPreferenceChangedEvent event) {
        preferences.brand = event.brand;
        onFilterPreferencesChanged();

        AnalyticsHelper.trackEvent(this, getString(R.string.event_filter),
                getString(R.string.event_filter_brand),
                event.brand != null ? event.brand.name : "", null);
    }

    /**
     * Carries the picked brand to onBrandPreferenceChangedEvent; the brand may be null, and the
     * analytics label then falls back to an empty string.
     */
    public static class BrandPreferenceChangedEvent {
        public final Filters.Brand brand;

        public BrandPreferenceChangedEvent(Filters.Brand brand) {
            this.brand = brand;
        }
    }

    // Color

    private void setupColorView() {
        final CustomSpinner colorSpinner = (CustomSpinner) findViewById(R.id.color);
        final FilterColorsAdapter colorsAdapter = new FilterColorsAdapter(payload.colorsAdapterPayload);
        colorSpinner.setAdapter(colorsAdapter);
        colorSpinner.setSelection(colorsAdapter.indexOf(preferences), false);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Posts only when the picked position differs from the position the current
                // preferences map to.
                if (colorsAdapter.indexOf(preferences) != position) {
                    FilterColorsAdapterPayload.Item item = colorsAdapter.getItem(position);
                    BusProvider.getInstance().post(new ColorPreferenceChangedEvent(item.color));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setSpinnerDropDownHorizontalOffset(colorSpinner);
    }

    @Subscribe
    public void onColorPreferenceChangedEvent(ColorPreferenceChangedEvent event) {
        preferences.color = event.color;
        onFilterPreferencesChanged();

        AnalyticsHelper.trackEvent(this, getString(R.string.event_filter),
                getString(R.string.event_filter_color),
                event.color != null ? event.color.name : "", null);
    }

    /**
     * Carries the picked color to onColorPreferenceChangedEvent, which stores it in the working
     * preferences.
     */
    public static class ColorPreferenceChangedEvent {
        public final Filters.Color color;

        public ColorPreferenceChangedEvent(Filters.Color color) {
            this.color = color;
        }
    }

    // Department

    private void setupDepartmentView() {
        final CustomSpinner departmentSpinner = (CustomSpinner) findViewById(R.id.department);
        final FilterDepartmentsAdapter departmentsAdapter =
                new FilterDepartmentsAdapter(payload.departmentsAdapterPayload);
        departmentSpinner.setAdapter(departmentsAdapter);
        departmentSpinner.setSelection(departmentsAdapter.indexOf(preferences), false);
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Posts only when the picked position differs from the one that
                // indexOf(preferences) reports.
                if (departmentsAdapter.indexOf(preferences) != position) {
                    FilterDepartmentsAdapterPayload.Item item = departmentsAdapter.getItem(position);
                    BusProvider.getInstance().post(new DepartmentPreferenceChangedEvent(item.department));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setSpinnerDropDownHorizontalOffset(departmentSpinner);
    }

    @Subscribe
    public void onDepartmentPreferenceChangedEvent(DepartmentPreferenceChangedEvent event) {
        preferences.department = event.department;
        onFilterPreferencesChanged();

        AnalyticsHelper.trackEvent(this, getString(R.string.event_filter),
                getString(R.string.event_filter_department),
                event.department != null ? event.department.name : "", null);
    }

    /**
     * Carries the picked department to onDepartmentPreferenceChangedEvent.
     */
    public static class DepartmentPreferenceChangedEvent {
        public final Filters.Department department;

        public DepartmentPreferenceChangedEvent(Filters.Department department) {
            this.department = department;
        }
    }

    // Helpers //

    private void onFilterPreferencesChanged() {
        invalidateActionMode();
    }

    private void invalidateActionMode() {
        // Invalidating calls onPrepareActionMode again, which updates the clear item and reposts
        // the close-button update.
        ActionMode actionMode = this.actionModeRef.get();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    private void setSpinnerDropDownHorizontalOffset(CustomSpinner spinner) {
        int spinnerWidth = spinner.getWidth();
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.filter_choice_dialog_width);
        // The offset lines up the drop-down's right edge with the spinner's right edge. For
        // example, a 600 px spinner and a 400 px dialog give an offset of 200. The width is 0 if
        // the spinner has not been laid out yet.
        int dropDownHorizontalOffset = spinnerWidth - dialogWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            double releaseVersion = 4.0;
            try {
                // A release string with two dots, such as 4.1.2, fails to parse and keeps 4.0, so
                // the offset is skipped; 4.1 or 5.0 parse and pass.
                releaseVersion = Double.parseDouble(Build.VERSION.RELEASE);
            } catch (Exception ignored) {
            }
            if (releaseVersion >= 4.1) {
                spinner.setDropDownHorizontalOffset(dropDownHorizontalOffset);
            }
        }
    }

    private boolean isPreferencesDirty() {
        Intent intent = getIntent();
        // Without an intent extra the baseline is an empty payload, so any chosen preference
        // counts as a change, judged by FilterPreferencesPayload.equals.
        FilterPreferencesPayload original = (FilterPreferencesPayload)
                (intent.hasExtra(EXTRA_PREFERENCES)
                        ? intent.getSerializableExtra(EXTRA_PREFERENCES)
                        : new FilterPreferencesPayload());
        return !preferences.equals(original);
    }
}
