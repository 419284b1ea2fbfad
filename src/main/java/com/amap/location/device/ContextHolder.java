/*
 * Holds one process-wide application context that the app-info, device-info and database helpers
 * read, so setContext must run before them; a null argument leaves the stored context unchanged.
 */
package com.amap.location.device;

import android.content.Context;

public abstract class ContextHolder {
    public static volatile Context context;

    public static void setContext(Context appContext) {
        if (appContext != null) {
            ContextHolder.context = appContext.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }
}
