package com.jalvizo.trydate;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        Thread t = new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket in = relay.accept(), out = new Socket(InetAddress.getLoopbackAddress(), target);
                    pipe(in.getInputStream(), out.getOutputStream(), true);
                    pipe(out.getInputStream(), in.getOutputStream(), false);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void pipe(InputStream from, OutputStream to, boolean record) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(from, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (record && line.contains("\"getCards\""))
                        requests.add(new JSONArray(line).getJSONArray(1).getJSONObject(1));
                    to.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    to.flush();
                }
                to.close();
            } catch (Exception e) {
                // connection ended
            }
        });
        t.setDaemon(true);
        t.start();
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

    // ---------- the way in and around ----------

    /** Starts the app (signed in) on its first tab, the Search tab, and waits for its top card. */
    void startApp() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TryDate) search = (TryDate) f;
        cards = (CardView) search.getView().findViewById(R.id.cardFrame);
    }

    /** Runs the main looper's clock on in 50 ms steps until cond holds (replies come from other threads). */
    static void until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) System.out.println("DEBUG timeout requests=" + requests);
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
            Thread.sleep(5);
        }
    }

    static void run(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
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

    View no() {
        return button(1);
    }

    View back() {
        return button(2);
    }

    View yes() {
        return button(3);
    }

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

    static String info(String column) {
        Cursor c = new DBManager().select("select " + column + " from tbl_info", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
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
        // more cards come for the emptying stack (Ava, from further away); the newest swipes stay on
        // the device while their side cards can be rewound
        ready("4006");
        assertEquals("[4001,4002]", lastRequest().getJSONArray("exclude").toString());
        assertEquals("[]", lastRequest().getString("nlike"));
        assertEquals(0, server.user("4003").getJSONArray("likes").length());

        // Liam comes back later: the new card screen sends them, and the like back makes the match
        app.pause().stop().destroy();
        startApp();
        until(() -> {
            Cursor c = new DBManager().select("select nm from tbl_con where user_id=4001", null);
            boolean has = c.getCount() == 1;
            c.close();
            return has;
        });
        JSONArray convos = server.convos("4003");
        assertEquals(1, convos.length());
        assertTrue(convos.getJSONObject(0).getJSONArray("users").toString().contains("4001"));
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
        View pager = main.findViewById(R.id.mainView);
        float x = pager.getWidth() - 5, y = pager.getHeight() / 3f;
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> liked.equals(topId()));
        assertEquals("[]", info("nlike"));
        run(600);
        assertFalse(back().isEnabled()); // nothing left to rewind
        assertEquals(-1, cards.lastLikePos);
        assertEquals(-1, cards.lastDislikePos);
    }

    // ---------- J7 ----------

    @Test
    public void aCardsPhotoOpensTheFullProfileAndItsPhotosFullScreen() throws Exception {
        signIn("emma@example.com", "emma1234");
        startApp();
        ready(null);
        JSONObject shownUser = server.user(topId());
        View img = top().findViewById(R.id.imageView2);
        until(() -> ((android.widget.ImageView) img).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        while (org.robolectric.Shadows.shadowOf(main).getNextStartedActivity() != null) ; // the location permission asked
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 50, 0));
        until(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
        assertEquals(shownUser.getString("aws_id"), intent.getStringExtra("userId"));
        assertEquals(shownUser.getJSONArray("pOrder").toString(), intent.getStringExtra("all_imgs"));

        Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        android.widget.GridView grid = (android.widget.GridView) profile.findViewById(R.id.gridview);
        until(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        android.content.Intent full = org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(FullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(shownUser.getString("aws_id"), full.getStringExtra("aws_id"));
        FullScreen screen = Robolectric.buildActivity(FullScreen.class, full).setup().get();
        android.widget.ImageView page = (android.widget.ImageView) screen.findViewById(0);
        until(() -> page.getDrawable() != null);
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
        ((TextView) find(pop, android.widget.EditText.class, null)).setText("Hi! Loved your brunch tip.");
        find(pop, android.widget.Button.class, "Send").performClick();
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
}
