/*
 * A single test used as a start command. It launches the app logged out, prints what the splash
 * screen shows, taps look around, waits for the sales grid to fill and prints again. printTexts
 * walks the view tree depth-first and prints only non-empty TextView texts, which include button
 * labels because Button is a TextView.
 */
package com.oblelio.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Test;

/**
 * The README's start command: Android's start of the app (JTApp from the manifest, the launcher
 * intent) against the stand-in shop server, printing what each screen shows.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        System.out.println("Stand-in shop server on https://127.0.0.1:" + server.getPort());
        launchApp();
        SplashActivity splash = next(SplashActivity.class);
        print(splash);
        splash.findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = next(SalesActivity.class);
        // The grid is looked up again on every poll and may be null until the sales screen has
        // laid it out.
        waitFor(() -> {
            AdapterView<?> grid = (AdapterView<?>) sales.findViewById(R.id.gridSales);
            return grid != null && grid.getCount() > 0;
        });
        print(sales);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Returning early also skips every child, so texts inside a hidden container are never
        // printed, even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
