package com.jalvizo.trydate;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryDate extends Fragment {
    public static int status;
    ArrayList<String> all_cardsK;
    boolean connection = false;
    boolean needsSendIp = true;
    String curIp = "", countryIp = "", countryNm = "", ISP = "", orgz = "";
    boolean connQueue = true;
    boolean requestedGPSPermission = false;
    boolean doNotSendLikes = true;
    JSONArray coordinates = null;
    Handler failedToGetCards = null;
    ArrayList<Double> gpsCoord = null;
    boolean allowAnotherRqst = true;
    /**
     * Looks up a place name from the stored fix. gpsCoord must hold latitude then longitude, and
     * any failure is only logged.
     */
    public class getCountryGps extends AsyncTask<AppDelegate, Void, Void> {
        protected Void doInBackground(AppDelegate... del) {
           try {
                fetchName(del[0],gpsCoord.get(0),gpsCoord.get(1));
           }catch (Exception e){
               Log.e("error","try down gal bgprocess");
               e.printStackTrace();
           }
            return null;
        }
    }
    int maxLocTries,maxGpsTries;

    /**
     * Fades main out after a 150 ms delay while pop shrinks to 1% around its centre over 250 ms.
     * When done, main is removed.
     */
    void removeiPop(final LinearLayout main,final LinearLayout back, final LinearLayout pop) {
        main.animate().setDuration(150).setStartDelay(150).alpha(0);
        ScaleAnimation an = new ScaleAnimation((float) 1.0, (float) 0.01, (float) 1.0, (float) 0.01,
                Animation.RELATIVE_TO_SELF, (float) 0.5,
                Animation.RELATIVE_TO_SELF, (float) 0.5);
        an.setDuration(250);
        an.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation arg0) {
               back.removeView(main);
               // A negative status becomes positive once the popup is gone: -2 becomes 2 and -1
               // becomes 1.
               if(status==-2)
                    status=2;
                else if(status==-1)
                    status=1;
                // The fragment may be detached by now. With no view, the broadcast is skipped.
                View v = getView();
               if(v!=null) {
                   Context c = v.getContext();
                       String defValidStatus = c.getSharedPreferences("info", 0).getString("validStat", "[]");
                       // A stored validStat other than "[]" is rebroadcast as an alert.
                       if (!defValidStatus.equals("[]")) {
                           Intent intent = new Intent("trydateCallback");
                           intent.putExtra("action", "alert");
                           intent.putExtra("data", defValidStatus);
                           intent.putExtra("status", 1);
                           LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
                       }
               }
            }
        });
        pop.startAnimation(an);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 3:
                    requestNewCards(getView());
                    break;
                default:
                    break;
            }
        }
    }
    public boolean requestNewCards(View v){
        int sidecardAmt=0;
        try {
            sidecardAmt = ((CardView) v.findViewById(R.id.cardFrame)).getSideCardsAmt();
        }catch (Exception e){}
        // Request only when none is in flight, and either the 4-second throttle has expired or the
        // cards on hand are no more than the side-card count.
        if (!connection && (allowAnotherRqst || all_cardsK.size()<=sidecardAmt)) {
            if(v==null) {
                Log.e("error","try view is null at (5)..");
                return false;
            }
            // Block further requests for 4 s, whatever the outcome of this one.
            allowAnotherRqst=false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    allowAnotherRqst=true;
                }
            },4000);
            Context c = v.getContext();
            connection = true;
            AppDelegate del = ((AppDelegate) ((Activity) c).getApplication());
            // Each request gives the geocoding lookup two attempts.
            maxGpsTries=maxLocTries=2;
            // With no socket, the request is marked queued and false is returned before any query
            // is built.
            if (!del.isSocketConnected){
                connQueue=true;
                return false;
            }
            TextView waitForNetmsg = v.findViewById(R.id.eight);
            if(waitForNetmsg!=null && waitForNetmsg.getVisibility()==View.VISIBLE)
                waitForNetmsg.setVisibility(View.INVISIBLE);
            // The getInt/getString indexes below depend on this column order: seek 0, nlike 1,
            // ndislike 2, toMatch 3, LocUse 4, locType 5, bday 6, minAge 7, maxAge 8.
            Cursor c2 = new DBManager().select("select seek,nlike,ndislike,toMatch,LocUse,locType,bday,minAge,maxAge from tbl_info", null);
            int seek, minAgeInt, maxAgeInt, minDiff, maxAgeSlide, locType;
            String locUse, nLikeStr, nDislikeStr;
            JSONArray toMatch,matchesToMake;
            int myAge;
            try {
                c2.moveToFirst();
                seek = c2.getInt(0);
                locType = c2.getInt(5);
                maxAgeInt = c2.getInt(8);
                minAgeInt = c2.getInt(7);
                // locType 0 means the stored address list is not used.
                if (locType==0)
                    locUse = "[]";
                else
                    locUse = c2.getString(4);
                matchesToMake = new JSONArray();
                // doNotSendLikes starts true, so the first request sends empty like and dislike
                // lists and then clears the flag.
                if (!doNotSendLikes) {
                    nLikeStr = c2.getString(1);
                    nDislikeStr = c2.getString(2);
                    try {
                        toMatch = new JSONArray(c2.getString(3));
                    } catch (Exception e) {
                        toMatch = new JSONArray();
                        e.printStackTrace();
                    }
                } else {
                    nLikeStr="[]";
                    nDislikeStr="[]";
                    toMatch = new JSONArray();
                }
                try {
                    // bday is multiplied by 1000 as a long so the millisecond value cannot
                    // overflow an int. A failure falls back to age 18.
                    myAge = del.getAge(c2.getInt(6)*1000L);
                } catch (Exception e) {
                    myAge=18;
                    e.printStackTrace();
                }
                c2.close();
            } catch (Exception e){
                try {
                    c2.close();
                }catch (Exception ex){}
                connection = false;
                allowAnotherRqst=true;
                return true;
            }
            CardView frame = v.findViewById(R.id.cardFrame);
            if (!doNotSendLikes) {
                try {
                    JSONArray nlikesA = new JSONArray(nLikeStr);
                    // After a like or dislike in the frame, only the tail of each list is kept,
                    // starting at length minus 5. With 12 likes that is index 7, and never below
                    // 0.
                    if(frame.lastLikePos !=-1 || frame.lastDislikePos !=-1){
                        nlikesA = subarray(nlikesA,Math.max(nlikesA.length()-5,0));
                        nLikeStr=nlikesA.toString();
                        JSONArray ndislikesA = new JSONArray(nDislikeStr);
                        nDislikeStr=subarray(ndislikesA,Math.max(ndislikesA.length()-5,0)).toString();
                    }
                    // matchesToMake holds liked ids that also appear in toMatch.
                    if (nlikesA.length() != 0 && toMatch.length() != 0) {
                        int sizeI = nlikesA.length();
                        for (int i = 0; i < sizeI; i++) {
                            if (del.indexOfInt(toMatch, nlikesA.getInt(i)) != -1) {
                                matchesToMake.put(nlikesA.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "Try, err:" + e);
                    e.printStackTrace();
                }
            }else
                doNotSendLikes=false;

            JSONArray fileExclude;
            // This relies on ArrayList.toString giving "[a, b]", which org.json parses. A parse
            // failure excludes nothing from the stored cards.
            if (all_cardsK.size() != 0) {
                try {
                    fileExclude = new JSONArray(all_cardsK.toString());
                } catch (JSONException e) {
                    fileExclude = new JSONArray();
                    e.printStackTrace();
                }
            } else {
                fileExclude = new JSONArray();
            }
            int sizeI = frame.prevActions.size();
            for (int idx = 0; idx < sizeI; idx++) {
                // Element 1 of each previous action is a user id. It is parsed as an int and added
                // once.
                int currUser = Integer.parseInt(frame.prevActions.get(idx).get(1));
                if (del.indexOfInt(fileExclude, currUser) == -1) {
                    fileExclude.put(currUser);
                }
            }

            // An unlisted seek code leaves "[]".
            String seekA = "[]";
            switch (seek) {
                case 0:
                    seekA = "[3,5]";
                    break;
                case 1:
                    seekA = "[1,2]";
                    break;
                case 2:
                    seekA = "[1,2,3,5]";
                    break;
                case 3:
                    seekA = "[0,2]";
                    break;
                case 4:
                    seekA = "[4,5]";
                    break;
                case 5:
                    seekA = "[4,5,0,2]";
                    break;
            }
            // minimum age span and upper age limit depend on the user's own age
            if (myAge < 31) {
                minDiff = 4;
                maxAgeSlide = 56;
            } else {
                minDiff = 6;
                if (myAge < 46) {
                    maxAgeSlide = 61;
                } else {
                    maxAgeSlide = 71;
                }
            }
            // Clamp the age range to the cap and keep at least minDiff years between its ends. For
            // age 25 (minDiff 4, cap 56), 20–70 becomes 20–56, 55–70 becomes 52–56, 50–52 becomes
            // 50–54, and 16–18 becomes 18–22.
            if (maxAgeInt > maxAgeSlide) {
                maxAgeInt = maxAgeSlide;
                if (minAgeInt + minDiff >= maxAgeInt) {
                    minAgeInt = maxAgeInt - minDiff;
                }
            }else if (maxAgeInt - minAgeInt < minDiff) {
                if(minAgeInt>18) {
                    maxAgeInt = minAgeInt + minDiff;
                }else{
                    minAgeInt = 18;
                    maxAgeInt = minAgeInt + minDiff;
                }
            }

            try {
                // A maximum at or above the cap is sent as 120, so it has no upper bound. With a
                // cap of 56, 56 becomes 120.
                if (maxAgeInt >= maxAgeSlide)
                    maxAgeInt = 120;
                SharedPreferences prefs = c.getSharedPreferences("info", 0);
                int maxSt=0;
                try {
                    // Only the first element of the stored maxSt array is sent. If it is missing
                    // or unreadable, 0 is sent.
                    JSONArray maxStA = new JSONArray(prefs.getString("maxSt","[0,0,0,0]"));
                    maxSt=maxStA.getInt(0);
                }catch (Exception e){e.printStackTrace();}
                // The query is built as text with single-quoted keys, which org.json accepts.
                // seek, nlike and ndislike are sent as quoted strings, not arrays.
                JSONObject objSearch = new JSONObject("{'matchesToMake':" + matchesToMake + ",'toMatchIdx':" + prefs.getInt("toMatchIdx",0)+ ",'seek':'" + seekA + "','nlike':'" + nLikeStr + "','activity_callback':'deleteQuesCallback','ndislike':'" + nDislikeStr + "','exclude':" + fileExclude + ",'callback':'trydateCallback','act':'cards','max':" + maxSt + ",'minAge':" + minAgeInt + ",'maxAge':" + maxAgeInt + ",'toMatch_lUpdate':" + prefs.getInt("toMatch_lUpdate", 0)+ "}");
                String cardRqstData;

                boolean noGps=false;
                // Coordinates are stored as [latitude, longitude] but sent as [longitude,
                // latitude]: k is index 1 and j is index 0. A reading of exactly 0,0 counts as no
                // fix.
                if (locType != 1) {
                    if (gpsCoord==null) {
                        updateLocation(del);
                    }
                    double k = gpsCoord.get(1);
                    double j = gpsCoord.get(0);
                    if (k == 0 && j == 0)
                        noGps=true;
                    else {
                            try {
                                cardRqstData = "[" + k + "," + j + "]";
                                JSONArray toArr = new JSONArray(cardRqstData);
                                objSearch.put("gps", toArr);
                                objSearch.put("gpsType", 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                noGps=true;
                            }
                    }
                }
                // Any locType other than 0 sends the stored address list. locType 1 with an empty
                // list falls back to coordinates.
                if (locType != 0){
                    JSONArray addressArr = new JSONArray(locUse);
                    if (addressArr.length() == 0) {
                        if (locType == 1)
                            noGps = true;
                    }else
                        objSearch.put("loc_gps", addressArr);
                }
                // Fallback order: device GPS (only for locType 1), then IP coordinates. If neither
                // exists, an IP lookup starts and this request is dropped.
                if (noGps){
                    if (locType == 1) {
                        if (gpsCoord==null) {
                            updateLocation(del);
                        }
                        double k = gpsCoord.get(1);
                        double j = gpsCoord.get(0);
                        if (k == 0 && j == 0)
                            noGps =true;
                        else {
                            try {
                                cardRqstData = "[" + k + "," + j + "]";
                                JSONArray toArr = new JSONArray(cardRqstData);
                                objSearch.put("gps", toArr);
                                objSearch.put("gpsType", 0);
                                noGps=false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                noGps=true;
                            }
                        }
                    }
                    if (noGps){
                        boolean returnAfterCheck=false;
                        if (coordinates != null) {
                            // The IP-derived coordinates are also sent index 1 first, then index
                            // 0. gpsType 1 marks them as IP-based, where device GPS uses 0.
                            cardRqstData = "[" + coordinates.get(1) + "," + coordinates.get(0) + "]";
                            objSearch.put("gps", new JSONArray(cardRqstData));
                            objSearch.put("gpsType", 1);
                        }else {
                            // The flags are released before returning so the next call is not
                            // blocked while the lookup runs.
                            connection = false;
                            allowAnotherRqst=true;
                            new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
                            returnAfterCheck=true;
                        }
                        // Permission is asked at most once per fragment instance. A grant with
                        // request code 3 calls requestNewCards again.
                        if(!requestedGPSPermission) {
                            requestedGPSPermission = true;
                            if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) c, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                                return true;
                            }
                        }
                        if(returnAfterCheck)
                            return  true;
                    }else if (coordinates == null) {
                        new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
                        if (gpsCoord!=null) {
                            try {
                                new getCountryGps().execute(del);
                            } catch (Exception e) {
                            }
                        }
                    }
                }else if (coordinates == null) {
                    new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
                    if (gpsCoord!=null) {
                        try {
                            new getCountryGps().execute(del);
                        } catch (Exception e) {
                        }
                    }
                }
                boolean ipSave = false;
                // IP details are sent until a send that included the IP succeeds. Only then is
                // needsSendIp cleared.
                if(needsSendIp){
                    try {
                        if (!curIp.equals("")){
                            objSearch.put("ip",curIp);
                            ipSave=true;
                        }
                        if(!countryIp.equals("")) {
                            objSearch.put("countryIp", countryIp);
                            objSearch.put("isp", ISP);
                            objSearch.put("orgz", orgz);
                        }
                    } catch (Exception e) {
                        ipSave = false;
                    }
                }

                // A send result below 1 counts as failure. Flags are released and a retry runs
                // after 10 s.
                if (del.send(0, new JSONArray("[['" + prefs.getString("i","")+ "'],['getCards'," + objSearch + "]]"),false) < 1){
                    new Handler().postDelayed(new Runnable() { @Override public void run() { requestNewCards(getView()); }},10000);
                    connection = false;
                    allowAnotherRqst=true;
                }else {
                    if (ipSave)
                        needsSendIp = false;
                    connQueue = false;
                    // Keep only one watchdog pending. After 6 s it releases the flags, re-queues
                    // and requests again, unless its callbacks are removed first.
                    if(failedToGetCards!=null) {
                        failedToGetCards.removeCallbacksAndMessages(null);
                        failedToGetCards = null;
                    }
                        failedToGetCards = new Handler();
                        failedToGetCards.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connection = false;
                                allowAnotherRqst=true;
                                connQueue = true;
                                requestNewCards(getView());
                            }
                        }, 6000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", "failed to create json try error:" + e);
                connection = false;
                allowAnotherRqst=true;
            }
        }else
            return false;
        return true;
    }


    /**
     * Stores the delegate's location as [latitude, longitude] and replaces any earlier list.
     */
    void updateLocation(AppDelegate del) {
        LatLng gps = del.getLocation();
        gpsCoord = new ArrayList<>();
        gpsCoord.add(gps.latitude);
        gpsCoord.add(gps.longitude);
    }
    /**
     * Each call uses one of maxGpsTries. While no name is found it calls itself again; when tries
     * run out, sendIpGPSInfo is called anyway.
     */
    void fetchName(AppDelegate del,double latitude, double longitude) {
        try {
            if(maxGpsTries-- > 0) {
                BufferedReader in;
                URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude);
                in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
                String data = "";
                for (String inputLine; (inputLine = in.readLine()) != null; ) {
                    data += inputLine.trim();
                }
                in.close();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("results")) {
                        JSONArray res = json.getJSONArray("results");
                        // At least two results are needed. The second result is scanned first,
                        // then the first, until both country and state are found.
                        if (res.length() > 1) {
                            JSONObject addressObj;
                            String cnty = null,state = null;
                            int sizeI,i = 1;
                            do {
                                addressObj = res.getJSONObject(i);
                                if (addressObj.has("address_components")) {
                                    JSONArray address_components = addressObj.getJSONArray("address_components");
                                    sizeI = address_components.length();
                                    for (int j = 0; j < sizeI; j++) {
                                        JSONObject compObj = address_components.getJSONObject(j);
                                        if (compObj.has("types")) {
                                            JSONArray types = compObj.getJSONArray("types");
                                            if (del.indexOfObj(types, "administrative_area_level_1") != -1) {
                                                if (state == null || state.equals("")) {
                                                    // The state keeps the first non-empty short_name
                                                    // found. The country keeps the first long_name.
                                                    state = compObj.getString("short_name");
                                                }
                                            } else if (del.indexOfObj(types, "country") != -1) {
                                                if (cnty == null)
                                                    cnty = compObj.getString("long_name");
                                            }
                                        }
                                        if (cnty != null && state != null) {
                                            break;
                                        }
                                    }
                                }
                            }while (--i>-1 && (cnty==null || state==null));
                            if(cnty!=null) {
                                // for US locations the state is used instead of the country
                                if(cnty.equals("United States") && state!=null && !state.equals("")){
                                    cnty=state;
                                }
                                countryNm = cnty;
                                sendIpGPSInfo();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "discov - loc failed. recalc(2):" + e);
                    e.printStackTrace();
                }
                // An empty name triggers another attempt, bounded by maxGpsTries.
                if (countryNm.equals(""))
                    fetchName(del,latitude,longitude);
            }else
                sendIpGPSInfo();
        } catch (Exception e) {
        }
    }
}
