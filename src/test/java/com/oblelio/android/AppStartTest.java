package com.oblelio.android;

import android.content.Intent;
import android.widget.AdapterView;

import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void loggedOutLaunchGoesToTheWelcomeGateThenLooksAround() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SalesActivity.class);
        SalesActivity sales = launch(SalesActivity.class, intent);
        assertTrue(sales.isFinishing());
        SplashActivity splash = next(SplashActivity.class);
        splash.findViewById(R.id.btnLookAround).performClick();
        SalesActivity browsing = next(SalesActivity.class);
        waitFor(() -> {
            AdapterView<?> grid = (AdapterView<?>) browsing.findViewById(R.id.gridSales);
            return grid != null && grid.getCount() > 0;
        });
    }
}
