package com.amap.location.support.db;

import java.util.List;

/**
 * A database without platform types. The schema is built by the OnInitDbListener given to initDb,
 * which calls back into createTable, execSQL and dropTable. Only TableNotExistException crosses
 * this interface, so a caller can create the missing table and retry.
 */
public interface IDbHelper {
    void initDb(OnInitDbListener listener);

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void createTable(String sql);

    void dropTable(String table);

    void execSQL(String sql);

    long insert(String table, AmapContentValues values) throws TableNotExistException;

    /**
     * Inserts one row per object from its @Column fields, all in one transaction.
     */
    void insert(String table, List objects) throws TableNotExistException;

    long insertWithOnConflict(String table, String nullColumnHack, AmapContentValues values, int conflictAlgorithm) throws TableNotExistException;

    int update(String table, AmapContentValues values, String whereClause, String[] whereArgs) throws TableNotExistException;

    int delete(String table, String whereClause, String[] whereArgs);

    IAmapCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) throws TableNotExistException;

    /**
     * table names the table that sql reads, for the TableNotExistException.
     */
    IAmapCursor rawQuery(String table, String sql, String[] selectionArgs) throws TableNotExistException;

    long getTotalCount(String table) throws TableNotExistException;
}
