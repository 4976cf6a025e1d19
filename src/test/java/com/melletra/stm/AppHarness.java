/*
 * Boots MainActivity under Robolectric and drives its Cordova plugins directly. The constructor
 * runs the activity lifecycle and takes the CordovaWebView from it. exec hands a recording
 * Callback to a plugin's execute. call then waits on that Callback while the main looper runs, so
 * results posted to the main thread arrive. ok and error check the result status and unwrap the
 * message, which lets each test assert on one string.
 */
package com.melletra.stm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Starts the app as its host does and drives its plugins the way cordova.exec reaches them. */
final class AppHarness {
    final MainActivity activity;
    final CordovaWebView appView;

    AppHarness() {
        this(new Intent());
    }

    AppHarness(Intent launch) {
        // setup() runs the lifecycle through resume, so plugins are registered and the page load
        // has started before any test reaches appView.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        try {
            // The web view is taken from CordovaActivity's declared field by reflection, so the
            // harness sees the same instance the activity built.
            Field field = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            appView = (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Runs an action and returns its callback, which holds the result once one is sent. */
    Callback exec(String service, String action, String jsonArgs) throws Exception {
        Callback callback = new Callback();
        // handled keeps execute's return value; the plugin tests read false as an action the
        // plugin refused.
        callback.handled = plugin(service).execute(action, new JSONArray(jsonArgs), callback);
        return callback;
    }

    /** exec, then waits for the result while the main looper runs. */
    PluginResult call(String service, String action, String jsonArgs) throws Exception {
        return exec(service, action, jsonArgs).await();
    }

    /** The message of a success result: a plain string, or the JSON of any other value. */
    static String ok(PluginResult result) {
        return message(result, PluginResult.Status.OK);
    }

    static String error(PluginResult result) {
        return message(result, PluginResult.Status.ERROR);
    }

    private static String message(PluginResult result, PluginResult.Status status) {
        String text = result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
        // getStatus returns an int, so the status is compared by ordinal, and a mismatch fails the
        // test with the message text.
        if (result.getStatus() != status.ordinal()) throw new AssertionError("expected " + status + ": " + text);
        return text;
    }

    static final class Callback extends CallbackContext {
        /**
         * volatile because a plugin may send its result from a worker thread while await polls on
         * the test thread.
         */
        volatile PluginResult result;
        boolean handled;

        Callback() {
            // The callback id is only a label, and no web view is given, because sendPluginResult
            // is overridden and never forwards the result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        PluginResult await() throws InterruptedException {
            // Allows up to 1000 rounds of draining the main looper plus a 10 ms sleep, which is
            // roughly ten seconds, before failing with "no result".
            for (int i = 0; i < 1000 && result == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (result == null) Thread.sleep(10);
            }
            if (result == null) throw new AssertionError("no result");
            return result;
        }
    }
}
