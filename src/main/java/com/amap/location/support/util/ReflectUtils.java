package com.amap.location.support.util;

/**
 * Reaches host classes that may be absent from the build.
 */
public abstract class ReflectUtils {
    /**
     * Calls a public static method without parameters. Throws when the class or method is missing
     * or the call fails.
     */
    public static Object invokeVoidParameterStaticMethod(String className, String methodName) throws Exception {
        return Class.forName(className).getMethod(methodName).invoke(null);
    }
}
