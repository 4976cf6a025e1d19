/*
 * Exercises MainActivity's two emulator checks and the EmulatorDetector plugin's getInfo report by
 * changing ShadowBuild fields and checking the verdicts. State set on ShadowBuild stays for the
 * rest of a test until reset, so each step starts from the values left by the steps before it.
 * getInfo is expected to return the flag, a list of signal names and a copy of the main Build
 * fields.
 */
package com.melletra.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectionTest {

    @Test
    public void mainActivityChecksTellDevicesFromEmulators() {
        MainActivity activity = new AppHarness().activity;
        // A radio version is set first because a null radio is itself an emulator signal for the
        // full check, as the step after the reset shows.
        ShadowBuild.setRadioVersion("1.2.3");
        assertFalse(MainActivity.isRunningOnEmulator());
        assertFalse(activity.isRunningOnEmulatorFull());

        // A fingerprint starting with "generic" must trip both the static check and the full
        // check.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:userdebug/dev-keys");
        assertTrue(MainActivity.isRunningOnEmulator());
        assertTrue(activity.isRunningOnEmulatorFull());

        ShadowBuild.reset();
        // After reset only the radio is missing, and just the full check is asserted, so this
        // signal belongs to the instance method.
        ShadowBuild.setRadioVersion(null);
        assertTrue(activity.isRunningOnEmulatorFull());

        // A "generic" brand paired with a non-generic device must not trip the static check by
        // itself.
        ShadowBuild.setBrand("generic_x");
        ShadowBuild.setDevice("pixel");
        assertFalse(MainActivity.isRunningOnEmulator());
    }

    @Test
    public void getInfoReportsBuildAndSignals() throws Exception {
        AppHarness app = new AppHarness();
        JSONObject info = info(app);
        assertFalse(info.getBoolean("isEmulator"));
        assertEquals(0, info.getJSONArray("signals").length());
        JSONObject build = info.getJSONObject("build");
        assertEquals(Build.FINGERPRINT, build.getString("fingerprint"));
        assertEquals(Build.MODEL, build.getString("model"));
        assertEquals(Build.MANUFACTURER, build.getString("manufacturer"));
        assertEquals(Build.PRODUCT, build.getString("product"));
        assertEquals(Build.HARDWARE, build.getString("hardware"));
        // ABIs are compared as serialized JSON, so both the order and the contents of
        // SUPPORTED_ABIS must match.
        assertEquals(new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)).toString(), build.getJSONArray("abis").toString());

        // A "ranchu" hardware value is expected to be reported under the signal name "buildProps"
        // and to set isEmulator.
        ShadowBuild.setHardware("ranchu");
        info = info(app);
        assertTrue(info.getBoolean("isEmulator"));
        assertEquals("buildProps", info.getJSONArray("signals").getString(0));

        ShadowBuild.reset();
        // After reset, an x86_64-only ABI list must produce exactly one signal, "x86Abi".
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertEquals("[\"x86Abi\"]", info(app).getJSONArray("signals").toString());
    }

    private static JSONObject info(AppHarness app) throws Exception {
        return new JSONObject(AppHarness.ok(app.call("EmulatorDetector", "getInfo", "[]")));
    }
}
