package com.amap.location.support.icecream;

import com.amap.location.support.log.ALLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import dalvik.system.DexClassLoader;

/**
 * Loads plugin files (dex, jar or apk holding classes.dex).
 */
public abstract class IcecreamUtils {
    private static final String TAG = "IcecreamUtils";

    /**
     * Returns the plugin's main class, or null when the file is missing, its MD5 differs, or it
     * can't be loaded. Errors of the class loader itself are thrown.
     */
    public static Class<?> loadIceCreamMainClass(IcecreamInfo info) throws Exception {
        File file = new File(info.path);
        if (info.mainClass.isEmpty() || !file.isFile()) {
            ALLog.w(TAG, "no plugin file:" + info.path);
            return null;
        }
        if (!info.md5.isEmpty() && !info.md5.equalsIgnoreCase(md5(file))) {
            ALLog.w(TAG, "md5 mismatch:" + info.name);
            return null;
        }
        ClassLoader loader = new DexClassLoader(file.getPath(), null, null, IcecreamUtils.class.getClassLoader());
        return loader.loadClass(info.mainClass);
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
