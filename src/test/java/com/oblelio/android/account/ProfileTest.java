/*
 * Edits the profile on AccountActivity, reached from drawer entry 2 of the sales screen kept in
 * sales, and checks both the server's user and a second opening of the screen. openAccount waits
 * until the Google button is enabled, which marks the account as loaded. An email without "@" is
 * refused and leaves the server's email as it was.
 */
package com.oblelio.android.account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.oblelio.android.R;
import com.oblelio.android.activities.AccountActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.api.responses.User;
import com.oblelio.android.views.PreferenceSwitch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Edit profile, from the drawer. */
public class ProfileTest extends AccountTestCase {

    /**
     * Each test sets this from launchApp before calling openAccount, which opens the drawer on it.
     */
    private SalesActivity sales;

    private AccountActivity openAccount() {
        AccountActivity account = openFromDrawer(sales, 2, AccountActivity.class);
        // Fields are typed only after this point, so the loaded profile cannot overwrite them.
        waitFor(() -> account.findViewById(R.id.button_account_google).isEnabled());
        return account;
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndShownAgain() {
        logIn();
        sales = launchApp();
        AccountActivity account = openAccount();
        type(account, R.id.edit_text_account_email, "ann.lee@example.com");
        type(account, R.id.edit_text_account_first_name, "Ann");
        type(account, R.id.edit_text_account_last_name, "Lee");
        account.findViewById(R.id.button_account_birthday).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 6 means July; it is saved as "1990-07-15" and
        // shown as "July 15, 1990".
        picker.updateDate(1990, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) account.findViewById(R.id.spinner_account_gender)).setSelection(1);
        // One tap on the inner switch turns the daily email off, as the server check below
        // expects.
        account.findViewById(R.id.preference_switch_account_subscribe).findViewById(R.id.switch_preference_switch)
                .performClick();
        settle();
        account.findViewById(R.id.button_confirm).performClick();
        waitForCrouton(account, account.getString(R.string.account_updated));

        User saved = serverUser();
        assertEquals("ann.lee@example.com", saved.email);
        assertEquals("Ann", saved.firstName);
        assertEquals("Lee", saved.lastName);
        assertEquals("1990-07-15", saved.birthday);
        // Gender spinner position 1 is saved as "female".
        assertEquals("female", saved.gender);
        assertFalse(saved.subscriptions.daily);

        // Opening the screen again from the same sales screen must fill every field from the saved
        // profile.
        AccountActivity again = openAccount();
        assertEquals("ann.lee@example.com",
                ((EditText) again.findViewById(R.id.edit_text_account_email)).getText().toString());
        assertEquals("July 15, 1990", ((Button) again.findViewById(R.id.button_account_birthday)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_account_gender)).getSelectedItemPosition());
        assertFalse(((PreferenceSwitch) again.findViewById(R.id.preference_switch_account_subscribe)).isChecked());
    }

    @Test
    public void invalidEmailIsRefused() {
        logIn();
        sales = launchApp();
        AccountActivity account = openAccount();
        // With no "@", the address fails the email check before any request is made.
        type(account, R.id.edit_text_account_email, "ann.example.com");
        account.findViewById(R.id.button_confirm).performClick();
        waitForCrouton(account, account.getString(R.string.account_warning, account.getString(R.string.account_hint_email)));
        // The server still holds the email used to log in.
        assertEquals(EMAIL, serverUser().email);
    }
}
