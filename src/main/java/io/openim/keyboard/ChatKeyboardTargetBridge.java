/*
 * Sends the on-screen keyboard's bottom inset to Flutter, in logical pixels, over the
 * "openim/chat_keyboard_target" method channel, on Android 11 and later. The constructor attaches
 * an invisible 1x1 probe view to the window's decor view. The probe's inset listener invokes
 * "target" each time insets are applied. On API 35+ with an older target SDK, a decor animation
 * callback and the listener both subtract the navigation bar height, unless navigation is hidden.
 * dispose removes the probe and that callback and must be called on the same instance.
 */
package io.openim.keyboard;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class ChatKeyboardTargetBridge {
    /**
     * probe and parent are both null exactly when the device is below API 30. dispose relies on
     * this.
     */
    private final View probe;
    private final ViewGroup parent;
    private final boolean normalizeLegacyWindow;

    public ChatKeyboardTargetBridge(Activity activity, BinaryMessenger messenger) {
        // WindowInsets.Type and the animation callback need API 30, so older devices get no
        // channel, probe or callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            probe = null;
            parent = null;
            normalizeLegacyWindow = false;
            return;
        }
        MethodChannel channel = new MethodChannel(messenger, "openim/chat_keyboard_target");
        parent = (ViewGroup) activity.getWindow().getDecorView();
        // On API 35+ with a legacy target SDK, report the IME inset
        // without the navigation bar part.
        normalizeLegacyWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM;
        if (normalizeLegacyWindow) {
            parent.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
                    WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                @Override
                public WindowInsets onProgress(
                        WindowInsets insets,
                        List<WindowInsetsAnimation> running) {
                    // When either hide-navigation flag is set, the IME inset passes through
                    // unchanged.
                    if ((parent.getWindowSystemUiVisibility()
                            & (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != 0) {
                        return insets;
                    }
                    Insets ime = insets.getInsets(WindowInsets.Type.ime());
                    int navigation = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    // Only the IME bottom is reduced. For example, an IME bottom of 900 px with a
                    // 130 px bar becomes 770. max(0, …) keeps a closed keyboard at 0 instead of
                    // -130.
                    return new WindowInsets.Builder(insets)
                            .setInsets(
                                    WindowInsets.Type.ime(),
                                    Insets.of(
                                            ime.left,
                                            ime.top,
                                            ime.right,
                                            Math.max(0, ime.bottom - navigation)))
                            .build();
                }
            });
        }
        probe = new View(activity);
        // The probe is kept out of accessibility, since it only exists to receive insets.
        probe.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        probe.setOnApplyWindowInsetsListener((view, insets) -> {
            double bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            // The legacy normalization above reaches only animation callbacks, so the report
            // removes the navigation part the same way.
            if (normalizeLegacyWindow && (parent.getWindowSystemUiVisibility()
                    & (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
                bottom = Math.max(0, bottom - insets.getInsets(WindowInsets.Type.navigationBars()).bottom);
            }
            // Pixels are divided by density to give logical units, e.g. 770 px at density 2.75 is
            // sent as 280.0.
            float density = view.getResources().getDisplayMetrics().density;
            channel.invokeMethod("target", bottom / density);
            // Returning the insets unchanged leaves inset dispatch to the other views unaffected.
            return insets;
        });
        // Index 0 places the probe before the decor view's other children, with a 1x1 size.
        parent.addView(probe, 0, new FrameLayout.LayoutParams(1, 1));
        // Requesting insets right away makes the first report arrive without waiting for a
        // keyboard change.
        probe.requestApplyInsets();
    }

    public void dispose() {
        // A null probe means the constructor returned early, so there is nothing to undo.
        if (probe != null) {
            probe.setOnApplyWindowInsetsListener(null);
            parent.removeView(probe);
            // The animation callback was installed only when normalizing, so it is cleared only in
            // that case.
            if (normalizeLegacyWindow) {
                parent.setWindowInsetsAnimationCallback(null);
            }
        }
    }
}
