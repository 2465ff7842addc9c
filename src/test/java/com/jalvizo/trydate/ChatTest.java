package com.jalvizo.trydate;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29-J36: the Matches and Revealed lists, and the chat. The other member acts through server.receive. */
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

    /** The other member's app sends a text (the first one names the match by the receiver's id, flag 100). */
    static void say(int from, int to, String txt) throws Exception {
        JSONObject c = convo(from, to);
        boolean first = c.isNull("convoId");
        int n = ++msgNo;
        as(from, "['sendMsg',{'callback':'chatviewCallback'},{'" + (first ? "" + to : c.getString("convoId")) + "':['" + to
                + "',[{'fmsg_id':" + n + ",'msg_id':'" + from + "_9_" + n + "','type':0,'toUser':" + to + ",'txt':"
                + JSONObject.quote(txt) + ",'wh_ratio':'0'}],'" + (first ? "100" : "dec") + "']}]");
    }

    static ChatViewActivity openChat(int toId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("toId", "" + toId);
        return Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
    }

    static String query(String sql) {
        Cursor c = new DBManager().select(sql, null);
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return r;
    }

    /** The chat row (as the list draws it) whose bubble starts with txt, or null. */
    static View row(ChatViewActivity chat, String txt) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(R.id.bubbleMsg);
            if (t != null && t.getText().toString().startsWith(txt)) return v;
        }
        return null;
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
        strip.getChildAt(1).performClick();
        list = (ListView) matches.getView().findViewById(R.id.listView);
        waitFor(() -> ((ListView) matches.getView().findViewById(R.id.listView)).getChildCount() == 1);
        assertEquals("Match #4003", ((TextView) list.getChildAt(0).findViewById(R.id.chatNm)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4003", open.getStringExtra("toId"));
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
        assertEquals("Match #4003", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void j30OpenChatHistoryPresenceRead() throws Exception {
        int me = member("ada"), peer = member("ben");
        like(me, peer);
        like(peer, me);
        say(peer, me, "Hello Ada");
        say(peer, me, "How are you?");
        signIn("ada@example.com", "pass1234");
        waitFor(() -> "2".equals(query("select count(*) from tbl_msg where withUser=" + peer)));
        ChatViewActivity chat = openChat(peer);
        assertEquals("Match #" + peer, chat.getSupportActionBar().getTitle().toString());
        assertTrue(row(chat, "Hello Ada") != null && row(chat, "How are you?") != null);
        waitFor(() -> subtitle(chat).startsWith("Offline since"));  // getStat -> noQue
        as(peer, "['editStat','1','" + me + "','" + convoId(me, peer) + "']");
        waitFor(() -> subtitle(chat).equals("Typing..."));
        // opening it read the messages: the server holds it and keeps updateRead for Ben's app
        waitFor(() -> convo(me, peer).getJSONObject("lastRead").has("" + me));
        assertTrue(kept(peer, "updateRead", convoId(me, peer)));
    }

    @Test
    public void j31SendAndReceiveText() throws Exception {
        int me = member("cleo"), peer = member("dan");
        like(me, peer);
        like(peer, me);
        signIn("cleo@example.com", "pass1234");
        waitFor(() -> query("select nm from tbl_con where user_id=" + peer) != null);
        ChatViewActivity chat = openChat(peer);
        ((EditText) chat.findViewById(R.id.msgText)).setText("Hi Dan");
        chat.findViewById(R.id.send).performClick();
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
    }
}
