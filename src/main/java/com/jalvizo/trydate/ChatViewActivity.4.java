package com.jalvizo.trydate;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {

    //declare instance variables
    int myUserId;
    String myUserNm;
    public static String convoId;
    public static String toId;
    List<String> amount;
    JSONArray dict;
    ArrayAdapter<String> adapter;
    int amtDisplay;

    int endTimestamp;
    String savedConvoId;
    String savedToId;

    boolean directMsgCardView;
    Context directMsgCtx;
    AppDelegate directMsgDel;
    int loadingMsg;
    int sendingMsg;
    boolean allowSend;
    boolean decrease;
    int isLocked;
    int sentSound;
    int deleteSound;
    int editSound;
    int typeSound;
    SoundPool sp;
    Timer stopper;
    Timer tempStopper;
    ArrayList<JSONArray> qMsg;
    static JSONObject imgsBusyDownloading = new JSONObject();
    static JSONObject queuedImgsUploadPercent = new JSONObject();

    private BroadcastReceiver connected;
    private BroadcastReceiver updateImg;
    private BroadcastReceiver chatviewCallback;


    @Override
    protected void onDestroy() {
        //unregister the receivers
        if (qMsg.size() == 0) {LocalBroadcastManager.getInstance(this).unregisterReceiver(chatviewCallback);}
        // chatviewCallback stays registered while queued messages remain, so their callbacks can
        // still arrive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateImg);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connected);

        //set toId to null
        toId = null;

        //destroy the timers
        if (stopper != null) {
            stopper.cancel();
            stopper = null;
        }

        if (tempStopper != null) {
            tempStopper.cancel();
            tempStopper = null;
        }


        // sp may already be null or released; any failure here is ignored so super.onDestroy still
        // runs.
        try {
            sp.stop(sentSound);
            sp.stop(deleteSound);
            sp.stop(editSound);
            sp.stop(typeSound);
            sp.release();
            sp = null;
        } catch (Exception e) {}

        //destroy the view
        super.onDestroy();

    }

    void setConvoId(DBManager dbManager) {
        try {
            //check if first convo
            if ((dict.length() == 0 || !savedConvoId.equals(savedToId))) {
                return;
            }


            // Long.parseLong keeps the concatenated SQL numeric. A non-numeric id throws, and the
            // catch leaves the ids unchanged.
            Cursor c1 = dbManager.select("select convoId,timeLeft from tbl_con where user_id=" + Long.parseLong(savedToId), null);

            if (c1.getCount() > 0) {
                c1.moveToFirst();
                // The stored id is adopted only when timeLeft is under 100.
                if (c1.getInt(1) < 100) {
                    savedConvoId = c1.getString(0);
                    convoId = savedConvoId;
                }
            }
            c1.close();

        } catch (Exception e) {}
    }

    void setDecrease() {

        try {
            //determine if time should be decreased or not
            if (endTimestamp > 0) {
                // Time decreases only while the convo has not ended, and only when the latest
                // counted message came from the other user. With no messages it decreases; on any
                // error it does not.
                Cursor c3 = (new DBManager()).select("select fromUser from tbl_msg where qType in(4,-4,0,2) and withUser=" + Long.parseLong(savedToId) + " order by sent_date desc limit 1", null);
                if (c3.getCount() > 0) {
                    c3.moveToFirst();
                    // The query is limited to one row, so this sets decrease once.
                    do {
                        decrease = c3.getString(0).equals(savedToId);
                    } while (c3.moveToNext());
                    c3.close();
                } else {
                    decrease = true;
                }
            } else {
                decrease = false;
            }
        } catch (Exception e) {decrease = false;}
    }

    Handler dataSentTimer;
    void startSendTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears any earlier watchdog so only one 15 s timeout is pending. The Handler is
                // created on the UI thread so it posts to the main looper.
                if (dataSentTimer != null) {dataSentTimer.removeCallbacksAndMessages(null);}
                dataSentTimer = new Handler();
                dataSentTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppDelegate del;
                        if (!directMsgCardView) {
                            del = (AppDelegate) getApplication();
                        } else {
                            del = directMsgDel;
                        }

                        // No send confirmation within 15 s: restart the socket and retry the
                        // queued uploads.
                        del.endSocket();
                        del.startSocket();
                        uploadMsg(null);
                    }
                }, 15000);
            }
        });
    }

    public void uploadImg(TransferObserver uploadRequest, JSONArray sendParams,  String[] thumbRequestInfo, SharedPreferences prefs) {
        //get the file name of the upload request & listen for the upload
        String pathOfPic = uploadRequest.getAbsoluteFilePath();
        final String cleanDirName  = pathOfPic.substring(pathOfPic.lastIndexOf("/")+1, pathOfPic.length()-5);

        // Upload chain: the full image is uploaded first. On completion the thumbnail is uploaded
        // with thumbRequestInfo (key at 0, local path at 1). The recursive call passes null, so
        // the second completion sends the message over the socket.
        uploadRequest.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    if (thumbRequestInfo != null) {
                        //if it's a chat image/thumb upload the thumbnail
                        TransferObserver thumbRequest = (new TransferUtility(((AppDelegate) getApplication()).amazon, ChatViewActivity.this)).upload("trydate", thumbRequestInfo[0], new File(thumbRequestInfo[1]));
                        uploadImg(thumbRequest, sendParams, null, prefs);
                    } else {
                        try {
                            startSendTimer();

                            //send image msg / edit / blurOrDelete via socket
                            AppDelegate del = (AppDelegate) getApplication();

                            JSONArray newParams = sendParams.getJSONArray(2);
                            ArrayList<Object> returnA = makeSendParams(newParams, prefs, del);

                            // A result below 1 means the socket send failed. The watchdog is
                            // cancelled because uploadMsg is called directly instead.
                            if (del.send((int) returnA.get(1), (JSONArray) returnA.get(0), true) < 1) {

                                if (dataSentTimer != null) {dataSentTimer.removeCallbacksAndMessages(null);}

                                //error sending through socket
                                uploadMsg(new JSONArray());
                            }
                        } catch (JSONException e) {Log.e("error", "cv failed to send in upload e:" + e);  e.printStackTrace();}
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

            @Override
            public void onError(int id, Exception e) {
                //upload failed, queue upload it when connected
                Log.e("error", "cv failed to upload image aw");

                DBManager dbManager = new DBManager();
                AppDelegate del = (AppDelegate) getApplication();

                // If the full image failed, sendParams is queued whole; if the thumbnail failed,
                // element 0 is removed first. Single quotes are doubled to keep the SQL string
                // literal intact.
                if (thumbRequestInfo != null) {
                    dbManager.execQuery("insert into tbl_que values(null,1,'" + sendParams.toString().replace("'", "''") + "')");
                } else {
                    dbManager.execQuery("insert into tbl_que values(null,1,'" + del.removeAtIdx(sendParams, 0).toString().replace("'", "''") + "')");
                }
            }
        });
    }

    /**
     * Appends a lvlUpdate sub-array to params when a level is pending, and returns [params, type].
     * type is -2 when the level update is attached, otherwise 0; calculateMyLvl returning -1 means
     * nothing to send.
     */
    ArrayList<Object> makeSendParams(JSONArray params, SharedPreferences prefs, AppDelegate del) {
        int type = 0;

        // Any non-null value, including the empty string stored once sentAmt passes 9, requests a
        // level recalculation.
        if (prefs.getString("lvlUpdate", null) != null) {
            //check if one has been created - if one has, then create an updateLvl sub-array
            int newLvl = del.calculateMyLvl();

            if (newLvl != -1) {
                //changeType so that response will be accurate and insert lvl update object into params
                type = -2;
                JSONArray lvlA = new JSONArray();
                lvlA.put("lvlUpdate");
                lvlA.put("lvlUpdateCallback");
                lvlA.put(newLvl);

                params.put(lvlA);
            }
        }

        //combine returned values
        ArrayList<Object> returnA = new ArrayList<>();
        returnA.add(params);
        returnA.add(type);

        return returnA;
    }

    public void sendMsg(boolean type, JSONObject imgsToUpload, String[] imgOrder, Context ctxDirect, AppDelegate delDirect) { //if type is true then image comes here
        //only send if the convo has not ended and is not locked
        if ((endTimestamp > 0 || isLocked != -1) && isLocked <= 0) {
            // sendingMsg is 0 when idle, 1 while sending and 2 when a send was requested during a
            // load or send.
            if (sendingMsg != 1) {
                sendingMsg = 2;
            }

            if (loadingMsg == 0 && sendingMsg != 1) { //only if the chat is not loading more message and is not sending a message
                sendingMsg = 1;

                try {
                    //check if this is the first msg of a match
                    checkIsFirstMsgMatch();

                    //turn off allowSend while sending msg
                    allowSend = false;

                    int amtSize = amount.size();
                    long unix = System.currentTimeMillis();
                    SimpleDateFormat sentDateFormat = new SimpleDateFormat("MMddyyyy");
                    String currentDate = sentDateFormat.format(unix);
                    String lastAmtVal;

                    if (amtSize != 0) {
                        lastAmtVal = amount.get(amtSize - 1);
                    } else {
                        lastAmtVal = "0";
                    }

                    //make sure the amount valued changes when need to
                    String prevDate;
                    // Compares the day of the last displayed message (seconds at index 4, times
                    // 1000) with today. With nothing displayed, prevDate is empty, so a date
                    // header is always added.
                    if (amtDisplay != 0) {
                        prevDate = sentDateFormat.format(dict.getJSONArray(amtDisplay - 1).getLong(4) * 1000);
                    } else {
                        prevDate = "";
                    }


                    if (!prevDate.equals(currentDate)) {
                        //date is not the same as previous entry - need to display current date
                        amount.add(formatDate(unix,sentDateFormat,1));
                        // The new header raises the count of headers that precede later entries by
                        // one.
                        lastAmtVal = String.valueOf(Integer.parseInt(lastAmtVal) + 1);
                    }


                    DBManager dbManager = new DBManager();

                    SharedPreferences prefs;
                    if (ctxDirect == null) {
                        prefs = getSharedPreferences("info", MODE_PRIVATE);
                    } else {
                        prefs = ctxDirect.getSharedPreferences("info", MODE_PRIVATE);
                    }

                    String mDevId = prefs.getString("devId", "");
                    String i = prefs.getString("i", "");
                    // Message ids have the form i_devId_msgId. The row is inserted with a
                    // temporary originalId and then updated once its msg_id is known.
                    String mongoMsgIdStart = i + "_" + mDevId + "_";

                    //initializing local var
                    EditText msg;

                    if (!type) {
                        String mtext;

                        if (imgsToUpload == null) {
                            //sent from this view
                            msg = (EditText) findViewById(R.id.msgText);
                            directMsgCardView = false;

                            //get the text from the send text box
                            mtext = msg.getText().toString();

                            //make sure toId and convoId are Correct
                            setDecrease();
                            setConvoId(dbManager);
                        } else {
                            //sent directly from another view
                            msg = null;
                            directMsgCardView = true;
                            directMsgCtx = ctxDirect;
                            directMsgDel = delDirect;
                            mtext = imgsToUpload.getJSONArray("infoArr").getString(1);

                            //set the savedToId, savedConvoId, and toId as the one that came with the direct msg
                            savedToId = imgsToUpload.getJSONArray("infoArr").getString(0);
                            toId = savedToId;
                            // The convo id is the user id until a real one is stored; setConvoId
                            // depends on this equality.
                            convoId = savedToId;
                            savedConvoId = savedToId;
                            decrease = true; //always make time decrease if it is a first time message

                            //initialize the variables for the user
                            myUserId = Integer.parseInt(i);

                            Cursor c4 = dbManager.select("select nm from tbl_info",null);
                            c4.moveToFirst();
                            myUserNm = c4.getString(0);
                            c4.close();

                            //register the listener so that you can get the key that's message was sent
                            LocalBroadcastManager.getInstance(this).registerReceiver(chatviewCallback, new IntentFilter("chatviewCallback"));
                        }

                        //if the message is empty, don't want to send this msg
                        if (mtext.equals("")) {
                            if (!directMsgCardView) {
                                if (msg != null) {
                                    endSend(msg);
                                }
                            }

                            return;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("fromUser", myUserId);
                        cv.put("msg", mtext);
                        cv.put("sent_date", unix / 1000);
                        cv.put("WH_ratio", 0);
                        cv.put("withUser", savedToId);
                        cv.put("qType", 1);
                        cv.put("originalId", unix + "_" + mDevId);
                        cv.put("imSender", 1);
                        cv.put("edited", 0);
                        cv.put("deleted", 0);
                        cv.put("edit_date", 0);

                        int msgId = dbManager.insert("tbl_msg", cv);
                        if (msgId == -1) {
                            //should never happen
                            Log.e("error", "failed to insert msg int cv");
                            endSend(msg);
                        }

                        //get the msg_id of the inserted object / dummy temporary imgId
                        String originalMongoId = mongoMsgIdStart + msgId;

                        dbManager.execQuery("update tbl_msg set originalId='" + originalMongoId + "' where msg_id=" + msgId);

                        //update the dict to have the new object
                        JSONArray obj = new JSONArray("[" + msgId + "," + myUserId + ",'" + originalMongoId + "']");
                        obj.put(mtext);
                        obj.put(unix / 1000); //sent time
                        obj.put("0.0"); //WH_ratio
                        obj.put(1);
                        obj.put(0);
                        obj.put(0); //deleted
                        dict.put(obj);

                        amount.add(lastAmtVal);

                        // Only messages sent from this view count as displayed.
                        if (!directMsgCardView) {
                            amtDisplay++;
                        }

                        int newAmt = prefs.getInt("sentAmt", 0) + 1;
                        prefs.edit().putInt("sentAmt", newAmt).apply(); //increment sent amount
                        // More than 9 sent messages flags a level update for the next send.
                        if (newAmt > 9) {prefs.edit().putString("lvlUpdate", "").apply();}

                        // Upload params for text: [0, msg_id, text, originalId]. Images use a
                        // leading 1.
                        JSONArray uploadP = new JSONArray("[0," + msgId + "]");
                        uploadP.put(mtext);
                        uploadP.put(originalMongoId); //0mongoId
                        BgData bgData = new BgData();
                        bgData.action = "sendMsg";
                        bgData.jsonA = uploadP;
                        new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                    } else {
                        //determine if the time can be decreased
                        setDecrease();

                        //make sure toId and convoId are Correct
                        setConvoId(dbManager);

                        //get editText here
                        msg = (EditText) findViewById(R.id.msgText);
                        directMsgCardView = false;

                        File home = getFilesDir();
                        File directChat = new File(home, "chatImg/" + savedConvoId);
                        File directThumb = new File(home, "chatThumb/" + savedConvoId);

                        if (!directChat.exists()) {directChat.mkdirs();}
                        if (!directThumb.exists()) {directThumb.mkdirs();}

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel instead of 4, halving bitmap memory.
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;

                        if (imgOrder == null) {endSend(msg); return;}

                        AppDelegate del = (AppDelegate) getApplication();

                        //handle the imgs that were originally sent as an image
                        for (String imgName : imgOrder) {
                            // All images in one send share the same date, so they get the same
                            // header count.
                            amount.add(lastAmtVal);
                            JSONArray imgInfo = new JSONArray(imgsToUpload.getString(imgName));

                            String imgGalleryPath = imgInfo.getString(0);
                            double wh_ratio = imgInfo.getDouble(1);

                            ContentValues cv = new ContentValues();
                            cv.put("fromUser", myUserId);
                            cv.put("msg", "");
                            cv.put("sent_date", unix / 1000);
                            cv.put("WH_ratio", wh_ratio);
                            cv.put("withUser", savedToId);
                            cv.put("qType", 1);
                            cv.put("originalId", unix + "_" + mDevId);
                            cv.put("imSender", 1);
                            cv.put("edited", 0);
                            cv.put("deleted", 0);
                            cv.put("edit_date", 0);

                            int msgId = (new DBManager()).insert("tbl_msg", cv);
                            if (msgId == -1) {
                                //should never happen
                                Log.e("error", "failed to insert msg cv");
                                endSend(msg);
                            }

                            //get the msg_id of the inserted object / dummy temporary imgId
                            String originalMongoId = mongoMsgIdStart + msgId;

                            dbManager.execQuery("update tbl_msg set originalId='" + originalMongoId + "' where msg_id=" + msgId);

                            // Static maps, shared across instances, tracking each pending image by
                            // its originalId.
                            queuedImgsUploadPercent.put(originalMongoId, 0);
                            imgsBusyDownloading.put(originalMongoId, imgGalleryPath);

                            String imgToChat = directChat.getAbsolutePath() + "/" + originalMongoId + ".jpeg";
                            String imgToThumb = directThumb.getAbsolutePath() + "/" + originalMongoId + ".jpeg";

                            BgInfo i2 = new BgInfo();
                            i2.options = options;
                            // Taken before dict.put below, so idx equals the index of the entry
                            // appended for this image.
                            i2.idx = dict.length();
                            i2.img_id = originalMongoId;
                            i2.checkFlipped = true;
                            i2.imgGalleryPath = imgGalleryPath;
                            i2.dirPath = imgToChat;
                            i2.thumbPath = imgToThumb;
                            i2.del = del;

                            BgData bgData = new BgData();
                            bgData.action = "sendMsg";
                            // Upload params for images: [1, msg_id, ratio, originalId, chat path,
                            // thumb path].
                            bgData.jsonA = new JSONArray("[1," + msgId + "," + wh_ratio + ",'" + originalMongoId + "','" + imgToChat + "','" + imgToThumb + "']");

                            (new saveImgFile()).execute(i2);
                            (new background()).execute(bgData);

                            dict.put(new JSONArray("[" + msgId + "," + myUserId + ",'" + originalMongoId + "','',"+ unix / 1000 + "," +  wh_ratio + ",1,0,0]"));
                            amtDisplay++;
                        }

                        int sentAmt = prefs.getInt("sentAmt", 0);
                        int newAmt = sentAmt + imgOrder.length;
                        prefs.edit().putInt("sentAmt", newAmt).apply(); //increment sent amount
                        if (newAmt > 9) {prefs.edit().putString("lvlUpdate", "").apply();}
                    }

                    // msg is null only for direct sends from another view, which have no list or
                    // text box to refresh.
                    if (msg != null) {
                        adapter.notifyDataSetChanged();
                        msg.setText("");
                        endSend(msg);
                    }
                } catch (Exception e) {
                    //soft crash
                    e.printStackTrace();
                    Log.e("error", "cv - sendMsg :" + e);
                    finishActivitySinceError();
                }
            }
        } else {
            //show that cannot send the message
            try {findViewById(R.id.msgText).setEnabled(false);}catch (Exception e) {}
        }
    }

    public void endSend(final EditText msg) {
        sendingMsg = 0;

        // Received messages were deferred while sending (state 2). Setting 1 and processing them
        // here releases them.
        if (loadingMsg == 2) {
            loadingMsg = 1;
            BgData bgData = new BgData();
            bgData.action = "handleReceivedMsg";
            bgData.jsonA = new JSONArray();
            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
        }

        // Sending stays blocked for 500 ms after each send. The button is re-enabled only if the
        // box still holds text. msg must not be null.
        msg.postDelayed(new Runnable() {
            @Override
            public void run() {
                //after 500 ms - allow user to send!
                allowSend = true;

                if (!msg.getText().toString().equals("")) {
                    View send = findViewById(R.id.send);
                    send.setEnabled(true);
                    send.setAlpha(1f);
                }
            }
        }, 500);
    }

    public JSONObject getMsgFileObj() {
        JSONObject object;
        try {
            FileInputStream fos = new FileInputStream(new File(ChatViewActivity.this.getFilesDir(), "msg.txt"));

            BufferedReader r = new BufferedReader(new InputStreamReader(fos));
            // The whole map is stored as one JSON line. A missing file or bad JSON yields an empty
            // object.
            String myLine = r.readLine();
            if (myLine != null) {
                object = new JSONObject(myLine);
            } else {
                object = new JSONObject();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            object = new JSONObject();
        }

        return object;
    }

    public void saveToFile(String toId) {
        try {
            JSONObject msgDict = getMsgFileObj();

            //save unread as 0
            ((JSONObject) ((JSONArray) msgDict.get(toId)).get(0)).put("unread","0");

            msgDict.put(toId, dict);
            // Overwrites the file with a single line, matching what getMsgFileObj reads.
            FileOutputStream fos = new FileOutputStream(new File(ChatViewActivity.this.getFilesDir(), "msg.txt"));
            BufferedWriter myOutWriter = new BufferedWriter(new OutputStreamWriter(fos));

            myOutWriter.write(msgDict.toString());
            myOutWriter.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The amount list mixes date header strings with numeric strings, each holding how many
     * headers precede that message. So an amount index minus its number gives the dict index. For
     * example, with amount ["<header>","1","1","<header>","2"], dict index 2 sits at amount index
     * 4 (4-2=2). Header entries fail to parse and are skipped. Returns -1 when no entry matches.
     */
    int getIdxOfAmount(int dictIdx) {
        int amtS = amount.size();

        while (--amtS != -1) {
            try {
                int subAmt = Integer.parseInt(amount.get(amtS));

                if ((amtS - subAmt) == dictIdx) {
                    return amtS;
                }
            } catch (NumberFormatException e) {
                //amount at this idx is a string
                continue;
            }
        }

        return -1;
    }

    class BgData {
        String action;
        JSONArray jsonA;
    }

    /**
     * Work item for saving an image: source path, target chat and thumb paths, decode options, and
     * the dict index of its entry.
     */
    class BgInfo {
        AppDelegate del;
        File fileDir;
        String imgGalleryPath;
        String dirPath;
        String thumbPath;
        BitmapFactory.Options options;
        int idx;
        String img_id;
        boolean checkFlipped;
    }


}
