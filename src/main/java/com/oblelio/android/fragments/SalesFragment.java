/*
 * Lists sales of one type in a grid backed by a CursorLoader over the sales content provider, with
 * an optional banner ad. The type picks the selection code from CODES. onActivityCreated creates
 * the adapter with no cursor and starts loader 0, and onLoadFinished swaps in the cursor and
 * reveals the grid. Taps reach onGridItemClicked through a weakly referenced listener, which logs
 * the tap and starts the adapter's intent with any search query from the hosting SalesActivity.
 * While resumed, the fragment listens on the Otto bus and redraws multi-column grids when an ad
 * loads.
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

import com.oblelio.android.R;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.adapters.SalesAdapter;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.AdLoadedEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.HeaderGridView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * todays sales and seasonal sales are a {@link SalesActivity}
 */
public class SalesFragment extends BaseAdViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int TYPE_TODAYS_SALES = 0;
    public static final int TYPE_SEASONAL_SHOPS = 1;
    public static final int TYPE_BY_STYLE = 2;
    /**
     * Indexed by type: TYPE_TODAYS_SALES (0) selects "sale" and TYPE_SEASONAL_SHOPS (1) selects
     * "seasonal".
     */
    public static final String[] CODES = new String[]{"sale", "seasonal"};
    public static final String KEY_SEARCH_QUERY = "search_query";
    private SalesAdapter salesAdapter;

    private HeaderGridView gridSales;

    public static SalesFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        // The banner ad unit is passed as a string resource id, not as the id text.
        args.putInt("ad_unit_id", R.string.ad_id_sales_banner);
        SalesFragment fragment = new SalesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so ad events that arrive
        // while it is paused are not received.
        BusProvider.getInstance().register(this);
        // Redraws only grids with more than one column, the same condition the ad-loaded handler
        // uses.
        if (salesAdapter != null && gridSales != null && gridSales.getNumColumns() > 1) {
            salesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sales, container, false);
        ButterKnife.inject(this, view);

        gridSales = (HeaderGridView) view.findViewById(R.id.gridSales);

        View adContainerView = view.findViewById(R.id.frameBanner);
        inflateAdBannerIfNeeded(adContainerView);
        // grid item click listener
        gridSales.setOnItemClickListener(new GridItemClickListener(this));

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter starts with a null cursor, and loader 0 fills it through onLoadFinished.
        super.onActivityCreated(savedInstanceState);
        // setup the list view adapter
        salesAdapter = new SalesAdapter(getActivity(), null, R.layout.item_sale, type);
        // grab the list
        gridSales = (HeaderGridView) getView().findViewById(R.id.gridSales);
        // set the adapter
        gridSales.setAdapter(salesAdapter);
        // load it up
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        // adView is released before the base class tears the view down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroyView();
    }

    private void setGridVisibility(boolean visible) {
        gridSales = (HeaderGridView) getView().findViewById(R.id.gridSales);
        gridSales.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For type 0 this gives the selection type = 'sale'; rows come newest first by
        // created_date, with sort_order breaking ties.
        String select = "type = '" + CODES[type] + "'";
        String sortOrder = "created_date DESC, sort_order ASC";
        return new CursorLoader(
                getActivity(),
                SalesProvider.Sales.CONTENT_URI, // the Sales content URI
                SalesProvider.Sales.PROJECTION_SALES_GRID,
                select,
                null,
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load, including a reload after the data changes, swaps in the new cursor and makes
        // the grid visible.
        salesAdapter.swapCursor(data);
        setGridVisibility(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading one the loader is about to make
        // unavailable.
        salesAdapter.swapCursor(null);
    }

    /**
     * track the tapped sale and open it
     *
     * @param position position of the tapped grid item
     */
    public void onGridItemClicked(int position) {
        if (salesAdapter != null) {
            // get the cursor
            Cursor cursor = salesAdapter.getCursor();
            // track viewing the sale
            AnalyticsHelper.trackSaleTapped(getActivity(), salesAdapter.getType(), salesAdapter.getTrackingLabel(cursor), position);
            // The adapter builds the intent from the cursor and the tapped position; when it
            // returns null, the tap is still tracked but nothing opens.
            Intent intent = salesAdapter.getImageClickIntent(getActivity(), cursor, position);
            if (intent != null) {
                // add the search query
                String searchQuery = ((SalesActivity)getActivity()).getSearchQuery();
                if (!StringHelper.isNullOrEmpty(searchQuery)) {
                    intent.putExtra(KEY_SEARCH_QUERY, ((SalesActivity) getActivity()).getSearchQuery());
                }
                getActivity().startActivity(intent);
            }
        }
    }

    @Subscribe
    public void onAdLoadedReceived(AdLoadedEvent event) {
        if (salesAdapter != null && gridSales != null && gridSales.getNumColumns() > 1) {
            salesAdapter.notifyDataSetChanged();
        }
    }

    static class GridItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * A weak reference, so the grid's listener does not keep the fragment reachable; once the
         * fragment is collected, taps are ignored.
         */
        private final WeakReference<SalesFragment> salesFragmentRef;

        public GridItemClickListener(SalesFragment salesFragment) {
            salesFragmentRef = new WeakReference<SalesFragment>(salesFragment);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (salesFragmentRef != null && salesFragmentRef.get() != null) {
                salesFragmentRef.get().onGridItemClicked(position);
            }
        }
    }
}
