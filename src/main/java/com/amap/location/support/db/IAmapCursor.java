package com.amap.location.support.db;

/**
 * The part of a database cursor the library reads.
 */
public interface IAmapCursor {
    boolean moveToFirst();

    boolean moveToNext();

    boolean isAfterLast();

    int getCount();

    int getColumnIndex(String columnName);

    int getInt(int columnIndex);

    long getLong(int columnIndex);

    String getString(int columnIndex);

    byte[] getBlob(int columnIndex);

    void close();
}
