package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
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
        if(Build.VERSION.SDK_INT < 16){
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
                if(needsTempStop) {
                    needsTempStop = false;
                    tempStopper = new Timer();
                    tempStopper.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            tempStopperCall();
                        }
                    }, 60000, 60000);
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
    boolean duplicateWarning = false;
    int myUserId;
    int allow_send_msg;
    int endTimestamp;
    int isLocked;
    int permissionType;
    String myUserNm;
    int amtDisplay, loadingMsg, sendingMsg, uControl;
    JSONArray savedReceived, dict, tempStopperVals;
    List<String> amount;
    public static String toId;
    ArrayAdapter<String> adapter;
    Timer tempStopper;
    SoundPool sp;
    int postponeSound, revealRqstSound, revealSound;
    boolean needsTempStop, imgsQueSend;
    Menu savedMenu;
    String savedToId, savedConvoId;
    int revealType;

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
            } else {
                if(savedReceived.length() != 0){
                    loadingMsg = 1;
                    handleReceivedMsg(new JSONArray());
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
}
