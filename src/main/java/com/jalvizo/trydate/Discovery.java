/*
 * Builds the discovery settings screen: visibility, an age range, an orientation choice, a
 * preferred distance, an optional smart-distance switch and how the user's location is chosen.
 * onCreate reads one row of tbl_info into the flat JSONArray all_discover, which is the single
 * model that every list row reads and writes by index. The index layout shifts by two when tbl_con
 * has a row, and getFakePosition maps list positions back to the row kinds that getView switches
 * on. Edits raise updateNeeded, and updatedIfNeeded then sends every value through
 * AppDelegate.send, writes it to tbl_info and broadcasts resetAll; it runs from onPause,
 * onBackPressed and after an address comes back from the Password screen. A GPS place name is
 * filled in off the UI thread: calcLocation reverse-geocodes coordinates, getCoordinatesIp
 * supplies IP-based coordinates when there is no fix, and setLoc swaps the row's spinner for the
 * result.
 */
package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvizo.trydate.RangeSeekBar.RangeSeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location tasks and UI listeners read and write the same fields, with isCalcLocation and the two
 * try counters deciding which lookup may run at a given moment.
 */
public class Discovery extends AppCompatActivity {

    /**
     * Kept as a field so the location-method buttons can call notifyDataSetChanged and rebuild the
     * location rows after locType changes.
     */
    ArrayAdapter<Integer> adapter;
    Context context;
    /**
     * Index layout without the tbl_con row: 0 discoverable, 1 its note, 2 WHO label, 3 [minAge,
     * maxAge], 4 orientation 0..2, 5 distance label, 6 distance, 7 location label, 8 locType, 9
     * GPS place text, 10 [entered address, coordinates]. With withForceDistance, 7 becomes the
     * smart-distance flag and 8 its note, so the last four move to 9..12; every later lookup
     * therefore picks between two indexes with withForceDistance.
     */
    JSONArray all_discover;
    /**
     * updateNeeded marks unsaved edits and is cleared at the start of updatedIfNeeded;
     * isCalcLocation stops a second calcLocation from starting while one is already fetching.
     */
    boolean updateNeeded,isCalcLocation;
    /**
     * Text size in dp from AppDelegate, capped at 20 in onCreate; row heights, slider labels and
     * button sizes are all derived from it.
     */
    float dpSize;
    /**
     * myAge picks the age slider's limits; mygender first holds the seek column and is then
     * reduced to a base of 0 or 3 that is added back to the orientation when saving; maxLocTries
     * caps IP lookups.
     */
    int myAge, mygender,minRowH,maxLocTries;
    /**
     * [lat, lon] from the IP lookup; once set, calcLocation geocodes these values instead of
     * asking AppDelegate for the device location.
     */
    JSONArray coordinatesLoc;
    /**
     * withForceDistance is true when tbl_con has a row and adds the smart-distance rows; is17SDK
     * gates the start/end margin and relative padding calls, which exist from API 17.
     */
    boolean withForceDistance= false,is17SDK = Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Derived from the default locale; when false, titles use RIGHT gravity so text sits on the
     * start side of a right-to-left layout.
     */
    boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR;


    /**
     * maxGpsTries limits geocode attempts for this activity: each attempt that reaches the network
     * spends one, and at 0 the place text becomes N/A. lastBgImg is handed to getRandomBgImg and
     * replaced by its result.
     */
    int maxGpsTries = 3,lastBgImg=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        updateNeeded = false;
        // At most two IP lookups for this activity instance, because getCoordinatesIp
        // post-decrements this counter before each request.
        maxLocTries=2;
        context = this;

        AppDelegate del = ((AppDelegate) getApplication());
        del.restartAppInitialize(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.setTitle("Discovery");


        ActionBar act = getSupportActionBar();
        if (act != null)
            act.setDisplayHomeAsUpEnabled(true);

        //bg img
        lastBgImg = ((AppDelegate) getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(), null, lastBgImg, false);


        //ListView part
        ArrayList<Integer> amount = new ArrayList<>();

        dpSize = Math.min(del.getDpSize(),20);
        // minRowH adds 28 to the capped text size and scales it to pixels, e.g. dpSize 16 on a
        // density-2 screen gives (28+16)*2 = 88 px.
        minRowH=(int)((28+dpSize)* (getResources().getDisplayMetrics().density));

        DBManager db = new DBManager();
        Cursor c;

        try{
            // A single row in tbl_con is enough to turn on the smart-distance rows; any failure
            // here, such as a missing table, leaves them off.
            c = db.select("select user_id from tbl_con limit 1",null);
            if(c.getCount()>0){
                withForceDistance = true;
            }
            c.close();
        }catch(Exception e){}


        // Column order matters: getInt/getString indexes 0..10 below read discoverable, minAge,
        // maxAge, seek, distance, locType, myGPS, LocArr, bday, LocUse and smartDis in that order.
        c = db.select("select discoverable,minAge,maxAge,seek,distance,locType,myGPS,LocArr,bday,LocUse,smartDis from tbl_info",null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            // The seek column: its remainder by 3 becomes the orientation at index 4, and whether
            // it exceeds 2 sets the base kept in mygender.
            mygender=c.getInt(3);


            all_discover= new JSONArray();

            // Stored as text but later read with getInt, which org.json accepts for numeric
            // strings; the switch treats 1 as on.
            all_discover.put(c.getString(0));//discoverable
            all_discover.put("When turned off, you will not be able to recieve new matches & chats. However, existing matches & chats will remain active.");//Note:

            all_discover.put("WHO");//who

            //3 age range
            JSONArray ageRange = new JSONArray();
            ageRange.put(c.getInt(1));
            ageRange.put(c.getInt(2));
            all_discover.put(ageRange);

            //4 mygender
            all_discover.put(mygender%3);

            //6 distance
            all_discover.put("PREFERRED DISTANCE");
            all_discover.put(c.getInt(4));

            // Defaults to on when the smartDis column cannot be read.
            int smartDis = 1;
            try{
                smartDis = c.getInt(10);
            }catch(Exception e){}
            // Only in this case do indexes 7 and 8 hold the smart flag and its note;
            // getFakePosition sends those list positions to the switch and note layouts.
            if(withForceDistance) {
                //7 smartDis
                all_discover.put(smartDis);
                //Note:
                all_discover.put("When turned off, results will be limited to your predefined distance.");
            }

            //location
            all_discover.put("MY LOCATION");//location
            int locType = c.getInt(5);
            // locType 0 is GPS, 1 an entered location and 2 both, as set by the method buttons.
            all_discover.put(locType);
            String myGpsStr = c.getString(6);
            all_discover.put(myGpsStr);
            // A GPS place name is needed but none is stored yet, so it is looked up in the
            // background and setLoc fills it in later.
            if(locType!=1 && myGpsStr.equals("")){
                new background().execute("calcLocation");
            }

            JSONArray arrayAdd;
            try {
                // LocArr holds [country, state, rest of address]; unreadable JSON is treated the
                // same as no entered address.
                arrayAdd = new JSONArray(c.getString(7));
            } catch (JSONException e) {
                e.printStackTrace();
                arrayAdd = new JSONArray();
            }
            if(arrayAdd.length()>0){

                JSONArray finalArray = new JSONArray();
                JSONArray coordinates;
                try {
                    // LocUse holds the coordinates that belong to the entered address.
                    coordinates = new JSONArray(c.getString(9));
                } catch (JSONException e) {
                    coordinates = new JSONArray();
                    e.printStackTrace();
                }
                try {
                    // Rebuilds the display text in reverse and skips an empty state:
                    // ["CC","ST","City"] gives City, ST, CC and ["CC","","City"] gives City, CC.
                    if(!arrayAdd.get(1).equals(""))
                        finalArray.put(arrayAdd.getString(2) + ", " + arrayAdd.get(1) + ", " + arrayAdd.get(0));
                    else
                        finalArray.put(arrayAdd.getString(2) + ", " + arrayAdd.get(0));
                    finalArray.put(coordinates);
                    all_discover.put(finalArray);
                } catch (JSONException e) {
                    // If an element is missing the text stays empty but the coordinates are still
                    // kept, so the entry is always a two-element array.
                    finalArray.put("");
                    finalArray.put(coordinates);
                    all_discover.put(finalArray);
                    e.printStackTrace();
                }
            }else{

                // Same [text, coordinates] shape with both parts empty, so readers can always call
                // getJSONArray(...).getString(0) on this entry.
                arrayAdd.put("");
                arrayAdd.put(new JSONArray());
                all_discover.put(arrayAdd);
            }



            // bday is stored in seconds; getAge is given milliseconds.
            myAge = del.getAge(c.getInt(8)*1000L);

            // One placeholder per model entry, so the list has exactly as many rows as
            // all_discover; the value 1 is never read, because getView works from the position.
            for (int i = all_discover.length() - 1; i != -1; --i)
                amount.add(1);
        }else{
            // With no tbl_info row the list stays empty; this default only matters to the age
            // limits.
            myAge=41;
        }
        c.close();

        // Keeps 3 when seek was above 2, else 0; updatedIfNeeded saves this base plus the chosen
        // orientation, e.g. seek 4 gives base 3, and choosing Bisexual then saves 5.
        mygender = (mygender > 2) ? 3 : 0;

        adapter = new MyListAdapter(amount);
        ListView list = (ListView)findViewById(R.id.listView);
        list.setDividerHeight(1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only the two location rows, fake positions 9 and 10, react to taps.
                int fake_position = getFakePosition(position);
                if (fake_position > 8) {

                    try {
                        boolean navigate;
                        // With locType 1 the tappable row is fake position 9, which then shows
                        // Location to Use; for any other locType it is fake position 10, which is
                        // drawn as Location to Use only when locType is 2.
                        if (all_discover.getInt(withForceDistance?10:8) == 1)
                            navigate = (fake_position == 9);
                        else
                            navigate = (fake_position == 10);

                        if (navigate) {
                            // The reply is read in onActivityResult, which does not check the
                            // request code and looks for newAdd and coordinates extras.
                            Intent intent = new Intent(context, Password.class);
                            intent.putExtra("pageType", 2);
                            startActivityForResult(intent, 1);
                        }
                    }catch(JSONException e){
                        Log.e("error","loc error discov:"+e);
                        e.printStackTrace();
                    }
                }
            }
        });






    }

    /**
     * Stores an address chosen on the Password screen into the model and tbl_info, updates the
     * visible row and saves right away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            // Only replies carrying newAdd change anything; other results are ignored.
            if (intent.hasExtra("newAdd")) {

                String address = intent.getStringExtra("newAdd");


                JSONArray coordinates;
                try {
                    // Unparseable coordinates are stored as an empty array, which updatedIfNeeded
                    // then sends as loc_gps.
                    coordinates = new JSONArray(intent.getStringExtra("coordinates"));
                } catch (JSONException e) {
                    coordinates = new JSONArray();
                    e.printStackTrace();
                }

                try {
                    JSONArray arrayAdd = new JSONArray();
                    arrayAdd.put(address);
                    arrayAdd.put(coordinates);

                    // Replaces the [text, coordinates] entry that the location rows and
                    // updatedIfNeeded read.
                    all_discover.put(withForceDistance?12:10, arrayAdd);
                    // Kept for the card request and the next onCreate: LocUse the coordinates,
                    // LocArr the address as [country, state, the rest], shown back in reverse.
                    String[] parts = address.split(", ");
                    ContentValues cv = new ContentValues();
                    cv.put("LocUse", coordinates.toString());
                    // Worked example: City, ST, CC splits into three parts and stores
                    // ["CC","ST","City"]; A, B, ST, CC stores ["CC","ST","A, B"]; with two parts,
                    // City, CC leaves the state slot empty as ["CC","","City"]; onCreate joins
                    // each back to the text that was entered.
                    cv.put("LocArr", new JSONArray().put(parts[parts.length - 1]).put(parts.length > 2 ? parts[parts.length - 2] : "")
                            .put(TextUtils.join(", ", Arrays.copyOfRange(parts, 0, Math.max(1, parts.length - 2)))).toString());
                    new DBManager().update("tbl_info", cv, "");
                    // R.id.three is given to whichever row shows Location to Use, and such a row
                    // exists only when locType is not 0; if that row is off screen findViewById
                    // returns null, and getView reads the new text when it redraws.
                    if(all_discover.getInt(withForceDistance?10:8)!=0){//location or both
                        TextView locationVal = (TextView) findViewById(R.id.three);
                        if(locationVal!=null)
                            locationVal.setText(address);
                    }
                    // Saved immediately rather than on leaving, so the new coordinates go out even
                    // while the user stays on this screen.
                    updateNeeded = true;
                    updatedIfNeeded();
                } catch (JSONException e) {
                    Log.e("error","add error discov:"+e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on a background thread, from the background task or its own retry, and turns
     * coordinates into a city, state, country label: AppDelegate.getLocation first, IP coordinates
     * once coordinatesLoc is set, reverse geocoding through AppDelegate.geocodeUrl, then setLoc
     * and the myGps column. Each failed attempt calls itself again until maxGpsTries runs out,
     * which ends in N/A.
     */
    void calcLocation(){

        // Reached after three attempts that used the network without a result.
        if(maxGpsTries<1){
            setLoc("N/A");
        }else {
            AppDelegate del = ((AppDelegate) getApplication());
            boolean continueOn = true;
            // Offline or already running: nothing happens and no try is spent, so the place stays
            // blank until a later call.
            if (!del.checkIfInternet(this)) {//is offline
                continueOn = false;
            }

            if (continueOn && !isCalcLocation) {//none is active
                isCalcLocation = true;

                // Spent before the request, so every attempt that goes on to the network counts
                // whatever its outcome.
                maxGpsTries--;//only 3 times
                try {
                    double lat = 0, lng = 0;
                    boolean recalculate = false;
                    // No IP coordinates yet: use AppDelegate's location, where (0,0) is treated as
                    // no fix.
                    if (coordinatesLoc == null) {
                        LatLng loc = del.getLocation();
                        lat = loc.latitude;
                        lng = loc.longitude;
                        if(lat==0 && lng==0){
                            recalculate=true;//get from gps - failed
                        }
                    } else {
                        try {
                            lat = coordinatesLoc.getDouble(0);
                            lng = coordinatesLoc.getDouble(1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error","discov - failed to get recalc:"+e);
                            recalculate = true;//get from ip - failed
                        }
                    }
                    // No usable coordinates: give the try back, release the lock and let
                    // getCoordinatesIp fetch coordinates, which starts a new calcLocation when it
                    // succeeds.
                    if (recalculate) {
                        maxGpsTries++;
                        isCalcLocation = false;

                        new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONArray[0]);
                        return;
                    }


                    URL url = new URL(AppDelegate.geocodeUrl() + "key=YOUR_GOOGLE_API_KEY&latlng=" + lat + "," + lng);

                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
                    String data = "";
                    String inputLine;
                    // Lines are trimmed and joined without separators, then parsed as one JSON
                    // object.
                    while ((inputLine = in.readLine()) != null) {
                        data += inputLine.trim();
                    }
                    in.close();

                    try {
                        JSONObject json = new JSONObject(data);

                        if (json.has("results")) {
                            JSONArray res = json.getJSONArray("results");
                            // At least two results are required; the scan starts at result 1 and
                            // walks down to 0, stopping early once country, state and city are all
                            // known.
                            if (res.length() > 1) {
                                String cnty = null, state = null, city = null;
                                int idx = 1;
                                boolean localRecorded = false;
                                do {
                                    JSONObject addressObj = res.getJSONObject(idx);
                                    if (addressObj.has("address_components")) {
                                        JSONArray address_components = addressObj.getJSONArray("address_components");

                                        for (int i = 0, sizeI = address_components.length(); i < sizeI; i++) {
                                            JSONObject compObj = address_components.getJSONObject(i);
                                            if (compObj.has("types")) {
                                                JSONArray types = compObj.getJSONArray("types");

                                                // An establishment name is taken as the city even if
                                                // a locality was already seen, and only the first
                                                // establishment counts; localRecorded marks that.
                                                if (del.indexOfObj(types, "establishment") != -1) {//getting name of location

                                                    if (!localRecorded) {
                                                        city = compObj.getString("long_name");
                                                        localRecorded = true;
                                                    }
                                                } else if (del.indexOfObj(types, "administrative_area_level_1") != -1) {//2 get state?

                                                    // The first non-empty short state code wins.
                                                    if (state == null || state.equals(""))
                                                        state = compObj.getString("short_name");

                                                } else if (del.indexOfObj(types, "country") != -1) {//3 getting country

                                                    // The first country short code wins.
                                                    if (cnty == null)
                                                        cnty = compObj.getString("short_name");

                                                } else if (city == null && (del.indexOfObj(types, "locality")) != -1) {//0 name of city
                                                    // A locality fills the city only when nothing else
                                                    // has set it.
                                                    if (city == null)
                                                        city = compObj.getString("long_name");

                                                }

                                            }
                                            // Stops scanning this result's components once all
                                            // three are known and the city came from an
                                            // establishment; without an establishment the inner
                                            // loop runs through every component and the outer
                                            // condition decides whether to go on.
                                            if (localRecorded && cnty != null && state != null && city != null) break;
                                        }
                                    }
                                    // Moves from result 1 to result 0, so there are at most two
                                    // passes.
                                    idx--;
                                } while (idx > -1 && (cnty == null || state == null || city == null));
                                String displayLoc = "";
                                int amtSuccess = 0;
                                // Example: city Town, state ST and country CC build ", Town, ST,
                                // CC", and substring(2) drops the leading separator to give Town,
                                // ST, CC; an empty state is left out.
                                if (city != null) {
                                    amtSuccess++;
                                    displayLoc = ", " + city;
                                }
                                if (state != null && !state.equals("")) {
                                    amtSuccess++;
                                    displayLoc += ", " + state;
                                }
                                if (cnty != null) {
                                    amtSuccess++;
                                    displayLoc += ", " + cnty;
                                }


                                // Any one of the three parts is enough to count as found.
                                if (amtSuccess > 0) {
                                    String address = displayLoc.substring(2);
                                    setLoc(address);

                                    // Stored in myGps so onCreate shows it next time without a
                                    // lookup.
                                    ContentValues cv = new ContentValues();
                                    cv.put("myGps",address);
                                    new DBManager().update("tbl_info",cv,"");
                                    return;
                                }
                            }

                        }
                    } catch (JSONException e) {
                        Log.e("error", "discov - loc failed. recalc(2):" + e);
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Log.e("error", "discov - loc failed. recalc(3):" + e);
                    e.printStackTrace();
                }

                // Reached after a failed request or when nothing was found; the recursive call
                // spends another try, ends in N/A, or does nothing if the device is now offline.
                isCalcLocation = false;
                calcLocation();
            }

        }
    }
    /**
     * Writes the place text into the model at index 9/11 and, unless locType is 1, swaps the
     * spinner for the text; it is called from calcLocation's background thread, so the view
     * changes are posted with runOnUiThread.
     */
    void setLoc(final String address){
        try {
            all_discover.put(withForceDistance?11:9, address);
            if(all_discover.getInt(withForceDistance?10:8)!=1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // R.id.two and R.id.one are set in getView only while the GPS row shows
                        // its loader; if that row is not on screen nothing is found, and getView
                        // picks up the stored text when it redraws.
                        View spinner = findViewById(R.id.two);
                        if(spinner!=null) {
                            ViewParent parent = spinner.getParent();
                            if(parent!=null) {
                                ((LinearLayout) parent).removeView(spinner);
                            }
                        }
                        TextView locationVal = (TextView) findViewById(R.id.one);
                        if(locationVal!=null)
                            locationVal.setText(address);

                    }
                });
            }
        } catch (JSONException ex) {
            Log.e("error","discov - failed to convert json object:"+ex);
            ex.printStackTrace();
        }
    }

    /**
     * Fetches approximate coordinates from AppDelegate.ipApiUrl; on success it stores them in
     * coordinatesLoc and starts calcLocation again from the UI thread, on failure it starts
     * another copy of itself while maxLocTries allows.
     */
    public class getCoordinatesIp extends AsyncTask<JSONArray, Void, Void> {
        protected Void doInBackground(JSONArray... params) {

            try {
                // Post-decrement: starting from 2, the first run sees 2, the second sees 1 and a
                // third returns at once, so at most two lookups happen per activity.
                if(maxLocTries--<=0)
                    return null;
                boolean reFetch=true;

                URL url = null;//ip
                try {
                    url = new URL(AppDelegate.ipApiUrl() + "key=YOUR_IP_API_KEY");
                    // Only the first line of the reply is parsed, as one JSON object.
                    JSONObject fetchArray = new JSONObject(new BufferedReader(new InputStreamReader(url.openConnection().getInputStream())).readLine());
                    if(fetchArray.has("lat") && fetchArray.has("lon")) {
                        // Built as the text [lat,lon] so calcLocation can read indexes 0 and 1
                        // with getDouble.
                        coordinatesLoc = new JSONArray("["+fetchArray.getDouble("lat") + "," + fetchArray.getDouble("lon")+"]");
                        reFetch=false;
                        // Starting the AsyncTask is posted to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new background().execute("calcLocation");
                            }
                        });
                    }

                } catch (JSONException | IOException er) {

                    er.printStackTrace();
                    Log.e("error","discv er:"+er);
                }
                // Retry only after a failure, and only if the counter, already decremented above,
                // is still positive.
                if(reFetch && maxLocTries>0) {//IP failed
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each retry is a new task on the thread pool, started from the main
                            // thread.
                            new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONArray[0]);
                        }
                    });
                }
            }catch (Exception e){
                Log.e("error", "discov - failed to convert jsonarray in down gal imgs bgprocess");

                e.printStackTrace();
            }
            return null;
        }


    }

    /**
     * Each row is built from scratch in getView from all_discover at the row's position, and
     * convertView is not reused; getFakePosition chooses which layout the row gets.
     */
    private class MyListAdapter extends ArrayAdapter<Integer> {
        public MyListAdapter(ArrayList<Integer> amount) {
            super(Discovery.this, 0, amount);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Context ctx = context;
            DisplayMetrics size = getResources().getDisplayMetrics();
            float density = size.density;
            int screenW = size.widthPixels,screenH=size.heightPixels;


            LinearLayout.LayoutParams layout2P;
            // A 15dp start inset used by the titles and to size the segmented buttons and sliders.
            int xstart = (int) (15 * density);
            View view = null;
            int fake_position = getFakePosition(position);
            switch(fake_position){
                case 0://discover
                    LinearLayout layout = new LinearLayout(ctx);
                    view = layout;
                    layout.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout layout2 = new LinearLayout(ctx);
                    layout2.setBackgroundColor(0xb3ffffff);
                    layout2.setOrientation(LinearLayout.HORIZONTAL);

                    layout2P = new LinearLayout.LayoutParams(screenW, ListView.LayoutParams.WRAP_CONTENT);
                    TextView title = new TextView(ctx);
                    // Position 0 is the Discoverable switch; the only other position drawn with
                    // this layout is the smart flag at 7, which gets its own title and no top gap.
                    if(position==0) {
                        title.setText("Discoverable");
                        layout2P.topMargin=(int)(25 * density);
                    }else{
                        title.setText("Smart Search");
                    }

                    if(!isLTR){
                        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title.setTextColor(Color.BLACK);
                    title.measure(0,0);
                    // Measured unconstrained, so the row is the text height plus 4dp but never
                    // shorter than minRowH.
                    LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(screenW,Math.max(title.getMeasuredHeight()+(int)(4 * density),minRowH));

                    if(is17SDK){
                        titleP.setMarginStart(xstart);
                    }else {
                        titleP.leftMargin = xstart;
                    }
                    layout2.addView(title,titleP);


                    Switch swActive = new Switch(ctx);
                    try {
                        // getInt also reads the discoverable flag, which was stored as a string.
                        swActive.setChecked(all_discover.getInt(position)==1);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Any toggle counts as an edit.
                            updateNeeded = true;
                            try {
                                // Flips the stored value instead of copying isChecked: a stored 1
                                // becomes 0 and anything else becomes 1.
                                all_discover.put(position, (all_discover.getInt(position)==1)?0:1);
                            } catch (JSONException e) {
                                Log.e("error","discov - failed to get val:"+e);

                                e.printStackTrace();
                            }
                        }
                    });

                    LinearLayout.LayoutParams swActiveP = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.MATCH_PARENT);
                    if(is17SDK){
                        // The start margin pulls the screen-wide switch back by the title's full
                        // width plus inset, so it covers the same span as the title instead of
                        // starting past the screen edge, with END gravity on its content.
                        swActiveP.setMarginStart(swActiveP.leftMargin-screenW-xstart);
                        swActiveP.setMarginEnd((int)(2 * density));
                    }else {
                        swActiveP.leftMargin -= screenW + xstart;
                        swActiveP.rightMargin = (int) (2 * density);
                    }
                    swActive.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    layout2.addView(swActive, swActiveP);
                    layout.addView(layout2, layout2P);
                    break;
                case 1://discover note
                    TextView txt = new TextView(ctx);
                    try {
                        // Shows the text stored at this position: the discoverable note, or the
                        // smart-distance note.
                        txt.setText(all_discover.getString(position));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if(is17SDK){
                        txt.setPaddingRelative(xstart, (int)(4 * density), xstart,0);
                    }else {
                        txt.setPadding(xstart, (int)(4 * density), xstart,0);
                    }
                    if(!isLTR){
                        txt.setGravity(Gravity.RIGHT);
                    }
                    txt.setTextColor(Color.GRAY);
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    txt.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    view = txt;

                    break;
                case 2://who
                case 5://distance label
                case 7://location label
                    txt = new TextView(ctx);
                    try {
                        // Section labels come from the model too: WHO, PREFERRED DISTANCE and MY
                        // LOCATION.
                        txt.setText(all_discover.getString(position));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if(is17SDK){
                        txt.setPaddingRelative(xstart, (int)(25 * density), 0,0);
                    }else {
                        txt.setPadding(xstart, (int)(25 * density), 0, 0);
                    }
                    if(!isLTR){
                        txt.setGravity(Gravity.RIGHT);
                    }
                    txt.setTextColor(Color.GRAY);
                    // Three dp smaller than the body text, but never below 12.
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(dpSize-3,12));
                    txt.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    view = txt;

                    break;
                case 3://age
                    layout = new LinearLayout(ctx);
                    view = layout;
                    layout.setBackgroundColor(0xb3ffffff);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setPadding(0, (int) (4 * density), 0, 0);
                    layout2 = new LinearLayout(ctx);
                    layout2.setOrientation(LinearLayout.HORIZONTAL);

                    layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                    title = new TextView(ctx);

                    if(!isLTR){
                        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    title.setText("Age Range");
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title.setTextColor(Color.BLACK);
                    LinearLayout.LayoutParams txt1P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
                    if(is17SDK){
                        txt1P.setMarginStart(xstart);
                    }else {
                        txt1P.leftMargin = xstart;
                    }
                    layout2.addView(title,txt1P);
                    TextView title2 = new TextView(ctx);
                    title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title2.setTextColor(Color.BLACK);
                    title2.setTypeface(null, Typeface.BOLD);
                    txt1P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4);
                    if (is17SDK) {
                        txt1P.setMarginEnd((int) (2 * density));
                    } else {
                        txt1P.rightMargin = (int) (2 * density);
                    }
                    if(!isLTR){
                        title2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    }
                    layout2.addView(title2,txt1P);

                    RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(ctx);
                    seekBar.rangeSeekListener=new RangeSeekBar.RangeSeekListener() {
                        @Override
                        public void finishedEditing(double min, double max) {
                            updateNeeded = true;
                            JSONArray newA = new JSONArray();
                            newA.put((int)min);
                            newA.put((int)max);
                            try {
                                all_discover.put(position,newA);
                            } catch (JSONException e) {
                                Log.e("error","discov - failed to update date:"+e);
                                e.printStackTrace();
                            }
                        }
                    };
                    seekBar.txtToEdit=title2;
                    try {
                        JSONArray info = all_discover.getJSONArray(position);
                        int min = info.getInt(0);
                        int max = info.getInt(1);
                        int minDiff,maxAgeSlide;
                        // Limits by the user's age: under 31 the slider ends at 56 with a minimum
                        // gap of 4 years, 31 to 45 at 61 with 6, and 46 or older at 71 with 6.
                        if(myAge<31){
                            minDiff = 4;
                            maxAgeSlide = 56;//max age to edit
                        }else if(myAge<46){
                            minDiff = 6;
                            maxAgeSlide = 61;//max age to edit
                        }else{
                            minDiff = 6;
                            maxAgeSlide = 71;//max age to edit
                        }

                        // Clamps a stored range to the slider: with myAge 28, a stored 54-60 first
                        // gets max 56, and because 54+4 is not below 56 the minimum drops to 52,
                        // giving 52-56.
                        if(max>maxAgeSlide){
                            max=maxAgeSlide;
                            if(min+minDiff>=max){
                                min=max-minDiff;
                            }
                        }else if(max-min<minDiff){
                            if(min>18){
                                max=min+minDiff;
                            }else{
                                min=18;
                                max=min+minDiff;
                            }

                        }
                        // Over 45 the maximum also stays within 71 and the minimum at most 65.
                        if(myAge>=46){
                            max = Math.min(max,71);
                            min = Math.min(min,71-minDiff);
                        }
                        String maxStr;
                        // The top of the slider is shown with a plus: with maxAgeSlide 56 the
                        // label reads 55+.
                        if(max==maxAgeSlide){
                            maxStr=(max-1)+"+";
                        }else{
                            maxStr=String.valueOf(max);
                        }
                        seekBar.setRangeValues(18, maxAgeSlide);
                        // minimumDiff is a fraction of the slider span: 4 years over 18..56 is
                        // 4/38, about 0.105.
                        seekBar.minimumDiff=(double)minDiff/(maxAgeSlide-18);
                        title2.setText(min+"-"+maxStr);
                        // The clamped values are only shown; the model keeps the stored pair until
                        // finishedEditing replaces it.
                        seekBar.setSelectedMinValue(min);
                        seekBar.setSelectedMaxValue(max);
                    } catch (JSONException e) {
                        Log.e("error","discover error:"+e);
                        // If the stored pair cannot be read, the slider falls back to 18..56 with
                        // a 6-year gap.
                        seekBar.setRangeValues(18, 56);
                        seekBar.minimumDiff=(double)6/38;
                        e.printStackTrace();
                    }

                    seekBar.setTextAboveThumbsColorResource(android.R.color.holo_blue_bright);
                    layout.addView(layout2, layout2P);
                    layout2P = new LinearLayout.LayoutParams(screenW-xstart*2, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.addView(seekBar, layout2P);

                    break;
                // A three-part segmented choice; Straight, Gay and Bisexual store 0, 1 and 2 at
                // index 4.
                case 4: {//mygender
                    layout = new LinearLayout(ctx);
                    view = layout;
                    layout.setBackgroundColor(0xb3ffffff);
                    layout.setPadding(0, (int)(4 * density), 0, 0);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    title = new TextView(ctx);
                    if(!isLTR){
                        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    title.setText("My Orientation");
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title.setTextColor(Color.BLACK);
                    layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);

                    if(is17SDK){
                        layout2P.setMarginStart(xstart);
                    }else {
                        layout2P.leftMargin = xstart;
                    }
                    layout.addView(title,layout2P);
                    LinearLayout btnsLay = new LinearLayout(ctx);
                    btnsLay.setOrientation(LinearLayout.HORIZONTAL);
                    btnsLay.setGravity(Gravity.CENTER_HORIZONTAL);

                    ////////////

                    int maxWidth = (screenW-xstart*2);
                    // Each button gets a third and the last takes the remainder, so the three fill
                    // maxWidth exactly: 1000 px gives 333, 333 and 334.
                    int width = maxWidth/3;
                    float btnDpSize = Math.min(dpSize-3,20);
                    // Height is twice the text size capped at 40dp, scaled by density and 1.2;
                    // dpSize 16 at density 3 gives 32*3*1.2 = 115 px.
                    int segmentHeight = (int)(Math.min(2*dpSize,40)*density*1.2);
                    final GradientDrawable straightCss = new GradientDrawable();
                    straightCss.setColor(0);
                    // Corner radii are x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left, so this rounds the left end; biCss rounds the right end and
                    // gayCss stays square.
                    straightCss.setCornerRadii(new float[] { 5,5,0,0,0,0,5,5 });
                    straightCss.setStroke(2, 0xfffc6b60);

                    final GradientDrawable gayCss = new GradientDrawable();
                    gayCss.setColor(0);
                    gayCss.setStroke(2, 0xfffc6b60);

                    final GradientDrawable biCss = new GradientDrawable();
                    biCss.setColor(0);
                    biCss.setCornerRadii(new float[] {0,0,5,5,5,5,0,0});
                    biCss.setStroke(2, 0xfffc6b60);


                    final Button straight = new Button(ctx);
                    straight.setText("Straight");//Straight
                    straight.setTag(5);
                    straight.setLayoutParams(new LinearLayout.LayoutParams(width, segmentHeight));
                    straight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    final Button gay = new Button(ctx);
                    gay.setText("Gay");//Gay
                    gay.setTag(6);
                    gay.setLayoutParams(new LinearLayout.LayoutParams(width, segmentHeight));
                    gay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    final Button bi = new Button(ctx);
                    bi.setText("Bisexual");//Bisexual
                    bi.setTag(7);
                    bi.setLayoutParams(new LinearLayout.LayoutParams(maxWidth-(width*2), segmentHeight));
                    bi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    straight.setTextColor(0xfffc6b60);
                    gay.setTextColor(0xfffc6b60);
                    bi.setTextColor(0xfffc6b60);
                    btnsLay.addView(straight);
                    btnsLay.addView(gay);
                    btnsLay.addView(bi);

                    View.OnClickListener orientationClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tag = ((int) v.getTag());
                            // Tags 5, 6 and 7 mean not selected; the selected button gets 50, 60
                            // or 70, so tapping it again is ignored.
                            if(tag<10){

                                int prevVal=-1;
                                try {
                                    prevVal = all_discover.getInt(position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                switch(tag){
                                    case 5:
                                        // updateNeeded is raised only when the value actually
                                        // changes, so the initial performClick below does not mark
                                        // an edit.
                                        if(prevVal!=0){updateNeeded = true;}
                                        v.setTag(50);
                                        gay.setTag(6);
                                        bi.setTag(7);

                                        // The drawables are the buttons' own backgrounds, so
                                        // changing their color recolors the buttons.
                                        straightCss.setColor(0xfffc6b60);
                                        gayCss.setColor(0);
                                        biCss.setColor(0);

                                        straight.setTextColor(Color.WHITE);
                                        gay.setTextColor(0xfffc6b60);
                                        bi.setTextColor(0xfffc6b60);
                                        try {
                                            all_discover.put(position, 0);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 6:
                                        if(prevVal!=1){updateNeeded = true;}
                                        straight.setTag(5);
                                        v.setTag(60);
                                        bi.setTag(7);

                                        straightCss.setColor(0);
                                        gayCss.setColor(0xfffc6b60);
                                        biCss.setColor(0);

                                        straight.setTextColor(0xfffc6b60);
                                        gay.setTextColor(Color.WHITE);
                                        bi.setTextColor(0xfffc6b60);
                                        try {
                                            all_discover.put(position, 1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 7:
                                        if(prevVal!=2){updateNeeded = true;}
                                        straight.setTag(5);
                                        gay.setTag(6);
                                        v.setTag(70);

                                        straightCss.setColor(0);
                                        gayCss.setColor(0);
                                        biCss.setColor(0xfffc6b60);

                                        straight.setTextColor(0xfffc6b60);
                                        gay.setTextColor(0xfffc6b60);
                                        bi.setTextColor(Color.WHITE);
                                        try {
                                            all_discover.put(position, 2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        }
                    };
                    straight.setOnClickListener(orientationClick);
                    gay.setOnClickListener(orientationClick);
                    bi.setOnClickListener(orientationClick);

                    // setBackground exists from API 16; older devices use setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
                        straight.setBackgroundDrawable(straightCss);
                        gay.setBackgroundDrawable(gayCss);
                        bi.setBackgroundDrawable(biCss);
                    }else{
                        straight.setBackground(straightCss);
                        gay.setBackground(gayCss);
                        bi.setBackground(biCss);
                    }

                    try {
                        // Selects the stored choice through the click handler; a value outside
                        // 0..2 leaves all three buttons unselected.
                        switch(all_discover.getInt(position)){
                            case 0:
                                straight.performClick();
                                break;
                            case 1:
                                gay.performClick();
                                break;
                            case 2:
                                bi.performClick();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout2P.topMargin=(int)(2 * density);
                    layout2P.bottomMargin=(int)(5*density);
                    layout.addView(btnsLay, layout2P);
                    break;
                }

                // A single-thumb slider from 1 to 201 miles; stored distances above 201 are shown
                // as 201.
                case 6://distance
                    layout = new LinearLayout(ctx);
                    view = layout;
                    layout.setBackgroundColor(0xb3ffffff);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setPadding(0, (int) (4 * density), 0, 0);

                    layout2 = new LinearLayout(ctx);
                    layout2.setOrientation(LinearLayout.HORIZONTAL);

                    layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                    title = new TextView(ctx);
                    if(!isLTR){
                        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    title.setText("Distance");
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title.setTextColor(Color.BLACK);
                    txt1P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);

                    if(is17SDK){
                        txt1P.setMarginStart(xstart);
                    }else {
                        txt1P.leftMargin = xstart;
                    }
                    layout2.addView(title,txt1P);
                    title2 = new TextView(ctx);
                    int maxmiles = 201;
                    try {
                        int miles = Math.min(maxmiles,all_discover.getInt(position));
                        title2.setText(miles+" Miles");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                    title2.setTextColor(Color.BLACK);
                    title2.setTypeface(null, Typeface.BOLD);
                    txt1P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3);
                    if (is17SDK) {
                        txt1P.setMarginEnd((int) (2 * density));
                    } else {
                        txt1P.rightMargin = (int) (2 * density);
                    }
                    if(!isLTR){
                        title2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }else {
                        title2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    }
                    layout2.addView(title2,txt1P);


                    seekBar = new RangeSeekBar<>(ctx);
                    seekBar.minimumDiff=0;
                    seekBar.txtToEdit=title2;
                    seekBar.units=" Miles";
                    seekBar.withPlus=true;
                    seekBar.singleThumb=true;
                    seekBar.rangeSeekListener=new RangeSeekBar.RangeSeekListener() {
                        @Override
                        public void finishedEditing(double min, double max) {
                            updateNeeded = true;
                            try {
                                // Only the max thumb matters, and it is stored as whole miles at
                                // index 6.
                                all_discover.put(position, (int)max);
                            } catch (Exception e) {
                                Log.e("error","discov - date(single):"+e);
                                e.printStackTrace();
                            }

                            // Without the smart-distance option, every change shows a notice after
                            // a 200 ms delay; errors while showing it are ignored.
                            if(!withForceDistance) {

                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                new AlertDialog.Builder(Discovery.this)
                                                        .setTitle("Preferred Distance")
                                                        .setMessage("Due to our recent launch and limited amount of profiles, your preferred distance will be used as a priority but may be exceeded upon limited results.")
                                                        .setCancelable(false)
                                                        .setPositiveButton("Got it", null)
                                                        .create()
                                                        .show();
                                            } catch (Exception e) {


                                            }
                                        }
                                    }, 200);
                                } catch (Exception e) {


                                }
                            }
                        }
                    };
                    // The slider starts at 1, so 0 miles cannot be chosen.
                    seekBar.setRangeValues(1, maxmiles);
                    try {
                        seekBar.setSelectedMaxValue(Math.min(maxmiles,all_discover.getInt(position)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    seekBar.setTextAboveThumbsColorResource(android.R.color.holo_blue_bright);
                    layout.addView(layout2, layout2P);
                    layout2P = new LinearLayout.LayoutParams(screenW-xstart*2, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.addView(seekBar, layout2P);

                    break;

                // The same segmented pattern for locType: GPS, Location and Both store 0, 1 and 2
                // at index 8/10.
                case 8: {//method
                    LinearLayout btnsLay = new LinearLayout(ctx);
                    btnsLay.setOrientation(LinearLayout.HORIZONTAL);
                    btnsLay.setGravity(Gravity.CENTER_HORIZONTAL);
                    btnsLay.setBackgroundColor(0xb3ffffff);
                    btnsLay.setPadding(0,(int)(5*density),0,(int)(5*density));
                    btnsLay.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));

                    ////////////

                    int maxWidth = (screenW-xstart*2);
                    int width = maxWidth/3;
                    float btnDpSize = Math.min(dpSize-3,20);
                    int segmentHeight = (int)(Math.min(2*dpSize,40)*density*1.2);
                    final GradientDrawable gpsCss = new GradientDrawable();
                    gpsCss.setColor(0);
                    gpsCss.setCornerRadii(new float[] { 5,5,0,0,0,0,5,5 });
                    gpsCss.setStroke(2, 0xfffc6b60);

                    final GradientDrawable locationCss = new GradientDrawable();
                    locationCss.setColor(0);
                    locationCss.setStroke(2, 0xfffc6b60);

                    final GradientDrawable bothCss = new GradientDrawable();
                    bothCss.setColor(0);
                    bothCss.setCornerRadii(new float[] {0,0,5,5,5,5,0,0});
                    bothCss.setStroke(2, 0xfffc6b60);


                    final Button gps = new Button(ctx);
                    gps.setText("GPS");
                    gps.setTag(5);
                    gps.setLayoutParams(new LinearLayout.LayoutParams(width, segmentHeight));
                    gps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    final Button location = new Button(ctx);
                    location.setText("Location");
                    location.setTag(6);
                    location.setLayoutParams(new LinearLayout.LayoutParams(width, segmentHeight));
                    location.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    final Button both = new Button(ctx);
                    both.setText("Both");
                    both.setTag(7);
                    both.setLayoutParams(new LinearLayout.LayoutParams(maxWidth-(width*2), segmentHeight));
                    both.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);

                    gps.setTextColor(0xfffc6b60);
                    location.setTextColor(0xfffc6b60);
                    both.setTextColor(0xfffc6b60);
                    btnsLay.addView(gps);
                    btnsLay.addView(location);
                    btnsLay.addView(both);


                    View.OnClickListener methodClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tag = ((int) v.getTag());
                            if(tag<10){

                                int prevVal = -1;
                                try {
                                    prevVal = all_discover.getInt(position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                switch(tag){
                                    case 5://gps
                                        if(prevVal!=0){updateNeeded = true;}
                                        v.setTag(50);
                                        location.setTag(6);
                                        both.setTag(7);

                                        gpsCss.setColor(0xfffc6b60);
                                        locationCss.setColor(0);
                                        bothCss.setColor(0);

                                        gps.setTextColor(Color.WHITE);
                                        location.setTextColor(0xfffc6b60);
                                        both.setTextColor(0xfffc6b60);
                                        try {
                                            // GPS and Both need a place name; if none is stored
                                            // yet, a lookup starts.
                                            if(all_discover.getString(withForceDistance?11:9).equals(""))
                                                new background().execute("calcLocation");
                                            all_discover.put(position, 0);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 6://loc
                                        if(prevVal!=1){updateNeeded = true;}
                                        gps.setTag(5);
                                        v.setTag(60);
                                        both.setTag(7);

                                        gpsCss.setColor(0);
                                        locationCss.setColor(0xfffc6b60);
                                        bothCss.setColor(0);

                                        gps.setTextColor(0xfffc6b60);
                                        location.setTextColor(Color.WHITE);
                                        both.setTextColor(0xfffc6b60);
                                        try {
                                            all_discover.put(position, 1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 7://both
                                        if(prevVal!=2){updateNeeded = true;}
                                        gps.setTag(5);
                                        location.setTag(6);
                                        v.setTag(70);

                                        gpsCss.setColor(0);
                                        locationCss.setColor(0);
                                        bothCss.setColor(0xfffc6b60);

                                        gps.setTextColor(0xfffc6b60);
                                        location.setTextColor(0xfffc6b60);
                                        both.setTextColor(Color.WHITE);
                                        try {
                                            if(all_discover.getString(withForceDistance?11:9).equals(""))
                                                new background().execute("calcLocation");
                                            all_discover.put(position, 2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                                // Redraws the list because what the two location rows show depends
                                // on locType.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    gps.setOnClickListener(methodClick);
                    location.setOnClickListener(methodClick);
                    both.setOnClickListener(methodClick);

                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
                        gps.setBackgroundDrawable(gpsCss);
                        location.setBackgroundDrawable(locationCss);
                        both.setBackgroundDrawable(bothCss);
                    }else{
                        gps.setBackground(gpsCss);
                        location.setBackground(locationCss);
                        both.setBackground(bothCss);
                    }

                    // The initial performClick also runs the GPS/Both branch, so drawing this row
                    // with locType 0 or 2 and an empty place text starts a lookup.
                    try {
                        switch(all_discover.getInt(position)){
                            case 0:
                                gps.performClick();
                                break;
                            case 1:
                                location.performClick();
                                break;
                            case 2:
                                both.performClick();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    view = btnsLay;

                    break;
                }


                // Fake 9 is the first location row and 10 the second; the second is a real row
                // only when locType is 2, otherwise a spacer.
                case 9://loc
                case 10:
                    int locType = 0;
                    try {
                        locType = all_discover.getInt(withForceDistance?10:8);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if(fake_position!=10 || locType==2) {
                        layout = new LinearLayout(ctx);
                        view = layout;
                        layout.setLayoutParams(new ListView.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout2 = new LinearLayout(ctx);
                        layout2.setBackgroundColor(0xb3ffffff);
                        layout2.setOrientation(LinearLayout.HORIZONTAL);
                        layout2.setGravity(Gravity.CENTER_VERTICAL);
                        layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                        title = new TextView(ctx);

                        if(!isLTR){
                            title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        }else {
                            title.setGravity(Gravity.CENTER_VERTICAL);
                        }

                        // With locType 1, row 9 shows the entered location; otherwise row 9 is the
                        // GPS place and row 10, if drawn, the entered one.
                        if(fake_position==9 && locType!=1){
                            title.setText("GPS Location");
                        }else {
                            title.setText("Location to Use");
                        }
                        // Only the second location row adds a 25dp gap below it, which closes the
                        // list.
                        if (fake_position == 10)
                            layout2P.bottomMargin = (int) (25 * density);

                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                        title.setTextColor(Color.BLACK);
                        title.measure(0, 0);
                        // The title keeps its natural width and the value gets the rest of the
                        // screen after the start inset and both margins.
                        int titleW=title.getMeasuredWidth();
                        LinearLayout.LayoutParams titleP2 = new LinearLayout.LayoutParams(titleW, title.getMeasuredHeight());
                        if (is17SDK) {
                            titleP2.setMarginStart(xstart);
                        } else {
                            titleP2.leftMargin = xstart;
                        }
                        layout2.addView(title, titleP2);

                        title2 = new TextView(ctx);
                        title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                        title2.setTextColor(Color.BLACK);
                        title2.setTypeface(null, Typeface.BOLD);
                        int txtXStart = titleW+xstart;
                        int marginR = (int)(10*density), marginL=(int)(2*density);

                        boolean showLoader=false;
                        try {
                            // GPS row: empty text shows a spinner until setLoc fills it; the
                            // entered-location text, wherever it appears, gets R.id.three so
                            // onActivityResult can update it.
                            if(locType!=1) {
                                if(fake_position==9){
                                    String myGpsStr = all_discover.getString(position);
                                    if(myGpsStr.equals(""))
                                        showLoader=true;
                                    else
                                        title2.setText(myGpsStr);

                                }else{
                                    String myGpsStr = all_discover.getJSONArray(position).getString(0);
                                    if(myGpsStr.equals(""))
                                        myGpsStr="Click to Enter";
                                    title2.setText(myGpsStr);
                                    title2.setId(R.id.three);
                                }
                                // A single line for locType 0 and 2 texts; the locType 1 text may
                                // wrap, and its measured height then sets the row height.
                                title2.setMaxLines(1);
                            }else{
                                String titleTxt = all_discover.getJSONArray(withForceDistance?12:10).getString(0);
                                if(titleTxt.equals(""))
                                    titleTxt="Click to Enter";
                                title2.setText(titleTxt);
                                title2.setId(R.id.three);
                            }
                        } catch (Exception e) {
                            // Any read error shows N/A instead of leaving the row unfinished.
                            title2.setText("N/A");
                            e.printStackTrace();
                        }

                        // Measured with the available width as an upper bound to get its height;
                        // the row is still at least minRowH tall.
                        title2.measure( View.MeasureSpec.makeMeasureSpec (screenW-txtXStart-marginL-marginR, View.MeasureSpec.AT_MOST)
                                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        titleP2 = new LinearLayout.LayoutParams(screenW-txtXStart-marginL-marginR,Math.max(title2.getMeasuredHeight()+(int)(4 * density),minRowH));

                        if (is17SDK) {
                            titleP2.setMarginEnd(marginR);
                            titleP2.setMarginStart(marginL);
                        } else {
                            titleP2.rightMargin = marginR;
                            titleP2.leftMargin = marginL;
                        }
                        if(!isLTR){
                            title2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        }else {
                            title2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        }
                        layout2.addView(title2, titleP2);

                        if(showLoader){
                            // These ids are what setLoc looks up to remove the spinner and fill in
                            // the text.
                            title2.setId(R.id.one);
                            ProgressBar spinner = new ProgressBar(Discovery.this,null,android.R.attr.progressBarStyle);
                            spinner.setId(R.id.two);
                            spinner.measure(0,0);
                            titleP2 = new LinearLayout.LayoutParams(spinner.getMeasuredWidth(),minRowH-(int)(4 * density));
                            if (is17SDK) {
                                // A negative start margin of the spinner's own width pulls it back
                                // over the end of the value text.
                                titleP2.setMarginStart(titleP2.leftMargin - spinner.getMeasuredWidth());
                            } else {
                                titleP2.leftMargin = titleP2.leftMargin - spinner.getMeasuredWidth();
                            }
                            layout2.addView(spinner,titleP2);
                        }

                        layout.addView(layout2, layout2P);
                    }else{

                        txt = new TextView(ctx);
                        // A 1 px wide, 25dp tall spacer keeps the row count fixed when the second
                        // location row is not needed.
                        txt.setLayoutParams(new ListView.LayoutParams(1, (int)(25*density)));
                        view = txt;

                    }
                    break;
            }

            // view stays null only for a fake position outside 0..10, which getFakePosition never
            // produces for a model of 11 or 13 entries.
            return view;
        }
    }
    /**
     * Runs calcLocation off the main thread; any other command is ignored.
     */
    public class background extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if(params[0].equals("calcLocation")) {
                calcLocation();
            }
            return null;
        }
    }
    /**
     * Maps a list position to a layout kind. Without withForceDistance, positions are used as they
     * are. With it, 7 becomes 0 (switch), 8 becomes 1 (note), and 9..12 shift down by 2 to 7..10;
     * e.g. position 11 is drawn as the GPS row 9, while positions 0..6 never change.
     */
    int getFakePosition(int mypos){
        int position = mypos;
        if(mypos>6 && withForceDistance) {
            if(mypos>8){
                position-=2;
            }else if(mypos==7){
                position=0;
            }else{
                position=1;
            }
        }
        return position;
    }

    /**
     * Sends all settings once per batch of edits: updateNeeded is cleared first, so calls from
     * onBackPressed and the onPause that follows send only once.
     */
    void updatedIfNeeded(){
        if(updateNeeded) {
            updateNeeded = false;

            try {
                // The age pair is at index 3 in both layouts.
                JSONArray age = all_discover.getJSONArray(3);

                int locType = all_discover.getInt(withForceDistance?10:8);

                JSONArray arrayAdd;
                // Coordinates are sent only when an entered location is in use (locType 1 or 2);
                // GPS alone sends an empty array.
                if(locType!=0) {
                    try {
                        // Index 1 of the [text, coordinates] pair.
                        arrayAdd = all_discover.getJSONArray(withForceDistance?12:10).getJSONArray(1);
                    }catch(JSONException ex){
                        Log.e("error","discov - (6)failed to convert json:"+ex);
                        arrayAdd = new JSONArray();
                        ex.printStackTrace();

                    }
                }else{
                    arrayAdd = new JSONArray();
                }

                int smartDis=1;
                if(withForceDistance){
                    try {
                        // The smart flag exists in the model only with withForceDistance;
                        // otherwise 1 is sent.
                        smartDis = all_discover.getInt(7);
                    }catch(Exception e){}
                }

                // The message is built as text with single-quoted strings, which org.json accepts:
                // [[id from the info preferences], ['infoUpdate', {}, 'discovery', {visible, min,
                // max, seek, dis, smartDis, locType, loc_gps}]]. seek is the base plus the
                // orientation, e.g. 3 + 1 = 4, and the send result is not acted on.
                int sendResult=
                        ((AppDelegate) getApplication()).send(0, new JSONArray(
                        "[['" + getSharedPreferences("info", Context.MODE_PRIVATE).getString("i", "") + "'],['infoUpdate',{},'discovery',{"
                                + "'visible':'" + all_discover.get(0) + "','min':'" + age.get(0) + "','max':'" + age.get(1) + "','seek':'" + (mygender + all_discover.getInt(4))
                                + "','dis':'" + all_discover.get(6) + "','smartDis':'" + smartDis + "','locType':'" + locType + "','loc_gps':" + arrayAdd
                                + "}]]"),true);
                if (sendResult < 1)
                {
                }


                // Mirrors the same values locally (loc_gps is kept as LocUse by onActivityResult).
                new DBManager().execQuery("update tbl_info set discoverable=" + all_discover.get(0) + ",minAge=" + age.get(0) + ",maxAge=" + age.get(1)
                        + ",seek=" + (mygender + all_discover.getInt(4)) + ",distance=" + all_discover.get(6)
                        + ",'smartDis'='" + smartDis + "'" + ",locType=" + locType);

                // Receivers registered for trydateCallback with LocalBroadcastManager get action
                // resetAll after the save.
                Intent intent = new Intent("trydateCallback");
                intent.putExtra("action", "resetAll");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (JSONException e) {
                Log.e("error","discov - failed to convert json(7):"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves before finishing and returns RESULT_OK on the launching intent with an empty
     * fragReturn extra.
     */
    @Override
    public void onBackPressed() {
        updatedIfNeeded();



        Intent intent = getIntent();
        intent.putExtra("fragReturn","");
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, so it saves too.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        // activityStartEnd is told when this screen becomes active and, in onPause, when it stops
        // being active.
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true,this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers leaving the screen by any route; after onBackPressed the flag is
        // already cleared, so nothing is sent twice.
        updatedIfNeeded();
        ((AppDelegate) getApplication()).activityStartEnd(false,null);
    }
}
