package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {

    /**
     * An action name plus an optional JSON payload passed to the background task.
     */
    class BgData {
        String action;
        JSONArray jsonA;
    }

    //global
    public static String convoId, toId;
    int myUserId, postponeSound,deleteSound,sentSound,timeAllowEdit,revealPos,maxTime;
    int endTimestamp, postponeType, uControl, typingStreamId=-1, loadingMsg, loadMoreAmt=20,typeSound, allow_send_msg;
    int reveal_time, revealType;
    int isChat = 1;
    int permissionType, lastBgImg=0;
    /**
     * A layout direction of 0 is left to right for the default locale.
     */
    boolean duplicateWarning, isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0, alertEditMsg, decrease=false;
    boolean isDisabled;
    String myUserNm;
    Menu savedMenu;
    Timer stopper, revealStopper,tempStopper;
    SoundPool sp;
    String aws_id;

    //stoppers
    boolean needsStopper,needsTempStop;
    JSONArray tempStopperVals;
    JSONArray revealStopperVals = null;
    int sendingMsg=0,revealSound,editSound,isLocked, revealRqstSound, moreToLoad, last_read;

    //pics
    boolean imgsQueSend, directMsgCardView = false;
    Context directMsgCtx;
    AppDelegate directMsgDel;
    JSONArray dict=new JSONArray(), editedInfoArray, queuedChatImgDownloads;
    /**
     * Static, so download and upload progress survive across instances of this activity.
     */
    static JSONObject imgsBusyDownloading = new JSONObject(), queuedImgsUploadPercent = new JSONObject();
    JSONObject savedQueImgsToUpload;
    String[] savedQueImgOrder = new String[0];
    boolean needsRemoveMatchLay;
    int amtDisplay, CAMERA_REQUEST=0;
    List<String> amount= new ArrayList<>();

    //globallly
    boolean allowSend=true, firstMatchDisplay;
    String mCurrentPhotoPath, originalTitle, savedConvoId, savedToId, sent_read_id;
    Handler dataSentTimer;
    boolean allow_reveal;
    JSONObject chat_quest = null;
    int connecting=-1,uploadedAmt=1;
    ArrayList<JSONArray> qMsg = new ArrayList<>();
    public ChatViewActivity() {}

    ArrayAdapter<String> adapter;

    boolean is17SDK = Build.VERSION.SDK_INT >= 17;
    JSONArray savedReceived = new JSONArray();

    private BroadcastReceiver connected = new BroadcastReceiver() { //connection handler
        public void onReceive(Context context, Intent intent) {
            ActionBar ab = getSupportActionBar();
            if (ab!=null) {
                // A missing status extra defaults to 0 and is shown as waiting for network.
                int status = intent.getIntExtra("status", 0);
                boolean connected = status == 1;
                if (connected) {
                    ab.setSubtitle("Loading...");
                    BgData bgData = new BgData();
                    bgData.action="getStat";
                    // On reconnect the status is fetched again off the main thread.
                    new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                } else {
                    ab.setSubtitle("Waiting for network...");
                }
            }
        }
    };

    private BroadcastReceiver updateImg = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "updateImg", intent.getStringExtra("imgId"));
        }
    };

    private BroadcastReceiver chatviewCallback = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getStringExtra("action")) {
                    // After a reconnect, uploadMsg(null) sends whatever is still queued.
                    case "resetConn":
                        uploadMsg(null);
                        break;
                    case "sent": {
                        // The server confirmed the send, so any pending send timer is cancelled.
                        if (dataSentTimer != null) {
                            dataSentTimer.removeCallbacksAndMessages(null);
                        }
                        JSONArray infoReturnA = new JSONArray(intent.getStringExtra("data"));
                        JSONArray msgIds = infoReturnA.getJSONArray(0);
                        JSONObject infoReturn = infoReturnA.getJSONObject(1);
                        boolean playSound = true;
                        if (convoId != null && toId != null) {
                            // Equal ids mark a conversation the server has not created yet.
                            // savedConvoId is replaced just below, so this branch runs only for
                            // the first confirmed message.
                            if (savedConvoId.equals(savedToId)) {
                                //no conversation id yet: take the one returned by the server
                                savedConvoId = infoReturn.getString("convoId");
                                if (!directMsgCardView) {
                                    convoId = savedConvoId;
                                    // The edit-message note is shown once. "editMsg" is removed
                                    // from the stored alert list, the key is dropped when it was
                                    // the last alert, and alertEditMsg stops a repeat.
                                    try { //show the edit message note once
                                        if (alertEditMsg) {
                                            SharedPreferences sharedPref = getSharedPreferences("info", Context.MODE_PRIVATE);
                                            JSONArray alertsToMake = new JSONArray(sharedPref.getString("alerts", "[]"));
                                            int alertLen = alertsToMake.length();
                                            if (alertLen > 0) {
                                                AppDelegate del = (AppDelegate) getApplication();
                                                if (del.indexOfObj(alertsToMake, "editMsg") != -1) {
                                                    if (alertLen > 1) {
                                                        alertsToMake = del.removeJsonValue(alertsToMake,"editMsg");
                                                        sharedPref.edit().putString("alerts", alertsToMake.toString()).apply();
                                                    } else {
                                                        sharedPref.edit().remove("alerts").apply();
                                                    }
                                                    alertEditMsg = false;
                                                    removeKeyboard(findViewById(R.id.msgText));
                                                    displayAlert("Note", "You may unsend, resend, or edit your message by highlighting it.", ChatViewActivity.this);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("error", "chatV - jsonerror converting:" + e);
                                        e.printStackTrace();
                                    }
                                }
                                checkIsFirstMsgMatch();
                                if (imgsQueSend) {
                                    //send the images that were queued before the conversation existed
                                    imgsQueSend = false;
                                    // Skipping the sound also skips updateQueue below; sendMsg
                                    // sends the queued images now. The saved queue is then cleared
                                    // so a later confirmation cannot send it again.
                                    playSound = false;
                                    sendMsg(true, savedQueImgsToUpload, savedQueImgOrder, null, null);
                                    savedQueImgsToUpload = null;
                                    savedQueImgOrder = null;
                                }
                            }
                            //set timing
                            int newEndTime = infoReturn.getInt("timeLeft");
                            if (endTimestamp != newEndTime) {
                                // The old position must be taken from endTimestamp before it is
                                // overwritten on the next line, so animateTime can start from
                                // where the bar was. For example, endTimestamp 50 gives floor(0.5
                                // / 0.08375) = 5, and 100 or more gives at most 0, which is raised
                                // to 1.
                                int prevPos = Math.max((int) Math.floor((1 - ((double) endTimestamp / 100)) / 0.08375), 1);
                                endTimestamp = newEndTime;
                                animateTime(prevPos, true);
                            }

                            if (!directMsgCardView) {
                                if (playSound) {
                                    updateQueue(0, msgIds, 0, null, infoReturn.getString("serverTime"));

                                    //play sound
                                    try {
                                        // The sent sound is stopped before it is played, so it
                                        // starts again from the beginning. Sound errors are
                                        // ignored so they cannot block the send flow.
                                        sp.stop(sentSound);
                                        sp.play(sentSound, 1, 1, 0, 0, 1);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            else {
                                // create a new sound pool and play once loaded
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    SoundPool.Builder sp1 = new SoundPool.Builder();
                                    sp1.setMaxStreams(5);
                                    sp = sp1.build();
                                }
                                else {
                                    sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                                }
                                sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        sp.play(sentSound, 1, 1, 0, 0, 1);
                                    }
                                });
                                sentSound = sp.load(directMsgCtx, R.raw.msg_sent, 1);
                            }
                        }
                        // Runs for every confirmation, so the next queued message is sent.
                        uploadMsg(null);
                        // In card view, the shared static ids are cleared and this receiver is
                        // unregistered, so later broadcasts do not reach it.
                        if (directMsgCardView) {
                            SoundPool sp2 = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                            sp2.play(sp2.load(directMsgCtx, R.raw.sendmsg, 1), 1, 1, 0, 0, 1);
                            convoId = null;
                            toId = null;
                            LocalBroadcastManager.getInstance(directMsgCtx).unregisterReceiver(chatviewCallback);
                        }
                        break;
                    }
                    case "unsendDelete":
                        updateunsendResend(new JSONArray(intent.getStringExtra("data")));
                        break;
                    case "receivedMsg":
                        if (intent.hasExtra("data")) {
                            checkIsFirstMsgMatch();
                            setQueuedImgs((AppDelegate)getApplication());

                            JSONArray receivedData = new JSONArray(intent.getStringExtra("data"));
                            JSONArray unsendDelete = receivedData.getJSONArray(0);
                            //unsend/delete action
                            if (unsendDelete.length() != 0) {
                                updateunsendResend(unsendDelete);
                            }
                            //recieved msg
                            BgData bgData = new BgData();
                            bgData.action="handleReceivedMsg";
                            // Packs the message id as a string and the first-read value as-is into
                            // a two-element array for the background task.
                            bgData.jsonA = (new JSONArray("['" + receivedData.get(2) + "'," + receivedData.get(1) + "]")); //mongoId, first read
                            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData);

                            //set timing
                            int newEndTime = receivedData.getInt(3);
                            if (newEndTime != -1 && endTimestamp != newEndTime) {
                                // A value of -1 means the server sent no new end time, so the bar
                                // is left alone. Otherwise the previous position is worked out
                                // from the old value first, as in the "sent" case.
                                int prevPos = Math.max((int) Math.floor((1 - ((double) endTimestamp / 100)) / 0.08375), 1);
                                endTimestamp = newEndTime;
                                animateTime(prevPos, true);
                            }
                        }
                        if (allow_send_msg != 1) {
                            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "checkIfAllowSend");
                        }
                        break;
                    case "imgFetchComplete":
                        setQueuedImgs((AppDelegate)getApplication());
                        // Queued images are refreshed even in card view, but there is no list to
                        // update there.
                        if (directMsgCardView) return;
                        JSONArray imgData = new JSONArray(intent.getStringExtra("data")); //type fid
                        String amt;
                        ListView list = (ListView) findViewById(R.id.listView);
                        int min = list.getFirstVisiblePosition();
                        int max = list.getLastVisiblePosition();
                        int tagCheck;//1 = chat thumbnail, 2 = full chat image
                        if (imgData.getString(0).equals("chatThumb")){
                            tagCheck = 1;
                        } else {
                            tagCheck = 2;
                        }
                        // Rows are walked from last to first.
                        for (int i=amount.size(); --i>-1; ) {
                            try {
                                amt = amount.get(i);
                                int subAmt = Integer.parseInt(amt);
                                View cell = null;
                                if (i>=min && i<=max) {
                                    // Only rows on screen have a child view. The child index is
                                    // the row's position minus the first visible position.
                                    cell =  list.getChildAt(i - min);
                                }
                                // Each entry of amount is an offset: the message for list row i
                                // sits at dict index i minus that offset. Entries that are not
                                // numbers throw NumberFormatException, and those rows are skipped.
                                JSONArray msgInfo = dict.getJSONArray(i - subAmt);
                                String mongoId = msgInfo.getString(2);
                                // A full image is matched by message id even when its row is off
                                // screen, because dict must still be updated. A thumbnail only
                                // goes into a visible cell that still holds the R.id.five
                                // placeholder.
                                if (tagCheck == 2) {
                                    if (!mongoId.equals(imgData.getString(1))) {
                                        continue;
                                    }
                                } else {
                                    if (cell == null || cell.findViewById(R.id.five) == null) continue;
                                }
                                File path = new File(getFilesDir(), imgData.get(0) + "/" + convoId + "/" + mongoId + ".jpeg");
                                if (path.exists()) {

                                    DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                                            .resetViewBeforeLoading(false)
                                            .imageScaleType(ImageScaleType.EXACTLY)
                                            .showImageOnFail(R.drawable.ic_launcher)
                                            .cacheInMemory(false)
                                            .cacheOnDisk(true)
                                            .bitmapConfig(Bitmap.Config.RGB_565);

                                    if (tagCheck == 2) { //display full size
                                        // Index 6 is set to 0 in dict so that a rebuilt row shows
                                        // the full image, not the thumbnail.
                                        msgInfo.put(6, 0);
                                        dict.put(i - subAmt, msgInfo);
                                        if (cell != null) {
                                            RecyclingImageView imageView = (RecyclingImageView) cell.findViewById(R.id.four);
                                            if (imageView != null) {
                                                // The view id records which state the image is in:
                                                // five for a placeholder, four for a thumbnail, one
                                                // for a full image. Later lookups depend on the id
                                                // being switched before the image is shown.
                                                imageView.setId(R.id.one);
                                                imageView.setAlpha(1.0f);
                                                ImageLoader.getInstance().displayImage("file://" + path, imageView, options.postProcessor(new BitmapProcessor() {
                                                    @Override
                                                    public Bitmap process(Bitmap bmp) {
                                                        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                                                        // The image is scaled to 18% of the screen height
                                                        // and keeps its aspect ratio. For example, a 2000 px
                                                        // screen gives 360 px, so a 1000x500 bitmap becomes
                                                        // 720x360.
                                                        int displayHeight = (int) (displaymetrics.heightPixels * 0.18);
                                                        AppDelegate delegate = ((AppDelegate) getApplication());
                                                        return delegate.bmsize(bmp, (int) ((bmp.getWidth() * displayHeight) / (double) bmp.getHeight()), displayHeight);
                                                    }
                                                }).build());

                                                RecyclingImageView overlay = (RecyclingImageView) cell.findViewById(R.id.two);
                                                ((ViewGroup) overlay.getParent()).removeView(overlay);
                                                ProgressBar spin = (ProgressBar) cell.findViewById(R.id.three);
                                                ((ViewGroup) spin.getParent()).removeView(spin);
                                            } else {
                                                // The cell no longer holds the expected view, so the
                                                // rows are rebuilt from dict.
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    } else {
                                        if (cell != null) {
                                            RecyclingImageView imageView = (RecyclingImageView) cell.findViewById(R.id.five);
                                            if (imageView != null) {
                                                imageView.setId(R.id.four);
                                                ImageLoader.getInstance().displayImage("file://" + path, imageView, options.build());
                                            } else {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            } catch (NumberFormatException n) {

                            }

                        }
                        break;
                    case "updateRead":
                        // last_read is stored before the UI pass so that rows drawn later also use
                        // it.
                        last_read = new JSONArray(intent.getStringExtra("data")).getInt(1);
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                int dictS = dict.length();
                                ListView list = (ListView) findViewById(R.id.listView);
                                int min = list.getFirstVisiblePosition();
                                int max = list.getLastVisiblePosition();
                                // The loop walks dict from the end, and only visible rows are
                                // touched. Off-screen rows pick up last_read when they are next
                                // drawn.
                                while (--dictS != -1) {
                                    try {
                                        JSONArray changedArr = dict.getJSONArray(dictS);
                                        if (min > dictS || dictS > max) continue; //not shown
                                        if (changedArr.getInt(1) == myUserId && changedArr.getInt(6) == 0) { //sent by me
                                            // A read mark is shown only on my own messages with
                                            // index 6 at 0, and only when index 4 is below
                                            // last_read (with index 7 at 0) or index 8 is below
                                            // last_read.
                                            if ((changedArr.getInt(7)==0 && changedArr.getInt(4)<last_read) || changedArr.getInt(8)<last_read) {
                                                // Rows and dict entries are not one to one, so the
                                                // dict index is mapped back to its list row before
                                                // the child view is looked up.
                                                int midx = getIdxOfAmount(dictS); //find index of amt
                                                LinearLayout cell = (LinearLayout)list.getChildAt(midx - min);
                                                if (cell != null) {
                                                    RecyclingImageView imgV = (RecyclingImageView)cell.findViewById(R.id.twelve);
                                                    if (imgV != null) {
                                                        imgV.setImageResource(R.drawable.read);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("error", "cv - failed to get dictionary:" + e);
                                    }
                                }
                            }
                        });
                        break;
                    case "unmatchUser":
                        String unmatchUserId = intent.getStringExtra("data");
                        // Unmatch events for other users are ignored. If withDelete is missing or
                        // is anything other than "0", the screen is left at once.
                        if (!unmatchUserId.equals(savedToId)) {
                            return;
                        }
                        try {
                            if (!intent.getStringExtra("withDelete").equals("0")) {
                                ChatViewActivity.this.onBackPressed();
                                return;
                            }
                        } catch (Exception e) {
                            ChatViewActivity.this.onBackPressed();
                            return;
                        }
                        try {
                            final View approvalView = ChatViewActivity.this.findViewById(R.id.twentyTwo);
                            if (approvalView != null) {
                                approvalView.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            ((RelativeLayout) ChatViewActivity.this.findViewById(R.id.relParent)).removeView(approvalView);
                                            try {
                                                final View approvalView = ChatViewActivity.this.findViewById(R.id.twentyTwo);
                                                if (approvalView != null) {
                                                    ((RelativeLayout) ChatViewActivity.this.findViewById(R.id.relParent)).removeView(approvalView);
                                                }
                                            } catch (Exception e) {

                                            }
                                            ChatViewActivity.this.iWasUnmatched();
                                        } catch (Exception e) {
                                            // Any failure while tearing down the view falls back
                                            // to leaving the screen.
                                            ChatViewActivity.this.onBackPressed();
                                        }
                                    }
                                });
                            } else {
                                ChatViewActivity.this.iWasUnmatched();
                            }
                        } catch (Exception e) {
                            try {
                                ChatViewActivity.this.onBackPressed();
                            } catch (Exception e1) {
                                ChatViewActivity.this.onBackPressed();
                            }

                        }
                        break;
                    case "flagUser":
                        try {
                            // hasExtra is checked first because a missing userId would make
                            // getStringExtra return null. Flags for other users are ignored.
                            if (intent.hasExtra("userId") && intent.getStringExtra("userId").equals(toId)) {
                                if (intent.hasExtra("data")) {
                                    performFlag(intent.getStringExtra("data"));
                                }
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case"updateConName":
                        JSONArray nameInfo = new JSONArray(intent.getStringExtra("data"));
                        // Name changes for other conversations are ignored.
                        if (nameInfo.getString(0).equals(savedToId)) { //only for the open conversation
                            try {
                                final ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    final String nm = nameInfo.getString(1);
                                    // The title is set only when it differs. A null title throws
                                    // and lands in the catch below.
                                    if (!actionBar.getTitle().equals(nm)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                actionBar.setTitle(nm);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("error", "cv - failed to get actbar chatview:" + e);
                            }
                        }
                        break;
                    case "stopStoppers":
                        if (stopper != null) {
                            stopper.cancel();
                            stopper = null;
                            // needsStopper is set only when a running timer was actually
                            // cancelled, so startStoppers restarts only what stopMoppers stopped.
                            needsStopper = true;
                        }
                        removeTempStopper();
                        break;
                    case "startStoppers":
                        if (needsStopper) {
                            int idx;
                            // The countdown label is in the extra icon only for permissionType 2
                            // with a positive end time; otherwise it is in the main icon.
                            if (permissionType==2 && endTimestamp>0) {
                               idx=R.id.iconExtra;
                            } else {
                               idx=R.id.iconImg;
                            }
                            TextView timeLeftlbl = (TextView) savedMenu.findItem(idx).getActionView().findViewById(R.id.six);
                            // Both values are in seconds. For example, an end of 1000 with the
                            // current time at 940 s leaves 60 s on the timer.
                            long timeLeft = (endTimestamp - System.currentTimeMillis() / 1000);
                            resetStopper(timeLeftlbl, (int) timeLeft);
                        }
                        break;
                    case "noQue":
                        Looper.myLooper();
                        Looper.getMainLooper();
                        JSONArray statusData = new JSONArray(intent.getStringExtra("data")); //0->status 1->toId 2->lastOnlien
                        String txtonline="";
                        if (statusData.getString(0).equals("status")) {
                            if (statusData.getString(1).equals(savedToId)) {
                                int statInt = statusData.getInt(2);
                                if (statInt == 0) {
                                    txtonline = "Online";
                                    if (typingStreamId != -1) {
                                        sp.stop(typingStreamId);
                                        typingStreamId = -1;
                                    }
                                } else if (statInt == 1){
                                    txtonline = "Typing...";
                                    if (typingStreamId != -1) {
                                        sp.stop(typingStreamId);
                                        typingStreamId = -1;
                                    }
                                    // A loop value of -1 repeats the typing sound until it is
                                    // stopped. Any earlier stream is stopped first, and
                                    // typingStreamId is reset to -1 each time one is stopped.
                                    typingStreamId = sp.play(typeSound, 1, 1, 0, -1, 1);
                                }
                                else {
                                    if (typingStreamId != -1) {
                                        sp.stop(typingStreamId);
                                        typingStreamId = -1;
                                    }
                                    //negative values hold the last online time in seconds
                                    long unixtime = statInt * (long)-1000;
                                    String dateStr = "";
                                    String timeFormat = "";
                                    if (!DateFormat.is24HourFormat(context)) {
                                        timeFormat="h:mm a";
                                    } else {
                                        timeFormat="H:mm";
                                    }
                                    dateStr = formatDate(unixtime,new SimpleDateFormat("MMddyyyy"),2);

                                    // When formatDate returns an empty string, no date prefix is
                                    // used and only the time is shown.
                                    if (!dateStr.equals("")) {
                                        dateStr = dateStr + " at ";
                                    }
                                    try {
                                        // The fixed text and the date are inside quotes so
                                        // SimpleDateFormat copies their letters as they are and
                                        // does not read them as pattern letters.
                                        SimpleDateFormat sdf = new SimpleDateFormat("'Offline since " + dateStr + "'" + timeFormat);
                                        txtonline = sdf.format(unixtime);
                                    } catch (Exception e){

                                    }
                                }
                                try {
                                    ActionBar ab = getSupportActionBar();
                                    if (ab!=null) {
                                        // A subtitle longer than 25 characters is shown in smaller
                                        // text through HTML.
                                        if (txtonline.length() > 25) {
                                            ab.setSubtitle(Html.fromHtml("<small>" + txtonline + "</small>"));
                                        } else {
                                            ab.setSubtitle(txtonline);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("error", "act bar. its null in cv:" + e);
                                }
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                Log.e("error", "failed to decode array cv:" + e);
                e.printStackTrace();
            }
        }
    };


    private BroadcastReceiver chatViewReceiveMsg = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event is ignored when no conversation is open or the broadcast carries no amt.
            if (toId == null || intent.getStringExtra("amt") == null) {
                return;
            }
            // A loadingMsg of 0 becomes 2; other values are kept.
            if (loadingMsg==0) {
                loadingMsg=2;
            }
            // Sending is blocked and the button dimmed while incoming messages are handled.
            View send = findViewById(R.id.send);
            send.setEnabled(false);
            send.setAlpha(.5f);
        }
    };
}
