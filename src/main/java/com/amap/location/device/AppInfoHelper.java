/*
 * Reads the host app's version name, version code and label from the package manager and caches
 * them in a shared three-slot array that every call returns. After one load without an exception,
 * later calls skip the package manager.
 */
package com.amap.location.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;

import com.amap.location.support.log.ALLog;

public abstract class AppInfoHelper {
    public static volatile boolean loaded = false;

    /**
     * Slots are versionName, versionCode as a decimal string, and app label; they stay empty
     * strings until a load fills them.
     */
    public static String[] appInfo = {"", "", ""};

    public static String[] loadAppInfo() {
        if (loaded) {
            return appInfo;
        }

        Context context = ContextHolder.getContext();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // 获取versionName、versionCode
            appInfo[0] = pInfo.versionName;
            appInfo[1] = String.valueOf(pInfo.versionCode);

            // 获取appName
            PackageItemInfo applicationInfo = pInfo.applicationInfo;
            if (applicationInfo != null) {
                CharSequence charSequence = applicationInfo.loadLabel(context.getPackageManager());
                if (null != charSequence) {
                    appInfo[2] = charSequence.toString();
                }
            }
            // Reached only when nothing above threw; on failure, such as a null context, the slots
            // filled so far are returned and the next call tries again.
            loaded = true;
        } catch (Exception e) {
            ALLog.d(e);
        }
        return appInfo;
    }
}
