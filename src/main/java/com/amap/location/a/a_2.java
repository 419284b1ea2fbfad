package com.amap.location.a;

import com.amap.location.a.c.a;
import com.amap.location.a.g.b.c;

import org.json.JSONObject;

public abstract class a_2 {
    /**
     * Applies a JSON config. Null arguments do nothing, and missing keys keep current values.
     */
    public static void a(JSONObject json, b_2 config) {
        if (json != null && config != null) {
            // Setters are called only when the value actually changes.
            boolean clsFlag = json.optBoolean("cls", config.b().d());
            if (clsFlag != config.b().d()) {
                config.b().a(clsFlag);
            }
            boolean ctsFlag = json.optBoolean("cts", config.c().b());
            if (ctsFlag != config.c().b()) {
                config.c().a(ctsFlag);
            }
            boolean cnwussFlag = a(json, "cnwuss", config.d().a());
            if (cnwussFlag != config.d().a()) {
                config.d().b(cnwussFlag);
            }
            boolean cfupFlag = json.optBoolean("cfup", config.b().f());
            if (cfupFlag != config.b().f()) {
                config.b().b(cfupFlag);
            }
            // Unlike the other keys, a missing peaktime or drt resets to an empty string or 0.
            c.a(json.optString("peaktime", ""));
            c.b(json.optInt("drt", 0));
            a.a = json.optLong("fcmt", a.a);
            a.b = json.optInt("fcmd", a.b);
            a.c = json.optInt("wifispeed", a.c);
            a.d = json.optBoolean("filtercell", a.d);
            a.e = json.optBoolean("filtercoll", a.e);
            com.amap.location.a.b.c.a = json.optLong("tcmt", com.amap.location.a.b.c.a);
            com.amap.location.a.b.c.b_3 = json.optInt("tcmd", com.amap.location.a.b.c.b_3);
        }
    }

    // Integer flag where 1 means true.
    public static boolean a(JSONObject json, String key, boolean defaultValue) {
        return json.optInt(key, defaultValue ? 1 : 0) == 1;
    }
}
