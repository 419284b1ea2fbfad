/*
 * Runs SQLite work for one named database behind IDbHelper. initDb stores the listener in the
 * nested SQLiteOpenHelper and opens the writable database; its create, upgrade and downgrade hooks
 * hand the database to the owning helper before calling the listener. Until a database is open,
 * isDatabaseReady turns most methods into no-ops returning -1, null or nothing. Row writes convert
 * AmapContentValues to ContentValues, list inserts build one prepared INSERT from @Column
 * annotations, and reads return CursorProxy. Errors go to handleError, which turns a missing table
 * into TableNotExistException and logs a full disk only once.
 */
package com.amap.location.device.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.db.AmapContentValues;
import com.amap.location.support.db.IAmapCursor;
import com.amap.location.support.db.IDbHelper;
import com.amap.location.support.db.OnInitDbListener;
import com.amap.location.support.db.TableNotExistException;
import com.amap.location.support.db.annotation.Column;
import com.amap.location.support.log.ALLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class LocationDbHelper implements IDbHelper {
    private static final String TAG = "LocationDbHelper";
    /**
     * Built in the constructor from ContextHolder's context, so ContextHolder.setContext must run
     * before this helper is created.
     */
    public OpenHelper openHelper;
    /**
     * Null until initDb succeeds or an open-helper hook assigns it; guarded methods check it
     * through isDatabaseReady.
     */
    public SQLiteDatabase database;
    /**
     * Set on the first SQLiteFullException so later full-disk errors are not logged again; nothing
     * resets it.
     */
    public volatile boolean databaseFullWarned = false;

    public LocationDbHelper(String name, int version) {
        this.openHelper = new OpenHelper(this, name, version);
    }

    /**
     * Relays SQLiteOpenHelper lifecycle hooks to the OnInitDbListener given to initDb.
     */
    public static class OpenHelper extends SQLiteOpenHelper {
        /**
         * Set by initDb just before getWritableDatabase, so it is in place when the hooks below
         * run.
         */
        public OnInitDbListener listener;
        public LocationDbHelper owner;

        public OpenHelper(LocationDbHelper owner, String name, int version) {
            super(ContextHolder.getContext(), name, null, version);
            this.owner = owner;
        }

        public void setListener(OnInitDbListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Assigned here because initDb stores the database only after getWritableDatabase
                // returns, and helper calls the listener makes during this hook would otherwise
                // fail isDatabaseReady. A listener failure is logged, not thrown, so the open
                // still completes.
                owner.setDatabase(db);
                listener.onCreate();
            } catch (Exception e) {
                ALLog.w(TAG, ALLog.getStackTraceString(e));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                owner.setDatabase(db);
                listener.onUpgrade(oldVersion, newVersion);
            } catch (Exception e) {
                ALLog.w(TAG, ALLog.getStackTraceString(e));
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                owner.setDatabase(db);
                listener.onDowngrade(oldVersion,newVersion);
            } catch (Exception e) {
        		ALLog.w(TAG, ALLog.getStackTraceString(e));
        	}
        }
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void beginTransaction() {
        try {
            if (isDatabaseReady()) {
                // Pairs with setTransactionSuccessful and endTransaction; when the database isn't
                // ready, all three are skipped alike.
                database.beginTransaction();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
    }

    @Override
    public void createTable(String sql) {
        try {
            if (isDatabaseReady()) {
                database.execSQL(sql);
            }
        } catch (Exception e) {
            // handleError may throw TableNotExistException, which is dropped here because this
            // method declares no checked exception.
            try {
                handleError(e, null);
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            if (isDatabaseReady()) {
                return database.delete(table, whereClause, whereArgs);
            }
        } catch (Exception e) {
            try {
                handleError(e, table);
            } catch (Exception e1) {
            }
        }
        // -1 covers an unready database and every failure, a missing table included, since
        // handleError's exception is dropped above.
        return -1;
    }

    @Override
    public void dropTable(String table) {
        try {
            if (isDatabaseReady()) {
                // IF EXISTS keeps a missing table from ever reaching handleError.
                database.execSQL("DROP TABLE IF EXISTS " + table);
            }
        } catch (Exception e) {
            try {
                handleError(e, table);
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void endTransaction() {
        try {
            if (isDatabaseReady()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
    }

    @Override
    public void execSQL(String sql) {
        try {
            if (isDatabaseReady()) {
                database.execSQL(sql);
            }
        } catch (Exception e) {
            try {
                // handleError's TableNotExistException is swallowed; the table is null because a
                // raw statement names no single table here.
                handleError(e, null);
            } catch (TableNotExistException e1) {
            }
        }
    }

    @Override
    public long getTotalCount(String table) throws TableNotExistException {
        Cursor cursor = null;
        try {
            if (isDatabaseReady()) {
                // count(*) returns exactly one row, so after moveToFirst column 0 holds the count;
                // a table with 42 rows gives 42.
                cursor = database.rawQuery("select count(*) from " + table, null);
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // Unlike the void writers, this passes TableNotExistException on to the caller; other
            // errors fall through to -1.
            handleError(e, table);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    @Override
    public void initDb(OnInitDbListener listener) {
        try {
            openHelper.setListener(listener);
            // Opening runs onCreate, onUpgrade or onDowngrade as needed, which assign database
            // themselves; this assignment also covers a plain open. If opening fails, database
            // keeps its previous value and guarded calls are skipped.
            database = openHelper.getWritableDatabase();
        } catch (Exception e) {
            ALLog.w(TAG, "数据库打开失败", e);
        }
    }

    @Override
    public long insert(String table, AmapContentValues values) throws TableNotExistException {
        try {
            if (isDatabaseReady()) {
                // SQLiteDatabase.insert already returns -1 on its own failures, the same value as
                // the unready case below.
                return database.insert(table, null, toContentValues(values));
            }
        } catch (Exception e) {
            handleError(e, table);
        }
        return -1;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, AmapContentValues values, int conflictAlgorithm) throws TableNotExistException {
        try {
            if (isDatabaseReady()) {
                return database.insertWithOnConflict(table, nullColumnHack, toContentValues(values), conflictAlgorithm);
            }
        } catch (Exception e) {
            handleError(e, table);
        }
        return -1;
    }

    @Override
    public IAmapCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) throws TableNotExistException {
        try {
            if (isDatabaseReady()) {
                Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
                // The caller receives the cursor through the proxy and must close it there.
                return new CursorProxy(cursor);
            }
        } catch (Exception e) {
            handleError(e, table);
        }
        return null;
    }

    @Override
    public IAmapCursor rawQuery(String table, String sql, String[] selectionArgs) throws TableNotExistException {
        try {
            if (isDatabaseReady()) {
                // The table is used only to name a missing table in the exception; the SQL itself
                // chooses what is read.
                Cursor cursor = database.rawQuery(sql, selectionArgs);
                return new CursorProxy(cursor);
            }
        } catch (Exception e) {
            handleError(e, table);
        }
        return null;
    }

    @Override
    public void setTransactionSuccessful() {
        try {
            if (isDatabaseReady()) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
    }

    @Override
    public int update(String table, AmapContentValues values, String whereClause, String[] whereArgs) throws TableNotExistException {
        try {
            if (isDatabaseReady()) {
                // Returns the number of rows changed, or -1 when the database isn't ready or a
                // non-table error occurs.
                return database.update(table, toContentValues(values), whereClause, whereArgs);
            }
        } catch (Exception e) {
            handleError(e, table);
        }
        return -1;
    }

    public final void bindObject(SQLiteStatement stmt, Object object) {
        if (object == null) return;
        try {
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                int idx = field.getAnnotation(Column.class).index();
                Object fieldValue = field.get(object);
                // Dispatches on the declared type name; a field of any type not listed here is not
                // bound.
                switch (field.getType().getSimpleName()) {
                    case "boolean":
                    case "Boolean":
                        // Booleans are stored as 1 or 0; a null boxed value throws and that object
                        // is skipped.
                        stmt.bindLong(idx, ((Boolean) fieldValue) ? 1 : 0);
                        break;
                    case "byte":
                    case "Byte":
                    case "short":
                    case "Short":
                    case "int":
                    case "Integer":
                    case "long":
                    case "Long":
                        // toString then parseLong widens every integral type to long, so a short 7
                        // becomes "7" and then 7L.
                        stmt.bindLong(idx, Long.parseLong(fieldValue.toString()));
                        break;
                    case "float":
                    case "Float":
                    case "double":
                    case "Double":
                        stmt.bindDouble(idx, Double.parseDouble(fieldValue.toString()));
                        break;
                    case "byte[]":
                        stmt.bindBlob(idx, (byte[]) fieldValue);
                        break;
                    case "Byte[]":
                        Byte[] boxed = (Byte[]) fieldValue;
                        // Each element is unboxed, so a null element throws and that object is
                        // skipped.
                        byte[] unboxed = new byte[boxed.length];
                        for (int i = 0; i < boxed.length; i++) {
                            unboxed[i] = boxed[i];
                        }
                        stmt.bindBlob(idx, unboxed);
                        break;
                    case "String":
                        stmt.bindString(idx, (String) fieldValue);
                        break;
                }
            }
            // Runs once per object; a failure here is only logged, so the batch continues with the
            // next object.
            stmt.executeInsert();
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
    }

    @Override
    public void insert(String table, List objectList) throws TableNotExistException {
        // Null or empty lists return without opening a transaction.
        if (objectList == null || objectList.size() == 0 ) return;
        try {
            // Columns come from the first element's class alone, so every element should share
            // that class's @Column layout.
            String insertSql = buildInsertSql(table, getColumnMap(objectList.get(0).getClass()));
            // This path skips isDatabaseReady; a null database throws here, and handleError only
            // logs it.
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(insertSql);
            for (Object object : objectList) {
                bindObject(statement, object);
            }
            // The statement closes before success is marked; an exception earlier skips both, so
            // the finally block ends the transaction without success and it rolls back.
            statement.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            handleError(e, table);
        } finally {
            // Ends the transaction on every path; if beginTransaction itself failed,
            // endTransaction throws and the error is logged here.
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    ALLog.w(TAG, e);
                }
            }
        }
    }

    public final TreeMap<Integer, String> getColumnMap(Class clz) {
        // TreeMap orders columns by ascending @Column index, so index 2 "b" and index 1 "a" come
        // out as a then b.
        TreeMap<Integer, String> columnMap = new TreeMap<>();
        try {
            Field[] fields = clz.getDeclaredFields();
            boolean noAnn = true;
            for (Field field : fields) {
                Column column = field.getAnnotation(Column.class);
                if (null != column) {
                    // A repeated index keeps the last name seen for it.
                    columnMap.put(column.index(), column.name());
                    noAnn = false;
                }
            }
            // Without any annotated field the map stays empty and only a warning is logged.
            if (noAnn) {
                ALLog.w(TAG, "批量插入数据需要使用Column注解");
            }
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return columnMap;
    }

    /**
     * Builds the INSERT with one placeholder per map entry in index order; table "t" with {1:"a",
     * 2:"b"} gives "insert into t(a,b) values (?,?)".
     */
    public final String buildInsertSql(String table, TreeMap<Integer, String> columnMap) {
        StringBuffer insertSql = new StringBuffer();
        try {
            StringBuffer values = new StringBuffer();
            insertSql.append("insert into ")
                    .append(table)
                    .append("(");
            for (String columnName : columnMap.values()) {
                insertSql.append(columnName).append(",");
                values.append("?,");
            }
            // Drops the trailing comma; with an empty map it drops "(" instead, the values trim
            // then throws, and the result is just "insert into t", which fails later at
            // compileStatement.
            insertSql.deleteCharAt(insertSql.length() - 1);
            values.deleteCharAt(values.length() - 1);
            insertSql.append(") values (")
                    .append(values)
                    .append(")");
        } catch (Exception e) {
            ALLog.w(TAG, e);
        }
        return insertSql.toString();
    }

    public final ContentValues toContentValues(AmapContentValues contentValues) {
        ContentValues values = null;
        try {
            // First tries ContentValues' HashMap constructor through reflection, handing it the
            // AmapContentValues map.
            Constructor<ContentValues> constructor = ContentValues.class.getDeclaredConstructor(HashMap.class);
            constructor.setAccessible(true);
            values = constructor.newInstance(contentValues.mValues);
        } catch (Exception e) {
            ALLog.w(TAG, e);
            try {
                // The fallback copies entries one by one and is created before the loop, so a
                // failure mid-loop still returns the entries copied so far, and a null argument
                // yields an empty ContentValues.
                values = new ContentValues();
                for (String key : (Set<String>) contentValues.mValues.keySet()) {
                    // Null values are skipped, so those columns are left out instead of being set
                    // to NULL.
                    if (contentValues.mValues.get(key) == null) {
                        continue;
                    }
                    // Only the listed runtime types are copied; any other type, such as a
                    // Character, is dropped.
                    switch (contentValues.mValues.get(key).getClass().getSimpleName()) {
                        case "Integer":
                            values.put(key, (Integer) contentValues.mValues.get(key));
                            break;
                        case "String":
                            values.put(key, (String) contentValues.mValues.get(key));
                            break;
                        case "Double":
                            values.put(key, (Double) contentValues.mValues.get(key));
                            break;
                        case "Long":
                            values.put(key, (Long) contentValues.mValues.get(key));
                            break;
                        case "Float":
                            values.put(key, (Float) contentValues.mValues.get(key));
                            break;
                        case "Boolean":
                            values.put(key, (Boolean) contentValues.mValues.get(key));
                            break;
                        case "byte[]":
                            values.put(key, (byte[]) contentValues.mValues.get(key));
                            break;
                        case "Short":
                            values.put(key, (Short) contentValues.mValues.get(key));
                            break;
                        case "Byte":
                            values.put(key, (Byte) contentValues.mValues.get(key));
                            break;
                    }
                }
            } catch (Exception e1) {
                ALLog.w(TAG, ALLog.getStackTraceString(e1));
            }
        }
        return values;
    }

    public final boolean isDatabaseReady() {
        try {
            if (database == null) {
                // Logs a stack trace rather than a bare message, so the log shows which caller
                // reached the unready database.
                ALLog.w(TAG, ALLog.getStackTraceString(new Exception("database is null")));
                return false;
            }
            // A non-null database can still be closed, so both checks are needed.
            if (!database.isOpen()) {
                ALLog.w(TAG, ALLog.getStackTraceString(new Exception("database not open")));
                return false;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Sorts a database exception into three cases: a full-disk error is logged only the first
     * time, a SQLiteException whose message contains "no such table" is rethrown as
     * TableNotExistException naming the table, and anything else is logged. Callers that declare
     * the exception let it propagate; the others swallow it.
     */
    public final void handleError(Exception e, String table) throws TableNotExistException {
        if (e instanceof SQLiteFullException) {
            if (!databaseFullWarned) {
                databaseFullWarned = true;
                ALLog.w(TAG, e); // print once
            }
        } else if (e instanceof SQLiteException && e.getMessage().contains("no such table")) {
            ALLog.w(TAG, e);
            throw new TableNotExistException(table);
        } else {
            ALLog.w(TAG, e);
        }
    }
}
