/*
 * Exercises the helper that DbManager returns against a real SQLite file. open creates table t in
 * onCreate of a version 1 database. The first test runs inserts, a replace insert, update, delete,
 * a list insert mapped through Row's @Column fields, grouped and raw queries, and reads on a
 * closed cursor. The second test checks which calls on an absent table raise
 * TableNotExistException and which answer -1.
 */
package com.amap.location.device.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.db.AmapContentValues;
import com.amap.location.support.db.IAmapCursor;
import com.amap.location.support.db.IDbHelper;
import com.amap.location.support.db.OnInitDbListener;
import com.amap.location.support.db.TableNotExistException;
import com.amap.location.support.db.annotation.Column;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationDbHelperTest {
    public static class Row {
        /**
         * Fields are declared out of table order; their index values follow the table's columns
         * id, name, data.
         */
        @Column(name = "name", index = 2)
        public String name;
        @Column(name = "id", index = 1)
        public long id;
        /**
         * Boxed bytes; the raw query below reads the first row's value back as the blob {1, 2}.
         */
        @Column(name = "data", index = 3)
        public Byte[] data;

        Row(long id, String name, Byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    @Before
    public void setUp() {
        // Set before any test opens a database through the helper.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    private static AmapContentValues values(Object... pairs) {
        AmapContentValues values = new AmapContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Writes straight into the backing map. Arguments alternate column name and value, so
            // an odd count would read past the end of the array.
            values.mValues.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    private static IDbHelper open(String name) {
        // Version 1, so a new file runs onCreate, and the upgrade and downgrade hooks can stay
        // empty.
        final IDbHelper db = new DbManager().getDbHelper(name, 1);
        db.initDb(new OnInitDbListener() {
            @Override
            public void onCreate() {
                db.createTable("create table t(id integer primary key, name text, data blob)");
            }

            @Override
            public void onUpgrade(int oldVersion, int newVersion) {
            }

            @Override
            public void onDowngrade(int oldVersion, int newVersion) {
            }
        });
        return db;
    }

    @Test
    public void rowsGoThroughTheHelper() throws Exception {
        IDbHelper db = open("rows.db");
        // insert answers the new row id, which here equals the given integer primary key: 1, then
        // 2, then 3 for the replace insert.
        assertEquals(1, db.insert("t", values("id", 1L, "name", "b")));
        assertEquals(2, db.insert("t", values("id", 2L, "name", "a")));
        assertEquals(3, db.insertWithOnConflict("t", null, values("id", 3L, "name", "c"), SQLiteDatabase.CONFLICT_REPLACE));
        // update and delete each answer the number of rows they touched.
        assertEquals(1, db.update("t", values("name", "z"), "id=?", new String[]{"1"}));
        assertEquals(1, db.delete("t", "id=?", new String[]{"2"}));
        // The table now holds id 1 (name z), id 3 (c), and ids 10 and 11 (both x), hence four
        // rows.
        db.insert("t", Arrays.asList(new Row(10, "x", new Byte[]{1, 2}), new Row(11, "x", new Byte[]{3})));
        assertEquals(4, db.getTotalCount("t"));

        // groupBy and orderBy reach GROUP BY and ORDER BY.
        IAmapCursor grouped = db.query("t", new String[]{"name", "count(*)"}, null, null, "name", "name desc");
        // Grouping by name in descending order gives z, x, c, so the second row is x with a count
        // of 2.
        assertEquals(3, grouped.getCount());
        grouped.moveToFirst();
        grouped.moveToNext();
        assertEquals("x", grouped.getString(0));
        assertEquals(2, grouped.getInt(1));
        grouped.close();

        IAmapCursor raw = db.rawQuery("t", "select id, data from t where name=? order by id", new String[]{"x"});
        assertEquals(2, raw.getCount());
        raw.moveToFirst();
        // A column can be found by name or by position; position 1 is data in this select.
        assertEquals(10L, raw.getLong(raw.getColumnIndex("id")));
        assertArrayEquals(new byte[]{1, 2}, raw.getBlob(1));
        raw.moveToNext();
        // Two moves from the first of two rows end past the last one.
        raw.moveToNext();
        assertEquals(true, raw.isAfterLast());
        raw.close();
        // A closed cursor answers defaults instead of throwing.
        assertNull(raw.getString(0));
        assertFalse(raw.moveToFirst());
    }

    @Test
    public void missingTableRaisesTableNotExist() {
        // open creates only t, so every call below targets a table that does not exist.
        IDbHelper db = open("missing.db");
        try {
            db.insertWithOnConflict("nope", null, values("id", 1L), SQLiteDatabase.CONFLICT_NONE);
            fail();
        } catch (TableNotExistException expected) {
        }
        try {
            db.query("nope", null, null, null, null, null);
            fail();
        } catch (TableNotExistException expected) {
        }
        try {
            db.getTotalCount("nope");
            fail();
        } catch (TableNotExistException expected) {
        }
        // delete declares no exception and answers -1; the platform's plain insert logs the
        // failure itself and answers -1 too.
        assertEquals(-1, db.delete("nope", null, null));
        try {
            assertEquals(-1, db.insert("nope", values("id", 1L)));
        } catch (TableNotExistException e) {
            fail();
        }
    }
}
