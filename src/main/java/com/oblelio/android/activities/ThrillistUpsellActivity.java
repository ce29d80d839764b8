/*
 * Upsell screen that offers the user a subscription to an edition, with a city picker for choosing
 * which one. The list of editions and the current edition come from intent extras on first
 * creation and from saved state afterwards, and the description text is rebuilt whenever the
 * selection changes. Accepting sends a subscription request whose success is posted on the bus;
 * the subscriber then stores the edition on the User and finishes. Declining, or pressing back
 * with no progress overlay, just finishes. Bus registration lasts from onResume to onPause, so a
 * success posted while paused is not received here.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.ThrillistSubscriptionsParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.ThrillistEdition;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.ThrillistEditionSetEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.androidalliance.edgeeffectoverride.ContextWrapperEdgeEffect;

public class ThrillistUpsellActivity extends BaseObleLioActivity {

    /**
     * Edition id used when no edition is selected, and treated as the default when building the
     * description.
     */
    public static final int THRILLIST_EDITION_ID                = 2;
    //actual dist: approx. 50 miles
    public static final float MAX_THRILLIST_CITY_DIST           = 80467f;
    public static final String KEY_EDITIONS                     = "editions";
    public static final String KEY_CURRENT_EDITION              = "current_edition";

    /**
     * Array order matches the popup's item order, which the menu click uses as an index back into
     * this array.
     */
    private ThrillistEdition[] editions;
    private ThrillistEdition currentEdition;

    @InjectView(R.id.txtSelectCity) TextView txtSelectCity;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_utility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thrillist_upsell_scroll);
        ButterKnife.inject(this);

        if(savedInstanceState == null){
            Intent intent = getIntent();
            if(intent != null){
                // Read as Object[] and copied into a typed ThrillistEdition[]; Arrays.copyOf
                // throws ArrayStoreException if any element is not a ThrillistEdition. A missing
                // extra leaves editions null.
                Object[] editionObjectArr = (Object[])intent.getSerializableExtra(KEY_EDITIONS);
                editions = editionObjectArr != null ? Arrays.copyOf(editionObjectArr, editionObjectArr.length, ThrillistEdition[].class) : null;
                currentEdition = (ThrillistEdition)intent.getSerializableExtra(KEY_CURRENT_EDITION);
            }
        }
        else{
            Object[] editionObjectArr = (Object[])savedInstanceState.getSerializable(KEY_EDITIONS);
            if(editionObjectArr != null){
                editions = Arrays.copyOf(editionObjectArr, editionObjectArr.length, ThrillistEdition[].class);
            }
            currentEdition = (ThrillistEdition)savedInstanceState.getSerializable(KEY_CURRENT_EDITION);
        }

        // Runs even when currentEdition is null, so the default description is shown.
        onCitySelected(currentEdition);

        String strSelectCity = getString(R.string.thrillist_upsell_select_city);
        StringHelper.setTextWithRedUnderlineSpan(txtSelectCity, strSelectCity, strSelectCity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by the else branch of onCreate on recreation.
        outState.putSerializable(KEY_EDITIONS, editions);
        outState.putSerializable(KEY_CURRENT_EDITION, currentEdition);
    }

    @OnClick(R.id.txtDesc)
    void followThrillistLink(){
        AnalyticsHelper.trackEvent(this, R.string.event_thrillist_upsell_category,
                R.string.event_thrillist_upsell_action_tap, R.string.event_thrillist_upsell_thrillist_link_label, 0L);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.thrillist_upsell_link)));
        startActivity(i);
    }

    @OnClick(R.id.btnAcceptInvite)
    void acceptInvite(){
        AnalyticsHelper.trackEvent(this, R.string.event_thrillist_upsell_category,
                R.string.event_thrillist_upsell_action_tap, R.string.event_thrillist_upsell_accept_label, 0L);

        // Falls back to THRILLIST_EDITION_ID when no edition was selected.
        int i = currentEdition != null ? currentEdition.id : THRILLIST_EDITION_ID;
        final ThrillistSubscriptionsParams params = new ThrillistSubscriptionsParams(i);

        RequestHelper.doUserRequest(new Runnable(){

            @Override
            public void run() {
                // Shows a progress overlay; back then hides it instead of declining.
                BusProvider.getInstance().post(new ShowProgressOverlayEvent(
                        R.string.thrillist_upsell_completing_signup));
                getSecureApi().editThrillistSubscriptions(params, new ApiCallback<BaseResponse>() {

                    @Override
                    public void onSuccess(BaseResponse apiResponse, Response response) {
                        // Handled by onThrillistEditionSet, which saves the edition and finishes;
                        // nothing is posted on failure, so the screen stays open.
                        BusProvider.getInstance().post(new ThrillistEditionSetEvent());
                    }

                    @Override
                    public void onFailure(BaseResponse apiResponse, RetrofitError error) {
                        //do nothing
                    }
                });
            }
        });
    }

    @OnClick(R.id.btnNotNow)
    void rejectInvite(){
        AnalyticsHelper.trackEvent(this, R.string.event_thrillist_upsell_category,
                R.string.event_thrillist_upsell_action_tap, R.string.event_thrillist_upsell_decline_label, 0L);

        launchSales();
    }

    /**
     * Stores the id and, only if an edition was selected, its name; with no selection just the
     * fallback id is saved.
     */
    @Subscribe
    public void onThrillistEditionSet(ThrillistEditionSetEvent event){
        User user = User.getInstance();
        if (currentEdition != null) {
            user.setThrillistEditionId(currentEdition.id);
            user.setThrillistEditionName(currentEdition.name);
        } else {
            user.setThrillistEditionId(THRILLIST_EDITION_ID);
        }
        user.save();

        launchSales();
    }

    @OnClick(R.id.txtSelectCity)
    void showCityPopup(){
        AnalyticsHelper.trackEvent(this, R.string.event_thrillist_upsell_category,
                R.string.event_thrillist_upsell_action_tap, R.string.event_thrillist_upsell_different_city_label, 0L);

        // Shows an error instead of the popup when editions is null or empty.
        if(editions == null || editions.length < 1){
            showCrouton(R.string.thrillist_upsell_no_editions, CroutonHelper.STYLE_ERROR);
            return;
        }

        PopupMenu pop = new PopupMenu(new ContextWrapperEdgeEffect(this), findViewById(R.id.txtSelectCity));
        Menu menu = pop.getMenu();
        for(int i = 0; i < editions.length; i++){
            // Item id is the edition id, but order is the array index; the click handler reads
            // getOrder, so index 2 maps back to editions[2] whatever its id.
            menu.add(Menu.NONE, editions[i].id, i, editions[i].name);
        }
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ThrillistEdition newEdition = editions[item.getOrder()];
                // Picking the already-selected edition leaves the text unchanged.
                if (currentEdition == null || newEdition.id != currentEdition.id) {
                    onCitySelected(newEdition);
                }
                return true;
            }
        });
        pop.show();
    }

    private void onCitySelected(ThrillistEdition edition) {
        currentEdition = edition;
        TextView txtDesc = (TextView)findViewById(R.id.txtDesc);
        String desc;
        // The default text is used both for no selection and for the THRILLIST_EDITION_ID edition;
        // any other edition's name is formatted into the description.
        if (currentEdition != null && currentEdition.id != THRILLIST_EDITION_ID) {
            desc = getString(R.string.thrillist_upsell_desc, currentEdition.name);
        } else {
            desc = getString(R.string.thrillist_upsell_desc_default);
        }
        String thrillistName = getString(R.string.thrillist_upsell_name);
        // The span is applied to the Thrillist name within the description, not to the city name.
        StringHelper.setTextWithRedUnderlineSpan(txtDesc, desc, thrillistName, this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open progress overlay; otherwise it counts as declining, including
        // the analytics event.
        if(isProgressOverlayVisible()){
            hideProgressOverlay();
        }
        else{
            rejectInvite();
        }
    }

    /**
     * Just finishes, returning control to whichever screen started this one.
     */
    private void launchSales() {
        finish();
    }
}
