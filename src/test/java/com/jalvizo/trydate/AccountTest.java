package com.jalvizo.trydate;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 sign up, J3 sign in, J4 the sign-up chain, and AppDelegate.send's queue rule. */
public class AccountTest extends AppTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    }

    /** The view showing exactly this text (SignUp builds its screen in code, without ids). */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Takes the activity `from` started, checks its class, builds it with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void giveBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Fills the new-member form of Account (member -1) and sends it. */
    static void createAccount(final Account account, String name, String email, String pass) throws Exception {
        type(account, R.id.one, name);
        account.findViewById(R.id.six).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1995, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        type(account, R.id.two, email);
        type(account, R.id.three, pass);
        account.findViewById(R.id.send).performClick();
        waitFor(() -> account.isFinishing());
    }

    @Test
    public void signUpFromSignUpScreenCreatesTheMember() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        SignUp signUp = next(main, SignUp.class);
        View root = signUp.getWindow().getDecorView();
        View womanTxt = byText(root, "Woman");
        ViewGroup genderLay = (ViewGroup) womanTxt.getParent();
        genderLay.getChildAt(genderLay.indexOfChild(womanTxt) - 1).performClick();
        byText(root, "Bisexual").performClick();
        byText(root, "Continue").performClick();

        Account account = next(signUp, Account.class);
        assertEquals(-1, account.getIntent().getIntExtra("member", 0));
        createAccount(account, "Zoe", "zoe@example.com", "zoe12345");

        JSONObject user = server.user("zoe@example.com");
        assertEquals("Zoe", user.getString("nm"));
        assertEquals(5, user.getInt("seek"));
        assertEquals(user.getString("id"), prefs().getString("i", ""));
        Cursor c = new DBManager().select("select nm,email,seek from tbl_info", null);
        assertTrue(c.moveToFirst());
        assertEquals("zoe@example.com", c.getString(1));
        assertEquals(5, c.getInt(2));
        c.close();

        giveBack(signUp, account);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        giveBack(main, signUp);
        // a new member goes on with the first sign-up step: the first photo, tabs hidden
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("fromAccount", 0));
        assertEquals(View.GONE, main.findViewById(R.id.sliding_tabs).getVisibility());
    }

    @Test
    public void signInFromSignUpScreenOpensTheTabs() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        SignUp signUp = next(main, SignUp.class);
        byText(signUp.getWindow().getDecorView(), "Already a Member? Sign In").performClick();
        final Account account = next(signUp, Account.class);
        assertEquals(1, account.getIntent().getIntExtra("member", 0));
        type(account, R.id.two, "liam@example.com");
        type(account, R.id.three, "liam1234");
        account.findViewById(R.id.send).performClick();
        waitFor(() -> account.isFinishing());

        assertEquals("4003", prefs().getString("i", ""));
        Cursor c = new DBManager().select("select nm,email from tbl_info", null);
        assertTrue(c.moveToFirst());
        assertEquals("Liam", c.getString(0));
        c.close();
        giveBack(signUp, account);
        giveBack(main, signUp);
        assertEquals(4, ((android.support.v4.view.ViewPager) main.findViewById(R.id.mainView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_tabs).getVisibility());
    }

    @Test
    public void sendQueuesOnlyWhenAskedWhileTheSocketIsDown() throws Exception {
        signIn("noah@example.com", "noah1234");
        final AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        String port = System.getProperty("trydate.server.port");
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("trydate.server.port", "" + closed.getLocalPort());
        closed.close();
        try {
            del.endSocket();
            JSONArray queued = new JSONArray("[['4004'],['infoUpdate',{},'bio','Sent after the outage']]");
            JSONArray dropped = new JSONArray("[['4004'],['infoUpdate',{},'bio','Never sent']]");
            assertTrue(del.send(0, queued, true) < 1);
            assertTrue(del.send(0, dropped, false) < 1);
            Cursor c = new DBManager().select("select params from tbl_que", null);
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(queued.toString(), c.getString(0));
            c.close();
            assertFalse(server.user("4004").getString("bio").equals("Sent after the outage"));
        } finally {
            System.setProperty("trydate.server.port", port);
        }
        del.restartSocket();
        waitFor(() -> server.user("4004").getString("bio").equals("Sent after the outage"));
        assertEquals(0, new DBManager().affectedRows("select count(*) from tbl_que"));
    }
}
