/*
 * Hosts a Cordova web app on Android, arranging the window around the system bars and telling the
 * page which navigation style the device uses. onCreate turns on edge-to-edge drawing, requests
 * notification and camera permissions and loads the start URL. After that and after lifecycle
 * callbacks and timed delays, it reads the navigation mode and pushes it into the page through
 * window.setNavigationBar. A separate path, active only on API 35 and up, clears the edge-to-edge
 * flags and pads the Cordova view, the engine view, their descendants, the content root and the
 * page's CSS by half the system bar heights. Three boolean fields coordinate that path, and static
 * and instance helpers at the end classify the device as an emulator from build strings.
 */
package com.melletra.stm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Permission name passed to checkSelfPermission and requestPermissions; onCreate only checks
     * it when running on API 33 or later.
     */
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Set true at the end of applyNonEdgeToEdgeSettings; the only reader is the debug log in
     * logSystemUIState.
     */
    private boolean mEdgeToEdgeDisabled = false;
    /**
     * True after applyViewInsets finishes without an outer exception. The 500 ms step of
     * disableEdgeToEdgeMode skips padding while it is set, and the 2000 ms step clears it to force
     * one more pass.
     */
    private boolean mInsetsApplied = false;
    /**
     * Re-entrancy guard for applyViewInsets. It is set on entry and cleared in a finally block, so
     * a pass that throws does not block later passes.
     */
    private boolean mApplyingInsets = false;

    /**
     * The field is assigned in the constructor, so the value is in place before any lifecycle
     * callback of the base activity runs.
     */
    public MainActivity() {
        // Disable immersive fullscreen to allow edge-to-edge
        immersiveMode = false;
    }

    /**
     * If the Cordova view or its engine is not ready, the method retries itself once after 500 ms.
     * The retry only proceeds when the engine exists by then; otherwise the value for that call is
     * dropped without another retry.
     */
    private void sendNavigationModeToJs(final boolean isThreeButton) {
        if (appView == null || appView.getEngine() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (appView != null && appView.getEngine() != null) {
                        sendNavigationModeToJs(isThreeButton);
                    }
                }
            }, 500);
            return;
        }

        // The script calls window.setNavigationBar only if the page defines it, passing a literal
        // boolean and the tag 'native'. For example, isThreeButton true yields
        // window.setNavigationBar(true, 'native').
        final String js = "if (window.setNavigationBar) { " +
                " window.setNavigationBar(" + (isThreeButton ? "true" : "false") + ", 'native');}";

        // evaluateJavascript is run through runOnUiThread; when the caller is already on the UI
        // thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appView.getEngine().evaluateJavascript(js, null);
            }
        });
    }

    // Determines the navigation mode from the system setting or the insets
    private void updateNavigationModeFromInsets() {
        // Posting to the decor view defers the check to the UI thread's queue. getRootWindowInsets
        // returns null for a view that is not attached, and in that case is3Button stays false.
        final View decor = getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean is3Button = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // On API 29 and up, the secure setting navigation_mode is read with -1
                            // as the default. The code treats 0 as three-button and any other
                            // value as not. It returns early so the inset heuristic is skipped,
                            // and an exception from the read falls through to that heuristic.
                            int navMode = android.provider.Settings.Secure.getInt(getContentResolver(), "navigation_mode", -1);
                            if (navMode != -1) {
                                is3Button = (navMode == 0);
                                sendNavigationModeToJs(is3Button);
                                return;
                            }
                        } catch (Exception ignored) {}
                    }
                    WindowInsets insets = decor.getRootWindowInsets();
                    if (insets != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                // WindowInsets.getInsets and WindowInsets.Type are looked up by
                                // reflection at runtime; any failure in lookup, invoke or cast
                                // lands in the catch below.
                                java.lang.reflect.Method getInsets = WindowInsets.class
                                        .getMethod("getInsets", int.class);
                                Class<?> windowInsetsType = Class.forName("android.view.WindowInsets$Type");
                                java.lang.reflect.Method navBarsMethod = windowInsetsType
                                        .getMethod("navigationBars");
                                java.lang.reflect.Method mandatoryGesturesMethod = windowInsetsType
                                        .getMethod("mandatorySystemGestures");
                                int navBarsType = (Integer) navBarsMethod.invoke(null);
                                int gesturesType = (Integer) mandatoryGesturesMethod.invoke(null);
                                android.graphics.Insets navBarInsets =
                                        (android.graphics.Insets) getInsets.invoke(insets, navBarsType);
                                android.graphics.Insets mandatoryGestures =
                                        (android.graphics.Insets) getInsets.invoke(insets, gesturesType);
                                int navBarHeight = navBarInsets.bottom;
                                int mandatoryGesturesHeight = mandatoryGestures.bottom;
                                // Three-button is assumed when the navigation bar inset exceeds
                                // the mandatory gesture inset by more than 20 px, or is itself
                                // above 80 px. Example: nav 126 and gestures 126 gives false for
                                // the first test (126 > 146) but true for the second, so
                                // three-button. Nav 63 and gestures 63 fails both, so not
                                // three-button.
                                boolean isDifferentHeights = navBarHeight > mandatoryGesturesHeight + 20;
                                boolean isLargeBottomInset = navBarHeight > 80;
                                is3Button = isDifferentHeights || isLargeBottomInset;
                            } catch (Exception e) {
                                // Reflection fallback: any nonzero stable bottom inset counts as
                                // three-button, which is a looser test than the 80 px threshold
                                // used below API 30.
                                int stableBottom = insets.getStableInsetBottom();
                                is3Button = stableBottom > 0;
                            }
                        } else {
                            // Below API 30 only the deprecated stable inset is read, and a bottom
                            // inset above 80 px is taken as three-button.
                            @SuppressWarnings("deprecation")
                            int stableBottom = insets.getStableInsetBottom();
                            is3Button = stableBottom > 80;
                        }
                    }
                    sendNavigationModeToJs(is3Button);
                } catch (Exception e) {
                    // Any unexpected exception still sends a value, false, so the page is not left
                    // without a navigation mode.
                    sendNavigationModeToJs(false);
                }
            }
        });
    }

    // Disables edge-to-edge and applies the insets as padding
    private void disableEdgeToEdgeMode() {
        // On API 34 and below this returns at once. Otherwise it applies the window settings now
        // and again 300 ms later, pads at 500 ms only if no earlier pass succeeded, and runs a
        // forced final pass at 2000 ms. All three delays are queued on the decor view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            System.out.println("INSETS_DEBUG: Skipping edge-to-edge disabling on API level " + Build.VERSION.SDK_INT);
            return;
        }
        
        applyNonEdgeToEdgeSettings();
        
        final View decorView = getWindow().getDecorView();
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each call of applyNonEdgeToEdgeSettings also runs applyViewInsets, so this
                // second application recomputes padding as well as flags.
                applyNonEdgeToEdgeSettings();
            }
        }, 300);
        
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mInsetsApplied) {
                    System.out.println("INSETS_DEBUG: Applying insets with 500ms delay");
                    applyViewInsets();
                }
            }
        }, 500);
        
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag makes this final pass run even when an earlier pass already
                // succeeded.
                mInsetsApplied = false;
                System.out.println("INSETS_DEBUG: Final insets application with 2000ms delay");
                applyViewInsets();
            }
        }, 2000);
    }
    
    /**
     * Clears the window flags for no-limits, fullscreen and translucent bars, and adds the
     * force-not-fullscreen flag. It then strips the layout and immersive bits from the decor's
     * system UI visibility, marks the decor, Cordova view and engine view as fitting system
     * windows, and pads through applyViewInsets. Like its caller, it does nothing below API 35.
     */
    private void applyNonEdgeToEdgeSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            System.out.println("INSETS_DEBUG: Skipping non-edge-to-edge settings on API level " + Build.VERSION.SDK_INT);
            return;
        }
        
        Window window = getWindow();
        logSystemUIState("Before applying settings");
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        View decorView = window.getDecorView();
        // Each mask removes one bit with AND NOT and leaves unrelated bits unchanged. This
        // includes the LAYOUT_HIDE_NAVIGATION bit that enableEdgeToEdge sets.
        int flags = decorView.getSystemUiVisibility();
        flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags = flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags = flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags = flags & ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        flags = flags & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags = flags | View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(flags);
        decorView.setFitsSystemWindows(true);
        if (appView != null && appView.getView() != null) {
            appView.getView().setFitsSystemWindows(true);
            if (appView.getEngine() != null && appView.getEngine().getView() != null) {
                appView.getEngine().getView().setFitsSystemWindows(true);
            }
        }
        // Padding runs before mEdgeToEdgeDisabled is set, so the "After" log shows the state after
        // both steps.
        applyViewInsets();
        mEdgeToEdgeDisabled = true;
        logSystemUIState("After applying settings");
    }
    
    /**
     * Debug helper that prints the raw visibility and window flag integers plus each decoded bit.
     * Any exception is caught, so logging cannot interrupt the layout work that calls it.
     */
    private void logSystemUIState(String prefix) {
        try {
            Window window = getWindow();
            int visibility = window.getDecorView().getSystemUiVisibility();
            int windowFlags = window.getAttributes().flags;
            StringBuilder sb = new StringBuilder();
            sb.append(prefix).append(" - System UI Visibility: ").append(visibility);
            sb.append(" - Window Flags: ").append(windowFlags);
            sb.append(" - immersiveMode: ").append(immersiveMode);
            sb.append(" - mEdgeToEdgeDisabled: ").append(mEdgeToEdgeDisabled);
            sb.append(" - LAYOUT_FULLSCREEN: ").append((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
            sb.append(" - LAYOUT_HIDE_NAVIGATION: ").append((visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0);
            sb.append(" - FULLSCREEN: ").append((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            sb.append(" - HIDE_NAVIGATION: ").append((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
            sb.append(" - IMMERSIVE: ").append((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);
            sb.append(" - IMMERSIVE_STICKY: ").append((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
            sb.append(" - FLAG_FULLSCREEN: ").append((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            sb.append(" - FLAG_FORCE_NOT_FULLSCREEN: ").append((windowFlags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
            System.out.println("EDGE_TO_EDGE_DEBUG: " + sb.toString());
        } catch (Exception e) {
            System.out.println("EDGE_TO_EDGE_DEBUG: Error logging system UI state: " + e.getMessage());
        }
    }
    
    /**
     * Pads each layer between the window root and the page. It works through the Cordova view
     * (padding, margins, CSS), then the engine view and its descendants, then the content root,
     * where two tagged indicator views are placed. Top padding is half the status bar height and
     * bottom padding is half the navigation bar height.
     */
    private void applyViewInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            System.out.println("INSETS_DEBUG: Skipping view insets on API level " + Build.VERSION.SDK_INT);
            return;
        }
        
        if (mApplyingInsets) {
            System.out.println("INSETS_DEBUG: Already applying insets, skipping");
            return;
        }
        
        mApplyingInsets = true;
        
        try {
            System.out.println("INSETS_DEBUG: Applying view insets");
            int statusBarHeight = 0;
            // Both heights come from the framework's dimen resources looked up by name; a lookup
            // that returns 0 leaves the height at 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            int navBarHeight = 0;
            resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            // The navigation bar height has a floor of 50 px, so bottom padding is at least 25.
            // The status bar has no floor, so top padding can be 0.
            if (navBarHeight < 50) {
                navBarHeight = 50;
                System.out.println("INSETS_DEBUG: Using default navigation bar height: 50px");
            }
            
            // Integer halving truncates. Example: navigation 126 gives bottom 63, and status 75
            // gives top 37.
            int paddingBottom = navBarHeight / 2;
            int paddingTop = statusBarHeight / 2;
            
            System.out.println("INSETS_DEBUG: Status bar height: " + statusBarHeight + "px, " +
                    "Navigation bar height: " + navBarHeight + "px, " +
                    "Total top padding: " + paddingTop + "px, " +
                    "Total bottom padding: " + paddingBottom + "px");
            if (appView != null && appView.getView() != null) {
                View webView = appView.getView();
                
                // Left and right padding are kept and top and bottom are replaced, so repeated
                // passes set the padding again instead of adding to it.
                webView.setPadding(
                    webView.getPaddingLeft(),
                    paddingTop,
                    webView.getPaddingRight(),
                    paddingBottom
                );
                
                System.out.println("INSETS_DEBUG: Applied padding to WebView - " +
                        "Top: " + paddingTop + "px, " +
                        "Bottom: " + paddingBottom + "px");
                View engineView = null;
                if (appView.getEngine() != null && appView.getEngine().getView() != null) {
                    engineView = appView.getEngine().getView();
                    engineView.setPadding(
                        engineView.getPaddingLeft(),
                        paddingTop,
                        engineView.getPaddingRight(),
                        paddingBottom
                    );
                    System.out.println("INSETS_DEBUG: Applied padding to Engine View - " +
                            "Top: " + paddingTop + "px, " +
                            "Bottom: " + paddingBottom + "px");
                    
                    // Each direct child of the engine view gets the same padding. Children whose
                    // class name contains WebView also receive the CSS, and nested groups are
                    // padded recursively. A failure on one child is logged and the loop goes on to
                    // the next.
                    if (engineView instanceof ViewGroup) {
                        ViewGroup engineViewGroup = (ViewGroup) engineView;
                        int childCount = engineViewGroup.getChildCount();
                        System.out.println("INSETS_DEBUG: Engine view has " + childCount + " children");
                        
                        for (int i = 0; i < childCount; i++) {
                            View child = engineViewGroup.getChildAt(i);
                            System.out.println("INSETS_DEBUG: Child " + i + " class: " + child.getClass().getName());
                            child.setPadding(
                                child.getPaddingLeft(),
                                paddingTop,
                                child.getPaddingRight(),
                                paddingBottom
                            );
                            System.out.println("INSETS_DEBUG: Applied padding to child " + i);
                            if (child.getClass().getName().contains("WebView")) {
                                try {
                                    injectPaddingCSS(child, paddingTop, paddingBottom);
                                    System.out.println("INSETS_DEBUG: Injected CSS padding to WebView child");
                                } catch (Exception e) {
                                    System.out.println("INSETS_DEBUG: Error injecting CSS to WebView: " + e.getMessage());
                                }
                            }
                            if (child instanceof ViewGroup) {
                                try {
                                    applyPaddingToAllChildren((ViewGroup) child, paddingTop, paddingBottom);
                                } catch (Exception e) {
                                    System.out.println("INSETS_DEBUG: Error applying padding to children: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
                
                // Margins are applied only when the parent's layout params support them. They are
                // assigned rather than added, and they stack on top of the padding set above.
                ViewGroup.LayoutParams params = webView.getLayoutParams();
                
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = 
                            (ViewGroup.MarginLayoutParams) params;
                    marginParams.topMargin = paddingTop;
                    marginParams.bottomMargin = paddingBottom;
                    webView.setLayoutParams(marginParams);
                    
                    System.out.println("INSETS_DEBUG: Applied margins to WebView - " +
                            "Top: " + paddingTop + "px, " +
                            "Bottom: " + paddingBottom + "px");
                }
                
                // injectPaddingCSS acts only when the view's class name contains WebView, so a
                // Cordova view of another class gets no injected CSS.
                injectPaddingCSS(webView, paddingTop, paddingBottom);
            }
            // android.R.id.content is the activity's content root. Padding here adds to the
            // padding and margins already given to the views inside it.
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.setPadding(
                    contentView.getPaddingLeft(),
                    paddingTop,
                    contentView.getPaddingRight(),
                    paddingBottom
                );
                System.out.println("INSETS_DEBUG: Applied padding to root content view - " +
                        "Top: " + paddingTop + "px, " +
                        "Bottom: " + paddingBottom + "px");
                try {
                    // The cast requires the content root to be a FrameLayout. Any exception in
                    // this block is caught and skips the indicators, but the root padding set
                    // above stays.
                    FrameLayout contentViewGroup = (FrameLayout) contentView;
                    int childCount = contentViewGroup.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = contentViewGroup.getChildAt(i);
                        // Removes indicators left by earlier passes, so each pass leaves exactly
                        // one of each. Decrementing i and childCount keeps the index on the child
                        // that shifts into the freed slot. Example: for [A, indicator, B], removal
                        // at i=1 sets i back to 0, and the loop's increment then lands on B at
                        // index 1.
                        if (child.getTag() != null && 
                            ("padding_indicator_bottom".equals(child.getTag()) || 
                             "padding_indicator_top".equals(child.getTag()))) {
                            contentViewGroup.removeView(child);
                            i--;
                            childCount--;
                        }
                    }
                    // The bottom indicator is a blank, non-clickable, non-focusable view as tall
                    // as the bottom padding, pinned to the bottom by gravity and hidden from
                    // accessibility services.
                    View bottomIndicator = new View(this);
                    bottomIndicator.setTag("padding_indicator_bottom");
                    bottomIndicator.setClickable(false);
                    bottomIndicator.setFocusable(false);
                    bottomIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    
                    FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, paddingBottom);
                    bottomLayoutParams.gravity = Gravity.BOTTOM;
                    contentViewGroup.addView(bottomIndicator, bottomLayoutParams);
                    System.out.println("INSETS_DEBUG: Added non-interactive padding indicator view at the bottom");
                    View topIndicator = new View(this);
                    topIndicator.setTag("padding_indicator_top");
                    topIndicator.setClickable(false);
                    topIndicator.setFocusable(false);
                    topIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // The top indicator mirrors the bottom one using paddingTop; when the status
                    // bar height is 0 it has zero height.
                    FrameLayout.LayoutParams topLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, paddingTop);
                    topLayoutParams.gravity = Gravity.TOP;
                    contentViewGroup.addView(topIndicator, topLayoutParams);
                    System.out.println("INSETS_DEBUG: Added non-interactive padding indicator view at the top");
                } catch (Exception e) {
                    System.out.println("INSETS_DEBUG: Error adding indicator views: " + e.getMessage());
                }
            }
            // The success flag is set only when the whole pass reaches this point; an exception
            // outside the inner try blocks resets it to false below.
            mInsetsApplied = true;
            System.out.println("INSETS_DEBUG: Successfully applied insets");
        } catch (Exception e) {
            System.out.println("INSETS_DEBUG: Error applying view insets: " + e.getMessage());
            e.printStackTrace();
            mInsetsApplied = false;
        } finally {
            // The finally block releases the guard on both success and failure.
            mApplyingInsets = false;
        }
    }

    /**
     * Runs three scripts in the page. One appends a style forcing body padding with !important,
     * and two append fixed-position divs of the padding heights at the top and bottom with
     * pointer-events none, so taps pass through them. Each call appends new elements and leaves
     * those from earlier calls in the document.
     */
    private void injectPaddingCSS(View webView, int paddingTop, int paddingBottom) {
        // Restrict CSS injection to API 35 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            System.out.println("INSETS_DEBUG: Skipping CSS injection on API level " + Build.VERSION.SDK_INT);
            return;
        }
        try {
            // The class-name check comes before the cast to android.webkit.WebView; an exception
            // from the cast or from evaluateJavascript is caught and logged below.
            if (webView.getClass().getName().contains("WebView")) {
                android.webkit.WebView wv = (android.webkit.WebView) webView;
                String css = "body { padding-top: " + paddingTop + "px !important; " +
                             "padding-bottom: " + paddingBottom + "px !important; }";
                // A leading javascript: inside evaluateJavascript parses as a JavaScript statement
                // label, so the wrapped function runs as an ordinary expression.
                wv.evaluateJavascript(
                    "javascript:(function() {" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = '" + css + "';" +
                    "document.head.appendChild(style);" +
                    "console.log('Injected padding CSS');" +
                    "})()", 
                    null
                );
                
                System.out.println("INSETS_DEBUG: Injected CSS to add padding to HTML content " +
                        "(top: " + paddingTop + "px, bottom: " + paddingBottom + "px)");
                // zIndex 9999 stacks the spacer above page elements with lower z-index values,
                // while pointerEvents none keeps it from taking input.
                String topSpacerJs = "javascript:(function() {" +
                                    "var topSpacer = document.createElement('div');" +
                                    "topSpacer.style.height = '" + paddingTop + "px';" +
                                    "topSpacer.style.width = '100%';" +
                                    "topSpacer.style.position = 'fixed';" +
                                    "topSpacer.style.top = '0';" +
                                    "topSpacer.style.left = '0';" +
                                    "topSpacer.style.zIndex = '9999';" +
                                    "topSpacer.style.pointerEvents = 'none';" +
                                    "document.body.appendChild(topSpacer);" +
                                    "console.log('Added non-blocking top spacer div');" +
                                    "})()";
                
                wv.evaluateJavascript(topSpacerJs, null);
                System.out.println("INSETS_DEBUG: Added non-blocking top spacer div to HTML content");
                String bottomSpacerJs = "javascript:(function() {" +
                                       "var bottomSpacer = document.createElement('div');" +
                                       "bottomSpacer.style.height = '" + paddingBottom + "px';" +
                                       "bottomSpacer.style.width = '100%';" +
                                       "bottomSpacer.style.position = 'fixed';" +
                                       "bottomSpacer.style.bottom = '0';" +
                                       "bottomSpacer.style.left = '0';" +
                                       "bottomSpacer.style.zIndex = '9999';" +
                                       "bottomSpacer.style.pointerEvents = 'none';" +
                                       "document.body.appendChild(bottomSpacer);" +
                                       "console.log('Added non-blocking bottom spacer div');" +
                                       "})()";
                
                wv.evaluateJavascript(bottomSpacerJs, null);
                System.out.println("INSETS_DEBUG: Added non-blocking bottom spacer div to HTML content");
            }
        } catch (Exception e) {
            System.out.println("INSETS_DEBUG: Error injecting CSS: " + e.getMessage());
        }
    }

    /**
     * Depth-first walk that sets top and bottom padding on every descendant and keeps their left
     * and right padding; recursion depth equals the depth of the view tree.
     */
    private void applyPaddingToAllChildren(ViewGroup viewGroup, int paddingTop, int paddingBottom) {
        // Extra guard to not apply padding to children on older APIs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            System.out.println("INSETS_DEBUG: Skipping padding to children on API level " + Build.VERSION.SDK_INT);
            return;
        }
        
        int childCount = viewGroup.getChildCount();
        System.out.println("INSETS_DEBUG: Applying padding to " + childCount + " children in " + viewGroup.getClass().getName());
        
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            child.setPadding(
                child.getPaddingLeft(),
                paddingTop,
                child.getPaddingRight(),
                paddingBottom
            );
            if (child instanceof ViewGroup) {
                applyPaddingToAllChildren((ViewGroup) child, paddingTop, paddingBottom);
            }
        }
    }

    /**
     * The order is base setup, edge-to-edge, a first navigation check, an optional move to the
     * background, permission requests, loading launchUrl, and then two more navigation checks at
     * 1000 and 2000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("EDGE_TO_EDGE_DEBUG: onCreate called");
        super.onCreate(savedInstanceState);
        enableEdgeToEdge();
        updateNavigationModeFromInsets();
        Bundle extras = getIntent().getExtras();
        // When the launching intent carries cdvStartInBackground set to true, the task moves
        // behind other tasks, and loading continues there.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // The notification permission exists only from API 33 (TIRAMISU). Request codes 1 and 2
        // tell the two permission results apart. Only one request may be pending at a time, so a
        // missing camera permission joins the notification request (code 1).
        boolean cameraDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, cameraDenied
                    ? new String[]{POST_NOTIFICATIONS, Manifest.permission.CAMERA} : new String[]{POST_NOTIFICATIONS}, 1);
        } else if (cameraDenied) {
            // Below API 33, or once notifications are granted, the camera permission is requested
            // on its own.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
        // requestPermissions does not block, so the page starts loading before the permission
        // results arrive.
        loadUrl(launchUrl);
        // The mode is sent again 1 s and 2 s later, so a page that defines window.setNavigationBar
        // after the first push still receives a value.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("EDGE_TO_EDGE_DEBUG: Sending navigation mode after loadUrl (1000ms delay)");
                updateNavigationModeFromInsets();
            }
        }, 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("EDGE_TO_EDGE_DEBUG: Sending navigation mode after loadUrl (2000ms delay)");
                updateNavigationModeFromInsets();
            }
        }, 2000);
    }

    /**
     * Each resume schedules one more navigation-mode push 1 s later.
     */
    @Override
    protected void onResume() {
        System.out.println("EDGE_TO_EDGE_DEBUG: onResume called");
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavigationModeFromInsets();
            }
        }, 1000);
    }

    /**
     * Only gaining focus schedules a recheck, 500 ms later; losing focus only logs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        System.out.println("EDGE_TO_EDGE_DEBUG: onWindowFocusChanged called with hasFocus: " + hasFocus);
        System.out.println("EDGE_TO_EDGE_DEBUG: immersiveMode before super.onWindowFocusChanged: " + immersiveMode);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            System.out.println("EDGE_TO_EDGE_DEBUG: Window gained focus, applying settings");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNavigationModeFromInsets();
                }
            }, 500);
        }
    }

    /**
     * Each start schedules a navigation-mode push after 500 ms, in addition to the one that
     * onResume schedules.
     */
    @Override
    protected void onStart() {
        System.out.println("EDGE_TO_EDGE_DEBUG: onStart called");
        super.onStart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavigationModeFromInsets();
            }
        }, 500);
    }

    /**
     * Android calls this only for configuration changes the activity declares that it handles
     * itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("EDGE_TO_EDGE_DEBUG: onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);
        
        // Re-evaluate after configuration change
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavigationModeFromInsets();
            }
        }, 1000);
    }

    /**
     * Static check that returns true when any build string matches one of the listed prefixes or
     * substrings. Because && binds tighter than ||, the brand and the device must both start with
     * generic for that clause. Example: a fingerprint starting with generic returns true on its
     * own.
     */
    public static boolean isRunningOnEmulator() {
    return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
            || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Runs the tests in order and returns true at the first match; null build fields count as no
     * match through the helpers. In the product list, the plain sdk entry matches any product name
     * containing it, including the longer sdk_ entries.
     */
    public boolean isRunningOnEmulatorFull() {
        // Check Build information
        if (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic")) {
            return true;
        }
        
        if (startsWith(Build.FINGERPRINT, "generic") ||
            startsWith(Build.FINGERPRINT, "unknown")) {
            return true;
        }
        
        if (containsAny(Build.HARDWARE, "goldfish", "ranchu")) {
            return true;
        }
        
        if (containsAny(Build.MODEL, 
                "google_sdk", 
                "Emulator", 
                "Android SDK built for x86")) {
            return true;
        }
        
        if (containsIgnoreCase(Build.MANUFACTURER, "Genymotion")) {
            return true;
        }
        
        if (containsAny(Build.PRODUCT,
                "sdk_google", 
                "google_sdk", 
                "sdk", 
                "sdk_x86", 
                "sdk_gphone64_arm64", 
                "vbox86p", 
                "simulator")) {
            return true;
        }
        
        // A missing or placeholder radio version also indicates an emulator
        String radioVersion = Build.getRadioVersion();
        if (radioVersion == null || 
            radioVersion.isEmpty() || 
            radioVersion.equalsIgnoreCase("unknown") || 
            radioVersion.equals("1.0.0.0")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Null-tolerant prefix test: a null string gives false.
     */
    private boolean startsWith(String str, String prefix) {
        return str != null && str.startsWith(prefix);
    }
    
    /**
     * Returns true at the first substring found, and false for a null string or when none match.
     */
    private boolean containsAny(String str, String... substrings) {
        if (str == null) return false;
        
        for (String substring : substrings) {
            if (str.contains(substring)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Case-insensitive match done by lowercasing both strings with the default locale; a null on
     * either side gives false.
     */
    private boolean containsIgnoreCase(String str, String substring) {
        return str != null && substring != null && 
               str.toLowerCase().contains(substring.toLowerCase());
    }

    /**
     * Sets LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION and makes both bars transparent. On API 30 and
     * up it also calls setDecorFitsSystemWindows(false) through reflection. Finally it schedules
     * another navigation check after 500 ms.
     */
    private void enableEdgeToEdge() {
        // Always enable edge-to-edge for all API levels to handle bottom padding
        Window window = getWindow();
        View decorView = window.getDecorView();
        int uiVisibility = decorView.getSystemUiVisibility();
        // OR keeps the visibility bits already set on the decor.
        uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiVisibility);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The method is looked up on the window's runtime class; if the lookup or the
                // invoke fails, only the visibility flags and bar colors remain in effect.
                java.lang.reflect.Method setDecorFitsSystemWindows = 
                        window.getClass().getMethod("setDecorFitsSystemWindows", boolean.class);
                setDecorFitsSystemWindows.invoke(window, false);
            } catch (Exception e) {
                // If method not available, use flags only
                System.out.println("EDGE_TO_EDGE: setDecorFitsSystemWindows not available, using flags only");
            }
        }
        // Add a delayed call to ensure it's applied after layout
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyBottomPaddingForEdgeToEdge();
            }
        }, 500);
    }

    private void applyBottomPaddingForEdgeToEdge() {
        // Native JS injection disabled - using web-side solution only
        System.out.println("EDGE_TO_EDGE_DEBUG: Native JS injection disabled. Using web-side solution.");
        // Its only effect is one more navigation-mode push to the page.
        updateNavigationModeFromInsets();
    }
}
