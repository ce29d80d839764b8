/*
 * Shared steps for sign-in tests: start logged out to reach the welcome gate, log in on the login
 * screen and hand its result back to the gate, open the drawer and tap an entry, and wait for a
 * text to appear. Robolectric runs the main looper only when told to. So drawer slides and crouton
 * timing are driven by idling the looper in steps while real time passes for network calls.
 * logInAt and logIn expect the gate to have started the login screen already.
 */
package com.oblelio.android;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.oblelio.android.activities.LoginActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Before;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the sign-in jobs: the welcome gate, the login screen, the drawer, and texts shown
 * (croutons).
 */
public abstract class SignInTestCase extends AppTestCase {

    /**
     * JTApp's first-launch analytics call starts before AppTestCase points the app at the stand-in
     * server, so it goes to the real host and fails; its error crouton would then sit on the first
     * screen and hold up every later crouton. Let it fail before any screen is open.
     */
    @Before
    public void letTheFirstLaunchCallFail() throws InterruptedException {
        // The flag clearing does not by itself mean the call has failed. The short real-time sleep
        // gives it time to end, and idling then runs whatever it posted to the main thread.
        waitFor(() -> !JTApp.getInstance().getAppPrefs().getBoolean(JTApp.KEY_APP_FIRST_LAUNCH, true));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A logged-out start: the launcher hands over to the welcome gate. */
    protected static SplashActivity welcomeGate() {
        // Only a logged-out start makes the launcher finish at once.
        assertTrue(launchApp().isFinishing());
        return open(SplashActivity.class);
    }

    /** An account made with the server's own sign-up endpoint (setup for tests not about sign-up). */
    protected void createAccount(String email, String password) {
        // Asserting success makes a refused sign-up fail here in setup instead of later in the
        // test.
        assertTrue(callServer("POST", "/services/v1/users", "method=email&email=" + email + "&password=" + password + "&zip=10001")
                .get("success").getAsBoolean());
    }

    /** Logs in on the login screen the gate opened, and hands its result back to the gate. */
    protected static void logInAt(SplashActivity gate, String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        submitLogin(login, email, password);
        // returnResult delivers the login's OK to the gate, which is what makes the gate open the
        // sales screen.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        returnResult(login, gate);
    }

    /** Logs in through the welcome gate and the login screen; returns the sales screen the gate opens. */
    protected static SalesActivity logIn(String email, String password) {
        SplashActivity gate = welcomeGate();
        gate.findViewById(R.id.btnLogin).performClick();
        logInAt(gate, email, password);
        return open(SalesActivity.class);
    }

    /** Opens the navigation drawer and taps the entry at the position, letting the drawer slide. */
    protected static void tapDrawerItem(Activity activity, int position) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.openDrawer(list);
        slide(drawer);
        // The row position also serves as the item id passed to the listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        slide(drawer);
    }

    /** Runs the drawer's slide frames (Robolectric draws nothing, and the drawer moves as it is drawn). */
    private static void slide(DrawerLayout drawer) {
        // 60 frames of 16 ms move the looper clock 960 ms, about a second at 60 frames per second.
        // computeScroll advances the drawer one step per frame, so the slide can finish.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Waits until a view in the activity's window shows the text (croutons show it upper-cased).
     * The clock moves on meanwhile, so croutons shown before it (each for 3 s) make way for it.
     */
    protected static void waitForText(Activity activity, String text) {
        // Each round moves the looper clock 200 ms but sleeps only 20 ms of real time. If rounds
        // cost little more than the sleep, about 750 of them fit in 15 s, so the looper can
        // advance up to roughly 150 s before the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (!shows(activity.getWindow().getDecorView(), text)) {
            assertTrue("not shown: " + text, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The helper declares no checked exceptions, so an interruption becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Resolves the string resource, then waits for the text exactly as the string form does.
     */
    protected static void waitForText(Activity activity, int textId) {
        waitForText(activity, activity.getString(textId));
    }
}
