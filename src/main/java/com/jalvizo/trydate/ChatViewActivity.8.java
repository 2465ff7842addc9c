package com.jalvizo.trydate;
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    public static String convoId;
    ArrayAdapter<String> adapter;
    JSONArray dict;
    List<String> amount;
    String savedConvoId;
    String savedToId;
    Timer tempStopper;
    Context directMsgCtx;
    boolean directMsgCardView;

    // time update
    int endTimestamp;
    Menu savedMenu;
    Timer stopper;
    boolean needsStopper;

    // profile
    String aws_id;
    int permissionType;

    // camera/options
    int amtDisplay;
    int CAMERA_REQUEST;
    int myUserId;
    String mCurrentPhotoPath;
    String myUserNm;


    class BgData {
        String action;
        JSONArray jsonA;
    }

    void deleteAct(JSONArray msgInfo, int subAmt, int amtPos)
    {
        try {
            DBManager dbManager = new DBManager();
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);

            int id;
            if (msgInfo.getInt(0) != -1) {
                id = dbManager.update("", cv, "msg_id="+msgInfo.getInt(0));
            } else {
                id = dbManager.update("", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
            }

            try {
                // may throw error on files
                if (msgInfo.getString(3).equals("")) {
                    File file = new File(getFilesDir(), "chatImg/" + convoId + "/" + msgInfo.getString(2) + ".jpeg");
                    file.delete();
                }
            } catch (Exception e) {
            }

            if (id != -1) {
                amtDisplay--;
                deleteRowWithHeader(amtPos,subAmt);
                adapter.notifyDataSetChanged();
            } else {
                Log.e("error", "cv - failed to delete msg_id db");
            }
        } catch (Exception e) {
            Log.e("error", "cv del error:" + e);
            e.printStackTrace();
        }
    }

    void deleteRowWithHeader(int amtPos, int subAmt)
    {
        dict = ((AppDelegate) getApplication()).removeAtIdx(dict, amtPos - subAmt);
        amount.remove(amtPos);

        try {
            Integer.parseInt(amount.get(amtPos - 1));
        } catch (NumberFormatException e) {
            // header down, means we have to handle the following
            if (amount.size() > amtPos) {
                try {
                    Integer.parseInt(amount.get(amtPos));
                } catch (NumberFormatException e2) {
                    // 2 headers adjacent to each other, remove one of them
                    amount.remove(amtPos - 1);
                    int amtSize = amount.size();
                    for (int i = amtPos; i < amtSize; i++) {
                        try {
                            // we have to adjust to account for the missing row
                            int amtVal = Integer.parseInt(amount.get(i));
                            amount.set(i, String.valueOf(amtVal - 1));
                        } catch (NumberFormatException e3) {
                        }
                    }
                }
            } else {
                amount.remove(amtPos - 1);
            }
        }
    }

    //Camera
    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("error", "IOException");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                CAMERA_REQUEST = 1888;
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int amtPos = item.getItemId();
        if (amtPos < 0) {
            // negative ids are the option actions
            switch (amtPos) {
                case -8:
                    flagUser("spam", "Report as Spam");
                    break;
                case -7:
                    flagUser("abuse", "Report as Abuse");
                    break;
                case -6:
                    flagUser("block", "Block");
                    break;
                case -5:
                    flagUser("unmatch", "Unmatch");
                    break;
                case -2: {
                    // gallery
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        break;
                    }
                    openGallery();
                    break;
                }
                case -1: {
                    // camera
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                        break;
                    }
                    dispatchTakePictureIntent();
                    break;
                }
                default:
                    break;
            }
        } else {
            try {
                try {
                    // message actions, the item id is the row position
                    int subAmt = Integer.parseInt(amount.get(amtPos));
                    JSONArray msgInfo = dict.getJSONArray(amtPos - subAmt);
                    CharSequence seq = item.getTitle();
                    if (seq == "Copy") {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text", msgInfo.getString(3));
                        clipboard.setPrimaryClip(clip);
                    } else if (seq == "Delete") {
                        deleteAct(msgInfo, subAmt, amtPos);
                    } else if (seq == "Unsend") {
                        try {
                            int sent_date = msgInfo.getInt(4);
                            if (checkIfAllowedEditUnsend(sent_date, true)) {
                                DBManager dbManager = new DBManager();
                                ContentValues cv = new ContentValues();
                                cv.put("qType", 3);
                                cv.put("edited", 0);
                                cv.put("edit_date", 0);

                                int id;
                                if (msgInfo.getInt(0) != -1) {
                                    id = dbManager.update("", cv, "msg_id="+msgInfo.getInt(0));
                                } else {
                                    id = dbManager.update("", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
                                }

                                if (id != -1) {
                                    JSONArray api = new JSONArray("[['" + myUserId + "'],['unsend',{},'" + savedToId + "','" + savedConvoId + "','" + msgInfo.get(2) + "'," + sent_date + "]]");

                                    // update UI
                                    msgInfo.put(6, 3);
                                    dict.put(amtPos - subAmt, msgInfo);
                                    adapter.notifyDataSetChanged();

                                    // send api
                                    ((AppDelegate) getApplication()).send(0, api, true);
                                } else {
                                    Log.e("error", "cv - failed to unsend msg_id db");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error", "cv - failed to get:" + e);
                        }
                    } else if (seq == "Resend") {
                        DBManager dbManager = new DBManager();
                        ContentValues cv = new ContentValues();
                        cv.put("qType", 1);

                        int id;
                        if (msgInfo.getInt(0) != -1) {
                            id = dbManager.update("", cv, "msg_id="+msgInfo.getInt(0));
                        } else {
                            id = dbManager.update("", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
                        }

                        if (id != -1) {
                            msgInfo.put(6, 1);
                            msgInfo.put(7, 0);
                            msgInfo.put(8, 0);

                            // move the message to the bottom, adding a date header if needed
                            int amtSize = amount.size();
                            long unix = System.currentTimeMillis();
                            SimpleDateFormat sentDateFormat = new SimpleDateFormat("");
                            String currentDate = sentDateFormat.format(unix);
                            String lastAmtVal = amtSize != 0 ? amount.get(amtSize - 1) : "0";
                            String prevDate = amtDisplay != 0 ? sentDateFormat.format(dict.getJSONArray(amtDisplay - 1).getLong(4) * 1000L) : "";
                            if (!prevDate.equals(currentDate)) {
                                amount.add(formatDate(unix, sentDateFormat, 1));
                                lastAmtVal = String.valueOf(Integer.parseInt(lastAmtVal) + 1);
                            }
                            amount.add(lastAmtVal);
                            dict.put(msgInfo);
                            deleteRowWithHeader(amtPos, subAmt);
                            adapter.notifyDataSetChanged();
                            directMsgCardView = false;

                            // send again, text or image
                            String txt = msgInfo.getString(3);
                            if (!txt.equals("")) {
                                JSONArray uploadP = new JSONArray("[-2," + msgInfo.get(0) + "]");
                                uploadP.put(txt);
                                uploadP.put(msgInfo.get(2));
                                BgData bgData = new BgData();
                                bgData.action = "sendMsg";
                                bgData.jsonA = uploadP;
                                new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                            } else {
                                JSONArray uploadP = new JSONArray("[-3," + msgInfo.get(0) + ",'" + msgInfo.get(5) + "','" + msgInfo.get(2) + "']");
                                BgData bgData = new BgData();
                                bgData.action = "sendMsg";
                                bgData.jsonA = uploadP;
                                new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                            }
                        } else {
                            Log.e("error", "cv - failed to resend db");
                        }
                    } else if (seq == "Edit") {
                        boolean allowEdit;
                        try {
                            allowEdit = checkIfAllowedEditUnsend(msgInfo.getInt(4), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error", "cv - failed to date:" + e);
                            allowEdit = true;
                        }
                        if (allowEdit) {
                            Intent editScr = new Intent(this, Edit.class);
                            editScr.putExtra("msgInfo", msgInfo.toString());
                            startActivityForResult(editScr, 1);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            } catch (JSONException e) {
                Log.e("error", "chatview actionsheet(2) error:" + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    boolean checkIfAllowedEditUnsend(int sent_time, boolean withAlert)
    {
        // only allowed within 20 minutes of sending
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (currentTime - 1200 >= sent_time) {
            if (withAlert) {
                displayAlert("Alert", "You may only edit/unsend a message within 20 minutes from the time sent.", this);
            }
            return false;
        }
        return true;
    }

    void setRightView(final Menu menu, final boolean invalidate)
    {
        // setup rightView
        final int topSize = ((AppDelegate) getApplication()).getTopHeight(1);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int SIZE = (int) topSize - (int) (4 * metrics.density);

        // save the menu if it is not the hidden one
        if (permissionType != 2) {
            savedMenu = menu;
        }

        // if exists
        if (tempStopper != null) {
            removeTempStopper();
        }

        //get profile or blur image
        Bitmap b = BitmapFactory.decodeFile(getFilesDir() + (permissionType == 2 ? "/pImg/" : "/pBlur/") + aws_id + ".jpeg");
        //check if there is an image
        if (b == null) {
            //if no image get custom
            b = ((BitmapFactory.decodeResource(getResources(), R.drawable.no_image)));
        } else {
            //if there is an image
            //get dimentions
            int width = b.getWidth();
            int height = b.getHeight();
            //get the smaller dimention
            int minEdge = Math.min(width, height);
            //get the differnece needed to be cropped
            int shiftX = (width - minEdge) / 2;
            int shiftY = (height - minEdge) / 2;
            //crop the excess
            b = Bitmap.createBitmap(b, (int) shiftX, (int) shiftY, minEdge, minEdge);
        }

        // resize and round
        int imgSize = SIZE - (int) (5 * metrics.density);
        AppDelegate del = ((AppDelegate) getApplication());
        b = del.bmsize(b, imgSize, imgSize);
        b = del.getRoundedCornerBitmap(b, imgSize / 2);

        // Now Align the Layout to Right side/center
        final LinearLayout rel = new LinearLayout(this);
        rel.setGravity(Gravity.CENTER);
        rel.setLayoutParams(new LinearLayout.LayoutParams(SIZE, SIZE));

        // Set the image in image view
        final RecyclingImageView iv = new RecyclingImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(imgSize, imgSize));
        iv.setImageBitmap(b);

        // add to layout
        rel.addView(iv);

        // Image action
        final ChatViewActivity activity = this;
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (permissionType == 2) {
                    Intent profileScr = new Intent(activity, ProfileView.class);
                    profileScr.putExtra("userId", savedToId);
                    startActivityForResult(profileScr, 1);
                } else {
                    try {
                        RelativeLayout progressDisplay = (RelativeLayout) findViewById(R.id.progressLay);
                        if (progressDisplay != null) {
                            progressDisplay.performClick();
                        }
                    } catch(Exception e) {}
                }
            }
        });

        // run on UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem item = menu.findItem(R.id.iconImg);
                item.setActionView(rel);
                if (invalidate) {
                    invalidateOptionsMenu();
                }
            }
        });

        // remove the extra icon when there is no end time
        if (endTimestamp <= 0) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                menu.removeItem(R.id.iconExtra);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menu.removeItem(R.id.iconExtra);
                    }
                });
            }
        }
    }

    void resetStopper(TextView timeLeftlbl, int timeLeft)
    {
        if (timeLeft > 0) {
            // pause stopper
            if (stopper != null) {
                stopper.cancel();
                stopper = null;
            }

            // check if wait
            int dhs = (int) ((int) timeLeft / 86400);
            if (dhs < 1) {
                dhs = (int) ((int)timeLeft / 3600);
                if (dhs < 1) {
                    dhs = (int) ((int)timeLeft / 60);
                    if (dhs < 1) {
                        // seconds
                        timeLeftlbl.setText(timeLeft + "");
                        stopper = new Timer();
                        stopper.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                updateTime();
                            }
                        }, 1000, 1000);
                        needsStopper = false;
                    } else {
                        // minutes
                        // set buffer
                        needsStopper = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateTime();
                            }
                        }, ((int)(((int)timeLeft % 86400) % 3600) % 60) * 1000);

                        // set time
                        timeLeftlbl.setText(dhs + "");
                    }
                } else {
                    // hours
                    needsStopper = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTime();
                        }
                    }, ((int)((int)timeLeft % 86400) % 3600) * 1000);
                    timeLeftlbl.setText(dhs + "");
                }
            } else {
                // days
                needsStopper = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                }, ((int)(timeLeft % 86400)) * 1000);
                timeLeftlbl.setText(dhs + "");
            }
        } else {
            timeLeftlbl.setText("");
        }
    }

    void updateTime() {
        if (endTimestamp > 0 && savedMenu != null) {
            // get endTimestamp
            int idx;
            if (permissionType == 2 && endTimestamp > 0) {
                idx = R.id.iconExtra;
            } else {
                idx = R.id.iconImg;
            }
            TextView timeLeftlbl = (TextView) savedMenu.findItem(idx).getActionView().findViewById(R.id.six);
            String timeLeftStr = timeLeftlbl.getText().toString();
            String type = timeLeftStr.substring(timeLeftStr.length() - 1);
            int val = Integer.parseInt(timeLeftStr.substring(0, timeLeftStr.length() - 1));
            int time;

            // set UI
            val--;
            boolean decreaseType = false;
            if (val <= 0) {
               decreaseType = true;
            }
            switch (type)
            {
                case "s":
                    if (!decreaseType) {
                        time = 1000;
                        needsStopper = false;
                    } else {
                        if (stopper != null) {
                            stopper.cancel();
                            stopper = null;
                        }
                        setTxtOnMain(timeLeftlbl, "");
                        return;
                    }
                    break;
                case "m":
                    if (!decreaseType) {
                        time = 60000;
                    } else {
                        needsStopper = true;
                        type = "";
                        val = 60;
                        time = 1000;
                    }
                    break;
                case "h":
                    if (!decreaseType) {
                        time = (1000 * 60 * 60);
                        if (stopper != null) {
                            stopper.cancel();
                        }
                    } else {
                        needsStopper = true;
                        type = "";
                        val = 60;
                        time = 60000;
                    }
                    break;
                default:
                    if (stopper != null) {
                        stopper.cancel();
                    }
                    if (!decreaseType) {
                        time = (1000 * 60 * 60 * 24);
                    } else {
                        type = "";
                        val = 23;
                        time = (1000 * 60 * 60);
                    }
                    break;
            }
            setTxtOnMain(timeLeftlbl, val+type);

            // re add stopper
            if (needsStopper) {
                needsStopper = false;
                // stop stopper
                if (stopper != null) {
                    stopper.cancel();
                }

                if (stopper != null) {
                    stopper.cancel();
                    stopper = null;
                }

                stopper = new Timer();
                stopper.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                }, time, time);
            }
        }
    }

    void revealProfile(String validate)
    {
        //get user id
        DBManager x = new DBManager();
        Cursor users = x.select("select type from tbl_con where user_id=" + savedToId, null);
        if (users.getCount() > 0) {
            users.moveToFirst();

            // send api
            try {
                JSONArray api = new JSONArray("[['" + myUserId + "'],['revealProfile',{'callback':'chatviewCallback','action':-1}," + savedToId + ","+users.getInt(0)+"," + endTimestamp + ",'" + savedConvoId + "','" + validate + "'," + JSONObject.quote(myUserNm) + "]]");
                ((AppDelegate) getApplication()).send(0, api, validate.equals("0"));
            } catch (Exception e) {
                Log.e("error", "cv - failed to convert json:" + e);
                e.printStackTrace();
            }

            // close db
            users.close();

            if (validate.equals("0")) {
                endTimestamp = 0;
            }
        }
    }

    boolean isEmoji(String str) {
        try {
            Log.e("new", "str: " + str);
            String pattern_str = "";

            byte[] bytes = str.getBytes("UTF-8");
            String str2 = new String(bytes, "UTF-8");

            Pattern pattern = Pattern.compile(pattern_str);
            Matcher matcher = pattern.matcher(str2);
            List<String> allMatches = new ArrayList<String>();
            while (matcher.find()) {
                allMatches.add(matcher.group());
            }

            for (int i = 0; i < allMatches.size(); i++) {
                Log.e("new", "" + i + ":" + allMatches.get(i));
            }

            Pattern p = Pattern.compile(pattern_str, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(str2);
            boolean b = m.matches();
            if (b) {
                Log.e("new", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_view, menu);
        setRightView(menu, false);

        return true;
    }

    void finishActivitySinceError()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // clear the open conversation
        convoId = null;

        // close
        finish();

        // notify listeners
        Intent intent = new Intent("chatviewCallback");
        intent.putExtra("action", "receivedMsg");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (directMsgCtx == null) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
            }
        }
    }
}
