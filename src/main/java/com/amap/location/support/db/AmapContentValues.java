package com.amap.location.support.db;

import java.util.HashMap;

/**
 * Column values of one row, keyed by column name. The map is handed to the platform's own
 * values type as it is, so it must stay a HashMap.
 */
public class AmapContentValues {
    public HashMap mValues = new HashMap();
}
