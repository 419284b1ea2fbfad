package com.amap.location.support.db;

/**
 * The table named by a call doesn't exist. The table is null for calls that name no table.
 */
public class TableNotExistException extends Exception {
    public TableNotExistException(String table) {
        super("no such table: " + table);
    }
}
