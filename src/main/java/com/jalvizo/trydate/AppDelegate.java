/*
 * Keeps the process-wide state every screen shares: the SQLite handle in DBManager.db, the image
 * loader, an S3 client and one newline-delimited JSON socket run by a daemon thread. Outgoing
 * packets pass through send onto a single writer thread. Incoming lines are parsed by dispatch;
 * chat replies are first written into tbl_msg and tbl_con, then every reply is re-sent on the main
 * thread as a local broadcast named after its callback. Packets that could not be written may wait
 * in tbl_que, and written sendMsg lines wait in unanswered until answered. Each new connection
 * writes hello, then those lines, then the tbl_que rows, before any other send. Screens call
 * restartAppInitialize in onCreate and activityStartEnd on resume and pause; image, JSON-array,
 * layout and pop-up helpers complete the class.
 */
package com.jalvizo.trydate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The Application: database and schema, image loader, S3 client, the one socket to the backend,
// and the shared image, JSON, layout and pop-up helpers. Replies come back as local broadcasts.
public class AppDelegate extends Application {

    // A system property overrides the default; used by tests and by the start command.
    static String setting(String name, String def) {
        // A blank or all-space property counts as unset, and a set value is trimmed, so
        // -Dtrydate.server.port=" 9000 " gives "9000".
        String val = System.getProperty(name);
        return (val == null || val.trim().equals("")) ? def : val.trim();
    }

    public static String serverHost() {
        return setting("trydate.server.host", "127.0.0.1");
    }

    public static int serverPort() {
        try {
            // A port that is not a number is logged and replaced by the default 8765, so the
            // socket thread always has a port to try.
            return Integer.parseInt(setting("trydate.server.port", "8765"));
        } catch (NumberFormatException e) {
            Log.e("error", "appdel - bad trydate.server.port:" + e);
            return 8765;
        }
    }

    // Storage base, always ending in "/": the S3 endpoint and the root of the HTTP stand-ins.
    public static String storageUrl() {
        String url = setting("trydate.storage.url", "http://127.0.0.1:8766/");
        return url.endsWith("/") ? url : url + "/";
    }

    // Base of every object in bucket "trydate", e.g. imgBaseUrl() + "pImg/<aws_id>/<name>".
    public static String imgBaseUrl() {
        // "trydate" is the bucket name; uploadChain writes to the same bucket, so uploaded and
        // downloaded keys share one layout.
        return storageUrl() + "trydate/";
    }

    // Geocode base; callers append "key=..&latlng=.." or "latlng=..".
    public static String geocodeUrl() {
        return storageUrl() + "maps/api/geocode/json?";
    }

    // IP lookup base; callers append "key=..".
    public static String ipApiUrl() {
        return storageUrl() + "ipapi/json/?";
    }

    // True while the socket is up. MainActivity also sets it after sendFirstTimeInfo.
    public volatile boolean isSocketConnected = false;
    /**
     * Stays null until the first restartAppInitialize builds it; uploads need it.
     */
    public AmazonS3Client amazon;
    // Names ("<msg_id>.jpeg") of chat images being downloaded right now.
    public JSONArray imagesK = new JSONArray();
    // 1 while an activity of the app is in the foreground, 0 otherwise.
    public static int isOnline = 0;
    // (int) System.currentTimeMillis() of the last connect or received line.
    public static int lastRecNote = 0;

    /**
     * Also used as the pause after a connection ends, so a server that refuses connections is
     * retried every 2 seconds.
     */
    static final int RECONNECT_MS = 2000;
    /**
     * The tables that signMeOut empties.
     */
    static final String[] TABLES = {"tbl_info", "tbl_con", "tbl_msg", "tbl_que", "tbl_questions"};
    // Prefs the code reads with getInt / getBoolean; every other pref is read with getString.
    static final List<String> INT_PREFS = Arrays.asList("status", "hidden", "lvl", "quest_id", "quest_update",
            "app_rev", "forceUpdate", "sentAmt", "takeShot", "createThumb", "showScroll", "amtBioAlert",
            "firstTimePopUpType", "toMatchIdx", "toMatch_lUpdate");
    /**
     * These prefs are stored as true only when the value reads "true" or "1"; anything else is
     * stored as false.
     */
    static final List<String> BOOL_PREFS = Arrays.asList("allowImgMsgs", "confirmQuest", "fscroll", "rqst_pImg", "showDesc");

    /**
     * Socket and executor threads post broadcasts, uploads and UI work here so they run on the
     * main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so lines are written in the order they were submitted. helloAndReplay is
     * submitted before out is published, which puts it ahead of every send on that connection.
     */
    final ExecutorService writeExec = Executors.newSingleThreadExecutor();
    /**
     * Runs at most two downloads at a time, shared by chat images, own photos and question icons.
     */
    final ExecutorService fileExec = Executors.newFixedThreadPool(2);
    /**
     * Guards socketThread, socket, out and isSocketConnected together, so endSocket and socketLoop
     * never see them half changed.
     */
    final Object sockLock = new Object();
    /**
     * The loop runs only while this field holds the loop's own thread; clearing or replacing it
     * tells that thread to stop.
     */
    volatile Thread socketThread;
    /**
     * Cleared on each successful connect, so each outage is logged once.
     */
    boolean loggedDown = false;
    volatile Socket socket;
    volatile Writer out;
    /**
     * The resumed activity; getTopHeight prefers its theme.
     */
    Activity currentActivity;
    /**
     * schemaReady goes back to false whenever the database is reopened. listening makes sure the
     * prefs listener is registered only once.
     */
    boolean schemaReady = false, listening = false;
    /**
     * Storage paths being downloaded right now, guarded by queueLock. add returns false for a path
     * already present, so the same file is never fetched twice at once.
     */
    final HashSet<String> downloading = new HashSet<>();
    /**
     * Maps a question id to the views waiting for its icon. A key being present means its download
     * is already running.
     */
    final HashMap<String, ArrayList<Object[]>> questWaiting = new HashMap<>();
    // sendMsg lines written and not answered yet, as {fmsg_id, msg_id, line} of their first message:
    // a link that died without a word took them, so each new connection writes them again
    final ArrayList<String[]> unanswered = new ArrayList<>();
    /**
     * Picks the random background in getRandomBgImg.
     */
    final Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        // a new process: drop what a previous Application instance left in the shared singletons
        if (DBManager.db != null && !getDatabasePath("trydate").getPath().equals(DBManager.db.getPath()))
            DBManager.db = null;
        // Destroyed so that restartAppInitialize initialises the loader again with this instance
        // as its context.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        restartAppInitialize(this);
    }

    // First call in every screen's onCreate: re-creates what a restarted process lost.
    public void restartAppInitialize(Context ctx) {
        // The database and schema come first because getMyImgs and the socket's replay read prefs
        // and tbl_que. The socket starts last.
        try {
            // A missing or closed handle is reopened, and schemaReady is reset so the CREATE TABLE
            // IF NOT EXISTS statements run against the new handle.
            if (DBManager.db == null || !DBManager.db.isOpen()) {
                DBManager.db = null;
                new DBManager().assignDB(this);
                schemaReady = false;
            }
            if (!schemaReady)
                createSchema();
        } catch (Exception e) {
            // The failure is only logged, so the image loader, listener, S3 client and socket are
            // still set up.
            Log.e("error", "appdel - db init failed:" + e);
        }
        if (!ImageLoader.getInstance().isInited()) {
            // An eighth of the maximum heap, capped at 32 MiB: a 192 MiB heap gives 24 MiB, a 512
            // MiB heap gives 32 MiB.
            int memCache = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024);
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheSize(memCache)
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);
        }
        if (!listening) {
            // Android keeps such listeners only weakly, which is why signedIn is held in a final
            // field instead of being created here.
            getSharedPreferences("info", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(signedIn);
            listening = true;
        }
        if (amazon == null) {
            // the storage stand-in takes any key pair; the bucket is addressed path-style
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("trydate-app", "trydate-app-secret"));
            String endpoint = storageUrl();
            // The trailing slash is removed for the endpoint. Path-style access puts the bucket in
            // the path, so an object is reached as <storage>/trydate/<key>.
            client.setEndpoint(endpoint.substring(0, endpoint.length() - 1));
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            amazon = client;
        }
        // Runs on every screen start, so myP names left by an earlier run or failed download are
        // tried again.
        getMyImgs(); // own photos a previous run did not finish fetching
        // Does nothing while a socket thread is alive, so calling it from every screen is cheap.
        startSocket();
    }

    void createSchema() {
        // Every statement uses IF NOT EXISTS, so running it again on an existing database leaves
        // the tables and their rows as they are.
        SQLiteDatabase db = DBManager.db;
        // one row: the signed-in member
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_info (questions TEXT DEFAULT '{}', bio TEXT DEFAULT '', "
                + "all_imgs TEXT DEFAULT '[]', nm TEXT DEFAULT '', bday INTEGER DEFAULT 0, seek INTEGER DEFAULT 0, "
                + "email TEXT DEFAULT '', pass TEXT DEFAULT '', discoverable INTEGER DEFAULT 1, minAge INTEGER DEFAULT 18, "
                + "maxAge INTEGER DEFAULT 120, distance INTEGER DEFAULT 50, locType INTEGER DEFAULT 0, "
                + "smartDis INTEGER DEFAULT 0, myGPS TEXT DEFAULT '', LocArr TEXT DEFAULT '[]', LocUse TEXT DEFAULT '[]', "
                + "allow_direct INTEGER DEFAULT 1, match_note INTEGER DEFAULT 1, prof_note INTEGER DEFAULT 1, "
                + "note_sound INTEGER DEFAULT 1, lread INTEGER DEFAULT 1, vib_note INTEGER DEFAULT 1, "
                + "qAll_img TEXT DEFAULT '[]', qAll_imgThumb TEXT DEFAULT '[]', qFbDown TEXT DEFAULT '{}', "
                + "nxtImg INTEGER DEFAULT 50, pVerify TEXT DEFAULT '[]', direct_time INTEGER DEFAULT 0, "
                + "exclude TEXT DEFAULT '[]', nlike TEXT DEFAULT '[]', ndislike TEXT DEFAULT '[]', toMatch TEXT DEFAULT '[]', "
                + "maxTime INTEGER DEFAULT 0, reveal_time INTEGER DEFAULT 0)");
        // one row per match/conversation. The column order is the one of TryDate's positional
        // "insert or replace into tbl_con values(...)" (26 values); col22..col25 only hold its zeros.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_con (user_id INTEGER UNIQUE, last_update INTEGER DEFAULT 0, "
                + "nm TEXT DEFAULT '', pOrder TEXT DEFAULT '[]', timeLeft INTEGER DEFAULT 100, type INTEGER DEFAULT 0, "
                + "unread INTEGER DEFAULT 0, convoId TEXT, showUnread INTEGER DEFAULT 0, reveal INTEGER DEFAULT 0, "
                + "allow_reveal INTEGER DEFAULT 0, postpone INTEGER DEFAULT 0, isLocked INTEGER DEFAULT 0, "
                + "quest TEXT DEFAULT '{}', bio TEXT DEFAULT '', bday INTEGER DEFAULT 0, vtrim TEXT DEFAULT '', "
                + "last_read INTEGER DEFAULT 0, revealPos INTEGER DEFAULT 0, uControl INTEGER DEFAULT 0, "
                + "aws_id TEXT DEFAULT '', col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, "
                + "col25 INTEGER DEFAULT 0, sent_read_id TEXT DEFAULT '')");
        // msg_id is the local row id. originalId holds the server's message id, or a prompt key
        // such as "p42" (see storeReceived), and is what replies match on.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_msg (msg_id INTEGER PRIMARY KEY AUTOINCREMENT, fromUser INTEGER, "
                + "withUser INTEGER, msg TEXT DEFAULT '', sent_date INTEGER DEFAULT 0, WH_ratio REAL DEFAULT 0, "
                + "qType INTEGER DEFAULT 0, originalId TEXT, imSender INTEGER DEFAULT 0, edited INTEGER DEFAULT 0, "
                + "deleted INTEGER DEFAULT 0, edit_date INTEGER DEFAULT 0)");
        // requests waiting for the socket: type 0 = a packet of send(..,true), 1 = a chat image upload
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_que (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, params TEXT)");
        // handleInternal replaces the whole table whenever the server pushes a new question set.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_questions (quest_id TEXT PRIMARY KEY, questTxt TEXT, "
                + "wh_ratio REAL DEFAULT 1, min INTEGER DEFAULT 0, max INTEGER DEFAULT 0, ideas TEXT DEFAULT '{}')");
        // Set only after all five statements succeed; an exception leaves it false, so the next
        // restartAppInitialize retries.
        schemaReady = true;
    }

    // Tracks the foreground activity: isOnline, and the chat timers while the app is away.
    public void activityStartEnd(boolean resumed, Activity act) {
        // Cancels a pending wentBackground from the previous pause, so moving between screens
        // never marks the app offline.
        mainHandler.removeCallbacks(wentBackground);
        if (resumed) {
            currentActivity = act;
            // startStoppers goes out only on the change from offline to online, not on every
            // resume.
            if (isOnline == 0) {
                isOnline = 1;
                Intent intent = new Intent("chatviewCallback");
                intent.putExtra("action", "startStoppers");
                broadcast(intent);
            }
            // Each resume also revives a socket thread that ended, for example after endSocket.
            startSocket();
        } else {
            // A null act clears unconditionally. Otherwise only the activity that is current is
            // cleared, so a late pause of an older screen cannot clear the newer one.
            if (act == null || act == currentActivity)
                currentActivity = null;
            // the next screen resumes right after this one pauses, so wait before going offline
            mainHandler.postDelayed(wentBackground, 1000);
        }
    }

    /**
     * Runs one second after the last pause. It only takes effect when no screen resumed in that
     * second and the app was still marked online; then it broadcasts stopStoppers once.
     */
    final Runnable wentBackground = new Runnable() {
        @Override
        public void run() {
            // Reading currentActivity here is what decides background, not the pause that
            // scheduled this runnable.
            if (currentActivity == null && isOnline != 0) {
                isOnline = 0;
                Intent intent = new Intent("chatviewCallback");
                intent.putExtra("action", "stopStoppers");
                broadcast(intent);
            }
        }
    };

    // Starts the socket thread unless one runs. It connects, says hello, writes again the unanswered
    // sendMsg lines, replays tbl_que, reads.
    public void startSocket() {
        // The check and the start happen under sockLock, so concurrent callers start at most one
        // thread.
        synchronized (sockLock) {
            if (socketThread != null && socketThread.isAlive())
                return;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    socketLoop();
                }
            }, "trydate-socket");
            // A daemon thread does not keep the process or test runner alive.
            thread.setDaemon(true);
            socketThread = thread;
            thread.start();
        }
    }

    /**
     * Stops the loop by clearing socketThread and interrupting its sleep. The socket is closed on
     * a separate thread so a main-thread caller never waits on the network. The closed socket ends
     * the loop's readLine, and the loop then sees it is no longer current.
     */
    public void endSocket() {
        final Socket s;
        boolean wasConnected;
        synchronized (sockLock) {
            Thread thread = socketThread;
            socketThread = null;
            s = socket;
            socket = null;
            out = null;
            wasConnected = isSocketConnected;
            isSocketConnected = false;
            if (thread != null)
                thread.interrupt();
        }
        if (s != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closeQuietly(s);
                }
            }).start();
        }
        // Only this call reports the drop. The loop's finally skips connectionChanged because
        // socketThread no longer names it.
        if (wasConnected)
            connectionChanged(false);
    }

    /**
     * endSocket clears socketThread, so startSocket always starts a fresh thread while the old one
     * winds down by itself.
     */
    public void restartSocket() {
        endSocket();
        startSocket();
    }

    /**
     * One pass is one connection: a 5 second connect timeout, then reading lines until the server
     * closes or an error occurs, then cleanup and a RECONNECT_MS pause. The loop ends once
     * socketThread names another thread or none.
     */
    void socketLoop() {
        Thread me = Thread.currentThread();
        while (socketThread == me) {
            Socket s = new Socket();
            boolean connected = false;
            try {
                s.connect(new InetSocketAddress(serverHost(), serverPort()), 5000);
                s.setKeepAlive(true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
                synchronized (sockLock) {
                    // endSocket ran during the connect; leaving here lets finally close the new
                    // socket without publishing it.
                    if (socketThread != me)
                        break;
                    socket = s;
                    lastRecNote = (int) System.currentTimeMillis();
                    // hello and the stored requests go first: send() queues behind them
                    writeExec.execute(helloAndReplay(w));
                    out = w;
                    isSocketConnected = true;
                }
                connected = true;
                loggedDown = false;
                connectionChanged(true);
                String line;
                // readLine returns null when the server closes the connection. That ends the pass
                // without a log, and finally and a reconnect follow.
                while ((line = in.readLine()) != null) {
                    lastRecNote = (int) System.currentTimeMillis();
                    dispatch(line);
                }
            } catch (IOException e) {
                // Logs the first failure of an outage, and every failure of a connection that had
                // been up.
                if (connected || !loggedDown) // one line per outage, not one per retry
                    Log.e("error", "appdel - socket to " + serverHost() + ":" + serverPort() + ":" + e);
                loggedDown = true;
            } finally {
                boolean current;
                synchronized (sockLock) {
                    current = socketThread == me;
                    // Clears the shared fields only if they still hold this socket, so a newer
                    // connection's fields are left alone.
                    if (socket == s) {
                        socket = null;
                        out = null;
                    }
                    // After endSocket the flag was already cleared and the drop already reported,
                    // so a stale thread changes nothing here.
                    if (current)
                        isSocketConnected = false;
                }
                closeQuietly(s);
                if (connected && current)
                    connectionChanged(false);
            }
            try {
                // An interrupt from endSocket cuts the pause short, and the loop condition then
                // ends the thread.
                Thread.sleep(RECONNECT_MS);
            } catch (InterruptedException e) {
                // endSocket: the loop condition decides
            }
        }
    }

    /**
     * Runs on writeExec for a fresh connection. Type 0 rows go through writeKept, so replayed
     * sendMsg lines are tracked in unanswered again. Type 1 rows are posted to the main thread to
     * restart their uploads. Each row is deleted only after it was handled, so an IOException
     * leaves the rest for the next connection, which dropConnection triggers.
     */
    Runnable helloAndReplay(final Writer w) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray hello = hello();
                    if (hello != null)
                        writeLine(w, hello.toString());
                    ArrayList<String[]> kept;
                    synchronized (unanswered) {
                        // A copy is taken so the lines can be written without holding the
                        // unanswered lock.
                        kept = new ArrayList<>(unanswered);
                    }
                    for (String[] k : kept)
                        writeLine(w, k[2]);
                    Cursor c = DBManager.db.rawQuery("select id,type,params from tbl_que order by id", null);
                    try {
                        while (c.moveToNext()) {
                            String id = c.getString(0);
                            if (c.getInt(1) == 0) {
                                writeKept(w, new JSONArray(c.getString(2)), c.getString(2));
                            } else {
                                final JSONArray row = new JSONArray(c.getString(2));
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resendImgUpload(row);
                                    }
                                });
                            }
                            // For a type 1 row the delete happens as soon as the upload is posted;
                            // a failed upload inserts its remaining part again in onError.
                            DBManager.db.delete("tbl_que", "id=?", new String[]{id});
                        }
                    } finally {
                        c.close();
                    }
                } catch (IOException e) {
                    Log.e("error", "appdel - replay failed:" + e);
                    dropConnection(w);
                } catch (Exception e) {
                    Log.e("error", "appdel - replay:" + e);
                }
            }
        };
    }

    // The hello packet of the signed-in member, null when signed out.
    JSONArray hello() throws JSONException {
        // The packet is [[userId, devId], ["hello", {"callback":"appDelegate"}]], so the server's
        // answers go to handleInternal. An empty pref i means signed out, and then no hello is
        // built.
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        String userId = prefs.getString("i", "");
        if (userId.equals(""))
            return null;
        return new JSONArray().put(new JSONArray().put(userId).put(prefs.getString("devId", "")))
                .put(new JSONArray().put("hello").put(new JSONObject().put("callback", "appDelegate")));
    }

    // Signing in on a live connection: say hello so the server delivers what it kept.
    final SharedPreferences.OnSharedPreferenceChangeListener signedIn = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            try {
                // Only a change of key i, that is a sign-in, sends hello. A removed i makes hello
                // return null, so signing out sends nothing here.
                JSONArray hello = "i".equals(key) ? hello() : null;
                if (hello != null)
                    send(0, hello, false);
            } catch (JSONException e) {
                Log.e("error", "appdel - hello:" + e);
            }
        }
    };

    // Returns 1 when the line was written, 0 when the socket is down (queue: kept in tbl_que),
    // -1 for no packet.
    public int send(int type, JSONArray packet, final boolean queue) {
        // A null packet returns -1 before anything is written or kept.
        if (packet == null)
            return -1;
        // Serialized on the caller's thread, so the line written later is the packet as it was at
        // this call.
        final String line = packet.toString();
        // A snapshot of the writer: the write and any dropConnection target this connection even
        // if a reconnect replaces out meanwhile.
        final Writer w = out;
        if (w != null && isSocketConnected) {
            writeExec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeKept(w, queue ? packet : null, line);
                    } catch (IOException e) {
                        Log.e("error", "appdel - send failed:" + e);
                        // With queue set, a write that failed is kept in tbl_que and replayed by
                        // the next connection's helloAndReplay.
                        if (queue)
                            storeQueued(line);
                        dropConnection(w);
                    }
                }
            });
            // 1 means only that the line was handed to the writer thread; a later write failure is
            // handled on that thread.
            return 1;
        }
        // The socket is down. A queued line waits in tbl_que, and startSocket revives the loop if
        // its thread has ended.
        if (queue)
            storeQueued(line);
        startSocket();
        return 0;
    }

    /**
     * Synchronized on the writer so a line and its newline are never mixed with another thread's
     * line. The flush after each line puts it on the socket at once.
     */
    void writeLine(Writer w, String line) throws IOException {
        synchronized (w) {
            w.write(line);
            w.write('\n');
            w.flush();
        }
    }

    // Writes the line; a sendMsg packet (null: nothing to keep) stays in unanswered until its
    // answer, which waits on the lock until it is kept.
    void writeKept(Writer w, JSONArray packet, String line) throws IOException {
        // The unanswered lock is held across both the write and the add. A reply handled on the
        // socket thread must take the same lock in answered, so it cannot miss an entry for a line
        // that was just written. Only the first message of the body is tracked: body's first key
        // maps to an array whose element 1 lists the messages.
        synchronized (unanswered) {
            writeLine(w, line);
            JSONArray cmd = packet == null ? null : packet.optJSONArray(1);
            if (cmd != null && cmd.optString(0).equals("sendMsg")) {
                JSONObject body = cmd.optJSONObject(2);
                JSONObject m = body.optJSONArray(body.keys().next()).optJSONArray(1).optJSONObject(0);
                unanswered.add(new String[]{m.optString("fmsg_id"), m.optString("msg_id"), line});
            }
        }
    }

    // An answer to a kept sendMsg: "sent" names its fmsg_id (k 0), a refusal its msg_id (k 1).
    void answered(String id, int k) {
        // Removes the first entry whose column k equals id. k 0 compares fmsg_id, k 1 compares
        // msg_id.
        synchronized (unanswered) {
            for (int i = 0; i < unanswered.size(); i++)
                if (unanswered.get(i)[k].equals(id)) {
                    unanswered.remove(i);
                    return;
                }
        }
    }

    /**
     * Type 0 marks a plain packet line for helloAndReplay. When the insert fails the line is only
     * logged and not kept anywhere.
     */
    void storeQueued(String line) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type", 0);
            cv.put("params", line);
            DBManager.db.insert("tbl_que", null, cv);
        } catch (Exception e) {
            Log.e("error", "appdel - failed to queue:" + e);
        }
    }

    /**
     * Closes the socket only while w is still the live writer, so a failure on an older connection
     * leaves a newer one alone. Closing makes the loop's readLine fail, and the loop then
     * reconnects.
     */
    void dropConnection(Writer w) {
        Socket s = null;
        synchronized (sockLock) {
            if (out == w)
                s = socket;
        }
        closeQuietly(s);
    }

    static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Runs on the socket thread. Status 1 or 0 goes out as socketConn. On a new connection, chat
     * screens also get resetConn, pending chat image downloads restart, and a refreshed push token
     * is sent.
     */
    void connectionChanged(boolean up) {
        Intent intent = new Intent("socketConn");
        intent.putExtra("status", up ? 1 : 0);
        broadcast(intent);
        if (up) {
            broadcast(new Intent("connection"));
            Intent reset = new Intent("chatviewCallback");
            reset.putExtra("action", "resetConn");
            broadcast(reset);
            resumeChatDownloads();
            sendRefreshedToken();
        }
    }

    /**
     * Posting to the main handler delivers every receiver on the main thread, in the order the
     * broadcasts were posted, whichever thread called.
     */
    void broadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(AppDelegate.this).sendBroadcast(intent);
            }
        });
    }

    // One line from the server: an array of reply objects, each named by its callback.
    void dispatch(String line) {
        // A line that is not a JSON array is dropped whole. Each element is handled in its own
        // try, so one bad reply does not stop the rest of the line.
        JSONArray replies;
        try {
            replies = new JSONArray(line);
        } catch (JSONException e) {
            Log.e("error", "appdel - bad line from server:" + e);
            return;
        }
        for (int n = 0; n < replies.length(); n++) {
            JSONObject reply = replies.optJSONObject(n);
            if (reply == null)
                continue;
            try {
                String callback = reply.optString("callback", "");
                // Replies addressed to appDelegate are handled here and never broadcast.
                if (callback.equals("appDelegate")) {
                    handleInternal(reply);
                    continue;
                }
                if (callback.equals(""))
                    continue;
                // Chat replies are stored before the broadcast, so receivers read tables that
                // already hold the change. A null return means no broadcast for this reply.
                if (callback.equals("chatviewCallback"))
                    reply = storeChatReply(reply);
                else if (callback.equals("removeTokCallback") && !"err".equals(reply.optString("action")))
                    signMeOut(getSharedPreferences("info", MODE_PRIVATE)); // signed out or deleted
                if (reply != null)
                    broadcast(toIntent(reply));
            } catch (Exception e) {
                Log.e("error", "appdel - failed to handle reply:" + e);
            }
        }
    }

    static Intent toIntent(JSONObject reply) {
        // The callback becomes the intent action. Other keys become extras of the matching type,
        // nested JSON becomes text, and JSON null is dropped. For example,
        // {"callback":"x","action":"ok","data":{"a":1}} gives action x with extras action "ok" and
        // data "{\"a\":1}".
        Intent intent = new Intent(reply.optString("callback"));
        Iterator<String> keys = reply.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("callback"))
                continue;
            Object val = reply.opt(key);
            if (val instanceof String)
                intent.putExtra(key, (String) val);
            else if (val instanceof Integer)
                intent.putExtra(key, (int) (Integer) val);
            else if (val instanceof Long)
                intent.putExtra(key, (long) (Long) val);
            else if (val instanceof Number)
                intent.putExtra(key, ((Number) val).doubleValue());
            else if (val instanceof Boolean)
                intent.putExtra(key, (boolean) (Boolean) val);
            else if (val instanceof JSONArray || val instanceof JSONObject)
                intent.putExtra(key, val.toString());
        }
        return intent;
    }

    // Replies to "appDelegate": the question set and pref updates the server pushes.
    void handleInternal(JSONObject reply) throws JSONException {
        // data may arrive as JSON text; JSONTokener turns "[...]" into a JSONArray and "{...}"
        // into a JSONObject, so both forms reach the checks below.
        String action = reply.optString("action");
        Object data = reply.opt("data");
        if (data instanceof String && !((String) data).equals(""))
            data = new org.json.JSONTokener((String) data).nextValue();
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // Each row is [quest_id, questTxt, wh_ratio, min, max, ideas]. The delete and the inserts
        // share one transaction, so readers see either the old set or the whole new one. The
        // version prefs change only afterwards, and only for keys present in the reply.
        if (action.equals("questions") && data instanceof JSONArray) {
            JSONArray rows = (JSONArray) data;
            SQLiteDatabase db = DBManager.db;
            db.beginTransaction();
            try {
                db.delete("tbl_questions", null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.getJSONArray(i);
                    ContentValues cv = new ContentValues();
                    cv.put("quest_id", row.getString(0));
                    cv.put("questTxt", row.optString(1, ""));
                    cv.put("wh_ratio", row.optDouble(2, 1));
                    cv.put("min", row.optInt(3, 0));
                    cv.put("max", row.optInt(4, 0));
                    Object ideas = row.opt(5);
                    cv.put("ideas", ideas == null || ideas == JSONObject.NULL ? "{}" : ideas.toString());
                    db.insert("tbl_questions", null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            SharedPreferences.Editor edit = prefs.edit();
            if (reply.has("quest_id"))
                edit.putInt("quest_id", reply.optInt("quest_id"));
            if (reply.has("quest_update"))
                edit.putInt("quest_update", reply.optInt("quest_update"));
            edit.apply();
        } else if (action.equals("prefs") && data instanceof JSONObject) {
            storePrefs(prefs, (JSONObject) data);
        }
    }

    // Strings by default; the prefs the code reads as int or boolean are stored as such.
    static void storePrefs(SharedPreferences prefs, JSONObject values) {
        // Null or JSON null removes the key. Int prefs take numbers or numeric strings:
        // "status":"3" stores 3, and "abc" is logged and skipped. Everything else is stored as its
        // text, so "maxSt":[1,2] becomes "[1,2]". All changes go out in one apply.
        SharedPreferences.Editor edit = prefs.edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = values.opt(key);
            if (val == null || val == JSONObject.NULL) {
                edit.remove(key);
            } else if (INT_PREFS.contains(key)) {
                try {
                    edit.putInt(key, val instanceof Number ? ((Number) val).intValue() : Integer.parseInt(val.toString().trim()));
                } catch (NumberFormatException e) {
                    Log.e("error", "appdel - pref " + key + " is not a number");
                }
            } else if (BOOL_PREFS.contains(key)) {
                String s = val.toString();
                edit.putBoolean(key, s.equals("true") || s.equals("1"));
            } else {
                edit.putString(key, val.toString());
            }
        }
        edit.apply();
    }

    static JSONArray dataArray(JSONObject reply) throws JSONException {
        // Accepts an array, or text that starts with "[". Anything else, including text with
        // leading spaces, gives null, which the chat cases check or let the catch in
        // storeChatReply handle.
        Object data = reply.opt("data");
        if (data instanceof JSONArray)
            return (JSONArray) data;
        if (data instanceof String && ((String) data).startsWith("["))
            return new JSONArray((String) data);
        return null;
    }

    int myId() {
        try {
            // -1 when signed out or when pref i is not a number.
            return Integer.parseInt(getSharedPreferences("info", MODE_PRIVATE).getString("i", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Keeps what a chatviewCallback reply changes in tbl_msg/tbl_con; null when the reply
    // belongs to a conversation other than the open one.
    JSONObject storeChatReply(JSONObject reply) {
        // partner starts as the reply's userId and may be filled in from the stored message. open
        // is the id of the chat on screen, null when none is open. A con object or con text is
        // stored before the action is handled.
        SQLiteDatabase db = DBManager.db;
        String partner = reply.optString("userId", "");
        String open = ChatViewActivity.toId;
        try {
            Object con = reply.opt("con");
            if (con instanceof String && ((String) con).startsWith("{"))
                con = new JSONObject((String) con);
            if (con instanceof JSONObject)
                storeCon((JSONObject) con);
            switch (reply.optString("action")) {
                case "sent": {
                    // data is [msgIds, info]. Each id clears its unanswered entry and moves a
                    // pending row (qType 1 or 2) to 0 with the server's time. The conversation row
                    // then takes the convoId, timeLeft and time given.
                    JSONArray data = dataArray(reply);
                    JSONArray ids = data.getJSONArray(0);
                    JSONObject info = data.getJSONObject(1);
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.getString(i);
                        answered(id, 0);
                        Cursor c = db.rawQuery("select withUser from tbl_msg where msg_id=?", new String[]{id});
                        if (c.moveToFirst())
                            partner = c.getString(0);
                        c.close();
                        ContentValues cv = new ContentValues();
                        cv.put("qType", 0);
                        if (info.has("serverTime"))
                            cv.put("sent_date", info.getLong("serverTime"));
                        db.update("tbl_msg", cv, "msg_id=? and qType in (1,2)", new String[]{id});
                    }
                    if (!partner.equals("")) {
                        ContentValues cv = new ContentValues();
                        if (info.has("convoId"))
                            cv.put("convoId", info.getString("convoId"));
                        if (info.has("timeLeft"))
                            cv.put("timeLeft", info.getInt("timeLeft"));
                        if (info.has("serverTime"))
                            cv.put("last_update", info.getLong("serverTime"));
                        if (cv.size() > 0)
                            db.update("tbl_con", cv, "user_id=?", new String[]{partner});
                        // A confirmation for a conversation other than the open one updates the
                        // tables but is not broadcast.
                        if (open != null && !open.equals(partner))
                            return null;
                    }
                    break;
                }
                // data[0] is an unsend/delete block, data[1] the messages and data[3] a new
                // timeLeft. When a different chat is open, only a bare receivedMsg refresh is
                // broadcast instead of the messages.
                case "receivedMsg": {
                    JSONArray data = dataArray(reply);
                    if (data == null)
                        break;
                    JSONArray block = data.optJSONArray(0);
                    if (block != null && block.length() > 0)
                        storeUnsendDelete(block);
                    partner = storeReceived(reply, data, partner);
                    if (open != null && !partner.equals("") && !open.equals(partner)) {
                        // the open chat shows another member: let it (and Chats) refresh only
                        JSONObject refresh = new JSONObject();
                        refresh.put("callback", "chatviewCallback");
                        refresh.put("action", "receivedMsg");
                        return refresh;
                    }
                    break;
                }
                // The ids in data[1] are msg_ids of messages not sent, so they clear unanswered by
                // column 1.
                case "unsendDelete": {
                    JSONArray data = dataArray(reply);
                    if (data != null)
                        storeUnsendDelete(data);
                    JSONArray notSent = data == null ? null : data.optJSONArray(1);
                    for (int i = 0; notSent != null && i < notSent.length(); i++)
                        answered(notSent.getString(i), 1);
                    break;
                }
                case "updateRead": {
                    JSONArray data = dataArray(reply);
                    if (!partner.equals("") && data != null) {
                        ContentValues cv = new ContentValues();
                        // data[1] is the partner's last read position; the open chat is told only
                        // if it shows that partner.
                        cv.put("last_read", data.getLong(1));
                        db.update("tbl_con", cv, "user_id=?", new String[]{partner});
                        if (open != null && !open.equals(partner))
                            return null;
                    }
                    break;
                }
                case "unmatchUser": {
                    String userId = reply.optString("data", "");
                    // The rows are kept only when withDelete is "0" (optString also turns a number
                    // 0 into "0"); a missing withDelete deletes them.
                    if (!userId.equals("") && !"0".equals(reply.optString("withDelete", ""))) {
                        db.delete("tbl_con", "user_id=?", new String[]{userId});
                        db.delete("tbl_msg", "withUser=?", new String[]{userId});
                    }
                    break;
                }
                case "updateConName": {
                    JSONArray data = dataArray(reply);
                    if (data != null) {
                        ContentValues cv = new ContentValues();
                        // data is [userId, newName].
                        cv.put("nm", data.getString(1));
                        db.update("tbl_con", cv, "user_id=?", new String[]{data.getString(0)});
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("error", "appdel - failed to store chat reply:" + e);
        }
        return reply;
    }

    /**
     * Only these keys of a server con are written. unread, showUnread and col22 to col25 are never
     * set from it.
     */
    static final List<String> CON_COLUMNS = Arrays.asList("user_id", "last_update", "nm", "pOrder", "timeLeft", "type",
            "convoId", "reveal", "allow_reveal", "postpone", "isLocked", "quest", "bio", "bday", "vtrim", "last_read",
            "revealPos", "uControl", "aws_id", "sent_read_id");

    // A conversation's tbl_con row as the server sends it (extra "con"): inserted or updated.
    void storeCon(JSONObject con) {
        // Integers and longs are stored as longs, and everything else as text. The row is updated
        // first and inserted only when no row matched, so the same con twice leaves one row.
        String userId = con.optString("user_id", "");
        if (userId.equals(""))
            return;
        ContentValues cv = new ContentValues();
        Iterator<String> keys = con.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = con.opt(key);
            if (!CON_COLUMNS.contains(key) || val == JSONObject.NULL)
                continue;
            if (val instanceof Integer || val instanceof Long)
                cv.put(key, ((Number) val).longValue());
            else
                cv.put(key, val.toString());
        }
        if (DBManager.db.update("tbl_con", cv, "user_id=?", new String[]{userId}) == 0)
            DBManager.db.insert("tbl_con", null, cv);
    }

    // Stores received messages; returns the other member's id ("" when unknown).
    String storeReceived(JSONObject reply, JSONArray data, String partner) throws JSONException {
        SQLiteDatabase db = DBManager.db;
        JSONArray msgs = data.optJSONArray(1);
        if (msgs == null)
            return partner;
        int me = myId();
        // When no userId came, the first message not from this member names the partner. If every
        // message is this member's own, "" is returned and nothing is stored.
        for (int i = 0; partner.equals("") && i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (m.optInt("fromUser", me) != me)
                partner = m.optString("fromUser");
        }
        if (partner.equals(""))
            return partner;
        // The reply's convoId, else the partner id, is the default; a stored non-null convoId for
        // the partner wins over both.
        String convoId = reply.optString("convoId", partner);
        boolean hasCon;
        Cursor c = db.rawQuery("select convoId from tbl_con where user_id=?", new String[]{partner});
        hasCon = c.moveToFirst();
        if (hasCon && c.getString(0) != null)
            convoId = c.getString(0);
        c.close();
        int added = 0;
        long last = 0;
        boolean revealed = false;
        JSONArray images = new JSONArray();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            String msgId = m.optString("msg_id", "");
            int type = m.optInt("type", 0), from = m.optInt("fromUser", 0);
            // the chat keys reveal prompts by kind and member (its handleReceivedMsg and deleteAct):
            // a new one of a kind replaces the last
            String prompt = type == -5 ? "p" : type == -6 ? (from == me ? "fr" : "tr") : type == -7 ? (from == me ? "fpr" : "tpr") : null;
            if (prompt != null) {
                // For example, partner 42 sending type -6 gets key "tr42". The old tr42 row is
                // deleted first, so only the newest prompt of that kind stays.
                msgId = prompt + partner;
                db.delete("tbl_msg", "originalId=? and withUser=?", new String[]{msgId, partner});
            }
            // A message already stored under the same originalId and partner, for example one
            // delivered again after a reconnect, is skipped and not counted as unread.
            Cursor dup = db.rawQuery("select msg_id from tbl_msg where originalId=? and withUser=?", new String[]{msgId, partner});
            boolean exists = dup.moveToFirst();
            dup.close();
            if (exists)
                continue;
            String txt = m.optString("txt", "");
            double ratio = m.optDouble("wh_ratio", 0);
            int qType = type;
            // the chat screen's mapping: removed 4, prompts 5, reveal request 6
            if (type == -1) {
                // Any type outside these cases keeps its own value as qType, so a normal message
                // (type 0) is stored as 0.
                qType = 4;
                txt = "Message was removed";
            } else if (type == -11 || type == -5 || type == -7) {
                qType = 5;
            } else if (type == -6) {
                qType = 6;
            }
            if (type == -5)
                revealed = true;
            // Without a sent_date the current time in seconds is used.
            long sent = m.optLong("sent_date", System.currentTimeMillis() / 1000L);
            ContentValues cv = new ContentValues();
            cv.put("fromUser", from);
            cv.put("withUser", partner);
            cv.put("msg", txt);
            cv.put("sent_date", sent);
            cv.put("WH_ratio", Double.isNaN(ratio) ? 0 : ratio);
            cv.put("qType", qType);
            cv.put("originalId", msgId);
            cv.put("imSender", from == me ? 1 : 0);
            cv.put("edited", 0);
            cv.put("deleted", 0);
            cv.put("edit_date", 0);
            db.insert("tbl_msg", null, cv);
            // Only messages from the other member count toward unread.
            if (from != me)
                added++;
            last = Math.max(last, sent);
            // A type 0 message with no text, a positive width-to-height ratio and another sender
            // is a picture, so its thumbnail is fetched below.
            if (type == 0 && txt.equals("") && ratio > 0 && from != me)
                images.put(msgId + ".jpeg");
        }
        // While this partner's chat is on screen, unread is not raised.
        boolean chatOpen = partner.equals(ChatViewActivity.toId);
        int newTime = data.optInt(3, -1);
        // A first message from a new partner creates the row. Without data[3], timeLeft starts at
        // 100.
        if (!hasCon) {
            ContentValues cv = new ContentValues();
            cv.put("user_id", partner);
            cv.put("nm", reply.optString("nm", ""));
            cv.put("convoId", convoId);
            cv.put("timeLeft", newTime >= 0 ? newTime : 100);
            cv.put("unread", chatOpen ? 0 : added);
            cv.put("showUnread", (!chatOpen && added > 0) ? 1 : 0);
            cv.put("last_update", last);
            db.insert("tbl_con", null, cv);
        } else if (added > 0 || newTime >= 0 || revealed) {
            ArrayList<String> args = new ArrayList<>();
            String sql = "update tbl_con set last_update=max(last_update,?)";
            args.add(String.valueOf(last));
            if (!chatOpen && added > 0) {
                sql += ",unread=unread+?,showUnread=1";
                args.add(String.valueOf(added));
            }
            if (newTime >= 0) {
                sql += ",timeLeft=?";
                args.add(String.valueOf(newTime));
            }
            if (revealed)
                sql += ",type=2";
            args.add(partner);
            db.execSQL(sql + " where user_id=?", args.toArray());
        }
        // Each name is recorded in chatT before the download starts, so a process that dies
        // mid-download leaves it for resumeChatDownloads. 5 asks getImg for thumbnails.
        if (images.length() > 0) {
            for (int i = 0; i < images.length(); i++)
                addToImgQueue("chatT", convoId, images.getString(i));
            getImg(new JSONArray().put(getFilesDir().getAbsolutePath()).put(5).put(images).put(convoId));
        }
        return partner;
    }

    // [x, notSent[], removed[], delivered[], deleteBefore[], {msg_id: edited msg}] by msg id.
    void storeUnsendDelete(JSONArray block) throws JSONException {
        // Indexes 1 to 4 hold id lists: 1 marks rows not sent (qType 2), 2 removed (qType 4 with
        // the removed text), 3 delivered (qType 0), and 4 deletes the rows. Index 5 maps ids to
        // edits. Rows are matched by originalId for every partner; qTypes[0] is never read.
        SQLiteDatabase db = DBManager.db;
        int[] qTypes = {-1, 2, 4, 0};
        for (int k = 1; k <= 4 && k < block.length(); k++) {
            JSONArray ids = block.optJSONArray(k);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String[] arg = {ids.getString(i)};
                if (k == 4) {
                    db.delete("tbl_msg", "originalId=?", arg);
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("qType", qTypes[k]);
                if (k == 2) {
                    cv.put("msg", "Message was removed");
                    cv.put("edited", 0);
                }
                db.update("tbl_msg", cv, "originalId=?", arg);
            }
        }
        JSONObject edits = block.optJSONObject(5);
        if (edits != null) {
            Iterator<String> keys = edits.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject m = edits.optJSONObject(id);
                if (m == null || !m.has("txt"))
                    continue;
                ContentValues cv = new ContentValues();
                cv.put("msg", m.getString("txt"));
                cv.put("edited", 1);
                cv.put("edit_date", m.optLong("edit_date", System.currentTimeMillis() / 1000L));
                db.update("tbl_msg", cv, "originalId=?", new String[]{id});
            }
        }
    }

    /**
     * Guards downloading, imagesK and the read-modify-write of the chatT, chatI and myP prefs, so
     * two download threads never overwrite each other's change.
     */
    final Object queueLock = new Object();

    // prefs chatT/chatI: {convoId: ["<msg_id>.jpeg", ...]} of downloads still to finish.
    void addToImgQueue(String field, String convoId, String name) {
        // For example, {} plus ("c1", "7.jpeg") gives {"c1":["7.jpeg"]}. Adding the same name
        // again changes nothing.
        synchronized (queueLock) {
            try {
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                JSONObject dict = new JSONObject(prefs.getString(field, "{}"));
                JSONArray names = dict.optJSONArray(convoId);
                if (names == null)
                    names = new JSONArray();
                if (indexOfObj(names, name) == -1)
                    names.put(name);
                dict.put(convoId, names);
                prefs.edit().putString(field, dict.toString()).apply();
            } catch (JSONException e) {
                Log.e("error", "appdel - img queue:" + e);
            }
        }
    }

    void removeFromImgQueue(String field, String convoId, String name) {
        // A list that becomes empty drops its convoId, and an empty map drops the whole pref, so
        // resumeChatDownloads finds nothing left.
        synchronized (queueLock) {
            try {
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                JSONObject dict = new JSONObject(prefs.getString(field, "{}"));
                JSONArray names = dict.optJSONArray(convoId);
                if (names == null)
                    return;
                names = removeJsonValue(names, name);
                if (names.length() == 0)
                    dict.remove(convoId);
                else
                    dict.put(convoId, names);
                if (dict.length() == 0)
                    prefs.edit().remove(field).apply();
                else
                    prefs.edit().putString(field, dict.toString()).apply();
            } catch (JSONException e) {
                Log.e("error", "appdel - img queue:" + e);
            }
        }
    }

    // info = [filesDir, 5 (thumbnail) or 6 (full image), ["<msg_id>.jpeg", ...], convoId]
    public void getImg(JSONArray info) {
        // Each name maps to the path folder/convoId/name. A path already downloading is skipped.
        // Otherwise the name joins imagesK and a worker fetches it. A file that already exists
        // counts as done. Either way, the worker then takes the path out of downloading, imagesK
        // and the pref queue, and broadcasts imgFetchComplete with [folder, msg id].
        try {
            final File filesDir = new File(info.getString(0));
            final String folder = info.getInt(1) == 5 ? "chatThumb" : "chatImg";
            final String field = info.getInt(1) == 5 ? "chatT" : "chatI";
            final String convoId = info.getString(3);
            JSONArray names = info.getJSONArray(2);
            for (int i = 0; i < names.length(); i++) {
                final String name = names.getString(i);
                final String path = folder + "/" + convoId + "/" + name;
                synchronized (queueLock) {
                    if (!downloading.add(path))
                        continue;
                    imagesK = new JSONArray(concatJson(imagesK.toString(), "[" + JSONObject.quote(name) + "]"));
                }
                fileExec.execute(new Runnable() {
                    @Override
                    public void run() {
                        File dest = new File(filesDir, path);
                        // An existing file short-circuits the download, so resuming a queue
                        // re-fetches nothing.
                        boolean ok = dest.exists() || downloadTo(imgBaseUrl() + path, dest);
                        synchronized (queueLock) {
                            downloading.remove(path);
                            int idx = indexOfObj(imagesK, name);
                            if (idx != -1)
                                imagesK = removeAtIdx(imagesK, idx);
                        }
                        removeFromImgQueue(field, convoId, name);
                        if (!ok)
                            Log.e("error", "appdel - failed to download " + path);
                        Intent intent = new Intent("chatviewCallback");
                        intent.putExtra("action", "imgFetchComplete");
                        // Dropping ".jpeg" gives the message id: "17.jpeg" becomes "17".
                        intent.putExtra("data", new JSONArray().put(folder).put(name.replace(".jpeg", "")).toString());
                        broadcast(intent);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("error", "appdel - getImg bad request:" + e);
        }
    }

    // Downloads left in prefs chatT/chatI by a previous run or a lost connection.
    void resumeChatDownloads() {
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        String[] fields = {"chatT", "chatI"};
        // chatT is resumed as thumbnails (5) and chatI as full images (6).
        for (int f = 0; f < 2; f++) {
            try {
                JSONObject dict = new JSONObject(prefs.getString(fields[f], "{}"));
                Iterator<String> keys = dict.keys();
                while (keys.hasNext()) {
                    String convoId = keys.next();
                    getImg(new JSONArray().put(getFilesDir().getAbsolutePath()).put(f == 0 ? 5 : 6)
                            .put(dict.getJSONArray(convoId)).put(convoId));
                }
            } catch (JSONException e) {
                Log.e("error", "appdel - resume downloads:" + e);
            }
        }
    }

    // Own photos of a member signed in on a new install (pref myP, set by Account) into the "p"
    // dir; each leaves myP once it is there, and Profile holds gallery edits until myP is empty.
    public void getMyImgs() {
        final SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        JSONArray names;
        try {
            names = new JSONArray(prefs.getString("myP", "[]"));
        } catch (JSONException e) {
            Log.e("error", "appdel - myP:" + e);
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            // Each photo is read from pImg/<aws_id>/<name> and saved under its own name in the
            // app's private "p" directory.
            final String name = names.optString(i), path = "pImg/" + prefs.getString("aws_id", "") + "/" + name;
            synchronized (queueLock) {
                if (!downloading.add(path))
                    continue;
            }
            fileExec.execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok = downloadTo(imgBaseUrl() + path, new File(getDir("p", MODE_PRIVATE), name));
                    synchronized (queueLock) {
                        downloading.remove(path);
                        // myP is re-read under the lock before the name is removed, so two workers
                        // finishing together do not undo each other. A failed download leaves its
                        // name for the next getMyImgs.
                        try {
                            if (ok)
                                prefs.edit().putString("myP", removeJsonValue(new JSONArray(prefs.getString("myP", "[]")), name).toString()).apply();
                        } catch (JSONException e) {
                            Log.e("error", "appdel - myP:" + e);
                        }
                    }
                    if (ok) {
                        Intent intent = new Intent("profileCallbackReload");
                        intent.putExtra("action", "reload_imgs");
                        broadcast(intent);
                    }
                }
            });
        }
    }

    // Copies in to os; the caller closes both.
    static void copyStream(InputStream in, OutputStream os) throws IOException {
        // Reads in 16 KiB chunks until end of stream.
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1)
            os.write(buf, 0, n);
    }

    // HTTP GET of url into dest (through a temp file).
    static boolean downloadTo(String url, File dest) {
        // Connect and read time out after 10 and 20 seconds. Any status other than 200 returns
        // false without creating a file. The body goes to dest.part and is renamed only when
        // complete, so dest.exists() never sees a partial file; an IOException deletes the part
        // file.
        HttpURLConnection conn = null;
        File tmp = new File(dest.getPath() + ".part");
        try {
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory())
                dir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != 200)
                return false;
            InputStream in = conn.getInputStream();
            OutputStream os = new FileOutputStream(tmp);
            try {
                copyStream(in, os);
            } finally {
                os.close();
                in.close();
            }
            return tmp.renameTo(dest);
        } catch (IOException e) {
            Log.e("error", "appdel - download " + url + ":" + e);
            tmp.delete();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // A tbl_que type-1 row: [chatImg path, chatThumb path, sendMsg packet]; uploads, then sends.
    void resendImgUpload(JSONArray row) {
        try {
            // The last element is the sendMsg packet; every element before it is a file still to
            // upload.
            uploadChain(row, 0, row.getJSONArray(row.length() - 1));
        } catch (JSONException e) {
            Log.e("error", "appdel - bad queued upload:" + e);
        }
    }

    void uploadChain(final JSONArray row, final int idx, final JSONArray packet) throws JSONException {
        // Once idx reaches the packet's position, every file is up and the packet is sent with
        // queue set.
        if (idx >= row.length() - 1) {
            send(0, packet, true);
            return;
        }
        File file = new File(row.getString(idx));
        File convoDir = file.getParentFile();
        // The key is built from the last two directories and the file name: .../chatImg/c1/17.jpeg
        // becomes "chatImg/c1/17.jpeg".
        String key = convoDir.getParentFile().getName() + "/" + convoDir.getName() + "/" + file.getName();
        TransferObserver observer = new TransferUtility(amazon, this).upload("trydate", key, file);
        observer.setTransferListener(new TransferListener() {
            // done makes each transfer end in one outcome, whether it reports COMPLETED, FAILED or
            // an error, or more than one of them.
            boolean done = false;

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (done)
                    return;
                if (state == TransferState.COMPLETED) {
                    done = true;
                    try {
                        uploadChain(row, idx + 1, packet);
                    } catch (JSONException e) {
                        Log.e("error", "appdel - upload chain:" + e);
                    }
                } else if (state == TransferState.FAILED) {
                    onError(id, null);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (done)
                    return;
                done = true;
                // The failed file, any files after it and the packet are stored as a new type 1
                // tbl_que row, which the next connection replays.
                JSONArray rest = new JSONArray();
                for (int i = idx; i < row.length(); i++)
                    rest.put(row.opt(i));
                ContentValues cv = new ContentValues();
                cv.put("type", 1);
                cv.put("params", rest.toString());
                DBManager.db.insert("tbl_que", null, cv);
            }
        });
    }

    // After the sign-up chain: push token, question-set version and card limits as firstTimeInfo.
    public int sendFirstTimeInfo(String userId, String devId, String token, Profile profile, ChatViewActivity chatView,
                                 int questId, int questUpdate, int maxSt, int lbgUpdate, SharedPreferences prefs) {
        // the headless Profile resumes the gallery uploads left pending (originals, thumbnail sheets, the order)
        if (profile != null) {
            try {
                // Only when the headless Profile finds pending work does it send the gallery
                // order.
                if (profile.getTblInfoData(true, this))
                    profile.uploadOrder();
            } catch (Exception e) {
                Log.e("error", "appdel - resume uploads:" + e);
            }
        }
        try {
            // The packet is [[userId, devId], ["firstTimeInfo", {"callback":"appDelegate"},
            // info]]. queue is true, so it waits in tbl_que while offline; send's result is
            // returned.
            JSONObject info = new JSONObject().put("token", token).put("devId", devId).put("quest_id", questId)
                    .put("quest_update", questUpdate).put("maxSt", maxSt).put("lbg_update", lbgUpdate);
            JSONArray packet = new JSONArray()
                    .put(new JSONArray().put(userId).put(devId))
                    .put(new JSONArray().put("firstTimeInfo").put(new JSONObject().put("callback", "appDelegate")).put(info));
            return send(0, packet, true);
        } catch (JSONException e) {
            Log.e("error", "appdel - firstTimeInfo:" + e);
            return -1;
        }
    }

    // A token Firebase refreshed ("tok" flagged "1") goes up with firstTimeInfo once signed in and
    // connected, then is flagged sent ("0").
    void sendRefreshedToken() {
        // The first character of pref tok is the flag and the rest is the token: "1abc" sends
        // "abc" and then stores "0abc". maxSt[2] goes out as maxSt and maxSt[0] as lbg_update.
        // When send returns 0 (kept in tbl_que), the flag stays "1".
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        String tok = prefs.getString("tok", "");
        if (!tok.startsWith("1") || prefs.getString("i", "").equals(""))
            return;
        try {
            JSONArray maxSt = new JSONArray(prefs.getString("maxSt", "[0,0,0]"));
            if (sendFirstTimeInfo(prefs.getString("i", ""), prefs.getString("devId", ""), tok.substring(1), null, null,
                    prefs.getInt("quest_id", 0), prefs.getInt("quest_update", 0), maxSt.optInt(2), maxSt.optInt(0), prefs) > 0)
                prefs.edit().putString("tok", "0" + tok.substring(1)).apply();
        } catch (JSONException e) {
            Log.e("error", "appdel - refreshed token:" + e);
        }
    }

    // Sends the gallery order (with the update status Profile works out) as "uploadOrder".
    public void uploadOrder(JSONArray pOrder, boolean headless, String status) {
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // The header holds only the user id, and the reply callback object is empty.
        JSONArray packet = new JSONArray()
                .put(new JSONArray().put(prefs.getString("i", "")))
                .put(new JSONArray().put("uploadOrder").put(new JSONObject()).put(pOrder).put(status));
        // lUpdate is set even when the packet was only kept for later, since any result of 0 or
        // more passes.
        if (send(0, packet, true) >= 0)
            prefs.edit().putInt("lUpdate", (int) (System.currentTimeMillis() / 1000L)).apply();
    }

    // [time of the last order upload (s), tbl_info.pVerify as a JSONArray].
    public JSONArray getPVerifyAndlUpdate() {
        JSONArray pVerify = new JSONArray();
        // pVerify stays an empty array when there is no row, the value is null, or the text is not
        // JSON.
        Cursor c = DBManager.db.rawQuery("select pVerify from tbl_info", null);
        try {
            if (c.moveToFirst() && c.getString(0) != null)
                pVerify = new JSONArray(c.getString(0));
        } catch (JSONException e) {
            Log.e("error", "appdel - pVerify:" + e);
        } finally {
            c.close();
        }
        return new JSONArray().put(getSharedPreferences("info", MODE_PRIVATE).getInt("lUpdate", 0)).put(pVerify);
    }

    // Clears the local account: prefs (except the push token), tables, files and image caches.
    public void signMeOut(SharedPreferences prefs) {
        // commit writes at once, so the prefs, including i, are gone before tables and files are
        // removed; only the push token survives. unanswered is cleared too, so a later connection
        // does not write this account's messages again.
        String tok = prefs.getString("tok", null);
        SharedPreferences.Editor edit = prefs.edit().clear();
        if (tok != null)
            edit.putString("tok", tok);
        edit.commit();
        try {
            for (String table : TABLES)
                DBManager.db.delete(table, null, null);
        } catch (Exception e) {
            Log.e("error", "appdel - sign out tables:" + e);
        }
        synchronized (unanswered) {
            unanswered.clear();
        }
        File home = getFilesDir();
        for (String dir : new String[]{"pImg", "pImgT", "pBlur", "pBlurT", "chatImg", "chatThumb", "quest"})
            deleteDirectory(new File(home, dir));
        new File(home, "pvideo.mp4").delete();
        new File(home, "temp_pvideo.mp4").delete();
        deleteDirectory(getDir("p", MODE_PRIVATE));
        deleteDirectory(getDir("pThumb", MODE_PRIVATE));
        deleteDirectory(new File(getCacheDir(), "pThumb"));
        deleteDirectory(new File(getCacheDir(), "pVideo"));
        synchronized (queueLock) {
            imagesK = new JSONArray();
        }
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        } catch (Exception e) {
            Log.e("error", "appdel - sign out caches:" + e);
        }
    }

    // Status 3: the account was deleted on the server. Sign out here and restart at sign-up.
    public void isDeletedUser() {
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // removeTok is sent, not queued, before the prefs are cleared, while its header can still
        // carry the member and device ids.
        send(0, new JSONArray().put(new JSONArray().put(prefs.getString("i", "")).put(prefs.getString("devId", "")))
                .put(new JSONArray().put("removeTok").put(new JSONObject())), false);
        signMeOut(prefs);
        Toast.makeText(this, "This account has been deleted.", Toast.LENGTH_LONG).show();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppDelegate.this, MainActivity.class);
                // Starting an activity from the Application context needs NEW_TASK. CLEAR_TASK
                // removes the screens of the deleted account, and MainActivity starts fresh.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    // maxSt = [remaining, day of the last reset, daily max, used]: a new day starts afresh.
    public void resetMax(SharedPreferences prefs) {
        // today is the local day number: UTC milliseconds plus the zone offset, divided by a day.
        // On a new day the list becomes [max, today, max, 0], so "[3,19000,10,7]" on day 19001
        // becomes "[10,19001,10,0]". A short or unreadable list becomes [0,today,0,0].
        int today = (int) ((System.currentTimeMillis() + Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())) / 86400000L);
        try {
            JSONArray maxSt = new JSONArray(prefs.getString("maxSt", "[0,0,0,0]"));
            if (maxSt.length() < 4)
                throw new JSONException("short maxSt");
            if (maxSt.optInt(1, -1) != today)
                prefs.edit().putString("maxSt", "[" + maxSt.getInt(2) + "," + today + "," + maxSt.getInt(2) + ",0]").apply();
        } catch (JSONException e) {
            prefs.edit().putString("maxSt", "[0," + today + ",0,0]").apply();
        }
    }

    // A level up per 10 sent messages; -1 when there is none to report. Clears lvlUpdate.
    public int calculateMyLvl() {
        // For example, sentAmt 23 and lvl 2 give lvl 4 and sentAmt 3, and 4 is returned. lvlUpdate
        // is removed in every case.
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        int sent = prefs.getInt("sentAmt", 0), lvl = prefs.getInt("lvl", 1);
        SharedPreferences.Editor edit = prefs.edit().remove("lvlUpdate");
        if (sent < 10) {
            edit.apply();
            return -1;
        }
        int newLvl = lvl + sent / 10;
        edit.putInt("lvl", newLvl).putInt("sentAmt", sent % 10).apply();
        return newLvl;
    }

    // The password sent with a linked Facebook id: a SHA-256 of the id, in hex.
    public String encryptFbPass(String fbId) {
        try {
            // The UTF-8 bytes of "trydate:" followed by the id are hashed. Each byte becomes two
            // lowercase hex digits, 64 characters in all. A missing algorithm or charset gives "".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("trydate:" + fbId).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Log.e("error", "appdel - fb pass:" + e);
            return "";
        }
    }

    // takeShot: no capture screen here, so the action goes to Profile's own pickers.
    public void takeAPhoto(int actionType, int max, Context ctx, Profile profile) {
        // takeShot is cleared first so Profile does not start a capture again. Action types 0 and
        // 5 both take a photo, and unknown types do nothing.
        profile.takeShot = false;
        switch (actionType) {
            case 0:
            case 5:
                profile.dispatchTakePictureIntent();
                break;
            case 1:
                profile.openGallery(max);
                break;
            case 2:
                profile.openFbGallery(ctx != null ? ctx : profile, max);
                break;
            case 3:
                profile.dispatchTakeVideoIntent();
                break;
            case 4:
                profile.dispatchChooseVideoIntent();
                break;
            default:
                break;
        }
    }

    // Index of the element equal to value as a string (callers pass strings and array elements).
    public int indexOfObj(JSONArray arr, Object value) {
        // Compares text forms, so 5 and "5" match. Null and JSON null elements are skipped, and a
        // null array gives -1.
        String val = String.valueOf(value);
        for (int i = 0, n = arr == null ? 0 : arr.length(); i < n; i++) {
            Object o = arr.opt(i);
            if (o != null && o != JSONObject.NULL && o.toString().equals(val))
                return i;
        }
        return -1;
    }

    public int indexOfInt(JSONArray arr, int value) {
        for (int i = 0, n = arr == null ? 0 : arr.length(); i < n; i++) {
            Object o = arr.opt(i);
            // A number must equal value both as int and as double, so 5.5 never matches 5. A
            // string must be exactly the decimal form, so "05" does not match 5.
            if (o instanceof Number ? ((Number) o).intValue() == value && ((Number) o).doubleValue() == value
                    : o instanceof String && o.equals(String.valueOf(value)))
                return i;
        }
        return -1;
    }

    /**
     * Returns a new array. An idx outside the array gives a plain copy.
     */
    public JSONArray removeAtIdx(JSONArray arr, int idx) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length(); i++)
            if (i != idx)
                res.put(arr.opt(i));
        return res;
    }

    /**
     * Every element whose text equals value is removed, not only the first; null elements are
     * kept.
     */
    public JSONArray removeJsonValue(JSONArray arr, String value) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o == null || !o.toString().equals(value))
                res.put(o);
        }
        return res;
    }

    // a minus every element of b (compared as strings).
    public JSONArray removeObjectsInArray(JSONArray a, JSONArray b) {
        // Compares as text with indexOfObj, so removing ["5"] also drops the number 5.
        JSONArray res = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            Object o = a.opt(i);
            if (o == null || indexOfObj(b, o.toString()) == -1)
                res.put(o);
        }
        return res;
    }

    // Two JSON arrays joined, or two JSON objects merged (b wins), as a string.
    public String concatJson(String a, String b) {
        // An empty side returns the other. The kind is taken from a: "[" joins arrays, anything
        // else merges objects. "[1]" and "[2]" give "[1,2]"; {"a":1} and {"a":2,"b":3} give
        // {"a":2,"b":3}. Unreadable JSON returns a unchanged.
        try {
            if (a == null || a.trim().equals(""))
                return b;
            if (b == null || b.trim().equals(""))
                return a;
            if (a.trim().startsWith("[")) {
                JSONArray res = new JSONArray(a), add = new JSONArray(b);
                for (int i = 0; i < add.length(); i++)
                    res.put(add.opt(i));
                return res.toString();
            }
            JSONObject res = new JSONObject(a), add = new JSONObject(b);
            Iterator<String> keys = add.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                res.put(key, add.opt(key));
            }
            return res.toString();
        } catch (JSONException e) {
            Log.e("error", "appdel - concatJson:" + e);
            return a;
        }
    }

    static boolean isImgMarker(String val) {
        // These values fill grid cells without naming an image: "-1" and "-2" mark cells and "add"
        // is the add slot.
        return val.equals("-1") || val.equals("-2") || val.equals("add");
    }

    // The picture order out of the grid list all_imgs: markers and the repeated first image go.
    public JSONArray create_pOrder(JSONArray all_imgs) {
        // Keeps the first copy of each image in grid order: ["51_a","-1","52_b","add","51_a","-1"]
        // gives ["51_a","52_b"].
        JSONArray pOrder = new JSONArray();
        for (int i = 0; i < all_imgs.length(); i++) {
            String val = all_imgs.optString(i, "");
            if (!val.equals("") && !isImgMarker(val) && indexOfObj(pOrder, val) == -1)
                pOrder.put(val);
        }
        return pOrder;
    }

    // [nxtImg, all_imgs] for a picture order: 4 wide, the first image takes cells 0, 1, 4 and 5.
    public JSONArray rearrange_all_imgs(JSONArray pOrder) {
        // nxtImg is the largest number before "_" (or "|" when there is no "_"), at least 50, plus
        // 1 when any image exists: ["52_a.jpeg","60|b"] gives 61. A prefix that is not a number is
        // ignored. One image gives [f,"-1","add","-2",f,"-1"], two give [f,"-1",s,"add",f,"-1"],
        // and three or more add the rest and then "add".
        int nxtImg = 50;
        boolean any = false;
        for (int i = 0; i < pOrder.length(); i++) {
            String val = pOrder.optString(i, "");
            if (isImgMarker(val))
                continue;
            any = true;
            int end = val.indexOf("_");
            if (end == -1)
                end = val.indexOf("|");
            try {
                nxtImg = Math.max(nxtImg, Integer.parseInt(val.substring(0, end)));
            } catch (Exception ignore) {
            }
        }
        if (any)
            nxtImg++;
        JSONArray imgs = create_pOrder(pOrder), all = new JSONArray();
        int n = imgs.length();
        if (n > 0) {
            Object first = imgs.opt(0);
            all.put(first).put("-1");
            if (n == 1) {
                all.put("add").put("-2").put(first).put("-1");
            } else if (n == 2) {
                all.put(imgs.opt(1)).put("add").put(first).put("-1");
            } else {
                all.put(imgs.opt(1)).put(imgs.opt(2)).put(first).put("-1");
                for (int i = 3; i < n; i++)
                    all.put(imgs.opt(i));
                all.put("add");
            }
        }
        return new JSONArray().put(nxtImg).put(all);
    }

    // SQL literal escaping for values spliced into given SQL.
    public String escape(String val) {
        // O'Neil becomes O''Neil; null becomes "".
        return val == null ? "" : val.replace("'", "''");
    }

    public Bitmap bmsize(Bitmap bmp, int w, int h) {
        // A null bitmap, or one already w x h, comes back as the same object; sizes below 1 are
        // raised to 1.
        if (bmp == null || (bmp.getWidth() == w && bmp.getHeight() == h))
            return bmp;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, w), Math.max(1, h), true);
    }

    // Power-of-two sample size that keeps the larger side at or above target.
    public int calculateInSampleSize(BitmapFactory.Options options, int target) {
        // The sample doubles while the larger side still reaches target after halving: side 4000
        // and target 1000 give 2, then 4 (4000/4 = 1000), and stop at 8 (500), so 4 is returned.
        int side = Math.max(options.outWidth, options.outHeight), sample = 1;
        if (target <= 0)
            return 1;
        while (side / (sample * 2) >= target)
            sample *= 2;
        return sample;
    }

    // The highest JPEG quality, from startQuality down, whose output fits in maxBytes.
    public int compressImgSize(Bitmap bmp, double maxBytes, int startQuality) {
        // Tries startQuality and then every 5 lower. When nothing fits, the loop leaves at 10 and
        // returns 10 without testing it: from 90, the last quality tried is 15.
        int quality = startQuality;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (quality > 10) {
            bos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            if (bos.size() <= maxBytes)
                break;
            quality -= 5;
        }
        return quality;
    }

    // Turns the bitmap upright as the file's EXIF orientation says.
    public Bitmap getCorrectOrientation(Bitmap bmp, String filePath) {
        if (bmp == null || filePath == null)
            return bmp;
        int degrees = 0;
        boolean flip = false;
        try {
            // The EXIF tag maps to a rotation and an optional mirror. An unreadable file is logged
            // and the bitmap is returned unchanged.
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: flip = true; break;
                case ExifInterface.ORIENTATION_TRANSPOSE: degrees = 90; flip = true; break;
                case ExifInterface.ORIENTATION_TRANSVERSE: degrees = 270; flip = true; break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: degrees = 180; flip = true; break;
                default: break;
            }
        } catch (IOException e) {
            Log.e("error", "appdel - exif:" + e);
        }
        if (degrees == 0 && !flip)
            return bmp;
        Matrix matrix = new Matrix();
        // The mirror is applied before the rotation, so for TRANSPOSE the image is flipped left to
        // right and then turned 90 degrees.
        if (flip)
            matrix.postScale(-1, 1);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size so the sample size can be chosen; the second pass
        // decodes at that sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public Bitmap getRoundedCornerBitmap(Bitmap bmp, int radius) {
        if (bmp == null)
            return null;
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // The rounded rectangle is the mask. SRC_IN then keeps the bitmap's pixels only where the
        // mask was drawn, so the corners stay transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    // w x h copy with corners rounded by cornerFraction of the shorter side (0.5: a circle).
    public Bitmap getRoundedImg(Bitmap bmp, int w, int h, double cornerFraction) {
        // For a 200 x 100 target with 0.5 the radius is 50, which gives a pill shape; a square
        // target gives a circle.
        return getRoundedCornerBitmap(bmsize(bmp, w, h), (int) (Math.min(w, h) * cornerFraction));
    }

    // Blurred copy: shrunk by scale, box-blurred with radius (px of the shrunk image), grown back.
    public Bitmap blur(Context ctx, Bitmap bmp, float scale, float radius) {
        // For example, 400 x 300 at scale 0.25 becomes 100 x 75 and radius 2.4 rounds to 2. A
        // horizontal and then a vertical box pass approximate a 2D blur before the result is
        // scaled back to the original size.
        int w = Math.max(1, Math.round(bmp.getWidth() * scale)), h = Math.max(1, Math.round(bmp.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bmp, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int r = Math.max(1, Math.round(radius));
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        px = blurPass(blurPass(px, w, h, r, true), w, h, r, false);
        small.setPixels(px, 0, w, 0, 0, w, h);
        return Bitmap.createScaledBitmap(small, bmp.getWidth(), bmp.getHeight(), true);
    }

    /**
     * Keeps a running sum per channel over a window of 2r+1 pixels, clamping at the edges, and
     * slides it by adding the entering pixel and subtracting the leaving one. With r = 1 the first
     * window of a line is [p0, p0, p1], divided by 3 with integer division.
     */
    static int[] blurPass(int[] src, int w, int h, int r, boolean horizontal) {
        int[] dst = new int[src.length];
        int len = horizontal ? w : h, lines = horizontal ? h : w, div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[at(line, Math.min(Math.max(i, 0), len - 1), w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[at(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = src[at(line, Math.max(i - r, 0), w, horizontal)];
                int pIn = src[at(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
        return dst;
    }

    static int at(int line, int i, int w, boolean horizontal) {
        // Horizontal lines are rows of the row-major array, and vertical lines swap the roles, so
        // one pass routine covers both directions.
        return horizontal ? line * w + i : i * w + line;
    }

    // Saves bmp compressed (about 250 KB) to fullOut and a 150 px high thumbnail to thumbOut.
    public void compressConImgResave(File fullOut, File thumbOut, String name, Bitmap bmp) {
        try {
            saveJpeg(bmp, fullOut, 250000);
            // The thumbnail is at most 150 px high and keeps the aspect ratio: 1200 x 800 gives
            // 225 x 150, while an image under 150 px high keeps its height.
            int thumbH = Math.min(150, bmp.getHeight());
            Bitmap thumb = bmsize(bmp, Math.max(1, bmp.getWidth() * thumbH / Math.max(1, bmp.getHeight())), thumbH);
            saveJpeg(thumb, thumbOut, 70000);
        } catch (IOException e) {
            Log.e("error", "appdel - failed to save " + name + ":" + e);
        }
    }

    void saveJpeg(Bitmap bmp, File file, double maxBytes) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory())
            dir.mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // compressImgSize compresses in memory to pick the quality, and the file is then
            // written once at that quality.
            bmp.compress(Bitmap.CompressFormat.JPEG, compressImgSize(bmp, maxBytes, 90), fos);
        } finally {
            fos.close();
        }
    }

    // {width, height} of a drawable (resId != 0) or of an image file; {-1, -1} when unknown.
    public int[] getImgDim(int resId, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // resId takes priority over the path; when neither yields a size, the values stay unset
        // and {-1, -1} is returned.
        if (resId != 0)
            BitmapFactory.decodeResource(getResources(), resId, options);
        else if (filePath != null && new File(filePath).isFile())
            BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return new int[]{-1, -1};
        return new int[]{options.outWidth, options.outHeight};
    }

    // setImageResource, downsampled to the view (or a quarter of the screen) to spare memory.
    public void setScaledImage(ImageView iv, int resId) {
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // The target is the view's fixed layout height when it has one, else a quarter of the
        // screen height. On an out-of-memory error it retries once with a quarter of that target.
        int target = lp != null && lp.height > 0 ? lp.height : getResources().getDisplayMetrics().heightPixels / 4;
        try {
            iv.setImageBitmap(decodeSampledBitmapFromResource(getResources(), resId, target));
        } catch (OutOfMemoryError e) {
            iv.setImageBitmap(decodeSampledBitmapFromResource(getResources(), resId, Math.max(1, target / 4)));
        }
    }

    public boolean deleteDirectory(File path) {
        // Deletes depth first, so each directory is empty when its own delete runs. The result is
        // whether the top path was deleted, and false when it did not exist.
        if (path == null || !path.exists())
            return false;
        File[] files = path.listFiles();
        if (files != null)
            for (File f : files)
                deleteDirectory(f);
        return path.delete();
    }

    // Moves srcPath (a path or file:// URI) to destDir/destName, copying across file systems.
    public void moveFile(String srcPath, String destDir, String destName) {
        // A rename is tried first. When it fails (for example across file systems) the file is
        // copied and the source deleted. A copy that fails is logged and leaves the source in
        // place.
        File src = new File(srcPath.startsWith("file://") ? srcPath.substring(7) : srcPath);
        File dir = new File(destDir);
        if (!dir.isDirectory())
            dir.mkdirs();
        File dest = new File(dir, destName);
        dest.delete();
        if (src.renameTo(dest))
            return;
        try {
            InputStream in = new FileInputStream(src);
            OutputStream os = new FileOutputStream(dest);
            try {
                copyStream(in, os);
            } finally {
                in.close();
                os.close();
            }
            src.delete();
        } catch (IOException e) {
            Log.e("error", "appdel - moveFile:" + e);
        }
    }

    // A question's icon from files/quest/<id>.jpeg, fetched first when missing (then false).
    public boolean setQuestImg(final String questId, ImageView iv, DisplayImageOptions.Builder builder, RelativeLayout parent, int spinnerId) {
        final File file = new File(getFilesDir(), "quest/" + questId + ".jpeg");
        // The tag records which question this view now wants. After the download, a view whose tag
        // has since changed (a reused view) is not given this icon.
        iv.setTag(R.id.nine, questId);
        if (file.isFile()) {
            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), iv, builder.build());
            return true;
        }
        boolean start;
        // The first caller for an id starts the download, and later callers only join its waiting
        // list, so one fetch serves every view. Everything runs on the main thread afterwards; the
        // spinner of each waiter is removed whether or not the download worked.
        synchronized (questWaiting) {
            ArrayList<Object[]> waiting = questWaiting.get(questId);
            start = waiting == null;
            if (start) {
                waiting = new ArrayList<>();
                questWaiting.put(questId, waiting);
            }
            waiting.add(new Object[]{iv, builder, parent, spinnerId});
        }
        if (start) {
            fileExec.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean ok = downloadTo(imgBaseUrl() + "quest/" + questId + ".jpeg", file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Object[]> waiting;
                            synchronized (questWaiting) {
                                waiting = questWaiting.remove(questId);
                            }
                            for (Object[] w : waiting) {
                                ImageView view = (ImageView) w[0];
                                RelativeLayout rel = (RelativeLayout) w[2];
                                if (rel != null && (Integer) w[3] != 0) {
                                    View spin = rel.findViewById((Integer) w[3]);
                                    if (spin != null)
                                        rel.removeView(spin);
                                }
                                if (ok && questId.equals(view.getTag(R.id.nine)))
                                    ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), view, ((DisplayImageOptions.Builder) w[1]).build());
                            }
                        }
                    });
                }
            });
        }
        // true only when the icon was shown at once from a stored file.
        return false;
    }

    // The video of a card or profile whose first image is a video ("...vv.jpeg").
    public void setVideoOnCard(View parent, int w, double h, int screenH, final Context ctx, String imgName, String awsId,
                               final double startTrim, final double endTrim, boolean ownProfile) {
        // Removing the previous overlay keeps at most one video overlay per card when the card is
        // reused.
        View old = parent.findViewById(R.id.overlayRel);
        if (old != null)
            ((ViewGroup) old.getParent()).removeView(old);
        View img = parent.findViewById(R.id.imageView2);
        // The overlay goes into the RelativeLayout holding imageView2 when there is one, else the
        // first child of a ScrollView, else the parent itself.
        ViewGroup host = img != null && img.getParent() instanceof RelativeLayout ? (ViewGroup) img.getParent()
                : parent instanceof ScrollView ? (ViewGroup) ((ViewGroup) parent).getChildAt(0) : (ViewGroup) parent;
        String videoName = imgName.replace(".jpeg", ".mp4");
        // Your own profile plays files/pvideo.mp4. Others play a cached copy under
        // cache/pVideo/<awsId>/, and otherwise the video is streamed from storage.
        File local = ownProfile ? new File(getFilesDir(), "pvideo.mp4") : new File(new File(new File(getCacheDir(), "pVideo"), awsId), videoName);
        final Uri uri = local.isFile() ? Uri.fromFile(local) : Uri.parse(imgBaseUrl() + "pVideo/" + awsId + "/" + videoName);

        final RelativeLayout overlay = new RelativeLayout(ctx);
        overlay.setId(R.id.overlayRel);
        final View stopLayer = new View(ctx);
        stopLayer.setId(R.id.twentyOne);
        stopLayer.setVisibility(View.GONE);
        final VideoView video = new VideoView(ctx);
        video.setId(R.id.twentyTwo);
        video.setVisibility(View.GONE);
        final ImageView play = new ImageView(ctx);
        play.setId(R.id.twenty3);
        play.setImageResource(R.drawable.play_btn);
        play.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final ProgressBar spin = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
        spin.setId(R.id.twenty4);
        spin.setVisibility(View.GONE);

        RelativeLayout.LayoutParams videoP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoP.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(video, videoP);
        overlay.addView(stopLayer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int playDim = (int) (screenH * 0.08);
        RelativeLayout.LayoutParams playP = new RelativeLayout.LayoutParams(playDim, playDim);
        playP.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(play, playP);
        RelativeLayout.LayoutParams spinP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinP.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(spin, spinP);

        // The trim check runs every 100 ms on the main thread. stop removes it together with
        // anything else posted on this handler.
        final Handler trimCheck = new Handler(Looper.getMainLooper());
        final Runnable stop = new Runnable() {
            @Override
            public void run() {
                trimCheck.removeCallbacksAndMessages(null);
                overlay.setBackgroundColor(Color.TRANSPARENT);
                stopLayer.setVisibility(View.GONE);
                video.stopPlayback();
                video.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                spin.setVisibility(View.GONE);
            }
        };
        // Play shows a black backdrop and a spinner until the video is prepared, then seeks to
        // startTrim seconds and starts. With startTrim 1.5 and endTrim 4 it seeks to 1500 ms and
        // stops once the position reaches 4000 ms. The trim check runs only when endTrim is after
        // startTrim.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.setBackgroundColor(Color.BLACK);
                play.setVisibility(View.GONE);
                spin.setVisibility(View.VISIBLE);
                stopLayer.setVisibility(View.VISIBLE);
                video.setVisibility(View.VISIBLE);
                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        spin.setVisibility(View.GONE);
                        if (startTrim > 0)
                            video.seekTo((int) (startTrim * 1000));
                        video.start();
                        if (endTrim > startTrim) {
                            trimCheck.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (video.getCurrentPosition() >= endTrim * 1000)
                                        stop.run();
                                    else
                                        trimCheck.postDelayed(this, 100);
                                }
                            });
                        }
                    }
                });
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop.run();
                    }
                });
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stop.run();
                        // Returning true marks the error as handled, so the player shows no error
                        // dialog and the completion listener is not called; stop has already reset
                        // the overlay.
                        return true;
                    }
                });
                video.setVideoURI(uri);
            }
        });
        // This layer covers the playing video, so any tap on the video stops it.
        stopLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop.run();
            }
        });

        RelativeLayout.LayoutParams overP;
        // With imageView2 in the host, the overlay's top and bottom are aligned to it. Otherwise
        // the overlay is placed first (behind the other children) at w x h.
        if (img != null && host == img.getParent()) {
            overP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            overP.addRule(RelativeLayout.ALIGN_TOP, R.id.imageView2);
            overP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imageView2);
            host.addView(overlay, overP);
        } else {
            host.addView(overlay, 0, new ViewGroup.LayoutParams(w, (int) h));
        }
    }

    // Base text size in dp, from the screen's shorter side (16 at 360 dp).
    public float getDpSize() {
        // The shorter side in dp divided by 22.5: 360 dp gives 16 and 600 dp gives about 26.7.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / dm.density / 22.5f;
    }

    // 2: status bar, 1: action bar, 0: both (the top area above a screen's content).
    public int getTopHeight(int which) {
        // The system status bar height is used, with a fallback of 24 dp. The action bar size
        // comes from the current activity's theme when there is one, with a fallback of 56 dp.
        Resources res = getResources();
        int status = 0;
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0)
            status = res.getDimensionPixelSize(id);
        if (status <= 0)
            status = (int) (24 * res.getDisplayMetrics().density);
        int bar = 0;
        TypedValue tv = new TypedValue();
        Activity act = currentActivity;
        Resources.Theme theme = act != null ? act.getTheme() : getTheme();
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
            bar = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        if (bar <= 0)
            bar = (int) (56 * res.getDisplayMetrics().density);
        return which == 2 ? status : which == 1 ? bar : status + bar;
    }

    // 1: free heap in MB; 2: share of the heap in use (0..1).
    public double getCurrentRamMemory(int mode) {
        // Mode 1 gives (max - used) in MB; any other mode gives the used share of the maximum
        // heap.
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        if (mode == 1)
            return (rt.maxMemory() - used) / (1024.0 * 1024.0);
        return (double) used / rt.maxMemory();
    }

    // Shorter side of at least 600 dp. Empty metrics (not filled yet) mean this device's.
    public boolean isTablet(DisplayMetrics metrics) {
        // 1080 x 1920 at density 3 is 360 dp and not a tablet; 1200 x 1920 at density 2 is 600 dp
        // and counts as one.
        DisplayMetrics dm = metrics != null && metrics.widthPixels > 0 ? metrics : getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) / dm.density >= 600;
    }

    // Dims an image button while it is pressed; the click itself goes on as usual.
    public View.OnTouchListener getImgBtnHighlight() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's click listener still
                // runs.
                return false;
            }
        };
    }

    // A background drawable (bg<N>p) other than lastResId when there is more than one.
    public int getRandomBgImg(int lastResId) {
        // Looks up bg0p to bg19p and keeps the ones that exist. With bg1p and bg2p present and
        // bg1p last, bg2p is always chosen. A single background may repeat, and none at all gives
        // 0.
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int id = getResources().getIdentifier("bg" + i + "p", "drawable", getPackageName());
            if (id != 0)
                ids.add(id);
        }
        if (ids.isEmpty())
            return 0;
        if (ids.size() > 1)
            ids.remove(Integer.valueOf(lastResId));
        return ids.get(random.nextInt(ids.size()));
    }

    // Paints resId behind a window or into an image view; a tablet gets the "...t" drawable.
    public void setBackgroundImg(Window win, ImageView iv, int resId, boolean fixed) {
        if (resId == 0)
            return;
        Resources res = getResources();
        try {
            // Unless fixed, a tablet swaps a name ending in p for the same name ending in t when
            // such a drawable exists, for example bg3p for bg3t.
            if (!fixed && isTablet(null)) {
                String name = res.getResourceEntryName(resId);
                if (name.endsWith("p")) {
                    int tablet = res.getIdentifier(name.substring(0, name.length() - 1) + "t", "drawable", getPackageName());
                    if (tablet != 0)
                        resId = tablet;
                }
            }
            // Decoded at a sample size that keeps it at least screen-high, to limit memory. Decode
            // errors, including running out of memory, are logged and leave the background
            // unchanged.
            Bitmap bmp = decodeSampledBitmapFromResource(res, resId, res.getDisplayMetrics().heightPixels);
            if (bmp == null)
                return;
            if (win != null)
                win.setBackgroundDrawable(new BitmapDrawable(res, bmp));
            if (iv != null) {
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(bmp);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("error", "appdel - background:" + e);
        }
    }

    // A member's answers: [questId, questTxt, theirs, mine, flag, wh_ratio] rows, those in common first.
    public ArrayList<Object> createAttributeText(Context ctx, JSONObject theirAnswers, DBManager dbManager, float dpSize,
                                                 int color, int maxWidth, int margin, int topMargin, float density,
                                                 DisplayImageOptions.Builder builder, JSONObject myAnswers, View editBtn, int pos) {
        // Only questions they answered "1" or "-1" are listed. flag is 0 when the answers differ,
        // 1 when both said yes and 2 when both said no; every nonzero flag counts as common. Rows
        // are sorted common first, then by numeric question id.
        if (myAnswers == null)
            myAnswers = new JSONObject();
        ArrayList<JSONArray> rows = new ArrayList<>();
        int common = 0;
        Cursor c = dbManager.select("select quest_id,questTxt,wh_ratio from tbl_questions", null);
        while (c.moveToNext()) {
            String id = c.getString(0), theirs = theirAnswers.optString(id, "0"), mine = myAnswers.optString(id, "0");
            if (!theirs.equals("1") && !theirs.equals("-1"))
                continue;
            String flag = !theirs.equals(mine) ? "0" : theirs.equals("1") ? "1" : "2";
            if (!flag.equals("0"))
                common++;
            rows.add(new JSONArray().put(id).put(c.getString(1)).put(theirs).put(mine).put(flag).put(String.valueOf(c.getDouble(2))));
        }
        c.close();
        Collections.sort(rows, new Comparator<JSONArray>() {
            @Override
            public int compare(JSONArray a, JSONArray b) {
                boolean ca = !a.optString(4).equals("0"), cb = !b.optString(4).equals("0");
                if (ca != cb)
                    return ca ? -1 : 1;
                try {
                    return Long.compare(Long.parseLong(a.optString(0)), Long.parseLong(b.optString(0)));
                } catch (NumberFormatException e) {
                    return a.optString(0).compareTo(b.optString(0));
                }
            }
        });
        ArrayList<Object> result = new ArrayList<>();
        // A negative pos returns one row without building views: (-pos - 1) modulo the row count
        // picks it, so pos -1 gives row 0 and pos -4 with 3 rows gives row 0 again.
        if (pos < 0) {
            result.add(rows.isEmpty() ? null : rows.get((-pos - 1) % rows.size()));
            result.add(common);
            return result;
        }
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoP = new LinearLayout.LayoutParams(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        infoP.leftMargin = margin;
        infoP.topMargin = topMargin;
        info.setLayoutParams(infoP);
        if (editBtn != null) {
            LinearLayout head = new LinearLayout(ctx);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(ctx);
            title.setText("Questions");
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            int btn = (int) (dpSize * 1.8f * density);
            head.addView(editBtn, new LinearLayout.LayoutParams(btn, btn));
            info.addView(head);
        }
        // A positive pos caps the rows shown, and 0 shows all of them.
        int shown = pos > 0 ? Math.min(pos, rows.size()) : rows.size();
        int iconH = (int) (dpSize * 2 * density);
        for (int i = 0; i < shown; i++) {
            JSONArray row = rows.get(i);
            LinearLayout line = new LinearLayout(ctx);
            line.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lineP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineP.topMargin = (int) (6 * density);
            ImageView icon = new ImageView(ctx);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            double ratio = row.optDouble(5, 1);
            // Icons share one height and take their width from wh_ratio, so a ratio of 2 gives an
            // icon twice as wide as high.
            line.addView(icon, new LinearLayout.LayoutParams((int) (iconH * (ratio > 0 ? ratio : 1)), iconH));
            if (builder != null)
                setQuestImg(row.optString(0), icon, builder, null, 0);
            TextView quest = new TextView(ctx);
            quest.setText(row.optString(1));
            quest.setTextColor(color);
            quest.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
            LinearLayout.LayoutParams questP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            questP.leftMargin = (int) (8 * density);
            line.addView(quest, questP);
            TextView ans = new TextView(ctx);
            boolean same = !row.optString(4).equals("0");
            ans.setText((row.optString(2).equals("1") ? "Yes" : "No") + (same ? " \u2713" : ""));
            ans.setTextColor(color);
            ans.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
            ans.setTypeface(null, same ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            LinearLayout.LayoutParams ansP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ansP.leftMargin = (int) (8 * density);
            line.addView(ans, ansP);
            info.addView(line, lineP);
        }
        result.add(info);
        result.add(common);
        return result;
    }

    // An info pop-up over relParent (or linParent). actionType 0: plain, 1: titled, 2: rate the app.
    public void displayiPop(String text, RelativeLayout relParent, LinearLayout linParent, int popViewId, int yOffset,
                            final boolean tryDatePage, JSONArray extraBtns, boolean animate, int iconRes, final int actionType,
                            int i11, String title, int type, EditText input) {
        final ViewGroup parent = relParent != null ? relParent : linParent;
        // Nothing happens when the parent already holds a view with popViewId, so each id shows at
        // most one pop-up.
        if (parent == null || parent.findViewById(popViewId) != null)
            return;
        final Context ctx = parent.getContext();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float density = dm.density, txtSize = Math.min(getDpSize(), 20f);

        final LinearLayout overlay = new LinearLayout(ctx);
        overlay.setId(popViewId);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        if (parent == relParent) {
            RelativeLayout.LayoutParams overP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overP.topMargin = yOffset;
            parent.addView(overlay, overP);
        } else {
            // a LinearLayout puts the overlay after its children: pull it back over them
            boolean vertical = linParent.getOrientation() == LinearLayout.VERTICAL;
            int used = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() == View.GONE)
                    continue;
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                // For example, two visible children 100 and 50 px high with no margins give used =
                // 150, so a top margin of yOffset - 150 pulls the overlay up to the top.
                used += vertical ? child.getHeight() + lp.topMargin + lp.bottomMargin : child.getWidth() + lp.leftMargin + lp.rightMargin;
            }
            LinearLayout.LayoutParams overP = new LinearLayout.LayoutParams(parent.getWidth() > 0 ? parent.getWidth() : dm.widthPixels,
                    parent.getHeight() > 0 ? parent.getHeight() : dm.heightPixels);
            if (vertical) {
                overP.topMargin = yOffset - used;
            } else {
                overP.leftMargin = -used;
                overP.topMargin = yOffset;
            }
            parent.addView(overlay, overP);
        }

        final LinearLayout pop = new LinearLayout(ctx);
        pop.setOrientation(LinearLayout.VERTICAL);
        pop.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * density);
        pop.setPadding(pad, pad, pad, pad);
        pop.setClickable(true);
        GradientDrawable popCss = new GradientDrawable();
        popCss.setColor(0xF2FFFFFF);
        popCss.setCornerRadius(12 * density);
        pop.setBackground(popCss);
        // 85 percent of the screen width, but never more than 420 dp.
        int popW = (int) Math.min(dm.widthPixels * 0.85, 420 * density);
        overlay.addView(pop, new LinearLayout.LayoutParams(popW, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (iconRes != 0) {
            ImageView icon = new ImageView(ctx);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pop.addView(icon, new LinearLayout.LayoutParams((int) (popW * 0.18), (int) (popW * 0.18)));
        }
        if (title != null) {
            TextView titleV = new TextView(ctx);
            titleV.setText(title);
            titleV.setTextColor(0xFF191919);
            titleV.setTypeface(null, android.graphics.Typeface.BOLD);
            titleV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize + 1);
            titleV.setGravity(Gravity.CENTER);
            pop.addView(titleV);
        }
        TextView msg = new TextView(ctx);
        msg.setText(text);
        msg.setTextColor(0xFF333333);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize);
        msg.setGravity(Gravity.CENTER);
        pop.addView(msg);

        // A one-element array lets the listeners share the flag. Once it is set, close does
        // nothing, so after a star tap the buttons and the background no longer close the pop-up;
        // the card screen takes over.
        final boolean[] closed = {false};
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                if (closed[0])
                    return;
                closed[0] = true;
                // The box shrinks over 250 ms while the backdrop fades from 150 ms to 300 ms. The
                // views are removed after 260 ms, once the shrink has ended.
                overlay.animate().setDuration(150).setStartDelay(150).alpha(0);
                ScaleAnimation an = new ScaleAnimation(1f, 0.01f, 1f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an.setDuration(250);
                an.setFillAfter(true);
                pop.startAnimation(an);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(overlay);
                        if (tryDatePage)
                            restoreTryDateStatus(ctx);
                    }
                }, 260);
            }
        };
        final SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);

        // A tap on star n fills stars 1 to n and sends rating n to the card screen.
        if (actionType == 2) {
            LinearLayout stars = new LinearLayout(ctx);
            stars.setGravity(Gravity.CENTER);
            final TextView[] starV = new TextView[5];
            for (int i = 0; i < 5; i++) {
                final int rate = i + 1;
                starV[i] = new TextView(ctx);
                starV[i].setText("\u2606");
                starV[i].setTextColor(0xFFE8463C);
                starV[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize * 2);
                starV[i].setPadding(pad / 4, 0, pad / 4, 0);
                starV[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closed[0])
                            return;
                        for (int k = 0; k < 5; k++)
                            starV[k].setText(k < rate ? "\u2605" : "\u2606");
                        prefs.edit().putInt("app_rev", -1).apply(); // rated: not asked again
                        closed[0] = true;
                        // the card screen takes it on: the store link for a good rate, else a fade-out
                        Intent review = new Intent("trydateCallback");
                        review.putExtra("action", "review");
                        review.putExtra("rate", rate);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(review);
                    }
                });
                stars.addView(starV[i]);
            }
            pop.addView(stars);
        }

        LinearLayout btns = new LinearLayout(ctx);
        btns.setGravity(Gravity.CENTER);
        // Without extra labels a single "Okay" button is shown, and every button closes the
        // pop-up.
        JSONArray labels = extraBtns != null ? extraBtns : new JSONArray().put("Okay");
        for (int i = 0; i < labels.length(); i++) {
            Button btn = new Button(ctx);
            btn.setText(labels.optString(i));
            btn.setAllCaps(false);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 3 x 86400 seconds: app_rev becomes now plus 259200 seconds.
                    if (actionType == 2) // not now: ask again in three days
                        prefs.edit().putInt("app_rev", (int) (System.currentTimeMillis() / 1000L) + 3 * 86400).apply();
                    close.run();
                }
            });
            btns.addView(btn);
        }
        LinearLayout.LayoutParams btnsP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsP.topMargin = pad / 2;
        pop.addView(btns, btnsP);
        // Tapping the dimmed background closes the pop-up only for a nonzero type, and never for
        // the rating pop-up.
        if (type != 0 && actionType != 2) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close.run();
                }
            });
        }
        if (animate) {
            ScaleAnimation an = new ScaleAnimation(0.01f, 1f, 0.01f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            an.setDuration(250);
            pop.startAnimation(an);
        }
    }

    // As TryDate.removeiPop: the page's status turns positive again, pending alerts come back.
    void restoreTryDateStatus(Context ctx) {
        // A negative status means a pop-up covers the page. Removing it turns -2 back to 2 and -1
        // back to 1, and any saved validStat alerts are broadcast again.
        if (TryDate.status == -2)
            TryDate.status = 2;
        else if (TryDate.status == -1)
            TryDate.status = 1;
        String validStat = getSharedPreferences("info", MODE_PRIVATE).getString("validStat", "[]");
        if (!validStat.equals("[]")) {
            Intent intent = new Intent("trydateCallback");
            intent.putExtra("action", "alert");
            intent.putExtra("data", validStat);
            intent.putExtra("status", 1);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    // The app's store page: the store app, else the web page.
    void openStore(Context ctx) {
        String pkg = ctx.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Starting an activity from a non-activity context needs NEW_TASK.
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.e("error", "appdel - no store:" + e2);
            }
        }
    }

    // forceUpdate: a pop-up that cannot be closed; its button opens the store page.
    public void displayForcePop(final Context ctx) {
        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Update Required")
                .setMessage("A new version of TryDate is available. Please update the app to continue.")
                .setCancelable(false)
                .setPositiveButton("Update", null)
                .create();
        // The listener is set after the dialog is shown, which replaces the button's default
        // dismiss, so tapping Update opens the store and the dialog stays up.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStore(ctx);
                    }
                });
            }
        });
        dialog.show();
    }

    // Launcher badge with the unread count (the badge broadcast most launchers listen to).
    public void setBadge(Context ctx, int count) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        // The class name is the launch intent's component, or MainActivity when there is none.
        intent.putExtra("badge_count_class_name", launch != null && launch.getComponent() != null
                ? launch.getComponent().getClassName() : MainActivity.class.getName());
        ctx.sendBroadcast(intent);
    }

    // The newest last known fix of any provider; (0,0) when there is none or no permission.
    public LatLng getLocation() {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Asks every enabled provider for its last fix and keeps the one with the latest time.
            // A security error or any other failure is logged, and (0, 0) is returned when nothing
            // is found.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            }
        } catch (SecurityException e) {
            Log.e("error", "appdel - no location permission:" + e);
        } catch (Exception e) {
            Log.e("error", "appdel - location:" + e);
        }
        return best == null ? new LatLng(0, 0) : new LatLng(best.getLatitude(), best.getLongitude());
    }

    public boolean checkIfInternet(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service or no active network counts as offline.
        return net != null && net.isConnected();
    }

    // Age in whole years of someone born at birthMillis.
    public int getAge(long birthMillis) {
        Calendar birth = Calendar.getInstance(), now = Calendar.getInstance();
        birth.setTimeInMillis(birthMillis);
        // The difference in years, minus one when this year's birthday, by month and then day, is
        // still ahead.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
            age--;
        return age;
    }

    // The user's short date format.
    public DateFormat formatLocalDate(Context ctx) {
        // Follows the device's date format setting and locale.
        return android.text.format.DateFormat.getDateFormat(ctx);
    }
}
