/*
 * Copies collector settings from a JSON object into a CollectorConfig and into static fields of
 * other classes, and does nothing if either argument is null. Most keys fall back to the current
 * value when absent or not convertible, so a partial JSON changes only the keys it carries.
 */
package com.amap.location.a;

import com.amap.location.a.c.a;
import com.amap.location.a.g.b.c;

import org.json.JSONObject;

public abstract class CollectorConfigParser {
    public static void parse(JSONObject json, CollectorConfig config) {
        if (json != null && config != null) {
            boolean clsFlag = json.optBoolean("cls", config.b().d());
            // Each group setter runs only when the parsed value differs from the current one.
            if (clsFlag != config.b().d()) {
                config.b().a(clsFlag);
            }
            boolean ctsFlag = json.optBoolean("cts", config.c().b());
            if (ctsFlag != config.c().b()) {
                config.c().a(ctsFlag);
            }
            // Read as an integer, so 1 is true and any other number is false; 2 turns the flag
            // off.
            boolean cnwussFlag = optIntFlag(json, "cnwuss", config.d().a());
            if (cnwussFlag != config.d().a()) {
                config.d().b(cnwussFlag);
            }
            boolean cfupFlag = json.optBoolean("cfup", config.b().f());
            if (cfupFlag != config.b().f()) {
                config.b().b(cfupFlag);
            }
            // These two reset to an empty string and 0 when their keys are missing.
            c.setPeakTime(json.optString("peaktime", ""));
            c.setDuration(json.optInt("drt", 0));
            a.minTime = json.optLong("fcmt", a.minTime);
            a.minDistance = json.optInt("fcmd", a.minDistance);
            a.wifiSpeedLimit = json.optInt("wifispeed", a.wifiSpeedLimit);
            a.filterCell = json.optBoolean("filtercell", a.filterCell);
            a.filterCollection = json.optBoolean("filtercoll", a.filterCollection);
            com.amap.location.a.b.c.minTime = json.optLong("tcmt", com.amap.location.a.b.c.minTime);
            com.amap.location.a.b.c.minDistance = json.optInt("tcmd", com.amap.location.a.b.c.minDistance);
        }
    }

    // Integer flag where 1 means true.
    public static boolean optIntFlag(JSONObject json, String key, boolean defaultValue) {
        return json.optInt(key, defaultValue ? 1 : 0) == 1;
    }
}
