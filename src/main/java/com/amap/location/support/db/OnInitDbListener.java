package com.amap.location.support.db;

/**
 * Builds or migrates the schema while the database is opened, through the helper's own calls.
 */
public interface OnInitDbListener {
    void onCreate();

    void onUpgrade(int oldVersion, int newVersion);

    void onDowngrade(int oldVersion, int newVersion);
}
