/*
 * Lets the user toggle push notifications and the daily email newsletter. The push switch reads
 * and writes the push SDK state directly. The email switch locks itself and sends an edit-user
 * request. On success or failure the callback posts an EnableSubscriptionsEvent, which
 * handleSwitch applies to set and unlock the switch. The last posted event stays in
 * missedSwitchEvent until it has been applied, so onResume can replay one that arrived while the
 * screen was unregistered. enableSwitch survives recreation through the saved state.
 */
package com.oblelio.android.activities;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.EditUserParams;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.EnableSubscriptionsEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.XtifyHelper;
import com.oblelio.android.views.PreferenceSwitch;
import com.squareup.otto.Subscribe;
import com.xtify.sdk.api.XtifySDK;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppNotificationsActivity extends BaseObleLioActivity {
    static final String TAG = AppNotificationsActivity.class.getSimpleName();

    private PreferenceSwitch switchSubscribe;
    /**
     * Set to false from the moment an email change is sent until an event unlocks the switch
     * again. It is saved across recreation, so a request still pending keeps the new instance's
     * switch locked.
     */
    boolean enableSwitch = true;
    private static final String ENABLE_SWITCH = "enableSwitch";
    /**
     * handleSwitch clears this field, so a non-null value means the event has not been applied to
     * the switch yet.
     */
    private EnableSubscriptionsEvent missedSwitchEvent;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.app_notifications_title);
        setContentView(R.layout.activity_app_notifications, true, true, savedInstanceState);
        // This runs before the switches are set up, so the restored enableSwitch decides below
        // whether the email switch starts enabled.
        restoreSavedInstanceState(savedInstanceState);

        // show current status of notifications
        PreferenceSwitch switchNotifications = (PreferenceSwitch)findViewById(R.id.preference_switch_notifcations);
        switchNotifications.setChecked(XtifySDK.isNotificationEnabled(getApplicationContext()));
        switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XtifyHelper.enableNotifications(isChecked);
                AnalyticsHelper.setPushNotifications(AppNotificationsActivity.this, isChecked, false);
            }
        });

        // Push notifications can only be toggled once the SDK holds an xid key.
        switchNotifications.setSwitchEnabled(XtifySDK.getXidKey(getApplicationContext()) != null);

        // show current status of email subscription
        switchSubscribe = (PreferenceSwitch)findViewById(R.id.preference_switch_email_subscription);
        final User user = User.getInstance();
        // A logged-out user sees the email switch unchecked and disabled, whatever the stored
        // flags say.
        switchSubscribe.setChecked(user.isLoggedIn()?(User.getInstance().isSubscribedDaily()):false);
        switchSubscribe.setSwitchEnabled(user.isLoggedIn()?enableSwitch:false);

        switchSubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Locking here stops a second tap from sending another request while this one is
                // pending. Only a later EnableSubscriptionsEvent unlocks the switch.
                buttonView.setEnabled(false);
                enableSwitch = false;

                // track unsubscribe
                if (!isChecked) {
                    AnalyticsHelper.trackUserEmailUnsubscribe();
                }

                RequestHelper.doUserRequest(new Runnable() {
                    @Override
                    public void run() {
                        EditUserParams params = new EditUserParams();
                        // The newsletter flag is sent as 1 to subscribe and 0 to unsubscribe.
                        params.dailyNewsletter = isChecked ? 1 : 0;

                        getSecureApi().editUser(params, new ApiCallback<UserInfoResponse>() {
                            @Override
                            public void onSuccess(UserInfoResponse apiResponse, Response response) {
                                // track analytics event
                                AnalyticsHelper.trackEvent(AppNotificationsActivity.this.getApplicationContext(),
                                        AppNotificationsActivity.this.getString(R.string.event_app_notification),
                                        AppNotificationsActivity.this.getString(R.string.event_app_notification_email),
                                        apiResponse.user.subscriptions.daily ? AppNotificationsActivity.this.getString(R.string.yes) : AppNotificationsActivity.this.getString(R.string.no), null);

                                // The local user's flag changes only after the server accepts the
                                // change, and it is saved so the value persists.
                                user.setSubscribedDaily(isChecked);
                                user.save();
                                // Switch updates go through the bus; one that arrives while this
                                // screen is paused is kept and applied in onResume.
                                missedSwitchEvent = new EnableSubscriptionsEvent(true, isChecked);
                                BusProvider.getInstance().post(missedSwitchEvent);
                                BusProvider.getInstance().post(new ShowCroutonEvent(R.string.app_notifications_subscription_success, CroutonHelper.STYLE_INFO));
                            }

                            @Override
                            public void onFailure(UserInfoResponse apiResponse, RetrofitError error) {
                                // On failure the switch goes back to its previous position
                                // (!isChecked) and is unlocked, which undoes the user's tap.
                                missedSwitchEvent = new EnableSubscriptionsEvent(true, !isChecked);
                                BusProvider.getInstance().post(missedSwitchEvent);
                                showErrorCrouton(apiResponse, R.string.api_standard_error);
                            }
                        });
                    }
                });
            }
        });
    }

    @Subscribe
    public void handleSwitch(EnableSubscriptionsEvent event){
        // Clearing the field first marks the event as applied, so onResume will not replay it.
        missedSwitchEvent = null;
        switchSubscribe.setChecked(event.isChecked());
        switchSubscribe.setSwitchEnabled(event.isEnable());
        enableSwitch = event.isEnable();
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // The default of true leaves the switch enabled unless the saved state recorded a
            // pending request.
            enableSwitch = savedInstanceState.getBoolean(ENABLE_SWITCH, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ENABLE_SWITCH, enableSwitch);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        // The bus delivers only to registered subscribers, so an event posted while the screen was
        // paused is applied here.
        if (missedSwitchEvent != null) {
            handleSwitch(missedSwitchEvent);
        }
        super.onResume();
    }
}
