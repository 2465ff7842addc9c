// Stand-in for TryDate's backend: conversations (messages with ack/edit/unsend/read, the reveal
// timer and reveal steps, presence and typing, unmatch and reports), on the data the server holds.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import server.Model.Convo;
import server.Model.Msg;
import server.Model.User;

final class Chat {
    static final int STEP = 4;  // percent of the timer used by each counted message (a reply)

    final TryDateServer s;

    Chat(TryDateServer s) {
        this.s = s;
    }

    /** Handles one chat command; false when the action is not a chat action. */
    boolean handle(TryDateServer.Conn conn, User me, String act, JSONArray cmd) throws JSONException {
        switch (act) {
            case "sendMsg": sendMsg(conn, me, cmd); return true;
            case "read": read(me, cmd); return true;
            case "unsend": unsend(me, cmd); return true;
            case "editStat": editStat(me, cmd); return true;
            case "getStat": {
                User u = s.user(cmd.opt(2));
                if (u != null) s.reply(conn, me, reply(cmd.optString(1, "chatviewCallback"), "noQue", status(u)));
                return true;
            }
            case "revealRqst": revealRqst(me, cmd); return true;
            case "revealProfile": revealProfile(me, cmd); return true;
            case "unmatch": case "block": case "abuse": case "spam": flag(conn, me, act, cmd); return true;
            case "lvlUpdate":
                me.lvl = cmd.optInt(2, me.lvl);
                s.reply(conn, me, reply(cmd.optString(1, "lvlUpdateCallback"), "ok", me.lvl));
                s.reply(conn, me, reply("appDelegate", "prefs", new JSONObject().put("lvl", me.lvl)));
                return true;
        }
        return false;
    }

    static JSONObject reply(String callback, String action, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("callback", callback).put("action", action);
        return data == null ? o : o.put("data", data);
    }

    /** The tbl_con row the viewer keeps for this conversation (its partner's side). */
    JSONObject con(Convo c, int viewer) throws JSONException {
        User p = s.users.get(c.peer(viewer));
        Long read = c.lastRead.get(p.id);
        return new JSONObject().put("user_id", "" + p.id).put("nm", c.type == 2 ? p.nm : "Match #" + p.id)
                .put("convoId", c.id == null ? "" + p.id : c.id).put("type", c.type).put("timeLeft", c.timeLeft)
                .put("aws_id", p.awsId).put("pOrder", p.pOrder.toString()).put("bio", p.bio)
                .put("quest", p.answers.toString()).put("bday", p.bday).put("vtrim", p.vtrim.length() == 0 ? "" : p.vtrim.toString())
                .put("uControl", c.uControl).put("isLocked", c.isLocked)
                .put("reveal", c.revealBy == 0 ? 0 : c.revealBy == viewer ? 1 : 2)
                .put("postpone", c.postponeBy == 0 ? 0 : c.postponeBy == viewer ? 1 : 2)
                .put("last_read", read == null ? 0 : read).put("last_update", c.lastUpdate)
                .put("allow_reveal", c.type == 2 || c.timeLeft <= 33 ? 1 : 0);
    }

    /** A chatviewCallback push to a user about a conversation, with extras userId, convoId, nm and its tbl_con row. */
    JSONObject about(Convo c, int to, String action, Object data) throws JSONException {
        JSONObject con = con(c, to);
        return reply("chatviewCallback", action, data).put("userId", "" + c.peer(to))
                .put("convoId", con.getString("convoId")).put("nm", con.getString("nm")).put("con", con);
    }

    void push(Convo c, int to, String action, Object data) throws JSONException {
        s.push(to, about(c, to, action, data));
    }

    /** noQue presence: 0 online, otherwise minus the last time seen. */
    JSONArray status(User u) {
        return new JSONArray().put("status").put("" + u.id).put(s.online.containsKey(u.id) ? 0 : -(int) u.lastSeen);
    }

    /** Tells the user's conversation partners who are connected that the user came or went. */
    void presence(User u) throws JSONException {
        for (Convo c : s.convos.values())
            if ((c.a == u.id || c.b == u.id) && c.isLocked == 0 && s.online.containsKey(c.peer(u.id)))
                s.push(c.peer(u.id), reply("chatviewCallback", "noQue", status(u)));
    }

    Convo convo(User me, Object toId, String convoId) {
        Convo c = s.convos.get(TryDateServer.pair(me.id, TryDateServer.toInt(toId)));
        return c != null && (c.id == null || c.id.equals(convoId) || convoId.equals("" + c.peer(me.id))) ? c : null;
    }

    // ["sendMsg", {callback, lvl, isFirstMsgiSent, fromUserNm, chat_quest?}, {"<convoId or toId>": [toId, [msg...], flag?]}]
    void sendMsg(TryDateServer.Conn conn, User me, JSONArray cmd) throws JSONException {
        JSONObject spec = cmd.getJSONObject(1), body = cmd.getJSONObject(2);
        String callback = spec.optString("callback", "chatviewCallback");
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray v = body.getJSONArray(key);
            User peer = s.user(v.opt(0));
            JSONArray msgs = v.getJSONArray(1);
            String flag = v.optString(2, "");
            Convo c = peer == null ? null : convo(me, peer.id, key);
            if (c == null && peer != null && !peer.deleted && flag.equals("directMsg")) {
                // a bonus message from a card: a revealed conversation without a match
                c = new Convo(me.id, peer.id);
                c.type = 2;
                c.timeLeft = 0;
                s.convos.put(TryDateServer.pair(me.id, peer.id), c);
                me.likes.add(peer.id);
            }
            if (c == null || c.isLocked != 0 || peer.deleted) {
                // not matched (or unmatched): the messages are marked as not sent
                JSONArray ids = new JSONArray();
                for (int i = 0; i < msgs.length(); i++) ids.put(msgs.getJSONObject(i).optString("msg_id"));
                s.reply(conn, me, reply(callback, "unsendDelete", new JSONArray().put(key).put(ids)
                        .put(new JSONArray()).put(new JSONArray()).put(new JSONArray()).put(new JSONObject())));
                continue;
            }
            boolean isNew = c.id == null;
            if (isNew) {
                c.id = s.newId();
                c.chatQuest = spec.optString("chat_quest", "{}");
            }
            // a reply (flag "dec", or 100 from a side that has no convoId yet) and the first message use up time,
            // except while a postpone holds the timer
            if (c.type != 2 && c.timeLeft > 0 && Model.now() >= c.postponeUntil && (isNew || flag.equals("dec") || flag.equals("100"))) {
                c.timeLeft = Math.max(0, c.timeLeft - STEP);
                if (c.timeLeft == 0) c.uControl = peer.id;  // the one who got the last word decides
            }
            long t = Model.now();
            JSONArray acked = new JSONArray(), deliver = new JSONArray();
            JSONObject edits = new JSONObject();
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                acked.put(m.optInt("fmsg_id"));
                int type = m.optInt("type");
                String id = m.optString("msg_id");
                Msg old = c.find(id);
                if (type == -1) continue;                     // image placeholder: only makes the conversation
                if (type == -4) {                             // edit
                    if (old != null && old.from == me.id) {
                        old.txt = m.optString("txt");
                        old.edited = 1;
                        old.editDate = t;
                        edits.put(id, old.json());
                    }
                    continue;
                }
                if (old != null) continue;                    // a resend of a message already kept
                Msg n = new Msg(id, me.id, 0, m.optString("txt"), m.optDouble("wh_ratio", 0), t);
                c.msgs.add(n);
                deliver.put(n.json());
            }
            c.lastUpdate = t;
            s.reply(conn, me, reply(callback, "sent", new JSONArray().put(acked).put(new JSONObject().put("convoId", c.id)
                    .put("timeLeft", c.timeLeft).put("serverTime", t).put("uControl", c.uControl)))
                    .put("userId", "" + peer.id).put("convoId", c.id).put("con", con(c, me.id)));
            if (deliver.length() > 0)
                push(c, peer.id, "receivedMsg", new JSONArray().put(new JSONArray()).put(deliver).put("").put(c.timeLeft));
            if (edits.length() > 0) push(c, peer.id, "unsendDelete", block(c, new JSONArray(), edits));
            if (isNew && flag.equals("directMsg"))
                s.reply(conn, me, reply("chatviewCallback", "updateConName", new JSONArray().put("" + peer.id).put(peer.nm)));
        }
    }

    /** unsendDelete data: [convoId, notSent[], removed[], delivered[], deleteBeforeInsert[], {msg_id: edited msg}]. */
    static JSONArray block(Convo c, JSONArray removed, JSONObject edits) {
        return new JSONArray().put(c.id).put(new JSONArray()).put(removed).put(new JSONArray()).put(new JSONArray()).put(edits);
    }

    // ["read", {}, toId, convoId]
    void read(User me, JSONArray cmd) throws JSONException {
        Convo c = convo(me, cmd.opt(2), cmd.optString(3));
        if (c == null) return;
        long t = Model.now();
        c.lastRead.put(me.id, t);
        push(c, c.peer(me.id), "updateRead", new JSONArray().put(c.id).put(t));
    }

    // ["unsend", {}, toId, convoId, msg_id, sent_date]
    void unsend(User me, JSONArray cmd) throws JSONException {
        Convo c = convo(me, cmd.opt(2), cmd.optString(3));
        Msg m = c == null ? null : c.find(cmd.optString(4));
        if (m == null || m.from != me.id) return;
        m.type = -1;
        m.txt = "";
        JSONArray removed = new JSONArray().put(m.msgId);
        push(c, c.peer(me.id), "unsendDelete", block(c, removed, new JSONObject()));
        push(c, me.id, "unsendDelete", block(c, removed, new JSONObject()));
    }

    // ["editStat", "1" typing / "0" idle, toId, convoId]: relayed live only
    void editStat(User me, JSONArray cmd) throws JSONException {
        User to = s.user(cmd.opt(2));
        Convo c = to == null ? null : s.convos.get(TryDateServer.pair(me.id, to.id));
        if (c != null && c.isLocked == 0 && s.online.containsKey(to.id))
            s.push(to.id, reply("chatviewCallback", "noQue", new JSONArray().put("status").put("" + me.id).put(cmd.optInt(1))));
    }

    /** Adds a system message (reveal request, postpone, reveal) and sends each side its own wording. */
    void notice(Convo c, User me, int type, String mine, String theirs) throws JSONException {
        long t = Model.now();
        Msg n = new Msg("s" + s.newId(), me.id, type, theirs, 0, t);
        c.msgs.add(n);
        c.lastUpdate = t;
        push(c, c.peer(me.id), "receivedMsg", new JSONArray().put(new JSONArray()).put(new JSONArray().put(n.json())).put("").put(c.timeLeft));
        n = new Msg(n.msgId, me.id, type, mine, 0, t);
        push(c, me.id, "receivedMsg", new JSONArray().put(new JSONArray()).put(new JSONArray().put(n.json())).put("").put(c.timeLeft));
    }

    // ["revealRqst", {}, toId, convoId, "-6" request / "-7" postpone, seconds, myName]
    void revealRqst(User me, JSONArray cmd) throws JSONException {
        Convo c = convo(me, cmd.opt(2), cmd.optString(3));
        if (c == null || c.isLocked != 0 || c.type == 2) return;
        if (cmd.optInt(4) == -7) {
            int hours = Math.max(1, (int) Math.round(cmd.optInt(5) / 3600.0));
            c.postponeBy = me.id;
            c.postponeUntil = Model.now() + cmd.optInt(5);
            String h = hours + (hours == 1 ? " hour." : " hours.");
            notice(c, me, -7, "You postponed revealing by " + h, "* postponed revealing by " + h);
        } else {
            c.revealBy = me.id;
            notice(c, me, -6, "You asked to reveal your profiles.", "* would like to reveal your profiles.");
        }
    }

    // ["revealProfile", {callback, action:-1}, toId, type, timeLeft, convoId, validate, myName]
    void revealProfile(User me, JSONArray cmd) throws JSONException {
        Convo c = convo(me, cmd.opt(2), cmd.optString(5));
        if (c == null || c.isLocked != 0) return;
        User peer = s.users.get(c.peer(me.id));
        if (c.type != 2 && c.uControl != me.id && c.uControl != 1 && c.revealBy != peer.id) {
            // not this side's decision and nothing asked of it: it is a request
            c.revealBy = me.id;
            notice(c, me, -6, "You asked to reveal your profiles.", "* would like to reveal your profiles.");
            return;
        }
        c.type = 2;
        c.timeLeft = 0;
        c.revealBy = c.postponeBy = 0;
        notice(c, me, -5, "* and you revealed your profiles!", "* and you revealed your profiles!");
        push(c, peer.id, "updateConName", new JSONArray().put("" + me.id).put(me.nm));
        push(c, me.id, "updateConName", new JSONArray().put("" + peer.id).put(peer.nm));
    }

    // ["unmatch"|"block"|"abuse"|"spam", {callback:"unmatchCallback"}, toId, convoId]
    void flag(TryDateServer.Conn conn, User me, String act, JSONArray cmd) throws JSONException {
        User peer = s.user(cmd.opt(2));
        if (peer == null) return;
        Convo c = s.convos.get(TryDateServer.pair(me.id, peer.id));
        me.dislikes.add(peer.id);
        s.removeToMatch(me, peer.id);
        s.removeToMatch(peer, me.id);
        if (!act.equals("unmatch"))
            s.reports.put(new JSONObject().put("from", me.id).put("to", peer.id).put("kind", act)
                    .put("convoId", cmd.optString(3)).put("time", Model.now()));
        if (c != null && c.isLocked == 0) {
            c.isLocked = me.id;
            s.push(peer.id, about(c, peer.id, "unmatchUser", "" + me.id).put("withDelete", act.equals("unmatch") ? "0" : "1"));
        }
        s.reply(conn, me, reply(cmd.optJSONObject(1) == null ? "unmatchCallback" : cmd.optJSONObject(1).optString("callback", "unmatchCallback"), "ok", "" + peer.id));
    }
}
