/*
 * Checks the form on the device first and shows the first problem found in a non-cancelable alert,
 * sending nothing. Once the form passes, it builds one command packet and hands it to
 * AppDelegate.send without queuing. A successful hand-off puts the screen into a waiting state:
 * the button is disabled and a 20 second timeout is armed. Whichever comes first, the broadcast
 * reply or the timeout, ends the wait, and the reply cancels the timeout. saveAccount then
 * rewrites the local member row and prefs before the activity finishes.
 */
package com.jalvizo.trydate;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-up form (extra member -1, with seek 0..5 from SignUp) or sign-in form (member 1). The
 * request goes to the server with header ["0"]; the reply arrives on "accountCallback". On "ok"
 * the returned prefs and tbl_info row are stored and RESULT_OK goes back to SignUp.
 */
public class Account extends AppCompatActivity {
    // read and written by DatePickerFragment; year 0 means no date chosen yet, mon is 0-based
    int year, mon, day;
    /**
     * member is -1 for sign-up and anything else (default 1) for sign-in. seek comes from the
     * intent (default 0) and is sent as-is, and it also decides the gender value.
     */
    int member, seek;
    /**
     * Set by setWaiting; while true, submit returns at once, so a second tap cannot send a second
     * request.
     */
    boolean isWaiting = false;
    /**
     * Non-null only while a timeout is pending. The reply, the timeout itself and onDestroy each
     * clear it so the timeout can fire at most once.
     */
    Handler failedToConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        AppDelegate del = (AppDelegate) getApplication();
        // Runs before anything touches DBManager or the socket, so a screen restored into a fresh
        // process still has a database and a running socket thread to send through.
        del.restartAppInitialize(this);
        // 0 as the last id means no background needs to be avoided, so any bg drawable may be
        // picked.
        del.setBackgroundImg(getWindow(), null, del.getRandomBgImg(0), false);

        Intent intent = getIntent();
        member = intent.getIntExtra("member", 1);
        seek = intent.getIntExtra("seek", 0);
        // Resetting to 0 keeps the "no date chosen yet" rule true until the picker writes a date.
        year = mon = day = 0;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle((member == -1) ? "Create Account" : "Sign In");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button send = (Button) findViewById(R.id.send);
        if (member == -1) {
            // A single picker is reused for every tap. Its fragment manager is only set while it
            // is shown, which is what the check inside the listener relies on.
            final DatePickerFragment picker = new DatePickerFragment();
            // Gives the picker the activity whose year, mon and day fields it fills.
            picker.account = this;
            findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (picker.getFragmentManager() == null) {// show only one instance of the dialog
                        picker.show(getFragmentManager(), "datePicker");
                    }
                }
            });
            send.setText("Sign Up");
        } else {
            // sign in needs only email and password
            findViewById(R.id.one).setVisibility(View.GONE);
            findViewById(R.id.six).setVisibility(View.GONE);
            send.setText("Sign In");
        }
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Registered for the activity's whole life rather than only while resumed, so a reply that
        // arrives while a dialog covers the screen is still handled; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountCallback, new IntentFilter("accountCallback"));
    }

    /**
     * Sign-up checks run in this order: name present, name rules, date chosen, date parses, age of
     * at least 18. Both modes then check the email pattern, the 6 character minimum (sign-up only)
     * and a non-empty password.
     */
    void submit() {
        if (isWaiting) return;
        String email = ((TextView) findViewById(R.id.two)).getText().toString().trim();
        String pass = ((TextView) findViewById(R.id.three)).getText().toString();
        JSONObject info = new JSONObject();
        try {
            if (member == -1) {
                String name = ((TextView) findViewById(R.id.one)).getText().toString().trim();
                if (name.length() == 0) {
                    showAlert("Alert", "Please enter your first name.");
                    return;
                }
                if (!nameVerification(name)) return;
                if (year == 0) {
                    showAlert("Alert", "Please enter your date of birth.");
                    return;
                }
                long bday;
                try {
                    // mon is 0-based, so it is shifted by one; year y, mon 0, day 5 parses as
                    // "y-1-5", local midnight. Dividing by 1000 turns milliseconds into the
                    // seconds that bday is sent in.
                    bday = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + (mon + 1) + "-" + day).getTime() / 1000;
                } catch (ParseException e) {
                    Log.e("error", "Account - failed to convert bday:" + e);
                    showAlert("Alert", "Please enter your date of birth.");
                    return;
                }
                //about 18 years in seconds, as General checks it
                if (System.currentTimeMillis() / 1000 - bday < 568024668L) {
                    showAlert("Alert", "You must be at least 18 years old to use TryDate.");
                    return;
                }
                info.put("nm", name);
                info.put("bday", bday);
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showAlert("Alert", "Please enter a valid email address.");
                return;
            }
            // For sign-up this check also catches an empty password, so only sign-in ever reaches
            // the empty-password alert below.
            if (member == -1 && pass.length() < 6) {
                showAlert("Alert", "Password should be at least 6 characters.");
                return;
            }
            if (pass.length() == 0) {
                showAlert("Alert", "Please enter your password.");
                return;
            }
            info.put("email", email);
            info.put("pass", pass);
            if (member == -1) {
                info.put("seek", seek);
                // seek values 0, 1 and 2 give gender 0; 3, 4 and 5 give 1. For example, seek 4
                // sends gender 1.
                info.put("gender", (seek < 3) ? 0 : 1);//0 = male; 1 = female
            }

            // The packet shape is [["0"], [command, {"callback":"accountCallback"}, info]].
            // AppDelegate.dispatch turns the server's reply into a local broadcast whose action is
            // the callback name, which the receiver below listens for.
            JSONArray command = new JSONArray();
            command.put((member == -1) ? "signUp" : "signIn");
            command.put(new JSONObject().put("callback", "accountCallback"));
            command.put(info);
            JSONArray packet = new JSONArray();
            packet.put(new JSONArray().put("0"));
            packet.put(command);

            // send returns 1 once the line is handed to the writer thread and 0 when the socket is
            // down. Because queue is false, a 0 keeps nothing, so the user is told right away
            // instead of waiting.
            if (((AppDelegate) getApplication()).send(0, packet, false) >= 1) {
                setWaiting(true);
                // give up waiting for the server reply after 20 seconds
                failedToConnect = new Handler();
                failedToConnect.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        failedToConnect = null;
                        setWaiting(false);
                        showAlert("Error", "There was a problem communicating with server, please check your network connection and try again.");
                    }
                }, 20000);
            } else {
                showAlert("Error", "There was a problem communicating with server, please check your network connection and try again.");
            }
        } catch (JSONException e) {
            Log.e("error", "Account - failed to convert json:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Restores the button label that fits the mode, so the same method ends the wait for both
     * forms.
     */
    void setWaiting(boolean waiting) {
        isWaiting = waiting;
        Button send = (Button) findViewById(R.id.send);
        send.setEnabled(!waiting);
        send.setText(waiting ? "Please wait..." : ((member == -1) ? "Sign Up" : "Sign In"));
    }

    private BroadcastReceiver accountCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Cancelled before anything else, so a timeout cannot show an error after a reply has
            // been handled.
            if (failedToConnect != null) {
                failedToConnect.removeCallbacksAndMessages(null);
                failedToConnect = null;
            }
            setWaiting(false);
            String data = intent.getStringExtra("data");
            // Any action other than "ok" shows the server's data text as the message, or a generic
            // one when that text is empty.
            if (!"ok".equals(intent.getStringExtra("action"))) {
                showAlert("Alert", (data != null && data.length() > 0) ? data : "A problem occurred, please try again later.");
                return;
            }
            try {
                // AppDelegate.toIntent turns a JSON object in data into its string form, so
                // parsing it here gives back the object with its prefs and info members.
                JSONObject reply = new JSONObject(data);
                if (!saveAccount(reply.getJSONObject("prefs"), reply.getJSONObject("info"))) {
                    showAlert("Error", "A problem occurred while saving your information. Please try again later.");
                    return;
                }
            } catch (Exception e) {
                Log.e("error", "Account - failed to read server reply:" + e);
                e.printStackTrace();
                showAlert("Error", "A problem occurred while saving your information. Please try again later.");
                return;
            }
            // The original intent goes back with the result, so SignUp gets its member and seek
            // extras back.
            Account.this.setResult(RESULT_OK, getIntent());
            finish();
        }
    };

    /**
     * Replaces the single tbl_info row with the server's columns and stores the server's prefs in
     * "info" the way AppDelegate stores pushed prefs (strings, or int/boolean for the prefs the
     * app reads that way).
     */
    boolean saveAccount(JSONObject prefsObj, JSONObject infoObj) throws JSONException {
        DBManager db = new DBManager();
        AppDelegate del = (AppDelegate) getApplication();
        // the server keeps the plain picture order: the gallery keeps its grid form, and the
        // pictures themselves are fetched after (pref myP)
        String pOrder = infoObj.getString("all_imgs");
        // rearrange_all_imgs returns [nxtImg, grid]; only the grid goes into tbl_info. For
        // example, ["51_a.jpeg"] becomes ["51_a.jpeg","-1","add","-2","51_a.jpeg","-1"]. The plain
        // order in pOrder is kept for myP below.
        infoObj.put("all_imgs", del.rearrange_all_imgs(new JSONArray(pOrder)).getJSONArray(1).toString());
        ContentValues cv = new ContentValues();
        // Each server key becomes a tbl_info column. Integers and longs stay whole, other numbers
        // become doubles, booleans become 1 or 0, and nested JSON is stored as text. A key with no
        // matching column makes the insert return -1, and then false.
        Iterator<String> keys = infoObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = infoObj.get(key);
            if (val == JSONObject.NULL) cv.putNull(key);
            else if (val instanceof Integer) cv.put(key, (Integer) val);
            else if (val instanceof Long) cv.put(key, (Long) val);
            else if (val instanceof Number) cv.put(key, ((Number) val).doubleValue());
            else if (val instanceof Boolean) cv.put(key, ((Boolean) val) ? 1 : 0);
            else cv.put(key, val.toString());
        }
        // Emptying the table before the insert keeps tbl_info at exactly one row, the signed-in
        // member.
        db.delete("tbl_info", null);
        if (db.insert("tbl_info", cv) == -1) return false;

        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        AppDelegate.storePrefs(prefs, prefsObj);
        // Written after storePrefs, so this value wins over any myP the server's prefs contained.
        prefs.edit().putString("myP", pOrder).apply();
        // Starts the photo downloads for the myP just written, without waiting for the next
        // restartAppInitialize.
        del.getMyImgs();
        // a new account goes on with the sign-up steps: first photo (Profile), then questions; a
        // member signing in on this install goes straight to "start" (push token and question set)
        if (!prefsObj.has("fromSignUp")) prefs.edit().putString("fromSignUp", (member == -1) ? "Profile" : "start").apply();
        return true;
    }

    /**
     * Limits are at most 20 characters, only letters of any script, whitespace, apostrophes,
     * periods and hyphens, and at most one space. "Ana Maria" passes; "Ana de Maria" fails on the
     * second space, found by searching again from just after the first.
     */
    boolean nameVerification(String username) {
        boolean isOk = false;
        String err = null;
        if (username.length() > 20) {
            err = "First name should not exceed 20 characters.";
        } else {
            Pattern r = Pattern.compile("(?:^[\\p{L}\\s'.-]+$)", Pattern.CASE_INSENSITIVE);
            Matcher verify = r.matcher(username);
            if (!verify.matches()) err = "First name should contain only letters.";
            else {
                int pos = username.indexOf(" ");
                if (pos != -1 && username.indexOf(" ", pos + 1) != -1)
                    err = "First name should not contain more than one blank space.";
                else isOk = true;
            }
        }
        if (err != null) showAlert("Alert", err);
        return isOk;
    }

    void showAlert(String title, String msg) {
        // The dialog cannot be cancelled by tapping outside or pressing back; "Okay" only
        // dismisses it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton("Okay", null).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts as the back key, so it leaves this form without a result.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending timeout could try to show an alert on a destroyed activity.
        if (failedToConnect != null) {
            failedToConnect.removeCallbacksAndMessages(null);
            failedToConnect = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountCallback);
        super.onDestroy();
    }
}
