package io.openim.flutter_openim_sdk.util;

import android.util.Log;

import java.util.regex.Pattern;

import open_im_sdk.Open_im_sdk;

/** Diagnostics with brand names sanitized; detail output is gated by the SDK's diagnostic logging window. */
public final class DiagnosticLog {
    private static final Pattern BRAND = Pattern.compile("open[-_]?im", Pattern.CASE_INSENSITIVE);

    private DiagnosticLog() {}

    public static String clean(String message) {
        // A null message becomes empty text. Each case-insensitive match, with or without a hyphen
        // or underscore in the middle, is replaced.
        return BRAND.matcher(message == null ? "" : message).replaceAll("chat");
    }

    public static void detail(String tag, String message) {
        // Output appears only while the SDK reports a positive seconds value. Zero or negative
        // suppresses it.
        if (Open_im_sdk.getDiagnosticLoggingSeconds() > 0) {
            Log.i(tag, clean(message));
        }
    }

    public static void error(String message) {
        Log.e("ChatSDK", clean(message));
    }
}
