/*
 * An activity with three modes picked by the "pageType" intent extra: changing the account
 * password, changing the email, or searching a place by address. The first two modes load the
 * stored email and password from tbl_info and check the input in save. save then queues an update
 * packet through AppDelegate.send, writes the new value locally and returns it to the caller.
 * Search runs the geocode task off the main thread and fills two parallel lists, addresses for
 * display and coordinates, and tapping a row returns both at that index. isSearching allows one
 * lookup at a time.
 */
package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * pageType 0: change (or create) the password, result "newPass".
 * pageType 1: change the email, result "newEmail".
 * pageType 2: search an address, result "newAdd" with "coordinates" ([lng,lat] as a JSON string).
 */
public class Password extends AppCompatActivity {
    /**
     * 0 for password, 1 for email, 2 for address search; any other value gets the password page.
     */
    int pageType;
    /**
     * Empty when nothing is stored; an empty currPass means the account has no password yet.
     */
    String currEmail = "", currPass = "";
    /**
     * addresses and coordinates are filled together in onPostExecute, so one index refers to the
     * same place in both.
     */
    ArrayList<String> addresses = new ArrayList<>();
    ArrayList<String> coordinates = new ArrayList<>();
    ArrayAdapter<String> adapter;
    /**
     * True while a geocode task runs; search ignores taps until onPostExecute clears it.
     */
    boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);
        del.setBackgroundImg(getWindow(), null, del.getRandomBgImg(0), false);
        pageType = getIntent().getIntExtra("pageType", 0);

        if (pageType != 2) {
            // Only the first row is read, and an empty table leaves both values empty.
            Cursor c = new DBManager().select("select email,pass from tbl_info", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                currEmail = (c.getString(0) == null) ? "" : c.getString(0);
                currPass = (c.getString(1) == null) ? "" : c.getString(1);
            }
            c.close();
        }

        EditText one = (EditText) findViewById(R.id.one);
        EditText two = (EditText) findViewById(R.id.two);
        EditText three = (EditText) findViewById(R.id.three);
        Button send = (Button) findViewById(R.id.send);
        ListView list = (ListView) findViewById(R.id.listView);
        String title;
        // The same three fields, list and button serve every mode, and whatever a mode does not
        // use is hidden.
        switch (pageType) {
            case 1:
                title = "Email";
                one.setHint("New Email");
                one.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                if (currEmail.length() > 0) one.setText(currEmail);
                two.setVisibility(View.GONE);
                three.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                break;
            case 2:
                title = "Location";
                one.setHint("Enter an address or city");
                one.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                two.setVisibility(View.GONE);
                three.setVisibility(View.GONE);
                send.setText("Search");
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, addresses);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = getIntent();
                        intent.putExtra("newAdd", addresses.get(position));
                        intent.putExtra("coordinates", coordinates.get(position));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            // Covers pageType 0 and any unknown value.
            default:
                title = (currPass.length() > 0) ? "Password" : "Create Password";
                one.setHint("Current Password");
                two.setHint("New Password");
                three.setHint("Confirm New Password");
                one.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                two.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                three.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // an account made through Facebook has no password yet: nothing to confirm
                if (currPass.length() == 0) one.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                break;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageType == 2) search();
                else save();
            }
        });
    }

    void save() {
        // Field one holds the new email in mode 1 and the current password in the password mode.
        String one = ((TextView) findViewById(R.id.one)).getText().toString();
        ContentValues cv = new ContentValues();
        JSONArray infoSend;
        String extraName, newVal;
        try {
            if (pageType == 1) {
                // Trimmed before matching, so stray spaces around a typed email are accepted.
                newVal = one.trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(newVal).matches()) {
                    showAlert("Alert", "Please enter a valid email address.");
                    return;
                }
                // The same email apart from case closes the page without a result.
                if (newVal.equalsIgnoreCase(currEmail)) {
                    finish();
                    return;
                }
                // org.json accepts the single-quoted literal; after the put the array is
                // ['infoUpdate',{},'email',newVal].
                infoSend = new JSONArray("['infoUpdate',{},'email']");
                infoSend.put(newVal);
                cv.put("email", newVal);
                extraName = "newEmail";
            } else {
                newVal = ((TextView) findViewById(R.id.two)).getText().toString();
                String confirm = ((TextView) findViewById(R.id.three)).getText().toString();
                // The checks run in this order and stop at the first failure. With no stored
                // password, the current one is not checked.
                if (currPass.length() > 0 && !one.equals(currPass)) {
                    showAlert("Alert", "Your current password is incorrect.");
                    return;
                }
                // Example: 'abcde' fails here even when both new fields match.
                if (newVal.length() < 6) {
                    showAlert("Alert", "Password should be at least 6 characters.");
                    return;
                }
                if (!newVal.equals(confirm)) {
                    showAlert("Alert", "The new passwords do not match.");
                    return;
                }
                // An unchanged password closes the page without sending anything.
                if (newVal.equals(currPass)) {
                    finish();
                    return;
                }
                infoSend = new JSONArray("['infoUpdate',{},'password']");
                // The old password, empty when none exists, goes before the new one.
                infoSend.put(currPass);
                infoSend.put(newVal);
                cv.put("pass", newVal);
                extraName = "newPass";
            }
            JSONArray packet = new JSONArray();
            // The packet's first element is a one-item array holding the stored 'i' preference, or
            // an empty string when it is unset, giving [[i],[update...]].
            packet.put(new JSONArray().put(getSharedPreferences("info", Context.MODE_PRIVATE).getString("i", "")));
            packet.put(infoSend);
            // queued: if the socket is down now, AppDelegate sends it once it is back
            ((AppDelegate) getApplication()).send(0, packet, true);
        } catch (JSONException e) {
            Log.e("error", "Password - failed to convert json:" + e);
            e.printStackTrace();
            return;
        }
        // A null where clause updates every row of tbl_info.
        new DBManager().update("tbl_info", cv, null);
        // The launching intent is reused as the result, with the new value added under extraName.
        Intent intent = getIntent();
        intent.putExtra(extraName, newVal);
        setResult(RESULT_OK, intent);
        finish();
    }

    void search() {
        String address = ((TextView) findViewById(R.id.one)).getText().toString().trim();
        // Blank input, or a lookup already in progress, is ignored.
        if (address.length() == 0 || isSearching) return;
        isSearching = true;
        // The thread pool executor keeps this lookup from waiting behind other AsyncTasks on the
        // default serial executor.
        new geocode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * Asks the geocode service for the typed address. Returns [[formatted_address...],
     * [coordinates...]], or null when the lookup failed.
     */
    class geocode extends AsyncTask<String, Void, JSONArray[]> {
        @Override
        protected JSONArray[] doInBackground(String... params) {
            try {
                // The encoded address is appended straight after AppDelegate.geocodeUrl(), so that
                // base must already end with '?' or '&'. URLEncoder uses form encoding, turning
                // spaces into '+'.
                URL url = new URL(AppDelegate.geocodeUrl() + "address=" + URLEncoder.encode(params[0], "UTF-8"));
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream(), "UTF-8"));
                StringBuilder data = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) data.append(inputLine.trim());
                in.close();

                JSONArray names = new JSONArray(), coords = new JSONArray();
                JSONObject json = new JSONObject(data.toString());
                // A reply without 'results' yields two empty arrays, which ends in the no-location
                // alert.
                if (json.has("results")) {
                    JSONArray res = json.getJSONArray("results");
                    for (int i = 0; i < res.length(); i++) {
                        JSONObject place = res.getJSONObject(i);
                        // A result missing geometry, location or formatted_address throws, and the
                        // catch below turns the whole lookup into the network error.
                        JSONObject loc = place.getJSONObject("geometry").getJSONObject("location");
                        names.put(place.getString("formatted_address"));
                        // [lng,lat], the order the app sends coordinates to the server in (gps)
                        coords.put(new JSONArray().put(loc.getDouble("lng")).put(loc.getDouble("lat")).toString());
                    }
                }
                // names and coords grow together, so equal indexes match.
                return new JSONArray[]{names, coords};
            } catch (Exception e) {
                Log.e("error", "Password - geocode failed:" + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray[] result) {
            // Cleared before the finishing check so the flag never stays set.
            isSearching = false;
            // An activity that is closing gets no list update or dialog.
            if (isFinishing()) return;
            if (result == null) {
                showAlert("Error", "There was a problem communicating with server, please check your network connection and try again.");
                return;
            }
            // New results replace the old ones rather than adding to them.
            addresses.clear();
            coordinates.clear();
            for (int i = 0; i < result[0].length(); i++) {
                addresses.add(result[0].optString(i));
                coordinates.add(result[1].optString(i));
            }
            // adapter exists only in pageType 2, the only mode whose button calls search.
            adapter.notifyDataSetChanged();
            if (addresses.size() == 0) showAlert("Alert", "No location was found for this address.");
        }
    }

    void showAlert(String title, String msg) {
        // Not cancelable: only the Okay button closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton("Okay", null).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, so no result is set and the caller sees a cancel.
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
}
