package com.jalvizo.trydate;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import java.text.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.jalvizo.trydate.Other.EditTextCV;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Bidi;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    //declare instance variables
    //global
    /**
     * These are static, so every instance shares them. Opening a second chat overwrites the values
     * the first one reads.
     */
    public static String convoId, toId;
    int myUserId, postponeSound,deleteSound,sentSound,timeAllowEdit,revealPos,maxTime;
    // time update
    int endTimestamp, postponeType, uControl, typingStreamId=-1, loadingMsg, loadMoreAmt=20,typeSound, allow_send_msg;
    //final reveal time
    int reveal_time, revealType;
    int isChat = 1;
    int permissionType, lastBgImg=0;
    /**
     * A layout direction of 0 is left to right for the default locale.
     */
    boolean duplicateWarning, isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR, alertEditMsg, decrease=false;
    boolean isDisabled;
    String myUserNm;
    Menu savedMenu;
    Timer stopper, revealStopper,tempStopper;
    SoundPool sp;
    // profile
    String aws_id;

    //stoppers
    boolean needsStopper,needsTempStop;
    JSONArray tempStopperVals;
    JSONArray revealStopperVals = null;
    //isLocked > 0 starts the convo as stand-by & lastBgImg is for randomization of background img
    int sendingMsg=0,revealSound,editSound,isLocked, revealRqstSound, moreToLoad, last_read;

    //pics
    boolean imgsQueSend, directMsgCardView = false;
    Context directMsgCtx;
    AppDelegate directMsgDel;
    /**
     * Each dict entry is an array whose index 4 is a unix time in seconds. amount backs the
     * adapter and mixes date header strings with integers stored as strings.
     */
    //dict holds all the messages currently loaded into the view
    //editedInfoArray holds edited information
    JSONArray dict=new JSONArray(), editedInfoArray, queuedChatImgDownloads;
    /**
     * Static, so download and upload progress survive across instances of this activity.
     * This static map is shared by every instance and maps image ids to paths of files still
     * downloading.
     */
    static JSONObject imgsBusyDownloading = new JSONObject(), queuedImgsUploadPercent = new JSONObject();
    JSONObject savedQueImgsToUpload;
    String[] savedQueImgOrder = new String[0];
    boolean needsRemoveMatchLay;
    // camera/options
    int amtDisplay, CAMERA_REQUEST=0;
    List<String> amount= new ArrayList<>();

    //globallly
    //allowSend = whether the send button may be enabled
    boolean allowSend=true, firstMatchDisplay;
    String mCurrentPhotoPath, originalTitle, savedConvoId, savedToId, sent_read_id;
    Handler dataSentTimer;
    boolean allow_reveal;
    JSONObject chat_quest = null;
    int connecting=-1,uploadedAmt=1;
    ArrayList<JSONArray> qMsg = new ArrayList<>();
    public ChatViewActivity() {}

    ArrayAdapter<String> adapter; //listview adapter

    boolean is17SDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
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
                                    if (!android.text.format.DateFormat.is24HourFormat(context)) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view);
        Intent intent = getIntent();
        savedToId = intent.getStringExtra("toId");
        toId=savedToId;
        loadingMsg=amtDisplay=0;
        permissionType=allow_send_msg=-1;
        timeAllowEdit=1800;
        imgsQueSend=false;
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // The "i" preference must hold a number. If it is absent, parseInt("") throws
        // NumberFormatException and onCreate fails.
        myUserId = Integer.parseInt(prefs.getString("i", ""));
        AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);
        //random background img, different from the last one
        lastBgImg=((AppDelegate) getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg( getWindow(), null, lastBgImg, false);
        LocalBroadcastManager.getInstance(this).registerReceiver(chatviewCallback, new IntentFilter("chatviewCallback"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connected, new IntentFilter("socketConn"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateImg, new IntentFilter("updateImg"));
        // dict, amount, endTimestamp, isLocked and permissionType are read below only after this
        // call. Moving it later changes what those reads see.
        setMsgs(0);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
        DisplayMetrics size = getResources().getDisplayMetrics();
        final int screenW = size.widthPixels;
        final int screenH = size.heightPixels;
        final float density = size.density;
        final ListView list = (ListView) findViewById(R.id.listView);
        // && binds tighter than ||, so this reads (endTimestamp <= 0 && isLocked == -1) ||
        // isLocked > 0.
        if(endTimestamp<=0 && isLocked==-1 || isLocked>0){
            convoStandBy(screenW,screenH,density,del,list);
        }
        adapter = new MyListAdapter();
        list.setAdapter(adapter);
        // NORMAL scrolls to new rows only when the list is already at the bottom, so reading older
        // messages is not interrupted.
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnScrollListener( new AbsListView.OnScrollListener() {
            boolean loading=false;
            //load more messages when the user reaches the top of the list

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(moreToLoad!=0 && firstVisibleItem==0){
                    if(!loading){
                        // amtDisplay is captured before setMsgs(1), so amtDisplay -
                        // originalAmtDisplay is the number of messages just added. When no page is
                        // loaded this stays 0, and every dict entry up to amtDisplay is rebuilt.
                        int originalAmtDisplay=0;
                        if(moreToLoad==1){
                            originalAmtDisplay=amtDisplay;
                            setMsgs(1);
                        }
                        // moreToLoad of 1 loads one more page and then drops to 0. A value of -1
                        // drops straight to 0 without loading. Values above 1 only count down,
                        // with no load, each time the top is reached.
                        if(moreToLoad==-1) { moreToLoad=0; } else{ moreToLoad -= 1; }
                        loading=true;
                        if(amtDisplay!=0) {
                            try {
                                int i=0, cNum=0,removedHeader=0;
                                // prevDate starts as a value no "MMddyyyy" result can equal, so
                                // the first message of the batch always gets a header.
                                String prevDate="";
                                SimpleDateFormat sentDateFormat = new SimpleDateFormat("MMddyyyy");
                                //if header and message falls under same date, avoid adding another header, make sure it removed the old header
                                if(amount.size()>0) {
                                    // The last message of the new batch is at dict index
                                    // amtDisplay - originalAmtDisplay - 1. If its day matches the
                                    // header now at the top of the list, that header is removed,
                                    // because the batch inserts its own header for that day. For
                                    // example, with 20 new messages this reads index 19.
                                    long unix = dict.getJSONArray(amtDisplay - originalAmtDisplay - 1).getLong(4) * 1000L;
                                    if (amount.get(0).equals(formatDate(unix, sentDateFormat, 1))) {
                                        amount.remove(0);
                                        removedHeader=1;
                                    }
                                }
                                int firstVal=amtDisplay-originalAmtDisplay;
                                // The do-while runs its body at least once. Each message at index
                                // i goes in after the cNum headers inserted so far. For example,
                                // messages 0-1 on day A and message 2 on day B become: header A,
                                // 0, 1, header B, 2.
                                do {
                                    long unix = dict.getJSONArray(i).getLong(4) * 1000L;
                                    // Days are compared as "MMddyyyy" keys in the default time
                                    // zone. Two messages on the same calendar day share one
                                    // header.
                                    String currentDate = sentDateFormat.format(unix);
                                    if (!prevDate.equals(currentDate)) {
                                        prevDate = currentDate;
                                        amount.add(i + cNum, formatDate(unix, sentDateFormat, 1));
                                        cNum++;
                                    }
                                    amount.add(i + cNum, String.valueOf(cNum));
                                } while (++i < firstVal);
                                // i ends at firstVal, so i + cNum - 1 is the last row inserted. In
                                // the example above, firstVal=3 and cNum=2 give row 4.
                                i = i + cNum-1;
                                //shift the numeric list items after the newly loaded ones by the amount of added headers
                                int save=i,amtSize=amount.size();
                                // cNum becomes the net number of headers added, after taking away
                                // one if the top header was removed. Numeric rows after the batch
                                // are shifted by that count. Header strings fail parseInt and are
                                // left unchanged.
                                if((cNum-=removedHeader)!=0){
                                    while (++i < amtSize) {
                                        try {
                                            int val = Integer.parseInt(amount.get(i));
                                            amount.set(i, String.valueOf(val + cNum));
                                        } catch (NumberFormatException nfe) {}
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Selecting the row just after the inserted block keeps the
                                // previously top message in view, so the list does not jump to the
                                // newly loaded ones.
                                list.setSelection((save+1));
                                loading=false;
                            } catch (JSONException e) {
                                Log.e("error","error in cv:"+e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        final ViewTreeObserver observer= list.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                    }
                });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // open full screen img if type img is selected
                Object imgId = view.getTag();
                // A non-null tag marks an image row, and its text is the image id. savedToId must
                // be numeric for parseInt. The result returns with request code 1.
                if(imgId!=null){
                    Intent intent = new Intent(ChatViewActivity.this, FullScreen.class);
                    intent.putExtra("userId", Integer.parseInt(savedToId));
                    intent.putExtra("aws_id", aws_id);
                    intent.putExtra("convoId", convoId);
                    intent.putExtra("imgId", imgId.toString());
                    startActivityForResult(intent,1);
                }
            }
        });
        //context view for image menu
        registerForContextMenu(list);
        final ImageView cam = (ImageView) findViewById(R.id.cam);
        //1 = img msgs allowed, 0 = disabled in settings, -1 = allowed but camera kept invisible
        int isAllowImgMsgs=0;
        if(prefs.getBoolean("allowImgMsgs",true)){isAllowImgMsgs=1;}
        // Past this endTimestamp the camera keeps its menu but is invisible, and the layout treats
        // it like disabled, keeping only a 7dp gap.
        if(isAllowImgMsgs==1 && endTimestamp>33){isAllowImgMsgs=-1;}
        if(isAllowImgMsgs!=0){
            if(isAllowImgMsgs==-1){
                cam.setVisibility(View.INVISIBLE);
            }
            registerForContextMenu(cam);
            cam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContextMenu(cam);
                }
            });
        }
        ImageView send = (ImageView) findViewById(R.id.send);
        if (!isLTR) {
            // When isLTR is false, the arrow is turned to face the reading direction.
            send.setRotation(180);
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMsg(false, null, null,null,null);
            }
        });
        // The button starts disabled. Only the text watcher below enables it.
        send.setEnabled(false);
        send.setAlpha((float) 0.5);
        //width & height for send, cam & msg
        EditText msg = (EditText) findViewById(R.id.msgText);
        // sendHeight is min(10% of width, 35dp) plus 14dp. At 1080px wide and density 3:
        // min(108,105) + 42 = 147. The camera gets min(86,90) + 21 = 107, leaving 1080 - 107 - 147
        // = 826 for the text field.
        int sendHeight = Math.min((int) (size.widthPixels * 0.1),(int)(35*density));
        sendHeight=sendHeight+(int)(14*density);
        int camHeight = Math.min((int) (size.widthPixels * 0.08), (int) (30 * density));
        camHeight=camHeight+(int)(7*density);
        int camLayWidth=camHeight;
        int camPadding=(int)(7*density);
        if (isAllowImgMsgs !=1) {
            //camera not usable - keep only a small gap
            camLayWidth=(int) (7 * density);
            if (isAllowImgMsgs == 0) {
                cam.setImageBitmap(null);
            }
        }
        cam.getLayoutParams().height = camHeight+camPadding;
        cam.getLayoutParams().width = camLayWidth;
        msg.getLayoutParams().width = size.widthPixels - camLayWidth - sendHeight;
        send.getLayoutParams().width = (sendHeight);
        send.getLayoutParams().height = (sendHeight-(int)(14*density));
        msg.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // null means nothing is sent. "0" is sent on every change while the text is empty
                // or sending is not allowed. "1" is sent once, when the button goes from disabled
                // to enabled.
                String editStat = null;
                ImageView send = (ImageView) findViewById(R.id.send);
                if (s.length() == 0 || !allowSend) {
                    //disable the send button when there is no text or sending isn't allowed
                    send.setEnabled(false);
                    send.setAlpha((float) 0.5);
                    editStat = "0";
                } else if (!send.isEnabled()) {
                    if (s.length() == 0) {
                    } else {
                        send.setEnabled(true);
                        send.setAlpha((float) 1);
                        editStat = "1";
                    }

                }
                if (editStat != null) {
                    //edit status - let other party know this activity is in edit mode (typing state)
                    try {
                        ((AppDelegate) getApplication()).send(0, new JSONArray("[['" + myUserId + "'],['editStat','" + editStat + "','" + savedToId + "','" + ((convoId != null) ? convoId : "") + "']]"), false);
                    } catch (JSONException e) {
                        Log.e("error", "cv - failed to convert json:" + e);
                        e.printStackTrace();
                    }
                }
            }
        });
        //load queued imgs
        setQueuedImgs(((AppDelegate) getApplication()));
        RelativeLayout relParent;
        LinearLayout display;
        TextView infoTitle = null;
        RecyclingImageView icon;
        int matchID = R.drawable.itsmatch;
        // convoId must be non-null here. The first-match banner appears only when convoId equals
        // toId and dict has no messages.
        if(!convoId.equals(toId) || dict.length()>0){
            firstMatchDisplay=false;
        }else{
            relParent = (RelativeLayout) findViewById(R.id.relParent);
            LinearLayout nonLayout = new LinearLayout(this);
            // Giving the banner the id fourteen lets the Say Hi button and the message field's
            // touch listener find it and hide it later.
            nonLayout.setId(R.id.fourteen);
            nonLayout.setGravity(Gravity.CENTER);
            display = new LinearLayout(this);
            display.setOrientation(LinearLayout.VERTICAL);
            display.setGravity(Gravity.CENTER_HORIZONTAL);
            //imgH determines imgsW & height of its picture to put
            int imgH = (int)(size.heightPixels*0.15);
            int topMargin = imgH/4;
            //layout holding the images of both matched users
            LinearLayout firstMatch2=new LinearLayout(this);
            firstMatch2.setOrientation(LinearLayout.VERTICAL);
            firstMatch2.setBackgroundColor(0x99FFFFFF);
            firstMatch2.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout imgLay=new LinearLayout(this);
            imgLay.setOrientation(LinearLayout.HORIZONTAL);
            //own profile img
            RecyclingImageView circularImg = new RecyclingImageView(this);
            circularImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            circularImg.setRotation(-20);
            Bitmap pImg = null;
            int[] imgSize;
            DBManager dbManager = new DBManager();
            Cursor c = dbManager.select("select all_imgs,nm from tbl_info",null);
            circularImg.setScaleType(ImageView.ScaleType.FIT_XY);
            if(c.getCount()>0){
                c.moveToFirst();
                try {
                    JSONArray all_imgs = new JSONArray(c.getString(0));
                    if(all_imgs.length()>0){
                        // The first name in all_imgs is the own picture, stored in the private "p"
                        // directory. If decoding runs out of memory, pImg stays null and the view
                        // is left empty.
                        String imgPath = getDir("p", Context.MODE_PRIVATE)+"/"+all_imgs.get(0);
                        imgSize = del.getImgDim(0,imgPath);
                        try{
                            pImg=BitmapFactory.decodeFile(imgPath);
                        }catch(OutOfMemoryError oom){}
                    }else{imgSize = new int[]{imgH, imgH};}
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("error","cv failed to and convert it to json:"+e1);
                    imgSize=new int[]{imgH,imgH};
                }
            }else{imgSize=new int[]{imgH,imgH};}
            c.close();
            if(pImg!=null){
                pImg = del.getRoundedImg(pImg, imgSize[0], imgSize[1],0.5);
                circularImg.setImageBitmap(pImg);
            }
            imgLay.addView(circularImg, new LinearLayout.LayoutParams(imgH, imgH));

            LinearLayout.LayoutParams iconP;
            icon = new RecyclingImageView(this);
            Bitmap img=null;
            if(permissionType==2){
                try{
                    // The other user's picture is used only with permissionType 2. It is cropped
                    // to a centred square: 800x600 starts at x 100 and keeps 600x600. It is then
                    // shrunk and rounded into a circle. Any failure, including out of memory,
                    // falls back to match_cv.
                    img = BitmapFactory.decodeFile(getFilesDir() + "/pImg/" + aws_id + ".jpeg");
                    if(img!=null){
                        int imgWwidth=img.getWidth(),imgHeight=img.getHeight();
                        if(imgWwidth>imgHeight){
                            img=Bitmap.createBitmap(img,(imgWwidth-imgHeight)/2,0,imgHeight,imgHeight);
                        }else{
                            img=Bitmap.createBitmap(img,0,(imgHeight-imgWwidth)/2,imgWwidth,imgWwidth);
                        }
                        int newDim=imgHeight-(int)(5*density);
                        img=del.bmsize(img,newDim,newDim);
                        img=del.getRoundedCornerBitmap(img,newDim/2);
                    }
                }catch(Exception | OutOfMemoryError e){img=null;}
            }
            if(img==null){
                icon.setImageResource(R.drawable.match_cv);
            }else{
                icon.setImageBitmap(img);
            }
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setRotation(10);
            iconP = new LinearLayout.LayoutParams(imgH, imgH);
            // marginStart exists from API 17; older versions use leftMargin. The negative margin
            // overlaps the two pictures by 7% of screen width.
            if(is17SDK){iconP.setMarginStart(iconP.getMarginStart()-(int)(screenW*0.07));}
            else{iconP.leftMargin-=(screenW*0.07);}
            imgLay.addView(icon,iconP);
            firstMatch2.addView(imgLay,new LinearLayout.LayoutParams((int)(imgH-imgH-(screenW*0.07)),imgH));
            //get img size to insert itsmatch txt img proportionately
            imgSize = del.getImgDim(matchID,"");
            RecyclingImageView itsMatchTxt = new RecyclingImageView(this);
            int imgDim=(int)(imgH/3.5);
            itsMatchTxt.setImageResource(R.drawable.itsmatch);
            // The width follows the drawable's aspect ratio at height imgH/3.5. For example, a
            // 400x100 image at 82px high gets 328px.
            LinearLayout.LayoutParams itsMatchP =new LinearLayout.LayoutParams(imgSize[0]*imgDim/imgSize[1],imgDim);
            itsMatchP.topMargin=topMargin;
            firstMatch2.addView(itsMatchTxt,itsMatchP);
            firstMatch2.setPadding(0,topMargin,0,topMargin);
            display.addView(firstMatch2,new LinearLayout.LayoutParams(screenW,ViewGroup.LayoutParams.WRAP_CONTENT));
            infoTitle=new TextView(this);
            // Dividing by density turns pixels into the dp size expected: 288 * 0.17 / 3 gives 16.
            infoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(imgH*0.17/size.density));
            infoTitle.setTextColor(0xFF808080);
            infoTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams infoTitleP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin=(int)(screenW*0.03);
            infoTitleP.leftMargin=infoTitleP.rightMargin=margin;
            infoTitleP.topMargin=topMargin;
            infoTitleP.bottomMargin=(int)(topMargin*1.5);
            display.addView(infoTitle,infoTitleP);
            imgDim=(int)(imgH/2.3);
            Button btn = new Button(this);
            btn.setText("Say Hi");
            btn.setTextColor(0XFFFFFFFF);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(imgDim*0.5/size.density));
            GradientDrawable buttonCss=new GradientDrawable();
            buttonCss.setColor(0xFFF57C73);
            buttonCss.setStroke((int)(2*density), 0XFFFFFFFF);
            buttonCss.setCornerRadius((int)(imgDim/2.5));
            // setBackground only exists from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackgroundDrawable(buttonCss);
            } else {
                btn.setBackground(buttonCss);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The banner is only made transparent. It stays in the layout with the same
                    // size.
                    View match_lay=findViewById(R.id.fourteen);
                    if(match_lay!=null){
                        match_lay.setAlpha((float)0);
                    }
                    View msgV= findViewById(R.id.msgText);
                    if(msgV!=null){
                        msgV.requestFocus();
                        try{
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(msgV, InputMethodManager.SHOW_IMPLICIT);
                        }catch(Exception ex){}
                    }
                }
            });
            display.addView(btn,new LinearLayout.LayoutParams((int)(screenW*0.6),imgDim));

            LinearLayout.LayoutParams nonLayP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative margin lifts the banner 20dp above centre.
            nonLayP.topMargin-=(20*density);
            nonLayout.addView(display, nonLayP);
            relParent.addView(nonLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            firstMatchDisplay=true;
            msg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the EditText still handle the touch and take focus.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        View match_lay=findViewById(R.id.fourteen);
                        if(match_lay!=null){
                            match_lay.setAlpha((float)0);
                        }
                    }
                    return false;
                }
            });
            //remove match relative layout if user clicks of edittext
            msg=(EditTextCV)msg;
            ((EditTextCV)msg).setLay(nonLayout);
        }
        if(permissionType<2){
            int progHeight = (int)(2*density);
            // progressH = min(7% of height, 80dp). At 1920px high and density 3 this gives 134.
            // The bar is then about 20px high, the image 99px, and its grey disc 113px.
            double dimXPro=Math.min(screenH * 0.07,80*density);
            int progressH = (int)dimXPro;
            // endTimestamp is treated as a percentage from 0 to 100. dimX is the part remaining: 0
            // means fully elapsed, and at 100 the row below is hidden.
            double dimX=1.0 -endTimestamp/100.0;
            double multBy=(progressH*0.15)/progHeight;
            int animatedImgH=(int)(progressH*0.74);
            int animatedProgH=(int)(progHeight*multBy);
            int bgDim=(int)(animatedImgH*1.15);
            RelativeLayout progressDisplay = (RelativeLayout)findViewById(R.id.progressLay);
            progressDisplay.getLayoutParams().height=progressH;
            ProgressBar progressPercent = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            int color=0xFFA6A6A6;
            progressPercent.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressPercent.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressPercent.setProgress(0);
            progressPercent.setId(R.id.sixteen);//set id of progressPercent
            RelativeLayout.LayoutParams relP = new RelativeLayout.LayoutParams(screenW,animatedProgH);
            relP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressDisplay.addView(progressPercent,relP);
            View redBg = new View(this);
            RelativeLayout.LayoutParams redBgP = new RelativeLayout.LayoutParams(bgDim,bgDim);
            redBgP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GradientDrawable roundedBg=new GradientDrawable();
            roundedBg.setColor(color);
            roundedBg.setCornerRadius(bgDim/2);
            redBg.setBackground(roundedBg);
            final RecyclingImageView vi = new RecyclingImageView(this);
            vi.setScaleType(ImageView.ScaleType.FIT_XY);
            vi.setId(R.id.eighteen);
            int dp7=(int)(7*density);
            vi.setPadding(dp7,dp7,dp7,dp7);
            progressDisplay.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // This is press feedback only: 0.9 on down, then 1.1 and back to 1 on up or
                    // cancel. The last setScale pins the resting scale at 1. Returning false keeps
                    // the click listener firing.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            try{
                                vi.animate()
                                        .setDuration(100)
                                        .scaleX(0.9f)
                                        .scaleY(0.9f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) { }
                                        });
                            }catch(Exception ex){Log.e("error","exe begin touch chatv(1):"+ex);}
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            try {
                                vi.animate()
                                        .setDuration(100)
                                        .scaleX(1.1f)
                                        .scaleY(1.1f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try {
                                                    vi.animate()
                                                            .setDuration(100)
                                                            .scaleX(1)
                                                            .scaleY(1)
                                                            .setListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    try{
                                                                        vi.setScaleX(1f);
                                                                        vi.setScaleY(1f);
                                                                    }catch(Exception ex){Log.e("error","exe begin touch chatv(3):"+ex);}
                                                                }
                                                            });
                                                } catch (Exception ex) {
                                                    Log.e("error", "exe begin touch chatv(3):" + ex);
                                                }
                                            }
                                        });
                            }catch(Exception ex){Log.e("error","exe begin touch chatv(2):"+ex);}
                            break;
                    }
                    return false;
                }
            });
            progressDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setuControl();
                    //overlay-related
                    String bioTxt="",quest="{}";
                    int bdayTime=0;
                    DBManager dbManager = new DBManager();
                    try{
                        // toId is parsed to an int before it goes into the SQL. A non-numeric toId
                        // throws here, and the overlay falls back to an empty bio, "{}" questions
                        // and a birthday of 0.
                        Cursor c = dbManager.select("select bio,quest,bday from tbl_con where user_id=" + Integer.parseInt(toId), null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            bioTxt=c.getString(0);
                            quest=c.getString(1);
                            bdayTime=c.getInt(2);
                        }
                        c.close();
                    }catch(Exception ex){Log.e("error","CV(1) - ex:"+ex); }
                    JSONObject mAnswers;
                    try{
                        // own answers to the questions
                        Cursor cursor = new DBManager().select("select questions from tbl_info", null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            try {
                                mAnswers = new JSONObject(cursor.getString(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mAnswers = new JSONObject();
                            }
                        }else{mAnswers = new JSONObject();}
                        cursor.close();
                    }catch(Exception ex){Log.e("error","CV(2) - ex:"+ex);mAnswers=new JSONObject();}
                    AppDelegate del=((AppDelegate) getApplication());
                    float dpSize=del.getDpSize();
                    DisplayMetrics size = getResources().getDisplayMetrics();
                    final int screenW = size.widthPixels;
                    final int screenH = size.heightPixels;
                    float density = size.density;
                    LinearLayout linLayP, LinParent;
                    LinParent = new LinearLayout(ChatViewActivity.this);
                    LinParent.setBackgroundColor(0xCCCCCCCC);
                    LinParent.setOrientation(LinearLayout.VERTICAL);
                    ScrollView sView = new ScrollView(ChatViewActivity.this);
                    linLayP = new LinearLayout(ChatViewActivity.this);
                    linLayP.setOrientation(LinearLayout.VERTICAL);
                    linLayP.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Consuming every touch keeps taps on the info area from reaching the views
                    // underneath.
                    linLayP.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    //exit button height
                    int dp = (int) (50 * density);//50
                    int heightOfLay = dp;
                    double d = size.heightPixels*.06;
                    //heighOf info is height space of info after subtracting from exit, margin y and close button
                    ImageButton exitBtn;
                    try {
                        int txtFHeight=(int)d;
                        // For example, 1920px high at density 3 gives 1920 - 150 - 115 - 122 =
                        // 1533px for the scrollable info.
                        int heightOfInfo = size.heightPixels - heightOfLay - txtFHeight - (int) (size.heightPixels * 0.064);//length
                        //add the info layout to the scrollView
                        sView.addView(linLayP, new LinearLayout.LayoutParams(screenW, heightOfInfo));
                        //create relative layout for close+flag img
                        RelativeLayout btnsLay = new RelativeLayout(ChatViewActivity.this);
                        exitBtn = new ImageButton(ChatViewActivity.this);
                        exitBtn.setBackgroundColor(0x00000000);
                        exitBtn.setImageResource(R.drawable.exit_btn);
                        exitBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        RelativeLayout.LayoutParams exitP = new RelativeLayout.LayoutParams(dp, dp);
                        exitP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        btnsLay.addView(exitBtn, exitP);
                        ImageButton flagBtn = new ImageButton(ChatViewActivity.this);
                        flagBtn.setBackgroundColor(0x00000000);
                        flagBtn.setImageResource(R.drawable.flag_btn);
                        flagBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        RelativeLayout.LayoutParams flagP = new RelativeLayout.LayoutParams(dp, dp);
                        flagP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        btnsLay.addView(flagBtn, flagP);
                        LinParent.addView(btnsLay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp));
                        LinearLayout.LayoutParams sViewP=new LinearLayout.LayoutParams(screenW, heightOfInfo);
                        sViewP.topMargin=(int)(size.heightPixels*0.01);
                        LinParent.addView(sView, sViewP);

                        // Load blurred profile picture
                        RecyclingImageView imgV = new RecyclingImageView(ChatViewActivity.this);
                        imgV.setScaleType(ImageView.ScaleType.FIT_XY);
                        int circularDim = (int) (180 * density);
                        // This is the reveal level: floor((1 - endTimestamp/100) / 0.08375), at
                        // least 1, with no upper cap. endTimestamp 0 gives 11, and 50 gives 5.
                        // Level 7 and up shows age and bio, 8 and up adds the reveal button, and
                        // the question block gets the level capped at 6.
                        int timeBasedPercent=(int)Math.max(Math.floor(((1.0 - endTimestamp / 100.0) / 0.08375)),1);
                        try{
                            imgV.setImageBitmap(getCircularBlurImg(timeBasedPercent,del,circularDim));
                        }catch(Exception e){
                            try{ imgV.setImageResource(R.drawable.no_image);}catch(Exception e2){} }
                        linLayP.addView(imgV, new LinearLayout.LayoutParams(circularDim, circularDim));
                        double topMarginDiff=0;
                        if(timeBasedPercent>=7){
                            //age display with its respective background color
                            TextView ageDisplay = new TextView(ChatViewActivity.this);
                            try{
                                // bdayTime is in seconds. The age shown is never below 18.
                                ageDisplay.setText(" "+Math.max(18,del.getAge(bdayTime*1000L))+" Years ");
                            }catch(Exception e4){}
                            ageDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int) (circularDim / density * 0.07));
                            ageDisplay.setTextColor(0XFFFFFFFF);
                            ageDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
                            // measure(0,0) uses UNSPECIFIED in both directions, giving the text's
                            // natural size. The pill is that width plus 14dp, with corners at
                            // width/7.
                            ageDisplay.measure(0, 0); // must call measure!
                            int ageWidth = ageDisplay.getMeasuredWidth()+(int)(14*density);
                            GradientDrawable AgeCss=new GradientDrawable();
                            AgeCss.setColor(0x994D4D4D);
                            float radius=ageWidth / 7f;
                            AgeCss.setCornerRadius(radius);
                            ageDisplay.setBackground(AgeCss);
                            int ageH =ageDisplay.getMeasuredHeight();
                            LinearLayout.LayoutParams ageP=new LinearLayout.LayoutParams(ageWidth, ageH);
                            // The negative top margin pulls the age pill up over the bottom edge
                            // of the circular picture. Without the pill, topMarginDiff moves the
                            // question block by the same amount instead.
                            ageP.topMargin-=(ageH+(circularDim*0.06));
                            ageDisplay.setLayoutParams(ageP);
                            linLayP.addView(ageDisplay);
                        }else{
                            topMarginDiff=(circularDim*0.06);
                        }
                        int margin=(int)(screenW*0.05);
                        int maxWidth=screenW-(margin*2);
                        // Display the bio if timeBasedPercent is at least 7 & bio is available
                        if(timeBasedPercent>=7 && !bioTxt.equals("")){

                            TextView bioDisplay=new TextView(ChatViewActivity.this);
                            bioDisplay.setText(bioTxt);
                            float size2=Math.min(20f,dpSize-1f);
                            bioDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size2);
                            bioDisplay.setTextColor(0XFF000000);
                            int padding=(int)(10*density);
                            bioDisplay.setPadding(padding,padding,padding,padding);
                            // The bio is measured with a width of at most maxWidth so that its
                            // wrapped height sets the card height.
                            bioDisplay.measure(View.MeasureSpec.makeMeasureSpec(maxWidth,View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            GradientDrawable bioCss=new GradientDrawable();
                            bioCss.setColor(0xCCffffff);
                            int bioH=bioDisplay.getMeasuredHeight();
                            bioCss.setCornerRadius(Math.min(20f*density,bioH/7f));
                            bioDisplay.setBackground(bioCss);
                            LinearLayout.LayoutParams bioP=new LinearLayout.LayoutParams(maxWidth, bioH);
                            bioP.topMargin+=(int)(circularDim*0.06+(int)(15*density));
                            linLayP.addView(bioDisplay, bioP);
                        }
                        LinearLayout infoTemp;
                        try{
                            JSONObject questObj=new JSONObject(quest);
                            if(questObj.length()>0){
                                ArrayList<Object> questionsInfo=del.createAttributeText(ChatViewActivity.this,questObj, dbManager,
                                        dpSize,0xFFFF7373,maxWidth,margin*2,
                                        (int)(30*density-topMarginDiff),density,
                                        new DisplayImageOptions.Builder()
                                        .showImageOnLoading(null)
                                        .imageScaleType(ImageScaleType.EXACTLY)
                                        .cacheInMemory(false)
                                        .cacheOnDisk(false)
                                        .bitmapConfig(Bitmap.Config.RGB_565),mAnswers,null,Math.min(timeBasedPercent,6));
                                infoTemp=(LinearLayout)questionsInfo.get(0);
                            }else{
                                infoTemp=new LinearLayout(ChatViewActivity.this);
                            }
                        }catch(Exception e){Log.e("error","CV - failed answ for quest:"+e); e.printStackTrace();infoTemp=new LinearLayout(ChatViewActivity.this); }
                        linLayP.addView(infoTemp);
                        Button btn = null;
                        if(timeBasedPercent>=8){
                            GradientDrawable buttonCss=new GradientDrawable();
                            buttonCss.setColor(0xF2FF8080);
                            buttonCss.setCornerRadius(txtFHeight/4);
                            btn = new Button(ChatViewActivity.this);
                            // The label is "Reveal Profile" only when uControl is 1 or the own
                            // user id. Otherwise the user can only request a reveal.
                            if(uControl!=1 && uControl!=myUserId){
                                btn.setText("Request to Reveal");
                            }else{
                                btn.setText("Reveal Profile");
                            }
                            btn.setTextColor(0XFFFFFFFF);
                            float size2=txtFHeight*0.15f;
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Math.min(((AppDelegate) getApplication()).getDpSize(),size2));
                            btn.setBackground(buttonCss);
                            try{
                                btn.setOnTouchListener(del.getImgBtnHighlight());
                            }catch(Exception ex){}
                            btn.measure(0, 0);
                            int btnW = (int) (btn.getMeasuredWidth()*1.4);
                            int btnH = (int) (btn.getMeasuredHeight()*1.1);
                            int xstart=(screenW-btnW)/2;
                            Log.e("debug","txt:"+txtFHeight+" other:"+btnH);
                            // screenW - 2*xstart equals btnW to within rounding. The height is
                            // capped at txtFHeight, and the top margin centres the button in the
                            // leftover space.
                            LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(screenW-(xstart*2),Math.min(txtFHeight,btnH));
                            btnP.topMargin=(txtFHeight>btnH?((txtFHeight-btnH)/2):0)+-(int)(screenH*0.004);
                            if(is17SDK){btnP.setMarginStart(xstart);}else{btnP.leftMargin=xstart;}
                            btn.setLayoutParams(btnP);
                            // revealType 1 means a request is already out. The button is dimmed,
                            // and tapping it shows an alert instead of sending again.
                            if(revealType==1){btn.setAlpha(0.5f);}
                            LinParent.addView(btn);
                        }
                        int pageX=-1;
                        try{
                            RelativeLayout relImg = (RelativeLayout)findViewById(R.id.seventeen);
                            if(relImg!=null){
                                pageX=(int)(relImg.getX()+relImg.getWidth()/2);
                            }
                        }
                        catch(Exception ex){}
                        if (pageX==-1){pageX=screenW/2;}
                        // The overlay starts at scale 0, centred on the progress image (seventeen)
                        // or on the screen middle, and grows into place over 350ms.
                        LinParent.setX(pageX-(screenW/2));
                        LinParent.setY(del.getTopHeight(0)-(screenH/2));
                        LinParent.setScaleX(0f);
                        LinParent.setScaleY(0f);
                        LinParent.animate()
                                .setDuration(350)
                                .scaleY(1f)
                                .scaleX(1f)
                                .x(0)
                                .y(0);
                        try{
                            final Dialog overlayInfo = new Dialog(ChatViewActivity.this);
                            overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Window window = overlayInfo.getWindow();
                            if (window != null) {
                                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                            overlayInfo.setContentView(LinParent, new LinearLayout.LayoutParams(screenW, size.heightPixels));
                            overlayInfo.show();
                            overlayInfo.setOnKeyListener(new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface mdialog, int keyCode, KeyEvent event) {
                                    // Back is handled on key down and consumed, so the overlay
                                    // closes through removePartialProfile rather than by the
                                    // dialog's own dismiss.
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()!=KeyEvent.ACTION_UP) {
                                        removePartialProfile(screenW, screenH, LinParent, mdialog);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            exitBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    removePartialProfile(screenW, screenH, LinParent, overlayInfo);
                                }
                            });
                            registerForContextMenu(flagBtn);
                            flagBtn.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    view.setId(R.id.twentyOne);
                                    openContextMenu(view);
                                }
                            });
                            flagBtn.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    view.setId(R.id.twentyOne);
                                    openContextMenu(view);
                                    return true;
                                }
                            });
                            if(btn!=null){
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (revealType == 1 && (uControl != 1 && uControl != myUserId)) {
                                            displayAlert("Already Requested","You already requested to reveal each other. Please wait for "+originalTitle+" to respond.", ChatViewActivity.this);
                                        } else {
                                            rqstProfile();
                                            removePartialProfile(screenW, screenH, LinParent, overlayInfo);
                                        }
                                    }
                                });
                            }
                            //the badge stays unless a new reveal position is reached
                            if(revealPos>=8 || revealPos>=timeBasedPercent){
                                return;
                            }
                            revealPos=timeBasedPercent;
                            dbManager.execQuery("update tbl_con set revealPos="+timeBasedPercent+" where user_id="+Integer.parseInt(toId));
                        }catch(Exception e){Log.e("error","CV - failed to display partial:"+e);return; }

                    } catch (Exception ex) {
                        Log.e("error", "CV overlay cant be added:" + ex);
                        return;
                    }
                    try{
                        // Reached only after revealPos was updated. The red badge (twenty) is
                        // hidden, not removed.
                        findViewById(R.id.twenty).setVisibility(View.INVISIBLE);
                    }catch(Exception ex){}

                }
            });

            // 0.67 / 0.08375 = 8, so this branch covers levels 1 to 7, the same scale as the
            // overlay. For example, dimX 0.5 gives level 5. From level 8 on, the loading drawable
            // is shown instead, at 1.5 times the image size.
            if(dimX<0.67){
                setImgProgress((int)Math.max(1,Math.floor(dimX/0.08375)),del,vi,infoTitle);
            }else{
                int newDim=(int)(animatedImgH*1.5);
                vi.setImageBitmap(del.getRoundedCornerBitmap(del.bmsize(BitmapFactory.decodeResource(getResources(),R.drawable.loading),newDim,newDim),newDim/2));
            }
            RelativeLayout.LayoutParams viP = new RelativeLayout.LayoutParams(animatedImgH,animatedImgH);
            viP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GradientDrawable roundedBgVi=new GradientDrawable();
            roundedBgVi.setColor(0xFFFFFFFF);
            roundedBgVi.setCornerRadius(animatedImgH/2);
            vi.setBackground(roundedBgVi);
            LinearLayout imgLay=new LinearLayout(ChatViewActivity.this);
            RelativeLayout relImg=new RelativeLayout(this);
            relImg.setId(R.id.seventeen);
            TextView badge = new TextView(this);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(0x00FFFFFF);
            badge.setBackgroundResource(0);
            badge.setVisibility(View.VISIBLE);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable buttonCssUpload=new GradientDrawable();
            badge.setTextColor(0XFFFFFFFF);
            float badgeS=animatedImgH*0.36f;
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP,badgeS/density);
            int len=(int)(badgeS*1.3);
            buttonCssUpload.setColor(0xFFFF0000);
            buttonCssUpload.setCornerRadius(len/2);
            badge.setBackground(buttonCssUpload);
            RelativeLayout.LayoutParams badgeP = new RelativeLayout.LayoutParams(len,len);
            badgeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            badge.setId(R.id.twenty);//assign id
            relImg.addView(redBg,redBgP);
            relImg.addView(vi,viP);
            relImg.addView(badge,badgeP);
            imgLay.addView(relImg, new LinearLayout.LayoutParams(bgDim,bgDim));
            imgLay.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams  relPImgLay=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relPImgLay.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressDisplay.addView(imgLay,relPImgLay);
            // At 100 the row is still built in full and only made invisible, keeping its height.
            if(endTimestamp==100){
                progressDisplay.setVisibility(View.INVISIBLE);
            }
        }
        SharedPreferences alerts = getSharedPreferences("info",MODE_PRIVATE);
        try{
            //"alerts" holds a json array of alert keys, alert on msg edit if it contains "editMsg"
            String data = alerts.getString("alerts", null);
            if (data != null && del.indexOfObj(new JSONArray(data),"editMsg")!=-1) {
                alertEditMsg=true;
            }else{
                alertEditMsg=false;
            }
        }catch (Exception ex) { alertEditMsg=false; }

        /* load sending sounds */
        try{

            // SoundPool.Builder exists from API 21. Both paths allow 5 streams at once.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder sp = new SoundPool.Builder();
                sp.setMaxStreams(5);
                this.sp = sp.build();
            } else {
                this.sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            sentSound=this.sp.load(this, R.raw.msg_sent, 1);
            deleteSound = this.sp.load(this, R.raw.msg_remove, 1);
            editSound = this.sp.load(this, R.raw.msg_edit, 1);
            typeSound = this.sp.load(this, R.raw.msg_typing, 1);
            postponeSound = this.sp.load(this, R.raw.postpone, 1);
            revealSound = this.sp.load(this, R.raw.prof_reveal, 1);
            revealRqstSound = this.sp.load(this, R.raw.prof_reveal_rqst, 1);
        }catch(Exception ex){ex.printStackTrace();Log.e("error","cv sound exception:"+ex);deleteSound=editSound=typeSound=postponeSound=revealSound=revealRqstSound=sentSound=0;
        }
    }

/*=================================================================================================*/
/*                                          CONVERSATION VIEW                                      */
/*=================================================================================================*/

  /**
   * Request code 1 opens the gallery and 2 opens the camera. An empty or denied result does
   * nothing, so the user has to tap again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
      switch (requestCode){
        case 1:
          openGallery();
          break;
        case 2:
          dispatchTakePictureIntent();
          break;
      }
    }
  }

  /**
   * Request code 1 is reused for the gallery result. onActivityResult tells sources apart by the
   * "page" extra, not by request code.
   */
  void openGallery(){
    Intent intent = new Intent(this, CustomGallery.class);
    intent.putExtra("max",10);
    intent.putExtra("page",1);
    intent.putExtra("prevImgs","");
    startActivityForResult(intent,1);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent intent){
    // -1 is Activity.RESULT_OK. Cancelled or failed results are ignored entirely.
    if(resultCode==RESULT_OK){
      if(requestCode==CAMERA_REQUEST){
        // Drops the first five characters of the stored path so decodeFile gets a plain file path.
        mCurrentPhotoPath = mCurrentPhotoPath.substring(5);
        AppDelegate del = (AppDelegate) getApplication();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // The decoder rounds the sample size down to a power of two, so this acts as 8: a
        // 4000x3000 photo decodes to 500x375. Only the width/height ratio is used below.
        options.inSampleSize = 15;
        options.inJustDecodeBounds = false;
        Bitmap img = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        img = del.getCorrectOrientation(img, mCurrentPhotoPath);
        ArrayList<String> temp_imgOrder = new ArrayList<>();
        JSONObject temp_imgsToUpload = new JSONObject();
        // The id is Unix seconds, which is enough because this branch only ever adds one image.
        String imgId = String.valueOf((int) (System.currentTimeMillis() / 1000));
        try {
          // Stores the path and the aspect ratio, e.g. 500/375 gives "1.3333333333333333".
          temp_imgsToUpload.put(imgId, "['" + mCurrentPhotoPath + "','" + (double) img.getWidth() / img.getHeight() + "']");
          temp_imgOrder.add(imgId);
        } catch (Exception e1) {
          e1.printStackTrace();
        }
        // Rewrites the activity's own intent so the camera result falls through into the same
        // "gallery" branch as CustomGallery results.
        intent = getIntent();
        intent.putExtra("page","gallery");
        intent.putExtra("imgOrder",temp_imgOrder.toArray(new String[temp_imgOrder.size()]));
        intent.putExtra("imgsToUpload", temp_imgsToUpload.toString());
      }
      String page = intent.getStringExtra("page");
      if(page!=null){
        if(page.equals("gallery")){
          String[] QueImgOrder = new String[0];
          String[] addOrder = intent.getStringArrayExtra("imgOrder");
          if(addOrder.length!=0){
            int len1 = QueImgOrder.length;
            int len2 = addOrder.length;
            String[] a = new String[len2];
            // QueImgOrder is always empty here, so this copies nothing and the result equals
            // addOrder.
            System.arraycopy(QueImgOrder,0,a,0,len1);
            System.arraycopy(addOrder,0,a,0,len2);
            QueImgOrder = a;
            JSONObject QueImgsToUpload;
            try {
              QueImgsToUpload = new JSONObject(intent.getStringExtra("imgsToUpload"));
            } catch (JSONException e1) {
              QueImgsToUpload = new JSONObject();
              e1.printStackTrace();
            }
            // When convoId equals toId, images are held in the saved fields and a placeholder is
            // sent over the socket behind a blocking overlay. Otherwise sendMsg handles them
            // directly.
            if(convoId.equals(toId)){
              AppDelegate del = (AppDelegate) getApplication();
              if(del.isSocketConnected){
                imgsQueSend = true;
                savedQueImgOrder = QueImgOrder;
                savedQueImgsToUpload = QueImgsToUpload;
                JSONArray uploadP = new JSONArray();
                // Five slots, the same shape as the edit payload [-4, msgId, info[3], info[2],
                // info[4]].
                uploadP.put(-1);
                uploadP.put(0);
                uploadP.put("");
                uploadP.put("");
                uploadP.put("");

                RelativeLayout relParent = (RelativeLayout)findViewById(R.id.relParent);
                final LinearLayout overlay = new LinearLayout(this);
                overlay.setId(R.id.fifteen);
                // 0x99 alpha is about 60% opaque black.
                overlay.setBackgroundColor(0x99000000);
                overlay.setGravity(Gravity.CENTER);
                // Consumes every touch so nothing underneath can be used while the upload is
                // pending.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                    return true;
                  }
                });
                DisplayMetrics size = getResources().getDisplayMetrics();
                LinearLayout.LayoutParams overlayP = new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels-del.getTopHeight(2));
                ProgressBar spinner = new ProgressBar(this,null,android.R.attr.progressBarStyle);
                overlay.addView(spinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

                // Added fully transparent so the next line fades it in over 200 ms.
                overlay.setAlpha(0);
                relParent.addView(overlay,overlayP);
                overlay.animate().setDuration(200).alpha(1);

                BgData bgData2 = new BgData();
                bgData2.action="sendMsg";
                bgData2.jsonA=uploadP;
                new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData2);
              }else{displayAlert("Alert","Please check your network connection before sending a picture.",this);}
            }else{sendMsg(true,QueImgsToUpload,QueImgOrder,null,null);}
          }
        }else if(page.equals("edit")){
          // msgInfo must have at least five elements: index 0 is the message id, and 2, 3 and 4
          // are forwarded.
          try {editedInfoArray = new JSONArray(intent.getStringExtra("msgInfo"));

            BgData bgData = new BgData();
            bgData.action="updateDbEdit";
            bgData.jsonA=editedInfoArray;
            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData);
            int msgId = editedInfoArray.getInt(0);
            // An id of -1 means the entry is matched by element 2 as a quoted string with flag 1.
            // Any other id is matched numerically with flag 0.
            if(msgId!=-1){updateQueue(-4,new JSONArray("["+msgId+"]"),0,null,null);}
            else{updateQueue(-4,new JSONArray("['"+editedInfoArray.get(2)+"']"),1,null,null);}

            // E.g. msgId 12 gives [-4,12,info[3],info[2],info[4]].
            JSONArray uploadP = new JSONArray("[-4,"+msgId+"]");
            uploadP.put(editedInfoArray.get(3));
            uploadP.put(editedInfoArray.get(2));
            uploadP.put(editedInfoArray.get(4));
            BgData bgData2 = new BgData();
            bgData2.action="sendMsg";
            bgData2.jsonA=uploadP;
            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData2);
          }catch (JSONException e1){Log.e("error","cv result - failed to decode jsonarray:"+e1);e1.printStackTrace();}
          // Cleared even when decoding failed, so a later edit never sees stale data.
          editedInfoArray = null;
        }
      }
    }
  }

  /**
   * Builds the bottom panel that replaces the message input. It has three states: unmatched (text
   * only), this user decides (Reveal and Unmatch), or waiting for the other side (one request
   * button).
   */
  void convoStandBy(final int screenW,int screenH,float density,AppDelegate del,final ListView list){
    setuControl();
    removeKeyboard(findViewById(R.id.msgText));
    String msgTxtDis = originalTitle;
    int fontS,viewHeight,topBottomMargin,singleBtnH,xstart,maxWidth,singleBtnW;
    RelativeLayout relParent = (RelativeLayout)findViewById(R.id.relParent);
    final LinearLayout approvalView = new LinearLayout(this);
    approvalView.setId(R.id.twentyTwo);
    approvalView.setOrientation(LinearLayout.VERTICAL);
    approvalView.setBackgroundColor(0xF2FFFFFF);
    approvalView.setGravity(Gravity.CENTER_HORIZONTAL);
    approvalView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    final boolean userDecides;
    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)list.getLayoutParams();
    // This rule depends on the panel's id being twentyTwo, set above, so the list stays above the
    // panel.
    listParams.addRule(RelativeLayout.ABOVE, R.id.twentyTwo);
    if(isLocked>0){
      viewHeight = (int)(screenH*0.187);
      msgTxtDis = "Sorry,\n"+msgTxtDis+" decided to unmatch.";
      fontS = (int)((viewHeight*0.16)/density);
      topBottomMargin = (int)(viewHeight*0.22);
      singleBtnH = 0;
      userDecides=false;
    }else if(uControl == 1 || uControl == myUserId){
      viewHeight = (int)(screenH*0.265);
      msgTxtDis = "Time is up! Now it's up to you:";
      fontS = (int)((viewHeight*0.1)/density);
      topBottomMargin = (int)(viewHeight*0.10);
      singleBtnH = (int)(viewHeight*0.22);
      userDecides=true;
    }else{
      msgTxtDis+="'s response";
      msgTxtDis= "Waiting for "+msgTxtDis;
      viewHeight = (int)(screenH*0.187);
      fontS = (int)((viewHeight*0.13)/density);
      topBottomMargin = (int)(viewHeight*0.17);
      singleBtnH = (int)(viewHeight*0.285);
      userDecides=false;
    }

    xstart = (int)(screenW*0.04);
    maxWidth = screenW-(xstart*2);
    TextView txtLbl = new TextView(this);
    txtLbl.setText(msgTxtDis);
    txtLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontS);
    txtLbl.setTypeface(null,Typeface.BOLD);
    txtLbl.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams txtP = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    txtP.topMargin=topBottomMargin;
    txtP.bottomMargin=topBottomMargin;
    approvalView.addView(txtLbl,txtP);

    RelativeLayout.LayoutParams approvalP = new RelativeLayout.LayoutParams(screenW,viewHeight);
    approvalP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    relParent.addView(approvalView,approvalP);
    // The locked state gets no buttons, which matches singleBtnH being 0 there.
    if(isLocked < 1){
      final View.OnTouchListener touchBtn = del.getImgBtnHighlight();
      singleBtnW = (int) (maxWidth*0.65);

      Button accept = new Button(this);
      accept.setTextColor(0xFFFFFFFF);
      accept.setTextSize(TypedValue.COMPLEX_UNIT_DIP,((float)((singleBtnH*0.4)/density)));
      roundedCss(0xFFFF8080,(singleBtnH/4),accept);
      accept.setTypeface(null, Typeface.BOLD);
      // In the waiting state with revealType 1, a request is already pending, so the button starts
      // dimmed.
      if(!userDecides && revealType==1){accept.setAlpha(.5f);}
      accept.setPadding(0,0,0,0);
      accept.setOnTouchListener(touchBtn);
      accept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The first tap dims the button. A pending request shows an alert instead of calling
          // rqstProfile again.
          if(v.getAlpha() != 0.5f){v.setAlpha(0.5f);}

          if(revealType==1 && !userDecides){displayAlert("Already Requested","You already requested to reveal each other. Please wait for "+originalTitle+" to respond.",ChatViewActivity.this);}
          else{rqstProfile();}
        }
      });
      LinearLayout.LayoutParams thisP = new LinearLayout.LayoutParams(singleBtnW,singleBtnH);
      approvalView.addView(accept,thisP);

      if(userDecides){
        Button unMatchBtn = new Button(this);
        unMatchBtn.setText("Unmatch");
        unMatchBtn.setTextColor(0xFF666666);
        unMatchBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,((float)((singleBtnH*0.4)/density)));
        roundedCss(0xFFCCCCCC,(singleBtnH/4),unMatchBtn);
        unMatchBtn.setTypeface(null, Typeface.BOLD);
        unMatchBtn.setPadding(0,0,0,0);
        unMatchBtn.setOnTouchListener(touchBtn);
        unMatchBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            flagUser("unmatch","Unmatch");
          }
        });
        LinearLayout.LayoutParams revealP = new LinearLayout.LayoutParams(singleBtnW,singleBtnH);
        if(userDecides){revealP.topMargin=topBottomMargin;}
        approvalView.addView(unMatchBtn, revealP);
        accept.setText("Reveal Profile");
      }else{accept.setText("Request to Reveal");}
    }
  }
  void performFlag(String action){
    try{
      DBManager dbManager = new DBManager();
      // toId is escaped before it goes into the SQL string.
      Cursor c = new DBManager().select("select convoId from tbl_con where user_id=" + DatabaseUtils.sqlEscapeString(toId), null);
      if(c.getCount() > 0){
        c.moveToFirst();
        String curr_convoId = c.getString(0);
        c.close();
        if (curr_convoId != null) {
          // Acts only if the stored conversation for this user is still the one on screen.
          if (curr_convoId.equals(convoId)) {
            AppDelegate del = (AppDelegate) getApplication();
            if(del.isSocketConnected){
              if(del.send(0,new JSONArray("[['"+getSharedPreferences("info",Context.MODE_PRIVATE).getString("i","")+"'],['"+action+"',{'callback':'unmatchCallback'},'"+toId+"','"+convoId+"']]"),true)<1){
              }
              // The local row is removed once the send has been made on a connected socket,
              // whatever send returned.
              dbManager.execQuery("delete from tbl_con where user_id=" + DatabaseUtils.sqlEscapeString(toId));
            }else{
              new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("There was a problem communicating with server, please try again.")
                .setCancelable(false)
                .setNegativeButton("Okay",null).create().show();
            }
          }
        }
      }
    }catch (Exception e){Log.e("error","Chats  - alertDialog, failed to get jsonarray info:" + e);e.printStackTrace();}
  }

  /**
   * action goes to the server and displayAction only to the text. E.g. ("unmatch","Unmatch") gives
   * the title "Unmatch?" and "...to unmatch this user?".
   */
  void flagUser(final String action,String displayAction){
    new AlertDialog.Builder(this)
      .setTitle(displayAction+"?")
      .setMessage("Are you sure you want to " + displayAction.toLowerCase() + " this user? This action cannot be undone.")
      .setCancelable(false)
      .setNegativeButton("Cancel",null)
      .setPositiveButton("Yes, I'm sure",new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        performFlag(action);
      }
    }).create().show();
  }

  /**
   * Errors while hiding the keyboard are logged and never thrown.
   */
  void removeKeyboard(View msgV){try{InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(msgV.getWindowToken(), 0);}catch (Exception ex){Log.e("error","failed to remove keyboard CV:"+ex);}}

  /**
   * Prefers an already blurred copy in pBlur. Otherwise it blurs the pImg copy and saves the
   * result to pBlur, so later calls skip the blur.
   */
  Bitmap getCircularBlurImg(int currentPos,AppDelegate del,int circularDim){
    Bitmap img,roundedCornerBitmap;
    try{
      img = null;boolean manualBlur=false;
      File path = new File(getFilesDir(),"pBlur/"+aws_id+".jpeg");
      if(!path.exists()){
        manualBlur=true;
        path = new File(getFilesDir(),"pImg/"+aws_id+".jpeg");
      }
      int[] imgSize = del.getImgDim(0,path.getAbsolutePath());
      // -1 from getImgDim means the size is unknown, and decoding is skipped in favour of
      // no_image.
      if(imgSize[0]!=-1){img= BitmapFactory.decodeFile(path.getAbsolutePath());}
      int no_imgN = R.drawable.no_image;
      if(img==null){
        imgSize=new int[2];
        img=BitmapFactory.decodeResource(getResources(),no_imgN);
        imgSize[0]=img.getWidth();
        imgSize[1]=img.getHeight();
      }
      int imgW=imgSize[0],imgH=imgSize[1];
      // Centre-crops to a square, e.g. 800x600 takes x from 100 and gives 600x600.
      if(imgW>imgH){
        img = Bitmap.createBitmap(img, (imgW-imgH)/2, 0, imgH, imgH);
      }else if(imgW>0){
        img = Bitmap.createBitmap(img, 0, (imgH-imgW)/2, imgW, imgW);
      }else{
        img=BitmapFactory.decodeResource(getResources(),R.drawable.no_image);
      }
      if(manualBlur && img!=null) {
        // Equals (33 - endTimestamp)/66, floored at 0.1: 0 gives 0.5, and 30 gives 0.045, so 0.1.
        float scale = Math.max(0.1f,(100-((float)endTimestamp)-67)/66f);
        // The net radius is endTimestamp/3, clamped to 0.01..10: 15 gives 5, and 30 or more gives
        // 10.
        float rad = (float)endTimestamp/(float)100;
        rad = (float)(1.0-(1-rad));
        rad/=(float)0.03;
        rad = Math.max(0.01f,rad);
        rad = Math.min(rad,10f);
        img = del.blur(this,img,scale,rad);
        String finIdNum=aws_id+".jpeg";
        del.compressConImgResave(new File(getFilesDir(),"pBlur/"+finIdNum), new File(getFilesDir(),"pBlurT/"+finIdNum), finIdNum, img);
      }
      // Works at 1.5 times the target size, with a corner radius of half the side, so the result
      // is a full circle. E.g. 100 gives 150x150 with radius 75.
      final int newDim = (int)(circularDim*1.5);
      roundedCornerBitmap = del.getRoundedCornerBitmap(del.bmsize(img, newDim, newDim), newDim/2);
    }catch(Exception e){
      roundedCornerBitmap=null;
      try{roundedCornerBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.no_image);}
      catch(Exception e1){}
    }
    return roundedCornerBitmap;
  }

  // Shrinks the dialog content toward the profile image, then closes the dialog
  void removePartialProfile(int screenW,int screenH,LinearLayout LinParent,final DialogInterface mdialog){
    int pageX=-1,pageY=-1;
    try{
      RelativeLayout relImg = (RelativeLayout)findViewById(R.id.seventeen);
      if(relImg!=null){pageX=(int)(relImg.getX()+relImg.getWidth()/2);}
    }catch(Exception e1){}
    // Falls back to the horizontal screen centre when the image view is missing.
    if(pageX==-1){pageX=screenW/2;}
    try{pageY=((AppDelegate)getApplication()).getTopHeight(0);}catch(Exception e1){}
    // For a full-screen view, this offset brings its centre to (pageX, pageY) while it shrinks.
    // E.g. screenW 1080 with an image centre at 540 gives x 0.
    LinParent.animate().setDuration(350).scaleY(0).scaleX(0).x(pageX-screenW/2).y(pageY-screenH/2).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The dialog closes only after the animation ends.
        mdialog.cancel();
      }
    });
  }

  void setImgProgress(int currentPos,AppDelegate del,RecyclingImageView vi,TextView itsMatch){
    // Position 7 always shows the bio icon and never touches itsMatch.
    if(currentPos==7){
      try{
        vi.setImageResource(R.drawable.bio_icon);
      }catch (Exception | OutOfMemoryError  e1){}
    }else{
      boolean txtWasSet = false;
      DBManager dbManager = new DBManager();
      Cursor cursor = dbManager.select("select questions from tbl_info",null);
      JSONObject mAnswers;
      if(cursor.getCount()>0){
        cursor.moveToFirst();
        try{mAnswers = new JSONObject(cursor.getString(0));
        }catch (JSONException e){mAnswers=new JSONObject();e.printStackTrace();}
      }else{mAnswers=new JSONObject();}
      cursor.close();
      cursor = dbManager.select("select quest from tbl_con where user_id="+DatabaseUtils.sqlEscapeString(toId),null);
      JSONObject quest;
      if(cursor.getCount()>0){
        cursor.moveToFirst();
        try{quest = new JSONObject(cursor.getString(0));}catch(Exception e){quest=new JSONObject();}
      }else{quest=new JSONObject();}
      cursor.close();
      // The position is passed negated.
      ArrayList<Object> returnA=del.createAttributeText(this, quest, dbManager, del.getDpSize(), 0xFFFF7373, 0,0,0,0f,null,mAnswers,null,(currentPos*-1));
      JSONArray questInfo=null;
      // Anything other than a JSONArray at index 0 leaves questInfo null, so no image is shown and
      // the default text is used.
      try{questInfo=(JSONArray) returnA.get(0);}catch(Exception e1){}
      if(questInfo!=null){
        try{
          del.setQuestImg(questInfo.getString(0), vi, new DisplayImageOptions.Builder().showImageOnLoading(null).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565), null, 0);
        }catch (Exception e){e.printStackTrace();}
        try {
          // A final element of "0" means no idea text. "1" picks from the "Y" list and anything
          // else from the "N" list.
          if (itsMatch != null && !questInfo.get(questInfo.length()-1).equals("0")) {
            // Records quest id to answer. Failures here are ignored so the text can still be set.
            try{chat_quest.put(questInfo.getString(0),questInfo.getString(questInfo.length()-1));
            }catch (Exception e){}
            cursor=dbManager.select("select ideas from tbl_questions where quest_id="+DatabaseUtils.sqlEscapeString(questInfo.getString(0)),null);
            if(cursor.getCount()>0){
              cursor.moveToFirst();
              try{JSONObject ideasO = new JSONObject(cursor.getString(0));
                JSONArray ideasA = ideasO.getJSONArray((questInfo.get(questInfo.length()-1).equals("1")?"Y":"N"));
                // An empty ideas list makes nextInt throw. That is caught and the default text is
                // used.
                itsMatch.setText(ideasA.getString(new Random().nextInt(ideasA.length())));
                txtWasSet=true;
              }catch (Exception e){}
            }
            cursor.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The default text covers every path where no idea was picked.
      if(itsMatch!=null && !txtWasSet){
        try{itsMatch.setText("You both liked each other,\nnow start to chat, it may lead to a date.");}catch(Exception e){e.printStackTrace();}
      }
    }
  }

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

        if (revealStopper != null) {
            revealStopper.cancel();
            revealStopper = null;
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

                            BgInfo bgInfo = new BgInfo();
                            bgInfo.options = options;
                            // Taken before dict.put below, so idx equals the index of the entry
                            // appended for this image.
                            bgInfo.idx = dict.length();
                            bgInfo.img_id = originalMongoId;
                            bgInfo.checkFlipped = true;
                            bgInfo.imgGalleryPath = imgGalleryPath;
                            bgInfo.dirPath = imgToChat;
                            bgInfo.thumbPath = imgToThumb;
                            bgInfo.del = del;

                            BgData bgData = new BgData();
                            bgData.action = "sendMsg";
                            // Upload params for images: [1, msg_id, ratio, originalId, chat path,
                            // thumb path].
                            bgData.jsonA = new JSONArray("[1," + msgId + "," + wh_ratio + ",'" + originalMongoId + "','" + imgToChat + "','" + imgToThumb + "']");

                            (new saveImgFile()).execute(bgInfo);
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
            bgData.jsonA = new JSONArray().put("").put(new JSONArray());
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

    void updateQueue(int q, JSONArray msgIds, int originalCompare, JSONObject dictExtra, String serverTime) {
        if(directMsgCardView){

        }else {
            int dictS = dict.length(); //decremented before first use because index starts from 0
            AppDelegate del = (AppDelegate) getApplication();
            int idx;
            boolean reload = false;
            ListView list = (ListView) findViewById(R.id.listView);
            int min = list.getFirstVisiblePosition();
            int max = list.getLastVisiblePosition();
            // Walks from the last message to the first, so removing row dictS never shifts a row
            // still to be visited. With an empty dict the counter goes from 0 straight to -1 and
            // the loop body never runs.
            while (--dictS != -1) { //from last to first
                if(msgIds.length()==0){//no messages to modify - so get out
                    break;
                }
                try {

                    JSONArray changedArr = dict.getJSONArray(dictS);
                    int compareNum = -1;
                    if (originalCompare == 0) {
                        compareNum = changedArr.getInt(0);
                    }

                    // originalCompare 0 matches on the number in slot 0 of a row. Any other value
                    // matches on the string in slot 2.
                    if (originalCompare == 0 && (idx = del.indexOfInt(msgIds, compareNum)) != -1) {
                        // Each matched id is dropped from msgIds, so an id updates at most one
                        // row. The loop stops early once every id has been matched.
                        msgIds = del.removeAtIdx(msgIds, idx);
                    } else if (originalCompare != 0 && (idx = del.indexOfObj(msgIds, changedArr.getString(2))) != -1) {
                        msgIds = del.removeAtIdx(msgIds, idx);
                    } else {
                        continue;
                    }

                    if (originalCompare >= 2) {
                        if (originalCompare == 2) {
                            // With no replacement data the row is marked removed. Status becomes
                            // 4, the text is replaced and slots 7 and 8 are zeroed.
                            if (dictExtra == null) {//message is unsent
                                String mynewtxt = "Message was removed";
                                changedArr.put(6, 4);
                                changedArr.put(3, mynewtxt);
                                changedArr.put(7, 0);
                                changedArr.put(8, 0);
                            } else {
                                // The new text is looked up in dictExtra by the row's slot 2 id,
                                // so every id passed in must be a key there.
                                String mynewtxt = dictExtra.getJSONObject(changedArr.getString(2)).getString("txt");
                                String msg_id = changedArr.getString(4);
                                changedArr.put(6, 0);
                                changedArr.put(7, 1);
                                changedArr.put(3, mynewtxt);
                            }

                            dict.put(dictS, changedArr); //replace the modified version where it was before
                            if (!reload) {
                                reload = true;
                            }

                        } else {
                            // Removes the row from dict and its display entry from amount, and
                            // lowers amtDisplay, so the three stay in step. The index comes from
                            // dictS before dict shrinks.
                            dict = del.removeAtIdx(dict, dictS); //delete
                            amtDisplay -= 1;
                            amount.remove(getIdxOfAmount(dictS));//delete
                            if (!reload) {
                                reload = true;
                            }
                        }
                        continue;
                    }

                    View tempcell = null;
                    // Only rows between the first and last visible positions have a child view.
                    // Rows off screen are redrawn by the reload after the loop.
                    if(dictS >= min && dictS <= max) {
                        int midx = getIdxOfAmount(dictS);
                        tempcell = list.getChildAt(midx - min); //the row you want to modify
                    }
                    // q -4 copies the text in slot 3 of editedInfoArray into every matched row.
                    if (q == -4) {
                        String newTxtEdited = editedInfoArray.getString(3);
                        changedArr.put(3, newTxtEdited);
                        changedArr.put(6, 1);
                        changedArr.put(7, 1);
                        if (serverTime != null) {
                            changedArr.put(8, serverTime);
                        }

                        dict.put(dictS, changedArr); //replace the modified version where it was before
                        if (!reload) {
                            reload = true;
                        }

                        continue;
                    }

                    if (q == 0) {
                        changedArr.put(6, 0);
                    } else {
                        changedArr.put(6, 2);
                    }

                    changedArr.put(8, 0);
                    if (serverTime != null) {
                        // Slot 7 must be read before it is cleared below. While it is 0 the server
                        // time goes into slot 4; otherwise it goes into slot 8.
                        if (changedArr.getInt(7) == 0) {
                            changedArr.put(4, serverTime);
                        } else {
                            changedArr.put(8, serverTime);
                        }
                    }

                    changedArr.put(7, 0);
                    dict.put(dictS, changedArr); //replace the modified version where it was before

                    if (!changedArr.getString(3).equals("")) { //message has text
                        // A row is patched in place only if no full reload is pending and it is on
                        // screen. Once one row needs a reload, every later row takes the reload
                        // too.
                        if (reload || tempcell == null) {
                            reload = true;
                        } else {
                            final View cell = tempcell;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView makeText = (TextView) cell.findViewById(R.id.bubbleMsg);
                                    if (q == 0 || q == 2) {
                                        try {
                                            if (changedArr.getInt(6) == 2 && q == 2) {
                                                makeText.setAlpha(0.8f);
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.unsent_icon);
                                            } else {
                                                makeText.setAlpha(1.0f);
                                                if (changedArr.getInt(6) == 0 && (changedArr.getInt(7) == 0 && changedArr.getInt(4) > last_read || changedArr.getInt(8) > last_read)) {
                                                    ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);
                                                } else { //read
                                                    ((ImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.read);
                                                }
                                            }
                                        } catch (Exception err) {
                                            Log.e("error", "cv - failed to get (1):" + err);
                                            err.printStackTrace();
                                        }
                                        try {
                                            if (serverTime != null) { //if was sent to server
                                                if (changedArr.getInt(8) == 0) {
                                                    boolean appendTime = true; //add time to end of string

                                                    // serverTime is in seconds and is multiplied by 1000
                                                    // for milliseconds. For example, 1700000000 becomes
                                                    // 1700000000000.
                                                    Spanned timeString = Html.fromHtml("<small>" + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(Long.valueOf(Integer.parseInt(serverTime)) * 1000l) + "</small>");
                                                    String txt = changedArr.getString(3);
                                                    Bidi bidi = new Bidi(txt, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                    if (bidi.getBaseLevel() == 0) { //LTR
                                                        makeText.setText(TextUtils.concat(txt, "  ", timeString));
                                                        // txt is never empty here, because of the text check
                                                        // above, so reading its last character is in range.
                                                        bidi = new Bidi("" + txt.charAt(txt.length() - 1), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                        if (bidi.getBaseLevel() == 0) { //last character is LTR

                                                            if (!Character.isLetter(txt.charAt(txt.length() - 1))) {
                                                                // Trailing digits or punctuation carry no direction
                                                                // of their own. The scan goes back to the last
                                                                // letter, and if that letter is right-to-left the
                                                                // time goes on its own line.
                                                                for (int i = txt.length() - 1; i > -1; i--) { //go from back to first letter to see if it's ltr
                                                                    if (Character.isLetter(txt.charAt(i))) {
                                                                        bidi = new Bidi("" + txt.charAt(i), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                                        if (bidi.getBaseLevel() == 1) {
                                                                            appendTime = false; //RTL - so we must add in newline
                                                                        }
                                                                        break; //break loop
                                                                    }
                                                                }
                                                            }

                                                            if (appendTime) {
                                                                // Measures the bubble at most 75.625% of the screen
                                                                // width. On a 1080 px screen that is 816 px. If the
                                                                // text plus time wraps past one line, the time moves
                                                                // to the next line.
                                                                makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (getResources().getDisplayMetrics().widthPixels * 0.75625), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                                if (makeText.getLineCount() != 1) {
                                                                    appendTime = false;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (!appendTime) { //add it on next line instead
                                                        makeText.setText(TextUtils.concat(txt, "\n", timeString));
                                                    }

                                                }
                                            }
                                        } catch (JSONException err) {
                                            err.printStackTrace();
                                            Log.e("error", "cv conversion error:" + err);
                                        }
                                    } else {
                                        makeText.setAlpha(0.8f);
                                    }

                                }
                        });
                    }

                    } else {
                        // A message with no text and q other than 0 always forces a full list
                        // reload.
                        if (q != 0) {
                            if (reload) {
                                continue;
                            } else {
                                reload = true; //reload the whole list
                                continue;
                            }
                        }


                        if (reload || tempcell == null) {
                            reload = true;
                        } else {
                            final View cell = tempcell;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView makeText = (TextView) cell.findViewById(R.id.bubbleMsg);
                                    try {
                                        if (changedArr.getInt(6) == 2) {
                                            makeText.setAlpha(0.8f);
                                            ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.unsent_icon);
                                        } else {
                                            makeText.setAlpha(1.0f);
                                            if (changedArr.getInt(4) > last_read) { //not read yet
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);
                                            } else { //read
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.read);
                                            }
                                        }
                                    } catch (Exception err) {
                                        Log.e("error", "cv - failed to get :" + err);
                                        err.printStackTrace();
                                    }


                                    ((ImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);

                                    try {
                                        if (serverTime != null) { //if was sent to server
                                            if (changedArr.getInt(7) == 0) { //if message was not seen
                                                ((TextView) cell.findViewById(R.id.thirteen)).setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(Long.valueOf(Integer.parseInt(serverTime)) * 1000l));
                                            }
                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                        Log.e("error", "Chatview error [7]:" + err);
                                    }

                                    RecyclingImageView imageView = (RecyclingImageView) cell.findViewById(R.id.one);
                                    if (imageView != null) { //if picture is being diplayed at the time of clicking send
                                        imageView.setAlpha(1.0f);
                                    }

                                    RecyclingImageView vi = (RecyclingImageView) cell.findViewById(R.id.two);
                                    ((ViewGroup) vi.getParent()).removeView(vi);

                                    ProgressBar spin = (ProgressBar) cell.findViewById(R.id.three);
                                    ((ViewGroup) spin.getParent()).removeView(spin);
                                }
                            });
                        }
                    }
                } catch (JSONException err){
                    Log.e("error", "cv error converting json:" + err);
                    err.printStackTrace();
                }
            }
            // The adapter is notified once, after every row has been processed, rather than once
            // per row.
            if (reload) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            //edited messages that were not found in dict are handled as received messages
            if (originalCompare == 2 && dictExtra != null && msgIds.length() != 0) {
                // Ids still in msgIds matched no loaded row, so their replacement data is passed
                // on as newly received messages.
                JSONArray nmsgs = new JSONArray();
                int sizeI = msgIds.length();
                for (int i = 0; i < sizeI; i++) {
                    try {
                        nmsgs.put(dictExtra.get(msgIds.getString(i)));
                    }catch (JSONException err){
                        Log.e("error", "cv (2) error converting json:" + err);
                        err.printStackTrace();
                    }
                }

                    try {
                        // handleReceivedMsg gets a placeholder at index 0 and the unmatched edited
                        // messages as an array at index 1.
                        handleReceivedMsg(new JSONArray("[''," + nmsgs + "]"));
                    }catch (JSONException err){
                        Log.e("error", "cv rec error converting json:" + err);
                        err.printStackTrace();
                    }

            }
        }
    }

    /**
     * Reads slots 1 to 5 of obj. A missing or mistyped slot becomes empty, and its step is
     * skipped.
     */
    void updateunsendResend(JSONArray obj) {

        JSONArray unsendForVIew, idsToUpdateQue, deletedForView, idsToDeleteb4Insert;
        JSONObject replacementForView;

        try {
            unsendForVIew = obj.getJSONArray(1);
        }catch (Exception err){
            unsendForVIew = new JSONArray();
            err.printStackTrace();
        }

        try {
            deletedForView = obj.getJSONArray(2);
        }catch (Exception err){
            deletedForView = new JSONArray();
            err.printStackTrace();
        }

        try {
            idsToUpdateQue = obj.getJSONArray(3);
        }catch (JSONException err){
            idsToUpdateQue = new JSONArray();
            err.printStackTrace();
        }
        try {
            idsToDeleteb4Insert = obj.getJSONArray(4);
        }catch (JSONException err){
            idsToDeleteb4Insert = new JSONArray();
            err.printStackTrace();
        }
        try {
            replacementForView = obj.getJSONObject(5);
        }catch (JSONException err){
            replacementForView = new JSONObject();
            err.printStackTrace();
        }


        // The steps run in a fixed order on the same dict. Rows removed by an earlier step cannot
        // be matched by a later one.
        if (unsendForVIew.length() > 0) {
            sp.stop(deleteSound);
            sp.play(deleteSound, 1, 1, 0, 0, 1);
            updateQueue(2, unsendForVIew, 1, null, null); //indicates that message was unsent
        }

        if (deletedForView.length() > 0) {
            sp.stop(deleteSound);
            sp.play(deleteSound, 1, 1, 0, 0, 1);
            // originalCompare 2 without replacement data marks the rows as removed rather than
            // deleting them.
            updateQueue(4, deletedForView, 2, null, null); //indicates that message was deleted
        }

        if (idsToUpdateQue.length() > 0) {
            updateQueue(0, idsToUpdateQue, 1, null, null);
        }

        if (idsToDeleteb4Insert.length() > 0) {
            // originalCompare 3 takes the delete branch and drops these rows from the list.
            updateQueue(0, idsToDeleteb4Insert, 3, null, null);
        }

        if (replacementForView.length() > 0) {
            sp.stop(editSound);
            sp.play(editSound, 1, 1, 0, 0, 1);
            JSONArray allkeys = new JSONArray();
            for (Iterator<String> iter = replacementForView.keys(); iter.hasNext(); ) {
                allkeys.put(iter.next());
            }
            // The keys of replacementForView are the slot 2 ids to match. Each key's object
            // supplies the new text.
            updateQueue(0, allkeys, 2, replacementForView, null);

            runOnUiThread(new Runnable() {
                public void run() {
                    new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sendLastReadIfNeeded"); //if needed
                }
            });
        }


    }

    /**
     * Builds queuedChatImgDownloads from the delegate's image list plus this conversation's
     * entries under the "chatT" and "chatI" preferences. Any failure keeps whatever was gathered
     * so far.
     */
    void setQueuedImgs(AppDelegate del) {
        //collect the image downloads queued for this conversation
        SharedPreferences prefs;

        try {
            prefs = getSharedPreferences("info", MODE_PRIVATE);
            String chatTStr = prefs.getString("chatT", null);
            String chatIStr = prefs.getString("chatI", null);

            //get all images that are being downloaded to load
            queuedChatImgDownloads = del.imagesK;
            if (queuedChatImgDownloads == null) {
                queuedChatImgDownloads = new JSONArray();
            }

            JSONObject chatT;
            JSONArray convoA;
            if ((chatTStr != null)) {
                try {
                    chatT = new JSONObject(chatTStr);
                    if (chatT.has(savedConvoId)) { //there are queued entries for this Convo
                        convoA = chatT.getJSONArray(savedConvoId);
                        if (queuedChatImgDownloads.length() > 0) {
                            if (convoA.length() > 0) {
                                queuedChatImgDownloads = new JSONArray(del.concatJson(queuedChatImgDownloads.toString(), convoA.toString()));
                            }
                        } else {
                            // With nothing gathered yet, the conversation's array is used as it is
                            // instead of being merged.
                            queuedChatImgDownloads = convoA;
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("error", "cv - failed to convert :" + err);
                }

            }
            if ((chatIStr != null)) {
                try {
                    chatT = new JSONObject(chatIStr);
                    if (chatT.has(savedConvoId)) { //there are queued entries for this Convo
                        convoA = chatT.getJSONArray(savedConvoId);
                        if (queuedChatImgDownloads.length() > 0) {
                            if (convoA.length() > 0) {
                                queuedChatImgDownloads = new JSONArray(del.concatJson(queuedChatImgDownloads.toString(), convoA.toString()));
                            }
                        } else {
                            queuedChatImgDownloads = convoA;
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("error", "cv - failed to convert (2):" + err);
                }


            }
        } catch (Exception err) {

        }


    }

    /**
     * endTimestamp runs from 100 down to 0. The progress fraction is 1 - endTimestamp/100, so 30
     * gives 0.7. At exactly 100 nothing is drawn.
     */
    void animateTime(int prevPos, boolean sound) {
        int currentPos;
        double currentPercent;
        try {

            if(endTimestamp==100){
                return;
            }
            DisplayMetrics size = getResources().getDisplayMetrics();
            float density = size.density;
            int screenW = size.widthPixels;
            int screenH = size.heightPixels;


            // The bottom photo is 7% of screen height, capped at 80 dp. On a 1920 px, density 3
            // screen: min(134.4, 240) gives 134, the animated image is 99 and the background is
            // 113.
            int myPhotoSize = (int) Math.min(screenH * 0.07/*BOTTOM SIZE % OF SCREEN*/, 80 * density);

            // Standby is entered when time has run out and isLocked is -1, when isLocked is
            // positive, or when time has run out, isLocked is 0 and permissionType is not 2. The
            // progress UI is still updated afterwards.
            if (((endTimestamp <= 0) && isLocked == -1)||(isLocked>0)||((permissionType!=2)&&(endTimestamp <= 0)&&(isLocked==0)))
            {
                convoStandBy(screenW, screenH, density, (AppDelegate) getApplication(), (ListView) findViewById(R.id.listView));
            }


            currentPercent = 1.0 - (endTimestamp / (double)100); //0 AND MAX 100%

            int animatedImgH = (int) (myPhotoSize * 0.74);
            int bgDim = (int) (animatedImgH*1.15);



            ProgressBar progressPercent = null;
            try {
                progressPercent = (ProgressBar) findViewById(R.id.sixteen);
            }catch (Exception err){

            }

            RelativeLayout relImg = null;
            try {
                relImg = (RelativeLayout) findViewById(R.id.seventeen);
            }catch (Exception err){

            }

            try {
                //set the image on top of the bottom layer to simulate bar beginning
                RecyclingImageView vi = (RecyclingImageView) findViewById(R.id.eighteen);
                // Each step is 8.375% of progress, with a minimum of 1. Step 8 is reached at 67%;
                // for example, 0.7 / 0.08375 is about 8.36, which gives 8.
                currentPos = Math.max((int) Math.floor(currentPercent / 0.08375), 1); //progress step, at least 1

                try { //reveal logic handled here
                    TextView badge = (TextView) findViewById(R.id.twenty);
                    if(revealPos<8 && revealPos<currentPos) {
                        if(badge!=null) {
                            // The badge counts the steps reached but not yet revealed, counting at
                            // most 8. With currentPos 5 and revealPos 2 it shows 3.
                            String newTxt = "" + (Math.min(currentPos, 8) - revealPos);

                            // The sound plays only when the count changes and the step is between
                            // 2 and 8. Repeated calls at the same step stay silent.
                            if (sound&&(!badge.getText().toString().equals(newTxt))) { //if previous text doesn't match new text
                                if ((currentPos > 1) && (currentPos <= 8)){
                                    sp.play(revealSound, 1, 1, 0, 0, 1);
                                }
                            }

                            badge.setText(newTxt);
                            badge.setVisibility(View.VISIBLE);
                        }
                    }else{//hide the badge
                        if(badge!=null) {
                            badge.setVisibility(View.INVISIBLE);
                        }
                    }

                }catch (Exception err){

                }

                // From step 8 on, the full round image replaces the stepped progress image. Its
                // padding and background are cleared.
                if(currentPos>=8) {
                    vi.setPadding(0,0,0,0);
                    vi.setBackground(null);

                    try {
                        vi.setImageBitmap(getCircularBlurImg(currentPos,(AppDelegate) getApplication(),animatedImgH));
                    }
                    catch (Exception err) {
                        try {
                            vi.setImageResource(R.drawable.no_image);
                        }catch (Exception err2){

                        }
                    }

                    try{
                        setRightView(savedMenu,true);
                    }catch (Exception err){

                    }

                    //if proper permission check that attachment icon is showable
                    try {
                        // allowImgMsgs defaults to true when the preference has never been
                        // written.
                        if (getSharedPreferences("info", MODE_PRIVATE).getBoolean("allowImgMsgs", true)) { //has permission to attach image

                            View cam = findViewById(R.id.cam);
                                // Checking for INVISIBLE makes the resize below run only once.
                                if (cam.getVisibility()==View.INVISIBLE){
                                       cam.setVisibility(View.VISIBLE);

                                        int w1 = 0, w2 = 0;
                                        EditText msg = (EditText) findViewById(R.id.msgText);

                                        w1 = (int) (size.widthPixels * 0.08) + (int)(7*density);
                                        cam.getLayoutParams().height = w1+(int)(7*density);
                                        cam.getLayoutParams().width = w1;

                                        w2 = (int) (size.widthPixels *0.1) + (int)(14*density);

                                        // On a 1080 px, density 3 screen: the camera is 86+21=107
                                        // wide and 128 high, w2 is 108+42=150, and the message box
                                        // gets 1080-107-150=823.
                                        msg.getLayoutParams().width = size.widthPixels - (w1) - (w2);

                                        cam.requestLayout();
                                        msg.requestLayout();



                                }
                        }
                    }catch (Exception err){

                    }
                }


            }catch (Exception err){

            }

            try {
                int animationTime = 900;
                if (progressPercent != null) {
                    int fromPer = progressPercent.getProgress();
                    // The duration is 10 ms per percent moved, at least 300 ms. Going from 40 to
                    // 90 takes 500 ms. Moving backwards or by less than 30 points takes 300 ms.
                    animationTime = Math.max(300,(((int)(currentPercent*100))-fromPer)*10);
                    ProgressBarAnimation anim = new ProgressBarAnimation(progressPercent, fromPer, (int) (currentPercent * 100));
                    anim.setDuration(animationTime);
                    progressPercent.startAnimation(anim);
                }

                try {

                    RelativeLayout progressDisplay = (RelativeLayout)findViewById(R.id.progressLay);
                    if(progressDisplay!=null) {
                        if(progressDisplay.getVisibility() == View.INVISIBLE){
                            progressDisplay.setVisibility(View.VISIBLE);
                            progressDisplay.setAlpha(0);
                            progressDisplay.animate().setDuration(animationTime).alpha(1.0f);
                        }
                    }
                }catch (Exception err){
                    Log.e("error", "chatv animatetime failed(3):" + err);
                }

                currentPos = Math.max((int) Math.floor(currentPercent / 0.08375), 1);

                // The stepped image is redrawn only when the step differs from prevPos, and only
                // below step 8.
                if (currentPos < 8 && prevPos != currentPos) {
                    try {
                        RecyclingImageView vi = (RecyclingImageView) findViewById(R.id.eighteen);
                        if (vi != null) {
                            setImgProgress((int) (Math.max(1, Math.floor((currentPercent / 0.08375)))), (AppDelegate) getApplication(), vi, null);
                        }
                    } catch (Exception err) {
                        Log.e("debug", "chatv failed to set setImgProgress:" + err);
                    }

                }

                if(relImg!=null) {
                    // Centres the marker on the progress point and clamps it to [0, screenW -
                    // bgDim]. At 1080 px, bgDim 113 and 50% progress, x is 483.5.
                    relImg.animate().setDuration(animationTime).x(Math.max((float) Math.min((screenW * currentPercent) - (bgDim / 2), screenW - bgDim), 0));
                }
            }catch (Exception err){
                Log.e("error", "chatv animatetime failed(2):" + err);
            }
        }catch (Exception err){
            Log.e("error", "chatv animatetime failed(1):" + err);
        }

    }

    void iWasUnmatched(){
        DisplayMetrics size = getResources().getDisplayMetrics();
        float density = size.density;
        int screenW = size.widthPixels;
        int screenH = size.heightPixels;

        // isLocked must be set before convoStandBy. Later animateTime calls then also take the
        // standby path.
        isLocked = 1;
        convoStandBy(screenW, screenH, density, (AppDelegate) getApplication(), (ListView) findViewById(R.id.listView));

    }

    void checkIsFirstMsgMatch(){
      if(firstMatchDisplay) {
          // The flag is cleared first, so the overlay removal runs at most once per activity
          // instance.
          firstMatchDisplay = false;

          final RelativeLayout relParent = (RelativeLayout) findViewById(R.id.relParent);
          final View matchDis = relParent.findViewById(R.id.fourteen);
          final View spinnerOverlay = relParent.findViewById(R.id.fifteen);


          if (matchDis != null) { //may be null
              relParent.removeView(matchDis);

              // Once the match overlay is gone, the message box's layout link and touch listener
              // are detached.
              EditTextCV msg = (EditTextCV) findViewById(R.id.msgText);
              msg.setLay(null);
              msg.setOnTouchListener(null);
          }
          if (spinnerOverlay != null) {
              relParent.removeView(spinnerOverlay);
          }
      }
    }

    void viewTimeLeft(boolean reposition) {
        if (findViewById(R.id.eight) != null) {
            removeTempStopper();
            ((RelativeLayout) findViewById(R.id.relParent)).removeView(findViewById(R.id.eight));
            View prev = findViewById(R.id.eleven);
            if (prev != null) {
                if (reposition) {
                    prev.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                        }
                    });
                } else {
                    ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                }
            }
        } else {
            DisplayMetrics size = getResources().getDisplayMetrics();
            final float density = size.density;

            int popUpW = (int) (size.widthPixels * .8);
            if (popUpW / density > 430) {
                popUpW = (int) (430 * density);
            }
            int popUpH = (int) (popUpW * .65);

            LinearLayout timeLeftDisplay = new LinearLayout(this);
            int lessPad;
            if (permissionType == 2 && endTimestamp > 0) {
                lessPad = ((AppDelegate) getApplication()).getTopHeight(1) - (int) (4 * density);
            } else {
                lessPad = 0;
            }
            timeLeftDisplay.setPadding(size.widthPixels - popUpW - (int) (10 * density) - lessPad, 0, 0, 0);
            timeLeftDisplay.setOrientation(LinearLayout.VERTICAL);
            timeLeftDisplay.setId(R.id.eight);

            double currentY = popUpH * .15;
            double bottomMargin = currentY * .6;

            RecyclingImageView imgV = new RecyclingImageView(this);
            imgV.setImageResource(R.drawable.time_popup);
            imgV.setScaleType(ImageView.ScaleType.FIT_XY);
            timeLeftDisplay.addView(imgV);

            TextView title = new TextView(this);
            int currentUnixTime = (int) (System.currentTimeMillis() / 1000L);
            int days = 0;
            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            int timeLeft = endTimestamp - currentUnixTime;
            int remainder = timeLeft % 86400;
            days = timeLeft / 86400;

            if (remainder > 0) {
                hours = remainder / 3600;
                remainder %= 3600;
                if (remainder > 0) {
                    minutes = remainder / 60;
                    remainder %= 60;
                    if (remainder > 0) {
                        seconds = remainder;
                    }
                }
            }
            try {
                tempStopperVals = new JSONArray("[" + days + "," + hours + "," + minutes + "," + seconds + "]");
            } catch (JSONException e) {
                tempStopperVals.put(days);
                tempStopperVals.put(hours);
                tempStopperVals.put(minutes);
                tempStopperVals.put(seconds);
                e.printStackTrace();
            }
            AppDelegate del = ((AppDelegate) getApplication());
            final float dpSize = del.getDpSize();

            double maxHDp = popUpH / density;

            title.setText("Time Before Revealing Profile");
            title.setTextSize(Math.min((float) (maxHDp * .09), dpSize));
            title.setTypeface(null, Typeface.BOLD);
            title.measure(0, 0);
            int measured = title.getMeasuredHeight();
            final LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(popUpW, measured);
            titleP.bottomMargin = (int) (popUpH * .15);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(title);

            currentY += currentY + measured;

            TextView endsIn = new TextView(this);
            endsIn.setTextColor(-3750202); // gray
            endsIn.setText("(chat to decrease time quicker)");
            endsIn.setTextSize(Math.min((float) (maxHDp * .07), dpSize - 2));
            endsIn.measure(0, 0);
            measured = endsIn.getMeasuredHeight();
            endsIn.setLayoutParams(new LinearLayout.LayoutParams(popUpW, measured));
            endsIn.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(endsIn);
            currentY += measured;

            TextView dhs = new TextView(this);
            if (days > 0) {
                dhs.setText(days + " Days, " + hours + " Hours, " + minutes + " Minutes");
                needsTempStop = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tempStopperCall();
                    }
                }, seconds * 1000);
            } else {
                boolean show = true;
                if (hours > 0) {
                    dhs.setText(hours + " Hours, " + minutes + " Minutes, " + seconds + " Seconds");
                } else if (minutes > 0) {
                    dhs.setText(minutes + " Minutes, " + seconds + " Seconds");
                } else {
                    dhs.setText(seconds + " Seconds");
                    if (seconds == 0) {
                        show = false;
                        tempStopperVals = null;
                    }
                }

                if (show) {
                    needsTempStop = false;
                    tempStopper = new Timer();
                    tempStopper.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            tempStopperCall();
                        }
                    }, 1000, 1000);
                }
            }
            dhs.setId(R.id.ten);
            dhs.setTextSize(Math.min((float) (maxHDp * .1), dpSize));
            dhs.setTextColor(-35981);//red
            dhs.measure(0, 0);
            measured = dhs.getMeasuredHeight();
            LinearLayout.LayoutParams dhsP = new LinearLayout.LayoutParams(popUpW, measured);
            dhsP.bottomMargin = (int) (popUpH * .16);
            dhs.setLayoutParams(dhsP);
            dhs.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(dhs);
            currentY += measured + (int) (popUpH * .16);

            if (!savedConvoId.equals(savedToId)) {
                int btnW = (int) (popUpW * .4);
                int btnH = (int) (popUpH * .18);
                checkIfAllowedReveal();

                //a single button takes the width of both
                if (permissionType == 2 || !allow_reveal) {
                    btnW = (int) (btnW * 2 + popUpW * .07);
                }

                LinearLayout btnsLay = new LinearLayout(this);
                btnsLay.setOrientation(LinearLayout.HORIZONTAL);
                btnsLay.setLayoutParams(new LinearLayout.LayoutParams(popUpW, btnH));
                btnsLay.setGravity(Gravity.CENTER_HORIZONTAL);
                timeLeftDisplay.addView(btnsLay);
                View.OnTouchListener touchBtn = null;

                //set rqst permission button
                if (permissionType == 2 || allow_reveal) {
                    Button reveal = new Button(this);
                    reveal.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnH));
                    touchBtn = del.getImgBtnHighlight();
                    reveal.setOnTouchListener(touchBtn);
                    String titleTxt = null;
                    if (revealType == 2) {
                        roundedCss(-1681063, (int) (btnH * .125), reveal);
                        titleTxt = "Accept";
                        reveal.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //remove the pending reveal request rows, then reveal
                                new DBManager().execQuery("update tbl_msg set deleted=1 where qType=6 and withUser=" + toId);
                                int idx;
                                int len = dict.length();
                                for (idx = len; --idx > -1; ) {
                                    try {
                                        if (dict.getJSONArray(idx).getInt(6) == 6) {
                                            int position = getIdxOfAmount(idx);
                                            int amtRows = Integer.parseInt(amount.get(position));
                                            //decrease amt display
                                            amtDisplay--;
                                            deleteRowWithHeader(position, amtRows);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                removeTempStopper();
                                revealProfile("0");
                            }
                        });
                    } else {
                        roundedCss(-35981, (int) (btnH * .125), reveal); //red color
                        if (revealType == 0) {
                            if (permissionType != 2) {
                                //reveal_time is still in future
                                if (reveal_time > currentUnixTime) {
                                    minutes = 0;
                                    seconds = 0;
                                    int revealLeft = reveal_time - currentUnixTime;
                                    hours = revealLeft / 3600;
                                    int revealRemainder = revealLeft % 3600;
                                    if (revealRemainder > 0) {
                                        minutes = revealRemainder / 60;
                                        revealRemainder %= 60;
                                        if (revealRemainder > 0) {
                                            seconds = revealRemainder;
                                        }
                                    }
                                    try {
                                        revealStopperVals = new JSONArray("[" + hours + "," + minutes + "," + seconds + "]");
                                    } catch (JSONException e) {
                                        revealStopperVals.put(hours);
                                        revealStopperVals.put(minutes);
                                        revealStopperVals.put(seconds);
                                        e.printStackTrace();
                                    }
                                    if (revealStopper != null) {
                                        revealStopper.cancel();
                                        revealStopper = null;
                                    }
                                    revealStopper = new Timer();
                                    revealStopper.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                int hourstemp = revealStopperVals.getInt(0);
                                                int minutestemp = revealStopperVals.getInt(1);
                                                int secondstemp = revealStopperVals.getInt(2);

                                                if (secondstemp > 0) {
                                                    secondstemp--;
                                                } else if (minutestemp > 0) {
                                                    minutestemp--;
                                                    secondstemp = 59;
                                                } else if (hourstemp > 0) {
                                                    hourstemp--;
                                                    minutestemp = 59;
                                                    secondstemp = 59;
                                                }
                                                final int currH = hourstemp;
                                                final int currM = minutestemp;
                                                final int currS = secondstemp;

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (currH > 0) {
                                                            reveal.setText(currH + " H," + currM + " M," + currS + " S");
                                                        } else if (currM > 0) {
                                                            reveal.setText(currM + " M," + currS + " S");
                                                        } else if (currS > 0) {
                                                            reveal.setText(currS + " S");
                                                        } else {
                                                            reveal.setText("Reveal Profile");
                                                            reveal.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                                                            reveal.setEnabled(true);
                                                            reveal.setAlpha(1f);

                                                            if (revealStopper != null) {
                                                                revealStopper.cancel();
                                                                revealStopper = null;
                                                            }

                                                            revealStopperVals = null;
                                                            return;
                                                        }
                                                        try {
                                                            revealStopperVals = new JSONArray("[" + currH + "," + currM + "," + currS + "]");
                                                        } catch (JSONException e) {
                                                            revealStopperVals.put(currH);
                                                            revealStopperVals.put(currM);
                                                            revealStopperVals.put(currS);
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Log.e("error", "cv error failed to convert json:" + e);
                                            }
                                        }
                                    }, 1000, 1000);
                                    if (hours > 0) {
                                        titleTxt = hours + " H," + minutes + " M," + seconds + " S";
                                    } else if (minutes > 0) {
                                        titleTxt = minutes + " M," + seconds + " S";
                                    } else if (seconds > 0) {
                                        titleTxt = seconds + " S";
                                    }
                                    if (titleTxt != null) {
                                        reveal.setEnabled(false);
                                        reveal.setAlpha(0.5f);
                                        reveal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((popUpH * .07f) / density)), dpSize));
                                    } else {
                                        titleTxt = "Reveal Profile";
                                    }
                                } else {
                                    titleTxt = "Reveal Profile";
                                }
                            } else {
                                titleTxt = "Reveal Profile Now";
                            }
                            reveal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rqstProfile();
                                }
                            });
                        } else if (revealType == 1) {
                            titleTxt = "Requested";
                            reveal.setEnabled(false);
                            reveal.setAlpha(0.5f);
                        } else {
                            titleTxt = "";
                        }
                    }
                    reveal.setText(titleTxt);
                    if (revealStopperVals == null) {
                        reveal.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                    }
                    reveal.setPadding(0, 0, 0, 0);
                    reveal.setTypeface(null, Typeface.BOLD);
                    reveal.setTextColor(Color.WHITE);
                    btnsLay.addView(reveal);
                }

                if (permissionType != 2) {
                    //set postpone Button
                    final Button postpone = new Button(this);
                    if (touchBtn == null) {
                        touchBtn = del.getImgBtnHighlight();
                    }
                    postpone.setOnTouchListener(touchBtn);
                    LinearLayout.LayoutParams postP = new LinearLayout.LayoutParams(btnW, btnH);
                    if (allow_reveal) {
                        if (is17SDK) {
                            postP.setMarginStart((int) (popUpW * .13));
                        } else {
                            postP.leftMargin = (int) (popUpW * .13);
                        }
                    }
                    postpone.setLayoutParams(postP);
                    if (postponeType == 0) {
                        postpone.setText("Postpone");
                        postpone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //an open postpone panel is closed, otherwise one is opened
                                final Context ctx = ChatViewActivity.this;

                                View prev = findViewById(R.id.eleven);
                                if (prev != null) {
                                    prev.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator a) {
                                            ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                                        }
                                    });
                                } else {
                                    removeKeyboard(findViewById(R.id.msgText));

                                    final LinearLayout postponeLay = new LinearLayout(ctx);
                                    postponeLay.setId(R.id.eleven);
                                    postponeLay.setBackgroundColor(-851969);
                                    postponeLay.setOrientation(LinearLayout.VERTICAL);
                                    postponeLay.setGravity(Gravity.CENTER_HORIZONTAL);
                                    postponeLay.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true;
                                        }
                                    });

                                    int screenW = size.widthPixels;
                                    //postpone time label + chosen value
                                    LinearLayout postTime = new LinearLayout(ctx);
                                    postTime.setOrientation(LinearLayout.HORIZONTAL);
                                    TextView ageL = new TextView(ctx);

                                    final TextView ageRangeL = new TextView(ctx);
                                    ageL.setText("Postpone time:");
                                    ageL.setTextColor(Color.BLACK);
                                    ageL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((screenW * .053f) / density)), dpSize));
                                    LinearLayout.LayoutParams ageLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (is17SDK) {
                                        ageLP.setMarginStart((int) (screenW * .04));
                                    } else {
                                        ageLP.leftMargin = (int) (screenW * .04);
                                    }
                                    postTime.addView(ageL, ageLP);

                                    ageRangeL.setText("1 Days, 0 Hours");
                                    ageRangeL.setTextColor(Color.BLACK);
                                    ageRangeL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((screenW * .053f) / density)), dpSize));
                                    ageRangeL.setTypeface(null, Typeface.BOLD);
                                    ageRangeL.setGravity(Gravity.END);

                                    LinearLayout.LayoutParams ageRP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (is17SDK) {
                                        ageRP.setMarginEnd((int) (screenW * .04));
                                    } else {
                                        ageRP.rightMargin = (int) (screenW * .04);
                                    }
                                    postTime.addView(ageRangeL, ageRP);

                                    postponeLay.addView(postTime, new LinearLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    final SeekBar seekBar = new SeekBar(ctx);
                                    seekBar.setMax(167);//7 days = 168 hours
                                    seekBar.setProgress(23);
                                    LinearLayout.LayoutParams seekBarP = new LinearLayout.LayoutParams((int) (screenW * .9), ViewGroup.LayoutParams.WRAP_CONTENT);
                                    seekBarP.bottomMargin = (int) (screenW * .04);
                                    seekBar.setLayoutParams(seekBarP);
                                    seekBar.getProgressDrawable().setColorFilter(-35981, PorterDuff.Mode.SRC_IN); //red
                                    //getThumb() needs SDK 16, older ones get an oval thumb
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
                                        thumb.setIntrinsicHeight(50);
                                        thumb.setIntrinsicWidth(50);
                                        thumb.setColorFilter(-35981, PorterDuff.Mode.SRC_IN);
                                        seekBar.setThumb(thumb);
                                    } else {
                                        seekBar.getThumb().setColorFilter(-35981, PorterDuff.Mode.SRC_IN); //red
                                    }
                                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            progress += 1;
                                            ageRangeL.setText((progress / 24) + " Days, " + (progress % 24) + " Hours");
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {
                                        }
                                    });
                                    postponeLay.addView(seekBar);

                                    LinearLayout btnsLay = new LinearLayout(ctx);
                                    btnsLay.setOrientation(LinearLayout.HORIZONTAL);

                                    final int singleBtnH = (int) (size.heightPixels * .054);
                                    final int singleBtnW = (screenW / 2) - (int) (screenW * .12);

                                    Button cancel = new Button(ctx);
                                    Button done = new Button(ctx);
                                    cancel.setText("Cancel");
                                    roundedCss(-9408400, (int) (singleBtnH * .125), cancel);
                                    cancel.setTextColor(Color.WHITE);
                                    cancel.setTypeface(null, Typeface.BOLD);
                                    cancel.setTextSize(Math.min(singleBtnH * .3f, dpSize));
                                    LinearLayout.LayoutParams cancelP = new LinearLayout.LayoutParams(singleBtnW, singleBtnH);
                                    if (is17SDK) {
                                        cancelP.setMarginStart((int) (screenW * .04));
                                        cancelP.setMarginEnd((int) (screenW * .16));
                                    } else {
                                        cancelP.leftMargin = (int) (screenW * .04);
                                        cancelP.rightMargin = (int) (screenW * .16);
                                    }
                                    cancel.setLayoutParams(cancelP);
                                    cancel.setPadding(0, 0, 0, 0);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            postponeLay.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator a) {
                                                    ((RelativeLayout) findViewById(R.id.relParent)).removeView(postponeLay);
                                                }
                                            });
                                        }
                                    });

                                    done.setText("Done");
                                    roundedCss(-35981, (int) (singleBtnH * .125), done);
                                    done.setTextColor(Color.WHITE);
                                    done.setTypeface(null, Typeface.BOLD);
                                    done.setTextSize(Math.min(singleBtnH * .3f, dpSize));
                                    done.setPadding(0, 0, 0, 0);
                                    done.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (postponeType != 1) {
                                                //check if the socket is connected
                                                if (!del.isSocketConnected) {
                                                    displayAlert("Alert", "There was a problem communicating with server, please check your network connection and try again.", ctx);
                                                }

                                                int hours = seekBar.getProgress() + 1; // as the label shows it
                                                hours *= 3600;

                                                postponeType = 1;

                                                removeTempStopper();
                                                postponeLay.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator a) {
                                                        ((RelativeLayout) findViewById(R.id.relParent)).removeView(postponeLay);
                                                    }
                                                });

                                                DBManager dbManager = new DBManager();
                                                dbManager.execQuery("update tbl_con set postpone=1 where user_id=" + savedToId);

                                                rqstActType(-7, hours);
                                            }
                                        }
                                    });
                                    btnsLay.addView(cancel);
                                    btnsLay.addView(done, new LinearLayout.LayoutParams(singleBtnW, singleBtnH));
                                    postponeLay.addView(btnsLay, new LinearLayout.LayoutParams(screenW, singleBtnH));

                                    //add bottom margin
                                    View margin = new View(ctx);
                                    postponeLay.addView(margin, new LinearLayout.LayoutParams(screenW, (int) (screenW * .04)));

                                    RelativeLayout.LayoutParams postP = new RelativeLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    postP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    postponeLay.setAlpha(0f);
                                    ((RelativeLayout) findViewById(R.id.relParent)).addView(postponeLay, postP);
                                    postponeLay.animate().setDuration(200).alpha(1f);
                                }
                            }
                        });
                    } else {
                        postpone.setText("Requested");
                        postpone.setEnabled(false);
                        postpone.setAlpha(0.5f);
                    }
                    postpone.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                    postpone.setPadding(0, 0, 0, 0);
                    postpone.setTypeface(null, Typeface.BOLD);
                    roundedCss(-9408400, (int) (btnH * .125), postpone);
                    postpone.setTextColor(Color.WHITE);
                    btnsLay.addView(postpone);
                }

                //add height of btns
                currentY += btnH;
            }
            currentY += bottomMargin;
            popUpH = (int) currentY;
            timeLeftDisplay.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels - (int) (10 * density), popUpH));
            imgV.setLayoutParams(new LinearLayout.LayoutParams(popUpW, popUpH));

            //position title
            titleP.topMargin = -(int) (popUpH - (popUpH * .15));
            title.setLayoutParams(titleP);

            ((RelativeLayout) findViewById(R.id.relParent)).addView(timeLeftDisplay);
            timeLeftDisplay.setAlpha(0f);
            timeLeftDisplay.animate().setDuration(200).alpha(1f);
        }
    }

    void rqstProfile(){
        if (revealType == 1 && uControl != 1 && uControl != myUserId) {
            return;
        }
        revealType = 1;
        removeTempStopper();
        DBManager dbManager = new DBManager();
        dbManager.execQuery("update tbl_con set reveal=1 where user_id=" + savedToId);
        if(permissionType == 2 || uControl == 1 || uControl == myUserId) {
            new DBManager().execQuery("update tbl_msg set deleted=1 where qType=6 and withUser=" + toId);
            String uneditableMsg = "0";
            for (int i = dict.length(); --i > -1; ) {
                try {
                    if(dict.getJSONArray(i).getInt(6) == 6){
                        int position = getIdxOfAmount(i);
                        int subAmt = Integer.parseInt(amount.get(position));
                        amtDisplay--;
                        deleteRowWithHeader(position,subAmt);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            revealProfile(uneditableMsg);
        } else {
            rqstActType(-6,0);
        }
    }
    void displayAlert(String title, String msg, Context ctx){
        if (toId == null || !savedToId.equals(toId)) {
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Okay",null)
                .create().show();
    }
    void roundedCss(int color, int radius, View view){
        GradientDrawable buttonCssUpload = new GradientDrawable();
        buttonCssUpload.setColor(color);
        buttonCssUpload.setCornerRadius(radius);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            view.setBackgroundDrawable(buttonCssUpload);
        }else{
            view.setBackground(buttonCssUpload);
        }
    }
    void rqstActType(int type, int time){
        try {
            ((AppDelegate)getApplication()).send(0,new JSONArray("[['"+myUserId+"'],['revealRqst',{},"+savedToId+","+JSONObject.quote(String.valueOf(savedConvoId))+",'"+type+"','"+time+"',"+JSONObject.quote(String.valueOf(myUserNm))+"]]"),true);
        } catch (JSONException e) {
            Log.e("error","cv - failed to convert json:"+e);
            e.printStackTrace();
        }
    }
    void tempStopperCall(){
        if(tempStopperVals == null){
            return;
        }
        final TextView dhs = (TextView) findViewById(R.id.ten);
        try {
            int days = tempStopperVals.getInt(0);
            int hours = tempStopperVals.getInt(1);
            int minutes = tempStopperVals.getInt(2);
            int seconds = tempStopperVals.getInt(3);
            if(days > 0){
                if(minutes > 0){
                    --minutes;
                } else if(hours > 0){
                    --hours;
                    minutes = 59;
                } else {
                    --days;
                    hours = 23;
                    minutes = 59;
                }
                setTxtOnMain(dhs,days+" Days, "+hours+" Hours, "+minutes+" Minutes");
                // At zero days the minute timer gives way to a second timer, as the count then
                // runs in seconds.
                if(needsTempStop || days == 0) {
                    needsTempStop = false;
                    if(tempStopper != null) tempStopper.cancel();
                    final int period = days > 0 ? 60000 : 1000;
                    tempStopper = new Timer();
                    tempStopper.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            tempStopperCall();
                        }
                    }, period, period);
                }
            } else {
                if(seconds > 0){
                    --seconds;
                } else if(minutes > 0){
                    --minutes;
                    seconds = 59;
                } else if(hours > 0){
                    --hours;
                    seconds = 59;
                    minutes = 59;
                } else if(days > 0){
                    --days;
                    seconds = 59;
                    minutes = 59;
                    hours = 23;
                }
                if(hours > 0){
                    setTxtOnMain(dhs,hours+" Hours, "+minutes+" Minutes, "+seconds+" Seconds");
                }else if(minutes > 0){
                    setTxtOnMain(dhs,minutes+" Minutes, "+seconds+" Seconds");
                }else if(seconds > 0){
                    setTxtOnMain(dhs,seconds+" Seconds");
                } else {
                    setTxtOnMain(dhs,"0 Seconds");
                    tempStopper.cancel();
                    tempStopper = null;
                    tempStopperVals = null;
                    return;
                }
            }
            try {
                tempStopperVals = new JSONArray("["+days+","+hours+","+minutes+","+seconds+"]");
            } catch (JSONException e) {
                tempStopperVals.put(days);
                tempStopperVals.put(hours);
                tempStopperVals.put(minutes);
                tempStopperVals.put(seconds);
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("error","cv - no time vals:"+e);
        }
    }
    void setTxtOnMain(final TextView txt, final String val){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txt.setText(val);
            }
        });
    }
    void removeTempStopper(){

    }

    void handleReceivedMsg(JSONArray receivedMsges){
        if(!duplicateWarning) {
            try {
                duplicateWarning = receivedMsges.getString(0).equals("duplicateWarning");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("error", "cv - rec duplicateWarning:" + e);
            }
        }
        final List<String> addedVlas = new ArrayList<>();
        final List<Integer> idxRemove = new ArrayList<>();
        try{
            JSONArray jsonArray = receivedMsges.getJSONArray(1);
            if (jsonArray.length() == 0 && savedReceived.length() != 0) {
                jsonArray = savedReceived;
                savedReceived = new JSONArray();
                loadingMsg = 0;
            }
            int savedRecCount = savedReceived.length();
            final AppDelegate del = (AppDelegate)getApplication();
            if(loadingMsg == 0 && sendingMsg == 0 && savedRecCount == 0){
                loadingMsg = 1;
                JSONArray msg_idsExisting = null;
                if(duplicateWarning) {
                    msg_idsExisting = new JSONArray();
                    int sizeI = dict.length();
                    for(int i=0;i<sizeI;i++){
                        msg_idsExisting.put(dict.getJSONArray(i).get(2));
                    }
                }
                new JSONArray();
                JSONObject obj;
                JSONArray addedObj;
                SimpleDateFormat sentDateFormat = new SimpleDateFormat("MMddyyyy"), todayDateFormat = sentDateFormat;
                String prevDate;
                if(amtDisplay != 0){
                    prevDate = sentDateFormat.format((dict.getJSONArray(amtDisplay-1).getLong(4))*1000);
                } else {
                    prevDate = "";
                }
                long date_sent;
                String currentDate;
                int typeOf;
                String txt;
                int lastAmtVal = 0;
                boolean retry;
                int size = amount.size();
                if(size != 0){
                    do {
                        try {
                            lastAmtVal = Integer.parseInt(amount.get(size-1));
                            retry = false;
                        } catch (NumberFormatException e){
                            idxRemove.add(--size);
                            retry = true;
                        }
                    } while(retry && size > -1);
                }
                int sizeI = jsonArray.length();
                for (int i=0;i<sizeI;i++) {
                    try {
                        obj = jsonArray.getJSONObject(i);
                        if (!duplicateWarning || msg_idsExisting == null || del.indexOfObj(msg_idsExisting, obj.getString("msg_id")) == -1) {
                            amtDisplay++;
                            date_sent = obj.getLong("sent_date") * 1000L;
                            currentDate = todayDateFormat.format(date_sent);
                            if(!prevDate.equals(currentDate)){
                                prevDate = currentDate;
                                lastAmtVal++;
                                addedVlas.add(formatDate(date_sent,todayDateFormat,1));
                            }
                            if(obj.has("txt")){
                                txt = obj.getString("txt");
                            } else {
                                txt = "";
                            }
                            typeOf = obj.getInt("type");
                            switch (typeOf){
                                case -5:
                                    endTimestamp = 0;
                                    isLocked = 0;
                                    permissionType = 2;
                                    String originalId = "p"+savedToId;
                                    addedObj = new JSONArray().put(-1).put(0).put(originalId);
                                    addedObj.put(txt);
                                    addedObj.put(date_sent/1000);
                                    addedObj.put("0.0");
                                    addedObj.put("5");
                                    addedObj.put("0");
                                    addedObj.put("0");
                                    Log.e("debug", "can not view:" + savedMenu);
                                    if(savedMenu != null){
                                        Log.e("debug", "setting right view");
                                        setRightView(savedMenu,true);
                                        savedMenu = null;
                                    }
                                    sp.play(revealSound, 1, 1, 0, 0, (float) 1);
                                    try{
                                        final View approvalView = findViewById(R.id.twentyTwo);
                                        Log.e("debug", "approvalView:"+approvalView);
                                        if (approvalView != null) {
                                            approvalView.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    try{
                                                        ((RelativeLayout) findViewById(R.id.relParent)).removeView(approvalView);

                                                        try{
                                                            View approvalView = findViewById(R.id.twentyTwo);
                                                            if (approvalView != null) {

                                                                ((RelativeLayout) findViewById(R.id.relParent)).removeView(approvalView);
                                                            }
                                                        } catch (Exception e){

                                                        }
                                                        RelativeLayout.LayoutParams layoutParamsListView = (RelativeLayout.LayoutParams) findViewById(R.id.listView).getLayoutParams();
                                                        layoutParamsListView.addRule(RelativeLayout.ABOVE, R.id.gridLayout);
                                                    } catch (Exception e){
                                                        onBackPressed();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e){
                                        onBackPressed();
                                    }
                                    if(endTimestamp <= 0 && isLocked == 0){
                                        try{
                                            final RelativeLayout progressDisplay = (RelativeLayout)findViewById(R.id.progressLay);
                                            if(progressDisplay != null && progressDisplay.getVisibility() == RelativeLayout.INVISIBLE){
                                                progressDisplay.animate().setDuration(900).alpha(0);
                                            }
                                        } catch (Exception ex){
                                            Log.e("error","chatv animatetime failed(3):"+ex);
                                        }
                                    }
                                    break;
                                case -1:
                                    addedObj = new JSONArray()
                                            .put(-1)
                                            .put(obj.get("fromUser"))
                                            .put(obj.getString("msg_id"))
                                            .put("Message was removed")
                                            .put(String.valueOf(date_sent/1000))
                                            .put("0.0")
                                            .put(4)
                                            .put(0)
                                            .put(0);
                                    break;
                                case -11:
                                    addedObj = new JSONArray().put(-1).put(0).put(obj.getString("msg_id"));
                                    addedObj.put(txt);
                                    addedObj.put(date_sent/1000);
                                    addedObj.put("0.0");
                                    addedObj.put("5");
                                    addedObj.put("0");
                                    addedObj.put("0");
                                    break;
                                case -7:
                                    if(obj.getInt("fromUser") == myUserId) {
                                        addedObj = new JSONArray().put(-1).put(0).put("fpr" + savedToId);
                                    } else {
                                        addedObj = new JSONArray().put(-1).put(0).put("tpr" + savedToId);
                                    }
                                    addedObj.put(txt);
                                    addedObj.put(date_sent/1000);
                                    addedObj.put("0.0");
                                    addedObj.put("5");
                                    addedObj.put("0");
                                    addedObj.put("0");
                                    sp.play(postponeSound, 1, 1, 0, 0, (float) 1);
                                    break;
                                case -6:
                                    final int fromUser = obj.getInt("fromUser");
                                    if(fromUser != myUserId && (endTimestamp > 0 || isLocked != -1) && isLocked <= 0) {
                                        revealType = 2;
                                        addedObj = new JSONArray().put(-1).put(fromUser).put("tr"+savedToId);
                                    } else {
                                        revealType = 1;
                                        addedObj = new JSONArray().put(-1).put(fromUser).put("fr"+savedToId);
                                    }
                                    addedObj.put(txt);
                                    addedObj.put(date_sent/1000);
                                    addedObj.put("0.0");
                                    addedObj.put("6");
                                    addedObj.put("0");
                                    addedObj.put("0");
                                    sp.play(revealRqstSound, 1, 1, 0, 0, (float) 1);
                                    break;
                                default:
                                    addedObj = new JSONArray().put(-1).put(obj.get("fromUser")).put(obj.getString("msg_id"));
                                    addedObj.put(txt);
                                    addedObj.put(date_sent/1000);
                                    addedObj.put(obj.get("wh_ratio"));
                                    addedObj.put(typeOf);
                                    addedObj.put("0");
                                    addedObj.put("0");
                                    break;
                            }
                            dict.put(addedObj);
                            addedVlas.add(String.valueOf(lastAmtVal));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("error","cv - rec (2) json conversion:"+e);
                    }
                }
            } else {
                if(savedRecCount == 0) {
                    savedReceived = jsonArray;
                } else {
                    savedReceived = new JSONArray(del.concatJson(savedReceived.toString(), jsonArray.toString()));
                }
                if(loadingMsg != 1){
                    loadingMsg = 2;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(idxRemove.size() != 0){
                            amount.removeAll(idxRemove);
                        }
                        int sizeI = addedVlas.size();
                        for(int i=0;i<sizeI;i++){
                            amount.add(addedVlas.get(i));
                        }
                        new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sendLastReadIfNeeded");
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e){

                    }
                }
            });

            if(sendingMsg == 2){
                if(savedReceived.length() != 0){
                    loadingMsg = 2;
                } else {
                    loadingMsg = 0;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingMsg == 0 && !((EditText) findViewById(R.id.msgText)).getText().toString().equals("")) {
                            View send = findViewById(R.id.send);
                            send.setEnabled(true);
                            send.setAlpha(1);
                        }
                        sendMsg(false, null, null, null, null);
                    }
                });
            } else if(sendingMsg == 0) {
                if(savedReceived.length() != 0){
                    loadingMsg = 1;
                    handleReceivedMsg(new JSONArray().put("").put(new JSONArray()));
                } else {
                    loadingMsg = 0;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("error","cv - rec to convert json (3):"+e);
            finishActivitySinceError();
        }
    }
    public String formatDate(long unix, SimpleDateFormat sentDateFormat, int today){
        String sentDateTime = sentDateFormat.format(unix);
        if(sentDateTime.equals(sentDateFormat.format(System.currentTimeMillis()))){
            if(today == 2){
                return "";
            } else {
                return "Today";
            }
        } else if(sentDateTime.equals(sentDateFormat.format(System.currentTimeMillis() - 86400000L))) {
            if (today == 2) {
                return "yesterday";
            } else {
                return "Yesterday";
            }
        }else if(unix >= System.currentTimeMillis()-518400000L) {
            String dayOfweek = "";
            try{
                if(today == 2){
                    dayOfweek = new SimpleDateFormat("E").format(unix);
                } else {
                    dayOfweek = new SimpleDateFormat("cccc").format(unix);
                }
            } catch (Exception e){

            }
            return dayOfweek;
        }else {
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(unix);
        }
    }
    void addImgToQueue(String imgJPEG, String field, SharedPreferences prefs){
        try {
            JSONObject dict = new JSONObject(prefs.getString(field, "{}"));
            JSONArray queuedImgsAmazon;
            if(dict.has(savedConvoId)) {
                queuedImgsAmazon = dict.getJSONArray(savedConvoId);
            }else{
                queuedImgsAmazon = new JSONArray();
            }
            queuedImgsAmazon.put(imgJPEG);
            dict.put(savedConvoId, queuedImgsAmazon);
            prefs.edit().putString(field,dict.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("error","cv error in addque:"+e);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select an Action");
        if(v.getId() == R.id.twentyOne) {
            menu.add(0, -5, 0, "Unmatch");
            menu.add(0, -6, 0, "Block");
            menu.add(0, -7, 0, "Report as Abuse");
            menu.add(0, -8, 0, "Report as Spam");
            //performs the same method when certain context menu items are clicked
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            };
            int n = menu.size();
            for (int i = 0; i < n; i++)
                menu.getItem(i).setOnMenuItemClickListener(listener);
        }else if(menuInfo == null){
            if(allow_send_msg == 0){
                displayAlert("Alert",
                        "Please wait for a reply before sending another message (you may edit/unsend your first message)",
                        this);
            } else if(!imgsQueSend) {
                menu.add(0, -1, 0, "Take a Photo");
                menu.add(0, -2, 0, "Choose Existing");
            } else {
                displayAlert("Alert","Please wait until we create your convo before sending another image.",this);
            }
        } else{
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = info.position;
            try {
                int subAmt = Integer.parseInt(amount.get(pos));
                JSONArray msgInfo = dict.getJSONArray(pos - subAmt);
                boolean isImg = msgInfo.getString(3).equals("");
                if (!isImg) {
                    menu.add(0, pos, 0, "Copy");
                }
                menu.add(0, pos, 0, "Delete");
                if (msgInfo.getInt(1) == myUserId) {
                    //own msges
                    int qType = msgInfo.getInt(6);
                    if (qType != 0 && qType != 2 && qType != -4) {
                        if (!isImg && qType != 3) {
                            menu.add(0, pos, 0, "Edit");
                        }
                    } else {
                        if (qType == 2) {
                            menu.add(0, pos, 0, "Resend");
                        } else {
                            try {
                                if (checkIfAllowedEditUnsend(msgInfo.getInt(4), false)) {
                                    menu.add(0, pos, 0, "Unsend");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("error", "cv - failed to get date:" + e);
                                menu.add(0, pos, 0, "Unsend");
                            }
                        }
                        try {
                            if (!isImg && checkIfAllowedEditUnsend(msgInfo.getInt(4), false)) {
                                menu.add(0, pos, 0, "Edit");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error", "cv - failed to get:" + e);
                            menu.add(0, pos, 0, "Edit");
                        }
                    }
                }
            }catch (Exception e){
                Log.e("error","cv actionsheet error:"+e);
                e.printStackTrace();
            }
        }
    }

    void deleteAct(JSONArray msgInfo, int subAmt, int amtPos)
    {
        try {
            DBManager dbManager = new DBManager();
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);

            int id;
            if (msgInfo.getInt(0) != -1) {
                id = dbManager.update("tbl_msg", cv, "msg_id="+msgInfo.getInt(0));
            } else {
                id = dbManager.update("tbl_msg", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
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
                                    id = dbManager.update("tbl_msg", cv, "msg_id="+msgInfo.getInt(0));
                                } else {
                                    id = dbManager.update("tbl_msg", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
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
                            id = dbManager.update("tbl_msg", cv, "msg_id="+msgInfo.getInt(0));
                        } else {
                            id = dbManager.update("tbl_msg", cv, "originalId="+DatabaseUtils.sqlEscapeString(String.valueOf(msgInfo.get(2))));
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
        int SIZE = topSize - (int) (4 * metrics.density);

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
            b = Bitmap.createBitmap(b, shiftX, shiftY, minEdge, minEdge);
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
            int dhs = timeLeft / 86400;
            if (dhs < 1) {
                dhs = timeLeft / 3600;
                if (dhs < 1) {
                    dhs = timeLeft / 60;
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
                        }, (((timeLeft % 86400) % 3600) % 60) * 1000);

                        // set time
                        timeLeftlbl.setText(dhs + "");
                    }
                } else {
                    // hours
                    needsStopper = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTime();
                        }
                    }, ((timeLeft % 86400) % 3600) * 1000);
                    timeLeftlbl.setText(dhs + "");
                }
            } else {
                // days
                needsStopper = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                }, (timeLeft % 86400) * 1000);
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
        DBManager dbManager = new DBManager();
        Cursor users = dbManager.select("select type from tbl_con where user_id=" + savedToId, null);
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
            String decoded = new String(bytes, "UTF-8");

            Pattern pattern = Pattern.compile(pattern_str);
            Matcher matcher = pattern.matcher(decoded);
            List<String> allMatches = new ArrayList<String>();
            while (matcher.find()) {
                allMatches.add(matcher.group());
            }

            for (int i = 0; i < allMatches.size(); i++) {
                Log.e("new", "" + i + ":" + allMatches.get(i));
            }

            Pattern p = Pattern.compile(pattern_str, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(decoded);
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
        // a tap on the countdown label opens and closes the time-left popup
        menu.findItem(R.id.iconExtra).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTimeLeft(true);
            }
        });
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.action_settings){
            return true;
        }

        else if (id == android.R.id.home) {
            onBackPressed();
        }

        else if(id == R.id.videoCall){
            Intent intent = new Intent(this,VideoActivity.class);
            intent.putExtra("withUser", Integer.parseInt(savedToId));
            startActivityForResult(intent, 1);
        }

        else if(id == R.id.iconImg){
            if(permissionType==2){
                Intent i = new Intent(this, ProfileView.class);
                i.putExtra("userId", savedToId);
                startActivityForResult(i, 1);
            }
            else{
                try {
                    if(findViewById(R.id.seven)==null) {
                        removeKeyboard(findViewById(R.id.msgText));
                        AppDelegate del = (AppDelegate) getApplication();
                        del.displayiPop("\nCongratulations, you both liked each other, now start to chat to slowly reveal yourselves.",(RelativeLayout) findViewById(R.id.relParent),null,R.id.seven,8,false,null,true,R.drawable.ialert,0,1,null,2,null);
                    }
                }
                catch (Exception e){
                    Log.e("error","CV-failed to remove ipop:"+e);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void showToast(String msg){
    }

    public void refreshChats(){

    }

    void uploadMsg(JSONArray infoArr) {

        if(infoArr==null){
            if(imgsQueSend){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayAlert("Alert", "Please check your network connection before sending a picture.", ChatViewActivity.this);

                        RelativeLayout relParent = (RelativeLayout) findViewById(R.id.relParent);
                        View spinnerOverlay = relParent.findViewById(R.id.fifteen);
                        if (spinnerOverlay != null) {
                            relParent.removeView(spinnerOverlay);
                        }

                    }
                });

                imgsQueSend = false;
            }

            connecting = -1;

            if(qMsg.size()==0){
                uploadedAmt = 1;

                if(!directMsgCardView) {
                    ActionBar actionBar = getSupportActionBar();
                    if(actionBar!=null) {
                        changeTitle(originalTitle, actionBar);
                    }
                }

                if(convoId!=null && savedConvoId.equals(convoId)){
                    return;
                }

                LocalBroadcastManager.getInstance(ChatViewActivity.this).unregisterReceiver(chatviewCallback);
                return;
            }
            else{
                infoArr = qMsg.get(0);
                qMsg.remove(0);

                if(!directMsgCardView) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        CharSequence chartitle = actionBar.getTitle();
                        if (chartitle != null) {
                            String title = chartitle.toString();
                            int loc = title.indexOf(" ");
                            if (loc != -1) {
                                uploadedAmt++;
                                title = uploadedAmt + title.substring(loc);
                                changeTitle(title, actionBar);
                            }
                        }
                    }
                }
            }
        }
        else if(infoArr.length()==0){
            connecting=-1;
            return;
        }

        AppDelegate del;
        SharedPreferences prefs;
        if(!directMsgCardView){
            del = (AppDelegate) getApplication();
            prefs = getSharedPreferences("info", MODE_PRIVATE);
        }
        else{
            del = directMsgDel;
            prefs = directMsgCtx.getSharedPreferences("info", MODE_PRIVATE);
        }

        // while a send is in progress, queue the message and show the progress in the title
        if (!directMsgCardView && ++connecting != 0 && del.isSocketConnected ) {
            qMsg.add(infoArr);

            int waitingAmt = qMsg.size();

            if(!directMsgCardView) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {

                    CharSequence chartitle = actionBar.getTitle();

                    if (chartitle != null) {

                        if (waitingAmt == 1 && uploadedAmt == 1) {
                            changeTitle("1 of 2", actionBar);
                        } else {
                            String title = chartitle.toString();
                            int loc = title.indexOf(" ");
                            if (loc != -1) {
                                title = uploadedAmt + " of " + (uploadedAmt + waitingAmt);
                                changeTitle(title, actionBar);
                            }
                        }
                    }
                }
            }

            return;
        }

        try {
            String typeOf = infoArr.getString(0);
            String msgId = infoArr.getString(1);

            int type = Integer.parseInt(typeOf);

            if(type==-3){
                typeOf="-2";
            }

            String devId = prefs.getString("devId", "");

            String mongoMsgId = infoArr.getString(3);

            JSONObject dictParams = new JSONObject("{'fmsg_id':" + msgId + ",'msg_id':'" + mongoMsgId + "','type':" + typeOf + ",'toUser':" + savedToId + "}");

            int isFirstMsgiSent = 0;

            if(directMsgCardView){
                isFirstMsgiSent = 1;
            }
            else {
                if(isChat==0){
                    isChat=1;
                    isFirstMsgiSent = 1;
                }
            }

            if (type == 0 || type == -2 || type==-4 || type==-1) {

                    if (type == -4) {
                        dictParams.put("timeElapse", infoArr.get(4));
                    }

                    dictParams.put("txt", infoArr.get(2));
                    dictParams.put("wh_ratio", "0");

                    boolean addFirstQuestion=false;

                    JSONArray convoP = new JSONArray();
                    convoP.put(savedToId);
                    convoP.put(new JSONArray("[" + dictParams + "]"));

                    if(directMsgCardView)
                       convoP.put("directMsg");
                    else {
                        if (savedConvoId.equals(savedToId)) {
                            convoP.put(100);
                            addFirstQuestion = true;
                        } else if (decrease) {
                            convoP.put("dec");
                        }
                    }

                    decrease = false;
                    startSendTimer();

                    JSONObject callback = new JSONObject("{'callback':'chatviewCallback','lvl':" + prefs.getInt("lvl", 1) + ",'isFirstMsgiSent':'"+isFirstMsgiSent+"'}");
                    callback.put("fromUserNm",myUserNm);

                    if(imgsQueSend && type == -1)
                        callback.put("action", 0);

                    if(addFirstQuestion) {
                        String chat_questStr;
                        if(chat_quest==null){
                            chat_questStr = "{}";
                        }
                        else{
                            try {
                                chat_questStr = chat_quest.toString();
                            } catch (Exception e) {
                                chat_questStr = "{}";
                            }
                        }

                        callback.put("chat_quest", chat_questStr);
                    }

                    String sendParams = "[['" + myUserId + "','" + devId + "'],['sendMsg'," + callback.toString() + ",{'" + savedConvoId + "':" + (convoP) + "}]]";
                    ArrayList<Object> returnA = makeSendParams(new JSONArray(sendParams), prefs, del);


                    if(imgsQueSend && type == -1){
                        startSendTimer();
                        if (del.send((Integer) returnA.get(1), (JSONArray) returnA.get(0), false) < 1) {

                            if (dataSentTimer != null) {
                                dataSentTimer.removeCallbacksAndMessages(null);
                            }
                            uploadMsg(null);
                        }
                    }
                    else{
                        startSendTimer();
                        if (del.send((Integer) returnA.get(1), (JSONArray) returnA.get(0), true) < 1) {

                            if (dataSentTimer != null) {
                                dataSentTimer.removeCallbacksAndMessages(null);
                            }
                            uploadMsg(null);
                        }
                    }
            }
            else if(type==-3){

                dictParams.put("wh_ratio", infoArr.get(2));
                dictParams.put("txt", "");

                boolean addFirstQuestion=false;
                JSONArray convoP = new JSONArray();
                convoP.put(savedToId);
                convoP.put(new JSONArray("[" + dictParams + "]"));

                if(savedConvoId.equals(savedToId)){
                    convoP.put(100);
                    addFirstQuestion = true;
                }
                else if(decrease){
                    convoP.put("dec");
                }

                decrease = false;

                JSONObject callback = new JSONObject("{'callback':'chatviewCallback','lvl':" + prefs.getInt("lvl", 1) + ",'isFirstMsgiSent':'"+isFirstMsgiSent+"'}");
                callback.put("fromUserNm",myUserNm);

                if(addFirstQuestion){

                    String chat_questStr;
                    if(chat_quest==null){
                        chat_questStr = "{}";
                    }
                    else{
                        try {
                            chat_questStr = chat_quest.toString();
                        } catch (Exception e) {
                            chat_questStr = "{}";
                        }
                    }

                    callback.put("chat_quest",chat_questStr);
                }

                String sendParams = "[['" + myUserId + "','" + devId + "'],['sendMsg'," + callback.toString() + ",{'" + savedConvoId + "':" + (convoP) + "}]]";

                JSONArray mysendParams = new JSONArray(sendParams);

                ArrayList<Object> returnA = makeSendParams(mysendParams, prefs, del);
                if (del.send((Integer) returnA.get(1), (JSONArray) returnA.get(0),true) < 1) {
                    uploadMsg(null);
                }

            }
            else {
                getFilesDir();
                String mogo_img_id = mongoMsgId + ".jpeg";
                dictParams.put("wh_ratio", infoArr.get(2));
                dictParams.put("txt", "");

                boolean addFirstQuestion=false;

                JSONArray convoP = new JSONArray();
                convoP.put(savedToId);
                convoP.put(new JSONArray("[" + dictParams + "]"));

                if (savedConvoId.equals(savedToId)) {
                    convoP.put(100);
                    addFirstQuestion = true;
                } else if (decrease) {
                    convoP.put("dec");
                }

                decrease = false;

                JSONObject callback = new JSONObject("{'callback':'chatviewCallback','lvl':" + prefs.getInt("lvl", 1) + ",'isFirstMsgiSent':'"+isFirstMsgiSent+"'}");

                callback.put("fromUserNm",myUserNm);

                if(addFirstQuestion) {
                    String chat_questStr;
                    if(chat_quest==null){
                        chat_questStr = "{}";
                    }
                    else{
                        try {
                            chat_questStr = chat_quest.toString();
                        } catch (Exception e) {
                            chat_questStr = "{}";
                        }
                    }

                    callback.put("chat_quest", chat_questStr);
                }

                JSONArray mysendParams = new JSONArray("[['" + myUserId + "','" + devId + "'],['sendMsg'," + callback.toString() + ",{'" + savedConvoId + "':" + (convoP) + "}]]");

                File imgFile = new File(infoArr.getString(4));
                if (!imgFile.exists()) { uploadMsg(null); return; } // saveImgFile could not make it

                TransferUtility transferUtility = (new TransferUtility(del.amazon, this));

                TransferObserver uploadRequest = transferUtility.upload("trydate", "chatImg/" + savedConvoId + "/"  + mogo_img_id, imgFile);

                JSONArray params = new JSONArray( "['"+infoArr.get(4)+"','"+infoArr.get(5)+"',"+mysendParams+"]");
                String [] pathArray;

                pathArray =  new String[]{"chatThumb/" + savedConvoId + "/" + mogo_img_id, infoArr.getString(5)};


                uploadImg(uploadRequest, params, pathArray, prefs);

            }
        } catch (JSONException e) {
            Log.e("error","cv - send msg json error:"+e);
            e.printStackTrace();
        }
    }

    void changeTitle(final String title,final ActionBar actionBar){
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              actionBar.setTitle(title);
                          }
                      }
        );
    }

    public void updateRow(int idxToUpdate,final String sendType,final String imgId,final double wh_ratio,final String result){

        ListView list = (ListView) findViewById(R.id.listView);

        int min = list.getFirstVisiblePosition();
        int max = list.getLastVisiblePosition();

        if (min <= idxToUpdate && idxToUpdate <= max ) {
            final View itemView = list.getChildAt(idxToUpdate - min);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //change opacity for failed msgs
                    TextView bubble = (TextView) itemView.findViewById(R.id.bubbleMsg);
                    if(result!=null && result.equals("failed")){
                        bubble.setAlpha((float) 0.8);
                    }
                    else{
                        bubble.setAlpha((float) 1);
                    }

                    //add image once its been uploaded and remove ring
                    if(sendType.equals("0")){}
                    else {
                        RecyclingImageView expanded_image = ((RecyclingImageView) ( itemView.findViewById(R.id.one)) );

                        if(expanded_image!=null) {

                            expanded_image.setAlpha((float) 1);

                            RecyclingImageView loadingView = ((RecyclingImageView) (itemView.findViewById(R.id.two)));
                            ((ViewGroup)loadingView.getParent()).removeView(loadingView);

                            ProgressBar loadingRing = (ProgressBar) ( itemView.findViewById(R.id.three) );
                            ((ViewGroup)loadingRing.getParent()).removeView(loadingRing);

                            if (sendType.equals("2")) {

                                expanded_image.setImageDrawable(null);

                                final int height = expanded_image.getLayoutParams().height;

                                DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                                      .showImageOnLoading(R.drawable.img_loader).showImageForEmptyUri(R.drawable.ic_launcher)
                                     .imageScaleType(ImageScaleType.EXACTLY).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                                        .postProcessor(new BitmapProcessor() {
                                            @Override
                                            public Bitmap process(Bitmap bmp) {
                                                int ht = (int) (height * 0.5);
                                                int wd = (int) (ht * wh_ratio);
                                                return Bitmap.createScaledBitmap(bmp, wd, ht, false);
                                            }
                                        });

                                File f = new File(getFilesDir(), ("chatImg/"+savedToId+"/" + imgId + ".jpeg"));
                                ImageLoader.getInstance().displayImage("file://"+f.getAbsolutePath(),expanded_image, options.build());
                            }

                        }
                    }
                }
            });

        }
    }

    void checkIfAllowedReveal(){
        if (!allow_reveal) {
            DBManager dbManager = new DBManager();
            Cursor c = dbManager.select("select fromUser from tbl_msg where qType in(4,-4,0,2) and withUser=" + toId+" order by sent_date", null);
            String prevUser = "";
            int minimumGrouped = 4;

            if (c.getCount() > 0) {
                while (c.moveToFirst()) {
                    do {
                       if (!prevUser.equals(c.getString(0))) {
                            prevUser = c.getString(0);
                            minimumGrouped--;

                            if (minimumGrouped == 0) {
                                dbManager.execQuery("update tbl_con set allow_reveal=1 where user_id=" + toId);
                                allow_reveal = true;
                                break;
                            }
                        }
                    } while (c.moveToNext());
                    break;
                }
            }
            c.close();
        }
    }

    void setMsgs(int loadMore){

        int amtUnread = 0;

        DBManager dbManager = new DBManager();

        if(loadMore==0){

            dbManager.execQuery("update tbl_con set unread=0,showUnread=0 where user_id="+savedToId);

            DBManager dbManager2 = new DBManager();
            String myQu = "select maxTime,nm,reveal_time,0,0,0,0,'',0,0,0,'',0,0,0 from tbl_info union all select nm,unread,convoId,type,timeLeft,reveal,postpone,sent_read_id,last_read,last_update,allow_reveal,aws_id,isLocked,uControl,revealPos from tbl_con where user_id="+savedToId;

           Cursor c = dbManager2.select(myQu, null);
            int queryCount = c.getCount();
            if (queryCount > 0) {
                c.moveToFirst();
                maxTime = c.getInt(0);
                myUserNm = c.getString(1);
                reveal_time = c.getInt(2);

                c.moveToNext();
                amtUnread = c.getInt(1);
                permissionType = c.getInt(3);
                String nm = c.getString(0);
                endTimestamp = c.getInt(4);

                if(endTimestamp>100){
                    endTimestamp=100;
                }

                if(endTimestamp==100){
                    savedConvoId = savedToId;
                }
                else {
                    savedConvoId = c.getString(2);
                }

                convoId = savedConvoId;

                revealType = c.getInt(5);
                postponeType = c.getInt(6);
                sent_read_id = c.getString(7);
                last_read = c.getInt(8);

                isDisabled = c.getInt(9)==-1;
                allow_reveal = c.getInt(10) == 1;
                isChat=1;
                aws_id = c.getString(11);
                isLocked = c.getInt(12);
                uControl = c.getInt(13);
                revealPos = c.getInt(14);

                c.close();

                originalTitle = nm;

                ActionBar actionBar = getSupportActionBar();
                if(actionBar!=null) {
                    actionBar.setTitle(originalTitle);

                    boolean isConnected = ((AppDelegate) getApplication()).isSocketConnected;
                    if (isConnected) {
                        actionBar.setSubtitle("Loading...");
                    } else {
                        actionBar.setSubtitle("Waiting for network...");
                    }

                    BgData bgData = new BgData();
                    bgData.action = "getStat";

                    new ChatViewActivity.background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                }
            }
        }

        amtUnread = amtUnread + loadMoreAmt;

        DBManager dbManager2 = new DBManager();
        Cursor c = dbManager2.select("select msg_id,fromUser,originalId,msg,sent_date,WH_ratio,qType,edited,edit_date from tbl_msg where withUser="+savedToId+" and deleted=0 order by sent_date desc limit "+(amtDisplay)+","+(amtUnread+1),null);
        int tbl_msgCount = c.getCount();

        JSONArray currAdd = new JSONArray();
        if(tbl_msgCount>0){
            c.moveToLast();

            do{
                JSONArray jsonInfo = new JSONArray();
                try {
                    jsonInfo = new JSONArray("['"+c.getString(0)+"','"+c.getString(1)+"','"+c.getString(2)+"','"+c.getString(3)+"','"+c.getString(4)+"','"+c.getString(5)+"','"+c.getString(6)+"','"+c.getString(7)+"','"+c.getString(8)+"']");
                }
                catch (Exception e){
                    jsonInfo.put(c.getString(0));
                    jsonInfo.put(c.getString(1));
                    jsonInfo.put(c.getString(2));
                    jsonInfo.put(c.getString(3));
                    jsonInfo.put(c.getString(4));
                    jsonInfo.put(c.getString(5));
                    jsonInfo.put(c.getString(6));
                    jsonInfo.put(c.getString(7));
                    jsonInfo.put(c.getString(8));
                    e.printStackTrace();
                }

                currAdd.put(jsonInfo);

            }while(  c.moveToPrevious() );

            c.close();
        }

        AppDelegate del = (AppDelegate)getApplication();

        if(tbl_msgCount > amtUnread){
            tbl_msgCount = amtUnread; //ensure only loadmore's worth are loaded ever time
            currAdd = del.removeAtIdx(currAdd,0);
            moreToLoad = 2;
        }
        else{
            if(loadMore==0){
                moreToLoad = -1;
            }
            else {
                moreToLoad = 1;
            }
        }

        if(loadMore==0) {
            dict = currAdd;
        }
        else{
            try {
                dict = new JSONArray(del.concatJson(currAdd.toString(),dict.toString()));
            }
            catch(Exception e){
                Log.e("error:"," error in cv - "+e);
                e.printStackTrace();
            }
        }

        amtDisplay = amtDisplay+tbl_msgCount;
    }

    public void setuControl(){

        if(uControl==0){
            DBManager dbManager = new DBManager();
            Cursor c = dbManager.select("select uControl from tbl_con where user_id=" + savedToId, null);

            int queryCount = c.getCount();
            if (queryCount > 0) {
                c.moveToFirst();
                uControl = c.getInt(0);
            }

            c.close();
        }
    }

    void sendLastReadIfNeeded() {

        int notif = 1;

        try {
            JSONArray lOpts = new JSONArray(getSharedPreferences("info", MODE_PRIVATE).getString("note", "[]"));
            notif = lOpts.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(notif==0){
            return;
        }

        try {

        DBManager dbManager = new DBManager();
        Cursor last_rec_id = dbManager.select("select originalId,sent_date,edit_date from tbl_msg where withUser=" + savedToId + " and fromUser<>"+myUserId+" order by sent_date desc limit 1",null);
        Cursor last_rec_idEdit = dbManager.select("select originalId,edit_date from tbl_msg where withUser=" + savedToId + " and fromUser<>"+myUserId+" order by edit_date desc limit 1",null);

        if(last_rec_id.getCount() > 0){
            last_rec_id.moveToFirst();
            String current_last_recId = null;
            String sent_date = last_rec_id.getString(1);

            if(last_rec_idEdit.getCount()>0){
                last_rec_idEdit.moveToFirst();

                //compares edriting date with send date to see which is the last, if messaged was edited
                String edit_date = last_rec_idEdit.getString(1);
                if( Integer.parseInt(edit_date) > Integer.parseInt(sent_date) ){
                    current_last_recId = last_rec_idEdit.getString(0)+"_"+edit_date;
                }
            }

            if(current_last_recId==null){
                current_last_recId = last_rec_id.getString(0)+"_"+sent_date;
            }

            //dont need to send repeat 'sent read's for the same thing
            if(!current_last_recId.equals(sent_read_id)){

                sent_read_id=current_last_recId;

                dbManager.execQuery("update tbl_con set sent_read_id="+DatabaseUtils.sqlEscapeString(sent_read_id)+" where user_id="+savedToId);

                try {
                    String params = "[['" + myUserId + "'],['read',{},'"+savedToId+"','"+savedConvoId+"']]";

                    ((AppDelegate) getApplication()).send(0, new JSONArray(params),true);

                } catch (JSONException e) {
                    Log.e("error", "cv - failed to create json for params:" + e);
                    e.printStackTrace();
                }
            }
        }

        last_rec_id.close();
        last_rec_idEdit.close();
        }
        catch(Exception e){}

    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
        if(allow_send_msg == -1){
            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "checkIfAllowSend");
            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sendLastReadIfNeeded");
            // timer step derived from the part of the wait time that is left
            double curHlf = Math.floor((1.0 - (double) endTimestamp/100)/0.08375);
            animateTime(Math.max( (int) curHlf , 1), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{ sp.stop(typeSound); }
        catch(Exception e){}
        try{
            if(typingStreamId != -1){
                sp.stop(typingStreamId);
                typingStreamId = -1;
            }
        }
        catch(Exception e){}
        if(CAMERA_REQUEST == 0){
            ((AppDelegate) getApplication()).activityStartEnd(false, null);}
    }

    public class bgProcess extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String ... params) {
            switch(params[0]){
                case "handleReceivedMsg": {
                    if(params[2].equals("null")){
                    }
                    break;
                }
                case "updateImg": {
                    int idx = dict.length();
                    int addSize = amount.size() - idx;
                    String imgId = params[1];
                    while(--idx != -1){
                        try{
                            JSONObject curMsg = dict.getJSONObject(idx);
                            if(curMsg.has("img_id") && curMsg.get("img_id").equals(imgId)) {
                                updateRow(addSize + idx, "2", imgId,
                                        Double.parseDouble(curMsg.getString("WH_ratio")), null);
                                break;
                            }
                        }
                        catch (JSONException e){Log.e("error", "error in updateImg in cv"); e.printStackTrace();break;}
                    }
                    break;
                }
                case "sendMsg": {
                    try { uploadMsg(new JSONArray(params[1])); } catch (JSONException e) { e.printStackTrace(); }
                    break;
                }
                case "sendLastReadIfNeeded": {
                    sendLastReadIfNeeded();
                    break;
                }
                case "checkIfAllowSend": {
                    if(permissionType == 2 && isChat == 1){
                        DBManager db = new DBManager();
                        Cursor c = db.select("select fromUser from tbl_msg where qType<2 and withUser=" + toId, null);
                        if(c.getCount() == 1){
                            c.moveToFirst();
                            if(c.getInt(0) == myUserId){
                                allow_send_msg = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View msg = findViewById(R.id.msgText);
                                        if(msg != null){
                                            msg.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    if(allow_send_msg == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        displayAlert("Alert", "Please wait for a reply before sending another message (you may edit/unsend your first message)", ChatViewActivity.this);
                                                    }
                                                    return true;
                                                }
                                            });
                                        }
                                    }
                                });
                                c.close();
                                break;
                            }
                        }
                        c.close();
                    }
                    if(directMsgCtx == null && allow_send_msg == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View msg = findViewById(R.id.msgText);
                                if(msg != null){
                                    msg.setOnTouchListener(null);
                                }
                            }
                        });
                    }
                    allow_send_msg = 1;
                    break;
                }
            }
            return null;
        }
    }

    public class background extends AsyncTask<BgData, Void, Void> {
        @Override
        protected Void doInBackground(BgData ... params) {
            BgData info = params[0];
            switch(info.action){
                case "sendMsg":{
                    uploadMsg(info.jsonA);
                    break;
                }
                case "handleReceivedMsg": {
                    handleReceivedMsg(info.jsonA);
                    break;
                }
                case "getStat": { //getting users' stats
                    try{ ((AppDelegate)getApplication()).send(0, new JSONArray("[['" + myUserId +"'],['getStat','chatviewCallback','" + savedToId + "']]"), false); }
                    catch (JSONException e){ Log.e("error", "cv in bg -- failed to convert jsonArray:" + e); e.printStackTrace(); }
                    break;
                }
                case "updateDbEdit": {
                    try{
                        String where;
                        int msgId = info.jsonA.getInt(0);
                        if(msgId != -1) where = "msg_id=" + msgId;
                        else where = "originalId=" + DatabaseUtils.sqlEscapeString(String.valueOf(info.jsonA.get(2)));
                        ContentValues cv = new ContentValues();
                        cv.put("msg", info.jsonA.getString(3));
                        cv.put("qType", 1);
                        cv.put("edited", 1);
                        new DBManager().update("tbl_msg", cv, where);
                    }
                    catch (JSONException e){ Log.e("error", "cv - bg, failed to get jsonValues :" + e); e.printStackTrace(); }
                    break;
                }
            }
            return null;
        }
    }

    public class saveImgFile extends AsyncTask<BgInfo, Void, Void>{
        @Override
        protected Void doInBackground(BgInfo ... params) {
            BgInfo info = params[0];
            try {
                info.options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(info.imgGalleryPath, info.options);
                info.options.inSampleSize = info.del.calculateInSampleSize(info.options, getResources().getConfiguration().screenHeightDp);
                info.options.inJustDecodeBounds = false;
                Bitmap img = BitmapFactory.decodeFile(info.imgGalleryPath, info.options);
                if(img == null) return null; // not a picture: no files, uploadMsg skips it
                if(info.checkFlipped){
                    try{ img = ((AppDelegate)getApplication()).getCorrectOrientation(img, info.imgGalleryPath); }
                    catch(Exception e){}
                    mCurrentPhotoPath = null;
                }
                FileOutputStream fos = new FileOutputStream(info.dirPath);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                int width = img.getWidth(), height = img.getHeight();
                double wh_ratio = (double) width/height;
                if(width > height){
                    if(width > 1000) img = info.del.bmsize(img, 1000, (int) (1000/wh_ratio));
                }
                else{
                    if(height > 1000) img = info.del.bmsize(img, (int) (1000*wh_ratio), 1000);
                }
                img.compress(Bitmap.CompressFormat.JPEG, info.del.compressImgSize(img, 220000.0, 95), fos);

                Bitmap thumb = info.del.bmsize(img, (int) (150*wh_ratio), 150);
                FileOutputStream fos2 = new FileOutputStream(info.thumbPath);
                thumb.compress(Bitmap.CompressFormat.JPEG, info.del.compressImgSize(img, 120000.0, 95), fos2);
                imgsBusyDownloading.remove(info.img_id);
                bytes.close();
                fos.flush();
                fos.close();
                fos2.flush();
                fos2.close();
                img.recycle();
                thumb.recycle();
            }
            catch (IOException e) { Log.e("debug", "cv errr:" + e); e.printStackTrace(); }
            return null;
        }
    }

    private class MyListAdapter extends ArrayAdapter<String> {
        public MyListAdapter() {
            // Rows come from amount, and getView inflates its own layouts, so the layout passed
            // here is never used for rows.
            super(ChatViewActivity.this, R.layout.left_bubble, amount);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = null;
            final String currAmountVal = amount.get(position);
            try {
                int subAmt;
                try {
                    subAmt = Integer.parseInt(currAmountVal);
                } catch (NumberFormatException e) {
                    itemView = getLayoutInflater().inflate(R.layout.row_group_header, parent, false);
                    TextView txt = (TextView) itemView.findViewById(R.id.groupTitle);
                    txt.setBackgroundResource(R.drawable.rounded_section);
                    txt.setText(currAmountVal);
                    return (itemView);
                }
                DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
                float dp=displaymetrics.density;
                int paddingR= (int) (8*dp);
                // Each numeric entry in amount is an offset subtracted from the list position to
                // find the message row in dict, so header rows take list positions without using
                // dict rows. For example, position 5 with value 2 reads dict row 3.
                final JSONArray info = dict.getJSONArray(position-subAmt);
                // saved encodes the row form used below. -2 is a prompt with buttons, -1 is a
                // prompt, 0 is another user's bubble, 1 is a removed message, 2 is an own bubble,
                // and 3 is an own bubble with qType 2 or 3. Columns used: 1 sender, 2 image id, 3
                // text, 4 send time, 5 width/height ratio, 6 qType, 7 edited flag, 8 last edit
                // time.
                int saved = 0, qType = info.getInt(6);
                Double msgBubbleSpaces;
                boolean showRemoved = false;
                if (info.getInt(1)==myUserId) {
                    msgBubbleSpaces = 0.75625;
                    if (qType == 6){
                        saved = -1;
                        itemView = getLayoutInflater().inflate(R.layout.prompt, parent, false);
                    } else if (qType == 2 || qType == 3) {
                        itemView = getLayoutInflater().inflate(R.layout.right_bubble, parent, false);
                        saved = 3;
                    } else {
                        itemView = getLayoutInflater().inflate(R.layout.right_bubble, parent, false);
                        saved = 2;
                    }
                } else {
                    msgBubbleSpaces = 0.7875;
                    if (qType == 5 || qType == 6){
                        saved = -1;
                        itemView = getLayoutInflater().inflate(R.layout.prompt, parent, false);
                        // The accept/decline buttons are added only for qType 6 from the other
                        // user, when endTimestamp is positive or isLocked is not -1, and isLocked
                        // is at most 0. In that case saved becomes -2, which skips the blue prompt
                        // background below.
                        if (qType != 5 && (endTimestamp > 0 || isLocked!=-1) && isLocked <=0) { //prompt to exchange profile
                            saved = -2;
                            ((TextView) itemView.findViewById(R.id.bubbleMsg)).setTextColor(0xffff6666);
                            View.OnTouchListener imgbtnhighlight = ((AppDelegate) getApplication()).getImgBtnHighlight();
                            Context ctx=ChatViewActivity.this;
                            LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                            linlay.setBackgroundColor(0x66FFFFFF);
                            LinearLayout btnslayout = new LinearLayout(ctx);
                            btnslayout.setOrientation(LinearLayout.HORIZONTAL);
                            btnslayout.setGravity(Gravity.CENTER_HORIZONTAL);

                            int w = (int)(displaymetrics.widthPixels*0.31), h=(int)(40*dp);
                            Button notNow = new Button(ctx);//Not Now - Accept
                            LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(w, h);
                            // is17SDK selects relative start/end margins, which exist from API 17.
                            // Otherwise plain left/right margins are used.
                            if (is17SDK) {
                                btnparams.setMarginEnd((int)(10*dp));
                            } else {
                                btnparams.rightMargin= (int) (10*dp);
                            }
                            notNow.setLayoutParams(btnparams);
                            notNow.setText("Not Now");
                            notNow.setTextColor(Color.WHITE);
                            // Text size is 40% of the button height, converted back to dp: 40dp
                            // high gives 16dp text. The corner radius h*.125 gives 5dp.
                            notNow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)((h*0.4)/dp));
                            notNow.setOnTouchListener(imgbtnhighlight);
                            roundedCss(0xff808080, (int)(h * .125), notNow);
                            notNow.setTypeface(null, Typeface.BOLD);
                            notNow.setPadding(0,0,0,0);
                            notNow.setOnClickListener(new View.OnClickListener() { //not now
                                public void onClick(View v) {
                                    deleteAct(info, subAmt, position);
                                }
                            });
                            btnslayout.addView(notNow);
                            Button ok = new Button(ctx);//ok
                            ok.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                            ok.setText("Accept");
                            ok.setTextColor(Color.WHITE);
                            ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)((h*0.4)/dp));
                            roundedCss(0xFFE65959, (int)(h*.125), ok);
                            ok.setTypeface(null, Typeface.BOLD);
                            ok.setPadding(0,0,0,0);
                            ok.setOnTouchListener(imgbtnhighlight);
                            ok.setOnClickListener(new View.OnClickListener() { //ok
                                public void onClick(View v) {
                                    // Both buttons remove this prompt row. Accept also calls
                                    // revealProfile.
                                    deleteAct(info, subAmt, position);
                                    revealProfile("0");
                                }
                            });
                            btnslayout.addView(ok);

                            LinearLayout.LayoutParams buttonslayoutparams = new LinearLayout.LayoutParams(displaymetrics.widthPixels, h);
                            buttonslayoutparams.bottomMargin= (int) (5*dp);
                            btnslayout.setLayoutParams(buttonslayoutparams);
                            linlay.addView(btnslayout);

                        }
                    } else {
                        itemView = getLayoutInflater().inflate(R.layout.left_bubble, parent, false);
                        // Removed messages lose their bubble background and are later drawn as
                        // small grey text with no time.
                        if (qType == 4){ //removed message
                            showRemoved = true;
                            saved=1;
                            int sdk_ver = Build.VERSION.SDK_INT;
                            if (sdk_ver < Build.VERSION_CODES.JELLY_BEAN) {
                                itemView.findViewById(R.id.bubbleMsg).setBackgroundDrawable(null);
                            } else {
                                itemView.findViewById(R.id.bubbleMsg).setBackground(null);
                            }
                        }
                    }

                }

                TextView makeText = (TextView) itemView.findViewById(R.id.bubbleMsg);
                itemView.setPadding(0,0,0, (int) (2*dp));

                String txt = info.getString(3);
                long time_sent = info.getLong(4);
                Spanned timeString;
                // Empty text marks an image row, handled in the else branch.
                if (!txt.equals("")) {
                    boolean edited = false;
                    if (saved < 0){
                        if (saved == -1) {
                            GradientDrawable buttonCssUpload = new GradientDrawable();
                            buttonCssUpload.setColor(0xFFC7E3F1);
                            buttonCssUpload.setCornerRadius(5 * displaymetrics.density);
                            // setBackground exists from API 16, so older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                makeText.setBackgroundDrawable(buttonCssUpload);
                            } else {
                                makeText.setBackground(buttonCssUpload);
                            }
                        }

                        // Prompt text starting with "*" has that character replaced by
                        // originalTitle. txt is non-empty here, so substring(0,1) is within range.
                        if (txt.substring(0,1).equals("*")){
                            txt = originalTitle+txt.substring(1);
                        }
                        try {
                            // time_sent is in seconds, and Date needs milliseconds.
                            timeString = Html.fromHtml("<small>" + DateFormat.getTimeInstance(DateFormat.SHORT)
                                    .format(new Date(time_sent * 1000)) + "</small>");
                        } catch (Exception e){
                            timeString=null;
                        }
                    } else {
                        if (!showRemoved) {
                            timeString = Html.fromHtml("<small>" + DateFormat.getTimeInstance(DateFormat.SHORT)
                                    .format(new Date(time_sent * 1000)) + "</small>");
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // The setTextAppearance(int) overload exists from API 23.
                                makeText.setTextAppearance(ChatViewActivity.this, android.R.style.TextAppearance_Small);
                            } else {
                                makeText.setTextAppearance(android.R.style.TextAppearance_Small);
                            }
                            timeString = null;
                            makeText.setTextColor(Color.GRAY);
                        }

                        // Own rows (saved 2 or 3) get a delivery-status icon. Other people's
                        // normal rows get the edited icon only when column 7 is 1.
                        if (saved > 1 || (saved == 0 && info.getInt(7) == 1)) {
                            int msgstatuswidth = (int) (13 * dp), msgstatusheightorig = (int) (msgstatuswidth / 1.333);
                            LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                            Context ctx = ChatViewActivity.this;
                            LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(msgstatuswidth, msgstatusheightorig);
                            // A negative top margin equal to the icon height plus 5dp pulls the
                            // icon up into the bottom of the bubble instead of below it.
                            layparams.topMargin = (int) (layparams.topMargin - (msgstatusheightorig + 5 * dp));
                            RecyclingImageView msgstatus = new RecyclingImageView(ctx);
                            msgstatus.setId(R.id.twelve);
                            if (saved > 1) {
                                if (is17SDK) {
                                    layparams.setMarginEnd((int) (6 * dp)+paddingR);
                                } else {
                                    layparams.rightMargin= (int) (6 * dp)+paddingR;
                                }
                                layparams.gravity = Gravity.BOTTOM | Gravity.END;
                                int last_edited = info.getInt(8);
                                if (qType == 1 || qType == 3) {
                                    msgstatus.setImageResource(R.drawable.queued);
                                } else if (saved == 3) {
                                    msgstatus.setImageResource(R.drawable.unsent_icon);
                                } else if ((last_edited == 0 && time_sent > last_read) || last_edited > last_read) {
                                    msgstatus.setImageResource(R.drawable.sent);
                                } else {
                                    msgstatus.setImageResource(R.drawable.read);
                                }
                            } else {
                                edited = true;
                                layparams.gravity = Gravity.BOTTOM;
                                msgstatus.setImageResource(R.drawable.edited);
                            }
                            linlay.addView(msgstatus, layparams);
                        }
                    }
                    // qType 1 and 3 are drawn at half opacity, and qType 2 at 80%.
                    if (qType == 1 || qType == 3){
                        makeText.setAlpha(0.5f);
                    } else if (qType == 2) {
                        makeText.setAlpha(0.8f);
                    }
                    else {
                        makeText.setAlpha(1);
                    }
                    if (timeString != null) {
                        // keep the time on the same line only for left-to-right text
                        Bidi bidi = new Bidi(txt,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                        // Base level 0 means left-to-right. The time is appended on the same line
                        // only when the whole text and its last character are left-to-right. If
                        // the text ends in a non-letter, the last letter found scanning backwards
                        // must not be right-to-left (level 1).
                        if (bidi.getBaseLevel()==0){
                            makeText.setText(TextUtils.concat(txt, "  ", timeString));
                            Bidi bidi1 = new Bidi(""+txt.charAt(txt.length()-1),Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                            if (bidi1.getBaseLevel()==0){
                                boolean justifytime=true;
                                if (! (Character.isLetter((txt.charAt(txt.length() - 1))))) {
                                    for (int i = (txt.length() - 1); i > -1; i--) {
                                        if (Character.isLetter(txt.charAt(i))) {
                                            Bidi bidi2 = new Bidi("" + txt.charAt(i), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                            if (bidi2.getBaseLevel() == 1) {
                                                justifytime = false;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (justifytime) {
                                    // The measure is taken at the widest a bubble may be: 75.625%
                                    // of the screen for own rows and 78.75% for others. On a 1080
                                    // px screen that is 816 px or 850 px.
                                    makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    if (makeText.getLineCount() == 1) {
                                        if (edited) {
                                            if (is17SDK) {
                                                LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                                                // The edited marker's start margin is the measured
                                                // text width plus 8dp, so it sits just past the end
                                                // of the text.
                                                layparams.setMarginStart(makeText.getMeasuredWidth()+ (int) (8*dp));
                                            } else {
                                                LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                                                layparams.leftMargin = (makeText.getMeasuredWidth()+ (int) (8*dp));
                                            }
                                        }
                                        // Text and time fit on one line, so the view is complete.
                                        // Returning here skips the "\n" layout and the
                                        // edited-marker block below, which is why the edited
                                        // marker is placed just above.
                                        return (itemView);
                                    }
                                }
                            }
                        }
                        makeText.setText(TextUtils.concat(txt, "\n", timeString));
                    } else {
                        makeText.setText(txt);
                    }

                    if (edited) {
                        makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        if (is17SDK) {
                            LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                            layparams.setMarginStart(makeText.getMeasuredWidth()+ (int) (8*dp));
                        } else {
                            LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                            layparams.leftMargin = (makeText.getMeasuredWidth()+ (int) (8*dp));
                        }
                    }

                } else {
                    AppDelegate del=(AppDelegate) getApplication();
                    Context ctx = ChatViewActivity.this;
                    int height = (int) (displaymetrics.heightPixels * .36);
                    double WH_ratio = info.getDouble(5);
                    // Height is 36% of the screen height, and width follows the stored
                    // width/height ratio capped at 70% of the screen width. For example, 1920 px
                    // gives height 691, and ratio 1.5 wants 1036 but is capped at 756 on a 1080 px
                    // screen. dpDiff is about 12 px there.
                    int width = Math.min((int) (height * WH_ratio), (int) (displaymetrics.widthPixels*0.7));
                    int dpDiff = (int) (displaymetrics.widthPixels*0.01175);
                    final String img_id = info.getString(2);
                    LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) makeText.getLayoutParams();
                    layparams.height = height+dpDiff/2;
                    layparams.width = width;
                    // The negative bottom margin equal to the image height cancels the empty text
                    // view's space, so the image added below lines up with the bubble.
                    layparams.bottomMargin = -height;
                    makeText.setLayoutParams(layparams);
                    // The tag holds the image id, so the row can be matched to its image by tag.
                    itemView.setTag(img_id);
                    File imgpath;
                    String pathtofile;
                    boolean flipit = false, checkFlipped = false;
                    // A file already queued for download gets a spinner rather than the download
                    // button below.
                    boolean isDownloading = (del.indexOfObj(queuedChatImgDownloads, img_id+".jpeg") != -1) ? true : false;
                    RecyclingImageView img = new RecyclingImageView(ctx);
                    // The view id records which file is shown. one means the full image or one
                    // still downloading, four means the thumbnail, and five means no file.
                    if (imgsBusyDownloading.has(img_id)) {
                        pathtofile = imgsBusyDownloading.getString(img_id);
                        checkFlipped = true;
                        img.setId(R.id.one);
                    } else {
                        imgpath = new File(getFilesDir(), "chatImg/" + convoId + "/" + img_id + ".jpeg");
                        if (!imgpath.exists()) {
                            imgpath = new File(getFilesDir(), "chatThumb/" + convoId + "/" + img_id + ".jpeg");
                            if (!imgpath.exists()) {
                                img.setId(R.id.five); //means no img
                            } else { //thumb
                                img.setId(R.id.four);
                            }
                            // flipit is set whenever the full image is missing. Such images load
                            // directly without the thumbnail-first chain and get the dimmed
                            // overlay with a spinner or download button.
                            flipit = true;
                        } else {
                            img.setId(R.id.one);
                        }
                        pathtofile = imgpath.getAbsolutePath();
                    }

                    TextView timestamp = new TextView(ctx);
                    timestamp.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(time_sent*1000)));
                    timestamp.setGravity(Gravity.CENTER_HORIZONTAL);
                    timestamp.setId(R.id.thirteen);
                    GradientDrawable buttonCssUpload=new GradientDrawable();
                    int timeLabelColor=0x99424242;
                    buttonCssUpload.setColor(timeLabelColor);
                    buttonCssUpload.setCornerRadius(20);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        timestamp.setBackgroundDrawable(buttonCssUpload);
                    }
                    else
                    {
                        timestamp.setBackground(buttonCssUpload);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        timestamp.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
                    } else {
                        timestamp.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    timestamp.setTextColor(Color.parseColor("#FFFFFF"));
                    timestamp.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    int timewidth = timestamp.getMeasuredWidth(),timeheight = timestamp.getMeasuredHeight();
                    LinearLayout.LayoutParams timelayparams = new LinearLayout.LayoutParams((int) (timewidth+ 8 * dp), timeheight);
                    timelayparams.bottomMargin = dpDiff;
                    timestamp.setLayoutParams(timelayparams);

                    RecyclingImageView msgstatus = null;

                    LinearLayout.LayoutParams imgparams;
                    if (info.getInt(1)==myUserId) { //my msg
                        int rightMargin = layparams.rightMargin;
                        imgparams = new LinearLayout.LayoutParams(width, height-dpDiff);
                        imgparams.gravity=Gravity.END;
                        timelayparams.gravity=Gravity.END;
                        if (is17SDK) {
                            imgparams.setMarginEnd((int) (dpDiff*1.4));
                            timelayparams.setMarginEnd(dpDiff*2+paddingR);
                        } else {
                            imgparams.rightMargin= (int) (dpDiff*1.4);
                            timelayparams.rightMargin= dpDiff*2+paddingR;
                        }
                        if (is17SDK) {
                            timestamp.setPaddingRelative(0, 0, (int)(16*dp), 0);
                        } else {
                            timestamp.setPadding(0, 0, (int)(16*dp), 0);
                        }
                        int msgstatuswidth = (int) (13 * dp), msgstatusheightorig = (int) (msgstatuswidth / 1.333);
                        LinearLayout.LayoutParams msgstatusparams = new LinearLayout.LayoutParams(msgstatuswidth, msgstatusheightorig);
                        msgstatusparams.gravity = Gravity.END;
                        // The status icon is pulled up onto the timestamp pill and centred on it:
                        // minus its own height, plus 4dp, plus half the height difference between
                        // the two.
                        msgstatusparams.topMargin = (int) (msgstatusparams.topMargin - (msgstatusheightorig + 4 * dp+(timeheight-msgstatusheightorig)/2));
                        if (is17SDK) {
                            msgstatusparams.setMarginEnd(dpDiff*3+paddingR + (int) (4*dp));
                        } else {
                            msgstatusparams.rightMargin= dpDiff*3+paddingR + (int) (4*dp);
                        }
                        msgstatus = new RecyclingImageView(ctx);
                        msgstatus.setId(R.id.twelve);
                        if (qType == 1 || qType == 3) {
                            msgstatus.setImageResource(R.drawable.queued);
                        } else if (saved == 3) {
                            msgstatus.setImageResource(R.drawable.unsent_icon);
                        } else if (time_sent > last_read) {
                            msgstatus.setImageResource(R.drawable.sent);
                        } else {
                            msgstatus.setImageResource(R.drawable.read);
                        }
                        msgstatus.setLayoutParams(msgstatusparams);
                    } else {
                        int leftMargin = makeText.getPaddingLeft();
                        imgparams = new LinearLayout.LayoutParams(width-dpDiff, height);
                        if (is17SDK) {
                            imgparams.setMarginStart(dpDiff/2);
                            // The start margin of width minus the time width minus 2.5 dpDiff
                            // places the time pill at the image's right edge.
                            timelayparams.setMarginStart(width-timewidth-(int)(dpDiff*2.5));
                        } else {
                            imgparams.leftMargin= dpDiff/2;
                            timelayparams.leftMargin= width-timewidth-(int)(dpDiff*2.5);
                        }
                    }
                    // The negative bottom margin lets the timestamp drawn next overlap the bottom
                    // of the image.
                    imgparams.bottomMargin=-timestamp.getMeasuredHeight()-dpDiff;
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setPadding(0,0,0,dpDiff/2);

                    img.setLayoutParams(imgparams);
                    final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(false)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .showImageOnFail(R.drawable.ic_launcher)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565);
                    if (flipit==false) {
                        final boolean fixOrientation = checkFlipped;
                        // The builder is shared and changed in place. This build runs before the
                        // loading placeholders are added below, so the full-image load has no
                        // placeholder and does not reset the view, and the thumbnail stays visible
                        // until the full image arrives. The thumbnail options built later also
                        // carry this post-processor.
                        DisplayImageOptions originalOpt =
                                options.postProcessor(new BitmapProcessor() {
                                    @Override
                                    public Bitmap process(Bitmap bmp) {
                                        // Bitmaps are scaled to half the row height with the
                                        // stored aspect ratio. For example, height 691 gives ht
                                        // 345 and a 517 x 345 bitmap at ratio 1.5. Images taken
                                        // from imgsBusyDownloading are also passed through
                                        // getCorrectOrientation with their file path.
                                        int ht = (int) (height*0.5);
                                        if (fixOrientation==false) {
                                            return del.bmsize(bmp,
                                                    (int) (ht*WH_ratio), ht);
                                        } else {
                                            return del.getCorrectOrientation(
                                                    del.bmsize(bmp,
                                                            (int) (ht*WH_ratio), ht), pathtofile);
                                        }

                                    }
                                }).build();

                        // show the thumbnail first, then the full image
                        ImageLoader.getInstance().displayImage("file://" + pathtofile.replace("tImg", "tThumb"), img,
                                options.showImageOnLoading(R.drawable.img_loader).showImageForEmptyUri(R.drawable.img_loader).build(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        ImageLoader.getInstance().displayImage("file://" + pathtofile, img, originalOpt);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        ImageLoader.getInstance().displayImage("file://" + pathtofile, img, originalOpt);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                    } else {
                        ImageLoader.getInstance().displayImage("file://" + pathtofile, img, options.build());
                    }
                    RelativeLayout rellay = new RelativeLayout(ctx);
                    rellay.setLayoutParams(imgparams);
                    LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                    rellay.addView(img);
                    linlay.addView(rellay);
                    linlay.addView(timestamp);
                    if (msgstatus != null) {
                        linlay.addView(msgstatus);
                    }

                    // Rows still queued, or without a full image, are dimmed and get a white 40%
                    // overlay on the image.
                    if (qType == 1 || flipit==true) {
                        makeText.setAlpha(0.5f);
                        img.setAlpha(0.6f);
                        RecyclingImageView overlay = new RecyclingImageView(ctx);
                        overlay.setLayoutParams(imgparams);
                        overlay.setPadding(0,0,0,dpDiff);
                        overlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        overlay.setImageResource(R.drawable.white);
                        overlay.setAlpha(0.4f);
                        overlay.setId(R.id.two);

                        ProgressBar spin = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
                        LinearLayout.LayoutParams spinlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        spin.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        // The negative top margin lifts the spinner back over the image and
                        // centres it vertically. For own rows the image is end-aligned, so the
                        // horizontal centre is shifted by the free width on the left.
                        spinlay.topMargin = -(height/2)-spin.getMeasuredHeight()/2-dpDiff;
                        int leftM = width / 2 - spin.getMeasuredWidth() / 2;
                        if (info.getInt(1)==myUserId){
                            leftM = leftM+(displaymetrics.widthPixels-width);
                        }
                        if (is17SDK) {
                            spinlay.setMarginStart(leftM);
                        } else {
                            spinlay.leftMargin= leftM;
                        }
                        spin.setId(R.id.three);
                        spin.setLayoutParams(spinlay);
                        // The download button is offered only for the other user's images that are
                        // not already queued. Own images always show the spinner.
                        if (info.getInt(1)!=myUserId && isDownloading==false) {
                            ImageButton redownimg = new ImageButton(ctx);
                            int btnwidth = (int) (displaymetrics.heightPixels * .088);
                            LinearLayout.LayoutParams redownbtnparams = new LinearLayout.LayoutParams(btnwidth, btnwidth);
                            redownbtnparams.topMargin = -(height / 2) - btnwidth / 2 - dpDiff;
                            if (is17SDK) {
                                redownbtnparams.setMarginStart(width / 2 - btnwidth / 2);
                            } else {
                                redownbtnparams.leftMargin = width / 2 - btnwidth / 2;
                            }
                            redownimg.setLayoutParams(redownbtnparams);
                            redownimg.setImageResource(R.drawable.download_btn);
                            redownimg.setScaleType(ImageView.ScaleType.FIT_XY);
                            redownimg.setBackgroundColor(Color.TRANSPARENT);
                            redownimg.setOnClickListener(new View.OnClickListener() { //download again
                                public void onClick(View v) {
                                    String imgJPEG = img_id + ".jpeg";
                                    // Paths here are built from savedConvoId, while display paths
                                    // above use convoId.
                                    String mypath = savedConvoId + "/" + imgJPEG;
                                    File filesDir = getFilesDir();
                                    File finalI = new File(filesDir, "chatImg/" + mypath);
                                    File finalT = new File(filesDir, "chatThumb/" + mypath);
                                    SharedPreferences prefs = getSharedPreferences("info",Context.MODE_PRIVATE);
                                    // The thumbnail is requested only if it is absent. The full
                                    // image is always requested, and the file is recorded in
                                    // queuedChatImgDownloads so a redraw shows a spinner instead
                                    // of the button.
                                    if (!finalT.exists()) {
                                        addImgToQueue(imgJPEG, "chatT", prefs);
                                        try {
                                            del.getImg(new JSONArray("['" + filesDir + "',5,['" + imgJPEG + "'],'" + savedConvoId + "']"));
                                        } catch (JSONException e) {
                                            Log.e("error", "cv error - redown img failed to convert:" + e);
                                            e.printStackTrace();
                                        }
                                    }
                                    addImgToQueue(imgJPEG, "chatI", prefs);
                                    try {
                                        del.getImg(new JSONArray("['" + filesDir + "',6,['" + imgJPEG + "'],'" + savedConvoId + "']"));
                                    } catch (JSONException e) {
                                        Log.e("error", "cv error - redown img failed to convert:" + e);
                                        e.printStackTrace();
                                    }
                                    queuedChatImgDownloads.put(imgJPEG);
                                    linlay.removeView(redownimg);
                                    linlay.addView(spin);
                                }
                            });

                            rellay.addView(overlay);
                            linlay.addView(redownimg);
                        } else {
                            rellay.addView(overlay);
                            linlay.addView(spin);
                        }

                    }
                }
            } catch (Exception e){
                // a view must still be returned to the list
                Log.e("debug", "cv - getview error :"+e);
                e.printStackTrace();
                // The list needs a non-null view. A row that failed partway returns whatever was
                // already inflated.
                if (itemView == null) itemView=new View(ChatViewActivity.this);
            }

            return(itemView);
        }
    }
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear interpolation between from and to. For example, 20 to 80 at time 0.5 sets 50,
            // truncated to an int.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
