/*
 * Checks the notifications screen, drawer entry 7, in two states. As a guest, the push switch
 * turns the Xtify SDK's notification flag off and on, while the email switch stays disabled and
 * off. When logged in, a tap on the daily-email switch is saved on the server. switchOf reaches a
 * row's inner Switch through the row's id.
 */
package com.oblelio.android.account;

import android.widget.Switch;

import com.oblelio.android.R;
import com.oblelio.android.activities.AppNotificationsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.xtify.sdk.api.XtifySDK;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notifications screen, from the drawer. */
public class NotificationSettingsTest extends AccountTestCase {

    private static Switch switchOf(AppNotificationsActivity screen, int preferenceSwitch) {
        // Every preference row uses the same id switch_preference_switch for its toggle, so the
        // lookup goes through the row first.
        return (Switch) screen.findViewById(preferenceSwitch).findViewById(R.id.switch_preference_switch);
    }

    @Test
    public void pushSwitchTurnsXtifyNotificationsOffAndOnWithoutLogin() {
        launchApp();
        next(SplashActivity.class).findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = next(SalesActivity.class);
        AppNotificationsActivity screen = openFromDrawer(sales, 7, AppNotificationsActivity.class);

        Switch push = switchOf(screen, R.id.preference_switch_notifcations);
        assertTrue(push.isEnabled());
        assertTrue(push.isChecked());
        // The SDK flag is checked right after the click with no wait, so the change must be
        // immediate.
        push.performClick();
        assertFalse(XtifySDK.isNotificationEnabled(screen));
        push.performClick();
        assertTrue(XtifySDK.isNotificationEnabled(screen));

        Switch email = switchOf(screen, R.id.preference_switch_email_subscription);
        // Email subscription needs an account, so a guest sees it disabled and unchecked.
        assertFalse(email.isEnabled());
        assertFalse(email.isChecked());
    }

    @Test
    public void dailyEmailSwitchIsSavedOnTheServer() {
        logIn();
        AppNotificationsActivity screen = openFromDrawer(launchApp(), 7, AppNotificationsActivity.class);
        Switch email = switchOf(screen, R.id.preference_switch_email_subscription);
        assertTrue(email.isChecked());

        email.performClick();
        // While the request runs the switch is disabled, which blocks a second tap; it is enabled
        // again once the success crouton shows.
        assertFalse(email.isEnabled());
        waitForCrouton(screen, screen.getString(R.string.app_notifications_subscription_success));
        assertTrue(email.isEnabled());
        assertFalse(email.isChecked());
        assertFalse(serverUser().subscriptions.daily);
    }
}
