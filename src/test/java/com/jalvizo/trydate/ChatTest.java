package com.jalvizo.trydate;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29-J36: the Matches and Revealed lists, and the chat. The other member acts through server.receive. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTest {
    static int msgNo;

    /** A packet as another member's app sends it. */
    static void as(int userId, String command) throws Exception {
        server.receive(new JSONArray("[['" + userId + "','9']," + command + "]"));
    }

    /** A member who signed up on the server (not on this app); password "pass1234". */
    static int member(String nm) throws Exception {
        server.receive(new JSONArray("[['0'],['signUp',{'callback':'none'},{'nm':'" + nm + "','bday':631152000,'email':'"
                + nm + "@example.com','pass':'pass1234','seek':5,'gender':1}]]"));
        return server.user(nm + "@example.com").getInt("id");
    }

    /** The member's swipe right reaching the server (a like of one who liked first is a match). */
    static void like(int from, int to) throws Exception {
        as(from, "['getCards',{'callback':'none','nlike':'[" + to + "]'}]");
    }

    static JSONObject convo(int a, int b) throws Exception {
        JSONArray all = server.convos("" + a);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getJSONArray("users").toString().contains("" + b)) return all.getJSONObject(i);
        return null;
    }

    static String convoId(int a, int b) throws Exception {
        return convo(a, b).optString("convoId", "" + b);
    }

    /**
     * A member's other app sends a text or (ratio > 0) a photo, as the chat does: the first message names the match by
     * the receiver's id with flag 100, a reply to the other's message asks for "dec". Returns the message id.
     */
    static String say(int from, int to, String txt, double ratio) throws Exception {
        JSONObject c = convo(from, to);
        JSONArray msgs = c.getJSONArray("msgs");
        boolean first = c.isNull("convoId");
        String flag = first ? "100" : msgs.length() > 0 && msgs.getJSONObject(msgs.length() - 1).getInt("fromUser") != from ? "dec" : "";
        int n = ++msgNo;
        String id = from + "_9_" + n;
        as(from, "['sendMsg',{'callback':'chatviewCallback'},{'" + (first ? "" + to : c.getString("convoId")) + "':['" + to
                + "',[{'fmsg_id':" + n + ",'msg_id':'" + id + "','type':" + (ratio > 0 ? 1 : 0) + ",'toUser':" + to + ",'txt':"
                + JSONObject.quote(txt) + ",'wh_ratio':'" + ratio + "'}],'" + flag + "']}]");
        return id;
    }

    static String say(int from, int to, String txt) throws Exception {
        return say(from, to, txt, 0);
    }

    /** Two members who like each other; the first signs in on this app (it gets the match at hello). */
    static int[] matched(String me, String peer) throws Exception {
        int[] ids = {member(me), member(peer)};
        like(ids[0], ids[1]);
        like(ids[1], ids[0]);
        return ids;
    }

    /** Signs in the first; what the server kept (the match, msgs messages) is stored and broadcast before a chat opens. */
    static void signIn(int[] ids, int msgs) throws Exception {
        signIn(server.user("" + ids[0]).getString("email"), "pass1234");
        waitFor(() -> query("select user_id from tbl_con where user_id=" + ids[1]) != null
                && ("" + msgs).equals(query("select count(*) from tbl_msg where withUser=" + ids[1])));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    /** Types and taps send once the 500 ms lock after the last send is over. */
    static void send(ChatViewActivity chat, String txt) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ((EditText) chat.findViewById(R.id.msgText)).setText(txt);
        assertTrue(chat.findViewById(R.id.send).isEnabled());
        chat.findViewById(R.id.send).performClick();
    }

    /** A JPEG as a camera or the other member's app makes it. */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The other member's app: its photo to S3, then the message. */
    static String sendPhoto(int from, int to) throws Exception {
        String convoId = convoId(from, to), id = from + "_9_" + (msgNo + 1);
        for (String folder : new String[]{"chatImg/", "chatThumb/"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/trydate/" + folder
                    + convoId + "/" + id + ".jpeg").openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.getOutputStream().write(jpeg(Color.RED));
            assertEquals(200, c.getResponseCode());
        }
        return say(from, to, "", 1.3333);
    }

    /** Receives the other member's photo in the open chat and downloads the full picture with the row's button. */
    static String receivePhoto(ChatViewActivity chat, int from, int to) throws Exception {
        String id = sendPhoto(from, to);
        File thumb = new File(chat.getFilesDir(), "chatThumb/" + convoId(from, to) + "/" + id + ".jpeg");
        // a row drawn once the thumbnail's download has left the queue has the button; the list redraws
        waitFor(() -> thumb.exists() && row(chat, id) != null && find(row(chat, id), ImageButton.class, null) != null);
        chat.adapter.notifyDataSetChanged();
        ((ImageButton) find(shown(chat, position(chat, id)), ImageButton.class, null)).performClick();
        File full = new File(chat.getFilesDir(), "chatImg/" + convoId(from, to) + "/" + id + ".jpeg");
        waitFor(() -> full.exists() && row(chat, id).findViewById(R.id.one) != null);
        return id;
    }

    /** The first view in the tree of the class (and text, when given). */
    static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    /** Picks an item of the context menu the last long-press or tap opened. */
    static void menuItem(String title) {
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /** The cell the list shows for position pos, once scrolled to it and laid out. */
    static View shown(ChatViewActivity chat, int pos) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        list.setSelection(pos);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Long-presses the row shown for txt, then picks title. */
    static void longPress(ChatViewActivity chat, String txt, String title) {
        View shown = shown(chat, position(chat, txt));
        assertTrue(((TextView) shown.findViewById(R.id.bubbleMsg)).getText().toString().startsWith(txt));
        shown.performLongClick();
        menuItem(title);
    }

    /** The phone loses its network (the backend's port is closed to it) until online(); the server sees it go. */
    static void offline(Activity a, int me, int peer) throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("trydate.server.port", "" + closed.getLocalPort());
        closed.close();
        ((AppDelegate) a.getApplication()).endSocket();
        waitFor(() -> {
            as(peer, "['getStat','probe','" + me + "']");  // the peer's app asks for its presence
            JSONArray k = server.kept("" + peer);
            return k.getJSONObject(k.length() - 1).getJSONArray("data").getInt(2) < 0;
        });
    }

    @After
    public void online() {
        System.setProperty("trydate.server.port", "" + server.tcpPort());
    }

    /** Taps the bottom reveal strip: the partial profile overlay (a dialog). */
    static View overlay(ChatViewActivity chat) {
        chat.findViewById(R.id.progressLay).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    static ChatViewActivity openChat(int toId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("toId", "" + toId);
        return Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
    }

    /** The list position of the row whose bubble starts with txt (or an image row of that id), or -1. */
    static int position(ChatViewActivity chat, String txt) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(R.id.bubbleMsg);
            if ((t != null && !txt.isEmpty() && t.getText().toString().startsWith(txt)) || txt.equals(v.getTag())) return i;
        }
        return -1;
    }

    /** The row as the list draws it, or null. */
    static View row(ChatViewActivity chat, String txt) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        int i = position(chat, txt);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.twelve)).getDrawable()).getCreatedFromResId();
    }

    static String subtitle(ChatViewActivity chat) {
        CharSequence s = chat.getSupportActionBar().getSubtitle();
        return s == null ? "" : s.toString();
    }

    static boolean kept(int userId, String action, String has) throws Exception {
        JSONArray k = server.kept("" + userId);
        for (int i = 0; i < k.length(); i++)
            if (k.getJSONObject(i).optString("action").equals(action) && k.getJSONObject(i).toString().contains(has)) return true;
        return false;
    }

    static Chats chats(MainActivity main, boolean revealed) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Chats && ((Chats) f).revealed == revealed) return (Chats) f;
        return null;
    }

    /** The list's first row shows a photo, not no_image. */
    static boolean photo(Chats chats) {
        View row = ((ListView) chats.getView().findViewById(R.id.listView)).getChildAt(0);
        android.graphics.drawable.Drawable d = ((ImageView) row.findViewById(R.id.chatImg)).getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.no_image;
    }

    @Test
    public void j29ListsOpenTheChat() throws Exception {
        signIn("emma@example.com", "emma1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        waitFor(() -> chats(main, true) != null);
        like(4003, 4001);  // Liam likes Emma back
        as(4007, "['sendMsg',{'callback':'chatviewCallback'},{'4001':['4001',[{'fmsg_id':1,'msg_id':'4007_9_1','type':0,"
                + "'toUser':4001,'txt':'Hi Emma!','wh_ratio':'0'}],'directMsg']}]");  // Ethan's bonus message
        Chats matches = chats(main, false), revealed = chats(main, true);
        waitFor(() -> matches.rows.size() == 1 && revealed.rows.size() == 1);
        ListView list = (ListView) revealed.getView().findViewById(R.id.listView);
        assertEquals("Ethan", ((TextView) list.getChildAt(0).findViewById(R.id.chatNm)).getText().toString());
        waitFor(() -> photo(revealed));  // each partner's first photo, fetched for the list
        strip.getChildAt(1).performClick();
        ListView shown = list = (ListView) matches.getView().findViewById(R.id.listView);
        waitFor(() -> shown.getChildCount() == 1);
        assertEquals("Match #4003", ((TextView) list.getChildAt(0).findViewById(R.id.chatNm)).getText().toString());
        waitFor(() -> photo(matches));  // blurred before the reveal
        assertTrue(new File(main.getFilesDir(), "pBlur/" + query("select aws_id from tbl_con where user_id=4003") + ".jpeg").exists());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4003", open.getStringExtra("toId"));
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
        assertEquals("Match #4003", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void j30OpenChatHistoryPresenceRead() throws Exception {
        int[] ids = matched("ada", "ben");
        int me = ids[0], peer = ids[1];
        say(peer, me, "Hello Ada");
        say(peer, me, "How are you?");
        signIn(ids, 2);
        ChatViewActivity chat = openChat(peer);
        assertEquals("Match #" + peer, chat.getSupportActionBar().getTitle().toString());
        assertTrue(row(chat, "Hello Ada") != null && row(chat, "How are you?") != null);
        waitFor(() -> subtitle(chat).startsWith("Offline since"));  // getStat -> noQue
        as(peer, "['editStat','1','" + me + "','" + convoId(me, peer) + "']");
        waitFor(() -> subtitle(chat).equals("Typing..."));
        as(peer, "['editStat','0','" + me + "','" + convoId(me, peer) + "']");
        waitFor(() -> subtitle(chat).equals("Online"));
        // opening it read the messages: the server holds it and keeps updateRead for Ben's app
        waitFor(() -> convo(me, peer).getJSONObject("lastRead").has("" + me));
        assertTrue(kept(peer, "updateRead", convoId(me, peer)));
    }

    /** Also issue 7: both ways, with ack, delivery and read receipt. */
    @Test
    public void j31SendAndReceiveText() throws Exception {
        int[] ids = matched("cleo", "dan");
        int me = ids[0], peer = ids[1];
        signIn(ids, 0);
        ChatViewActivity chat = openChat(peer);
        send(chat, "Hi Dan");
        // the ack "sent" marks the row delivered, in tbl_msg and on screen
        waitFor(() -> "0".equals(query("select qType from tbl_msg where msg='Hi Dan'")));
        waitFor(() -> icon(row(chat, "Hi Dan")) == R.drawable.sent);
        String convoId = convoId(me, peer);
        assertEquals(convoId, query("select convoId from tbl_con where user_id=" + peer));
        assertTrue(kept(peer, "receivedMsg", "Hi Dan"));  // what Dan's app gets
        as(peer, "['read',{},'" + me + "','" + convoId + "']");  // Dan reads it
        waitFor(() -> icon(row(chat, "Hi Dan")) == R.drawable.read);
        say(peer, me, "Hi Cleo!");
        waitFor(() -> row(chat, "Hi Cleo!") != null);
        assertEquals("" + peer, query("select fromUser from tbl_msg where msg='Hi Cleo!'"));
        waitFor(() -> kept(peer, "updateRead", convoId) && convo(me, peer).getJSONObject("lastRead").has("" + me));
        // a text written into a link that died without a word goes again on the connection the 15 s watchdog makes
        server.deadLink("" + me);
        send(chat, "still there?");
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return kept(peer, "receivedMsg", "still there?") && "0".equals(query("select qType from tbl_msg where msg='still there?'"));
        });
    }

    /** A message that comes while an earlier one is still being handled is kept, then shown. */
    @Test
    public void messageWhileAnotherIsHandled() throws Exception {
        int[] ids = matched("sam", "tia");
        say(ids[1], ids[0], "hi Sam");
        signIn(ids, 1);
        ChatViewActivity chat = openChat(ids[1]);
        chat.loadingMsg = 1;  // as while the earlier message is handled
        say(ids[1], ids[0], "one more");
        waitFor(() -> row(chat, "one more") != null);
        assertFalse(chat.isFinishing());
    }

    @Test
    public void j32SendAndReceivePhoto() throws Exception {
        int[] ids = matched("eve", "finn");
        int me = ids[0], peer = ids[1];
        say(peer, me, "Send me a picture");
        signIn(ids, 1);
        ChatViewActivity chat = openChat(peer);
        String convoId = convoId(me, peer);
        // the camera button, "Choose Existing", and the gallery's pick of a photo on the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.cam).performClick();
        menuItem("Choose Existing");
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CustomGallery.class.getName(), gallery.intent.getComponent().getClassName());
        File photo = new File(chat.getCacheDir(), "beach.jpg");
        java.nio.file.Files.write(photo.toPath(), jpeg(Color.BLUE));
        Intent picked = new Intent(gallery.intent).putExtra("page", "gallery").putExtra("imgOrder", new String[]{"00"})
                .putExtra("imgsToUpload", new JSONObject().put("00", "['" + photo + "','1.3333333333333333']").toString());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        // the picture, then its thumbnail, go to S3 through the TransferService the host starts
        for (int i = 0; i < 2; i++) {
            Intent[] transfer = new Intent[1];
            waitFor(() -> (transfer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
            Robolectric.buildService(TransferService.class, transfer[0]).create().startCommand(0, 1);
        }
        waitFor(() -> "0".equals(query("select qType from tbl_msg where WH_ratio>0 and fromUser=" + me)));
        String mine = query("select originalId from tbl_msg where WH_ratio>0 and fromUser=" + me);
        assertNotNull(server.object("chatImg/" + convoId + "/" + mine + ".jpeg"));
        assertNotNull(server.object("chatThumb/" + convoId + "/" + mine + ".jpeg"));
        assertTrue(kept(peer, "receivedMsg", mine));
        // Finn's photo: the thumbnail comes by itself, the picture with the row's download button
        String theirs = receivePhoto(chat, peer, me);
        assertEquals("1.3333", query("select WH_ratio from tbl_msg where originalId='" + theirs + "'"));
    }

    /** A picked file that is no picture is not sent, nothing crashes, and texts still go. */
    @Test
    public void pickedFileThatIsNoPicture() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            int[] ids = matched("una", "val");
            say(ids[1], ids[0], "Send me a picture");
            signIn(ids, 1);
            ChatViewActivity chat = openChat(ids[1]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            chat.findViewById(R.id.cam).performClick();
            menuItem("Choose Existing");
            Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
            File notes = new File(chat.getCacheDir(), "notes.jpg");
            java.nio.file.Files.write(notes.toPath(), "not a picture".getBytes());
            Intent picked = new Intent(gallery).putExtra("page", "gallery").putExtra("imgOrder", new String[]{"00"})
                    .putExtra("imgsToUpload", new JSONObject().put("00", "['" + notes + "','1.0']").toString());
            shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, picked);
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);  // after saving and uploading it
            done.await();
            send(chat, "words still go");
            waitFor(() -> kept(ids[1], "receivedMsg", "words still go"));
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void j33CopyEditUnsendDeleteResend() throws Exception {
        int[] ids = matched("gia", "hal");
        int me = ids[0], peer = ids[1];
        say(peer, me, "Hello Gia");
        signIn(ids, 1);
        ChatViewActivity chat = openChat(peer);
        send(chat, "first");
        send(chat, "second");
        waitFor(() -> "0".equals(query("select max(qType) from tbl_msg where fromUser=" + me)));
        String convoId = convoId(me, peer);
        String first = query("select originalId from tbl_msg where msg='first'"), second = query("select originalId from tbl_msg where msg='second'");

        longPress(chat, "Hello Gia", "Copy");
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Gia", clip.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(chat, "first", "Edit");
        ShadowActivity.IntentForResult editing = shadowOf(chat).getNextStartedActivityForResult();
        Edit edit = Robolectric.buildActivity(Edit.class, editing.intent).setup().get();
        ((TextView) edit.findViewById(R.id.editedTxt)).setText("first, edited");
        shadowOf(edit).clickMenuItem(R.id.edit_yes);
        shadowOf(chat).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> kept(peer, "unsendDelete", "first, edited") && row(chat, "first, edited") != null);
        assertEquals("1", query("select edited from tbl_msg where originalId='" + first + "'"));

        longPress(chat, "second", "Unsend");
        waitFor(() -> kept(peer, "unsendDelete", second) && row(chat, "Message was removed") != null);
        assertEquals("4", query("select qType from tbl_msg where originalId='" + second + "'"));

        longPress(chat, "Hello Gia", "Delete");
        assertEquals("1", query("select deleted from tbl_msg where msg='Hello Gia'"));
        assertNull(row(chat, "Hello Gia"));

        // a message written offline reaches the server after Hal unmatched: it is refused, and can be sent again
        offline(chat, me, peer);
        as(peer, "['unmatch',{'callback':'unmatchCallback'},'" + me + "','" + convoId + "']");
        send(chat, "still there?");
        List<String> refused = new ArrayList<>();
        LocalBroadcastManager.getInstance(chat).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("unsendDelete".equals(intent.getStringExtra("action"))) refused.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("chatviewCallback"));
        online();
        waitFor(() -> refused.size() == 1 && icon(row(chat, "still there?")) == R.drawable.unsent_icon);
        assertEquals("2", query("select qType from tbl_msg where msg='still there?'"));
        longPress(chat, "still there?", "Resend");
        waitFor(() -> refused.size() == 2);
    }

    @Test
    public void j34RevealRequestPostponeAccept() throws Exception {
        int[] ids = matched("ivy", "jon");
        int me = ids[0], peer = ids[1];
        for (int i = 0; i < 17; i++) say(ids[(i + 1) % 2], ids[i % 2], "message " + i);  // 17 replies use up 68% of the time
        signIn(ids, 9);
        ChatViewActivity chat = openChat(peer);
        String convoId = convoId(me, peer), match = "Match #" + peer;
        as(peer, "['revealRqst',{}," + me + ",'" + convoId + "','-6','0','jon']");
        waitFor(() -> row(chat, match + " would like to reveal") != null);
        String ask = query("select originalId from tbl_msg where qType=6");
        find(row(chat, match + " would like to reveal"), Button.class, "Not Now").performClick();
        assertEquals("1", query("select deleted from tbl_msg where originalId='" + ask + "'"));
        assertNull(row(chat, match + " would like to reveal"));

        // my postpone, from the popup of the countdown label; the server holds the timer meanwhile
        View label = chat.savedMenu.findItem(R.id.iconExtra).getActionView();
        assertEquals("Time left", ((TextView) label.findViewById(R.id.six)).getHint().toString());
        label.performClick();
        find(chat.findViewById(R.id.eight), Button.class, "Postpone").performClick();
        View panel = chat.findViewById(R.id.eleven);
        ((SeekBar) find(panel, SeekBar.class, null)).setProgress(1);
        assertNotNull(find(panel, TextView.class, "0 Days, 2 Hours"));
        find(panel, Button.class, "Done").performClick();
        waitFor(() -> row(chat, "You postponed revealing by 2 hours.") != null); // the seconds the server got
        label.performClick();
        assertNull(chat.findViewById(R.id.eight));
        say(peer, me, "a reply");
        assertEquals(32, convo(me, peer).getInt("timeLeft"));
        waitFor(() -> row(chat, "a reply") != null);

        as(peer, "['revealRqst',{}," + me + ",'" + convoId + "','-7','7200','jon']");
        waitFor(() -> row(chat, match + " postponed revealing by 2 hours.") != null);

        // from step 8 the overlay offers the request
        find(overlay(chat), Button.class, "Request to Reveal").performClick();
        waitFor(() -> kept(peer, "receivedMsg", "would like to reveal") && "1".equals(query("select reveal from tbl_con where user_id=" + peer)));
        as(peer, "['revealProfile',{'callback':'chatviewCallback','action':-1}," + me + ",0,32,'" + convoId + "','0','jon']");
        waitFor(() -> "2".equals(query("select type from tbl_con where user_id=" + peer)) && "jon".equals(chat.getSupportActionBar().getTitle().toString()));
        assertEquals(2, convo(me, peer).getInt("type"));
        assertTrue(kept(peer, "updateConName", "ivy"));
        waitFor(() -> row(chat, match + " and you revealed your profiles!") != null);
    }

    /** Before the reveal time the countdown's reveal button is off; leaving the chat ends its countdown. */
    @Test
    public void revealButtonWaitsForTheRevealTime() throws Exception {
        int[] ids = matched("wes", "xia");
        for (int i = 0; i < 17; i++) say(ids[(i + 1) % 2], ids[i % 2], "message " + i);  // the reveal is allowed
        signIn(ids, 9);
        new DBManager().execQuery("update tbl_info set reveal_time=" + (System.currentTimeMillis() / 1000 + 3600));
        ActivityController<ChatViewActivity> open = Robolectric.buildActivity(ChatViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("toId", "" + ids[1])).setup();
        ChatViewActivity chat = open.get();
        chat.savedMenu.findItem(R.id.iconExtra).getActionView().performClick();
        Button reveal = (Button) find(chat.findViewById(R.id.eight), Button.class, null);
        assertTrue(reveal.getText().toString().endsWith(" S"));  // the time left to the reveal
        assertFalse(reveal.isEnabled());
        open.pause().stop().destroy();
        assertNull(chat.revealStopper);
    }

    /** Also issue 11.4: the chat of a match that is gone closes instead of crashing. */
    @Test
    public void j35ReportFromTheChat() throws Exception {
        int[] ids = matched("kim", "leo");
        int me = ids[0], peer = ids[1];
        signIn(ids, 0);
        ChatViewActivity chat = openChat(peer);
        View flag = ((ViewGroup) ((ViewGroup) ((ViewGroup) overlay(chat)).getChildAt(0)).getChildAt(0)).getChildAt(1);
        flag.performClick();
        menuItem("Report as Abuse");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports().toString().contains("\"from\":" + me + ",\"to\":" + peer + ",\"kind\":\"abuse\""));
        assertTrue(kept(peer, "unmatchUser", "\"withDelete\":\"1\""));
        assertNull(query("select user_id from tbl_con where user_id=" + peer));
    }

    /** J39's other door: the chat menu's video call opens the call screen with that user. */
    @Test
    public void j39VideoCallFromTheChatMenu() throws Exception {
        int[] ids = matched("ola", "pam");
        signIn(ids, 0);
        ChatViewActivity chat = openChat(ids[1]);
        shadowOf(chat).clickMenuItem(R.id.videoCall);
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ids[1], open.intent.getIntExtra("withUser", 0));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open.intent).setup().get();
        assertEquals("Match #" + ids[1], ((TextView) video.findViewById(R.id.callerNm)).getText().toString());
        video.findViewById(R.id.endCall).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void j36ChatPhotoFullScreen() throws Exception {
        int[] ids = matched("max", "nia");
        say(ids[1], ids[0], "Look at this");
        signIn(ids, 1);
        ChatViewActivity chat = openChat(ids[1]);
        String id = receivePhoto(chat, ids[1], ids[0]);
        // a second photo whose full picture is not downloaded: its thumbnail stands in
        String thumbOnly = sendPhoto(ids[1], ids[0]);
        waitFor(() -> new File(chat.getFilesDir(), "chatThumb/" + convoId(ids[0], ids[1]) + "/" + thumbOnly + ".jpeg").exists());
        ((ListView) chat.findViewById(R.id.listView)).performItemClick(row(chat, id), position(chat, id), 0);
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(FullScreen.class.getName(), open.intent.getComponent().getClassName());
        FullScreen full = Robolectric.buildActivity(FullScreen.class, open.intent).setup().get();
        ImageViewPager pager = (ImageViewPager) full.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> red(pager.findViewById(0)) && red(pager.findViewById(1)));
    }

    static boolean red(View page) {
        return page != null && ((ImageView) page).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getPixel(10, 10) == Color.RED;
    }

    /** The timer is the server's: a reply uses up time, a second message in a row does not; the steps follow it. */
    @Test
    public void timerAndRevealStepsFollowTheServer() throws Exception {
        int[] ids = matched("oli", "pam");
        int me = ids[0], peer = ids[1];
        for (int i = 0; i < 4; i++) say(ids[(i + 1) % 2], ids[i % 2], "message " + i);
        signIn(ids, 2);
        ChatViewActivity chat = openChat(peer);
        assertEquals("84", query("select timeLeft from tbl_con where user_id=" + peer));
        assertShows(chat, 16, "1");
        say(peer, me, "a reply");
        assertShows(chat, 20, "2");
        say(peer, me, "and another");
        send(chat, "my reply");
        assertShows(chat, 24, "2");
        assertEquals("76", query("select timeLeft from tbl_con where user_id=" + peer));
    }

    static void assertShows(ChatViewActivity chat, int used, String steps) throws Exception {
        waitFor(() -> {
            ProgressBar bar = (ProgressBar) chat.findViewById(R.id.sixteen);
            android.view.animation.Animation a = bar.getAnimation();
            if (a != null) {  // the bar's animation, run to its end as the frames would
                long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                a.getTransformation(now, new android.view.animation.Transformation());
                a.getTransformation(now + a.getDuration(), new android.view.animation.Transformation());
            }
            return Math.abs(bar.getProgress() - used) <= 1;  // the chat truncates 1 - 0.8 = 0.1999.. to 19
        });
        assertEquals(steps, ((TextView) chat.findViewById(R.id.twenty)).getText().toString());
    }

    /** The other side's edit and unsend change tbl_msg; a message written offline stays queued until it is delivered. */
    @Test
    public void messageStatesInTblMsg() throws Exception {
        int[] ids = matched("quin", "rue");
        int me = ids[0], peer = ids[1];
        String plan = say(peer, me, "see you at 7"), extra = say(peer, me, "bring snacks");
        signIn(ids, 2);
        ChatViewActivity chat = openChat(peer);
        String convoId = convoId(me, peer);
        as(peer, "['sendMsg',{'callback':'chatviewCallback'},{'" + convoId + "':['" + me + "',[{'fmsg_id':1,'msg_id':'" + plan
                + "','type':-4,'toUser':" + me + ",'txt':'see you at 8','wh_ratio':'0','timeElapse':0}]]}]");
        waitFor(() -> row(chat, "see you at 8") != null);
        assertEquals("1", query("select edited from tbl_msg where originalId='" + plan + "'"));
        assertEquals(R.drawable.edited, icon(row(chat, "see you at 8")));
        as(peer, "['unsend',{},'" + me + "','" + convoId + "','" + extra + "',0]");
        waitFor(() -> row(chat, "Message was removed") != null);
        assertEquals("4", query("select qType from tbl_msg where originalId='" + extra + "'"));
        assertEquals("Message was removed", query("select msg from tbl_msg where originalId='" + extra + "'"));

        offline(chat, me, peer);
        send(chat, "ok!");
        assertEquals("1", query("select qType from tbl_msg where msg='ok!'"));
        assertEquals(R.drawable.queued, icon(row(chat, "ok!")));
        online();
        waitFor(() -> "0".equals(query("select qType from tbl_msg where msg='ok!'")));
        assertTrue(kept(peer, "receivedMsg", "ok!"));
    }
}
