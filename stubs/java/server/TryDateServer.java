// Stand-in for TryDate's own backend (its socket server, not part of the app's source): accounts,
// questions, cards and swipes, matches, profile updates and (in Chat) conversations, on data held in
// memory; one JSON array per line each way over TCP. It also runs HttpStandIn (S3 objects, geocode,
// ip-api) on a second port. Both listen on 127.0.0.1 only.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Model.Convo;
import server.Model.User;

/**
 * Accepts TCP connections on the loopback address and reads one JSON array per line, with one
 * thread per connection. Packets go through the synchronized handle method, so every change to
 * users, convos, online and kept is made under the server's lock. The first element of a packet is
 * a header whose first entry names the user and whose second names the device. Each later element
 * is a command, dispatched by name, with unrecognised ones passed to Chat. Replies go to the
 * requester's connection, or are kept for its user until a "hello". The constructor first starts
 * HttpStandIn, then loads the seed, then binds the socket.
 */
public class TryDateServer {
    static final int CARDS = 10;  // cards in one reply
    // quest_id, text, image w/h ratio, min age, max age (0 = any age), conversation ideas for a shared yes / no
    static final Object[][] QUESTIONS = {
            {1, "Do you enjoy hiking?", 1.0, 0, 0, "You both love the trails. Ask about their favourite hike!", "Neither of you hikes. Find out what you do on weekends."},
            {2, "Do you like dogs?", 1.0, 0, 0, "Dog people, both of you! Ask about their dream dog.", "No dogs for either of you. Cats, maybe?"},
            {3, "Do you enjoy cooking?", 1.0, 0, 0, "You both cook. Trade a favourite recipe!", "Neither of you cooks. Ask about their go-to takeout."},
            {4, "Is a night in better than a night out?", 1.0, 0, 0, "You both love a cozy night in. Movie suggestions?", "You both like going out. Where to first?"},
            {5, "Do you like travelling?", 1.0, 0, 0, "You both love to travel. Ask about the best trip they took.", "Homebodies both. Ask about their favourite spot in town."},
            {6, "Do you play a musical instrument?", 1.0, 0, 0, "Musicians, both of you! What do they play?", "Neither of you plays. What do they listen to?"},
            {7, "Are you a morning person?", 1.0, 0, 0, "Early birds! Suggest a sunrise coffee.", "Night owls! Ask about their late-night favourite."},
            {8, "Do you want to have children someday?", 1.0, 25, 120, "You both want kids someday. Ask how they picture family life.", "You both see life without kids. Ask what they dream of instead."},
    };

    /** One client connection; the user it belongs to once a packet named one. */
    static class Conn {
        final Socket socket;
        final OutputStream out;
        int userId;
        volatile boolean dead;  // the link died without a word: nothing more goes either way

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(JSONArray line) {
            if (dead) return;
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                System.err.println("stand-in: write failed: " + e);
            }
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Convo> convos = new LinkedHashMap<>();       // by pair "lowId-highId"
    final Map<Integer, Conn> online = new HashMap<>();
    final Set<Conn> conns = new HashSet<>();
    final Map<Integer, List<JSONObject>> kept = new HashMap<>();   // replies waiting for the user's "hello"
    final JSONArray reports = new JSONArray();
    final Chat chat = new Chat(this);
    final HttpStandIn http;
    final ServerSocket tcp;
    final int questUpdate = (int) Model.now();
    final SecureRandom random = new SecureRandom();
    int nextId = 4001, nextDev = 101;  // ids below 4000 are the app's "starter" profiles (maxSt)
    long idCount;

    public static TryDateServer start(int tcpPort, int httpPort, File seedFile) throws IOException {
        return new TryDateServer(tcpPort, httpPort, seedFile);
    }

    private TryDateServer(int tcpPort, int httpPort, File seedFile) throws IOException {
        http = new HttpStandIn(httpPort);
        for (Object[] q : QUESTIONS)
            http.objects.put("quest/" + q[0] + ".jpeg", HttpStandIn.jpeg(HttpStandIn.picture(400, 400, "quest/" + q[0] + ".jpeg")));
        try {
            if (seedFile != null) loadSeed(seedFile);
            tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException | JSONException e) {
            http.stop();
            throw e instanceof BindException ? (BindException) e : new IOException("stand-in server: " + e, e);
        }
        daemon(this::accept, "stand-in tcp");
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns)) closed(c);
        }
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {8765, 8766};
        int n = 0;
        File seed = new File("stubs/data/users.json");
        for (String a : args) {
            if (a.matches("\\d+") && n < 2) ports[n++] = Integer.parseInt(a);
            else seed = new File(a);
        }
        TryDateServer s = start(ports[0], ports[1], seed.exists() ? seed : null);
        System.out.println("TryDate stand-in server: backend 127.0.0.1:" + s.tcpPort() + ", HTTP http://127.0.0.1:"
                + s.httpPort() + "/ (S3 bucket trydate, geocode, ip-api), " + s.users.size() + " users");
        Thread.currentThread().join();
    }

    // ---------- what tests read ----------

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.http.getAddress().getPort();
    }

    /** A user (by id or email) with everything the server holds on them, or null. */
    public synchronized JSONObject user(String idOrEmail) throws JSONException {
        User u = idOrEmail.contains("@") ? byEmail(idOrEmail) : user((Object) idOrEmail);
        return u == null ? null : u.json();
    }

    /** The user's matches and conversations, with their messages. */
    public synchronized JSONArray convos(String userId) throws JSONException {
        JSONArray r = new JSONArray();
        for (Convo c : convos.values()) if (("" + c.a).equals(userId) || ("" + c.b).equals(userId)) r.put(c.json());
        return r;
    }

    /** An S3 object's bytes, or null. */
    public byte[] object(String key) {
        return http.objects.get(key);
    }

    /** Reports (block, abuse, spam) and account deletions. */
    public synchronized JSONArray reports() throws JSONException {
        return new JSONArray(reports.toString());
    }

    /** The replies kept for a user who is not connected: what its app gets after its "hello". */
    public synchronized JSONArray kept(String userId) {
        List<JSONObject> k = kept.get(toInt(userId));
        return k == null ? new JSONArray() : new JSONArray(k);
    }

    /** Handles a packet as if a client without a connection sent it (its replies are kept for its user). */
    public void receive(JSONArray packet) {
        handle(null, packet);
    }

    /** The user's connection dies without a word, as a lost network does: it stays open, but carries nothing. */
    public synchronized void deadLink(String userId) {
        online.get(toInt(userId)).dead = true;
    }

    /** Pushes a reply object to a user as the backend's operators do (moderation notes, promotions): now or after its "hello". */
    public synchronized void push(String userId, JSONObject reply) {
        push(toInt(userId), reply);
    }

    // ---------- transport ----------

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Conn c = new Conn(tcp.accept());
                synchronized (this) {
                    conns.add(c);
                }
                daemon(() -> serve(c), "stand-in connection");
            } catch (IOException e) {
                if (!tcp.isClosed()) System.err.println("stand-in: accept: " + e);
            }
        }
    }

    private void serve(Conn c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || c.dead) continue;
                try {
                    handle(c, new JSONArray(line));
                } catch (JSONException e) {
                    System.err.println("stand-in: bad packet " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            synchronized (this) {
                closed(c);
            }
        }
    }

    void closed(Conn c) {
        conns.remove(c);
        try {
            c.socket.close();
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
        if (c.userId != 0 && online.get(c.userId) == c) {
            online.remove(c.userId);
            User u = users.get(c.userId);
            u.lastSeen = Model.now();
            try {
                chat.presence(u);
            } catch (JSONException e) {
                System.err.println("stand-in: " + e);
            }
        }
    }

    void bind(Conn c, User u) throws JSONException {
        if (c.userId == u.id && online.get(u.id) == c) return;
        if (c.userId != 0 && online.get(c.userId) == c) online.remove(c.userId);
        c.userId = u.id;
        online.put(u.id, c);
        chat.presence(u);
    }

    /** A reply to the requester: on its connection, or kept for its user. */
    void reply(Conn conn, User me, JSONObject o) {
        if (conn != null) conn.write(new JSONArray().put(o));
        else if (me != null) kept.computeIfAbsent(me.id, k -> new ArrayList<>()).add(o);
    }

    /** A push to a user: now if connected, otherwise kept until its "hello". */
    void push(int userId, JSONObject o) {
        reply(online.get(userId), users.get(userId), o);
    }

    synchronized void handle(Conn conn, JSONArray packet) {
        JSONArray header = packet.optJSONArray(0);
        User me = header == null ? null : user(header.opt(0));
        try {
            if (me != null && me.deleted) me = null;
            if (me != null) {
                me.lastSeen = Model.now();
                if (conn != null) bind(conn, me);
            }
            for (int i = 1; i < packet.length(); i++) {
                JSONArray cmd = packet.optJSONArray(i);
                if (cmd != null) command(conn, me, header, cmd);
            }
        } catch (Exception e) {
            System.err.println("stand-in: failed on " + packet + ": " + e);
            e.printStackTrace();
        }
    }

    static String callback(JSONArray cmd) {
        Object spec = cmd.opt(1);
        if (spec instanceof JSONObject) return ((JSONObject) spec).optString("callback", null);
        return spec instanceof String ? (String) spec : null;
    }

    void command(Conn conn, User me, JSONArray header, JSONArray cmd) throws JSONException {
        String act = cmd.getString(0);
        if (act.equals("signUp") || act.equals("signIn")) {
            account(conn, act, cmd);
            return;
        }
        if (me == null) return;  // not signed in (or deleted)
        String devId = header.optString(1, "");
        switch (act) {
            case "hello": {
                List<JSONObject> k = conn == null ? null : kept.remove(me.id);
                if (k != null) conn.write(new JSONArray(k));
                break;
            }
            case "firstTimeInfo": firstTimeInfo(conn, me, devId, cmd); break;
            case "getQuestions": reply(conn, me, questions()); break;
            case "getCards": getCards(conn, me, cmd.getJSONObject(1)); break;
            case "setUserIp": break;
            case "infoUpdate": infoUpdate(me, cmd); break;
            case "edit_fbInfo": me.fbId = cmd.optString(2); break;
            case "uploadOrder": uploadOrder(me, cmd); break;
            case "removeTok":
                me.tokens.remove(devId);
                reply(conn, me, Chat.reply(callback(cmd), "ok", null));
                break;
            case "delAccount": delAccount(conn, me, cmd); break;
            default:
                if (!chat.handle(conn, me, act, cmd)) System.err.println("stand-in: unknown action " + act);
        }
    }

    // ---------- accounts ----------

    // [["0"],["signUp",{callback}, {nm,bday,email,pass,seek,gender}]] / [["0"],["signIn",{callback},{email,pass}]]
    void account(Conn conn, String act, JSONArray cmd) throws JSONException {
        JSONObject in = cmd.getJSONObject(2);
        String cb = callback(cmd), email = in.optString("email").trim(), pass = in.optString("pass");
        User u = byEmail(email);
        if (act.equals("signUp")) {
            int seek = in.optInt("seek", -1);
            String err = u != null ? "This email is already registered. Please sign in instead."
                    : !email.contains("@") || pass.length() < 6 || in.optString("nm").trim().isEmpty() || in.optLong("bday") == 0
                    || seek < 0 || seek > 5 ? "Please check your information and try again." : null;
            if (err != null) {
                reply(conn, null, Chat.reply(cb, "err", err));
                return;
            }
            u = new User(nextId++);
            u.nm = in.optString("nm").trim();
            u.email = email;
            u.pass = pass;
            u.bday = in.optLong("bday");
            u.seek = seek;
            u.awsId = randomHex(12);
            users.put(u.id, u);
        } else if (u == null || u.pass.isEmpty() || !u.pass.equals(pass)) {
            reply(conn, null, Chat.reply(cb, "err", "Incorrect email or password."));
            return;
        }
        String devId = "" + nextDev++;
        if (conn != null) bind(conn, u);
        reply(conn, u, Chat.reply(cb, "ok", account(u, devId).toString()));
    }

    /** What Account stores: prefs (typed as the app reads them) and the tbl_info row. */
    JSONObject account(User u, String devId) throws JSONException {
        JSONObject n = u.notes;
        JSONObject prefs = new JSONObject().put("i", "" + u.id).put("devId", devId).put("aws_id", u.awsId).put("aws_split", "_")
                .put("status", u.status).put("hidden", u.hidden).put("lvl", u.lvl).put("maxSt", "[10,0,10,0]")
                .put("note", "[" + n.optInt("lread") + "," + n.optInt("note_sound") + "," + n.optInt("vib_note") + "]")
                .put("autoProf", n.optString("auto_profile", "1")).put("fb_id", u.fbId).put("alerts", "[\"editMsg\"]");
        JSONObject info = new JSONObject().put("questions", u.answers.toString()).put("bio", u.bio).put("all_imgs", u.pOrder.toString())
                .put("nm", u.nm).put("bday", u.bday).put("seek", u.seek).put("email", u.email).put("pass", u.pass)
                .put("discoverable", u.visible).put("minAge", u.minAge).put("maxAge", u.maxAge).put("distance", u.dis)
                .put("locType", u.locType).put("smartDis", u.smartDis).put("myGPS", "").put("LocArr", "[]").put("LocUse", u.locGps.toString())
                .put("qAll_img", "[]").put("qAll_imgThumb", "[]").put("qFbDown", "{}").put("nxtImg", u.pOrder.length()).put("pVerify", "[]")
                .put("direct_time", 0).put("exclude", "[]").put("nlike", "[]").put("ndislike", "[]").put("toMatch", "[]")
                .put("maxTime", 0).put("reveal_time", 0);
        for (String k : new String[]{"allow_direct", "match_note", "prof_note", "note_sound", "lread", "vib_note"})
            info.put(k, n.optInt(k));
        return new JSONObject().put("prefs", prefs).put("info", info);
    }

    // ["firstTimeInfo", {callback}, token, quest_id, quest_update, maxSt, lbg_update]
    // (or {token, quest_update, ...} as the third element)
    void firstTimeInfo(Conn conn, User me, String devId, JSONArray cmd) throws JSONException {
        JSONObject o = cmd.optJSONObject(2);
        String token = o != null ? o.optString("token") : cmd.optString(2);
        int update = o != null ? o.optInt("quest_update", questUpdate) : cmd.optInt(4, questUpdate);
        if (!token.isEmpty()) me.tokens.put(devId, token);
        if (update < questUpdate) reply(conn, me, questions());
        if (callback(cmd) != null) reply(conn, me, Chat.reply(callback(cmd), "ok", null));
    }

    JSONObject questions() throws JSONException {
        JSONArray rows = new JSONArray();
        int last = 0;
        for (Object[] q : QUESTIONS) {
            rows.put(new JSONArray().put(q[0]).put(q[1]).put(q[2]).put(q[3]).put(q[4])
                    .put(new JSONObject().put("Y", new JSONArray().put(q[5])).put("N", new JSONArray().put(q[6])).toString()));
            last = Math.max(last, (Integer) q[0]);
        }
        return Chat.reply("appDelegate", "questions", rows).put("quest_id", last).put("quest_update", questUpdate);
    }

    // ["delAccount", {callback}, pass, email, fb_id, reason]
    void delAccount(Conn conn, User me, JSONArray cmd) throws JSONException {
        String pass = cmd.optString(2), fb = cmd.optString(4);
        boolean ok = cmd.optString(3).trim().equalsIgnoreCase(me.email)
                && ((!pass.isEmpty() && pass.equals(me.pass)) || (!fb.isEmpty() && fb.equals(me.fbId)));
        if (ok) {
            me.deleted = true;
            me.tokens.clear();
            reports.put(new JSONObject().put("from", me.id).put("kind", "delete").put("reason", cmd.optString(5)).put("time", Model.now()));
            for (User u : users.values()) removeToMatch(u, me.id);
            for (Convo c : convos.values())
                if ((c.a == me.id || c.b == me.id) && c.isLocked == 0) {
                    c.isLocked = me.id;
                    push(c.peer(me.id), chat.about(c, c.peer(me.id), "unmatchUser", "" + me.id).put("withDelete", "1"));
                }
        }
        reply(conn, me, Chat.reply(callback(cmd), ok ? "ok" : "err", null));
    }

    // ---------- profile ----------

    /** Moderation stand-in: status 1 (shown to others) once there is a photo, else -1 (asked for one); hidden 1 no photo, 2 no bio, 12 neither. */
    static boolean refresh(User u) {
        boolean photo = u.pOrder.length() > 0, bio = !u.bio.trim().isEmpty();
        int status = photo ? 1 : -1, hidden = photo ? (bio ? 0 : 2) : (bio ? 1 : 12);
        boolean changed = status != u.status || hidden != u.hidden;
        u.status = status;
        u.hidden = hidden;
        return changed;
    }

    void pushStatus(User u) throws JSONException {
        if (refresh(u)) push(u.id, Chat.reply("appDelegate", "prefs", new JSONObject().put("status", u.status).put("hidden", u.hidden)));
    }

    // ["uploadOrder", {}, pOrder (array or its string), status "0"/"", pVerify (pictures to check)]
    void uploadOrder(User me, JSONArray cmd) throws JSONException {
        Object a = cmd.opt(2);
        if (a instanceof String && ((String) a).startsWith("[")) a = new JSONArray((String) a);
        if (a instanceof JSONArray) me.pOrder = (JSONArray) a;
        pushStatus(me);
    }

    // ["infoUpdate", {}, kind, args...]
    void infoUpdate(User me, JSONArray cmd) throws JSONException {
        switch (cmd.optString(2)) {
            case "quest": copy(cmd.getJSONObject(3), me.answers); break;
            case "bio":
                me.bio = cmd.optString(3).trim();
                pushStatus(me);
                break;
            case "note": copy(cmd.getJSONObject(3), me.notes); break;
            case "discovery": {
                JSONObject d = cmd.getJSONObject(3);
                me.visible = d.optInt("visible", me.visible);
                me.minAge = d.optInt("min", me.minAge);
                me.maxAge = d.optInt("max", me.maxAge);
                me.seek = d.optInt("seek", me.seek);
                me.dis = d.optInt("dis", me.dis);
                me.smartDis = d.optInt("smartDis", me.smartDis);
                me.locType = d.optInt("locType", me.locType);
                if (d.optJSONArray("loc_gps") != null) me.locGps = d.getJSONArray("loc_gps");
                break;
            }
            case "general": {
                String nm = cmd.optString(3).trim(), bday = cmd.optString(4), seek = cmd.optString(5);
                if (!bday.isEmpty()) me.bday = Long.parseLong(bday);
                if (!seek.isEmpty()) me.seek = Integer.parseInt(seek);
                if (!nm.isEmpty() && !nm.equals(me.nm)) {
                    me.nm = nm;
                    for (Convo c : convos.values())
                        if (c.type == 2 && (c.a == me.id || c.b == me.id))
                            chat.push(c, c.peer(me.id), "updateConName", new JSONArray().put("" + me.id).put(nm));
                }
                break;
            }
            case "email": {
                String email = cmd.optString(3).trim();
                User other = byEmail(email);
                if (email.contains("@") && (other == null || other == me)) me.email = email;
                break;
            }
            case "password":
                if ((me.pass.isEmpty() || me.pass.equals(cmd.optString(3))) && cmd.optString(4).length() >= 6) me.pass = cmd.optString(4);
                break;
            default:
                System.err.println("stand-in: unknown infoUpdate " + cmd);
        }
    }

    static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
    }

    // ---------- cards, swipes, matches ----------

    // ["getCards", {matchesToMake, toMatchIdx, seek, nlike, ndislike, exclude, callback, act, max, minAge, maxAge,
    //               toMatch_lUpdate, gps?, gpsType?, loc_gps?, ip?, countryIp?, isp?, orgz?}]
    void getCards(Conn conn, User me, JSONObject q) throws JSONException {
        List<double[]> pts = new ArrayList<>();
        addPoints(pts, q.optJSONArray("gps"));
        addPoints(pts, q.optJSONArray("loc_gps"));
        if (!pts.isEmpty()) me.points = pts;
        // swipes come again and again (the lists are cumulative): recording them is idempotent
        for (int id : ids(q.opt("ndislike"))) dislike(me, id);
        for (int id : ids(q.opt("nlike"))) like(me, id);

        Set<Integer> exclude = new HashSet<>(ids(q.opt("exclude")));
        int minAge = q.optInt("minAge", me.minAge), maxAge = q.optInt("maxAge", me.maxAge), max = q.optInt("max");
        List<User> near = new ArrayList<>(), far = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || u.deleted || u.visible == 0 || u.status != 1 || exclude.contains(u.id) || me.likes.contains(u.id)
                    || me.dislikes.contains(u.id) || convos.containsKey(pair(me.id, u.id)) || !me.wants(u.gender()) || !u.wants(me.gender()))
                continue;
            int age = age(u.bday);
            if (age < minAge || (maxAge < 120 && age > maxAge)) continue;
            double d = distance(me, u);
            (me.dis >= 201 || d < 0 || d <= me.dis ? near : far).add(u);
        }
        List<User> found = near.isEmpty() && me.smartDis == 1 ? far : near;  // smart distance: look further
        found.sort(Comparator.comparing((User u) -> !me.toMatch.contains(u.id)).thenComparingDouble(u -> {
            double d = distance(me, u);
            return d < 0 ? Double.MAX_VALUE : d;
        }));
        JSONObject cards = new JSONObject();
        int starters = 0;
        for (User u : found) {
            if (cards.length() == CARDS) break;
            if (u.id < 4000) {
                if (starters >= max) continue;
                starters++;
            }
            cards.put("" + u.id, card(u));
        }
        // toMatch: the change log from the client's index, or the whole list when its stamp is not ours
        JSONArray delta = new JSONArray();
        int lUpdate = 0;
        if (q.optInt("toMatch_lUpdate") != me.toMatchStamp) {
            for (int id : me.toMatch) delta.put(id);
            lUpdate = me.toMatchStamp;
        } else {
            for (int i = Math.max(0, q.optInt("toMatchIdx")); i < me.toMatchLog.length(); i++) delta.put(me.toMatchLog.get(i));
        }
        reply(conn, me, Chat.reply(q.optString("callback", "trydateCallback"), q.optString("act", "cards"), cards.toString())
                .put("toMatch", delta).put("toMatchIdx", me.toMatchLog.length()).put("toMatch_lUpdate", lUpdate)
                .put("maxSt", Math.max(0, max - starters)));
    }

    /** A card as CardView reads it: [bio, pOrder, answers, bday, aws_id, allowDirect, vtrim "[start,end]" or ""]. */
    static JSONArray card(User u) throws JSONException {
        String trim = "";
        String first = u.pOrder.optString(0, "");
        for (Iterator<String> it = u.vtrim.keys(); it.hasNext(); ) {
            String k = it.next();  // picture names with ',' for '.'
            if (k.replace(",", ".").equals(first)) trim = u.vtrim.get(k).toString();
        }
        return new JSONArray().put(u.bio).put(u.pOrder.toString()).put(u.answers).put(u.bday).put(u.awsId)
                .put(u.notes.optInt("allow_direct", 1)).put(trim);
    }

    void like(User me, int id) throws JSONException {
        User u = users.get(id);
        if (u == null || u == me || u.deleted || !me.likes.add(id)) return;
        me.dislikes.remove(id);
        if (u.likes.contains(me.id)) {
            removeToMatch(me, id);
            match(me, u);
        } else if (!u.toMatch.contains(me.id) && !u.dislikes.contains(me.id)) {
            u.toMatch.add(me.id);
            u.toMatchLog.put(me.id);
        }
    }

    void dislike(User me, int id) {
        if (me.likes.contains(id) || !users.containsKey(id) || !me.dislikes.add(id)) return;
        removeToMatch(me, id);
    }

    void removeToMatch(User u, int id) {
        if (u.toMatch.remove((Integer) id)) u.toMatchLog.put(-id);
    }

    /** A mutual like: a match (a conversation without an id until its first message), told to both. */
    void match(User a, User b) throws JSONException {
        if (convos.containsKey(pair(a.id, b.id))) return;
        Convo c = new Convo(a.id, b.id);
        convos.put(pair(a.id, b.id), c);
        chat.push(c, a.id, "newMatch", chat.con(c, a.id));
        chat.push(c, b.id, "newMatch", chat.con(c, b.id));
    }

    // ---------- helpers ----------

    static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    static int toInt(Object o) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    User user(Object id) {
        return users.get(toInt(id));
    }

    User byEmail(String email) {
        for (User u : users.values()) if (!u.deleted && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Ids from a JSON array or its string form ("[1,2]"). */
    static List<Integer> ids(Object o) throws JSONException {
        List<Integer> r = new ArrayList<>();
        JSONArray a = o instanceof JSONArray ? (JSONArray) o : o instanceof String && !((String) o).isEmpty() ? new JSONArray((String) o) : null;
        if (a != null) for (int i = 0; i < a.length(); i++) r.add(toInt(a.get(i)));
        return r;
    }

    /** Adds [lng,lat] points from [lng,lat] or a list of them. */
    static void addPoints(List<double[]> pts, JSONArray a) {
        if (a == null || a.length() == 0) return;
        if (a.opt(0) instanceof JSONArray) {
            for (int i = 0; i < a.length(); i++) addPoints(pts, a.optJSONArray(i));
        } else if (a.length() >= 2 && !Double.isNaN(a.optDouble(0)) && !Double.isNaN(a.optDouble(1))) {
            pts.add(new double[]{a.optDouble(0), a.optDouble(1)});
        }
    }

    /** Great-circle distance in miles (the app's discovery unit). */
    static double miles(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The shortest distance between the users' points, -1 when either has none. */
    static double distance(User a, User b) {
        double best = -1;
        for (double[] p : a.points)
            for (double[] q : b.points) {
                double d = miles(p[0], p[1], q[0], q[1]);
                if (best < 0 || d < best) best = d;
            }
        return best;
    }

    static int age(long bday) {
        return Period.between(LocalDate.ofEpochDay(Math.floorDiv(bday, 86400)), LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    /** A new 24-hex id (conversation and notice ids). */
    String newId() {
        return String.format("%08x%016x", Model.now(), ++idCount);
    }

    // ---------- seed ----------

    // {"users":[{id?, nm, email, pass, bday "yyyy-mm-dd", seek, bio, answers{}, gps [lng,lat], pOrder [names],
    //            vtrim?, aws_id?, minAge?, maxAge?, dis?, allow_direct?, likes [ids]?}]}
    void loadSeed(File f) throws IOException, JSONException {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        Map<User, JSONArray> likes = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            User u = new User(o.optInt("id", nextId));
            nextId = Math.max(nextId, u.id + 1);
            u.nm = o.getString("nm");
            u.email = o.getString("email");
            u.pass = o.getString("pass");
            u.bday = LocalDate.parse(o.getString("bday")).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            u.seek = o.getInt("seek");
            u.bio = o.optString("bio");
            u.awsId = o.optString("aws_id", "aws" + u.id);
            if (o.has("answers")) u.answers = o.getJSONObject("answers");
            if (o.has("pOrder")) u.pOrder = o.getJSONArray("pOrder");
            if (o.has("vtrim")) u.vtrim = o.getJSONObject("vtrim");
            addPoints(u.points, o.optJSONArray("gps"));
            u.minAge = o.optInt("minAge", u.minAge);
            u.maxAge = o.optInt("maxAge", u.maxAge);
            u.dis = o.optInt("dis", u.dis);
            u.notes.put("allow_direct", o.optInt("allow_direct", 1));
            refresh(u);
            users.put(u.id, u);
            http.putPictures(u.awsId, u.pOrder);
            if (o.has("likes")) likes.put(u, o.getJSONArray("likes"));
        }
        for (Map.Entry<User, JSONArray> e : likes.entrySet())
            for (int id : ids(e.getValue())) like(e.getKey(), id);
        // the stand-in Facebook identity beside the seed: its photos, as the graph stand-in names them
        File fb = new File(f.getAbsoluteFile().getParentFile(), "facebook.json");
        if (fb.exists())
            http.putFacebookPhotos(new JSONObject(new String(Files.readAllBytes(fb.toPath()), StandardCharsets.UTF_8)).optJSONArray("photos"));
    }
}
