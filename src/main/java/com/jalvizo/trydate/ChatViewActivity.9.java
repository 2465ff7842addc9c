package com.jalvizo.trydate;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    public static String convoId;
    public static String toId;
    private BroadcastReceiver chatviewCallback;
    String aws_id;
    boolean allow_reveal;
    String originalTitle;
    String savedConvoId;
    int isChat;
    String sent_read_id;
    int amtDisplay;
    int moreToLoad;
    int permissionType;
    String savedToId;
    int revealType;
    int postponeType;
    int endTimestamp;
    int myUserId;
    String myUserNm;
    int maxTime;
    int uControl;
    int revealPos;
    int last_read;
    int isLocked;
    Handler dataSentTimer;
    int reveal_time;
    Context directMsgCtx;
    boolean directMsgCardView;
    AppDelegate directMsgDel;
    int loadMoreAmt;
    boolean isDisabled;
    JSONObject chat_quest;
    JSONArray dict;
    int uploadedAmt;
    ArrayList<JSONArray> qMsg;
    boolean decrease;
    int connecting;

    boolean imgsQueSend;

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
            Intent j = new Intent(this,VideoActivity.class);
            j.putExtra("withUser", Integer.parseInt(savedToId));
            startActivityForResult(j, 1);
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
                        View q = relParent.findViewById(R.id.fifteen);
                        if (q != null) {
                            relParent.removeView(q);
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

    class BgData {
        String action;
        JSONArray jsonA;

    }

}
