package com.amap.location.support.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps stored ids out of plain sight: encode turns text into Base64 and decode turns it back.
 * decode(null) throws, so callers fall back to their default.
 */
public abstract class SecurityUtils {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
