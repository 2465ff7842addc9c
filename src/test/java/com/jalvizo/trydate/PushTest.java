/*
 * Robolectric tests that drive the app's Firebase messaging and instance ID services and check
 * what follows: the notifications posted, the socket swapped for a new one, the push token kept in
 * prefs and delivered to the server, and the incoming call screens. Each test starts with
 * AppDelegate.isOnline at 0, so a push is handled as if the app were in the background until an
 * activity is started. Sign-in, waiting, prefs and the server come from AppTest, and activity
 * starting from AccountTest.
 */
package com.jalvizo.trydate;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.jalvizo.trydate.AccountTest.next;
import static com.jalvizo.trydate.AccountTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 pushes, J38 push token refresh, J39 the incoming call screen. */
public class PushTest extends AppTest {

    @Before
    public void background() {
        // Reset before every test because the flag is static and an earlier test may have left it
        // at 1; the first assertions rely on the offline branch posting a notification.
        AppDelegate.isOnline = 0;
    }

    /**
     * Builds the message from alternating keys and values, e.g. push("badge", "1", "msg", "x")
     * puts badge=1 and msg=x in the bundle; an odd number of arguments makes keyValues[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    static RemoteMessage push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void pushShowsANotificationOfflineAndRestartsTheSocketOnline() throws Exception {
        MyFirebaseMessagingService fms = Robolectric.setupService(MyFirebaseMessagingService.class);
        fms.onMessageReceived(push("badge", "1", "msg", "Emma sent you a message"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("TryDate", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Emma sent you a message", shadowOf(shown.get(0)).getContentText().toString());
        // Calling notification() directly checks its own output: the notification read back under
        // id 0 has the given text, the "tryNote" channel and the appnote small icon.
        fms.notification(fms, "TryDate", "Liam liked you");
        Notification own = shadowOf(nm).getNotification(0);
        assertEquals("Liam liked you", shadowOf(own).getContentText().toString());
        assertEquals("tryNote", own.getChannelId());
        assertEquals(R.drawable.appnote, own.getSmallIcon().getResId());

        // online (a quiet screen in front), on a connection the server has not been heard on for 20 s
        signIn("liam@example.com", "liam1234");
        start(Questions.class, new Intent().setClassName("com.jalvizo.trydate", Questions.class.getName()));
        // Starting an activity is what turns isOnline to 1, so the reconnect push below takes the
        // online branch.
        assertEquals(1, AppDelegate.isOnline);
        final AppDelegate del = (AppDelegate) RuntimeEnvironment.getApplication();
        waitFor(() -> del.isSocketConnected);
        final Socket before = del.socket;
        // Sets the last-heard time 20000 ms in the past, so the connection looks silent for 20 s
        // when the push arrives.
        int silentSince = (int) System.currentTimeMillis() - 20000;
        AppDelegate.lastRecNote = silentSince;
        // The push is handled on a separate thread; the test first waits for the new socket and
        // only joins the thread afterwards.
        Thread fcm = new Thread(() -> fms.onMessageReceived(push("reconnect", "1")));
        fcm.start();
        // Requires a different Socket object, because isSocketConnected alone was already true
        // before the push.
        waitFor(() -> del.isSocketConnected && del.socket != null && del.socket != before);
        assertTrue(before.isClosed());
        // The restart moves lastRecNote forward from the value set above.
        assertTrue(AppDelegate.lastRecNote > silentSince);
        fcm.join();
        assertEquals(1, shown.size());
    }

    @Test
    public void refreshedTokenIsStoredAndReachesTheServer() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The stored value is the token with a leading flag: "1" right after the refresh, and "0"
        // at the end of this test, once the server holds the token.
        assertEquals("1" + token, prefs().getString("tok", ""));

        // signing in on this install sends firstTimeInfo from the launcher's "start" step
        signIn("ava@example.com", "ava12345");
        start(MainActivity.class, null);
        String devId = prefs().getString("devId", "");
        // The server keeps tokens keyed by this install's devId; the send is asynchronous, so the
        // test polls until the key appears.
        waitFor(() -> server.user("4006").getJSONObject("tokens").has(devId));
        assertEquals(token, server.user("4006").getJSONObject("tokens").getString(devId));

        // Firebase refreshes the token while signed in: the next connection takes it to the server
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.iid", 0).edit().clear().commit();
        // Clearing Firebase's own prefs before this second refresh makes it hand out a new token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String fresh = FirebaseInstanceId.getInstance().getToken();
        ((AppDelegate) RuntimeEnvironment.getApplication()).restartSocket();
        // Only the restarted connection delivers the fresh token, so the test waits until the
        // server's entry for devId changes to it.
        waitFor(() -> fresh.equals(server.user("4006").getJSONObject("tokens").getString(devId)));
        assertEquals("0" + fresh, prefs().getString("tok", ""));
    }

    @Test
    public void incomingCallAcceptOpensTheCallAndDeclineEndsIt() throws Exception {
        // Liam likes Emma back from another device: the match reaches this app on sign-in
        server.receive(new JSONArray("[['4003'],['getCards',{'nlike':[4001],'callback':'trydateCallback','act':'cards'}]]"));
        signIn("liam@example.com", "liam1234");
        // Waits until the match has been stored locally, so the call push below can find user
        // 4001.
        waitFor(() -> new DBManager().affectedRows("select count(*) from tbl_con where user_id=4001") == 1);

        // Emma calls: Firebase delivers the call push with her id
        MyFirebaseMessagingService fms = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A push that carries only withUser is handled as a call: one notification reading
        // "someone is calling." on the "tryNote" channel, which is created on the way.
        fms.onMessageReceived(push("withUser", "4001"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("someone is calling.", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals("tryNote", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertTrue(nm.getNotificationChannel("tryNote") != null);
        // The call screen is started through the main looper, so its clock is run for 2 s before
        // the started intent is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OnCallActivityNew call = start(OnCallActivityNew.class, ring);
        // The caller line is built from the match id, e.g. 4001 gives "Match #4001\nIncoming video
        // call".
        assertEquals("Match #4001\nIncoming video call", ((TextView) call.findViewById(R.id.caller_nm)).getText().toString());
        call.findViewById(R.id.accept_btn).performClick();
        assertTrue(call.isFinishing());
        VideoActivity video = next(call, VideoActivity.class);
        assertEquals("4001", video.getIntent().getExtras().get("withUser").toString());
        assertEquals("Match #4001", ((TextView) video.findViewById(R.id.callerNm)).getText().toString());
        video.findViewById(R.id.endCall).performClick();
        assertTrue(video.isFinishing());

        // the call comes to a locked device: the lock and the screen come back when the call screen goes
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // Built through a controller so the test can destroy the screen itself and see what it
        // releases.
        ActivityController<OnCallActivityNew> ringing = Robolectric.buildActivity(OnCallActivityNew.class, ring).setup();
        OnCallActivityNew again = ringing.get();
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(again.kgl);
        // While ringing on a locked device, the keyguard lock is disabled and the wake lock wl is
        // held; after destroy both are undone.
        assertFalse(lock.isEnabled());
        assertTrue(again.wl.isHeld());
        again.findViewById(R.id.decline_btn).performClick();
        assertTrue(again.isFinishing());
        ringing.destroy();
        assertTrue(lock.isEnabled());
        assertFalse(again.wl.isHeld());
        // Declining also starts the home screen.
        Intent home = shadowOf(again).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Olivia calls next: a tap on the ongoing notification opens her call
        fms.onMessageReceived(push("withUser", "4002"));
        // The newest call notification is read at index 0, and its tap intent carries the caller's
        // id.
        PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
        assertEquals("4002", shadowOf(tap).getSavedIntent().getStringExtra("withUser"));
    }
}
