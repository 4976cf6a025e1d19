/*
 * Launches MainActivity the way its host does and checks its start-up work: the page it loads, the
 * four plugins it registers, the runtime permission requests it makes, the edge-to-edge window
 * set-up and a script that reports the navigation mode to the page. launch sets the navigation
 * mode setting before start and then runs the main looper for three seconds, so delayed work has
 * finished before the checks. Permission grants made on the application stay for the rest of a
 * test, so a later launch in the same test sees them.
 */
package com.melletra.stm;

import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.webkit.WebView;

import com.galrino.ImagePicker;
import com.melletra.biometric.BiometricPlugin;
import com.melletra.emulatordetector.EmulatorDetectorPlugin;
import com.melletra.heicconvert.HeicConvertPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static AppHarness launch(int navigationMode, Intent intent) {
        // Mode 0 is expected to report setNavigationBar(true, 'native') and mode 2
        // setNavigationBar(false, 'native').
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "navigation_mode", navigationMode);
        AppHarness app = new AppHarness(intent);
        // Idling three seconds of looper time lets delayed tasks, such as the navigation-bar
        // script, run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return app;
    }

    private static String lastScript(AppHarness app) {
        // Reads the last script the shadow WebView evaluated; this is how the test sees what
        // start-up sent to the page.
        return shadowOf((WebView) app.appView.getEngine().getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePageRegistersThePluginsAndSetsUpTheWindow() {
        // Camera is granted beforehand, so only the notification permission should be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHarness app = launch(0, new Intent());

        assertEquals("https://localhost/index.html",
                shadowOf((WebView) app.appView.getEngine().getView()).getLastLoadedUrl());
        assertTrue(app.plugin("ImagePicker") instanceof ImagePicker);
        assertTrue(app.plugin("BiometricPlugin") instanceof BiometricPlugin);
        assertTrue(app.plugin("EmulatorDetector") instanceof EmulatorDetectorPlugin);
        assertTrue(app.plugin("HeicConvert") instanceof HeicConvertPlugin);

        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The notification-only request is expected under request code 1.
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);

        Window window = app.activity.getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        // Only the two layout flags are masked in, so other visibility bits the activity sets do
        // not affect the check.
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                flags & (SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());

        assertTrue(lastScript(app).contains("window.setNavigationBar(true, 'native')"));
        // Without the cdvStartInBackground extra the task must stay in front.
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void gestureNavigationCameraRequestAndBackgroundStart() {
        AppHarness app = launch(2, new Intent().putExtra("cdvStartInBackground", true));

        assertTrue(lastScript(app).contains("window.setNavigationBar(false, 'native')"));
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // With neither permission granted, both are expected in one request under code 1,
        // notifications first.
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS", Manifest.permission.CAMERA},
                request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // The cdvStartInBackground extra is expected to move the task to the back after launch.
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Once notifications are granted, a fresh launch is expected to ask for camera alone, and
        // under request code 2.
        request = shadowOf(launch(2, new Intent()).activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(2, request.requestCode);
    }

    @Test
    public void everyPluginRefusesAnUnknownAction() throws Exception {
        AppHarness app = new AppHarness();
        for (String service : new String[] {"ImagePicker", "BiometricPlugin", "EmulatorDetector", "HeicConvert"}) {
            // Each plugin's execute must return false for an action it does not know, which
            // Cordova treats as an unhandled action.
            assertFalse(service, app.exec(service, "noSuchAction", "[]").handled);
        }
    }
}
