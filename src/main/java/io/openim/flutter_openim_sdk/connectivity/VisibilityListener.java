/*
 * Tracks whether any activity of the app is started, through application lifecycle callbacks, and
 * sends the resulting background flag to the native SDK. Started or resumed activities mark the
 * app foreground. Stopping the last started activity, outside a configuration change, marks it
 * background. Only one request is in flight at a time, and a value already acknowledged is not
 * resent. When a request completes, the result is handled on the main thread, where the latest
 * state is rechecked so a change made mid-request still gets sent.
 */
package io.openim.flutter_openim_sdk.connectivity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.Log;
import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import open_im_sdk.Open_im_sdk;

import open_im_sdk_callback.Base;

/** 跟踪前后台可见性，并将变化上报给底层 SDK。 */
public class VisibilityListener implements Application.ActivityLifecycleCallbacks {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Compared by reference, not equals; empty means no activity is currently started.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private Application application;
    private boolean background = true;
    /**
     * True while a request is in flight; blocks overlapping reports.
     */
    private boolean pending;
    /**
     * Last value the SDK acknowledged; null means none yet, so the next report always sends.
     */
    private Boolean reported;

    public boolean isBackground() {
        return background;
    }

    /**
     * Forces a resend of the current state even if it matches what was acknowledged.
     */
    public void resetReport() {
        reported = null;
        report();
    }

    public void registerApplication(Application app) {
        if (this.application != null) return;
        this.application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /** 尚未注册时，通过 activity 取得 application 并注册生命周期回调。 */
    public void register(Activity activity) {
        if (activity == null || application != null) return;
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregisterReceiver(Activity activity) {
        if (application != null)
            application.unregisterActivityLifecycleCallbacks(this);
        application = null;
        started.clear();
        reported = null;
    }

    private void report() {
        // Nothing is sent before registration, during an in-flight request, or before the runtime
        // is initialized.
        if (application == null || pending || !NativeIMRuntime.get().isInitialized()) return;
        if (reported != null && reported == background) return;

        pending = true;
        // Captured so completion can compare what was sent against the state at that moment.
        final boolean sending = background;
        Open_im_sdk.setAppBackgroundStatus(new Base() {
            @Override
            public void onSuccess(String data) {
                finish(null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                finish(errCode);
            }

            private void finish(Integer errCode) {
                // The SDK may call back on another thread; posting keeps these fields on the main
                // thread alongside the lifecycle callbacks.
                main.post(() -> {
                    pending = false;
                    if (errCode == null) {
                        reported = sending;
                    } else {
                        Log.w("VisibilityListener", "background report failed code=" + errCode);
                    }
                    // Example: true is being sent when an activity starts and background becomes
                    // false; on completion sending differs, so false is sent next. After an error
                    // with unchanged state, nothing is retried here.
                    if (sending != background) report();
                });
            }
        }, String.valueOf(System.currentTimeMillis()), sending);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
        background = false;
        report();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        started.add(activity);
        background = false;
        report();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        // During rotation the activity stops and is recreated, so this is not treated as going to
        // background.
        if (started.isEmpty() && !activity.isChangingConfigurations()) {
            background = true;
            report();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
