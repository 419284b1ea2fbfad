package com.amap.location.support.db;

/**
 * Hands out the helper of a named database.
 */
public interface IDbManager {
    IDbHelper getDbHelper(String dbName, int version);
}
