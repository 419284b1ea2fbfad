/*
 * Wraps an Android Cursor behind IAmapCursor so callers never see its exceptions: every method
 * checks that the cursor isn't closed, forwards the call, and on a closed cursor or any exception,
 * a null cursor included, logs a warning and returns a fallback. Fallbacks are null for getBlob
 * and getString, 0 for the numeric getters, getCount and getColumnIndex, and false for the move
 * and position checks, so a closed cursor reads like an empty one.
 */
package com.amap.location.device.db;

import android.database.Cursor;

import com.amap.location.support.db.IAmapCursor;
import com.amap.location.support.log.ALLog;

public class CursorProxy implements IAmapCursor {
    private static final String TAG = "CursorProxy";
    /**
     * Set from LocationDbHelper's query and rawQuery results; callers release it through close()
     * below.
     */
    public Cursor cursor;

    public CursorProxy(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public void close() {
        try {
            // Calling close twice does no harm, because an already closed cursor is skipped.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            if (!cursor.isClosed()) {
                return cursor.getBlob(columnIndex);
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return null;
    }

    @Override
    public int getColumnIndex(String columnName) {
        try {
            if (!cursor.isClosed()) {
                return cursor.getColumnIndex(columnName);
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        // This 0 is also the index of a real first column, while an open cursor's own result, such
        // as -1 for an unknown name, passes through unchanged.
        return 0;
    }

    @Override
    public int getCount() {
        try {
            if (!cursor.isClosed()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return 0;
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            if (!cursor.isClosed()) {
                return cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            if (!cursor.isClosed()) {
                return cursor.getLong(columnIndex);
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        try {
            if (!cursor.isClosed()) {
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return null;
    }

    @Override
    public boolean isAfterLast() {
        try {
            if (!cursor.isClosed()) {
                return cursor.isAfterLast();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return false;
    }

    @Override
    public boolean moveToFirst() {
    	try {
            if (!cursor.isClosed()) {
                return cursor.moveToFirst();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        // A loop driven by moveToFirst and moveToNext ends at once on a closed cursor, since both
        // return false.
        return false;
    }

    @Override
    public boolean moveToNext() {
    	try {
            if (!cursor.isClosed()) {
                return cursor.moveToNext();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return false;
    }
}
