/*
 * Lets the user change the text of one sent message and returns the edited message to the caller.
 * onCreate parses the "msgInfo" extra as a JSON array whose index 3 is the text and index 4 a send
 * time in seconds, then fills the text field. The confirm menu item checks the new text, the
 * socket connection and the time window. Only then does it write the text into index 3 and finish
 * with RESULT_OK. Back and the home arrow finish with RESULT_CANCELED.
 */
package com.jalvizo.trydate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class Edit extends AppCompatActivity {

    /**
     * Kept so an unchanged edit can be detected and treated as a cancel.
     */
    String originalTxt;
    JSONArray msgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((AppDelegate) getApplication()).restartAppInitialize(this);


        Intent intent = getIntent();
        try {
            msgInfo = new JSONArray(intent.getStringExtra("msgInfo"));
            originalTxt = msgInfo.getString(3);
            ((TextView) findViewById(R.id.editedTxt)).setText(originalTxt);
        } catch (JSONException e) {
            Log.e("error", "Edit - failed to get:"+e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The launching intent is returned unchanged with RESULT_CANCELED before the default back
        // handling runs.
        setResult(RESULT_CANCELED, getIntent());
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.edit_yes) {
            String newTxt = ((TextView) findViewById(R.id.editedTxt)).getText().toString();
            // Checks run in order: blank text, unchanged text, no socket connection, then the
            // send-time window; only a change that passes all of them is returned.
            if (newTxt.equals("")) {
                displayAlert("Alert", "Your message cannot be blank. To delete it, use the unsend option.");
            } else if (newTxt.equals(originalTxt)) {
                onBackPressed();
            } else if (((AppDelegate) getApplication()).isSocketConnected) {
                boolean allowSend = true;
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                // 1320 seconds before now: a message sent at t = 1000 is refused from t = 2320 on
                // (cutoff 1000 >= 1000) and accepted at t = 2319 (cutoff 999).
                int cutoffTime = currentTime - 1320;
                try {
                    if (cutoffTime >= msgInfo.getInt(4)) {
                        allowSend = false;
                        displayAlert("Alert", "You may only edit/unsend a message within 20 minutes from the time sent.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("error", "Edit - failed to get date:"+e);
                }
                if (allowSend) {
                    try {
                        msgInfo.put(3, newTxt);
                    } catch (JSONException e) {
                        Log.e("error", "Edit - failed to txt:"+e);
                        e.printStackTrace();
                    }
                    Intent intent = getIntent();
                    // The caller gets "page" set to "edit" and the updated array as a string in
                    // "msgInfo".
                    intent.putExtra("page", "edit");
                    intent.putExtra("msgInfo", msgInfo.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                displayAlert("Alert", "Please check your network connection before editing a message.");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-cancelable dialog whose Okay button only dismisses it.
     */
    void displayAlert(String title, String msg) {
        new AlertDialog.Builder(Edit.this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Okay", null)
                .create()
                .show();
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
