/*
 * Holds a shared thread-safe static list and a static string.
 */
package com.amap.a.a.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class a {
    public static List l = new CopyOnWriteArrayList();
    public static String a = "";
}
