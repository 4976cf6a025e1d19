/*
 * Gathers evidence that the app is running in an Android emulator and returns it to JavaScript as
 * one JSON object. The getInfo action runs buildInfo on Cordova's thread pool. buildInfo runs five
 * independent checks: Build fields, QEMU system properties, known emulator files, x86 ABIs and the
 * network operator name. It records the name of each check that matches and adds a snapshot of
 * Build fields. Most checks catch their own exceptions, and system properties are read through a
 * reflection helper that yields an empty string on failure, so a failing check counts as no match.
 */
package com.melletra.emulatordetector;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detect emulator trên thiết bị Android.
 *
 * Cordova exec contract (event-driven, action-based):
 *   action 'getInfo', không có arg
 *     success: { isEmulator: boolean, signals: [String], build: { fingerprint, model,
 *                manufacturer, product, hardware, abis: [String] } }
 */
public class EmulatorDetectorPlugin extends CordovaPlugin {

    private static final String ACTION_GET_INFO = "getInfo";

    // Emulator file paths: QEMU, Genymotion, Nox, MicroVirt, Droid4X, LDPlayer, BlueStacks, Andy, Houdini
    private static final String[] EMULATOR_FILES = {
        // QEMU
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        // Genymotion
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        // Nox player
        "/fstab.nox",
        "/init.nox.rc",
        "/ueventd.nox.rc",
        "/system/bin/nox-prop",
        "/system/lib/libnoxspeedup.so",
        // MicroVirt
        "/system/bin/microvirt-prop",
        "/system/bin/microvirtd",
        "/fstab.microvirt",
        // Droid4X, LDPlayer, BlueStacks
        "/system/lib/libdroid4x.so",
        "/system/bin/ldinit",
        "/system/bin/ldmountsf",
        "/system/lib/libldutils.so",
        "/mnt/windows/BstSharedFolder",
        "/sdcard/windows/BstSharedFolder",
        "/system/bin/bstshutdown",
        // Andy player, Houdini
        "/fstab.andy",
        "/ueventd.andy.rc",
        "/system/lib/libhoudini.so",
        "/system/lib64/libhoudini.so",
    };

    /**
     * Only getInfo is handled, and the work runs off the calling thread. Any exception escaping
     * buildInfo, such as one from building the JSON, is reported as
     * EMULATOR_DETECT_ERROR:<message>.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (ACTION_GET_INFO.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callbackContext.success(buildInfo());
                    } catch (Exception e) {
                        callbackContext.error("EMULATOR_DETECT_ERROR:" + e.getMessage());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * isEmulator is true when at least one check matched. For example, a device whose only hit is
     * an x86 ABI gets signals ["x86Abi"] and isEmulator true. Every check runs, so signals lists
     * all matches, not just the first.
     */
    private JSONObject buildInfo() throws Exception {
        JSONArray signals = new JSONArray();
        if (checkBuildProps()) signals.put("buildProps");
        if (checkQemuProps())  signals.put("qemuProps");
        if (checkEmulatorFiles()) signals.put("emulatorFiles");
        if (checkX86Abi())     signals.put("x86Abi");
        if (checkTelephony())  signals.put("telephony");

        JSONObject build = new JSONObject();
        build.put("fingerprint", Build.FINGERPRINT);
        build.put("model",        Build.MODEL);
        build.put("manufacturer", Build.MANUFACTURER);
        build.put("product",      Build.PRODUCT);
        build.put("hardware",     Build.HARDWARE);
        build.put("abis",         new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));

        JSONObject result = new JSONObject();
        result.put("isEmulator", signals.length() > 0);
        result.put("signals",    signals);
        result.put("build",      build);
        return result;
    }

    /**
     * Kiểm tra Build properties chứa các giá trị đặc trưng của emulator.
     */
    private boolean checkBuildProps() {
        // Fields are lower-cased with Locale.US and null becomes empty, so the matches below
        // ignore case and never see null.
        String fp      = lower(Build.FINGERPRINT);
        String model   = lower(Build.MODEL);
        String mfr     = lower(Build.MANUFACTURER);
        String product = lower(Build.PRODUCT);
        String hw      = lower(Build.HARDWARE);
        String brand   = lower(Build.BRAND);
        String device  = lower(Build.DEVICE);

        // A single substring hit is enough. The one exception is the last test, where brand and
        // device must both start with generic; either alone does not count.
        return fp.startsWith("generic")
            || fp.startsWith("unknown")
            || fp.contains("emulator")
            || fp.contains("vbox")
            // model / manufacturer
            || model.contains("google_sdk")
            || model.contains("emulator")
            || model.contains("android sdk built for")
            || model.contains("sdk_gphone")
            || mfr.contains("genymotion")
            || mfr.contains("netease")
            // hardware
            || hw.contains("goldfish")
            || hw.contains("ranchu")
            || hw.contains("vbox86")
            || hw.contains("ttvm_x86")
            || hw.contains("android_x86") // Android-x86
            // product / brand / device
            || product.contains("sdk")
            || product.contains("vbox86p")
            || product.contains("emulator")
            || product.contains("simulator")
            || (brand.startsWith("generic") && device.startsWith("generic"));
    }

    /**
     * A value of 1 for either of the first two keys, or any non-empty value for the other three,
     * counts as a match. An unreadable property comes back empty, so it never matches.
     */
    private boolean checkQemuProps() {
        return "1".equals(getSystemProperty("ro.kernel.qemu"))
            || "1".equals(getSystemProperty("ro.boot.qemu"))
            || getSystemProperty("init.svc.qemu-props").length() > 0
            || getSystemProperty("qemu.hw.mainkeys").length() > 0
            || getSystemProperty("qemu.sf.fake_camera").length() > 0;
    }

    /**
     * Stops at the first path that exists. An exception on one path skips that path and moves on
     * to the next.
     */
    private boolean checkEmulatorFiles() {
        for (String path : EMULATOR_FILES) {
            try {
                if (new File(path).exists()) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Only the prefix is tested, so an x86_64 entry matches too. The property fallback runs when
     * SUPPORTED_ABIS is null, has no x86 entry, or throws.
     */
    private boolean checkX86Abi() {
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null) {
                for (String abi : abis) {
                    if (abi != null && abi.toLowerCase(Locale.US).startsWith("x86")) return true;
                }
            }
        } catch (Exception ignored) {}
        // Unlike the loop, this comparison does not ignore case. An unreadable property is empty
        // and fails.
        return getSystemProperty("ro.product.cpu.abi").startsWith("x86");
    }

    /**
     * Matches only when the network operator name is exactly android, ignoring case. A null
     * manager, a null name or any exception gives false.
     */
    private boolean checkTelephony() {
        try {
            TelephonyManager tm = (TelephonyManager) cordova.getActivity()
                .getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String op = tm.getNetworkOperatorName();
                return op != null && "android".equals(op.toLowerCase(Locale.US));
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Reads android.os.SystemProperties by reflection. A missing class or method, an invoke
     * failure or a null value all give an empty string, which callers treat as unset.
     */
    private String getSystemProperty(String key) {
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method m = spClass.getMethod("get", String.class);
            Object v = m.invoke(null, key);
            return v != null ? v.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private String lower(String s) {
        return s != null ? s.toLowerCase(Locale.US) : "";
    }
}
