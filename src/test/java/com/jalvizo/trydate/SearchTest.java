package com.jalvizo.trydate;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5-J11: the Search tab's cards and what goes with them, against the stand-in server. */
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest extends AppTest {
    /** getCards requests as they left the app (a relay between the app and the stand-in records them). */
    static final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    static ServerSocket relay;

    ActivityController<MainActivity> app;
    MainActivity main;
    TryDate search;
    CardView cards;

    @BeforeClass
    public static void startRelay() throws Exception {
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final int target = server.tcpPort();
        System.setProperty("trydate.server.port", "" + relay.getLocalPort());
        daemon(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket in = relay.accept(), out = new Socket(InetAddress.getLoopbackAddress(), target);
                    daemon(() -> pipe(in, out, true));
                    daemon(() -> pipe(out, in, false));
                } catch (Exception e) {
                    // closed
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void pipe(Socket from, Socket to, boolean record) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = to.getOutputStream();
            for (String line; (line = r.readLine()) != null; ) {
                if (record && line.contains("\"getCards\""))
                    requests.add(new JSONArray(line).getJSONArray(1).getJSONObject(1));
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            to.close();
        } catch (Exception e) {
            // connection ended
        }
    }

    @AfterClass
    public static void stopRelay() throws Exception {
        relay.close();
    }

    @Before
    public void resetStatics() {
        MainActivity.pageInApp = 1;
        TryDate.questions = false;
        TryDate.status = 0;
        CardListener.swiping = 0;
        CardListener.isRewind = false;
    }

    @After
    public void unpauseFrames() {
        ShadowChoreographer.setPaused(false);
    }

    // ---------- the way in and around ----------

    /** Starts the app (signed in) on its first tab, the Search tab, and waits for its top card. */
    void startApp() throws Exception {
        // frames come as the clock is run on (the loader's endless loop would never let idling end)
        ShadowChoreographer.setPaused(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        run(100);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TryDate) search = (TryDate) f;
        cards = (CardView) search.getView().findViewById(R.id.cardFrame);
    }

    /** Runs the main looper's clock on in 50 ms steps until cond holds (replies come from other threads). */
    static void until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
            Thread.sleep(5);
        }
    }

    /** Runs the clock on frame by frame. */
    static void run(int ms) {
        for (int t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    View top() {
        return cards.topCardIdx == -1 ? null : cards.getChildAt(cards.topCardIdx);
    }

    String topId() {
        View top = top();
        return top == null ? null : ((TextView) top.findViewById(R.id.userId)).getText().toString();
    }

    /** The button row: info, X, back, yes (left to right). */
    View button(int i) {
        View v = ((ViewGroup) search.getView().findViewById(R.id.nineteen)).getChildAt(i);
        return i == 2 ? v : ((ViewGroup) v).getChildAt(0);
    }

    View no() { return button(1); }

    View back() { return button(2); }

    View yes() { return button(3); }

    /** The top card is ready for a like once the yes button is on (its like wait is over). */
    void ready(String id) throws Exception {
        until(() -> yes().isEnabled() && !CardListener.isRewind && (id == null || id.equals(topId())));
    }

    /** Drags the top card's photo sideways past the border and lets go. */
    void swipe(int dir) {
        View img = top().findViewById(R.id.imageView2);
        float x = img.getWidth() / 2f, y = img.getHeight() / 2f;
        long t = 0;
        img.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            img.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, MotionEvent.ACTION_MOVE, x + dir * 30 * i, y, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, x + dir * 120, y, 0));
        run(600);
    }

    /** A tap on the pager's left (-1) or right (1) edge bar. */
    void edgeTap(int side) {
        View pager = main.findViewById(R.id.mainView);
        float x = side == 1 ? pager.getWidth() - 5 : 5, y = pager.getHeight() / 3f;
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Prefs the server pushes (as its operators and moderators do). */
    static void pushPrefs(String userId, JSONObject prefs) throws Exception {
        server.push(userId, new JSONObject().put("callback", "appDelegate").put("action", "prefs").put("data", prefs));
    }

    static int count(String sql, String... args) {
        Cursor c = new DBManager().select(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    static List<String> texts(View root) {
        List<String> r = new ArrayList<>();
        if (root instanceof TextView) r.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return r;
    }

    String waitMsg() {
        return ((TextView) search.getView().findViewById(R.id.eight)).getText().toString();
    }

    static JSONObject lastRequest() {
        return requests.get(requests.size() - 1);
    }

    // ---------- J5 ----------

    @Test
    public void likeAndPassByButtonAndSwipeAndALikeBackMakesAMatch() throws Exception {
        signIn("liam@example.com", "liam1234");
        startApp();
        // Emma already likes Liam: she comes first
        ready("4001");
        List<String> shown = texts(top());
        assertTrue(shown.contains("28 Years "));
        assertTrue(shown.contains("Coffee first, then adventures. Weekend hiker and amateur baker."));
        yes().performClick();
        run(600);
        assertEquals("[4001]", info("nlike"));
        ready("4002");
        swipe(-1);
        assertEquals("[4002]", info("ndislike"));
        assertEquals("[4001,4002]", info("exclude"));
        // the emptying stack asks for more; the newest swipes stay on the device while their side
        // cards can be rewound
        until(() -> lastRequest().getJSONArray("exclude").toString().equals("[4001,4002]"));
        assertEquals("[]", lastRequest().getString("nlike"));
        assertEquals(0, server.user("4003").getJSONArray("likes").length());

        // Liam comes back later: the new card screen sends them, and the like back makes the match
        app.pause().stop().destroy();
        startApp();
        until(() -> count("select nm from tbl_con where user_id=?", "4001") == 1);
        JSONArray convos = server.convos("4001");
        assertEquals(1, convos.length());
        assertTrue(convos.getJSONObject(0).getJSONArray("users").toString().contains("4003"));
        assertEquals("[4001]", server.user("4003").getJSONArray("likes").toString());
        assertEquals("[4002]", server.user("4003").getJSONArray("dislikes").toString());
    }

    // ---------- J6 ----------

    @Test
    public void rewindByTheBackButtonAndTheEdgeBar() throws Exception {
        signIn("olivia@example.com", "olivia1234");
        startApp();
        ready(null);
        String liked = topId();
        yes().performClick();
        run(600);
        ready(null);
        String passed = topId();
        no().performClick();
        run(600);
        ready(null);
        assertEquals("[" + liked + "]", info("nlike"));
        assertEquals("[" + passed + "]", info("ndislike"));

        // back brings the last swiped card back on top and takes it off the swipes kept
        back().performClick();
        ready(passed);
        assertEquals("[]", info("ndislike"));
        assertEquals("[" + liked + "]", info("nlike"));

        // a tap on the right edge bar brings back the liked card
        edgeTap(1);
        until(() -> liked.equals(topId()));
        assertEquals("[]", info("nlike"));
        run(600);
        assertFalse(back().isEnabled()); // nothing left to rewind
        assertEquals(-1, cards.lastLikePos);
        assertEquals(-1, cards.lastDislikePos);
    }

    /** A touch from (x1, y1) let go at (x2, y2). */
    static void touch(View v, float x1, float y1, float x2, float y2) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void aTouchFromAnEdgeBarLeavesNoMarkForTheNextTouch() throws Exception {
        signIn("olivia@example.com", "olivia1234");
        startApp();
        ready(null);
        String passed = topId();
        no().performClick();
        run(600);
        ready(null);
        String next = topId();
        View pager = main.findViewById(R.id.mainView);
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        float mid = dm.widthPixels / 2f, buttons = dm.heightPixels * 0.84f;
        TryDate.status = 2; // the arrow points at the card's video
        touch(pager, 5, 3, mid, 3); // from the left bar's top across the page: a video swipe
        touch(pager, mid, buttons, 5, 3); // from the buttons out to the left bar
        run(700);
        assertEquals(next, topId());
        // from the bar on the parked card: the card is dragged back, and passed again
        touch(pager, 5, dm.heightPixels / 3f, mid, dm.heightPixels / 3f);
        ready(passed);
        no().performClick();
        run(600);
        ready(next);
        touch(pager, mid, buttons, 5, 3);
        run(700);
        assertEquals(next, topId());
    }

    // ---------- J7 ----------

    @Test
    public void aCardsPhotoOpensTheFullProfileAndItsPhotosFullScreen() throws Exception {
        signIn("emma@example.com", "emma1234");
        startApp();
        ready(null);
        JSONObject shownUser = server.user(topId());
        View img = top().findViewById(R.id.imageView2);
        until(() -> ((ImageView) img).getDrawable() instanceof BitmapDrawable);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the location permission asked
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 50, 0));
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
        assertEquals(shownUser.getString("aws_id"), intent.getStringExtra("userId"));
        assertEquals(shownUser.getJSONArray("pOrder").toString(), intent.getStringExtra("all_imgs"));

        Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        GridView grid = (GridView) profile.findViewById(R.id.gridview);
        until(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent full = shadowOf(profile).getNextStartedActivity();
        assertEquals(FullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(shownUser.getString("aws_id"), full.getStringExtra("aws_id"));
        FullScreen screen = Robolectric.buildActivity(FullScreen.class, full).setup().get();
        until(() -> screen.findViewById(0) != null && ((ImageView) screen.findViewById(0)).getDrawable() != null);
    }

    // ---------- J8 ----------

    @Test
    public void aBonusMessageGoesStraightFromACard() throws Exception {
        signIn("ava@example.com", "ava12345");
        startApp();
        ready(null);
        String to = topId();
        ViewGroup thumbs = (ViewGroup) top().findViewById(R.id.sixteen);
        View msgIcon = thumbs.getChildAt(thumbs.getChildCount() - 1);
        assertEquals(1f, msgIcon.getAlpha(), 0);
        msgIcon.performClick();
        run(400);
        View pop = search.getView().findViewById(R.id.five);
        assertTrue(texts(pop).contains("Bonus Message"));
        ((TextView) find(pop, EditText.class, null)).setText("Hi! Loved your brunch tip.");
        find(pop, Button.class, "Send").performClick();
        run(600);
        assertEquals("-1", info("direct_time"));
        until(() -> {
            JSONArray convos = server.convos(to);
            for (int i = 0; i < convos.length(); i++)
                if (convos.getJSONObject(i).toString().contains("Hi! Loved your brunch tip.")) return true;
            return false;
        });
        until(() -> !to.equals(topId()));
        Cursor c = new DBManager().select("select type,aws_id,quest,bio from tbl_con where user_id=?", new String[]{to});
        assertTrue(c.moveToFirst());
        JSONObject u = server.user(to);
        assertEquals(2, c.getInt(0));
        assertEquals(u.getString("aws_id"), c.getString(1));
        assertEquals(u.getJSONObject("answers").toString(), c.getString(2));
        assertEquals(u.getString("bio"), c.getString(3));
        c.close();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(View root, Class<V> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return (V) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V v = find(((ViewGroup) root).getChildAt(i), type, text);
            if (v != null) return v;
        }
        return null;
    }

    // ---------- J9 ----------

    @Test
    public void aPromotionPushedByTheServerPlaysFromStorage() throws Exception {
        signIn("mia@example.com", "mia12345");
        // the operators put a promotion picture, narrower than the screen, on the storage and push the
        // promotion to Mia
        ByteArrayOutputStream tall = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 800, BufferedImage.TYPE_INT_RGB), "jpeg", tall);
        byte[] picture = tall.toByteArray();
        HttpURLConnection put = (HttpURLConnection) new URL(AppDelegate.imgBaseUrl() + "promo/spring.jpeg").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(picture);
        assertEquals(200, put.getResponseCode());
        String link = AppDelegate.storageUrl() + "spring.html";
        JSONObject promo = new JSONObject().put("unread", 1).put("order", new JSONArray().put("photo")).put("photo", new JSONObject()
                .put("path", "promo/").put("extention", "spring.jpeg").put("sec", 2).put("link", link)
                .put("fx", 0.1).put("fy", 0.1).put("tx", 0.9).put("ty", 0.9));
        pushPrefs("4005", new JSONObject().put("promo", promo));
        SharedPreferences prefs = prefs();
        waitFor(() -> prefs.contains("promo"));
        startApp();
        View badge = search.getView().findViewById(R.id.seventeen);
        assertEquals(0, new JSONObject(prefs.getString("promo", "")).getInt("unread"));
        badge.performClick();
        // the picture comes down from the storage (the host runs the transfer service), then plays
        File file = new File(main.getFilesDir(), "spring.jpeg");
        until(() -> {
            for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; )
                Robolectric.buildService(TransferService.class, i).create().startCommand(0, 1);
            return ShadowDialog.getLatestDialog() != null;
        });
        assertTrue(Arrays.equals(picture, Files.readAllBytes(file.toPath())));
        Dialog shown = ShadowDialog.getLatestDialog();
        View content = shown.getWindow().getDecorView();
        assertTrue(texts(content).contains("  2  ")); // seconds left
        ImageView photo = find(content, ImageView.class, null);
        // its link area opens the link; back from it lets the countdown go on to the end
        ViewGroup lay = (ViewGroup) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        // the link area is placed from the picture's corner, where the picture is drawn (centred, under the bar)
        ViewGroup.MarginLayoutParams pp = (ViewGroup.MarginLayoutParams) photo.getLayoutParams(),
                lp = (ViewGroup.MarginLayoutParams) lay.getChildAt(lay.getChildCount() - 1).getLayoutParams();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        assertEquals(0.1 * dm.widthPixels, lp.leftMargin - pp.leftMargin, 1);
        assertEquals(0.1 * dm.heightPixels, lp.topMargin - pp.topMargin, 1);
        assertEquals(dm.widthPixels, 2 * pp.leftMargin + pp.width, 1);
        lay.getChildAt(lay.getChildCount() - 1).performClick();
        Dialog web = ShadowDialog.getLatestDialog();
        WebView page = find(web.getWindow().getDecorView(), WebView.class, null);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> !shown.isShowing());
    }

    // ---------- J10 ----------

    @Test
    public void theRatingPopupLeadsToTheStorePage() throws Exception {
        signIn("olivia@example.com", "olivia1234");
        // a review is due (the server's app_rev stamp has passed)
        pushPrefs("4002", new JSONObject().put("app_rev", System.currentTimeMillis() / 1000 - 60));
        waitFor(() -> prefs().getInt("app_rev", -1) > 0);
        startApp();
        for (int like = 0; like < 2; like++) {
            ready(null);
            yes().performClick();
            run(600);
        }
        View pop = search.getView().findViewById(R.id.fourteen);
        assertTrue(texts(pop).contains("How would you rate TryDate?\n(tap to select)"));
        List<TextView> stars = new ArrayList<>();
        for (View v : all(pop))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("\u2606")) stars.add((TextView) v);
        assertEquals(5, stars.size());
        stars.get(4).performClick();
        run(100);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the location permission asked
        find(pop, Button.class, "Rate TryDate on Google Play").performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalvizo.trydate", store.getDataString());
        until(() -> search.getView().findViewById(R.id.fourteen) == null);
    }

    static List<View> all(View root) {
        List<View> r = new ArrayList<>();
        r.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) r.addAll(all(((ViewGroup) root).getChildAt(i)));
        return r;
    }

    // ---------- J11 ----------

    /** The TryDate pop-up's text, after closing the one before it by its button. */
    String nextPopup(boolean closeFirst) throws Exception {
        if (closeFirst) find(search.getView().findViewById(R.id.fourteen), Button.class, "Okay").performClick();
        run(400);
        until(() -> search.getView().findViewById(R.id.fourteen) != null);
        return String.join("|", texts(search.getView().findViewById(R.id.fourteen)));
    }

    @Test
    public void accountStatusAlertsAndNudges() throws Exception {
        signIn("noah@example.com", "noah1234");
        // moderation: a notice, a rejected photo and a warning on the bio, the photo asked again, no bio shown
        pushPrefs("4004", new JSONObject().put("general_msg", "Our terms changed: please review them.")
                .put("validStat", "[-1,-20]").put("rqst_pImg", true).put("hidden", 2));
        SharedPreferences prefs = prefs();
        waitFor(() -> prefs.getInt("hidden", 0) == 2);
        prefs.edit().putInt("amtBioAlert", 3).apply(); // 97 swipes since the last bio reminder
        startApp();
        assertEquals("Alert|Our terms changed: please review them.|Okay", nextPopup(false));
        assertFalse(prefs.contains("general_msg"));
        assertEquals("The following information has not been approved:\n\n\u2022 One or more gallery images"
                + "\n\nFor more details, please refer to your profile gallery|Okay", nextPopup(true));
        assertEquals("[-20]", prefs.getString("validStat", ""));
        assertEquals("You received a warning strike for the following:\n\n\u2022 Your profile biography text.\n\n"
                + "Please make sure to be more careful about the information you provide, otherwise your account may be suspended.|Okay", nextPopup(true));
        assertFalse(prefs.contains("validStat"));
        find(search.getView().findViewById(R.id.fourteen), Button.class, "Okay").performClick();

        // swiping on: the bio reminder comes at its 100th swipe, the photo request every 15th
        for (int swipe = 1; swipe <= 15; swipe++) {
            ready("4007");
            no().performClick();
            run(700);
            Dialog d = ShadowDialog.getLatestDialog();
            if (swipe == 3 || swipe == 15) {
                AlertDialog alert = (AlertDialog) d;
                assertTrue(alert.isShowing());
                String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
                assertTrue(text, text.startsWith(swipe == 3 ? "Your biography was deemed inappropriate" : "Your profile image was not approved."));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                run(100);
                Intent next = shadowOf(main).getNextStartedActivity();
                while (next != null && next.getComponent() == null) next = shadowOf(main).getNextStartedActivity();
                assertEquals((swipe == 3 ? Biography.class : Profile.class).getName(), next.getComponent().getClassName());
                if (swipe == 3) assertEquals(-1, next.getIntExtra("fromSignUp", 0));
            } else {
                assertTrue(d == null || !d.isShowing());
            }
            edgeTap(-1); // the left bar brings the passed card back
            run(700);
        }

        // an update the app needs: the next start asks for it and leads to the store
        pushPrefs("4004", new JSONObject().put("forceUpdate", 1));
        waitFor(() -> prefs.getInt("forceUpdate", 0) == 1);
        app.pause().stop().destroy();
        startApp();
        android.app.AlertDialog force = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(force.isShowing());
        force.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.jalvizo.trydate", store.getDataString());
    }

    @Test
    public void aMemberWithoutAPhotoIsAskedForOne() throws Exception {
        // Leo signed up and wrote his bio on another device, no photo yet: every 15th swipe asks for one
        server.receive(new JSONArray("[['0'],['signUp',{},{nm:'Leo',bday:820454400,email:'leo@example.com',pass:'leo12345',seek:0}]]"));
        server.receive(new JSONArray("[['" + server.user("leo@example.com").getString("id") + "'],['infoUpdate',{},'bio','Cyclist.']]"));
        signIn("leo@example.com", "leo12345");
        startApp();
        for (int swipe = 1; swipe <= 15; swipe++) {
            ready(null);
            no().performClick();
            run(700);
            edgeTap(-1);
            run(700);
        }
        String note = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(note, note.startsWith("You haven't uploaded a profile image"));
    }

    // ---------- rules: what the card request carries, and what the server matches on it ----------

    @Test
    public void theCardRequestCarriesOrientationAndAClampedAgeRange() throws Exception {
        // Ethan (33, bisexual man) narrowed his ages to 30-31: too narrow for his age, widened to 6 years
        server.receive(new JSONArray("[['4007'],['infoUpdate',{},'discovery',{min:30,max:31}]]"));
        signIn("ethan@example.com", "ethan1234");
        startApp();
        ready(null);
        JSONObject rq = lastRequest();
        assertEquals("[1,2,3,5]", rq.getString("seek")); // gay or bisexual men, straight or bisexual women
        assertEquals(30, rq.getInt("minAge"));
        assertEquals(36, rq.getInt("maxAge"));

        // 58-70 is above his ceiling (61): the range keeps 6 years under it and its top is left open
        ContentValues cv = new ContentValues();
        cv.put("minAge", 58);
        cv.put("maxAge", 70);
        new DBManager().update("tbl_info", cv, "");
        app.pause().stop().destroy();
        startApp();
        until(() -> waitMsg().equals("No profiles nearby,\nretry later..."));
        assertEquals(55, lastRequest().getInt("minAge"));
        assertEquals(120, lastRequest().getInt("maxAge"));
    }

    @Test
    public void swipesThatCanStillBeRewoundAreHeldBackTheRestGo() throws Exception {
        signIn("noah@example.com", "noah1234");
        // five passes left from an earlier session
        ContentValues cv = new ContentValues();
        cv.put("ndislike", "[4001,4002,4003,4005,4006]");
        new DBManager().update("tbl_info", cv, "");
        startApp();
        ready("4007");
        // no side card yet: the whole list goes
        assertEquals("[4001,4002,4003,4005,4006]", lastRequest().getString("ndislike"));
        until(() -> server.user("4004").getJSONArray("dislikes").length() == 5);
        no().performClick();
        run(700);
        assertEquals("[4001,4002,4003,4005,4006,4007]", info("ndislike"));
        // the emptied stack asks again: the newest five stay while Ethan's side card can come back
        until(() -> lastRequest().getJSONArray("exclude").toString().equals("[4007]"));
        assertEquals("[4001]", lastRequest().getString("ndislike"));
        assertFalse(server.user("4004").getJSONArray("dislikes").toString().contains("4007"));
        edgeTap(-1);
        ready("4007");
        assertEquals("[4001,4002,4003,4005,4006]", info("ndislike"));
    }

    @Test
    public void rightToLeftTheSearchPageAsksAgainWhenComeBackTo() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("he")); // the pages run right to left: Search is the last
        try {
            signIn("ethan@example.com", "ethan1234");
            ContentValues cv = new ContentValues();
            cv.put("minAge", 58);
            cv.put("maxAge", 70);
            new DBManager().update("tbl_info", cv, "");
            startApp();
            until(() -> waitMsg().equals("No profiles nearby,\nretry later..."));
            int asked = requests.size();
            ViewPager pager = (ViewPager) main.findViewById(R.id.mainView);
            pager.setCurrentItem(2);
            run(600);
            pager.setCurrentItem(3);
            until(() -> requests.size() > asked);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cardsComeOnceTheLocationIsAllowedWithTheIpPlaceKnown() throws Exception {
        signIn("olivia@example.com", "olivia1234");
        // a chosen place first: its cards come while the IP place is looked up
        ContentValues cv = new ContentValues();
        cv.put("locType", 1);
        cv.put("LocUse", "[-122.2712,37.8044]");
        new DBManager().update("tbl_info", cv, "");
        startApp();
        ready(null);
        until(() -> search.coordinates != null);
        // then the device's location (none here), as Discovery saves it: the app asks for it
        cv.put("locType", 0);
        new DBManager().update("tbl_info", cv, "");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("trydateCallback").putExtra("action", "resetAll"));
        run(600);
        int asked = requests.size();
        ShadowActivity.PermissionsRequest rq = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, rq.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(rq.requestedPermissions);
        main.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> requests.size() > asked);
        ready(null);
    }
}
