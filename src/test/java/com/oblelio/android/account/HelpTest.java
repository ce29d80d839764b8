/*
 * Drives the help screen under Robolectric and checks what the user sees. Each test reaches
 * HelpActivity from the drawer, either as a guest through the splash screen's look-around button
 * or after logIn. It then switches pages with tab() and works on the page view that tab() returns.
 * Tab 0 is the contact form, tab 1 the FAQ list, and tabs 2 to 5 the text pages. Results are read
 * from croutons, started intents and view text, and they depend on the server's fixed content,
 * such as the six FAQ rows and the customer-service number.
 */
package com.oblelio.android.account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.HelpActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.fragments.ConfirmationDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, from the drawer; login is not needed. */
public class HelpTest extends AccountTestCase {

    /**
     * Guest entry: launch, tap the splash's look-around button, then pick drawer entry 8 on the
     * sales screen, which the tests treat as Help.
     */
    private HelpActivity openHelpLoggedOut() {
        launchApp();
        next(SplashActivity.class).findViewById(R.id.btnLookAround).performClick();
        return openFromDrawer(next(SalesActivity.class), 8, HelpActivity.class);
    }

    /** Taps the tab and waits for its page's view. */
    private static View tab(HelpActivity help, int position) {
        // The strip's first child holds one view per tab, so the child index equals the pager
        // position.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) help.findViewById(R.id.pager_sliding_tab_strip)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found fragment back.
        Fragment[] page = {null};
        waitFor(() -> {
            // The tag follows the "android:switcher:<pager id>:<position>" form that
            // FragmentPagerAdapter gives its pages; for tab 1 it ends in ":1". The page counts as
            // ready only once its view exists.
            page[0] = help.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager_help + ":" + position);
            return page[0] != null && page[0].getView() != null;
        });
        return page[0].getView();
    }

    /**
     * Both call paths must produce a dial intent for the same number; ACTION_DIAL opens the dialer
     * without placing a call.
     */
    private static void assertDialed(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:1-800-555-0199", intent.getDataString());
    }

    @Test
    public void faqsFromTheServerOpenToTheirAnswers() {
        HelpActivity help = openHelpLoggedOut();
        ExpandableListView faqs = (ExpandableListView) tab(help, 1).findViewById(R.id.expandable_list_view_faq);
        // Section headers are groups too: view 0 is the header and view 1 the first question,
        // which is group 1.
        waitFor(() -> faqs.getExpandableListAdapter().getGroupCount() == 6);
        assertEquals("ORDERS & SHIPPING", ((TextView) faqs.getChildAt(0)).getText().toString());
        TextView question = (TextView) faqs.getChildAt(1);
        assertEquals("When will my order ship?", question.getText().toString());

        question.performClick();
        // Expanding group 1 puts its answer right after it, so the third visible row must be the
        // child view with the answer id.
        waitFor(() -> faqs.isGroupExpanded(1) && faqs.getChildCount() > 2
                && faqs.getChildAt(2).getId() == R.id.text_view_faq_child);
        assertEquals("Each sale shows an estimated delivery date. Most orders ship within a week of the sale ending.",
                ((TextView) faqs.getChildAt(2)).getText().toString());
    }

    @Test
    public void aQuestionIsSentToCustomerService() {
        // Logging in first makes the form prefill the account's email, which is checked against
        // EMAIL below.
        logIn();
        HelpActivity help = openFromDrawer(launchApp(), 8, HelpActivity.class);
        View contact = tab(help, 0);
        Spinner subject = (Spinner) contact.findViewById(R.id.spinner_subject);
        waitFor(() -> subject.getAdapter() != null);
        assertEquals(EMAIL, ((TextView) contact.findViewById(R.id.edit_text_contact_email)).getText().toString());
        subject.setSelection(3);
        // Lets the spinner's selection callback run before the form is filled and sent.
        settle();
        ((TextView) contact.findViewById(R.id.edit_text_contact_name)).setText("Ann Lee");
        ((TextView) contact.findViewById(R.id.edit_text_contact_comments)).setText("Was I charged twice?");
        contact.findViewById(R.id.button_confirm).performClick();
        waitForCrouton(help, help.getString(R.string.contact_us_success));
        // A successful send clears the comments field, so an empty string shows the form was
        // reset.
        assertEquals("", ((TextView) contact.findViewById(R.id.edit_text_contact_comments)).getText().toString());
    }

    @Test
    public void emptyOrInvalidContactFieldsAreRefused() {
        HelpActivity help = openHelpLoggedOut();
        View contact = tab(help, 0);
        Spinner subject = (Spinner) contact.findViewById(R.id.spinner_subject);
        waitFor(() -> subject.getAdapter() != null);
        View send = contact.findViewById(R.id.button_confirm);

        // Each click reports only the first failing check, in the order subject, name, email,
        // comments, so the test fixes one field at a time.
        send.performClick();
        waitForCrouton(help, help.getString(R.string.contact_us_warning_spinner));
        subject.setSelection(1);
        settle();
        send.performClick();
        // One format string is filled with the field's hint, here the name hint.
        waitForCrouton(help, help.getString(R.string.contact_us_warning, help.getString(R.string.contact_hint_name)));
        ((TextView) contact.findViewById(R.id.edit_text_contact_name)).setText("Ann Lee");
        ((TextView) contact.findViewById(R.id.edit_text_contact_email)).setText("ann@");
        send.performClick();
        waitForCrouton(help, help.getString(R.string.contact_us_warning, help.getString(R.string.contact_hint_email)));
        ((TextView) contact.findViewById(R.id.edit_text_contact_email)).setText("ann@example.com");
        send.performClick();
        waitForCrouton(help, help.getString(R.string.contact_us_warning, help.getString(R.string.contact_hint_comments)));
    }

    @Test
    public void callActionsDialCustomerService() {
        HelpActivity help = openHelpLoggedOut();
        // The action-bar call item is fired directly with a fake menu item instead of a toolbar
        // click.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_call_cs));
        // getNextStartedActivity takes the oldest started intent, so each assertDialed uses up one
        // dial.
        assertDialed(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Spinner subject = (Spinner) tab(help, 0).findViewById(R.id.spinner_subject);
        waitFor(() -> subject.getAdapter() != null);
        // Subject 2 opens the call prompt, and confirming it must dial the same number as the
        // action-bar item.
        subject.setSelection(2);
        settle();
        // If no prompt was shown, callPrompt returns null and this line fails with a
        // NullPointerException.
        callPrompt(help).getDialog().findViewById(R.id.button_dialog_ok).performClick();
        settle();
        assertDialed(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aQuestionFilledInBeforeACallSubjectIsSentWhenTheCallIsDeclined() {
        HelpActivity help = openHelpLoggedOut();
        View contact = tab(help, 0);
        Spinner subject = (Spinner) contact.findViewById(R.id.spinner_subject);
        waitFor(() -> subject.getAdapter() != null);
        ((TextView) contact.findViewById(R.id.edit_text_contact_name)).setText("Ann Lee");
        ((TextView) contact.findViewById(R.id.edit_text_contact_email)).setText("ann@example.com");
        ((TextView) contact.findViewById(R.id.edit_text_contact_comments)).setText("Where is my order?");
        // The subject is chosen after the fields are filled; declining the prompt must leave them
        // intact so the later send succeeds.
        subject.setSelection(2);
        settle();
        callPrompt(help).getDialog().findViewById(R.id.button_dialog_cancel).performClick();
        settle();
        contact.findViewById(R.id.button_confirm).performClick();
        waitForCrouton(help, help.getString(R.string.contact_us_success));
    }

    /** The prompt to call customer service that some subjects open. */
    private static ConfirmationDialogFragment callPrompt(HelpActivity help) {
        // Keeps the last ConfirmationDialogFragment in the manager's list, or null when none is
        // attached.
        ConfirmationDialogFragment prompt = null;
        for (Fragment f : help.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmationDialogFragment) {
                prompt = (ConfirmationDialogFragment) f;
            }
        }
        return prompt;
    }

    @Test
    public void termsInternationalPrivacyAndLicensesTabsShowTheirTexts() {
        HelpActivity help = openHelpLoggedOut();
        String[] titles = {"Terms of Use", "International Terms", "Privacy Policy", "Licenses"};
        for (int i = 0; i < titles.length; i++) {
            // Tabs 2 to 5 hold the pages in the order of titles; for example, i = 1 reads tab 3,
            // which must start with "International Terms".
            TextView text = (TextView) tab(help, 2 + i).findViewById(R.id.text_view_html);
            waitFor(() -> text.getText().length() > 0);
            // The page text is the failure message, so a failed check shows what the page actually
            // held.
            assertTrue(text.getText().toString(), text.getText().toString().startsWith(titles[i]));
        }
    }
}
