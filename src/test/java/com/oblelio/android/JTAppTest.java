/*
 * Checks that Robolectric creates the manifest's application class, that JTApp.getInstance returns
 * that same object, and that start-up writes app_first_launch as false; the wait relies on the
 * default true while the key is absent.
 */
package com.oblelio.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class JTAppTest {

    @Test
    public void appIsCreatedFromTheManifestAndStarts() {
        assertEquals(JTApp.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(RuntimeEnvironment.getApplication(), JTApp.getInstance());
        AppTestCase.waitFor(() -> !JTApp.getInstance().getAppPrefs().getBoolean("app_first_launch", true));
    }
}
