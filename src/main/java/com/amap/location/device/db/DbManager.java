/*
 * Hands out one LocationDbHelper per database name from a static cache shared by every DbManager.
 */
package com.amap.location.device.db;

import com.amap.location.support.db.IDbHelper;
import com.amap.location.support.db.IDbManager;

import java.util.HashMap;
import java.util.Map;

public class DbManager implements IDbManager{
    public static Map helpers = new HashMap();
    @Override
    public IDbHelper getDbHelper(String dbName, int version) {
        IDbHelper helper;
        // The version counts only on first creation: after getDbHelper("a", 1), getDbHelper("a",
        // 2) returns the same version-1 helper.
        if (helpers.containsKey(dbName)) {
            helper = (IDbHelper) helpers.get(dbName);
        } else {
            helper = new LocationDbHelper(dbName,version);
            helpers.put(dbName, helper);
        }
        return helper;
    }
}
