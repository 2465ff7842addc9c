/*
 * Screen where the user writes or edits a short biography, used both as a step of sign-up and
 * later for normal editing. onCreate builds the layout in code, sizing a prompt, a text box and a
 * button from fractions of the screen. A text watcher keeps the box within 500 characters and 20
 * lines by restoring the text captured before each edit. updateBio checks the trimmed text,
 * adjusts the "hidden" and "status" values in the "info" preferences, writes the bio to the local
 * table and sends it through the application object. During sign-up it then plays a completion
 * animation and opens Description; otherwise it finishes with a result for the caller.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class Biography extends AppCompatActivity {
    /**
     * Bio loaded from tbl_info outside sign-up; onBackPressed compares the current text against
     * it, treating null as empty, to decide whether there is an unsaved change.
     */
    String updatedBio;
    /**
     * Snapshot of the text taken just before each edit, used to roll back an edit that breaks a
     * limit, then cleared to null.
     */
    String beforeChangeStrBio;
    /**
     * Read from the "fromSignUp" extra: 1 is the sign-up flow, 0 (the default) returns "page" and
     * "updated" extras, and any other value returns "fragReturn" instead.
     */
    int fromSignUp;
    /**
     * Passed to getRandomBgImg and replaced by its result before the background is set.
     */
    int lastBgImg=0;
    /**
     * Set in onCreate when a non-empty "bioRejectMsg" is stored outside sign-up; onResume shows
     * that message once and clears this flag.
     */
    boolean callRejectAlert = false;
    /**
     * setMarginStart needs API 17, so older devices fall back to leftMargin in each layout below.
     */
    boolean is17SDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biography);

        AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);
        lastBgImg = ((AppDelegate) getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(), null, lastBgImg, false);

        DisplayMetrics size = getResources().getDisplayMetrics();
        final int sWidth = size.widthPixels, sHeight = size.heightPixels;
        // Side margin is 2.2% of the width; on a 1080 px wide screen that is 23 px, leaving views
        // 1034 px wide.
        final int margin = (int) (sWidth * 0.022);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

        int currentY = (int) (sHeight * 0.08);
        int trydateBtnH = (int) (sHeight * 0.077);

        Intent intent = getIntent();
        fromSignUp = intent.getIntExtra("fromSignUp", 0);

        TextView information = new TextView(this);
        information.setText("Tell us something about yourself. This could increase the chance of finding your potential match.");
        information.setTextSize(TypedValue.COMPLEX_UNIT_DIP, del.getDpSize());
        // Measuring with an AT_MOST width and an unspecified height gives the wrapped height of
        // the prompt, which is then used as its fixed layout height.
        information.measure(View.MeasureSpec.makeMeasureSpec(sWidth - margin * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bioHeight = information.getMeasuredHeight();

        LinearLayout.LayoutParams infoP = new LinearLayout.LayoutParams(sWidth - margin * 2, bioHeight);
        infoP.topMargin = currentY;
        infoP.bottomMargin = (int) (sHeight * 0.027);
        if (is17SDK) infoP.setMarginStart(margin);
        else infoP.leftMargin = margin;
        information.setLayoutParams(infoP);
        layout.addView(information);

        // The compound assignment casts the double sum back to int, so currentY stays the running
        // top offset in whole pixels.
        currentY += bioHeight + (sHeight * 0.027);

        int txtHeight = (int) (sHeight * 0.3);
        boolean topMargin = true;
        // maxY is where the button must end: screen height minus the button, a 1.36% gap and
        // getTopHeight(0). With sHeight 1920 and a top height of 200, maxY is 1920 - 147 - 26.1 -
        // 200 = 1546.9.
        double maxY = sHeight - trydateBtnH - (sHeight * 0.0136) - del.getTopHeight(0);
        // If a 30% tall box would pass maxY it shrinks to fill the gap; below 8% of the height it
        // is held at that minimum and the button loses its top margin so it simply follows the
        // box.
        if (currentY + txtHeight > maxY) {
            int minH = (int) (sHeight * 0.08);
            txtHeight = (int) (maxY - currentY);
            if (txtHeight < minH) {
                txtHeight = minH;
                topMargin = false;
            }
        }

        GradientDrawable roundedCss = new GradientDrawable();
        roundedCss.setColor(0x66ffffff);
        // The corner radius is 5 raw pixels here, while the button's radius is scaled by density.
        roundedCss.setCornerRadius(5);
        roundedCss.setStroke((int) (1 * size.density), 0xff666666);

        final EditText bioTxt = new EditText(this);
        LinearLayout.LayoutParams bioTxtP = new LinearLayout.LayoutParams(sWidth - margin * 2, txtHeight);
        if (is17SDK) bioTxtP.setMarginStart(margin);
        else bioTxtP.leftMargin = margin;
        bioTxt.setLayoutParams(bioTxtP);
        int dp5 = (int) (5 * size.density);
        bioTxt.setPadding(dp5, dp5, dp5, dp5);
        bioTxt.setGravity(Gravity.TOP);
        bioTxt.setId(R.id.one);
        bioTxt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeChangeStrBio = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Counting newlines: more than 19 means more than 20 lines, so "a\nb" has one newline
            // and two lines.
            public void afterTextChanged(Editable str) {
                String err = null;
                String line = str.toString();
                if (line.length() > 500) err = "Biography should not exceed 500 characters.";
                else if (line.length() - line.replace("\n", "").length() > 19)
                    err = "Biography should not exceed 20 lines count.";

                if (err != null) {
                    new AlertDialog.Builder(Biography.this).setTitle("Alert")
                            .setMessage(err)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null)
                            .create().show();

                    // setText runs this watcher again on the restored text, which passes the
                    // checks; with no snapshot the over-limit text is left as it is.
                    if (beforeChangeStrBio != null) bioTxt.setText(beforeChangeStrBio);
                }
                beforeChangeStrBio = null;
            }
        });

        // Only outside sign-up does the screen show the Up arrow and preload the saved bio.
        if (fromSignUp != 1) {
            ActionBar act = getSupportActionBar();
            if (act != null) act.setDisplayHomeAsUpEnabled(true);

            Cursor c = new DBManager().select("select bio from tbl_info", null);
            // Only the first row is read, and the cursor is closed only when a row exists.
            if (c.getCount() > 0) {
                c.moveToFirst();
                updatedBio = c.getString(0);
                bioTxt.setText(updatedBio);
                c.close();
            }
        }
        layout.addView(bioTxt);

        GradientDrawable buttonCss = new GradientDrawable();
        buttonCss.setColor(0xfffc6b60);
        buttonCss.setCornerRadius(5 * size.density);

        final Button btn = new Button(this);
        // Clearing the state list animator removes the default press elevation on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) btn.setStateListAnimator(null);
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(sWidth - margin * 2, trydateBtnH);
        // The top margin equals the gap left under the box, so the button's bottom lands on maxY.
        if (topMargin) btnP.topMargin = (int) (maxY - currentY - txtHeight);
        if (is17SDK) btnP.setMarginStart(margin);
        else btnP.leftMargin = margin;
        btn.setLayoutParams(btnP);
        if (fromSignUp == 1) btn.setText("Start Using TryDate");
        else {
            btn.setText("Update");
            try {
                // getString throws ClassCastException if "bioRejectMsg" was stored as another
                // type; the catch then leaves the alert off.
                callRejectAlert = !getSharedPreferences("info", Context.MODE_PRIVATE).getString("bioRejectMsg", "").equals("");
            } catch (Exception e) {
                callRejectAlert = false;
            }
        }
        btn.setTextColor(0xffffffff);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, del.getDpSize());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBio(bioTxt, Biography.this, btn);
            }
        });
        layout.addView(btn);

        // setBackground needs API 16, so older devices use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            bioTxt.setBackgroundDrawable(roundedCss);
            //noinspection deprecation
            btn.setBackgroundDrawable(buttonCss);
        } else {
            bioTxt.setBackground(roundedCss);
            btn.setBackground(buttonCss);
        }
    }

    /**
     * Called with a button from the click handler, and with null from the Skip choice and from
     * onBackPressed; a null button skips the Skip prompt and the button disabling.
     */
    void updateBio(final EditText bioTxt, final Context ctx, Button btn) {
        final SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
        String bioVal = bioTxt.getText().toString().trim();
        int len = bioVal.length();
        // An empty trimmed bio is refused outside sign-up. In sign-up with a button, a prompt
        // offers Skip, which calls this again with null; without a button the empty bio is
        // accepted and the hidden flags are set.
        if (len < 1) {
            if (fromSignUp == 1 && len <= 0) {
                if (btn != null) {
                    new AlertDialog.Builder(ctx).setTitle("Note")
                            .setMessage("You haven’t written a biography, update it now to increase the attention you receive.")
                            .setCancelable(false)
                            .setPositiveButton("Write Biography", null)
                            .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    updateBio(bioTxt, Biography.this, null);
                                }
                            })
                            .create().show();
                    return;
                }
                // An already nonzero "hidden" becomes 12; a zero one becomes 2, and "amtBioAlert"
                // is set to 100. A non-empty bio removes "amtBioAlert" instead.
                if (prefs.getInt("hidden", 0) != 0) prefs.edit().putInt("hidden", 12).apply();
                else {
                    prefs.edit().putInt("hidden", 2).apply();
                    prefs.edit().putInt("amtBioAlert", 100).apply();
                }
            } else {
                new AlertDialog.Builder(ctx).setTitle("Alert")
                        .setMessage("Biography should have a minimum of 1 character.")
                        .setCancelable(false)
                        .setPositiveButton("OK", null)
                        .create().show();
                return;
            }
        } else prefs.edit().remove("amtBioAlert").apply();

        if (btn != null) {
            // The button stays disabled and dimmed from here on; in normal mode the activity
            // finishes, so it is never re-enabled.
            btn.setEnabled(false);
            btn.setAlpha(0.5f);

            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        String updateStatus = "";
        int isHidden = prefs.getInt("hidden", 0);
        // In sign-up, "hidden" 0 or 2 stores "status" 0 and sends an empty status; any other value
        // sends "-1". Outside sign-up, "hidden" 2 is removed and 12 becomes 1.
        if (fromSignUp == 1) {
            if (isHidden == 0 || isHidden == 2) prefs.edit().putInt("status", 0).apply();
            else updateStatus = "-1";
        } else {
            if (isHidden != 0) {
                if (isHidden == 2) prefs.edit().remove("hidden").apply();
                else if (isHidden == 12) prefs.edit().putInt("hidden", 1).apply();
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("bio", bioVal);
        // The local write comes before the network send, so it is kept even if the JSON below
        // fails to build.
        new DBManager().update("tbl_info", cv, "");

        try {
            // The message becomes [[i], ["infoUpdate", {}, "bio", bio, status]]. With i "abc", bio
            // "Hi" and status "" it is [["abc"],["infoUpdate",{},"bio","Hi",""]]. The bio goes in
            // through put, but i is pasted into the JSON text.
            JSONArray infoSend = new JSONArray("['infoUpdate',{},'bio']");
            infoSend.put(bioVal);
            infoSend.put(updateStatus);
            ((AppDelegate) getApplication()).send(0, new JSONArray("[['" + prefs.getString("i", "") + "']," + infoSend + "]"), true);
        } catch (JSONException e) {
            Log.e("error", "Biography - failed to convert json:" + e);
            e.printStackTrace();
        }

        if (fromSignUp == 1) {
            AppDelegate del = (AppDelegate) getApplication();

            LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
            // The overlay consumes every touch so the form cannot be used while the completion
            // animation runs.
            final RelativeLayout overlay = new RelativeLayout(this);
            overlay.setBackgroundColor(0x66ffffff);
            overlay.setGravity(Gravity.CENTER);
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            DisplayMetrics size = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams overlayP = new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels - del.getTopHeight(1) - (int) (8 * size.density));
            // A negative top margin equal to the layout's height pulls the overlay up over the
            // views already added above it.
            overlayP.topMargin -= layout.getHeight();
            overlay.setAlpha(0f);
            layout.addView(overlay, overlayP);

            int imgD = size.widthPixels / 2;
            final LinearLayout complete = new LinearLayout(this);
            complete.setOrientation(LinearLayout.VERTICAL);
            complete.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView check = new ImageView(this);
            check.setImageResource(R.drawable.yes_img_quest);
            check.setScaleType(ImageView.ScaleType.FIT_XY);
            complete.addView(check, new LinearLayout.LayoutParams(imgD, imgD));
            TextView textComplete = new TextView(this);
            textComplete.setText("Signup Completed.");
            textComplete.setTextColor(0xff3bab36);
            // Text size is 5% of the image side in dp; on a 1080 px wide screen imgD is 540,
            // giving 27.
            textComplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (imgD * 0.05));
            complete.addView(textComplete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout layComplete = new LinearLayout(this);
            layComplete.setGravity(Gravity.CENTER);
            layComplete.addView(complete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            overlay.addView(layComplete, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The overlay fades in over 200 ms while the panel grows from 1% to 130% in 500 ms,
            // then settles to 100% in 200 ms. Only after that is "fromSignUp" removed from
            // preferences, and 1.5 s later Description opens with request code 1.
            overlay.animate().setDuration(200).alpha(1f);
            complete.setScaleX(0.01f);
            complete.setScaleY(0.01f);
            complete.animate().setDuration(500).scaleX(1.3f).scaleY(1.3f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    complete.animate().setDuration(200).scaleX(1f).scaleY(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            prefs.edit().remove("fromSignUp").apply();
                            removeKeyboard();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(new Intent(Biography.this, Description.class), 1);
                                }
                            }, 1500);
                        }
                    });
                }
            });
        } else {
            removeKeyboard();
            Intent intent = getIntent();
            // The starting intent is reused as the result, so the caller gets its own extras back
            // plus these.
            if (fromSignUp == 0) {
                intent.putExtra("page", "bio");
                intent.putExtra("updated", bioVal);
            } else intent.putExtra("fragReturn", "");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * In sign-up, any RESULT_OK from a started activity finishes this screen with the sign-up
     * marker; other results leave it open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (fromSignUp == 1) {
            if (resultCode == RESULT_OK) {
                Intent resultIntent = getIntent();
                resultIntent.putExtra("fromBiographySignUp", "");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    void removeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sign-up or unchanged text leaves without saving; the compare uses untrimmed text. A changed
     * bio is saved through updateBio, which finishes on success but stays with an alert if the
     * text is empty.
     */
    public void onBackPressed() {
        EditText tv = (EditText) findViewById(R.id.one);

        if (fromSignUp == 1 || (updatedBio == null ? "" : updatedBio).equals(tv.getText().toString())) {
            removeKeyboard();
            Intent intent = getIntent();
            intent.putExtra("fromBiographySignUp", "");
            setResult(RESULT_OK, intent);
            finish();
        } else updateBio(tv, this, null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bio, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The info popup opens only while no view with id fourteen exists, so repeated taps do not
        // stack copies.
        if (id == android.R.id.home) onBackPressed();
        else if (id == R.id.i_icon && findViewById(R.id.fourteen) == null) {
            try {
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception ignore) {
            }

            AppDelegate del = (AppDelegate) getApplication();
            del.displayiPop("We urge you not to reveal any personal information identifying your name or contact details in you biography, if we discover that such information is provided we reserve the right to remove it without a notice.", null, (LinearLayout) findViewById(R.id.layout), R.id.fourteen, 8, false, null, true, R.drawable.ialert, 0, 1, null, 2, null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports the activity as started to the application object. A stored rejection message is
     * shown once and removed from preferences so it does not appear again.
     */
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);

        // Display reject message
        try {
            if (callRejectAlert) {
                SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
                String bioRejectMsg = prefs.getString("bioRejectMsg", "");
                if (!bioRejectMsg.equals("")) {
                    prefs.edit().remove("bioRejectMsg").apply();
                    callRejectAlert = false;

                    new AlertDialog.Builder(this).setTitle("Alert")
                            .setMessage(bioRejectMsg)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null)
                            .create().show();
                }
            }
        } catch (Exception e) {
            callRejectAlert = false;
        }
    }

    /**
     * Reports the activity as ended to the application object, pairing with onResume.
     */
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
