package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    String mCurrentPhotoPath;
    int CAMERA_REQUEST, isChat;
    public static String toId;
    JSONArray dict;
    Context directMsgCtx;
    int myUserId, endTimestamp, typingStreamId, allow_send_msg, permissionType, typeSound;
    SoundPool sp;
    List<String> amount; static JSONObject imgsBusyDownloading = new JSONObject();
    String savedToId;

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

    class BgInfo {
        String dirPath, thumbPath, img_id, imgGalleryPath;
        BitmapFactory.Options options;
        AppDelegate del;
        boolean checkFlipped;
        File fileDir;
        int idx;
    }

    class BgData {
        String action;
        JSONArray jsonA;
    }

    private class MyListAdapter extends ArrayAdapter<String> {
        public MyListAdapter() { super(ChatViewActivity.this, R.layout.right_bubble, amount); }
    }
}
