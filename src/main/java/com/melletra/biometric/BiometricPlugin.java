/*
 * Exposes device biometric checks to a Cordova web page through two actions. isAvailable runs on
 * Cordova's thread pool and asks FingerprintManager about hardware and enrolled fingerprints.
 * authenticate moves to the UI thread and, by SDK level, either shows a BiometricPrompt (API 28
 * and up) or starts a FingerprintManager scan (API 23 to 27). Each path answers through the
 * CallbackContext with a fixed status string such as BIOMETRIC_SUCCESS or BIOMETRIC_DISMISSED, or
 * with BIOMETRIC_ERROR: followed by a code or message. Both authentication paths store their
 * CancellationSignal in one shared field, which onReset cancels.
 */
package com.melletra.biometric;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BiometricPlugin extends CordovaPlugin {

    private static final String TAG = "MelletraBiometric";

    // Error code của BiometricPrompt khi user bấm negative button.
    private static final int BIOMETRIC_ERROR_NEGATIVE_BUTTON = 13;

    // Event-driven channel: mỗi key là 1 action. JS gọi cordova.exec với key đó.
    // - isAvailable: không có arg
    // - authenticate: arg[0]=title, arg[1]=subtitle, arg[2]=description
    private static final String ACTION_IS_AVAILABLE = "isAvailable";
    private static final String ACTION_AUTHENTICATE = "authenticate";

    /**
     * Holds the signal of the most recent authentication; each authenticate call replaces it, so
     * onReset can cancel only the latest one. Cancelling fires its listener, which reports
     * BIOMETRIC_DISMISSED to the pending call.
     */
    private CancellationSignal cancellationSignal;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /** A page reload or navigation cancels a pending authentication, so the sensor stops. */
    @Override
    public void onReset() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    /**
     * Dispatches by action name; returning false for any other name tells Cordova the action is
     * unknown. Results arrive later through callbackContext, not through the return value.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_IS_AVAILABLE.equals(action)) {
            isAvailable(callbackContext);
            return true;

        } else if (ACTION_AUTHENTICATE.equals(action)) {
            // Title mặc định khi JS không truyền arg.
            String promptText = args.isNull(0) ? "Xác thực sinh trắc học" : args.optString(0);
            // A missing or null subtitle or description becomes "" and is later left off the
            // prompt.
            String subtitle = args.isNull(1) ? "" : args.optString(1);
            String description = args.isNull(2) ? "" : args.optString(2);
            // args.isNull is true both for an index past the end and for an explicit JSON null, so
            // a call with no args gets the default title and two empty strings.
            authenticate(promptText, subtitle, description, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Runs the check on Cordova's thread pool rather than the caller's thread. Any exception,
     * including one from getSystemService, is reported as BIOMETRIC_ERROR: followed by its
     * message.
     */
    private void isAvailable(final CallbackContext callbackContext) {
        // FingerprintManager native được sử dụng cho tất cả API 6+ (không phụ thuộc AndroidX)
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAvailableViaFingerprintManager(callbackContext);
                } catch (Exception e) {
                    Log.e(TAG, "isAvailable error: " + e.getMessage());
                    callbackContext.error("BIOMETRIC_ERROR:" + e.getMessage());
                }
            }
        });
    }

    /**
     * The checks run in a fixed order: a missing service or missing hardware gives
     * BIOMETRIC_NOT_SUPPORTED before enrollment is looked at, so a device without a sensor never
     * reports BIOMETRIC_NOT_ENROLLED.
     */
    @SuppressWarnings("deprecation")
    private void checkAvailableViaFingerprintManager(CallbackContext callbackContext) {
        FingerprintManager fp = (FingerprintManager) cordova.getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fp == null || !fp.isHardwareDetected()) {
            callbackContext.error("BIOMETRIC_NOT_SUPPORTED");
            return;
        }
        if (!fp.hasEnrolledFingerprints()) {
            callbackContext.error("BIOMETRIC_NOT_ENROLLED");
            return;
        }
        callbackContext.success("BIOMETRIC_AVAILABLE");
    }

    private void authenticate(final String promptText, final String subtitle, final String description, final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        // Both paths are started on the UI thread. An exception thrown while setting one up is
        // caught here and sent as BIOMETRIC_ERROR:<message>, but callbacks that fire later are
        // outside this try.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // API 28 and up get the system dialog with the passed texts. API 23 to 27 use
                    // FingerprintManager, which receives none of the prompt texts. Anything below
                    // 23 fails at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        authenticateApi28(promptText, subtitle, description, activity, callbackContext);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        authenticateApi23(activity, callbackContext);
                    } else {
                        callbackContext.error("BIOMETRIC_NOT_SUPPORTED");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "authenticate error: " + e.getMessage());
                    callbackContext.error("BIOMETRIC_ERROR:" + e.getMessage());
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void authenticateApi28(String promptText, String subtitle, String description,
                                   Activity activity, final CallbackContext callbackContext) {
        // Created before the prompt so the same signal can be passed to authenticate and also
        // cancelled from onReset.
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                callbackContext.error("BIOMETRIC_DISMISSED");
            }
        });

        // Executor chạy callback trên main thread
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }
        };

        // The title is always set. The Cancel button reports BIOMETRIC_DISMISSED, and its click is
        // delivered through the same main-thread executor.
        final BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(promptText)
                .setNegativeButton("Hủy", executor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbackContext.error("BIOMETRIC_DISMISSED");
                    }
                });
        // Empty strings from execute are skipped, so the dialog shows only the texts the caller
        // supplied.
        if (subtitle != null && !subtitle.isEmpty()) {
            builder.setSubtitle(subtitle);
        }
        if (description != null && !description.isEmpty()) {
            builder.setDescription(description);
        }
        final BiometricPrompt prompt = builder.build();

        // Success and each error send one result. Plain failed attempts send nothing, so the
        // JavaScript call stays pending until success, an error or cancellation.
        final BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callbackContext.success("BIOMETRIC_SUCCESS");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                String msg;
                // Maps platform codes to the plugin's status strings, so both lockout kinds give
                // one string. Any other code is passed through as a number: for example, code 42
                // becomes BIOMETRIC_ERROR:42.
                switch (errorCode) {
                    case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                    case BIOMETRIC_ERROR_NEGATIVE_BUTTON:
                        msg = "BIOMETRIC_DISMISSED";
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                        msg = "BIOMETRIC_LOCKED_OUT";
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                        msg = "BIOMETRIC_NOT_ENROLLED";
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                        msg = "BIOMETRIC_NOT_SUPPORTED";
                        break;
                    default:
                        msg = "BIOMETRIC_ERROR:" + errorCode;
                        break;
                }
                callbackContext.error(msg);
            }

            @Override
            public void onAuthenticationFailed() {
                // Không gọi callbackContext — BiometricPrompt tự hiện "Thử lại"
            }
        };

        // Starts the scan. Results are delivered through the executor, so they run on the main
        // thread.
        prompt.authenticate(cancellationSignal, executor, authCallback);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    private void authenticateApi23(Activity activity, final CallbackContext callbackContext) {
        // Only a null service is checked here. Hardware and enrollment are not checked before the
        // scan starts.
        FingerprintManager fp =
            (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        if (fp == null) {
            callbackContext.error("BIOMETRIC_NOT_SUPPORTED");
            return;
        }

        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                callbackContext.error("BIOMETRIC_DISMISSED");
            }
        });

        FingerprintManager.AuthenticationCallback authCallback =
            new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    callbackContext.success("BIOMETRIC_SUCCESS");
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {}

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    String msg;
                    // API 23+ dùng FingerprintManager (legacy); errCode 5 =
                    // ERROR_CANCELED được map sang DISMISSED.
                    switch (errMsgId) {
                        case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                            msg = "BIOMETRIC_DISMISSED";
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                            msg = "BIOMETRIC_LOCKED_OUT";
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                            msg = "BIOMETRIC_NOT_ENROLLED";
                            break;
                        case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                        case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                            msg = "BIOMETRIC_NOT_SUPPORTED";
                            break;
                        default:
                            msg = "BIOMETRIC_ERROR:" + errMsgId;
                            break;
                    }
                    callbackContext.error(msg);
                }

                @Override
                public void onAuthenticationFailed() {
                    // Không gọi callbackContext, user tự thử lại
                }
            };

        // FingerprintManager.authenticate(cryptoObject, cancel, flags, callback, handler)
        fp.authenticate(null, cancellationSignal, 0, authCallback, null);
    }
}
