package com.amap.location.support.icecream;

import org.json.JSONObject;

/**
 * One plugin of the cloud list: its name, version ("t"), the local file that holds it, the file's
 * MD5 (empty means unchecked) and the class to start.
 */
public class IcecreamInfo {
    public String name;
    public String version;
    public String path;
    public String md5;
    public String mainClass;

    public static IcecreamInfo buildIcecream(JSONObject entry) {
        IcecreamInfo info = new IcecreamInfo();
        info.name = entry.optString("name", "");
        info.version = entry.optString("t", "");
        info.path = entry.optString("path", "");
        info.md5 = entry.optString("md5", "");
        info.mainClass = entry.optString("main", "");
        return info;
    }
}
