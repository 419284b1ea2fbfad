package com.amap.location.support.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.log.ALLog;
import com.amap.location.type.location.LocationMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * App-state hub of the library. Foreground and background come from the activity lifecycle of the
 * app, counted from the first time the hub is used; listeners whose action mask holds 1 hear each
 * switch. Navigation, map matching, indoor detection and scenes have no source in this app, so
 * those answers stay at their "unknown" values.
 */
public class MessageCenter {

    private static final List<MessageCenterListener> listeners = new ArrayList<MessageCenterListener>();
    private static boolean watching;
    private static int startedActivities;
    private static volatile boolean foreground;

    public static boolean isMainProcess() {
        Context context = ContextHolder.getContext();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        return context.getPackageName().equals(Application.getProcessName());
    }

    public static boolean onDriveNavi() {
        return false;
    }

    /**
     * 0: no scene known.
     */
    public static int getScene() {
        return 0;
    }

    public static boolean onForeground() {
        watchLifecycle();
        return foreground;
    }

    /**
     * A listener already added stays added once, so one event never reaches it twice.
     */
    public static void addStatListener(MessageCenterListener listener) {
        if (listener == null) {
            return;
        }
        watchLifecycle();
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeStatListener(MessageCenterListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static LocationMatch getLastLocationMatch() {
        return null;
    }

    /**
     * Indoor/outdoor state: 0 outdoor, 1 indoor, -1 unknown.
     */
    public static int getIod() {
        return -1;
    }

    /**
     * Confidence of getIod, 0 to 100.
     */
    public static int getIodConfidence() {
        return 0;
    }

    public static AmapLocation getLastLocation() {
        return null;
    }

    public static String getLastLocalSemantic() {
        return null;
    }

    private static void notifyChange(int action) {
        List<MessageCenterListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<MessageCenterListener>(listeners);
        }
        for (MessageCenterListener listener : snapshot) {
            if ((listener.getAction() & action) == action) {
                try {
                    listener.onChange(action);
                } catch (Exception e) {
                    ALLog.d(e);
                }
            }
        }
    }

    private static synchronized void watchLifecycle() {
        if (watching) {
            return;
        }
        Context context = ContextHolder.getContext();
        if (!(context instanceof Application)) {
            return;
        }
        watching = true;
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                if (!foreground) {
                    foreground = true;
                    notifyChange(1);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Activities started before the hub was watching stop without having been
                // counted, hence the floor at 0.
                startedActivities = Math.max(0, startedActivities - 1);
                if (startedActivities == 0 && foreground) {
                    foreground = false;
                    notifyChange(1);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
