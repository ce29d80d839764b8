/*
 * Drives the action-bar product search for a sales-funnel activity: it adds a collapsible search
 * item to the options menu, turns typed text into delayed autocomplete fetches, shows the returned
 * terms in a list lined up under the search field, and on submit starts a products activity that
 * carries the query. The activity must forward its onCreate, onCreateOptionsMenu, onResume,
 * onPause and onOptionsItemSelected calls. onResume and onPause register and unregister the helper
 * on the event bus, so the autocomplete-result and no-results events reach it only while it is
 * resumed. The no-results state is kept both in a field and in the activity intent, so onCreate
 * can read it back, and it turns the search icon red.
 */
package com.oblelio.android.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseSalesFunnelActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.events.FetchProductsTaskReturnedNoResultsEvent;
import com.oblelio.android.payload.SearchAutocompletePayload;
import com.oblelio.android.tasks.DeleteCategoryTask;
import com.oblelio.android.tasks.FetchSearchAutocompleteTask;
import com.oblelio.android.views.CustomSearchView;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;

public final class ProductSearchHelper implements MenuItem.OnActionExpandListener,
                                                  SearchView.OnQueryTextListener,
                                                  AdapterView.OnItemClickListener {
    /**
     * Supplies the activity to work with and the container into which the suggestions list is
     * inflated when the activity has none yet.
     */
    public interface Host {
        BaseSalesFunnelActivity getBaseSalesFunnelActivity();
        ViewGroup getParentViewForSearchSuggestionsView();
    }

    /**
     * Intent extra that marks a search with no results. onCreate reads it, the no-results event
     * handler sets it, and resetSearchNoResultsState removes it.
     */
    public final static String KEY_SEARCH_RESULTS_NONE = "no search results";
    /**
     * Milliseconds to wait after the last change to the text before fetching suggestions. Each new
     * change restarts the wait.
     */
    private static final long DELAY_SEARCH_SUGGESTIONS = 100;

    /**
     * The activity and host are held weakly so the helper does not keep them alive, and each use
     * checks for null before going on.
     */
    private final WeakReference<BaseSalesFunnelActivity> activityRef;
    private final WeakReference<Host> hostRef;
    /**
     * Bound to the looper of the thread that builds the helper, so the delayed fetch and the query
     * restore both run on that thread.
     */
    private final Handler handler = new Handler();
    private boolean showSearchAsActionButtonInLandscape = true;
    private boolean searchReturnedNoResults = false;

    /**
     * Looked up by id once the menu is built, so it is set whether the item was added here or
     * already defined in the menu.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Created only when shouldShowSearchButton holds. Submit, query restore and list positioning
     * use these directly.
     */
    private MenuItem searchActionButton;
    private CustomSearchView searchActionView;

    /**
     * Latest text from onQueryTextChange. It is sent with each fetch and compared with a reply's
     * query so stale replies are dropped.
     */
    private String searchText;
    /**
     * Last autocomplete reply that matched the current text. Setting it to null and calling
     * setupSearchAutocompleteView hides the list.
     */
    private SearchAutocompletePayload searchAutocompletePayload;

    /**
     * Kept as a field so that this same instance can later be removed from the handler, which
     * cancels a pending fetch.
     */
    private final Runnable toFetchSearchSuggestions = new Runnable() {
        @Override
        public void run() {
            fetchSearchSuggestions();
        }
    };

    private final Runnable toSetSearchTextInSearchView = new Runnable() {
        @Override
        public void run() {
            setSearchTextInSearchView();
        }
    };

    /**
     * Put in the "referrer" extra of every search launch. A ProductsActivity shows the search
     * button only when its getReferrer_2 equals this value.
     */
    public static final int REFERRER = 3;

    public ProductSearchHelper(Host host) {
        this.activityRef = new WeakReference<BaseSalesFunnelActivity>(host.getBaseSalesFunnelActivity());
        this.hostRef = new WeakReference<Host>(host);
    }

    /**
     * Returns the "search_query" extra only when the activity is a ProductsActivity. It returns
     * null otherwise, when the activity is gone, or when the extra is absent.
     */
    public String getExecutedSearchQuery() {
        String text = null;
        BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null && activity instanceof ProductsActivity) {
            final Intent intent = activity.getIntent();
            text = intent.getStringExtra("search_query");
        }
        return text;
    }

    public boolean isSearchResultEmpty() {
        return searchReturnedNoResults;
    }

    /**
     * Set to false to NOT show the search action button when in landscape mode.
     *
     * @param value
     */
    public void setShowSearchAsActionButtonInLandscape(boolean value) {
        this.showSearchAsActionButtonInLandscape = value;
    }

    /** Call this when in onCreate(). */
    public void onCreate() {
        BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            // Defaults to false when the extra was never set, so a fresh launch starts with the
            // normal icon.
            searchReturnedNoResults = activity.getIntent().getBooleanExtra(KEY_SEARCH_RESULTS_NONE, false);
        }
    }

    /** Call this when in onCreateOptionsMenu(). */
    public void onCreateOptionsMenu(Menu menu) {
        if (shouldShowSearchButton()) {
            BaseSalesFunnelActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The item gets order 1 within group 0 and uses the shared actionbar_search id, which
            // onOptionsItemSelected and the findItem call below also rely on.
            searchActionButton = menu.add(0, R.id.actionbar_search, 1, R.string.sales_actionbar_search_title);
            searchActionButton.setIcon(!searchReturnedNoResults ? R.drawable.ic_search : R.drawable.ic_search_red);
            // Without SHOW_AS_ACTION_ALWAYS the item is not forced onto the bar, so in landscape
            // it can go to the overflow when the flag is false.
            if (!showSearchAsActionButtonInLandscape && activity.getResources().getBoolean(R.bool.is_landscape)) {
                searchActionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            else {
                searchActionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            searchActionButton.setOnActionExpandListener(this);
            searchActionView = new CustomSearchView(activity);
            searchActionView.setQueryHint(activity.getString(R.string.sales_actionbar_search_queryhint));
            searchActionView.setOnQueryTextListener(this);
            searchActionButton.setActionView(searchActionView);
        }
        // Runs even when no button was added above, so a menu that already defines
        // actionbar_search still gets the search-plate background.
        searchMenuItem = menu.findItem(R.id.actionbar_search);
        if (searchMenuItem != null) {
            searchView = (SearchView)searchMenuItem.getActionView();
            // Looks up the framework's search_plate view by its full resource name through
            // findViewByName.
            View search_plate =  findViewByName(searchView, "android:id/search_plate");
            search_plate.setBackgroundResource(R.drawable.textfield_search_default_holo_light);
        }
    }

    /**
     * True for any activity that is not a ProductsActivity. For a ProductsActivity it is true only
     * when getReferrer_2 equals REFERRER.
     */
    private boolean shouldShowSearchButton() {
        BaseSalesFunnelActivity activity = activityRef.get();
        return activity != null &&
                (!(activity instanceof ProductsActivity) ||
                 ((ProductsActivity)activity).getReferrer_2() == REFERRER);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Posted instead of called directly so that setQuery runs on a later pass of the message
        // loop. Returning true lets the view expand.
        handler.post(toSetSearchTextInSearchView);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Clearing the payload before the call makes setupSearchAutocompleteView hide the
        // suggestions list.
        searchAutocompletePayload = null;
        setupSearchAutocompleteView();
        return true;
    }

    /**
     * Opens the products view for the search text and logs a search event.
     * If the previous search returned no results, the event records the original query.
     *
     * @param query search text
     * @return true if the search was started
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean handled = false;
        BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            new DeleteCategoryTask(Long.MAX_VALUE).executeOnThreadPoolExecutor();
            // Collapsing the action view also calls onMenuItemActionCollapse, which hides the
            // suggestions.
            searchActionView.clearFocus();
            searchActionButton.collapseActionView();
            final Intent intent = new Intent(activity, ProductsActivity.class);
            intent.putExtra("referrer", REFERRER);
            intent.putExtra("search_query", query);

            String primary_title = activity.getString(R.string.products_search_title, query);
            intent.putExtra("primary_title", primary_title);
            activity.startActivity(intent);
            // When already on a products screen, it finishes with no transition, so the new
            // results replace the current screen instead of stacking on it.
            if ( activity instanceof ProductsActivity) {
                activity.finish();
                activity.overridePendingTransition(0, 0);  // Eliminate animation
            }
            // The earlier query is read from this activity's own intent, which is the search that
            // found nothing. searchText is the last typed text, which can differ from query when
            // the submit comes from a tapped suggestion.
            if (isSearchResultEmpty()) {
                String originalNoResultQuery = activity.getIntent().getStringExtra("search_query");
                AnalyticsHelper.trackEvent(activity, activity.getString(R.string.event_search), activity.getString(R.string.event_search_action_tapped_no_results, originalNoResultQuery), searchText, null);
            } else {
                AnalyticsHelper.trackEvent(activity, activity.getString(R.string.event_search), activity.getString(R.string.event_search_action_tapped), searchText, null);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Cancels any pending fetch so only the last change within the delay is sent. For example,
        // typing "s", "so" and "sof" less than 100 ms apart fetches only "sof".
        handler.removeCallbacks(toFetchSearchSuggestions);
        boolean handled;
        searchText = newText;
        if (!StringHelper.isNullOrEmpty(newText)) {
            handler.postDelayed(toFetchSearchSuggestions, DELAY_SEARCH_SUGGESTIONS);
            // Returns true for text that is not empty, so the SearchView does nothing more with
            // it.
            handled = true;  // Don't let underlying SearchView do anything
        }
        else {
            // Empty or null text hides the list right away, with no fetch. Returning false leaves
            // the change to the SearchView.
            searchAutocompletePayload = null;
            setupSearchAutocompleteView();
            handled = false;
        }
        return handled;
    }

    public void onResume() {
        BusProvider.getInstance().register(this);
    }

    public void onPause() {
        BusProvider.getInstance().unregister(this);
        // Removes both pending runnables so that no fetch or query restore runs while the activity
        // is paused.
        handler.removeCallbacks(toFetchSearchSuggestions);
        handler.removeCallbacks(toSetSearchTextInSearchView);
    }

    private void fetchSearchSuggestions() {
        // Uses searchText as it stands when the delay ends. The reply comes back through the bus
        // to onFetchSearchAutocompleteTaskFinished.
        new FetchSearchAutocompleteTask(searchText).executeOnThreadPoolExecutor();
    }

    private void setSearchTextInSearchView() {
        BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            final Intent intent = activity.getIntent();
            if (intent.hasExtra("search_query")) {
                // The false argument sets the text without submitting it.
                searchActionView.setQuery(intent.getStringExtra("search_query"), false);
            }
        }
    }

    /**
     * getIdentifier is passed null type and package, so strIdName must be a full
     * "package:type/name" string. It returns null when startAt is null or the name is empty.
     */
    public static View findViewByName(View startAt, String strIdName) {
        View view = null;
        if (startAt != null && !StringHelper.isNullOrEmpty(strIdName)) {
            final Resources res = JTApp.getInstance().getResources();
            final int id = res.getIdentifier(strIdName, null, null);
            view = startAt.findViewById(id);
        }
        return view;
    }

    @Subscribe
    public void onProductSearchReturnedNoResultsEvent(FetchProductsTaskReturnedNoResultsEvent event) {
        final BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            searchReturnedNoResults = true;
            activity.getIntent().putExtra(KEY_SEARCH_RESULTS_NONE, true);
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Subscribe
    public void onFetchSearchAutocompleteTaskFinished(FetchSearchAutocompleteTask.Result event) {
        final BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            // A successful reply is used only if its query still equals searchText. For example, a
            // reply for "so" that arrives after the user typed "sof" is dropped.
            if (event.success && event.payload.query.equals(searchText)) {
                searchAutocompletePayload = event.payload;
                setupSearchAutocompleteView();
            }
            else {
                // Both failed and stale replies land here. A crouton appears only when the reply
                // carries an error message.
                if (event.hasErrorMessage()) {
                    Crouton.showText(activity, event.errorMessage, CroutonHelper.STYLE_ERROR);
                }
            }
        }
    }

    public void resetSearchNoResultsState() {
        BaseSalesFunnelActivity activity = activityRef.get();
        if (activity != null) {
            searchReturnedNoResults = false;
            // Removing the extra as well keeps a later onCreate from bringing back the red icon.
            activity.getIntent().removeExtra(KEY_SEARCH_RESULTS_NONE);
            activity.supportInvalidateOptionsMenu();
        }
    }

    private void setupSearchAutocompleteView() {
        final BaseSalesFunnelActivity activity = activityRef.get();
        final Host host = hostRef.get();
        if (activity != null && host != null) {
            // Found by id in the activity's views, so the list is inflated only the first time and
            // reused after that.
            ListView listView = (ListView)activity.findViewById(R.id.search_suggestions);
            if (listView == null) {
                // Create it
                LayoutInflater inflater = activity.getLayoutInflater();
                final ViewGroup parent = host.getParentViewForSearchSuggestionsView();
                listView = (ListView)inflater.inflate(R.layout.view_search_suggestions, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The later cast to RelativeLayout.LayoutParams works only if this parent is a
                // RelativeLayout, which turns these params into its own kind.
                parent.addView(listView, params);
            }
            if (searchAutocompletePayload != null && searchAutocompletePayload.hasTerms()) {
                listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, searchAutocompletePayload.terms));
                listView.setOnItemClickListener(this);
                // Set its dimensions and location to align with search action button
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listView.getLayoutParams();
                // Lines the list up with the search field. For example, a field at window x 240
                // that is 400 px wide gives a list 400 px wide with a 240 px left margin.
                int[] located = new int[] {0, 0};
                searchActionView.getLocationInWindow(located);
                params.width = searchActionView.getWidth();
                params.leftMargin = located[0];
                listView.setLayoutParams(params);
                listView.setVisibility(View.VISIBLE);
            }
            else {
                // Hide it
                listView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was built from this same terms list, so position indexes it directly. The
        // chosen term is submitted, and the payload is then cleared.
        if (searchAutocompletePayload != null && searchAutocompletePayload.hasTerms()) {
            onQueryTextSubmit(searchAutocompletePayload.terms.get(position));
            searchAutocompletePayload = null;
        }
    }

    /**
     * Call this when in onOptionsItemSelected().
     *
     * @param item
     * @return
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for actionbar_search, which marks the click as handled. Any other id
        // returns false, so the activity handles it.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.actionbar_search:
                onActionSearchClick();
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    private void onActionSearchClick() {
        // Nothing to do; search is handled through the action view
    }
}
