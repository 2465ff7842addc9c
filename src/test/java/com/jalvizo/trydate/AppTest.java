package com.jalvizo.trydate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.TryDateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one stand-in server per test class on free loopback ports, pointed at by
 * the app's settings, and the ways a user gets in (the app's own screens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static TryDateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TryDateServer.start(0, 0, new File("stubs/data/users.json"));
        System.setProperty("trydate.server.port", "" + server.tcpPort());
        System.setProperty("trydate.storage.url", "http://127.0.0.1:" + server.httpPort() + "/");
    }

    /**
     * A finished test's app keeps no socket that could take the next test's replies, and its screens no
     * receivers: the static LocalBroadcastManager would hand the next test's broadcasts to them, as a
     * new process would not.
     */
    @After
    public void endProcess() throws Exception {
        ((AppDelegate) RuntimeEnvironment.getApplication()).endSocket();
        java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
        receivers.setAccessible(true);
        receivers.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until cond holds (the socket's replies arrive from another thread). */
    static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The first column of the first row sql gives, or null. */
    static String query(String sql) {
        Cursor c = new DBManager().select(sql, null);
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return r;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    }

    static String info(String column) {
        return query("select " + column + " from tbl_info");
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Signs in through SignUp's "sign in" path and the Account screen, as a returning user does. */
    static Account signIn(String email, String pass) throws Exception {
        Intent intent = new Intent().putExtra("member", 1);
        intent.setClassName("com.jalvizo.trydate", Account.class.getName());
        final ActivityController<Account> c = Robolectric.buildActivity(Account.class, intent).setup();
        final Account account = c.get();
        type(account, R.id.two, email);
        type(account, R.id.three, pass);
        account.findViewById(R.id.send).performClick();
        waitFor(() -> account.isFinishing());
        return account;
    }
}
