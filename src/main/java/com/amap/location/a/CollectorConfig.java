/*
 * Holds collector settings as one outer flag plus three nested groups, and each value is read or
 * written through short getter and setter methods. The outer object owns one instance of each
 * group. Group a also keeps static values (a URL, an int, a map, a double and a four-entry int
 * array), which every instance shares. CollectorConfigParser fills these groups from JSON.
 */
package com.amap.location.a;

import com.amap.location.support.log.ALLog;

import java.util.Map;

public class CollectorConfig {
    public static boolean a;
    public static boolean b = true;
    public boolean c = false;
    public final a d = new a();
    public final b e = new b();
    public final c f = new c();

    public boolean a() {
        return c;
    }

    public a b() {
        return d;
    }

    public b c() {
        return e;
    }

    public c d() {
        return f;
    }

    public void a(boolean value) {
        c = value;
    }

    public static class a {
        public static String a = "https://aloc-gnss-eph.amap.com/collect-hot-grid";
        public static int b = 168;
        public static boolean i;
        public static Map j;
        public static double l;
        /**
         * Updated in place by a(String[]), and b() returns this same array rather than a copy.
         */
        public static int[] k = {25, 25, 10, 20};
        public boolean c = true;
        public boolean d = true;
        public boolean e = true;
        public boolean f = true;
        public int g = 20000;
        public boolean h = true;

        public static Map a() {
            return j;
        }

        public static int[] b() {
            return k;
        }

        public static double c() {
            return l;
        }

        public static int h() {
            return b;
        }

        public static String i() {
            return a;
        }

        public static boolean j() {
            return i;
        }

        public boolean d() {
            return c;
        }

        public boolean e() {
            return d;
        }

        public boolean f() {
            return f;
        }

        public int g() {
            return g;
        }

        public static void a(Map value) {
            j = value;
        }

        public static void c(boolean value) {
            i = value;
        }

        public void b(boolean f) {
            this.f = f;
        }

        // Zero entries keep the current value.
        public static void a(String[] values) {
            // Arrays shorter than four are ignored, and entries past index 3 are never read. A
            // non-numeric entry makes Integer.parseInt throw after the earlier entries are already
            // stored. For example, {"30","0","x","5"} sets k[0] to 30, keeps k[1], then throws at
            // index 2.
            if (values != null && values.length >= 4) {
                for (int index = 0; index < 4; index++) {
                    int parsed = Integer.parseInt(values[index]);
                    if (parsed != 0) {
                        k[index] = parsed;
                    }
                }
            }
        }

        public static void a(double value) {
            l = value;
        }

        public void a(boolean value) {
            c = value;
        }

        public static void a(int value) {
            b = value;
        }

        public static void a(String value) {
            a = value;
        }
    }

    public static class b {
        public boolean b = false;
        /**
         * Starts at -1 until a(String) parses a value. It is volatile so other threads see the
         * write.
         */
        public volatile byte a = -1;
        public boolean c = false;

        public byte a() {
            return a;
        }

        public boolean b() {
            return b;
        }

        public boolean c() {
            return c;
        }

        public void a(String value) {
            // Null or empty input keeps the current value. Non-numeric text, or a number outside
            // -128..127 such as "200", is logged and also leaves the value unchanged.
            if (value != null && !value.equals("")) {
                try {
                    a = Byte.parseByte(value);
                } catch (Exception e) {
                    ALLog.e("colconfig", e);
                }
            }
        }

        public void a(boolean value) {
            b = value;
        }
    }

    public static class c {
        public boolean a = true;
        public boolean b = false;
        public int c = 10485760;
        public int d = 307200;
        public int e = 5;
        public boolean f = false;

        public void a(boolean value) {
            a = value;
        }

        public void b(boolean value) {
            b = value;
        }

        public int c() {
            return d;
        }

        public int d() {
            return e;
        }

        public boolean e() {
            return f;
        }

        public boolean a() {
            return b;
        }

        public int b() {
            return c;
        }
    }
}
