/*
 * Lets the user turn six notification and privacy options on or off and keeps them in step with
 * the local tbl_info row, the "note" preference and the server. onCreate reads the current values
 * through getValsTbl into vals and builds a twelve-row list in which each setting is a title row
 * carrying a Switch followed by a description row. Switch toggles change only vals and set
 * updateNeeded. updatedIfNeeded runs on back, up and pause and writes the changes out, and only
 * the back path also finishes the activity with a result.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends AppCompatActivity {
    /**
     * Holds the previous background choice, which is handed to getRandomBgImg and replaced by what
     * it returns.
     */
    int lastBgImg = 0;
    /**
     * setMarginStart and setMarginEnd need API 17, so rows built on older devices set left and
     * right margins instead.
     */
    boolean is17SDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Read once when the activity is constructed; when false, titles and descriptions are
     * right-aligned.
     */
    boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR; //check rtl or ltr mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        context = this;

        //restart app initialize the generic variables
        AppDelegate del = ((AppDelegate) getApplication());
        del.restartAppInitialize(this);

        //title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Notifications");
        }

        ////action bar
        ActionBar act = getSupportActionBar();
        if (act != null) {
            act.setDisplayHomeAsUpEnabled(true);
        }

        //background img
        lastBgImg = ((AppDelegate) getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(), null,
                lastBgImg, false);

        //get default size sp on 480 base and max 20 sp
        ArrayList<Integer> amount = new ArrayList<>();
        // For example, a getDpSize of 24 becomes 20, and a value of 16 is kept as is.
        dpSize = Math.min(del.getDpSize(), 20);

        // Only a switch listener sets this to true, and updatedIfNeeded clears it.
        updateNeeded = false; //any new changes

        // Index 2k is the title and 2k+1 the description of setting k, so this order must match
        // the column order in getValsTbl and in the update that updatedIfNeeded builds.
        titles = new JSONArray();
        titles.put("Allow direct message");
        titles.put("Allow users to send you direct messages without waiting for a match.");
        titles.put("Notify on new match");
        titles.put("Receive notifications when a new match is created.");
        titles.put("Notify on profile reveal");
        titles.put("Receive notifications when new profiles are revealed.");
        titles.put("Sound on notification");
        titles.put("Play a sound when notification is received.");
        titles.put("Send read receipts");
        titles.put("Send read receipts when viewing messages.");
        titles.put("Vibrate on notification");
        titles.put("Vibrate when a notification is received.");

        // vals holds one 0/1 int per setting (six in all), or stays empty when tbl_info has no
        // row.
        vals = getValsTbl(new DBManager());

        // The loop runs once per title (12 times for 12 titles), so the adapter reports 12 rows;
        // the stored 1s are never read, because getView works from position alone.
        int size = titles.length();
        while (--size != -1) {
            amount.add(1);
        }
        adapter = new MyListAdapter(amount);

        ListView list = (ListView) findViewById(R.id.listView);
        list.setDividerHeight(1);

        list.setAdapter(adapter);
        // Rows are built when the list lays out after onCreate returns, so this is already set by
        // the time getView uses it; for example, dpSize 20 at density 2 gives (28+20)*2 = 96 px.
        minRowH = (int) ((28 + dpSize) * getResources().getDisplayMetrics().density);
    }
    ArrayAdapter<Integer> adapter;
    //get switch value from sql
    JSONArray titles, vals;
    int minRowH;
    Context context;
    float dpSize;
    boolean updateNeeded;

    /**
     * Builds every row from scratch on each call, using only position to decide between a title
     * row with a switch and a description row.
     */
    private class MyListAdapter extends ArrayAdapter<Integer> {

        public MyListAdapter(ArrayList<Integer> amount) {
            super(Notification.this, 0, amount);

        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            Context ctx = context;
            DisplayMetrics size = getResources().getDisplayMetrics();
            float density = size.density;
            int screenW = size.widthPixels;
            int heightPixels = size.heightPixels;

            // A 15 dp inset used for the title margin and for the description padding.
            final int xstart = (int) (15 * density);
            View layout;
            // even rows hold a title with a switch, odd rows hold the description
            if (position % 2 == 0) {
                layout = new LinearLayout(ctx);

                layout.setLayoutParams(new ListView.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout subLay = new LinearLayout(ctx);
                subLay.setBackgroundColor(0xb3FFFFFF);
                subLay.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams subPrm = new LinearLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first title row gets the 25 dp gap above it.
                if (position == 0) {
                    subPrm.topMargin = (int) (25 * density);
                }

                TextView title = new TextView(ctx);
                if (!isLTR) title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else title.setGravity(Gravity.CENTER_VERTICAL);
                try {
                    title.setText(titles.getString(position));
                } catch (JSONException e) {
                    title.setText("N/A");
                    e.printStackTrace();
                }
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                title.setTextColor(Color.BLACK);
                // Measuring with unspecified specs gives the text's natural height, so the row
                // height is max(text height + 4 dp, minRowH).
                title.measure(0, 0);
                LinearLayout.LayoutParams txtPrm = new LinearLayout.LayoutParams(screenW,
                        Math.max(((int) (4 * density)) + title.getMeasuredHeight(), minRowH));
                if (is17SDK) {
                    txtPrm.setMarginStart(xstart);
                } else {
                    txtPrm.leftMargin = xstart;
                }
                subLay.addView(title, txtPrm);

                Switch swActive = new Switch(ctx);
                //get vals
                try {
                    // position/2 maps a title row to its setting: for example, position 4 ("Notify
                    // on profile reveal") reads vals index 2 (prof_note). If vals is empty, getInt
                    // throws and the switch stays off.
                    swActive.setChecked(vals.getInt(position / 2) == 1);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The listener is attached after setChecked, so setting the initial state does not
                // mark the screen as changed.
                swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateNeeded = true;

                        try {
                            // Flips the stored value of this setting (1 becomes 0, 0 becomes 1)
                            // instead of copying isChecked.
                            vals.put(position / 2, (vals.getInt(position / 2) == 1) ? 0 : 1);
                        } catch (JSONException e) {
                            Log.e("error", "note - failed to get value:" + e);
                            e.printStackTrace();

                        }
                    }
                });
                // The switch is as wide as the screen, and its start margin of -(screenW + xstart)
                // pulls it back over the title. For example, with screenW 1080 and xstart 45, the
                // title takes 45 + 1080 = 1125 px and the margin of -1125 starts the switch at 0.
                // END gravity then puts the control at the right edge.
                LinearLayout.LayoutParams switchPrm = new LinearLayout.LayoutParams(screenW, ViewGroup.LayoutParams.MATCH_PARENT);
                if (is17SDK) {
                    switchPrm.setMarginEnd((int) (2 * density));
                    switchPrm.setMarginStart(switchPrm.getMarginStart() - screenW - xstart);
                } else {
                    switchPrm.rightMargin = (int) (2 * density);
                    switchPrm.leftMargin -= screenW + xstart;
                }
                swActive.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                subLay.addView(swActive, switchPrm);
                ((LinearLayout) layout).addView(subLay, subPrm);
            } else {
                // Odd rows show the description in small grey text; if the lookup fails, the text
                // is left empty.
                TextView txt = new TextView(ctx);
                try {
                    txt.setText(titles.getString(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                txt.setPadding(xstart, (int) (4 * density), xstart, 0);
                txt.setTextColor(Color.GRAY);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                txt.setLayoutParams(new ListView.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (!isLTR) txt.setGravity(Gravity.RIGHT);
                layout = txt;
            }


            return layout;
        }
    }

    //table values
    JSONArray getValsTbl(DBManager dbManager) {
        // Only the first row of tbl_info is read, and its six columns come out in the same order
        // as the title pairs. An empty table returns an empty array.
        JSONArray values = new JSONArray();
        Cursor c = dbManager.select("select allow_direct,match_note,prof_note,note_sound,lread,vib_note from tbl_info", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            values.put(c.getInt(0));
            values.put(c.getInt(1));
            values.put(c.getInt(2));
            values.put(c.getInt(3));
            values.put(c.getInt(4));
            values.put(c.getInt(5));
        }
        // The cursor is closed whether or not a row was found.
        c.close();
        return values;
    }

    //update values if changes happen
    void updatedIfNeeded(boolean withBack) {
        // The flag is cleared before any writes, so the onPause that follows finish() does not
        // send the same update again.
        if (updateNeeded) {
            updateNeeded = false;
            //update values changes to sql
            DBManager dbManager = new DBManager();
            // Compares the stored values with vals in string form, so toggling a switch twice
            // gives equal strings and nothing is sent or written.
            JSONArray dbVals = getValsTbl(dbManager);
            if (!dbVals.toString().equals(vals.toString())) {
                //get app pref
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                String autoProf = "1";
                try {
                    // Falls back to "1" when the preference is missing or cannot be read as a
                    // string.
                    autoProf = prefs.getString("autoProf", "1");
                } catch (Exception e) {
                }

                try {
                    // The payload becomes ['infoUpdate',{},'note',{six settings plus
                    // auto_profile}] once newElm is appended.
                    JSONArray infoSend = new JSONArray("['infoUpdate',{},'note']");
                    String infoStr = "{'allow_direct':" + vals.get(0) + ",'match_note':" + vals.get(1) +
                            ",'prof_note':" + vals.get(2) + ",'note_sound':" + vals.get(3) +
                            ",'lread':" + vals.get(4) + ",'vib_note':" + vals.get(5) +
                            ",'auto_profile':'" + autoProf + "'}";
                    JSONObject newElm = new JSONObject(infoStr);
                    infoSend.put(newElm);

                    // The payload is wrapped as [[stored "i" value], payload] before it is passed
                    // to send.
                    int sendResult = ((AppDelegate) getApplication()).send(0, new JSONArray("[['" +
                            prefs.getString("i", "") + "']," + infoSend + "]"), true);
                    if (sendResult < 1) {
                        //no connection inform if can/cant send
                    }
                    // Stored in the order lread, note_sound, vib_note; for example, vals
                    // [1,1,0,1,0,1] gives "[0,1,1]".
                    prefs.edit().putString("note", "[" + vals.get(4) + "," + vals.get(3) + "," + vals.get(5) + "]"
                    ).apply();
                    // The update has no WHERE clause, so every row of tbl_info gets the new
                    // values.
                    dbManager.execQuery("update tbl_info set allow_direct=" + vals.get(0) +
                            ",match_note=" + vals.get(1) + ",prof_note=" + vals.get(2) + ",note_sound=" + vals.get(3)
                            + ",lread=" + vals.get(4) + ",vib_note=" + vals.get(5));
                } catch (JSONException e) {
                    Log.e("error", "note -failed to convert json:" + e);
                    e.printStackTrace();
                }
            }
        }
        // Returns RESULT_OK to the caller with an empty "fragReturn" extra and closes the screen.
        if (withBack) {
            Intent intent = getIntent();
            intent.putExtra("fragReturn", "");
            setResult(RESULT_OK, intent);
            finish();//end activity

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same save-and-finish path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so finishing happens only through updatedIfNeeded(true).
        updatedIfNeeded(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //inform app to end
        ((AppDelegate) getApplication()).activityStartEnd(true, this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves pending changes when the screen is left any other way, for example when the user
        // switches to another app.
        updatedIfNeeded(false);
        //inform app do not end
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
