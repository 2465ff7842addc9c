package com.jalvizo.trydate;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows either the user's own photo grid (viewOnly is "") or another user's photos (viewOnly holds
 * the "userId" extra). Entries "-1", "-2" and "add" in all_imgs are placeholders, not images.
 */
public class Profile extends AppCompatActivity {
    DisplayImageOptions.Builder opt;
    JSONArray all_imgs;
    String viewOnly;
    boolean all_edit,originalImgLoaded;
    String[] imgOrder=new String[]{};
    ArrayList<String> imageSelected=new ArrayList<String>(),tempImgsSelected=null;
    Context appDelCtx;
    int fullScreenPage,nxtImg=50,rowHeight;
    ArrayList<Integer> sections2Upload = new ArrayList<Integer>();
    JSONObject imgsToUpload=new JSONObject();
    Handler deleteFbTimer;
    int draggedId=-1,longHeldId=-1;
    int maxPics=108;
    ActionMode mActionMode;
    String mCurrentPhotoPath;
    String originalProfImg=null;
    boolean allowFullScreen=true,forceUploadThumb;
    boolean leaveNoUpdate=false,popBack=false,isFbImgUploadFirstTime=false;
    ArrayList<JSONArray> queuedImgLoads=new ArrayList<JSONArray>();
    int maxImgsPerThumb=10,fromAccount,allowMoreUpload=1,MAX_FB_FAILURE_TIMES=0;
    JSONObject queuedFacebookDownload;
    JSONObject prevImgsFb;
    JSONArray queuedImgThumbsUpload;
    JSONObject queuedImgsUpload,prevImgs;
    Handler imgQueUpdate,tooSmallTimer,pOrderTimer;
    int needsToCreateThumbs;
    boolean needsToUploadThumbs;
    int CAMERA_REQUEST=0,VIDEO_REQUEST=0,tempItem=-1;
    boolean stopSavingImags,is17SDK=Build.VERSION.SDK_INT>=17;
    int nxtimgVal,mySeek;
    int lastLocation,locX,locY;
    BaseAdapter bAdapt;
    int tempMax;
    String smartPhotoVal="1";
    int firstTimePopUpType;
    boolean callRejectAlert=false;
    int lastBgImg=0;
    boolean takeShot=false;
    boolean forceRemove;
    Handler retryDownload=null;
    static boolean isCreatingThumb;
    static JSONObject imgsBusyDownloading=new JSONObject();
    private BroadcastReceiver profileCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("action")){
                String action=intent.getStringExtra("action");
                AppDelegate del = (AppDelegate) getApplication();
                switch (action){
                    // After swapping the edited image back to its place, this case has no break,
                    // so it runs on into deleteImgFullScreen and removes the entry named by
                    // imgDelete.
                    case "saveCroppedImg":
                        saveImgs(101,intent);
                        String imgToDelete = intent.getStringExtra("imgDelete");
                        int idxOldImg=del.indexOfObj(all_imgs,imgToDelete);
                        if(idxOldImg!=-1){
                            String lastImgN=null;//take the last valid image
                            int idxNewImg=-1;
                            // Scans from the end for the last real image, skipping index 4 and the
                            // placeholders. The break sits inside the i!=4 branch, so the first
                            // match ends the scan.
                            for(int i=all_imgs.length()-1;i>-1;i--){
                                if(i!=4) { //ignore the # 4 b/c this is the profile image
                                    try {
                                        String imgName = all_imgs.getString(i);
                                        switch (imgName) {
                                            case "-1":
                                            case "-2":
                                            case "add":
                                                break;
                                            default:
                                                lastImgN=imgName;
                                                idxNewImg=i;
                                                break;
                                        }
                                    } catch( Exception e){
                                        Log.e("error","Profile error - failed to last imgName :"+e);
                                        e.printStackTrace();
                                    }
                                    if(lastImgN!=null){
                                        break;
                                    }
                                }
                            }
                            if(lastImgN!=null) {
                                Intent intentFullScreen = new Intent("fullscreenTempCallback");//switch out temp img with the valid img
                                intentFullScreen.putExtra("newImgName", lastImgN);
                                LocalBroadcastManager.getInstance(Profile.this).sendBroadcast(intentFullScreen);
                                try {
                                    // Swap: the edited image's old slot gets the found image and
                                    // the found slot gets the edited one. Slot 0 mirrors slot 4,
                                    // so it is updated too when slot 4 changes.
                                    all_imgs.put(idxOldImg, lastImgN);
                                    if(idxOldImg==4){
                                        all_imgs.put(0, lastImgN); //update profile image since edited image from fullscreen is a profile image...
                                    }
                                    all_imgs.put(idxNewImg, imgToDelete); //move edited image to actual pos.
                                } catch (Exception e) {
                                    Log.e("error","failed to move edited img to pos..:"+e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    case "deleteImgFullScreen":
                        if(intent.hasExtra("imgDelete")){
                            int idxRemove=del.indexOfObj(all_imgs,intent.getStringExtra("imgDelete"));
                            if(idxRemove!=-1){
                                // Slots 0 and 4 hold the same profile image, so deleting either
                                // also selects the other.
                                if(idxRemove==0){
                                    imageSelected.add("4");
                                } else if(idxRemove==4){
                                    imageSelected.add("0");
                                }
                                // The contains check keeps an index from being selected twice,
                                // e.g. when 0 was just added for 4.
                                if(!imageSelected.contains(""+idxRemove))
                                    imageSelected.add(idxRemove+"");
                                deleteSelected();
                            }
                        }
                }
            }
        }
    };
    private BroadcastReceiver profileCallbackReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("action")) {
                if (intent.getStringExtra("action").equals("reload_imgs")) {
                    bAdapt.notifyDataSetChanged();
                }
            } else {
                // A broadcast with no "action" extra closes the screen without saving and clears
                // the static thumb-creation flag, so a later instance does not see it stuck.
                leaveNoUpdate=true;
                isCreatingThumb=false;
                onBackPressed();
            }
        }
    };
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.gallery, menu);
            // While the action mode is open, the upload button reads CANCEL and only ends the
            // mode. Full screen stays disabled until onDestroyActionMode turns it back on.
            menu.findItem(R.id.uploadBtn).setTitle("CANCEL");
            allowFullScreen=false;
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId()==R.id.uploadBtn){
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            allowFullScreen=true;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDelegate del = (AppDelegate)getApplication();
        fullScreenPage=0;
        del.restartAppInitialize(this);
        lastBgImg=del.getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(),null, lastBgImg,false);
        // One grid row is 24.8% of the screen width, e.g. 1080 px gives 267.
        rowHeight=(int)((getResources().getDisplayMetrics().widthPixels)*.248);
        opt = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565);
        Intent intent = getIntent();
        if(intent.hasExtra("userId")){
            viewOnly=intent.getStringExtra("userId");
        } else {
            viewOnly="";
        }
        fromAccount=intent.getIntExtra("fromAccount",0);
        if(fromAccount==0) {
            ActionBar act = getSupportActionBar();
            if (act != null) {
                act.setDisplayHomeAsUpEnabled(true);
            }
        }
        needsToUploadThumbs=false;
        originalImgLoaded=false;
        forceUploadThumb=false;
        stopSavingImags=false;
        needsToCreateThumbs=0;

        SharedPreferences prefs = getSharedPreferences("info",Context.MODE_PRIVATE);
        takeShot=false;
        int firstTimePopDef=0;
        try{
            if(!viewOnly.equals("")) {
                all_imgs = new JSONArray(intent.getStringExtra("all_imgs"));
                int size=all_imgs.length();
                int imgNum=intent.getIntExtra("imgNum",0);
                if(all_imgs.length()==1){
                    fullScreenPage=1;
                    popBack=true;
                } else {
                    // Maps the tapped image to a pager page. 0 stays 0, 1 and 2 shift by 1 to
                    // pages 2 and 3, 3 or more shift by 3, so 3 gives 6.
                    fullScreenPage=imgNum+(imgNum>2?3:(imgNum>0)?1:0);
                }
                // Thumbnails are fetched in sections of 10 named "<section>.jpeg". For 23 images
                // that gives 3 sections of 10, 10 and 3.
                int secAmt=(int)Math.ceil(size/10.0);
                for(int iSec=0;iSec<secAmt;iSec++){
                    final int maxCurSize=Math.min(size-(iSec*10),10);
                    JSONArray thumbsA=new JSONArray();
                    for(int i=Math.max(iSec*10,0),myMax=i+maxCurSize;i<myMax;i++){
                        thumbsA.put(all_imgs.get(i));
                    }
                    downImg(""+viewOnly,thumbsA,iSec+".jpeg",iSec,0,del);
                }
                if(all_imgs.length()!=0) {
                    // The first image is also fetched on its own at four row heights, under
                    // section -1.
                    downImg("" + viewOnly, new JSONArray(), all_imgs.getString(0), -1, rowHeight * 4, del);
                }
                all_imgs=arrangeImgArray(all_imgs);
                int size1=all_imgs.length();
                // A 2- or 3-image list is padded to 6 entries: "-2" fillers, a copy of index 0,
                // then "-1".
                if(size1==2||size1==3) {
                    if (size1 == 2) {
                        all_imgs.put("-2");
                    }
                    all_imgs.put("-2");
                    all_imgs.put(all_imgs.get(0));
                    all_imgs.put("-1");
                }
            } else {
                // The reload receiver and the stored tables are used only for the own profile.
                LocalBroadcastManager.getInstance(this).registerReceiver(profileCallbackReload,
                        new IntentFilter("profileCallbackReload"));
                getTblInfoData(false,null);
                all_edit=!checkIfHasQueueMyP(prefs,del);
                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createTempThumb");
                firstTimePopDef=prefs.getInt("firstTimePopUpType",0);
            }
        } catch(Exception e){
            Log.e("error","pro e:"+e);
            e.printStackTrace();
        }
        if(viewOnly.equals("")&&all_imgs.length()==0){
            loadProfileUpload();
        } else {
            loadProfileView();
        }
        if(viewOnly.equals("")) {
            // A stored nonzero popup type always wins. Otherwise only fromAccount 1 sets type 1
            // and saves it, and every other case uses 0.
            if(firstTimePopDef!=0){
                firstTimePopUpType=firstTimePopDef;
            }
            if (fromAccount != 0) {
                if(fromAccount==1&&firstTimePopDef==0){
                    getSharedPreferences("info",Context.MODE_PRIVATE).edit().putInt("firstTimePopUpType",1).apply();
                    firstTimePopUpType=1;
                } else if(firstTimePopDef==0){
                    firstTimePopUpType=0;
                }
            } else {
                if(firstTimePopDef==0){
                    firstTimePopUpType=0;
                }
            }
        }
    }

    /**
     * Returns true when the stored "myP" queue is present and not empty after pruning, and false
     * when it is missing, unparsable or pruned to nothing. In that last case the key is removed.
     */
    boolean checkIfHasQueueMyP(SharedPreferences prefs,AppDelegate del){
        try {
            String myP=prefs.getString("myP",null);
            if(myP!=null) {
                final JSONArray myPMut = new JSONArray(myP);
                if (myPMut.length() > 0) {
                    boolean stopRqst=true;
                    JSONArray removeFromMyPQue=del.removeObjectsInArray(myPMut,all_imgs);
                    if(removeFromMyPQue.length()>0){
                        try {
                            JSONArray PArr=del.removeObjectsInArray(myPMut,removeFromMyPQue);
                            if(PArr.length()>0) {
                                prefs.edit().putString("myP", PArr.toString()).apply();
                            } else {
                                prefs.edit().remove("myP").apply();
                                stopRqst=false;
                            }
                        } catch(Exception e){
                           //just continue on
                        }
                    }
                    Log.e("debug","stoprqst:"+stopRqst);
                    return stopRqst;
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
            Log.e("error","pro conv p:"+ex);
        }
        return false;
    }

    /**
     * Image names start with a number before "_" or "|". nxtImg becomes one past the largest such
     * number, with a floor of 50, e.g. "51_a" and "60|b" give 61. Placeholders and names that fail
     * to parse are ignored. An empty list leaves 50 without the +1. nxtImg is only raised here,
     * never lowered.
     */
    void verifyNxtImgNum(){
        int nxtImgTemp=50;
        try{
            int size=all_imgs.length();
            if(size!=0){
                for(int k=0;k!=size;k++){
                    String val="";
                    try {
                        val = all_imgs.getString(k);
                    } catch (Exception e){
                        e.printStackTrace();
                        Log.e("error","Appdelegate - failed to get val in rearrange method:"+e);
                    }
                    int valInt=-1;
                    try{
                        if(val.equals("-1")||val.equals("-2")||val.equals("add")){

                        } else {
                            int location=val.indexOf("_");
                            if(location==-1){
                                location=val.indexOf("|");
                            }
                            valInt=Integer.parseInt(val.substring(0,location));
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    if(valInt>nxtImgTemp){
                        nxtImgTemp=valInt;
                    }
                }
                nxtImgTemp+=1;
            }
        } catch(Exception ex){
            nxtImgTemp=50;
        }
        if(nxtImg<nxtImgTemp){
            nxtImg=nxtImgTemp;
        }
    }

    /**
     * Loads state from the first tbl_info row. Column indexes follow the select list.
     * firstTimeLoad needs a non-null context, because its preferences come from that context. It
     * returns true only on a first-time load with no saved upload queue, no Facebook queue and
     * createThumb at 0.
     */
    boolean getTblInfoData(boolean firstTimeLoad, Context context){
        prevImgs=new JSONObject();
        prevImgsFb=new JSONObject();
        Cursor c=new DBManager().select("select all_imgs,qAll_img,qAll_imgThumb,nxtImg,qFbDown,seek from tbl_info",null);
        c.moveToFirst();
        AppDelegate del;
        if(context==null){
            del = (AppDelegate)getApplication();
        } else {
            del = (AppDelegate)context.getApplicationContext();
        }
        nxtImg=c.getInt(3);
        try{
            all_imgs=new JSONArray(c.getString(0));
            // A list missing either the "add" or the "-1" marker is treated as malformed and
            // rebuilt, which also resets nxtImg.
            if(del.indexOfObj(all_imgs,"add")==-1||del.indexOfObj(all_imgs,"-1")==-1){
                all_img_formatError_reorder(del);
            } else {
                verifyNxtImgNum();
            }
            try {
                if(all_imgs.length()>0){
                    originalProfImg=all_imgs.getString(0);
                }
            } catch (Exception e){
                originalProfImg=null;
            }
        } catch(Exception e){
            e.printStackTrace();
            all_imgs=new JSONArray();
        }
        try{
            queuedFacebookDownload=new JSONObject(c.getString(4));
            Iterator<String > fbKeys=queuedFacebookDownload.keys();
            while(fbKeys.hasNext()){
                String imgName=fbKeys.next();
                // Queued Facebook downloads for images no longer in all_imgs are dropped through
                // the iterator, which is allowed while iterating.
                if(del.indexOfObj(all_imgs,imgName)==-1){
                    fbKeys.remove();
                }
            }
        } catch(JSONException e){
            queuedFacebookDownload=new JSONObject();
            e.printStackTrace();
        }
        mySeek=c.getInt(5);
        queuedImgsUpload=new JSONObject();
        try{
            JSONArray queuedA=new JSONArray(c.getString(1));
            for(int i=0,sizeI=queuedA.length();i<sizeI;i++){
                queuedImgsUpload.put(queuedA.getString(i),"0");
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        try{
            queuedImgThumbsUpload=new JSONArray(c.getString(2));
        } catch(JSONException e){
            e.printStackTrace();
            queuedImgThumbsUpload=new JSONArray();
        }
        //clean up sections that don't belong (because they passed the total img count)
        int maxThumbSection=Math.max(0,(all_imgs.length()-5)/maxImgsPerThumb);
        JSONArray tempQueuedThumbs=new JSONArray();
        for(int i=0,sizeI=queuedImgThumbsUpload.length();i<sizeI;i++) {
            try {
                int sectionIdx = queuedImgThumbsUpload.getInt(i);
                if(sectionIdx <= maxThumbSection){
                    tempQueuedThumbs.put(sectionIdx+"");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        queuedImgThumbsUpload=tempQueuedThumbs;
        SharedPreferences prefs;
        if(!firstTimeLoad){
            prefs=getSharedPreferences("info",Context.MODE_PRIVATE);
        } else {
            prefs=context.getSharedPreferences("info",Context.MODE_PRIVATE);
        }
        String prevQueuedSave=prefs.getString("qSave","");
        String prevQueuedSaveOrder=prefs.getString("qSaveO","[]");
        String uploadSecQue=prefs.getString("qUpSec","[]");
        if(firstTimeLoad){
            appDelCtx=context;
            boolean saveThumbs=true;
            if(!prevQueuedSave.equals("")){
                try{
                    imgsToUpload=new JSONObject(prevQueuedSave);
                    JSONArray prevOrder=new JSONArray(prevQueuedSaveOrder);
                    ArrayList<String> keyNames = new ArrayList<>();
                    for(int i=0,sizeI=prevOrder.length();i<sizeI;i++) {
                        keyNames.add(prevOrder.getString(i));
                    }
                    imgOrder=keyNames.toArray(new String[keyNames.size()]);
                    JSONArray jsonSecQue=new JSONArray(uploadSecQue);
                    for(int i=0,sizeI=jsonSecQue.length();i<sizeI;i++) {
                        int sec=jsonSecQue.getInt(i);
                        sections2Upload.add(sec);
                        // Restored sections are added to the thumb queue only if not already
                        // queued.
                        if(del.indexOfObj(queuedImgThumbsUpload,sec+"")==-1){
                            queuedImgThumbsUpload.put(sec+"");
                        }
                    }
                    saveThumbs=false;
                    maxImgsPerThumb=10;
                    // The starting number passed is nxtImg minus the count of images still waiting
                    // to be saved.
                    new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"saveImgs",""+(nxtImg-imgsToUpload.length()),"");
                } catch(Exception e){
                    Log.e("error",new StringBuilder().append("pro e(5):").append(e).toString());
                    e.printStackTrace();
                }
            }
            // Any nonzero createThumb value is normalised to 1 before thumbs are rebuilt.
            int val=prefs.getInt("createThumb",0);
            if(queuedFacebookDownload.length()!=0) {
                if (saveThumbs&&val!=0) {
                    needsToCreateThumbs=1;
                    maxImgsPerThumb=10;
                    forceUploadThumb = true;
                    if(val==1) {
                    } else {
                        prefs.edit().putInt("createThumb",1).apply();
                    }
                }
                if(pOrderTimer!=null){
                    pOrderTimer.removeCallbacksAndMessages(null);
                }
                uploadOrder();
            } else if (saveThumbs&&val!=0) {
                if(val==1) {
                } else {
                    prefs.edit().putInt("createThumb",1).apply();
                }
                maxImgsPerThumb=10;
                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createThumbImg","1");
            } else {
                // The cursor is closed on this early return as well as at the end.
                c.close();
                return saveThumbs;
            }
        } else {
            appDelCtx=null;
        }
        c.close();
        return false;
    }

    /**
     * rearrange_all_imgs returns [nxtImg, all_imgs]. If either read fails, that field keeps its
     * previous value.
     */
    void all_img_formatError_reorder(AppDelegate del){
        JSONArray pOrder = del.create_pOrder(all_imgs);
        JSONArray returnArray = del.rearrange_all_imgs(pOrder);
        try{
            nxtImg=returnArray.getInt(0);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("error","pro - failed to get rearranged (1):"+e);
        }
        try{
            all_imgs=returnArray.getJSONArray(1);
        }catch(JSONException e){
            Log.e("error","pro - failed to get rearranged (2):"+e);
            e.printStackTrace();
        }
    }

    /**
     * Returns cache/pThumb/<viewOnly>. mkdir does not create parents, so the two levels are made
     * in order.
     */
    File getTempPath(){
        File tempPath=new File(getCacheDir(), "pThumb");
        if(!tempPath.isDirectory()){
            tempPath.mkdir();
        }
        File tempPath1=new File(tempPath,viewOnly);
        if(!tempPath1.isDirectory()){
            tempPath1.mkdir();
        }
        return tempPath1;
    }
}
