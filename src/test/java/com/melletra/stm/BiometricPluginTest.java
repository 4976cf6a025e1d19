/*
 * Checks the biometric plugin against Robolectric's fingerprint and BiometricPrompt shadows.
 * isAvailable is checked for hardware first and enrollment second. authenticate is checked for the
 * prompt text it builds, for the defaults it uses when no arguments are given, and for the code
 * each error maps to. The helpers run the main looper after exec, so the prompt exists before the
 * shadow's current prompt is read.
 */
package com.melletra.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {

    @Test
    public void isAvailableChecksHardwareThenEnrollment() throws Exception {
        AppHarness app = new AppHarness();
        // The shadow of the activity's fingerprint service controls what isAvailable sees; each
        // flag set below is followed by a fresh call.
        ShadowFingerprintManager sensor = Shadow.extract(app.activity.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(false);
        assertEquals("BIOMETRIC_NOT_SUPPORTED", AppHarness.error(app.call("BiometricPlugin", "isAvailable", "[]")));
        sensor.setIsHardwareDetected(true);
        // Hardware is present but no fingerprint is enrolled, so a separate not-enrolled error is
        // expected; it differs from the no-hardware error above.
        sensor.setDefaultFingerprints(0);
        assertEquals("BIOMETRIC_NOT_ENROLLED", AppHarness.error(app.call("BiometricPlugin", "isAvailable", "[]")));
        sensor.setDefaultFingerprints(1);
        assertEquals("BIOMETRIC_AVAILABLE", AppHarness.ok(app.call("BiometricPlugin", "isAvailable", "[]")));
    }

    @Test
    public void authenticateShowsThePromptAndReportsSuccess() throws Exception {
        AppHarness app = new AppHarness();
        AppHarness.Callback callback = authenticate(app, "[\"Title\",\"Sub\",\"Desc\"]");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Title", prompt.getTitle());
        assertEquals("Sub", prompt.getSubtitle());
        assertEquals("Desc", prompt.getDescription());
        // Expects a fixed cancel label on the negative button even though no argument supplies it.
        assertEquals("Hủy", prompt.getNegativeButtonText());

        // A single failed attempt must leave the callback unsettled, so the prompt stays open
        // until a later success or error.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertNull(callback.result);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("BIOMETRIC_SUCCESS", AppHarness.ok(callback.await()));

        // With an empty argument array the plugin is expected to use a built-in default title and
        // to leave the subtitle and description unset.
        authenticate(app, "[]");
        prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Xác thực sinh trắc học", prompt.getTitle());
        assertNull(prompt.getSubtitle());
        assertNull(prompt.getDescription());
    }

    @Test
    public void authenticateErrorsMapToTheirCodes() throws Exception {
        AppHarness app = new AppHarness();
        // Pairs of raw prompt error codes and the message each one should produce. Several codes
        // fold into one message. A code outside the mapping, such as 3, is expected to come back
        // as "BIOMETRIC_ERROR:" followed by the number.
        Object[][] cases = {
            {10, "BIOMETRIC_DISMISSED"}, {13, "BIOMETRIC_DISMISSED"},
            {7, "BIOMETRIC_LOCKED_OUT"}, {9, "BIOMETRIC_LOCKED_OUT"},
            {11, "BIOMETRIC_NOT_ENROLLED"},
            {1, "BIOMETRIC_NOT_SUPPORTED"}, {12, "BIOMETRIC_NOT_SUPPORTED"},
            {3, "BIOMETRIC_ERROR:3"},
        };
        for (Object[] c : cases) {
            AppHarness.Callback callback = authenticate(app, "[\"T\"]");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError((Integer) c[0], "e");
            assertEquals("code " + c[0], c[1], AppHarness.error(callback.await()));
        }
    }

    private static AppHarness.Callback authenticate(AppHarness app, String args) throws Exception {
        AppHarness.Callback callback = app.exec("BiometricPlugin", "authenticate", args);
        // Idling runs the work posted to the main thread, which shows the prompt, before the
        // caller reads ShadowBiometricPrompt's current prompt.
        idle();
        return callback;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
