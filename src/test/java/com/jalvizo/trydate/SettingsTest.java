/*
 * Drives the settings tab of MainActivity and each screen it opens under Robolectric, then checks
 * that the user's changes reach both the test server (read through server.user) and the local info
 * table (read through info). Each test calls openSettings, which signs in, builds MainActivity,
 * shows page 3 and leaves the activity in main and the Settings fragment in settings. Started
 * activities are never launched on their own: tap and tapRow return the queued intent, open builds
 * it, and receiveResult carries results back by hand. Every input step is followed by idle so
 * posted work has run before the asserts read state.
 */
package com.jalvizo.trydate;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.login.widget.LoginButton;
import com.jalvizo.trydate.RangeSeekBar.RangeSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12-J21: the Settings tab and the screens it opens, against the stand-in server. */
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest extends AppTest {
    /**
     * The activity from the latest startApp; tap reads the intents it queues, and a second
     * startApp replaces it.
     */
    MainActivity main;
    Settings settings;

    /**
     * Static fields outlive a single test, so each one is put back to a known value before the
     * next test signs in.
     */
    @Before
    public void resetStatics() {
        // animations off, as the device setting does: the card search animation loops forever and
        // its frames (which move Robolectric's clock) would keep one idle from ever ending
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        MainActivity.pageInApp = 1;
        TryDate.questions = false;
        TryDate.callNeededIfLeft = false;
    }

    /**
     * Hides the Settings fragment's menu after each test; the same call is made by hand before a
     * second startApp in the location test.
     */
    @After
    public void stopBackgroundTimer() {
        if (settings != null) settings.setMenuVisibility(false);
    }

    // ---------- the way in: sign in, start, the Settings tab ----------

    Settings openSettings(String email, String pass) throws Exception {
        // signIn runs first so MainActivity finds a stored account instead of sending the user to
        // sign up.
        signIn(email, pass);
        return startApp();
    }

    /**
     * Builds MainActivity through its full lifecycle, selects page 3, lets the page settle, then
     * keeps the last Settings fragment found among the attached fragments.
     */
    Settings startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.mainView)).setCurrentItem(3);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Settings) settings = (Settings) f;
        return settings;
    }

    /** Taps a cell of the settings grid and returns the activity it starts. */
    Intent tap(int pos) {
        // The tall screen set by @Config keeps the cells the tests tap laid out; a cell off screen
        // would have no child view.
        AdapterView<?> grid = (AdapterView<?>) settings.getView().findViewById(R.id.settingGrid);
        // getChildAt counts from the first visible cell, so the adapter position is shifted by it;
        // with the first visible at 0, pos 5 is child 5.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
        idle();
        // Null when the tap started nothing, as with the sign-out cell, whose result is ignored.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * setup drives create, start and resume, and idle then runs whatever those callbacks posted.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Runs the main looper, frames included. */
    static void idle() {
        // Advances the clock by 50 ms and runs every task due by then; work delayed longer needs
        // waitFor, often with idle inside its check.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null for a position that has no laid-out row.
     */
    static View row(Activity a, int pos) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * Adapter position and row id are both passed as pos, as tap does for the grid.
     */
    static Intent tapRow(Activity a, int pos) {
        ((ListView) a.findViewById(R.id.listView)).performItemClick(row(a, pos), pos, pos);
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first match in pre-order.
     */
    @SuppressWarnings("unchecked")
    static <V extends View> V find(View root, Class<V> type, String text) {
        // A non-null text is compared by casting to TextView, so text must be null unless type is
        // a TextView kind such as Button or Switch.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return (V) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type, text);
                if (v != null) return v;
            }
        return null;
    }

    /**
     * Collects text in pre-order from every TextView below root, including buttons and switches,
     * since both extend TextView.
     */
    static List<String> texts(View root) {
        List<String> r = new ArrayList<>();
        if (root instanceof TextView) r.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return r;
    }

    /**
     * Null when no dialog has been shown or the latest one has no message view, as with a date
     * picker.
     */
    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; the latest dialog must be a support
     * AlertDialog or the cast fails.
     */
    static void alertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Sets text directly with no key events.
     */
    static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    /** Drags a RangeSeekBar thumb from one fraction of its track to another. */
    static void slide(View bar, double from, double to) {
        // A fraction f maps to x = r + f * w, where r is a 12 dp inset at each end and w is the
        // track between them; at density 1 on a 336 px bar, r = 12, w = 312 and f = 0.5 gives x =
        // 168, with y at the middle of the bar's height.
        float r = 12 * bar.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r, y = bar.getHeight() / 2f;
        // Callers pass the thumb's current fraction as from, so the press lands on that thumb
        // before the move and release at to.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) (r + from * w), y, 0));
        // Event times of 0, 10 and 20 ms keep the down, move and up in order as one gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (float) (r + to * w), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, (float) (r + to * w), y, 0));
    }

    static JSONObject user(String idOrEmail) throws Exception {
        // May return null, as the email-change test allows for while the new address is not yet
        // known.
        return server.user(idOrEmail);
    }

    // ---------- J12 ----------

    @Test
    public void hubOpensSectionsSharesBySmsAndShowsWebPages() throws Exception {
        // The signed-in account's first name appears somewhere in the fragment's text.
        openSettings("liam@example.com", "liam1234");
        assertTrue(texts(settings.getView()).contains("Liam"));
        // the header behind the name takes the second photo
        assertEquals(server.user("liam@example.com").getJSONArray("pOrder").getString(1), settings.prevBgImgName);
        // The profile opened from the hub gets an empty userId, which ProfileView receives as the
        // signed-in user's own profile.
        Intent profile = tap(2);
        assertEquals(ProfileView.class.getName(), profile.getComponent().getClassName());
        assertEquals("", profile.getStringExtra("userId"));
        assertEquals(Discovery.class.getName(), tap(3).getComponent().getClassName());
        assertEquals(General.class.getName(), tap(4).getComponent().getClassName());
        assertEquals(Notification.class.getName(), tap(5).getComponent().getClassName());

        // Expected page paths for cells 6 to 8 in order, indexed by p - 6.
        String[] pages = {"privacy.html", "terms.html?app", "safety.html"};
        for (int p = 6; p <= 8; p++) {
            Intent page = tap(p);
            assertEquals(Webview.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").endsWith("/" + pages[p - 6]));
        }
        // The page is built from the intent and must load exactly the url it was given.
        Webview privacy = open(Webview.class, tap(6));
        assertEquals(privacy.getIntent().getStringExtra("url"), shadowOf(privacy.webView).getLastLoadedUrl());
        // Cell 9 passes no url, yet the page it opens still loads the about page.
        Intent about = tap(9);
        assertNull(about.getStringExtra("url"));
        assertTrue(shadowOf(open(Webview.class, about).webView).getLastLoadedUrl().endsWith("/about.html"));

        // Sharing is a plain ACTION_VIEW on "sms:" with the message in the sms_body extra.
        Intent sms = tap(10);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("TryDate"));
    }

    // ---------- J13 ----------

    @Test
    public void discoveryPreferencesReachTheServerOnLeave() throws Exception {
        openSettings("liam@example.com", "liam1234");
        // The switch in row 0 starts on, so one click makes the account hidden, which the server
        // stores as visible 0.
        Discovery d = open(Discovery.class, tap(3));
        find(row(d, 0), Switch.class, null).performClick();                  // not discoverable
        RangeSeekBar<?> age = find(row(d, 3), RangeSeekBar.class, null);      // 18..56 for Liam's age
        // The age track spans 18 to 56, 38 steps, so age v sits at (v - 18) / 38: the upper thumb
        // moves from 1 to 22/38 (40), then the lower from 0 to 7/38 (25).
        slide(age, 1, (40 - 18) / 38.0);
        slide(age, 0, (25 - 18) / 38.0);
        assertTrue(texts(row(d, 3)).contains("25-40"));
        // The orientation buttons set seek; Bisexual arrives on the server as 2.
        find(row(d, 4), Button.class, "Bisexual").performClick();
        // Miles v sit at (v - 1) / 200, so the press starts on the 50-mile mark at 49/200 and ends
        // at 99/200, which is 100 miles.
        slide(find(row(d, 6), RangeSeekBar.class, null), (50 - 1) / 200.0, (100 - 1) / 200.0);
        assertTrue(texts(row(d, 6)).contains("100 Miles"));
        // Nothing is sent while sliding; leaving the screen with Back sends all the choices
        // together.
        d.onBackPressed();

        // Waiting on the distance alone, the remaining fields are read once it has landed.
        waitFor(() -> user("liam@example.com").getInt("dis") == 100);
        JSONObject liam = user("liam@example.com");
        assertEquals(0, liam.getInt("visible"));
        assertEquals(25, liam.getInt("minAge"));
        assertEquals(40, liam.getInt("maxAge"));
        assertEquals(2, liam.getInt("seek"));
        // SQLite's || joins the stored columns with '|' in the order discoverable, minAge, maxAge,
        // seek, distance.
        assertEquals("0|25|40|2|100", info("discoverable||'|'||minAge||'|'||maxAge||'|'||seek||'|'||distance"));
    }

    @Test
    public void addressFromTheSearchIsSentAndKept() throws Exception {
        openSettings("mia@example.com", "mia12345");
        Discovery d = open(Discovery.class, tap(3));
        // Choosing Location turns row 9 into the address search that the next tap opens.
        find(row(d, 8), Button.class, "Location").performClick();
        idle();
        Intent search = tapRow(d, 9);
        // Password serves three pages: 0 for the password, 1 for the email and 2 for this address
        // search.
        assertEquals(2, search.getIntExtra("pageType", -1));
        Password p = open(Password.class, search);
        type(p.findViewById(R.id.one), "Oakland");
        p.findViewById(R.id.send).performClick();
        // The address list fills from an asynchronous lookup, so the test polls for it.
        waitFor(() -> p.addresses.size() > 0);
        assertEquals("Oakland, CA, United States", p.addresses.get(0));
        // Tapping a result finishes the search with a result intent, which receiveResult hands
        // back to Discovery by hand.
        tapRow(p, 0);
        assertTrue(p.isFinishing());
        shadowOf(d).receiveResult(search, Activity.RESULT_OK, shadowOf(p).getResultIntent());

        // The coordinate pair is stored with longitude first, so index 0 holds -122.2712.
        waitFor(() -> user("mia@example.com").getJSONArray("loc_gps").length() == 2);
        JSONObject mia = user("mia@example.com");
        // A searched address is stored as locType 1.
        assertEquals(1, mia.getInt("locType"));
        assertEquals(-122.2712, mia.getJSONArray("loc_gps").getDouble(0), 1e-6);
        // what the card request (TryDate.requestNewCards) and Discovery read back
        assertEquals(-122.2712, new JSONArray(info("LocUse")).getDouble(0), 1e-6);
        // A fresh Discovery shows the kept address from the local table.
        Discovery again = open(Discovery.class, new Intent(main, Discovery.class));
        assertTrue(texts(again.findViewById(R.id.listView)).contains("Oakland, CA, United States"));
    }

    @Test
    public void discoveryNamesThePlaceFromIpThenFromTheDeviceLocation() throws Exception {
        openSettings("emma@example.com", "emma1234");
        // No location permission is granted yet, so the place name comes from the IP lookup and
        // then the geocode.
        final Discovery byIp = open(Discovery.class, tap(3));       // no fix: ip-api, then geocode
        // idle runs inside the check because the reply updates the list through the main looper.
        waitFor(() -> {
            idle();
            return texts(byIp.findViewById(R.id.listView)).contains("San Francisco, CA, US");
        });
        byIp.onBackPressed();

        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and plants a fresh GPS fix, so the next start can name the place
        // from the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location oakland = new Location(LocationManager.GPS_PROVIDER);
        oakland.setLatitude(37.8044);
        oakland.setLongitude(-122.2712);
        oakland.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, oakland);
        // The first fragment is put in the state the @After leaves it in before a second
        // MainActivity is built.
        settings.setMenuVisibility(false);
        startApp();                                               // a new start clears the kept place
        final Discovery byGps = open(Discovery.class, tap(3));
        waitFor(() -> {
            idle();
            return texts(byGps.findViewById(R.id.listView)).contains("Oakland, CA, US");
        });
        // The place name from the fix is also stored locally under myGPS.
        assertEquals("Oakland, CA, US", info("myGPS"));
    }

    // ---------- J15 ----------

    @Test
    public void generalChangesNameBirthDateAndGender() throws Exception {
        openSettings("noah@example.com", "noah1234");
        General g = open(General.class, tap(4));
        // The name field is found by its current text and overwritten.
        type(find(row(g, 1), TextView.class, "Noah"), "Nolan");
        // R.id.six opens the birth-date picker.
        g.findViewById(R.id.six).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 is May and the date is 1990-05-20, the same one parsed
        // below.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        g.findViewById(R.id.one).performClick();
        // The context-menu handler is called directly with an item of id -1.
        g.onContextItemSelected(new RoboMenuItem(-1));           // "Female"
        assertEquals("Change your gender to Female?", alertText());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Female", ((TextView) g.findViewById(R.id.one)).getText().toString());
        g.onBackPressed();
        assertTrue(g.isFinishing());

        // Parsed at local midnight with the default time zone, then turned from milliseconds into
        // seconds as the server stores it.
        long bday = new SimpleDateFormat("yyyy-MM-dd").parse("1990-5-20").getTime() / 1000;
        waitFor(() -> user("noah@example.com").getString("nm").equals("Nolan"));
        assertEquals(bday, user("noah@example.com").getLong("bday"));
        // After the change to Female, seek on the server reads 4.
        assertEquals(4, user("noah@example.com").getInt("seek"));
        assertEquals("Nolan|" + bday + "|4", info("nm||'|'||bday||'|'||seek"));
    }

    @Test
    public void generalRefusesBadNamesAndUnder18() throws Exception {
        openSettings("emma@example.com", "emma1234");
        General g = open(General.class, tap(4));
        TextView name = find(row(g, 1), TextView.class, "Emma");
        // Each pair is an input and the alert that Back must show; the first input is 21 letters,
        // one past the limit.
        String[][] cases = {
                {"Abcdefghijklmnopqrstu", "First name should not exceed 20 characters."},
                {"Emma2", "First name should contain only letters."},
                {"Anna Mae Lee", "First name should not contain more than one blank space."},
        };
        for (String[] c : cases) {
            type(name, c[0]);
            // Back validates the name first; a rejected name keeps the screen open.
            g.onBackPressed();
            assertEquals(c[1], alertText());
            assertFalse(g.isFinishing());
            // Dismissed so the next alertText reads the dialog raised by the next case.
            ShadowDialog.getLatestDialog().dismiss();
        }
        type(name, "Emmy");
        g.findViewById(R.id.six).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1st seventeen years back always gives an age of exactly 17, whatever today's
        // date is.
        picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 17, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        g.onBackPressed();
        assertEquals("You must be at least 18 years old to use TryDate.", alertText());
        assertFalse(g.isFinishing());
        // The valid name is not sent while the date is refused.
        assertEquals("Emma", user("emma@example.com").getString("nm"));
        // the date put right, Back sends the new name with it
        ShadowDialog.getLatestDialog().dismiss();
        g.findViewById(R.id.six).performClick();
        idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 3 is April, giving 1998-04-13, an adult date that lets Back finish.
        picker.updateDate(1998, 3, 13);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        g.onBackPressed();
        assertTrue(g.isFinishing());
        waitFor(() -> user("emma@example.com").getString("nm").equals("Emmy"));
        assertEquals("Emmy", info("nm"));
    }

    // ---------- J16 ----------

    @Test
    public void generalChangesEmailAndPasswordThroughPassword() throws Exception {
        openSettings("ethan@example.com", "ethan1234");
        General g = open(General.class, tap(4));
        // Row 4 opens the email page, type 1; row 5 below opens the password page, type 0.
        Intent emailPage = tapRow(g, 4);
        assertEquals(1, emailPage.getIntExtra("pageType", -1));
        Password p = open(Password.class, emailPage);
        type(p.findViewById(R.id.one), "ethan.new@example.com");
        p.findViewById(R.id.send).performClick();
        // The result is handed back by hand, and General shows the new email at once.
        shadowOf(g).receiveResult(emailPage, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("ethan.new@example.com", ((TextView) g.findViewById(R.id.four)).getText().toString());

        Intent passPage = tapRow(g, 5);
        assertEquals(0, passPage.getIntExtra("pageType", -1));
        p = open(Password.class, passPage);
        // Field one holds the current password, fields two and three the new one twice.
        type(p.findViewById(R.id.one), "ethan1234");
        type(p.findViewById(R.id.two), "ethan5678");
        type(p.findViewById(R.id.three), "ethan5678");
        p.findViewById(R.id.send).performClick();
        shadowOf(g).receiveResult(passPage, Activity.RESULT_OK, shadowOf(p).getResultIntent());

        // The lookup by the new address returns null until the email change has landed, hence the
        // null check.
        waitFor(() -> user("ethan.new@example.com") != null && user("ethan.new@example.com").getString("pass").equals("ethan5678"));
        assertEquals("ethan5678", info("pass"));
        assertEquals("ethan.new@example.com", info("email"));
    }

    // ---------- J17 ----------

    @Test
    public void facebookLinkAndUnlinkReachTheServer() throws Exception {
        openSettings("olivia@example.com", "olivia1234");
        General g = open(General.class, tap(4));
        LoginButton fb = find(row(g, 7), LoginButton.class, null);
        fb.performClick();
        ShadowActivity.IntentForResult login = shadowOf(g).getNextStartedActivityForResult();
        // The login button must start the SDK's login activity for a result with this request
        // code.
        assertEquals(64206, login.requestCode);
        // The SDK's login screen is built from that intent and its result code and intent are
        // forwarded to General.
        FacebookActivity fbScreen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        shadowOf(g).receiveResult(login.intent, shadowOf(fbScreen).getResultCode(), shadowOf(fbScreen).getResultIntent());
        idle();
        waitFor(() -> user("olivia@example.com").getString("fb_id").equals("10153820494812345"));
        // The linked id is kept in the "info" preferences.
        assertEquals("10153820494812345", g.getSharedPreferences("info", 0).getString("fb_id", ""));
        // Linking leaves a dialog open, which is closed before the next click.
        ShadowDialog.getLatestDialog().dismiss();

        // Now logged in, the same button logs out and asks whether to unlink as well.
        find(row(g, 7), LoginButton.class, null).performClick();  // log out of Facebook
        idle();
        assertEquals("Would you also like to unlink your Facebook account from TryDate database?", alertText());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> user("olivia@example.com").getString("fb_id").equals(""));
        // Unlinking removes the key rather than blanking it.
        assertFalse(g.getSharedPreferences("info", 0).contains("fb_id"));
    }

    // ---------- J18 ----------

    @Test
    public void notificationSwitchesReachTheServer() throws Exception {
        openSettings("emma@example.com", "emma1234");
        Notification n = open(Notification.class, tap(5));
        // Rows 2 and 8 are switched off; the profile note is left on and is checked to stay 1.
        find(row(n, 2), Switch.class, null).performClick();      // new match
        find(row(n, 8), Switch.class, null).performClick();      // read receipts
        n.onBackPressed();
        assertTrue(n.isFinishing());
        waitFor(() -> user("emma@example.com").getJSONObject("notes").getInt("match_note") == 0);
        assertEquals(0, user("emma@example.com").getJSONObject("notes").getInt("lread"));
        assertEquals(1, user("emma@example.com").getJSONObject("notes").getInt("prof_note"));
        // The kept preference array is compared whole, as stored.
        assertEquals("[0,1,1]", n.getSharedPreferences("info", 0).getString("note", ""));
        assertEquals("0|0", info("match_note||'|'||lread"));
    }

    // ---------- J19 ----------

    @Test
    public void biographyFromMyProfileReachesTheServer() throws Exception {
        openSettings("liam@example.com", "liam1234");
        ProfileView me = open(ProfileView.class, tap(2));
        // The bio text's parent row holds the edit button as its second child.
        ViewGroup bioRow = (ViewGroup) me.findViewById(R.id.seven).getParent();
        bioRow.getChildAt(1).performClick();                      // the edit button beside the bio
        Intent edit = shadowOf(me).getNextStartedActivity();
        assertEquals(Biography.class.getName(), edit.getComponent().getClassName());
        Biography b = open(Biography.class, edit);
        type(b.findViewById(R.id.one), "Coffee first, then trails.");
        // Update finishes the editor and returns page "bio" to the caller.
        find(b.findViewById(R.id.layout), Button.class, "Update").performClick();
        assertTrue(b.isFinishing());
        assertEquals("bio", shadowOf(b).getResultIntent().getStringExtra("page"));
        waitFor(() -> user("liam@example.com").getString("bio").equals("Coffee first, then trails."));
        assertEquals("Coffee first, then trails.", info("bio"));

        // with no bio stored, Back leaves the untouched editor
        ContentValues noBio = new ContentValues();
        // Sets the locally stored bio to SQL NULL, so the editor opens empty.
        noBio.putNull("bio");
        new DBManager().update("tbl_info", noBio, "");
        // Reuses the same edit intent against the now empty bio.
        Biography empty = open(Biography.class, edit);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aFirstBackgroundFromMyProfileRefreshesTheGrid() throws Exception {
        // With one picture there is no second photo for the header, so no background name is kept
        // yet.
        openSettings("noah@example.com", "noah1234");     // one picture: no background yet
        assertNull(settings.prevBgImgName);
        // A one-element array lets the anonymous observer record the change.
        final boolean[] refreshed = {false};
        ((GridView) settings.getView().findViewById(R.id.settingGrid)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { refreshed[0] = true; }
        });
        // Copies the first image into slot 2 of all_imgs; JSONArray.put at an index pads any gap
        // with nulls.
        JSONArray imgs = new JSONArray(info("all_imgs"));
        imgs.put(2, imgs.getString(0));
        ContentValues bg = new ContentValues();
        bg.put("all_imgs", imgs.toString());
        new DBManager().update("tbl_info", bg, "");
        // Calls the result handler directly as a return from the profile page, which must notify
        // the grid's adapter of the new background.
        settings.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("page", "profileView"));
        assertTrue(refreshed[0]);
    }

    // ---------- J20 ----------

    @Test
    public void signOutClearsTheAccountAndReturnsToSignUp() throws Exception {
        openSettings("liam@example.com", "liam1234");
        // Cell 11 is sign-out; the warning must be confirmed before anything is cleared.
        tap(11);
        assertEquals("Only recent messages are backed up upon signout, do you wish to continue?", alertText());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // Sign-out ends with main finishing, after the stored user id and the local info row are
        // cleared.
        waitFor(() -> main.isFinishing());
        assertEquals("", main.getSharedPreferences("info", 0).getString("i", ""));
        assertEquals(null, info("nm"));
        // MainActivity restarts itself, and with no account kept the new one sends the user to
        // SignUp.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(SignUp.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------- J21 ----------

    @Test
    public void deleteAccountWithWrongPasswordFailsThenDeletes() throws Exception {
        openSettings("ava@example.com", "ava12345");
        Intent generalPage = tap(4);
        General g = open(General.class, generalPage);
        find(row(g, 9), TextView.class, "Delete Account").performClick();
        Intent deletePage = shadowOf(g).getNextStartedActivity();
        DeleteAccount del = open(DeleteAccount.class, deletePage);
        // the paragraph sits on the dark background: its default text colour is light
        assertEquals(Color.WHITE, find(row(del, 0), TextView.class, null).getCurrentTextColor());
        // The account's email is typed as the confirmation the delete page asks for.
        type(del.findViewById(R.id.one), "ava@example.com");
        Button delete = find(row(del, 5), Button.class, "Delete Account");

        // the password was changed on another device: the kept one is wrong
        server.receive(new JSONArray("[['4006','9'],['infoUpdate',{},'password','ava12345','ava-elsewhere']]"));
        // With the stored password no longer matching, the server refuses the delete and the
        // network alert appears.
        delete.performClick();
        waitFor(() -> "There was a problem communicating with server, please check your network connection and try again.".equals(alertText()));
        assertFalse(del.isFinishing());
        assertFalse(user("4006").getBoolean("deleted"));
        ShadowDialog.getLatestDialog().dismiss();

        // The server-side password is put back to the kept one, and the retry waits until the app
        // reports its socket connected again.
        server.receive(new JSONArray("[['4006','9'],['infoUpdate',{},'password','ava-elsewhere','ava12345']]"));
        final AppDelegate app = (AppDelegate) del.getApplication();
        waitFor(() -> app.isSocketConnected);
        delete.performClick();
        // A successful delete finishes the page and clears the stored user id.
        waitFor(() -> del.isFinishing());
        assertTrue(user("4006").getBoolean("deleted"));
        assertEquals("", del.getSharedPreferences("info", 0).getString("i", ""));
        // Results travel back by hand: DeleteAccount to General, General to MainActivity, each
        // finishing in turn, and MainActivity then starts itself again.
        shadowOf(g).receiveResult(deletePage, Activity.RESULT_OK, shadowOf(del).getResultIntent());
        assertTrue(g.isFinishing());
        shadowOf(main).receiveResult(generalPage, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
