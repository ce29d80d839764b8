/*
 * Shows the categories in a grid, with an optional banner ad. newInstance packs the type, category
 * id and ad unit into arguments, and onCreate reads them back. onCreateView injects the grid and
 * builds the banner; onActivityCreated creates the adapter with no cursor and starts loader 0. The
 * loader queries the categories content provider, and onLoadFinished swaps the cursor into the
 * adapter and shows the grid. While resumed, the fragment is registered on the bus so ad-loaded
 * events can refresh a multi-column grid. Grid taps go through a weakly held listener to
 * onGridItemClicked, which tracks the tap and starts the adapter's intent.
 */
package com.oblelio.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.oblelio.android.R;
import com.oblelio.android.adapters.CategoriesAdapter;
import com.oblelio.android.db.CategoriesProvider;
import com.oblelio.android.events.AdLoadedEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.views.HeaderGridView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class CategoriesFragment extends BaseAdViewFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * A private key used for both the arguments and saved state; the other keys come from
     * BaseAdViewFragment.
     */
    private static final String    KEY_CATEGORY_ID = "category_id";

    @InjectView(R.id.gridCategories)
    HeaderGridView                 gridCategories;

    private CategoriesAdapter categoriesAdapter;
    private long                   categoryId;


    /**
     * The ad unit is fixed to the sales banner resource, so any enabled type shows that unit.
     */
    public static CategoriesFragment newInstance(int type, long categoryId)
    {
        Bundle b = new Bundle();
        b.putInt(KEY_TYPE, type);
        b.putLong(KEY_CATEGORY_ID, categoryId);
        b.putInt(KEY_AD_UNIT_ID, R.string.ad_id_sales_banner);

        CategoriesFragment frag = new CategoriesFragment();
        frag.setArguments(b);
        return frag;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Refreshes only when the adapter and grid exist and the grid has more than one column,
        // the same test the ad-loaded handler uses; a single-column grid is left as is.
        if (categoriesAdapter != null && gridCategories != null && gridCategories.getNumColumns() > 1)
        {
            categoriesAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering after super.onPause balances the register call in onResume. Otto rejects
        // unregistering an object that is not registered, so the two calls must stay paired.
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Repeats the choice BaseAdViewFragment.onCreate already made, keeping this fragment
        // non-retained so its views and ad are rebuilt with each instance.
        setRetainInstance(false);

        // categoryId is read from saved state, then from the arguments when they are present, and
        // is passed to the adapter.
        if (savedInstanceState != null)
        {
            categoryId = savedInstanceState.getLong(KEY_CATEGORY_ID);
        }
        Bundle b = getArguments();
        if (b != null)
        {
            type = b.getInt(KEY_TYPE);
            // The saved value serves as the default, so the arguments win when they hold the key.
            // For example, saved 3 and argument 7 gives 7, while saved 3 and no key gives 3. type
            // is read again here even though the base class already set it.
            categoryId = b.getLong(KEY_CATEGORY_ID, categoryId);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        ButterKnife.inject(this, view);

        View container_banner = view.findViewById(R.id.frameBanner);

        // This passes the banner frame itself, so inflateAdBannerIfNeeded looks up the frame and
        // the stub starting from that view rather than from the whole layout.
        inflateAdBannerIfNeeded(container_banner);

        // The listener holds this fragment only weakly.
        gridCategories.setOnItemClickListener(new GridItemClickListener(this));

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with a null cursor and is filled once the loader delivers; the
        // categoryId resolved in onCreate is passed to it.
        categoriesAdapter = new CategoriesAdapter(getActivity(), null, R.layout.item_category, categoryId);
        gridCategories.setAdapter(categoriesAdapter);

        // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

    }


    @Override
    public void onDestroyView()
    {
        if (adView != null)
        {
            // The ad view is released together with the view hierarchy, before
            // super.onDestroyView.
            adView.destroy();
        }
        super.onDestroyView();
    }


    private void setGridVisibility(boolean show)
    {
        // Looks up the grid through getView, so it must only run while the view exists, as it does
        // in onLoadFinished.
        getView().findViewById(R.id.gridCategories).setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Case-insensitive ascending order on the name column; for example, "apple" sorts before
        // "Banana".
        String sort = "UPPER(name) ASC";

        // Null selection and selection arguments load every category row, using the grid
        // projection.
        return new CursorLoader(getActivity(), CategoriesProvider.Categories.CONTENT_URI,
                CategoriesProvider.Categories.PROJECTION_CATEGORIES_GRID, null, null, sort);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        categoriesAdapter.swapCursor(data);
        setGridVisibility(true);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor that the loader is about to release.
        categoriesAdapter.swapCursor(null);
    }


    public void onGridItemClicked(int position)
    {
        if (categoriesAdapter != null)
        {
            Cursor cursor = categoriesAdapter.getCursor();
            // Tracking uses the adapter's type, a label taken from the current cursor and the
            // tapped position.
            AnalyticsHelper.trackSaleTapped(getActivity(), categoriesAdapter.getType(),
                    categoriesAdapter.getTrackingLabel(cursor), position);

            Intent intent = categoriesAdapter.getImageClickIntent(getActivity(), cursor, position);
            // With a null intent, the tap is only tracked.
            if (intent != null)
            {
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * A static nested class holds no implicit reference to the fragment. The weak reference lets
     * the fragment be collected while the grid still holds this listener.
     */
    static class GridItemClickListener implements AdapterView.OnItemClickListener
    {
        private final WeakReference<CategoriesFragment> catsFragmentRef;


        public GridItemClickListener(CategoriesFragment salesFragment)
        {
            this.catsFragmentRef = new WeakReference<CategoriesFragment>(salesFragment);
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

            // If the fragment has been collected, the click is dropped.
            if (catsFragmentRef != null && catsFragmentRef.get() != null)
            {
                catsFragmentRef.get().onGridItemClicked(position);
            }
        }
    }


    // Handles the AD Loaded Event.
    @Subscribe
    public void onAdLoadedReceived(AdLoadedEvent event)
    {
        // Uses the same guard as onResume: it redraws a multi-column grid once the adapter and
        // grid exist, and otherwise ignores the event.
        if (categoriesAdapter != null && gridCategories != null && gridCategories.getNumColumns() > 1)
        {
            categoriesAdapter.notifyDataSetChanged();
        }
    }
}
