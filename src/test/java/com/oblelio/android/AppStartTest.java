package com.oblelio.android;

import android.content.Intent;

import com.oblelio.android.activities.SalesActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void appIsCreatedFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JTApp);
        assertNotNull(JTApp.API_URL);
    }

    @Test
    public void launcherOpensSales() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SalesActivity.class);
        SalesActivity activity = launch(SalesActivity.class, intent);
        waitFor(() -> false);
    }
}
