/*
 * Reads request parameters from another bundle by calling no-argument static methods by
 * reflection, naming the target class only as a string. Each getter catches any Exception and
 * turns a failed or null result into a fallback: null for session and spm, "amap7a" for the AOS
 * channel, and an empty string for the rest; any other result is converted with String.valueOf.
 */
package com.amap.location.fusion.netparam;

import com.amap.location.support.util.ReflectUtils;

public abstract class NetworkParams {

    /**
     * Returns null, not an empty string, when the call fails or yields null, so callers must
     * handle null here and in getSpm.
     */
    public static String getSession() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getSession");
        }
        catch (Exception e) {
        }
        return object == null ? null : String.valueOf(object);
    }

    public static String getSpm() {
        Object object = null;
        try {
           object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getSpm");
        }
        catch (Exception e) {
        }
        return object == null ? null : String.valueOf(object);
    }

    /**
     * Unlike the others, it reflects on a different class and falls back to "amap7a" both when the
     * call throws and when it returns null.
     */
    public static String getAosChannel() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.autonavi.server.aos.serverkey", "getAosChannel");
        }
        catch (Exception e) {
            return "amap7a";
        }
        return object == null ? "amap7a" : String.valueOf(object);
    }

    /**
     * Failures and null results both become "", so callers cannot tell a missing value from an
     * empty one; the getters below follow the same pattern.
     */
    public static String getDip() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getDip");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    public static String getDiv() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getDiv");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    public static String getDibv() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getDibv");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);

    }

    public static String getDic() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getDic");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    public static String getMac() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getMac");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    public static String getIsn() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getIsn");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    public static String getCifa() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getCifa");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    /**
     * The reflected method is getTaobaoID, spelled differently from this getter's name.
     */
    public static String getTaobaoId() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getTaobaoID");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }

    /**
     * Same empty-string fallback as the other NetworkParam getters.
     */
    public static String getAdiu() {
        Object object = null;
        try {
            object = ReflectUtils.invokeVoidParameterStaticMethod("com.amap.bundle.network.request.param.NetworkParam", "getAdiu");
        }
        catch (Exception exception) {
        }
        return object == null ? "" : String.valueOf(object);
    }
}
