package com.jalvizo.trydate;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    @Test
    public void insertOrIgnoreTurnsAConstraintViolationIntoMinusOne() {
        DBManager.db = null;
        DBManager dbManager = new DBManager();
        dbManager.assignDB(RuntimeEnvironment.getApplication());
        dbManager.execQuery("create table if not exists t (id integer primary key, v text)");
        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        cv.put("v", "a");
        assertEquals(1, dbManager.insertOrIgnore("t", cv));
        assertEquals(-1, dbManager.insertOrIgnore("t", cv));
        assertEquals(1, dbManager.affectedRows("select count(*) from t"));
    }
}
