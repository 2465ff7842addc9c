// Stand-in for TryDate's backend: the records it holds in memory (users, conversations, messages).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the in-memory records for users, conversations and messages as plain mutable fields with
 * no locking of their own, each with a json() view that reports its state.
 */
final class Model {
    private Model() {}

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static class User {
        final int id;
        String nm = "", email = "", pass = "", fbId = "", awsId = "", bio = "";
        long bday, lastSeen = now();
        int seek, status = -1, hidden = 12, lvl = 1;
        // discovery: visible, age range (120 = no maximum), distance in miles (201 = no limit)
        int visible = 1, minAge = 18, maxAge = 120, dis = 50, smartDis = 1, locType;
        boolean deleted;
        JSONObject answers = new JSONObject(), vtrim = new JSONObject();
        JSONObject notes = obj("{allow_direct:1,match_note:1,prof_note:1,note_sound:1,lread:1,vib_note:1,auto_profile:'1'}");
        JSONArray pOrder = new JSONArray(), locGps = new JSONArray();
        List<double[]> points = new ArrayList<>();      // [lng,lat] where the user searches from
        Set<Integer> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>();
        List<Integer> toMatch = new ArrayList<>();      // users who liked me and I have not swiped yet
        JSONArray toMatchLog = new JSONArray();         // +id added / -id removed, read from toMatchIdx on
        int toMatchStamp = (int) now();                 // a client with another stamp gets the whole list
        Map<String, String> tokens = new HashMap<>();   // devId -> push token

        User(int id) {
            this.id = id;
        }

        int gender() {
            return seek / 3;
        }

        boolean wants(int gender) {
            int o = seek % 3;
            return o == 2 || (o == 1) == (gender == gender());
        }

        JSONObject json() throws JSONException {
            JSONArray pts = new JSONArray();
            for (double[] p : points) pts.put(new JSONArray().put(p[0]).put(p[1]));
            return new JSONObject().put("id", id).put("nm", nm).put("email", email).put("pass", pass)
                    .put("fb_id", fbId).put("aws_id", awsId).put("bio", bio).put("bday", bday).put("seek", seek)
                    .put("status", status).put("hidden", hidden).put("lvl", lvl).put("deleted", deleted)
                    .put("visible", visible).put("minAge", minAge).put("maxAge", maxAge).put("dis", dis)
                    .put("smartDis", smartDis).put("locType", locType).put("loc_gps", locGps).put("points", pts)
                    .put("answers", answers).put("notes", notes).put("pOrder", pOrder).put("vtrim", vtrim)
                    .put("likes", new JSONArray(likes)).put("dislikes", new JSONArray(dislikes))
                    .put("toMatch", new JSONArray(toMatch)).put("tokens", new JSONObject(tokens));
        }
    }

    static class Msg {
        final String msgId;
        final int from;
        int type, edited;
        String txt;
        final double wh;
        final long sent;
        long editDate;

        Msg(String msgId, int from, int type, String txt, double wh, long sent) {
            this.msgId = msgId;
            this.from = from;
            this.type = type;
            this.txt = txt;
            this.wh = wh;
            this.sent = sent;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("msg_id", msgId).put("fromUser", from).put("sent_date", sent)
                    .put("txt", txt).put("type", type).put("wh_ratio", wh).put("edited", edited).put("edit_date", editDate);
        }
    }

    /** A match; it becomes a conversation (id assigned) with its first message. */
    static class Convo {
        String id;
        final int a, b;
        int type;               // 2 = revealed (or a direct message)
        int timeLeft = 100;     // percent, 100 = no message yet, 0 = time is up
        int uControl, isLocked; // who decides when time is up; who unmatched
        int revealBy, postponeBy;
        long postponeUntil, lastUpdate = now();
        String chatQuest = "{}";
        final Map<Integer, Long> lastRead = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();

        Convo(int a, int b) {
            this.a = a;
            this.b = b;
        }

        int peer(int me) {
            return me == a ? b : a;
        }

        Msg find(String msgId) {
            for (Msg m : msgs) if (m.msgId.equals(msgId)) return m;
            return null;
        }

        JSONObject json() throws JSONException {
            JSONArray ms = new JSONArray();
            for (Msg m : msgs) ms.put(m.json());
            return new JSONObject().put("convoId", id == null ? JSONObject.NULL : id).put("users", new JSONArray().put(a).put(b))
                    .put("type", type).put("timeLeft", timeLeft).put("uControl", uControl).put("isLocked", isLocked)
                    .put("revealBy", revealBy).put("postponeBy", postponeBy).put("postponeUntil", postponeUntil)
                    .put("chat_quest", chatQuest).put("lastRead", new JSONObject(stringKeys(lastRead))).put("msgs", ms);
        }
    }

    static Map<String, Object> stringKeys(Map<Integer, ?> m) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<Integer, ?> e : m.entrySet()) r.put("" + e.getKey(), e.getValue());
        return r;
    }

    static JSONObject obj(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
