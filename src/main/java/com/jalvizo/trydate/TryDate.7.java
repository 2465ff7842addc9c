package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryDate extends Fragment {
    boolean connection = false, needsSendIp = true, pauseTimerPhoto = false;
    /**
     * Empty strings mean the value is unknown, and sendIpGPSInfo tests for them.
     */
    String curIp = "", countryIp = "", countryNm = "", ISP = "", orgz = "";
    int maxGpsTries, maxLocTries, amountForError;
    boolean connQueue = true;
    boolean keyboardShown = false, isFromProfile = true;
    boolean allowDirect = true;
    ArrayList<String> all_cardsK;
    ArrayAdapter<String> adapter;
    int lastBgImg = 0; JSONArray coordinates = null;
    Timer bgChange = null;
    int displayFirstTimeScroll = 0;

    void sendIpGPSInfo() {
        try {
            boolean weHaveIp = !curIp.equals("") || !countryIp.equals(""),
                    weHaveNm = !countryNm.equals("");
            // Sends once both IP-derived and name-derived info exist, or with only one of them
            // once the matching lookup has given up. weHaveIp is true if either curIp or countryIp
            // is non-empty.
            if ((weHaveIp && weHaveNm) || (weHaveIp && (gpsCoord == null || maxGpsTries <= 0)) || (weHaveNm && maxLocTries <= 0)) {
                JSONArray sendGps = new JSONArray();
                if (gpsCoord != null) {
                    // intValue truncates toward zero, so 40.7 and -73.9 are sent as 40 and -73.
                    sendGps.put(gpsCoord.get(0).intValue());
                    sendGps.put(gpsCoord.get(1).intValue());
                }else {
                    // Without GPS the server still gets a two-element array, [0,0].
                    sendGps.put(0);
                    sendGps.put(0);
                }
                Context ctx = getContext();
                AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();
                JSONObject ipInfo = new JSONObject();
                ipInfo.put("ip", curIp);
                ipInfo.put("countryIp", countryIp);
                ipInfo.put("countryNm", countryNm);
                ipInfo.put("isp", ISP);
                ipInfo.put("orgz", orgz);
                ipInfo.put("gpsCoord", sendGps);
                JSONArray sendArr = new JSONArray();
                sendArr.put(new JSONArray().put(ctx.getSharedPreferences("info", 0).getString("i", "")));
                sendArr.put(new JSONArray().put("setUserIp").put(ipInfo));
                int sendVal = del.send(0, sendArr, false);
                // needsSendIp is cleared only on a positive send result. A failed send or a
                // swallowed exception leaves it true so the info can be sent again.
                if (sendVal > 0) {
                    needsSendIp = false;
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Copies the first toIdx elements. Indexes past the end throw, are logged and skipped, so the
     * result never exceeds the array length. toIdx of 0 or less gives an empty array.
     */
    JSONArray subarray(JSONArray array, int toIdx) {
        JSONArray temp = new JSONArray();
        for (int i=0; i < toIdx;i++) {
            try {
                temp.put(array.get(i));
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public void showNewCards(String res, boolean addKeys) {
        View rootView = getView();
        if (rootView != null) {
            try {
                CardView cardView = (CardView) rootView.findViewById(R.id.cardFrame);
                Iterator<String> keys = null;
                JSONObject cardsInfo = cardView.cardsInfo;
                // The first batch is parsed as is, and invalid JSON falls to the outer catch.
                // Later batches are merged into the existing set.
                if (cardsInfo == null) {
                    cardsInfo = new JSONObject(res);
                    if (addKeys) {
                        keys = cardsInfo.keys();
                    }
                }else {
                    try {
                        if (addKeys) {
                            keys = new JSONObject(res).keys();
                        }
                        if (cardsInfo.length() > 0) {
                            Context ctx = rootView.getContext();
                            AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();
                            cardsInfo = new JSONObject(del.concatJson(cardsInfo.toString(), res));
                        }else {
                            cardsInfo = new JSONObject(res);
                        }
                    } catch (Exception e) {
                        if (addKeys) {
                            keys = new JSONObject().keys();
                        }
                        Log.e("debug", "try error (9):" + e);
                        e.printStackTrace();
                    }
                }
                // all_cardsK must be non-null here, or the batch is dropped by the outer catch.
                // Keys keep arrival order without duplicates.
                if (addKeys) {
                    while (keys.hasNext()) {
                        String k = keys.next();
                        if (!all_cardsK.contains(k)) {
                            all_cardsK.add(k);
                        }
                    }
                }
                cardView.cardsInfo = cardsInfo;
                adapter.notifyDataSetChanged();
                // Zero leaves the card view's own value unchanged.
                if (displayFirstTimeScroll != 0) {
                    cardView.displayFirstTimeScroll = displayFirstTimeScroll;
                }
            }catch (Exception e) {
                Log.e("error","try - error (10):"+e);
                e.printStackTrace();
            }
        }
    }

    void setOtherVals(SharedPreferences prefs) {
        try {
            // amountForError -1 means not yet set, so setAmtForErr runs at most until it assigns a
            // value.
            if ((prefs.getInt("status", 0) < 0 || prefs.getBoolean("rqst_pImg", false)) && amountForError == -1) {
                setAmtForErr(prefs);
            }
        }catch (Exception e) {

        }
        try {
            // Direct is allowed only for status 1 with no stored "type". The table check below can
            // still turn it off.
            allowDirect = prefs.getInt("status", 0) == 1 && prefs.getString("type", null) == null;
        }catch (Exception e) {
            allowDirect = false;
        }
        if (allowDirect) {
            try {
                DBManager manager = new DBManager();
                Cursor c = manager.select("select direct_time from tbl_info", null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // A direct_time of -1, a missing row or a database error all disable direct.
                    allowDirect = c.getInt(0) == -1 ? false : true;
                }else {
                    allowDirect = false;
                }
                c.close();
            }catch (Exception e) {
                allowDirect = false;
            }
        }
    }

    void viewDidAppear() {
        // Cancels any running timer first, so repeated calls leave only one rotation timer.
        if (bgChange != null) {
            bgChange.cancel();
            bgChange = null;
        }
        bgChange = new Timer();
        bgChange.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A negative pageInApp stops the timer from inside its own tick.
                if (MainActivity.pageInApp < 0) {
                    if (bgChange != null) {
                        bgChange.cancel(); bgChange = null;
                    }
                }else {
                    View rootView = getView();
                    if (rootView != null) {
                        ((Activity) rootView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AppDelegate del = (AppDelegate) rootView.getContext().getApplicationContext();
                                lastBgImg = del.getRandomBgImg(lastBgImg);
                                final RecyclingImageView imgV = (RecyclingImageView) rootView.findViewById(R.id.bgImg);
                                // Fades to 0.1 over 500 ms and swaps the image when the fade ends.
                                // The fade back in starts after the same 500 ms.
                                imgV.animate().setDuration(500).alpha(0.1f).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        del.setBackgroundImg(null, imgV, lastBgImg, false);
                                    }
                                });
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgV.animate().setDuration(500).alpha(1f);
                                    }
                                }, 500);
                            }
                        });
                    }
                }
            }
        }, 120000, 120000);
        View rootView = getView();
        if (rootView != null) {
            SharedPreferences prefs = null;
            try {
                prefs = rootView.getContext().getSharedPreferences("info", 0);
            }catch (Exception e) {}
            if (prefs != null) {
                setOtherVals(prefs);
            }
            // Asks for more cards when idle and the remaining keys number no more than the side
            // cards shown.
            if (all_cardsK != null && !connection && all_cardsK.size() <= ((CardView) getView().findViewById(R.id.cardFrame)).getSideCardsAmt()) {
                connQueue = true;
            }
            if (pauseTimerPhoto) {
                pauseTimerPhoto = false;
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // isFromProfile is never set false here. viewDidAppear runs only after other code
            // clears it.
            if (!isFromProfile) {
                viewDidAppear();
            }else {
                isFromProfile = true;
            }
        }else {
            // Hiding stops the background rotation, and the next appearance restarts it.
            if (bgChange != null) {
                bgChange.cancel();
                bgChange = null;
            }
        }
    }

    ArrayList<Double> gpsCoord = null;

    public class CustomEditTxt extends EditText {
        int originalY = 0;

        public CustomEditTxt(Context context) {
            super(context);
        }

        public CustomEditTxt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The Y position the popup slides back to when the keyboard is dismissed.
         */
        public void setOriginalY(int y) {
            originalY = y;
        }

        // Back key: closes the message popup, or hides the keyboard and moves the view back
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            try {
                View rootView = getView();
                // Acts only on release of the back key.
                if (rootView != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    View directMsgV = rootView.findViewById(R.id.five);
                    // An open popup is closed only when the keyboard is already hidden. Otherwise
                    // the keyboard is hidden and the view slides back.
                    if (directMsgV != null && !keyboardShown) {
                        removeMsgPop((LinearLayout) directMsgV, (LinearLayout) rootView.findViewById(R.id.linearLay), rootView.findViewById(R.id.four));
                    }else {
                        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                        keyboardShown = false;
                        if (directMsgV == null) {
                            directMsgV = rootView.findViewById(R.id.fourteen);
                        }
                        if (directMsgV != null) {
                            directMsgV.animate().setDuration(200).y(originalY);
                        }
                    }
                }
            }catch (Exception e) {}
            // Returns true for every key event that reaches this method, not only back.
            return true;
        }
    }

    /**
     * Task input. integer is saved as toMatchIdx, and a non-zero updateEverything is saved as
     * toMatch_lUpdate.
     */
    class ObjInfo {
        Context ctx; String action; JSONArray jsonA; int integer, updateEverything, maxSt;
    }

    public class background extends AsyncTask<ObjInfo, Void, Void> {

        @Override
        protected Void doInBackground(ObjInfo... params) {
            ObjInfo objInfo = params[0];
            if (objInfo.action.equals("updateToMatch")) {
                JSONArray newToMatch = objInfo.jsonA;
                SharedPreferences prefs = ((ObjInfo) objInfo).ctx.getSharedPreferences("info", 0);
                try {
                    // maxSt is stored as a four-element array. Only the first element changes, and
                    // only downward: stored [5,1,2,3] with maxSt 2 becomes [2,1,2,3].
                    JSONArray maxStA = new JSONArray(prefs.getString("maxSt", "[0,0,0,0]"));
                    if (maxStA.getInt(0) > objInfo.maxSt) {
                        prefs.edit().putString("maxSt", "[" + objInfo.maxSt + "," + maxStA.get(1) + "," + maxStA.get(2) + "," + maxStA.get(3) + "]").apply();
                    }
                }catch (JSONException e) {
                    // An unreadable stored value is reset to the default.
                    prefs.edit().putString("maxSt", "[0,0,0,0]").apply();
                    e.printStackTrace();
                }
                int newToMatchSize = newToMatch.length();
                // An empty list leaves the table and toMatchIdx untouched.
                if (newToMatchSize > 0) {
                    DBManager dbManager = new DBManager();
                    JSONArray prevToMatch;
                    // updateEverything 0 merges into the stored list. Any other value rebuilds the
                    // list from scratch.
                    if (objInfo.updateEverything == 0) {
                        Cursor c = dbManager.select("select toMatch from tbl_info", null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            try {
                                prevToMatch = new JSONArray(c.getString(0));
                            }catch (JSONException e) {
                                e.printStackTrace(); Log.e("error","try error, match:"+e);
                                prevToMatch = new JSONArray();
                            }
                            c.close();
                        }else {
                            prevToMatch = new JSONArray();
                        }
                    }else {
                        prevToMatch = new JSONArray();
                    }
                    int sizeI = newToMatch.length();
                    // Positive values are appended, and duplicates are allowed. A negative value
                    // removes every occurrence of its absolute value. Example: stored [3,7,3] with
                    // new [5,-3] gives [7,5]. A 0 removes all zeros.
                    for (int i = 0;i < sizeI;i++) {
                        try {
                            int isAppend = newToMatch.getInt(i);
                            if (isAppend > 0) {
                                prevToMatch.put(isAppend);
                            }else {
                                JSONArray nPrevMatch = new JSONArray();
                                int intToCheck = isAppend*-1,
                                    sizeX = prevToMatch.length();
                                for (int x = 0;x < sizeX;x++) {
                                    int nInt = prevToMatch.getInt(x);
                                    if (nInt != intToCheck) {
                                        nPrevMatch.put(nInt);
                                    }
                                }
                                prevToMatch = nPrevMatch;
                            }
                        }catch (JSONException e) {
                            Log.e("error","try - failed to get match new info:"+e);
                            e.printStackTrace();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("toMatch", prevToMatch.toString());
                    // The empty where clause updates every row of tbl_info. The preference markers
                    // advance only when the update did not return -1.
                    if (dbManager.update("tbl_info", cv, "") != -1) {
                        prefs.edit().putInt("toMatchIdx", objInfo.integer).apply();
                        if (objInfo.updateEverything != 0) {
                            prefs.edit().putInt("toMatch_lUpdate", objInfo.updateEverything).apply();
                        }
                    }
                }
            }
            return null;
        }
    }

    public class getCoordinatesIp extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(final String... params) {
            try {
                final String sendIp = params[0];
                // The counter is decremented on every call, including the one that finds it
                // exhausted. Once exhausted, whatever info is already held is sent instead of
                // fetching again.
                if (maxLocTries-- > 0) {
                    boolean reFetch = true;
                    // Looks up IP, country, provider and coordinates; retries later if no coordinates were found
                    try {
                        JSONObject fetchArray = null;
                        try {
                            // Only the first line of the response is parsed. A fetch failure
                            // leaves fetchArray null and counts as a failed attempt.
                            fetchArray = new JSONObject(new BufferedReader(new InputStreamReader(new URL("https://pro.ip-api.com/json/?key=YOUR_API_KEY").openConnection().getInputStream())).readLine());
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fetchArray != null) {
                            try {
                                if (fetchArray.has("query")) {
                                    curIp = fetchArray.getString("query");
                                }else {
                                    curIp = "";
                                }
                            }catch (Exception excep) {
                                curIp = "";
                            }
                            try {
                                if (fetchArray.has("country")) {
                                    countryIp = fetchArray.getString("country");
                                    // For the United States, the region replaces the country name
                                    // when one is present.
                                    if (countryIp.equals("United States")) {
                                        if (fetchArray.has("region")) {
                                            countryIp = fetchArray.getString("region");
                                        }
                                    }
                                }else {
                                    countryIp = "";
                                }
                            }catch (Exception except) {
                                countryIp = "";
                            }
                            try {
                                if (fetchArray.has("isp")) {
                                    ISP = fetchArray.getString("isp");
                                    // Keeps at most the first three characters, so "Example"
                                    // becomes "Exa". Shorter values are kept whole.
                                    ISP = ISP.substring(0, Math.min(ISP.length(), 3));
                                }else {
                                    ISP = "";
                                }
                            }catch (Exception e) {
                                ISP = "";
                                Log.e("error", "cant isp:" + e);
                            }
                            try {
                                if (fetchArray.has("org")) {
                                    orgz = fetchArray.getString("org");
                                    orgz = orgz.substring(0, Math.min(orgz.length(), 3));
                                }else {
                                    orgz = "";
                                }
                            }catch (Exception excep) {
                                ISP = "";
                            }
                            try {
                                if (fetchArray.has("lat") && fetchArray.has("lon")) {
                                    // reFetch is cleared only when both lat and lon are present.
                                    // Any other response leads to the retry path below.
                                    coordinates = new JSONArray("[" + fetchArray.getDouble("lat") + "," + fetchArray.getDouble("lon") + "]");
                                    reFetch = false;
                                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // sendIp "0" means this lookup was started to load
                                            // cards. Any other value means it was started to
                                            // report IP info.
                                            if (sendIp.equals("0")) {
                                                requestNewCards(getView());
                                            } else {
                                                sendIpGPSInfo();
                                            }
                                        }
                                    });
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    if (reFetch) {
                        // Retries only while attempts remain and there is no usable GPS fix. A fix
                        // of exactly (0,0) counts as none.
                        if (maxLocTries > 0 && (gpsCoord == null || (gpsCoord.get(0) == 0.0 && gpsCoord.get(1) == 0.0))) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (sendIp.equals("0")) {
                                            View rootView = getView();
                                            if (rootView != null) {
                                                TextView waitForNetmsg = (TextView) rootView.findViewById(R.id.eight);
                                                if (waitForNetmsg != null) {
                                                    waitForNetmsg.setText("Please enable location services.");
                                                    waitForNetmsg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                        // An AsyncTask instance runs only once, so each retry
                                        // needs a new task. The thread pool keeps it from queueing
                                        // behind other serial tasks.
                                        new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendIp);
                                    }catch (Exception e) {
                                        Log.e("debug", "try - failed to display err msg:" + e);
                                    }
                                }
                            });
                        }
                    }
                }else {
                    sendIpGPSInfo();
                }
            }catch (Exception e) {
                Log.e("error","try down bgprocess");
                e.printStackTrace();
            }
            return null;
        }
    }

    public class getCountryGps extends AsyncTask<AppDelegate, Void, Void> {
        @Override
        protected Void doInBackground(AppDelegate... params) {
            try {
                AppDelegate del = params[0];
                // gpsCoord must be non-null and hold two entries. Otherwise the exception is
                // logged and nothing is fetched.
                fetchName(del, gpsCoord.get(0), gpsCoord.get(1));
            }catch (Exception e) {
                Log.e("error", "try down gal bgprocess");
                e.printStackTrace();
            }
            return null;
        }
    }
}
