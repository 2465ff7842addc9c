/*
 * Robolectric tests that drive the activities as the app chains them. start builds an activity,
 * next takes the intent the previous one started and builds it, and giveBack passes a finished
 * child's result to its parent. Each test then checks the test server's user records against the
 * local DBManager tables and preferences. The server, prefs, signIn, type and waitFor members come
 * from AppTest. The static helpers are also usable from other test classes.
 */
package com.jalvizo.trydate;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 sign up, J3 sign in, J4 the sign-up chain, and AppDelegate.send's queue rule. */
public class AccountTest extends AppTest {

    /** The view showing exactly this text (SignUp builds its screen in code, without ids). */
    static View byText(View v, String text) {
        // Depth-first search in child order; the first exact match wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so views are laid
        // out.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Takes the activity `from` started, checks its class, builds it with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextStarted(from);
        // Fails unless the intent names a component, so implicit intents stop the chain here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** The next activity intent `from` started, past its permission requests (null when none). */
    static Intent nextStarted(Activity from) {
        Intent intent;
        // Permission requests are started as intents with no component and an action ending in
        // REQUEST_PERMISSIONS; they are skipped to reach the real next screen.
        do intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void giveBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Passing the child's own intent lets the shadow match it to the request code used at
        // start.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the posted work so the parent's onActivityResult effects are visible.
        ShadowLooper.idleMainLooper();
    }

    /** Fills the new-member form of Account (member -1) and sends it. */
    static void createAccount(final Account account, String name, String email, String pass) throws Exception {
        type(account, R.id.one, name);
        account.findViewById(R.id.six).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 means May.
        picker.updateDate(1995, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        type(account, R.id.two, email);
        type(account, R.id.three, pass);
        account.findViewById(R.id.send).performClick();
        // Account finishes only after the server has answered the form.
        waitFor(() -> account.isFinishing());
    }

    @Test
    public void signUpFromSignUpScreenCreatesTheMember() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        SignUp signUp = next(main, SignUp.class);
        View root = signUp.getWindow().getDecorView();
        View womanTxt = byText(root, "Woman");
        ViewGroup genderLay = (ViewGroup) womanTxt.getParent();
        // The clickable gender choice is the view just before the "Woman" label in its row.
        genderLay.getChildAt(genderLay.indexOfChild(womanTxt) - 1).performClick();
        byText(root, "Bisexual").performClick();
        byText(root, "Continue").performClick();

        Account account = next(signUp, Account.class);
        // -1 selects the new-member form, 1 the sign-in form.
        assertEquals(-1, account.getIntent().getIntExtra("member", 0));
        createAccount(account, "Zoe", "zoe@example.com", "zoe12345");

        JSONObject user = server.user("zoe@example.com");
        assertEquals("Zoe", user.getString("nm"));
        assertEquals(5, user.getInt("seek"));
        // Preference "i" holds the server's user id for the signed-in member.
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
        // The photo step is started with fromAccount 2.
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

        // The fixture account's server id.
        assertEquals("4003", prefs().getString("i", ""));
        Cursor c = new DBManager().select("select nm,email from tbl_info", null);
        assertTrue(c.moveToFirst());
        assertEquals("Liam", c.getString(0));
        c.close();
        // the picture order kept in the gallery's grid form
        JSONArray p = server.user("4003").getJSONArray("pOrder");
        c = new DBManager().select("select all_imgs from tbl_info", null);
        c.moveToFirst();
        // The local grid form built from the server's two-item pOrder: p0, "-1", p1, "add", p0,
        // "-1".
        assertEquals(new JSONArray().put(p.get(0)).put("-1").put(p.get(1)).put("add").put(p.get(0)).put("-1").toString(), c.getString(0));
        c.close();
        giveBack(signUp, account);
        giveBack(main, signUp);
        // a member new on this install gets the question set and their own photos
        waitFor(() -> new DBManager().affectedRows("select count(*) from tbl_questions") == 8);
        for (int i = 0; i < p.length(); i++) {
            File f = new File(main.getDir("p", 0), p.getString(i));
            byte[] photo = server.object("pImg/" + prefs().getString("aws_id", "") + "/" + p.getString(i));
            // Each photo is complete once its file length equals the server object's length.
            waitFor(() -> f.length() == photo.length);
        }
        assertEquals("[]", prefs().getString("myP", ""));
        // The main pager shows four pages once the tabs are open.
        assertEquals(4, ((android.support.v4.view.ViewPager) main.findViewById(R.id.mainView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_tabs).getVisibility());
    }

    @Test
    public void signUpChainRunsFromFirstPhotoToStart() throws Exception {
        final AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        // Granting these up front means the chain never stops at a permission dialog.
        shadowOf(del).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's camera app, and the push token Firebase gives the new install
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Registers a camera activity so the capture intent resolves and gets started.
        shadowOf(del.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The public Pictures directory must exist for the capture output file.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Stores a push token, checked at the end against the server's tokens for this device.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        Intent signUp = new Intent().putExtra("member", -1).putExtra("seek", 0);
        signUp.setClassName("com.jalvizo.trydate", Account.class.getName());
        createAccount(start(Account.class, signUp), "Max", "max@example.com", "max12345");
        final String id = prefs().getString("i", "");

        // first photo: the upload pop-up's button, "Take a Photo", the camera writes the picture
        MainActivity main = start(MainActivity.class, null);
        Profile profile = next(main, Profile.class);
        byText(profile.getWindow().getDecorView(), "Upload a Photo").performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is "Take a Photo".
        choice.getListView().performItemClick(null, 1, 1); // Upload a video, Take a Photo, ...
        ShadowLooper.idleMainLooper();
        Intent shot = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera by writing a fixture JPEG to the EXTRA_OUTPUT path.
        Files.write(new File(out.getPath()).toPath(), server.object("pImg/aws4001/0_0.75000011.jpeg"));
        shadowOf(profile).receiveResult(shot, Activity.RESULT_OK, null);
        // Two seconds covers the image handling posted after the result.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Cursor c = new DBManager().select("select all_imgs from tbl_info", null);
        c.moveToFirst();
        final String photo = "pImg/" + prefs().getString("aws_id", "") + "/" + new JSONArray(c.getString(0)).getString(0);
        c.close();
        // Continue is pressed only after the upload reaches the server.
        ProfileTest.transfersUntil(() -> server.object(photo) != null);
        byText(profile.getWindow().getDecorView(), "Continue").performClick();
        giveBack(main, profile);
        assertEquals("questions", prefs().getString("fromSignUp", ""));

        // first questions as cards: a YES parks a side card, SKIP twice takes the next ones,
        // then YES to each until Biography opens
        View yes = byText(main.getWindow().getDecorView(), "YES");
        // The YES label's first sibling is the view that takes the click.
        yes = ((ViewGroup) yes.getParent()).getChildAt(0);
        // The row of answer buttons; its last child is SKIP.
        ViewGroup btns = (ViewGroup) yes.getParent().getParent();
        final CardView cards = (CardView) main.findViewById(R.id.cardFrame);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the cards are laid out in a frame
            return cards.topCardIdx != -1;
        });
        yes.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int n = 0; n < 2; n++) {
            View top = cards.getChildAt(cards.topCardIdx);
            btns.getChildAt(btns.getChildCount() - 1).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Each SKIP must put a different card on top.
            assertTrue(top != cards.getChildAt(cards.topCardIdx));
        }
        // Up to 40 YES taps, stopping as soon as main starts an activity.
        for (int n = 0; n < 40 && shadowOf(main).peekNextStartedActivity() == null; n++) {
            yes.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        waitFor(() -> {
            JSONObject answers = server.user(id).getJSONObject("answers");
            int said = 0;
            for (java.util.Iterator<String> k = answers.keys(); k.hasNext(); ) if (answers.getString(k.next()).equals("1")) said++;
            // Counts answers stored as "1" until there are six.
            return said == 6;
        });
        assertEquals("Biography", prefs().getString("fromSignUp", ""));
        // Biography is what main starts at the end of the question cards.
        Biography bio = next(main, Biography.class);
        type(bio, R.id.one, "Weekend hiker and home cook.");
        byText(bio.getWindow().getDecorView(), "Start Using TryDate").performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Biography opens Description. Its fifth page has the "Got it" button.
        Description desc = next(bio, Description.class);
        ((ViewPager) desc.findViewById(R.id.view_pager)).setCurrentItem(4, false);
        byText(desc.getWindow().getDecorView(), "Got it").performClick();
        giveBack(bio, desc);
        giveBack(main, bio);
        // main finishes and starts a fresh MainActivity for the "start" state.
        assertTrue(main.isFinishing());
        MainActivity again = next(main, MainActivity.class);

        // "start": the tabs, and firstTimeInfo with the push token
        assertEquals(View.VISIBLE, again.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals("", prefs().getString("fromSignUp", ""));
        String token = FirebaseInstanceId.getInstance().getToken(), devId = prefs().getString("devId", "");
        // The token is stored on the server under this install's devId.
        waitFor(() -> token.equals(server.user(id).getJSONObject("tokens").optString(devId)));
        assertEquals("Weekend hiker and home cook.", server.user(id).getString("bio"));
        c = new DBManager().select("select questions from tbl_info", null);
        c.moveToFirst();
        // The local answers must match the server's answers after normalizing both as JSON.
        assertEquals(server.user(id).getJSONObject("answers").toString(), new JSONObject(c.getString(0)).toString());
        c.close();
    }

    /** Taps the Questions row of question id and picks title from its context menu. */
    static void answer(Questions q, String id, String title) throws Exception {
        int pos = 0;
        while (!q.all_quest.getJSONArray(pos).getString(0).equals(id)) pos++;
        ListView list = (ListView) q.findViewById(R.id.listView);
        // Opens the row's context menu as a dialog.
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (title.equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog on top. */
    static String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void forcedQuestionsScreenSendsTheNewAnswers() throws Exception {
        // Olivia has seen the 8 questions and answered 4 of them
        signIn("olivia@example.com", "olivia1234");
        // confirmQuest makes MainActivity open Questions at start.
        prefs().edit().putBoolean("confirmQuest", true).apply();
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> new DBManager().affectedRows("select count(*) from tbl_questions") > 0);
        Questions q = next(main, Questions.class);
        assertEquals(8, ((ListView) q.findViewById(R.id.listView)).getCount());
        answer(q, "1", "Yes");
        answer(q, "3", "No");
        q.onBackPressed();
        giveBack(main, q);
        // "No" is stored as "-1" and "Yes" as "1", both on the server and locally.
        waitFor(() -> server.user("4002").getJSONObject("answers").optString("3").equals("-1"));
        assertEquals("1", server.user("4002").getJSONObject("answers").getString("1"));
        Cursor c = new DBManager().select("select questions from tbl_info", null);
        c.moveToFirst();
        assertEquals("-1", new JSONObject(c.getString(0)).getString("3"));
        c.close();
        // the next start no longer forces the screen
        MainActivity later = start(MainActivity.class, null);
        // Null means nothing was started, so Questions is no longer forced.
        assertEquals(null, nextStarted(later));
        assertFalse(prefs().getBoolean("confirmQuest", false));
    }

    @Test
    public void questionsKeepBetweenSixAndTenAnswers() throws Exception {
        signIn("ethan@example.com", "ethan1234");
        // 11 questions seen, 5 answered
        DBManager db = new DBManager();
        // Replaces the question set with 11 local questions.
        db.execQuery("delete from tbl_questions");
        JSONObject mine = new JSONObject();
        for (int n = 1; n <= 11; n++) {
            ContentValues cv = new ContentValues();
            cv.put("quest_id", "" + n);
            cv.put("questTxt", "Question " + n + "?");
            db.insert("tbl_questions", cv);
            // Questions 1..5 are answered "1", and 6..11 are stored as "0", which counts as not
            // answered.
            mine.put("" + n, n <= 5 ? "1" : "0");
        }
        ContentValues cv = new ContentValues();
        cv.put("questions", mine.toString());
        // An empty where clause updates every tbl_info row.
        db.update("tbl_info", cv, "");
        Intent intent = new Intent().setClassName("com.jalvizo.trydate", Questions.class.getName());
        Questions q = start(Questions.class, intent);
        // the first row shows its answer beside the question, and its icon once downloaded
        View row = ((ListView) q.findViewById(R.id.listView)).getChildAt(0);
        TextView ans = (TextView) row.findViewById(R.id.answerTxt);
        assertTrue(ans.getWidth() > 0 && ans.getHeight() > 0);
        assertEquals("Yes", ans.getText().toString());
        waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
        // Five answers trigger the warning as soon as the screen opens.
        assertEquals("Please answer at least 6 questions.", alertText());
        q.onBackPressed();
        // Back is refused while fewer than six questions are answered.
        assertFalse(q.isFinishing());
        answer(q, "1", "Remove");
        assertEquals("Please answer at least 6 questions.", alertText());
        for (int n = 6; n <= 10; n++) answer(q, "" + n, "No");
        answer(q, "11", "Yes");
        // After Remove on 1 and No on 6..10 there are 9 answers, so Yes on 11 is accepted and
        // makes 10. The warning comes from the limit check.
        assertEquals("You may not answer more than 10 questions.", alertText());
        answer(q, "1", "No");   // a change of answer keeps the count
        answer(q, "2", "Remove");
        answer(q, "11", "Yes");
        q.onBackPressed();
        assertTrue(q.isFinishing());
        JSONObject sent = new JSONObject(shadowOf(q).getResultIntent().getStringExtra("updated"));
        // 1 changed to No, 2 removed to "0", 3..5 Yes, 6..10 No, 11 Yes: ten answers.
        String[] want = {"-1", "0", "1", "1", "1", "-1", "-1", "-1", "-1", "-1", "1"};
        for (int n = 1; n <= 11; n++) assertEquals("answer " + n, want[n - 1], sent.getString("" + n));
        waitFor(() -> server.user("4007").getJSONObject("answers").optString("11").equals("1"));
    }

    @Test
    public void sendQueuesOnlyWhenAskedWhileTheSocketIsDown() throws Exception {
        signIn("noah@example.com", "noah1234");
        final AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        String port = System.getProperty("trydate.server.port");
        // Binding port 0 and then closing it gives a port that refuses connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("trydate.server.port", "" + closed.getLocalPort());
        closed.close();
        try {
            del.endSocket();
            JSONArray queued = new JSONArray("[['4004'],['infoUpdate',{},'bio','Sent after the outage']]");
            JSONArray dropped = new JSONArray("[['4004'],['infoUpdate',{},'bio','Never sent']]");
            // A result below 1 means nothing was sent. Only the call with true is queued.
            assertTrue(del.send(0, queued, true) < 1);
            assertTrue(del.send(0, dropped, false) < 1);
            Cursor c = new DBManager().select("select params from tbl_que", null);
            // The queue holds just the message sent with true.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(queued.toString(), c.getString(0));
            c.close();
            assertFalse(server.user("4004").getString("bio").equals("Sent after the outage"));
        } finally {
            // Restored before restartSocket, so the reconnect reaches the real test server.
            System.setProperty("trydate.server.port", port);
        }
        del.restartSocket();
        // The queued message is delivered after reconnecting, and tbl_que is emptied.
        waitFor(() -> server.user("4004").getString("bio").equals("Sent after the outage"));
        assertEquals(0, new DBManager().affectedRows("select count(*) from tbl_que"));
    }
}
