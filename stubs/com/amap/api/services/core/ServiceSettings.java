// Stand-in for the AMap search SDK's ServiceSettings (the place-search service can't be had here):
// the privacy consent that every search needs first.
package com.amap.api.services.core;

import android.content.Context;

public final class ServiceSettings {
    private static volatile boolean shown;
    private static volatile boolean contained;
    private static volatile boolean agreed;

    private ServiceSettings() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        contained = isContains;
        shown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        agreed = isAgree;
    }

    /** Whether the privacy policy was shown, covered the service and was agreed to. */
    public static boolean consented() {
        return shown && contained && agreed;
    }
}
