/*
 * Gives Robolectric tests a fresh app for each test, plus helpers that drive the app the way
 * Android would. Activities are launched, paused, stopped and handed results by hand through the
 * instrumentation, in the order the platform uses. Navigation rests on the application's queue of
 * started intents, which next consumes one at a time, so tests must open screens in the order the
 * app started them. Each test begins by resetting static state the process keeps. It ends by
 * stopping the current server and closing every open activity.
 */
package com.oblelio.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nineoldandroids.animation.ValueAnimator;
import com.google.gson.JsonParser;
import com.oblelio.android.activities.LoginActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.XtifyHelper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it, pointed at a fresh stand-in shop server through the admin server
 * override preference (see ShopServerApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShopServerApp.class)
public abstract class AppTestCase {

    protected ShopServer server;

    /**
     * Each test is a fresh start of the app, but Robolectric keeps the app's static state between
     * tests: XtifyHelper keeps the application it saw first, User the one it read from the earlier
     * preferences, and the event bus and the crouton queue may still hold earlier tests' screens.
     */
    @Before
    public void freshProcessState() {
        // Taken from the application class named in @Config, so each test talks to that
        // application's server.
        server = ShopServerApp.server;
        ReflectionHelpers.setStaticField(XtifyHelper.class, "context", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(User.class, "instance", null);
        // Clearing Otto's handler and producer maps unregisters every subscriber at once, since
        // the bus is a single static instance that outlives each test.
        ReflectionHelpers.<Map<?, ?>>getField(BusProvider.getInstance(), "handlersByType").clear();
        ReflectionHelpers.<Map<?, ?>>getField(BusProvider.getInstance(), "producersByType").clear();
        Crouton.cancelAllCroutons();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network calls and tasks run on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Uses a deadline of 15,000 ms. Each pass runs what is queued on the main looper, such as
        // events MainPostingBus sent there from other threads, and then checks.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives worker threads time to make progress before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a failure carries a message instead of just ending
        // the loop.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Starts the activity as Android does: one that finishes in onCreate is not started or resumed. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // create runs onCreate first; an activity that finishes there gets no further lifecycle
        // calls.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing()) {
            // visible attaches the window, so views get laid out and isShown can be true.
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts the app from its launcher icon. */
    public static SalesActivity launchApp() {
        return launch(SalesActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SalesActivity.class));
    }

    /** Launches the next activity the app started, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> activityClass) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken only once.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return launch(activityClass, intent);
    }

    /** Fills in and sends the login screen. */
    protected static void submitLogin(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        // Nothing is awaited here; callers wait for whatever outcome they need.
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** A logged-out user sent from the caller to the welcome gate logs in there; the results go back as Android hands them. */
    protected static void logInWhenAsked(Activity caller, String email, String password) {
        // Assumes the app has already started SplashActivity from the caller; each open pauses
        // whatever screen is in front, the gate and then the login screen.
        SplashActivity splash = open(SplashActivity.class);
        LoginActivity login = open(LoginActivity.class);
        submitLogin(login, email, password);
        waitFor(login::isFinishing);
        // Results flow back in reverse, login to gate and then gate to caller, as the back stack
        // unwinds.
        returnResult(login, splash);
        returnResult(splash, caller);
    }

    /**
     * Brings up the next activity the app started, as Android does: the one in front is paused,
     * and stopped once the new one shows (so it leaves the bus meanwhile).
     */
    protected static <T extends Activity> T open(Class<T> activityClass) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Copied first, because pausing moves these activities out of the RESUMED stage the
        // monitor reports.
        List<Activity> covered = new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
        for (Activity activity : covered) {
            instrumentation.callActivityOnPause(activity);
        }
        T opened = next(activityClass);
        for (Activity activity : covered) {
            instrumentation.callActivityOnStop(activity);
        }
        return opened;
    }

    /** Waits until the app starts an activity, then opens it; it must be of the given class. */
    protected static <T extends Activity> T openWhenStarted(Class<T> activityClass) {
        // peek leaves the intent queued, so the next call inside open still finds it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return open(activityClass);
    }

    /**
     * A finished activity goes away and its result reaches the activity that started it, which
     * comes back to the front, as Android does.
     */
    protected static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // A finished activity that isn't resumed gets no second pause.
        if (monitor.getLifecycleStageOf(finished) == Stage.RESUMED) {
            instrumentation.callActivityOnPause(finished);
        }
        // The caller restarts and starts before the result arrives and resumes after it, so
        // onActivityResult runs between onStart and onResume.
        instrumentation.callActivityOnRestart(caller);
        instrumentation.callActivityOnStart(caller);
        // Passes the intent that started the finished activity, together with its result code and
        // result intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // A caller that finishes on seeing the result is not resumed.
        if (!caller.isFinishing()) {
            instrumentation.callActivityOnResume(caller);
        }
        // Stops the finished activity only if it isn't stopped already, then destroys it.
        if (monitor.getLifecycleStageOf(finished) != Stage.STOPPED) {
            instrumentation.callActivityOnStop(finished);
        }
        instrumentation.callActivityOnDestroy(finished);
    }

    protected static String text(Activity activity, int id) {
        // Searches from the decor view, so text anywhere in the window can be found.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        // Throws NullPointerException when the id isn't found and ClassCastException when the view
        // isn't a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The count the cart icon of the action bar draws, or null when it draws none. */
    protected static String badge(Activity activity) {
        // The icon is drawn into an off-screen 96 by 96 bitmap only so the canvas shadow records
        // what it draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        shadowOf(activity).getOptionsMenu().findItem(R.id.actionbar_cart).getIcon().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The first recorded drawText is taken as the count; an icon that draws no text gives
        // null.
        return drawn.getTextHistoryCount() == 0 ? null : drawn.getDrawnTextEvent(0).text;
    }

    /** Flings a finger across the view by (dx, dy) pixels in 50 ms, as a touch screen reports it. */
    public static void fling(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        // Starts at (100, 100). A dx of 300 moves through x 160, 220, 280, 340 and 400, 10 ms
        // apart, and the finger lifts at 400 after 50 ms.
        float x = 100, y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Calls the stand-in server directly, not through the app: to set up what a test needs or read what it holds. */
    protected JsonObject callServer(String method, String pathAndQuery, String body) {
        try {
            // Uses the current server's port, so it follows a server a test has swapped in.
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + server.getPort() + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                // The body is written before the response is read, since reading the response is
                // what sends the request.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, since getInputStream throws
            // for them, so error bodies are parsed too.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                // The body must be a JSON object; anything else makes getAsJsonObject throw.
                return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            // IO failures become assertion errors, so tests need not declare IOException.
            throw new AssertionError(e);
        }
    }

    /** Waits for Picasso to put a downloaded image into the view (its completions are batched on a 200 ms timer). */
    protected static void waitForImage(ImageView image) {
        waitFor(() -> {
            // Each pass moves the looper's clock forward 50 ms, so the 200 ms batch timer has
            // passed by the fourth pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return image.getDrawable() instanceof BitmapDrawable;
        });
    }

    /** The cart the server holds for the user, read with the user's own token. */
    protected JsonObject serverCart(String email, String password) {
        // The password grant returns a token for that user, and the cart is then read with the
        // token as a query parameter.
        String token = callServer("POST", "/services/v1/oauth/token",
                "grant_type=password&username=" + email + "&password=" + password).get("access_token").getAsString();
        return callServer("GET", "/services/v1/cart?oauth_token=" + token, null).getAsJsonObject("cart");
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether a text (a crouton's, say) shows in the view's tree, ignoring case. */
    protected static boolean shows(View view, String text) {
        // The whole text must match, ignoring case: "Saved" matches "SAVED" but not "Saved!".
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return true;
        }
        // Searches depth first; the loop runs only for view groups, so a plain view ends the
        // search at itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Makes an account on the server (it seeds none) and logs in to it through the app's login screen. */
    protected void signUpAndLogIn(String email, String password) {
        callServer("POST", "/services/v1/users", "method=email&email=" + email + "&password=" + password + "&zip=10001");
        // Built directly, not through next, so the queue of started intents is left alone; setup
        // takes the activity up to resumed and visible.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        submitLogin(login, email, password);
        // Waits for both a logged-in user and a finishing screen, so the login has completed
        // before the test goes on.
        waitFor(() -> User.getInstance().isLoggedIn() && login.isFinishing());
        // Taking the activity down at once keeps it out of the activities closeOpenActivities will
        // find.
        controller.pause().stop().destroy();
    }

    /**
     * Closes the screens a test left open, as Android does when the app goes away: their
     * subscriptions to the process-wide Otto bus (BusProvider) would otherwise still receive the
     * next test's events, their croutons hold up the next test's, and their timers keep running
     * (an animation a late reply started stays in the animation handler's list, which would keep
     * the next test's from being scheduled).
     */
    @After
    public void closeOpenActivities() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Stages run from most to least active, and each activity gets only the calls it still
        // lacks. A resumed one is paused, stopped and destroyed, while a stopped or created one is
        // only destroyed.
        for (Stage stage : Arrays.asList(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED)) {
            // Copied, since each callback moves the activity to another stage while the loop runs.
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        ValueAnimator.clearAllAnimations();
    }
}
