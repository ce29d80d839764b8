/*
 * Logs in and opens the invite screen from drawer entry 1, then checks it against the server's
 * user. It checks the credit text, sharing the invite link by SMS through the share dialog, and
 * copying the link to the clipboard. The link is read from serverUser() before the screen opens,
 * and the SMS body must end with it while the clipboard must equal it.
 */
package com.oblelio.android.account;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.InviteActivity;
import com.oblelio.android.fragments.ShareDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite friends, from the drawer. */
public class InviteTest extends AccountTestCase {

    @Test
    public void theServersCreditShowsAndTheLinkIsSharedOrCopied() {
        logIn();
        String link = serverUser().link;
        InviteActivity invite = openFromDrawer(launchApp(), 1, InviteActivity.class);
        TextView credit = (TextView) invite.findViewById(R.id.text_view_invite_2);
        // The credit line shows only once the server's data has arrived, so the text is read after
        // that.
        waitFor(credit::isShown);
        assertEquals("Get $15.00 in credit when a friend you invite makes a first purchase.", credit.getText().toString());

        invite.findViewById(R.id.button_invite_share).performClick();
        settle();
        ShareDialogFragment share = (ShareDialogFragment) invite.getSupportFragmentManager().findFragmentByTag("shareFragment");
        GridView providers = (GridView) share.getDialog().findViewById(R.id.grid_view_share);
        // Grid item 1 is the SMS provider; choosing it starts a chooser that wraps an sms: intent.
        providers.performItemClick(providers.getChildAt(1), 1, 1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent that really goes out sits inside the chooser's EXTRA_INTENT.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:", sms.getDataString());
        // The body ends with a blank line and then the link, so the invitation text comes before
        // it.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").endsWith("\n\n" + link));

        invite.findViewById(R.id.button_invite_copy).performClick();
        // Waiting for the crouton ensures the copy has finished before the clipboard is read.
        waitForCrouton(invite, invite.getString(R.string.invite_link_copied));
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
