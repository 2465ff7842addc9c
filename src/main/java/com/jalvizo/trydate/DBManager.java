/*
 * Thin wrapper over one SQLite database named trydate, held in a static field so every instance
 * shares the same connection. assignDB must run before any other method, since each one uses that
 * field. Writes take a table, values and a raw WHERE string with no bound arguments.
 */
package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
    static SQLiteDatabase db;

    public void assignDB(Context ctx) {
        if (db == null) {
            db = ctx.openOrCreateDatabase("trydate",Context.MODE_PRIVATE,null);
        }
    }

    /**
     * Returns the new row id cast to int, or -1 on error, as SQLiteDatabase.insert reports it.
     */
    public int insert(String tbl, ContentValues cv) {
        return (int) db.insert(tbl,null,cv);
    }

    /**
     * Returns -1 instead of throwing when a constraint, such as a unique key, rejects the row.
     */
    public int insertOrIgnore(String tbl, ContentValues cv) {
        try {
            return (int) db.insertOrThrow(tbl,null,cv);
        } catch (SQLiteConstraintException e) {
            return -1;
        }
    }

    public int update(String tbl, ContentValues cv, String where) {
        return db.update(tbl,cv,where,null);
    }

    public long delete(String tbl, String where) {
        return db.delete(tbl,where,null);
    }

    public Cursor select(String query, String[] arg) {
        return db.rawQuery(query,arg);
    }

    /**
     * Returns the integer in the first column of the first row, for a query such as select
     * count(*); returns 0 when there are no rows.
     */
    public int affectedRows(String selection) {
        int affectedRows = 0;
        Cursor c = select(selection,null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            affectedRows = c.getInt(0);
            c.close();
        }

        return affectedRows;
    }

    public int lastInsertId() {
        int lastId = 0;
        Cursor c = select("select last_insert_rowid()",null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            lastId = c.getInt(0);
            c.close();
        }

        return lastId;
    }

    public int affectedSinceConnOpened() {
        int affectedRows = 0;
        Cursor c = select("select total_changes()",null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            affectedRows = c.getInt(0);
            c.close();
        }

        return affectedRows;
    }

    public void execQuery(String query) {
        db.execSQL(query);
    }
}
