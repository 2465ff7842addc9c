package com.jalvizo.trydate;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.jalvizo.trydate.FbGallery.FacebookPhotoPickerActivity;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows either the user's own photo grid (viewOnly is "") or another user's photos (viewOnly holds
 * the "userId" extra). Entries "-1", "-2" and "add" in all_imgs are placeholders, not images.
 *
 * Profile screen that uploads profile images, videos and thumbnail sheets to S3 and keeps the
 * upload queues in tbl_info. When appDelCtx is set, the code runs without this activity's UI: it
 * skips all grid updates and uses appDelCtx for preferences, directories and the AppDelegate.
 *
 * Profile screen that builds combined section thumbnails, cuts them back into grid tiles, and
 * queues S3 uploads of originals, videos and thumbs.
 */
public class Profile extends AppCompatActivity {
    /**
     * One image-loader options builder shared by every ImageAdapter.getView call; each call
     * changes options on it before build(), and a setting made for one cell stays on the builder
     * until a later call changes it.
     */
    DisplayImageOptions.Builder opt;
    /**
     * Grid contents in display order. Index 0 is the profile image, 1 and 5 hold "-1" fillers, 4
     * repeats index 0 so the profile tile spans two rows, and 2, 3 and 6 onward are further
     * images; the own gallery ends with "add". For example, the raw list [A,B,C,D] becomes
     * [A,-1,B,C,A,-1,D]. A gallery with one image is padded with "-2", as in [A,-1,add,-2,A,-1].
     */
    JSONArray all_imgs;
    String viewOnly;
    /**
     * all_edit is false while the "myP" preference still lists entries after checkIfHasQueueMyP
     * reconciles it, and that blocks reordering. originalImgLoaded turns true once another user's
     * full profile image is drawn, so displayThumbs no longer puts the sheet tile over it.
     */
    boolean all_edit,originalImgLoaded;
    /**
     * Keys of imgsToUpload in the order they were picked. editAll_images and the bgProcess
     * "saveImgs" task both walk this array front to back, so both give the same key the same
     * numbered file name.
     */
    String[] imgOrder=new String[]{};
    /**
     * Grid positions chosen for deletion, stored as strings; the profile image is always held as
     * both "0" and "4". tempImgsSelected collects positions of failed downloads until the
     * removeImgWithNameFromOrder timer copies them into imageSelected.
     */
    ArrayList<String> imageSelected=new ArrayList<String>(),tempImgsSelected=null;
    /**
     * Assigned only in getTblInfoData: the given context on a first-time load, null when the
     * screen loads its own data.
     */
    Context appDelCtx;
    /**
     * fullScreenPage is the grid position that onResume opens in FullScreen for another user's
     * profile, 0 meaning none. nxtImg is the number that starts the next saved file name, raised
     * to at least 50 by verifyNxtImgNum. rowHeight is one grid cell's side, 24.8% of the screen
     * width; for example, 267 px on a 1080 px wide screen.
     */
    int fullScreenPage,nxtImg=50,rowHeight;
    /**
     * Thumbnail sections changed in this session. The list is saved as "qUpSec" so a resumed run
     * can queue them again, and createThumbImg clears it before rebuilding.
     */
    ArrayList<Integer> sections2Upload = new ArrayList<Integer>();
    JSONObject imgsToUpload=new JSONObject(); // images queued for saving and upload, keyed by name
    /**
     * Timer that lets several failed images gathered by removeImgWithNameFromOrder be deleted by a
     * single deleteSelected call.
     */
    Handler deleteFbTimer;
    /**
     * draggedId is the grid position being dragged, -1 when no drag is running. longHeldId is the
     * position where a drag paused long enough to drop; ImageAdapter keeps that cell hidden while
     * dragging continues.
     */
    int draggedId=-1,longHeldId=-1;
    /**
     * Upper bound used when the "add" tile computes how many pictures a picker may return.
     */
    int maxPics=108;
    /**
     * The selection mode started by the Select menu item; null while it is closed.
     */
    ActionMode mActionMode;
    /**
     * Path of the latest camera or picked file. createImageFile stores it with a "file:" prefix,
     * which saveImgs strips for camera results.
     */
    String mCurrentPhotoPath;
    /**
     * Profile image name last seen. createpOrderTimer compares it with all_imgs[0] to notice that
     * a new image has become the profile image.
     */
    String originalProfImg=null;
    /**
     * allowFullScreen is false while the selection action mode is open, so a tap toggles selection
     * instead of opening FullScreen. forceUploadThumb tells downloadFromFb to build sheets as soon
     * as the last Facebook download ends.
     */
    boolean allowFullScreen=true,forceUploadThumb;
    /**
     * leaveNoUpdate is set by the close broadcast so leaving skips sheet building. popBack closes
     * another user's single-image profile on the next resume. isFbImgUploadFirstTime lets the
     * first Facebook crop pass the minimum-size check in the background save.
     */
    boolean leaveNoUpdate=false,popBack=false,isFbImgUploadFirstTime=false;
    /**
     * Arguments of downImg calls that failed or were cancelled, each stored as a JSON array and
     * replayed by timerConn.
     */
    ArrayList<JSONArray> queuedImgLoads=new ArrayList<JSONArray>();
    /**
     * maxImgsPerThumb is the number of images on one thumbnail sheet, so section n holds images
     * 10n to 10n+9 counted in display order without fillers. A nonzero fromAccount marks the
     * sign-up flow. allowMoreUpload is 0 while a save batch runs, which blocks showGallery. With
     * MAX_FB_FAILURE_TIMES at 0, a Facebook download may fail once and is dropped on the next
     * failure.
     */
    int maxImgsPerThumb=10,fromAccount,allowMoreUpload=1,MAX_FB_FAILURE_TIMES=0;
    /**
     * Maps a saved file name to its Facebook source info for images stored as a placeholder until
     * the real picture arrives. Index 3 of the info counts failures.
     */
    JSONObject queuedFacebookDownload;
    JSONObject prevImgsFb;
    /**
     * Section numbers, as strings, whose sheets still need building and uploading; stored in
     * tbl_info column qAll_imgThumb.
     */
    JSONArray queuedImgThumbsUpload;
    /**
     * queuedImgsUpload maps each saved original that is not yet confirmed uploaded to "0".
     * prevImgs maps a picker's source key to the saved name and is sent back to the pickers.
     */
    JSONObject queuedImgsUpload,prevImgs;
    /**
     * imgQueUpdate is the pending 400 ms queue write from imgQueTimer, null when none is waiting.
     * tooSmallTimer delays the low-quality popup. pOrderTimer is the 40 s wait before uploadOrder.
     */
    Handler imgQueUpdate,tooSmallTimer,pOrderTimer;
    /**
     * Number of sheet rebuilds requested since the last one started; uploadOrder and
     * viewWillDisappear build sheets only while it is nonzero.
     */
    int needsToCreateThumbs;
    /**
     * Set when sheets are ready but originals are still uploading; the completion of the last
     * original then calls uploadThumbImgs.
     */
    boolean needsToUploadThumbs;
    /**
     * Request codes stay 0 until a camera (1888) or video (1999) intent starts. onPause keeps the
     * session marked active while either is nonzero. tempItem holds a menu choice that waits for
     * the camera permission.
     */
    int CAMERA_REQUEST=0,VIDEO_REQUEST=0,tempItem=-1;
    /**
     * stopSavingImags is set when the screen is left, so background tile writers stop writing
     * files and touching views. is17SDK selects setMarginStart on API 17 and later.
     */
    boolean stopSavingImags,is17SDK=Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * nxtimgVal is the first number of the latest saved batch; createThumbImg reads it to list the
     * images that are new. mySeek is read from tbl_info.seek.
     */
    int nxtimgVal,mySeek;
    /**
     * lastLocation identifies the latest drag movement; it is set to -1 when a hold fires and back
     * to 0 after a drop. locX and locY are the last touch point.
     */
    int lastLocation,locX,locY;
    BaseAdapter bAdapt;
    /**
     * Picker limit kept while a permission request is pending.
     */
    int tempMax;
    /**
     * Current "autoProf" value, "1" when Smart Gallery is on; sendAutoProf sends nothing while the
     * value is unchanged.
     */
    String smartPhotoVal="1";
    /**
     * Step of the first-run hints: 1 once the sign-up flow starts, 2 after the first upload, 0
     * when finished.
     */
    int firstTimePopUpType;
    /**
     * True while a rejection message under "pRejectMsg" waits for onResume to show it.
     */
    boolean callRejectAlert=false;
    int lastBgImg=0;
    /**
     * True when the "takeShot" preference routes photo, video and picker actions through
     * AppDelegate.takeAPhoto.
     */
    boolean takeShot=false;
    /**
     * Allows deleteSelected to remove the last remaining image; set when a failed profile image
     * has to go.
     */
    boolean forceRemove;
    /**
     * Pending 8 s timer that makes timerConn replay failed downloads.
     */
    Handler retryDownload=null;
    /**
     * Static flag, set while createThumbImg runs, that createpOrderTimer reads to count an extra
     * rebuild request.
     */
    static boolean isCreatingThumb;
    /**
     * Static, so every Profile instance shares the same set of downloads in progress.
     * Static, so it is shared by all Profile instances. It maps picture names to local file paths.
     */
    static JSONObject imgsBusyDownloading=new JSONObject();
    /**
     * Handles FullScreen's edits to the own gallery. "saveCroppedImg" saves the cropped copy and
     * swaps it into the original's slot. No break follows that case, so control then enters
     * "deleteImgFullScreen", which deletes the name in "imgDelete" from the grid.
     */
    private BroadcastReceiver profileCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("action")){
                String action=intent.getStringExtra("action");
                AppDelegate del = (AppDelegate) getApplication();
                switch (action){
                    case "saveCroppedImg":
                        // With code 101, saveImgs appends the cropped file as the newest entry
                        // just before "add". The backward scan below therefore finds that entry as
                        // the last real image.
                        saveImgs(101,intent);
                        String imgToDelete = intent.getStringExtra("imgDelete");
                        int idxOldImg=del.indexOfObj(all_imgs,imgToDelete);
                        if(idxOldImg!=-1){
                            String lastImgN=null;//take the last valid image
                            int idxNewImg=-1;
                            // Walks from the end, skipping index 4 and the placeholder entries,
                            // and stops at the first real name it meets.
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
                                // FullScreen replaces its temporary entry with this name.
                                Intent intentFullScreen = new Intent("fullscreenTempCallback");//switch out temp img with the valid img
                                intentFullScreen.putExtra("newImgName", lastImgN);
                                LocalBroadcastManager.getInstance(Profile.this).sendBroadcast(intentFullScreen);
                                try {
                                    // Swaps the two names: the crop takes the original's slot, and
                                    // the original moves to the crop's slot near the end. If the
                                    // original was the copy at 4, index 0 is updated too. The
                                    // deletion case below then finds the original at its new slot
                                    // and removes it.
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
                                // The profile image occupies positions 0 and 4, so deleting either
                                // one selects both.
                                if(idxRemove==0){
                                    imageSelected.add("4");
                                } else if(idxRemove==4){
                                    imageSelected.add("0");
                                }
                                if(!imageSelected.contains(""+idxRemove))
                                    imageSelected.add(idxRemove+"");
                                deleteSelected();
                            }
                        }
                }
            }
        }
    };
    /**
     * "reload_imgs" only redraws the grid. Any broadcast without an action closes the screen with
     * leaveNoUpdate set, so viewWillDisappear skips sheet building, and it clears isCreatingThumb.
     */
    private BroadcastReceiver profileCallbackReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("action")) {
                if (intent.getStringExtra("action").equals("reload_imgs")) {
                    bAdapt.notifyDataSetChanged();
                }
            } else {
                leaveNoUpdate=true;
                isCreatingThumb=false;
                onBackPressed();
            }
        }
    };
    /**
     * Selection mode for deletion. Its single menu item is relabelled CANCEL and only closes the
     * mode. allowFullScreen stays false while the mode is open, so grid taps toggle selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.gallery, menu);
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
    /**
     * Sets up either another user's read-only grid, from the intent's name list with thumbnail
     * sheets downloaded per section, or the own gallery from tbl_info. The own gallery falls back
     * to the upload prompt when it is empty. It also sets the first-run hint step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDelegate del = (AppDelegate)getApplication();
        fullScreenPage=0;
        del.restartAppInitialize(this);
        lastBgImg=del.getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(),null, lastBgImg,false);
        // A little under a quarter of the screen width, the side of one of the grid's four
        // columns.
        rowHeight=(int)((getResources().getDisplayMetrics().widthPixels)*.248);
        opt = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565);
        Intent intent = getIntent();
        if(intent.hasExtra("userId")){
            viewOnly=intent.getStringExtra("userId");
        } else {
            viewOnly="";
        }
        // fromAccount 0 is a normal visit and gets the up arrow; any other value is the sign-up
        // flow, where a Continue button serves instead.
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
            // Another user's profile: the raw name list arrives in "all_imgs". The image number
            // imgNum becomes a grid position: 0 stays 0, 1 and 2 add 1, and 3 and up add 3. For
            // example, image 3 opens cell 6.
            if(!viewOnly.equals("")) {
                all_imgs = new JSONArray(intent.getStringExtra("all_imgs"));
                int size=all_imgs.length();
                int imgNum=intent.getIntExtra("imgNum",0);
                // A single image opens straight in FullScreen on resume, and popBack then closes
                // this screen when the user returns.
                if(all_imgs.length()==1){
                    fullScreenPage=1;
                    popBack=true;
                } else {
                    fullScreenPage=imgNum+(imgNum>2?3:(imgNum>0)?1:0);
                }
                // Requests one sheet per ten names. For example, 23 names give sheets 0.jpeg,
                // 1.jpeg and 2.jpeg covering 10, 10 and 3 names, each cut into tiles by
                // displayThumbs.
                int secAmt=(int)Math.ceil(size/10.0);
                for(int iSec=0;iSec<secAmt;iSec++){
                    final int maxCurSize=Math.min(size-(iSec*10),10);
                    JSONArray thumbsA=new JSONArray();
                    for(int i=Math.max(iSec*10,0),myMax=i+maxCurSize;i<myMax;i++){
                        thumbsA.put(all_imgs.get(i));
                    }
                    downImg(""+viewOnly,thumbsA,iSec+".jpeg",iSec,0,del);
                }
                // Also fetches the full profile image, limited to four rows of height, for the
                // large tile.
                if(all_imgs.length()!=0) {
                    downImg("" + viewOnly, new JSONArray(), all_imgs.getString(0), -1, rowHeight * 4, del);
                }
                // Two or three entries after arranging mean one or two images. They are padded to
                // the six-entry form, for example [A,-1,-2,-2,A,-1] for one image or
                // [A,-1,B,-2,A,-1] for two.
                all_imgs=arrangeImgArray(all_imgs);
                int arrangedSize=all_imgs.length();
                if(arrangedSize==2||arrangedSize==3) {
                    if (arrangedSize == 2) {
                        all_imgs.put("-2");
                    }
                    all_imgs.put("-2");
                    all_imgs.put(all_imgs.get(0));
                    all_imgs.put("-1");
                }
            } else {
                // Own gallery: listens for the close and reload broadcast, loads the grid and the
                // queues from tbl_info, blocks editing while "myP" still lists entries, and cuts
                // the stored sheets into cached tiles in the background.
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
        // An empty own gallery gets the upload prompt instead of the grid.
        if(viewOnly.equals("")&&all_imgs.length()==0){
            loadProfileUpload();
        } else {
            loadProfileView();
        }
        // Picks the first-run hint step. A stored step wins. Otherwise the sign-up flow with
        // fromAccount 1 starts and stores step 1, and all other cases stay at 0.
        if(viewOnly.equals("")) {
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
     * Returns true while the "myP" preference still holds names after being reconciled with
     * all_imgs. When removeObjectsInArray(myP, all_imgs) yields entries, myP is replaced by
     * removeObjectsInArray(myP, those entries). If that leaves nothing, "myP" is deleted and false
     * is returned. A missing or empty "myP", or a parse failure, also gives false.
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
     * Raises nxtImg past the highest number that starts an image name, meaning the digits before
     * the first "_" or, if there is none, before "|". The floor is 50. For example, names starting
     * with 57 and 61 give 62, and an empty list gives 50. Placeholders and names that fail to
     * parse are ignored, and this method only ever raises nxtImg.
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
     * Loads all_imgs, nxtImg, seek and the three queues from the single tbl_info row. With
     * firstTimeLoad false this is all it does: appDelCtx is cleared and false is returned. With
     * firstTimeLoad true, the context becomes appDelCtx and pending work resumes with no views: an
     * interrupted batch from "qSave", sheet rebuilds flagged by "createThumb", or the order upload
     * while Facebook downloads are queued. True comes back only when no batch was resumed, no
     * Facebook download is queued and no rebuild is flagged.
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
        // Column 3 is nxtImg; a later verifyNxtImgNum may raise it.
        nxtImg=c.getInt(3);
        try{
            all_imgs=new JSONArray(c.getString(0));
            // A list missing "add" or "-1" is not in grid form. It is rebuilt through
            // create_pOrder and rearrange_all_imgs, which also yield nxtImg. Otherwise the stored
            // nxtImg is only checked against the names.
            if(del.indexOfObj(all_imgs,"add")==-1||del.indexOfObj(all_imgs,"-1")==-1){
                all_img_formatError_reorder(del);
            } else {
                verifyNxtImgNum();
            }
            try {
                // Remembered so createpOrderTimer can notice a change of profile image.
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
            // Facebook downloads whose names are no longer in the grid are dropped from the queue.
            queuedFacebookDownload=new JSONObject(c.getString(4));
            Iterator<String > fbKeys=queuedFacebookDownload.keys();
            while(fbKeys.hasNext()){
                String imgName=fbKeys.next();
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
            // The stored array of pending originals becomes an object mapping each name to "0".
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
        // maxThumbSection is the highest section in use. For example, 30 entries give (30 - 5) /
        // 10 = 2, so queued sections above 2 are dropped and the rest are kept as strings.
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
        // "qSave", "qSaveO" and "qUpSec" are written by saveImgs for a batch whose background save
        // has not finished yet.
        String prevQueuedSave=prefs.getString("qSave","");
        String prevQueuedSaveOrder=prefs.getString("qSaveO","[]");
        String uploadSecQue=prefs.getString("qUpSec","[]");
        if(firstTimeLoad){
            appDelCtx=context;
            boolean saveThumbs=true;
            // A leftover batch is restored: its map, its key order, and the sections it marked,
            // which are queued for rebuilding.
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
                        if(del.indexOfObj(queuedImgThumbsUpload,sec+"")==-1){
                            queuedImgThumbsUpload.put(sec+"");
                        }
                    }
                    saveThumbs=false;
                    maxImgsPerThumb=10;
                    // Numbering restarts at nxtImg minus the pending count, because nxtImg was
                    // already advanced when the batch was queued. For example, nxtImg 60 with 3
                    // pending gives the names 57, 58 and 59.
                    new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"saveImgs",""+(nxtImg-imgsToUpload.length()),"");
                } catch(Exception e){
                    Log.e("error",new StringBuilder().append("pro e(5):").append(e).toString());
                    e.printStackTrace();
                }
            }
            // "createThumb" counts pending sheet rebuilds (see createpOrderTimer). Here any
            // nonzero value is reset to 1 and one rebuild is arranged.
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
                // With Facebook downloads still queued, the rebuild is left to uploadOrder.
                // uploadOrder then sets forceUploadThumb, so downloadFromFb builds the sheets
                // after the last download.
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
                c.close();
                return saveThumbs;
            }
        } else {
            // A null appDelCtx makes every later step use the activity's own context and views.
            appDelCtx=null;
        }
        c.close();
        return false;
    }

    /**
     * Rebuilds all_imgs from the order given by create_pOrder. rearrange_all_imgs returns [nxtImg,
     * arranged list], and each part is read in its own try, so a failure in one keeps the old
     * value of the other.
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
     * Returns cache/pThumb/<viewOnly>, creating both folders if needed. downImg and displayThumbs
     * keep another user's tiles and 0.jpeg there, and viewWillDisappear deletes the folder.
     */
    File getTempPath(){
        File tempPath=new File(getCacheDir(), "pThumb");
        if(!tempPath.isDirectory()){
            tempPath.mkdir();
        }
        File profileThumbPath=new File(tempPath,viewOnly);
        if(!profileThumbPath.isDirectory()){
            profileThumbPath.mkdir();
        }
        return profileThumbPath;
    }

    /**
     * Runs displayThumbs off the main thread for a loaded sheet. Without a bitmap it decodes
     * 0.jpeg under home instead, and it draws nothing if that decode fails.
     */
    public class background extends AsyncTask<BgData, Void, Void> {

        @Override
        protected Void doInBackground(BgData... params) {
            BgData info = params[0];
            switch (info.action) {
                case "setImgs":
                    Bitmap img;
                    if (info.img != null)
                        img = info.img;
                    else
                        img = BitmapFactory.decodeFile(info.home + "/0.jpeg");
                    if (img != null)
                        displayThumbs(img, info.jsonA, info.section);
                    break;
            }
            return null;
        }
    }

    /**
     * Arguments for background: the action name, the sheet bitmap or the folder to read it from,
     * the names cut from the sheet, and the section number.
     */
    class BgData {
        String action;
        Bitmap img;
        File home;
        JSONArray jsonA;
        int section;
    }

    /**
     * Loads one server image for userId without a target view. An empty thumbsA means a full image
     * from pImg; otherwise imgN is the sheet in pThumb for those names. A sheet goes to
     * displayThumbs through background. The full image is shrunk, saved as 0.jpeg and shown in
     * cells 0 and 4. A failed or cancelled load is stored for timerConn, which runs 8 s after the
     * latest such event.
     */
    void downImg(final String userId, final JSONArray thumbsA, final String imgN, final int section, final int imgH, final AppDelegate del) {
        String urlpath = AppDelegate.imgBaseUrl();
        final int thumsASize = thumbsA.length();
        String dir;
        if (thumsASize == 0) dir = "pImg/";
        else dir = "pThumb/";
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_loader)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(thumsASize != 0 && !imgN.equals("0.jpeg"))
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565);

        ImageLoader.getInstance().displayImage(urlpath + dir + userId + "/" + imgN, new NonViewAware(new ImageSize(0, 0), ViewScaleType.FIT_INSIDE),
        options.postProcessor(new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bmp) {
                try {
                    // Scales a sheet up so it has one 300 px row per five names, keeping its
                    // ratio. For example, 10 names need 600 px, so a 1500x300 sheet becomes
                    // 3000x600. Any error, including out-of-memory, returns the bitmap unchanged.
                    if (thumsASize != 0) {
                        int neededHeight = (int) Math.ceil((double) thumsASize / 5) * 300;
                        int width = bmp.getWidth();
                        int height = bmp.getHeight();
                        if (neededHeight > height) {
                            width *= neededHeight;
                            width = (int) ((double) width / (double) height);
                            height = neededHeight;
                        }
                        return Bitmap.createScaledBitmap(bmp, width, height, false);
                    } else return bmp;
                } catch (Exception | OutOfMemoryError e) {
                    return bmp;
                }
            }
        }).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Restarting the timer means a single replay, 8 s after the latest failure, covers
                // every queued call.
                if (retryDownload != null)
                    retryDownload.removeCallbacksAndMessages(null);
                retryDownload = new Handler();
                retryDownload.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timerConn();
                    }
                }, 8000);
                try {
                    // The call is stored as [userId, names, imgN, section, imgH], the order in
                    // which timerConn reads it back.
                    JSONArray saveA = new JSONArray("['" + userId + "'," + thumbsA + ",'" + imgN + "'," + section + "," + imgH + "]");
                    queuedImgLoads.add(saveA);
                } catch (Exception e) {
                    Log.e("error", "pro(e9):" + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Full image branch: marks the original as loaded so displayThumbs leaves the
                // profile tile alone.
                if (thumsASize == 0) {
                    originalImgLoaded = true;
                    try {
                        int idx = 0;
                        idx+=4;
                        // Cells are found by grid position, which ImageAdapter sets as each view's
                        // id; 0 and 4 are the two halves of the profile tile.
                        View profImg = findViewById(0);
                        View profImg2 = findViewById(idx);

                        int nImgHeight = loadedImage.getHeight();
                        // An image more than twice imgH tall is scaled to height imgH, keeping its
                        // ratio. For example, with imgH 1068 a 1500x3000 image becomes 534x1068.
                        if (nImgHeight > imgH * 2) {
                            int nImgWidth = loadedImage.getWidth();
                            nImgWidth *= imgH;
                            nImgWidth = (int) ((double) nImgWidth / (double) nImgHeight);
                            loadedImage = del.bmsize(loadedImage, nImgWidth, imgH);
                        }

                        //save original profile pic
                        try {
                            // Saved as 0.jpeg in getTempPath, where ImageAdapter reads it for the
                            // profile cells of another user's grid.
                            FileOutputStream fOut = new FileOutputStream(getTempPath() + "/0.jpeg");
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(loadedImage, 250000.0, 90), fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (Exception e) {
                            Log.e("error", "pro e(8):" + e);
                            e.printStackTrace();
                        }

                        if(profImg != null)
                            ((RecyclingImageView) profImg.findViewById(R.id.picture)).setImageBitmap(loadedImage);
                        if(profImg2 != null)
                            ((RecyclingImageView) profImg2.findViewById(R.id.picture)).setImageBitmap(loadedImage);
                    } catch (Exception | OutOfMemoryError e) {}
                } else {
                    // Sheet branch: cutting happens on a pool thread through background.
                    try {
                        BgData bgData = new BgData();
                        bgData.action="setImgs";
                        bgData.img = loadedImage;
                        bgData.jsonA = thumbsA;
                        bgData.section = section;
                        new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (retryDownload != null)
                    retryDownload.removeCallbacksAndMessages(null);
                retryDownload = new Handler();
                retryDownload.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timerConn();
                    }
                }, 8000);
                try {
                    JSONArray saveA = new JSONArray("['" + userId + "'," + thumbsA + ",'" + imgN + "'," + section + "," + imgH + "]");
                    queuedImgLoads.add(saveA);
                } catch (Exception e) {
                    Log.e("error", "pro(e9):" + e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replays every queued downImg call. The queue is copied and emptied first, so calls that fail
     * again are queued afresh for the next timer instead of being replayed inside this loop.
     */
    void timerConn() {
        Log.e("debug", "timer conn called");
        if (queuedImgLoads.size() != 0) {
            Log.e("debug", "queuedImgLoads:" + queuedImgLoads);
            ArrayList<JSONArray> temp = new ArrayList<>(queuedImgLoads);
            queuedImgLoads.clear();
            AppDelegate del = (AppDelegate) this.getApplication();
            for (JSONArray holderA : temp) {
                try {
                    downImg(holderA.getString(0), holderA.getJSONArray(1), holderA.getString(2), holderA.getInt(3), holderA.getInt(4), del);
                } catch (Exception e) {
                    Log.e("error", "pro e(10):" + e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the grid screen. For the own gallery it adds drag reordering, long-press pickup and a
     * bottom bar: a Continue button in the sign-up flow, the Smart Gallery switch otherwise. A tap
     * opens FullScreen, toggles selection in selection mode, or opens the picker on "add". When a
     * new profile image was requested, it ends by laying the upload prompt over the grid.
     */
    public void loadProfileView(){

        setContentView(R.layout.activity_profile_gallery);

        final GridView gridView = (GridView) findViewById(R.id.gridview);

        if (viewOnly.equals("")){

            // Drag handling. A long press below sets draggedId and adds the floating copy
            // R.id.two. Moves carry that copy, and an ACTION_UP, real or sent after a one-second
            // pause, drops it. Returning false on down and on most moves lets GridView keep its
            // own click and long-click detection.
            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int x = (int) event.getX();
                    int y = (int) event.getY();
                    boolean performActionUp=false;
                    switch (event.getAction()) {
                        // The press point is kept for the long-click handler, which places the
                        // floating copy there.
                        case MotionEvent.ACTION_DOWN:
                            locX = x;
                            locY = y;
                            return false;

                        case MotionEvent.ACTION_UP:
                            break;

                        case MotionEvent.ACTION_MOVE:

                            if (draggedId!=-1) {
                                performActionUp = true;
                                try {
                                    RecyclingImageView imgV = (RecyclingImageView) findViewById(R.id.two);
                                    imgV.setX(x - (rowHeight / 2 + 5));
                                    imgV.setY(y - (rowHeight / 2 + 5));

                                    if (Math.abs(x - locX) + Math.abs(y - locY) > 10) {//wait for 1000mil when moves more than 10 pixel
                                        locX = x;
                                        locY = y;
                                        lastLocation++;
                                        final int prevX = x, prevY = y;
                                        // Each move of more than 10 px starts a one-second check.
                                        // If no later move has bumped lastLocation by then, an
                                        // ACTION_UP is sent at that point with lastLocation at -1,
                                        // which marks the drop as a hold so dragging can continue
                                        // afterwards.
                                        final int currentLastLocation = lastLocation;
                                        new Handler().postDelayed(new Runnable() { //hold at same place
                                            public void run() {
                                                if (lastLocation == currentLastLocation) {
                                                    final long t = SystemClock.uptimeMillis();
                                                    lastLocation = -1;
                                                    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, prevX, prevY, 0));

                                                }
                                            }
                                        }, 1000);
                                    }
                                    return true;
                                } catch (Exception ignored) {
                                }
                            }
                            if (performActionUp) break;
                            return false;

                        default:
                            return false;
                    }

                    if (draggedId!=-1) {//user has started drag
                        // Converts the touch to a grid position. The rows scrolled off plus the
                        // first child's offset give the content y; the row is y / rowHeight and
                        // the column is x / rowHeight rounded, with four cells per row. For
                        // example, with rowHeight 267, no scroll and a touch at (300, 600): row 2,
                        // column 1, position 9.
                        int rowPos = gridView.getFirstVisiblePosition() / 4;
                        rowPos *= rowHeight;
                        rowPos += Math.abs(gridView.getChildAt(0).getTop());

                        y += rowPos;
                        int rowNum = y / rowHeight;
                        int colNum = (int) Math.round((double) x / (double) rowHeight);

                        int position = (rowNum * 4) + colNum;

                        if (position < 6) //only allows 0,2,3 at highlighted area can drop.
                            if (position != 2 && position != 3) {
                                // Targets inside the profile tile (0, 1, 4 and 5) become 0, except
                                // that a row-0 point rounding to column 4 stays 4.
                                if (rowNum == 0 && position == 4) ;
                                else position = 0;
                            }

                        int originalFromSection = -1, toSection = -1;
                        int checkDragPosition;
                        // checkDragPosition is where the item ends up. Moving toward the start it
                        // is the target itself; moving toward the end it is one less, because
                        // removing the dragged item shifts later ones left. Sections (index - 3) /
                        // 10 from the lower index to the higher are then queued for new sheets.
                        // For example, dragging 25 to 6 marks sections 0, 1 and 2; since (0 - 3) /
                        // 10 is 0 in Java, the profile slot counts as section 0.
                        if (draggedId >= position) {
                            checkDragPosition = position;
                            if (draggedId != position) {

                                originalFromSection = (checkDragPosition - 3) / maxImgsPerThumb;
                                toSection = (draggedId - 3) / maxImgsPerThumb;
                            }
                        }
                        else {
                            checkDragPosition = position - 1;

                            originalFromSection = (draggedId - 3) / maxImgsPerThumb;
                            toSection = (checkDragPosition - 3) / maxImgsPerThumb;
                        }
                        if (originalFromSection != -1) {
                            final AppDelegate del = (AppDelegate)getApplication();
                            do {
                                if (!sections2Upload.contains(originalFromSection)) {
                                    sections2Upload.add(originalFromSection);

                                    if (del.indexOfObj(queuedImgThumbsUpload, originalFromSection + "")==-1)
                                        queuedImgThumbsUpload.put(originalFromSection + "");
                                }

                                originalFromSection++;
                            } while (originalFromSection <= toSection);
                        }

                        // A hold beyond the last entry is ignored and the drag goes on.
                        if (position > all_imgs.length() - 1 && lastLocation == -1) {
                            lastLocation = 0;
                            return true;
                        }

                        // A hold over the cell the item already occupies just shows it again and
                        // ends the hold.
                        if (longHeldId != -1 && longHeldId == checkDragPosition) {
                            gridView.findViewById(longHeldId).setVisibility(View.VISIBLE);
                            if (longHeldId == 0) gridView.findViewById(5 - 1).setVisibility(View.VISIBLE);
                            longHeldId = -1;
                        }
                        else {
                            //-1 position holder
                            if (lastLocation == -1) longHeldId = checkDragPosition;
                            else longHeldId = -1;

                            // A hold keeps longHeldId, so the moved item stays hidden at its new
                            // cell and dragging continues from there; a real release clears it.
                            lastLocation = 0;

                            gridView.findViewById(draggedId).setVisibility(View.VISIBLE);
                            if (draggedId == 0) {
                                gridView.findViewById(5 - 1).setVisibility(View.VISIBLE);
                                gridView.findViewById(0).setVisibility(View.VISIBLE);
                            }

                            int allImgS = all_imgs.length();
                            try {
                                // Nothing is reordered when the grid holds a single image (fewer
                                // than 7 entries with "add" at 2), or when the target is past 3
                                // while "add" sits at 3, which means only two images exist.
                                if ((allImgS < 7 && all_imgs.get(2).equals("add")) || (position > 3 && all_imgs.get(3).equals("add"))) {
                                    longHeldId = -1;
                                }
                                else {
                                    if (position < allImgS) {
                                        if (draggedId != position) {
                                            // Removes the fillers at 1, 4 and 5 and the dragged
                                            // entry, reinserts that entry before the target, then
                                            // rebuilds the grid form. For example, dragging cell 6
                                            // to cell 2 in [A,-1,B,C,A,-1,D,E,add] gives
                                            // [A,D,B,C,E,add] and then [A,-1,D,B,A,-1,C,E,add].
                                            all_imgs = removeAtIndexsReplace(all_imgs, 1, 4, 5, position, draggedId);
                                            all_imgs = arrangeImgArray(all_imgs);
                                            gridView.invalidateViews();


                                            // Saves the new order and, after the 40 s wait,
                                            // rebuilds the marked sheets and uploads them with the
                                            // order; pending queue changes are written at once if
                                            // no delayed write is waiting.
                                            createpOrderTimer("0",0,true);
                                            if (imgQueUpdate == null) {
                                                updateQueuedImgs();
                                            }
                                        }
                                        if (longHeldId != -1) { //assign the new change to draggedId and continue ACTION_MOVE
                                            draggedId = checkDragPosition;
                                            return false;
                                        }
                                    }
                                    else longHeldId = -1;
                                }
                            } catch (Exception e) {
                                Log.e("error", "error json at pro :" + e);
                                e.printStackTrace();
                            }
                        }
                        ((RelativeLayout) findViewById(R.id.relParent)).removeView(findViewById(R.id.two));
                        // draggedId returns to -1 only after the grid has laid out the new order;
                        // until then onItemClick does not open FullScreen, because it requires
                        // draggedId to be -1.
                        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        if (draggedId!=-1){//allow drag again if long hold succeed
                                            draggedId=-1;
                                        }
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }

                                });
                        return false;
                    }
                    else return false;
                }

            });
            // Starts a drag. It checks that editing is allowed and refuses "add", "-2" and the
            // final cell of a longer grid. It then hides the source and floats a copy at the press
            // point, scaled up to 1.15 and settling at 1.1. Any cell of the profile tile (0, 1, 4
            // or 5) is picked up as position 0 with both halves hidden.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                    if (!checkIfAllowedEdit()){
                        return true;
                    }

                    int allImgS=all_imgs.length();

                    // With more than six entries the last one is "add".
                    if (allImgS>6 && i==allImgS-1){
                        return false;
                    }
                    else {
                        try {
                            if (all_imgs.get(i).equals("add")||all_imgs.get(i).equals("-2")){
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The floating copy is centred on the press point with a 5 px allowance,
                        // one cell square, and takes the cell's current drawable.
                        RecyclingImageView imgV = new RecyclingImageView(Profile.this);
                        imgV.setX(locX - (rowHeight / 2 + 5));
                        imgV.setY(locY - (rowHeight / 2 + 5));

                        // For the profile tile both cells 0 and 4 are hidden, and the drag source
                        // becomes 0.
                        if (i < 6 && i!=2 && i!=3){
                            if (i != 4) {
                                parent.findViewById(5 - 1).setVisibility(View.INVISIBLE);
                            }
                            else view.setVisibility(View.INVISIBLE);

                            if (i!=0){
                                view=parent.findViewById(0);
                                i=0;
                            }
                            view.setVisibility(View.INVISIBLE);
                        }
                        else view.setVisibility(View.INVISIBLE);

                        draggedId = i;
                        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imgV.setImageDrawable(((RecyclingImageView) view.findViewById(R.id.picture)).getDrawable());
                        imgV.setId(R.id.two);

                        imgV.setLayoutParams(new android.view.ViewGroup.LayoutParams(rowHeight, rowHeight));
                        ((RelativeLayout) findViewById(R.id.relParent)).addView(imgV);
                        imgV.animate().setDuration(80).scaleX(1.15f).scaleY(1.15f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imgV.animate().setListener(null).setDuration(80).scaleX(1.1f).scaleY(1.1f);
                            }
                        });

                        return false;
                    }
                }

            });
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {


                try {
                    // "add" opens the picker limited to min(10, maxPics - entries - 4). For
                    // example, 20 entries allow 10, and 100 entries allow 4.
                    if (all_imgs.get(i).equals("add")){
                        showGallery(Math.min(10, maxPics - all_imgs.length() - 4));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // In selection mode, a tap on any part of the profile tile toggles the overlays of
                // both cell 0 and cell 4.
                if (!allowFullScreen){
                    if (i<6 && i!=2 && i!=3){
                        View firstView=view;
                        if (i!=0)firstView=gridView.getChildAt(0);
                        editSubtitle(firstView.findViewById(R.id.overlay),0);

                        if (i!=4)view=gridView.getChildAt(4);
                        i=4;
                    }

                    if (view!=null)try{
                        editSubtitle(view.findViewById(R.id.overlay),i);
                    }catch(Exception e){}
                }
                else if (draggedId==-1) {
                    // Outside selection mode, and only when no drag runs, FullScreen opens. The
                    // grid position maps back to an image number: profile cells give 0, cells 2
                    // and 3 give 1 and 2, and cells from 6 give i - 3, so cell 6 is image 3.
                    Context ctx = Profile.this;
                    final RecyclingImageView imgV = new RecyclingImageView(ctx);
                    imgV.setX(0);
                    imgV.setY(0);
                    imgV.setId(R.id.three);

                    imgV.setLayoutParams(new ViewGroup.LayoutParams(rowHeight + 10, rowHeight + 10));
                    ((RelativeLayout) findViewById(R.id.relParent)).addView(imgV);

                    if (i < 6 && i != 2 && i != 3) {
                        i = 0;
                    }
                    if (i == 2 || i == 3) i--;
                    else {
                        if (i > 4) i -= 3;
                    }


                    Intent intent = new Intent(Profile.this, FullScreen.class);
                    intent.putExtra("pos", i);
                    // "userId" is 0 for the own gallery and 1 for another user's; "aws_id" carries
                    // viewOnly.
                    if (viewOnly.equals(""))intent.putExtra("userId", 0);
                    else intent.putExtra("userId", 1);
                    intent.putExtra("aws_id", viewOnly);
                    intent.putExtra("all_imgs", all_imgs.toString());

                    if (viewOnly.equals("")) {
                        // For the own gallery, FullScreen reports crops and deletions through
                        // profileCallback and receives the source paths of images still being
                        // saved.
                        LocalBroadcastManager.getInstance(ctx).registerReceiver(profileCallback, new IntentFilter("profileCallback"));
                        intent.putExtra("imgsBusyDownloading", imgsBusyDownloading.toString());
                    }
                    startActivityForResult(intent, 1);
                }
            }

        });

        // The adapter reads all_imgs on each call, so replacing the array and notifying is enough
        // to redraw.
        bAdapt = new ImageAdapter(this);
        gridView.setAdapter(bAdapt);

        // After the first layout, once GridView has its size, the adapter redraws once and the
        // listener removes itself.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        bAdapt.notifyDataSetChanged();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });


        if (viewOnly.equals("")) {

            // Bottom bar sizes: txtFHeight is 7.34% of the screen height. The grid gets that plus
            // 0.8% as bottom padding, so its last row can scroll above the bar. For example, a
            // 1920 px tall screen gives 140 + 15 px.
            DisplayMetrics size = getResources().getDisplayMetrics();
            int screenW = size.widthPixels, screenH = size.heightPixels;

            int txtFHeight =(int)(screenH*0.0734);


            float density=size.density;

            int xstart = (int) (screenW * 0.072);
            gridView.setPadding(0, 0, 0, txtFHeight + (int) (screenH * 0.008));

            // In the sign-up flow the bar is just the Continue button; otherwise it is the Smart
            // Gallery row.
            if (fromAccount != 0) {
                Button btn = startTryDateBtn(screenW,screenH,xstart,txtFHeight,0);
                ((LinearLayout) findViewById(R.id.linearLay)).addView(btn);

            } else {
                // The switch starts from "autoProf", whose default "1" means on.
                Switch swActive = new Switch(this);
                try {
                    SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
                    smartPhotoVal = prefs.getString("autoProf", "1");
                    try {
                        swActive.setChecked(smartPhotoVal.equals("1"));
                    } catch (Exception e) {
                        swActive.setChecked(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                swActive.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                swActive.measure(0, 0);       //must call measure!
                final int switchW = swActive.getMeasuredWidth();
                // The bar is at least 40 dp tall; the outer layout's negative top margin of that
                // height lays the bar over the bottom of the grid.
                int toolsH = Math.max(swActive.getMeasuredHeight(), (int) (40 * density));
                int halfH = toolsH / 2;
                LinearLayout.LayoutParams swActiveP = (LinearLayout.LayoutParams) swActive.getLayoutParams();

                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutP.topMargin = -toolsH;
                layout.setLayoutParams(layoutP);

                LinearLayout layout2 = new LinearLayout(this); //bottom layout
                layout2.setBackgroundColor(0xC8FFFFFF);
                layout2.setGravity(Gravity.CENTER_VERTICAL);
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);

                RecyclingImageView i_icon = new RecyclingImageView(this);
                i_icon.setImageResource(R.drawable.i_icon_red);
                i_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayiPop("\nSmart Gallery - Smart Gallery will auto select your profile image based on users' reactions.", R.drawable.ialert,1);

                    }
                });

                int margin=(int) (8 * density);

                i_icon.setPadding(margin,margin,margin,margin);
                // The info icon is half the bar height plus its padding on both sides.
                layout2.addView(i_icon, new LinearLayout.LayoutParams(margin*2+halfH, margin*2+halfH));




                TextView title = new TextView(this);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setText("Smart Gallery");
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                title.setTextColor(0xFF000000);
                title.measure(0, 0);


                // Turning the switch on sends the change at once; turning it off asks first.
                // Cancel flips the switch back on, which calls this listener with true, and
                // sendAutoProf then sends nothing because the value never changed.
                swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            sendAutoProf("1");
                        } else { //confirm user to disable auto profile
                            new AlertDialog.Builder(Profile.this)
                                    .setTitle("Alert")
                                    .setMessage("Are you sure you want to turn off Smart Gallery?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendAutoProf("0");
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            buttonView.setChecked(true);
                                        }
                                    })
                                    .create()
                                    .show();

                        }
                    }
                });


                //Bottom layout here
                if (is17SDK){
                    swActiveP.setMarginStart(margin);
                }
                else {
                    swActiveP.leftMargin = margin;
                }


                // The title takes the width left after the icon, the switch and the margins.
                LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(screenW-halfH-margin*5-switchW, toolsH);
                layout2.addView(title, titleP);
                layout2.addView(swActive, swActiveP);


                layout.addView(layout2, layout2P);
                ((LinearLayout) findViewById(R.id.linearLay)).addView(layout);

                try {
                    SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);

                    try{
                        // A stored rejection message makes onResume show it once.
                        String pRejectMsg=prefs.getString("pRejectMsg","");
                        callRejectAlert=!pRejectMsg.equals("");
                    }
                    catch(Exception e){
                        callRejectAlert=false;
                    }


                    // When a new profile image was requested, the upload prompt is laid over the
                    // grid.
                    if (prefs.getBoolean("rqst_pImg",false)){
                        loadProfileUpload();
                    }
                } catch (Exception e) {
                    callRejectAlert=false;
                }
            }
        }


    }

    /**
     * Stores the Smart Gallery setting and sends it to the server along with the six notification
     * settings read from tbl_info, all carried in one "infoUpdate" message. Nothing happens when
     * the value equals smartPhotoVal. Without a tbl_info row, building the JSON fails on
     * dbVals.get(0), so the preference changes but no message is sent.
     */
    void sendAutoProf(String autoProf){
        if (!smartPhotoVal.equals(autoProf)) {
            DBManager dbManager=new DBManager();
            JSONArray dbVals=new JSONArray();
            Cursor c=dbManager.select("select allow_direct,match_note,prof_note,note_sound,lread,vib_note from tbl_info",null);
            if (c.getCount()>0) {
                c.moveToFirst();
                dbVals.put(c.getInt(0));
                dbVals.put(c.getInt(1));
                dbVals.put(c.getInt(2));
                dbVals.put(c.getInt(3));
                dbVals.put(c.getInt(4));
                dbVals.put(c.getInt(5));
            }
            c.close();

            SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
            try {
                prefs.edit().putString("autoProf", autoProf).apply();
                smartPhotoVal=autoProf;
            }
            catch(Exception ex){
                Log.e("error","prof -failed to set prefs val:"+ex);
            }

            try {
                // The message body is ['infoUpdate', {}, 'note', settings], and the settings
                // object gets the new "auto_profile" value.
                JSONArray infoSend=new JSONArray("['infoUpdate',{},'note']");

                infoSend.put(new JSONObject("{"+
                        "'allow_direct':"+dbVals.get(0)+","+
                        "'match_note':"+dbVals.get(1)+","+
                        "'prof_note':"+dbVals.get(2)+","+
                        "'note_sound':"+dbVals.get(3)+","+
                        "'lread':"+dbVals.get(4)+","+
                        "'vib_note':"+dbVals.get(5)+","+
                        "'auto_profile':'"+autoProf+"'}")
                );

                AppDelegate del=(AppDelegate)getApplication();
                // Wrapped as [[value of preference "i"], body] and handed to AppDelegate.send.
                del.send(0,new JSONArray("[['"+prefs.getString("i","")+"'],"+infoSend+"]"),true);

            } catch (Exception e) {
                Log.e("error", "note -failed to convert json:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the sign-up Continue button: full width less xstart on each side, and pulled up by
     * its own height plus 0.8% of the screen so it sits over the grid's bottom padding. With an
     * empty gallery a click warns first. "Upload Now" only closes that dialog, while "Skip" stores
     * "hidden" as 1 and leaves.
     */
    Button startTryDateBtn(int w, int h, int xstart, int txtFHeight,
                                   int addedTopMargin) {

        GradientDrawable buttonCss = new GradientDrawable();
        buttonCss.setColor(0xfffc6b60);
        buttonCss.setCornerRadius(5);

        Button btn = new Button(this);
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(
                w - xstart * 2, txtFHeight);
        if (!is17SDK) {
            btnP.topMargin = -txtFHeight - (int) (h * 0.008) + addedTopMargin;
            btnP.leftMargin = xstart;
        } else {
            btnP.topMargin = -txtFHeight - (int) (h * 0.008)
                    + addedTopMargin;
            btnP.setMarginStart(xstart);
        }
        btn.setLayoutParams(btnP);
        btn.setText("Continue");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((AppDelegate) this.getApplication()).getDpSize());

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = Profile.this.getSharedPreferences(
                        "info", Context.MODE_PRIVATE);
                if (all_imgs.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
                    builder.setTitle("Note")
                            .setMessage("You haven't uploaded a profile image. Please note that your profile will be limited and not visible to others until you upload a profile image.")
                            .
                                    setCancelable(false).
                                    setPositiveButton(
                                            "Upload Now", null).
                                    setNegativeButton(
                                            "Skip", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    prefs.edit().putInt("hidden", 1).apply();
                                                    takeHome(prefs);
                                                }
                                            }).create()
                            .show();
                } else {
                    takeHome(prefs);
                }
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackgroundDrawable(buttonCss);
        } else {
            btn.setBackground(buttonCss);
        }
        return btn;
    }

    /**
     * Stores "questions" under "fromSignUp", then finishes with RESULT_OK and an empty
     * "fragReturn" on the starting intent.
     */
    void takeHome(SharedPreferences prefs) {
        prefs.edit().putString("fromSignUp", "questions").apply();
        Intent intent = getIntent();
        intent.putExtra("fragReturn", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Closes the upload prompt. When the Dismiss button is pressed while "rqst_pImg" asks for a
     * new profile image, the whole screen is left instead. Otherwise both prompt layers fade out
     * over 400 ms and are removed when the fade ends; in the sign-up flow the Continue button
     * fades in at the same time.
     */
    void removePopUp(boolean btnPress) {

        try {
            if (btnPress && Profile.this.getSharedPreferences("info",
                    Context.MODE_PRIVATE).getBoolean("rqst_pImg", false)) {
                onBackPressed();
                return;
            }
        } catch (Exception e) {

        }
        try {
            final RelativeLayout on = (RelativeLayout) findViewById(R.id.five);
            final LinearLayout on2 = (LinearLayout) findViewById(R.id.four);

            if (on != null && on2 != null) {
                if (fromAccount != 0) {

                    DisplayMetrics size = Profile.this.getResources().getDisplayMetrics();
                    int w = size.widthPixels;
                    int h = size.heightPixels;
                    int xstart = (int) (w * 0.072);
                    int txtMeasureHeight = (int) (h * 0.0734);
                    Button btn = startTryDateBtn(w, h, xstart,
                            txtMeasureHeight, 0);
                    btn.setAlpha(0f);
                    LinearLayout btnLay = (LinearLayout) findViewById(R.id.six);
                    btnLay.addView(btn);
                    btn.animate().setDuration(400)
                            .alpha(1f);
                }
                on.setOnTouchListener(null);
                on.animate().setDuration(400).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            ViewGroup parent = (ViewGroup) on.getParent();
                            parent.removeView(on);
                        } catch (Exception e) {
                            Log.e("error", "failed to remove overlay");
                        }
                    }
                });
                on2.animate().setDuration(400).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            ViewGroup parent = (ViewGroup) on2.getParent();
                            parent.removeView(on2);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows a popup only on the screen itself (appDelCtx null), and only when none with id
     * R.id.seven is already showing.
     */
    void displayiPop(String txt, int imgN, int type) {
        if (appDelCtx == null && findViewById(R.id.seven) == null) {
            ((AppDelegate) this.getApplication())
                    .displayiPop(txt, (RelativeLayout) findViewById(R.id.relParent), (LinearLayout) findViewById(R.id.six), R.id.seven, 8, false, null, true, imgN, 0, 1, null, type, null);
        }
    }

    /**
     * Lays the upload prompt over parent: a dimming layer that swallows every touch, the logo
     * (hidden when a replacement image was requested), a heart card with text, and Upload and
     * Dismiss buttons. After a 500 ms delay the layer fades in, the card grows from its centre,
     * and the buttons slide up across the space below the card.
     */
    void showPopUp(RelativeLayout parent, boolean rqst_pImg) {

        DisplayMetrics size = Profile.this.getResources().getDisplayMetrics();
        int w = size.widthPixels;
        int h = size.heightPixels;
        float dpSize = ((AppDelegate) this.getApplication()).getDpSize();

        //black layer
        RelativeLayout on = new RelativeLayout(this);
        on.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
        on.setBackgroundColor(0x99000000);
        on.setId(R.id.five);
        on.setAlpha(0f);
        // Consuming every touch keeps the grid behind the prompt from reacting.
        on.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        parent.addView(on);

        LinearLayout on2 = new LinearLayout(this);
        on2.setOrientation(LinearLayout.VERTICAL);
        on2.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
        on2.setId(R.id.four);
        on2.setGravity(Gravity.CENTER_HORIZONTAL);

        //logo
        RecyclingImageView logo = new RecyclingImageView(this);
        int viewH = (int) (h * 0.105);
        int viewW = (int) (viewH * 3.2258);
        int logoTopMargin = (int) (h * 0.0204);

        LinearLayout.LayoutParams logoL = new LinearLayout.LayoutParams(viewW, viewH);
        logoL.topMargin = logoTopMargin;
        logoTopMargin += viewH;
        // A replacement request keeps the logo's space but hides it, so the card sits at the same
        // height.
        if (!rqst_pImg) {
            logo.setImageResource(R.drawable.logo);
            logoL.bottomMargin = (int) (h * 0.01766);
        } else {
            logo.setVisibility(View.INVISIBLE);
        }
        logo.setLayoutParams(logoL);
        on2.addView(logo);

        //heart layout
        RelativeLayout heartLay = new RelativeLayout(this);
        heartLay.setGravity(Gravity.CENTER_HORIZONTAL);
        heartLay.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));

        //heart pic
        RecyclingImageView heartBorder = new RecyclingImageView(this);
        viewH = 1100;
        viewW = 1176;
        double heartH, heartW;
        // The card keeps the 1176x1100 ratio of its artwork. Its height, taken from the width less
        // margins, is capped at 52% of the screen height, and the width is recomputed when the cap
        // applies. For example, 1080x1920 gives 1027.8 x 0.935 = 961 px, under the 998 px cap, so
        // the width stays 1027.8 px.
        double heartHW_ratio = (double) viewH / (double) viewW;
        double sideMargins = w * 0.0483;
        heartH = (w - sideMargins) * heartHW_ratio;
        heartW = h * 0.52;

        if (heartH > heartW) {
            heartH = heartW;
            heartW = heartH / heartHW_ratio;
        } else {
            heartW = w - sideMargins;
        }

        LinearLayout.LayoutParams heartBorderL = new LinearLayout.LayoutParams((int) heartW, (int) heartH);
        heartBorder.setLayoutParams(heartBorderL);
        heartBorder.setImageResource(R.drawable.profile_pop);
        heartLay.addView(heartBorder);

        // Text sizes are fractions of the card width in dp, so the text scales with the card.
        double dpSizeDensity = heartW / size.density;

        //content in propic
        LinearLayout contentDisplay = new LinearLayout(this);
        contentDisplay.setOrientation(LinearLayout.VERTICAL);
        contentDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
        contentDisplay.setLayoutParams(new LinearLayout.LayoutParams((int) heartW, (int) heartH));

        //headtext
        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (dpSizeDensity * 0.0533));
        title.setText("Please upload your profile image.");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams((int) heartW, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleP.topMargin = (int) (0.3 * heartH);
        titleP.bottomMargin = (int) (h * 0.0136);
        title.setLayoutParams(titleP);
        contentDisplay.addView(title);

        //rest of text
        TextView content = new TextView(this);
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (dpSizeDensity * 0.0508));
        if (rqst_pImg) {
            content.setText("Your profile image was not approved.\nPlease upload a clear profile image\nrepresenting yourself only and\nfree from effects.");
        } else {
            content.setText(("Any image can help, but a good one can\n strongly increase the attention you\nreceive and your potential\nto date by 1,000\npercent."));
        }
        content.setLineSpacing(0, 1.3f);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setLayoutParams(new LinearLayout.LayoutParams((int) heartW, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentDisplay.addView(content);
        heartLay.addView(contentDisplay);
        on2.addView(heartLay);

        // A pressed button turns grey. On release the Upload button (tag 2) turns red and Dismiss
        // turns white. Returning false keeps the clicks working.
        View.OnTouchListener touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Object tag = view.getTag();
                int color = 0xffffffff;
                if (tag != null && Integer.parseInt(tag.toString()) == 2) {
                    color = 0xffe63f43;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) view).setTextColor(color);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) view).setTextColor(0xffdddddd);
                }
                return false;
            }
        };
        //upload photo btn
        Button upload = new Button(this);
        upload.setText("Upload a Photo");
        upload.setTextColor(0xfffc6b60);
        upload.setBackgroundColor(0xffffffff);
        upload.measure(w - (int) sideMargins, View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        upload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (dpSize));
        upload.setTag(2);
        upload.setOnTouchListener(touch);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGallery(-1);
            }
        });
        upload.setLayoutParams(new LinearLayout.LayoutParams(Math.max((int) (w * 0.5),
                upload.getMeasuredWidth()),
                Math.max((int) (h * 0.07), upload.getMeasuredHeight())));
        on2.addView(upload);

        //dismiss btn
        Button dismiss = new Button(this);
        dismiss.setText("Dismiss");
        dismiss.setTextColor(0xffffffff);
        dismiss.setBackgroundColor(Color.TRANSPARENT);
        dismiss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (dpSize - 3));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePopUp(true);
            }
        });

        LinearLayout.LayoutParams dismissP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dismissP.topMargin = (int) (h * 0.01);
        dismiss.setLayoutParams(dismissP);
        dismiss.setOnTouchListener(touch);
        on2.addView(dismiss);
        parent.addView(on2);

        // Distance from the bottom of the logo and card to the screen bottom; the buttons slide up
        // across it.
        int heightDiff = (int) (h - logoTopMargin - heartH);

        on.animate().setDuration(500).setStartDelay(500).alpha(1f);
        if (!rqst_pImg) {
            TranslateAnimation logoAnim = new TranslateAnimation(0, 0, -logoTopMargin, 0);
            logoAnim.setDuration(500);
            logoAnim.setStartOffset(500);
            logo.startAnimation(logoAnim);
        }

        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setStartOffset(500);
        heartLay.startAnimation(animation);

        TranslateAnimation uploadAnim = new TranslateAnimation(0, 0, heightDiff, 0);
        uploadAnim.setDuration(500);
        uploadAnim.setStartOffset(500);
        upload.startAnimation(uploadAnim);

        TranslateAnimation dismissAnim = new TranslateAnimation(0, 0, heightDiff, 0);
        dismissAnim.setDuration(500);
        dismissAnim.setStartOffset(500);
        dismiss.startAnimation(dismissAnim);
    }

    /**
     * Shows the empty-gallery upload prompt. In the sign-up flow, with a Facebook login and a
     * cached edited.jpeg, that file is saved at once as the first image and the prompt is skipped.
     * When "rqst_pImg" asks for a new profile image, the prompt goes over the existing grid.
     * Otherwise the content becomes a placeholder profile tile plus an add button.
     */
    public void loadProfileUpload() {
        if (fromAccount != 0) {
            try {
                FacebookSdk.sdkInitialize(this);
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            } catch (Exception e) {

            }
            try {
                AccessToken access = AccessToken.getCurrentAccessToken();
                if (access != null) {
                    File temp_file = new File(getCacheDir(), "edited.jpeg");
                    if (temp_file.exists()) {
                        try {
                            String temp_path = temp_file.getAbsolutePath();
                            Intent intent = new Intent("profileCallback");

                            intent.putExtra("action", "saveCroppedImg");
                            intent.putExtra("newTempPath", temp_path);
                            // Lets this image pass the minimum-size check in the background save.
                            isFbImgUploadFirstTime = true;
                            saveImgs(101, intent);
                        } catch (Exception ex) {
                            Log.e("error", "failed to save fb prof img in profile:" + ex);
                        }
                        // saveImgs took its single-image path, which waited on the background save
                        // with get(), so the cached file has already been read.
                        temp_file.delete();
                        return;
                    }
                }
            } catch (Exception e) {

            }
        }
        boolean rqst_pImg = false;
        try {
            SharedPreferences prefs = getSharedPreferences(
                    "info", Context.MODE_PRIVATE);
            String rejectMsg = prefs.getString("pRejectMsg", "");
            callRejectAlert = !rejectMsg.equals("");
            rqst_pImg = prefs.getBoolean("rqst_pImg", false);
        } catch (Exception e) {
            callRejectAlert = false;
        }

        LinearLayout parentLinear = new LinearLayout(this);
        parentLinear.setId(R.id.six);
        parentLinear.setOrientation(LinearLayout.VERTICAL);
        parentLinear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout parent = new RelativeLayout(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(layout);
        parentLinear.addView(parent);
        if (!rqst_pImg) {
            RecyclingImageView profImg = new RecyclingImageView(this);
            profImg.setImageResource(R.drawable.no_image);
            profImg.setId(R.id.one);
            // The placeholder profile tile is two rows plus the cell padding square.
            int profileH = (int) (rowHeight * 0.02064);
            int h = (rowHeight * 2) + profileH;
            profImg.setLayoutParams(new LinearLayout.LayoutParams(h, h));

            RecyclingImageView addImg = new RecyclingImageView(this);
            addImg.setImageResource(R.drawable.addimg);
            addImg.setLayoutParams(new LinearLayout.LayoutParams(rowHeight,
                    rowHeight));
            addImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery(-1);
                }
            });
            layout.addView(profImg);
            layout.addView(addImg);
            setContentView(parentLinear);
        } else {
            ((RelativeLayout) findViewById(R.id.relParent)).addView(parentLinear);
        }
        showPopUp(parent, rqst_pImg);
    }

    /**
     * With takeShot set, the photo comes from AppDelegate's camera. Otherwise the system camera
     * writes into a new file, and CAMERA_REQUEST becomes 1888 only once that intent starts.
     * Without a camera app or a file, nothing happens.
     */
    public void dispatchTakePictureIntent() {
        if (takeShot) {
            takeAPhoto(0, 1, null);
        } else {
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (Exception ex) {
                    Log.e("error", "cam error:" + ex);
                }
                if (photoFile != null) {
                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    CAMERA_REQUEST = 1888;
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING",
                            1);
                    startActivityForResult(takePictureIntent,
                            CAMERA_REQUEST);
                }
            }
        }
    }

    /**
     * Picks a video through a chooser; saveImgs sends the result (code 1999) on to VideoTrim.
     */
    void dispatchChooseVideoIntent() {
        if (takeShot) {
            takeAPhoto(4, 1, null);
        } else {
            VIDEO_REQUEST = 1999;
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                    Intent.createChooser(intent, "Select a Video"),
                    VIDEO_REQUEST);
        }
    }

    /**
     * Records a video of at most 10 seconds; any error is swallowed.
     */
    public void dispatchTakeVideoIntent() {
        try {
            if (takeShot) {
                takeAPhoto(3, 1, null);
            } else {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    VIDEO_REQUEST = 1999;
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                    takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    startActivityForResult(takeVideoIntent,
                            VIDEO_REQUEST);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resumes the action that asked for a permission, by request code: 1 gallery (with tempMax,
     * then reset to 1), 2 photo, 3 record video, 4 pick video, 5 nothing, 6 AppDelegate's camera.
     * A denied request 6 falls back to the system pickers through launchAction; other denials do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                switch (requestCode) {
                    case 1:
                        openGallery(tempMax);
                        tempMax = 1;
                        break;
                    case 2:
                        dispatchTakePictureIntent();
                        break;
                    case 3:
                        dispatchTakeVideoIntent();
                        break;
                    case 4:
                        dispatchChooseVideoIntent();
                        break;
                    case 5:
                        break;
                    case 6:
                        takeAPhoto(5, 1, null);
                        break;
                }

            } else if (requestCode == 6) {
                takeShot = false;
                launchAction();
            }
        }
    }

    /**
     * Repeats the menu choice stored by showGallery (tempItem and tempMax) with takeShot already
     * cleared, then resets both values.
     */
    public void launchAction() {
        boolean isVideoSupport = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String split = getSharedPreferences(
                    "info", Context.MODE_PRIVATE).getString("aws_split", "|");
            isVideoSupport = split.equals("_");
        }
        getActionDialogue(tempItem, isVideoSupport, tempMax);
        tempMax = 1;
        tempItem = -1;
    }

    /**
     * CustomGallery receives prevImgs, the sources already added, and returns through
     * onActivityResult with request code 1.
     */
    void openGallery(int max) {
        if (takeShot) {
            takeAPhoto(1, max, null);
        } else {
            Intent intent = new Intent(Profile.this,
                    CustomGallery.class);
            intent.putExtra("max", max);
            intent.putExtra("page", 0);
            intent.putExtra("prevImgs",
                    prevImgs.toString());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Runs the myP check again on every call and updates all_edit. While gallery images are still
     * missing, it shows a wait popup and returns false.
     */
    boolean checkIfAllowedEdit() {
        AppDelegate del;
        if (appDelCtx == null) {
            del = (AppDelegate) Profile.this.getApplication();
        } else {
            del = (AppDelegate) appDelCtx.getApplicationContext();
        }
        SharedPreferences prefs = Profile.this.getSharedPreferences("info", Context.MODE_PRIVATE);
        all_edit = !checkIfHasQueueMyP(prefs, del);
        if (!all_edit) {
            displayiPop("\n\nPlease wait for all gallery" +
                    " images to download before" +
                    " rearranging their order.", R.drawable.ralert, 0);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the permission is held. Otherwise it asks with rqstType as the request
     * code, so onRequestPermissionsResult can resume that action, and returns false.
     */
    boolean checkCamera(Context ctx, int rqstType) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.CAMERA},
                            rqstType);
            return false;
        }
        return true;
    }

    /**
     * Same pattern for writing storage. For the gallery (code 1) it keeps the picker limit for
     * after the grant: 1 when a new profile image was requested, else withMax.
     */
    boolean checkStorage(Context ctx, int rqstType, int withMax) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (rqstType == 1) {
                boolean rqst_pImg = Profile.this.getSharedPreferences(
                        "info", Context.MODE_PRIVATE).getBoolean("rqst_pImg", false);
                tempMax = rqst_pImg ? 1 : withMax;
            }
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            rqstType);
            return false;
        }
        return true;
    }

    /**
     * Asks with code 5, which onRequestPermissionsResult resumes as nothing.
     */
    boolean checkReadStorage(Context ctx) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            5);
            return false;
        }
        return true;
    }

    /**
     * Shows the source menu only when editing is allowed and no save batch runs. Video is offered
     * only on API 18 and up with "aws_split" set to "_", which shifts the other items down by one.
     * With "takeShot" set, a missing camera permission keeps the choice in tempItem and tempMax
     * for request code 6.
     */
    void showGallery(final int max){
        if(checkIfAllowedEdit() && allowMoreUpload == 1){
            boolean isVideoSupport;
            int sdk = Build.VERSION.SDK_INT;
            SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
            if(sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2 && prefs.getString("aws_split", "|").equals("_"))
                isVideoSupport = true;
            else
                isVideoSupport = false;

            final CharSequence[] items;

            if(isVideoSupport)
                items = new String[]{"Upload a video", "Take a Photo", "Choose Existing","Choose from Facebook"};
            else
                items= new String[]{"Take a Photo", "Choose Existing","Choose from Facebook"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertTheme);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int item) {
                    SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
                    // The "takeShot" preference is read again for each choice.
                    takeShot = prefs.getInt("takeShot", 0) == 1;
                    if(takeShot && !checkCamera(Profile.this, 6)){
                        tempMax = max;
                        tempItem = item;
                    }else
                        getActionDialogue(item, isVideoSupport, max);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Runs a menu choice. Item numbers depend on isVideoSupport: with video, 0 video, 1 photo, 2
     * gallery and 3 Facebook; without video, 0 photo, 1 gallery and 2 Facebook. Each path checks
     * the permissions it needs first, and a missing one is asked for and resumed later.
     */
    void getActionDialogue(int item, boolean isVideoSupport, int max){
        switch(item) {
            case 0:
                if(isVideoSupport){
                    // Only one video is allowed; an entry containing "vv.jpeg" blocks another.
                    boolean hasVideo = false;
                    int sizeI = all_imgs.length();
                    for(int i = 0; i < sizeI; i++){
                        try {
                            if(all_imgs.getString(i).contains("vv.jpeg")){
                                hasVideo = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(hasVideo)
                        displayiPop("\nYou may only upload one profile video. Remove the current profile video before uploading a new one."
                                , R.drawable.ralert, 0);
                    else{
                        final CharSequence[] videoItems = { "Take a Video", "Choose Existing Video"};

                        AlertDialog.Builder videoBuilder = new AlertDialog.Builder(this, R.style.AlertTheme);
                        videoBuilder.setItems(videoItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                final Context ctx = Profile.this;
                                switch (item){
                                    case 0:
                                        if(checkCamera(ctx, 3) && checkStorage(ctx, 3, 0))
                                            dispatchTakeVideoIntent();
                                        break;
                                    case 1:
                                        if(checkStorage(ctx, 4, 0))
                                            dispatchChooseVideoIntent();
                                        break;
                                }
                            }
                        });
                        AlertDialog videoAlert = videoBuilder.create();
                        videoAlert.show();
                    }
                }else{
                    if(checkCamera(this, 2) && checkStorage(this, 2, 0))
                        dispatchTakePictureIntent();
                }
                break;
            case 1:
                if(isVideoSupport){
                    if(checkCamera(this, 2) && checkStorage(this, 2, 0))
                        dispatchTakePictureIntent();
                }else{
                    if(checkStorage(this, 1, max))
                        openGallery(max);
                }
                break;
            case 2:
                if(isVideoSupport){
                    if(checkStorage(this, 1, max))
                        openGallery(max);
                }else
                    openFbGallery(this, max);
                break;
            case 3:
                if(isVideoSupport)
                    openFbGallery(this, max);
                break;
        }
    }

    /**
     * The Facebook picker gets prevImgs and a limit of 1 while a new profile image is requested.
     */
    void openFbGallery(Context ctx, int max){
        if(takeShot)
            takeAPhoto(2, max, ctx);
        else{
            Intent intent = new Intent(ctx, FacebookPhotoPickerActivity.class);
            intent.putExtra("prevImgs", prevImgs.toString());
            SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
            int fMax = prefs.getBoolean("rqst_pImg", false) ? 1 : max;
            intent.putExtra("max", fMax);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Routes to AppDelegate with action codes 0 photo, 1 gallery, 2 Facebook, 3 record video, 4
     * pick video and 5 from the permission path.
     */
    public void takeAPhoto(int actionType, int max, Context ctx) {
        ((AppDelegate) getApplication()).takeAPhoto(actionType, max, ctx, this);
    }

    /**
     * Creates an empty JPEG with a time-stamped name in the public Pictures folder for the camera
     * to fill.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  ".jpg",  storageDir);
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Turns every picker result into a save batch. Single results (camera, 101 crops, 102 trimmed
     * videos) are first rewritten as a one-entry gallery result whose value is [path,
     * width/height, code, '', ''], keyed by a seconds timestamp or "video"; a picked video (1999)
     * goes to VideoTrim instead. A gallery result adds its keys to imgOrder, stores the batch for
     * resuming, adds named entries to all_imgs, saves the grid and starts the background save.
     */
    public void saveImgs(int requestCode, Intent data){
        if(data != null || requestCode == CAMERA_REQUEST){
            if(requestCode == CAMERA_REQUEST || requestCode == VIDEO_REQUEST || requestCode == 101 || requestCode == 102){
                // The camera path still carries createImageFile's "file:" prefix.
                if(requestCode == CAMERA_REQUEST)
                    mCurrentPhotoPath = mCurrentPhotoPath.substring(5);
                else{
                    if(requestCode == VIDEO_REQUEST){
                        try {
                            Uri uri = data.getData();
                            Intent nxtIntent = new Intent(Profile.this, VideoTrim.class);
                            nxtIntent.putExtra("path", uri.toString());
                            startActivityForResult(nxtIntent, 1);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    mCurrentPhotoPath = data.getStringExtra("newTempPath");
                }

                AppDelegate del = (AppDelegate) getApplication();
                Bitmap img;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // Decoded at 1/15 scale only to get the width/height ratio that becomes part of
                // the file name.
                options.inSampleSize = 15;
                options.inJustDecodeBounds = false;
                img = BitmapFactory.decodeFile(mCurrentPhotoPath, options);

                if(requestCode == CAMERA_REQUEST)
                    img = del.getCorrectOrientation(img, mCurrentPhotoPath);

                String imgId;
                // Trimmed videos use the key "video", which editAll_images and the background save
                // turn into a "vv" suffix.
                if(requestCode == 102)
                    imgId = "video";
                else
                    imgId = String.valueOf((int) (System.currentTimeMillis() / 1000L));
                ArrayList<String> temp_imgOrder = new ArrayList<>();
                JSONObject temp_imgsToUpload = new JSONObject();
                try{
                    temp_imgsToUpload.put(imgId, "['" + mCurrentPhotoPath + "','" + (double) img.getWidth()/img.getHeight() + "','" + requestCode + "','','']");
                    temp_imgOrder.add(imgId);
                }catch (Exception e){ e.printStackTrace();return;}

                // The activity's own intent carries the rewritten result into the shared gallery
                // path below.
                data = getIntent();
                data.putExtra("page", "gallery");
                data.putExtra("imgOrder", temp_imgOrder.toArray(new String[temp_imgOrder.size()]));
                data.putExtra("imgsToUpload", temp_imgsToUpload.toString());
                // Setting requestCode to CAMERA_REQUEST sends every rewritten single result into
                // the blocking branch below, which waits for the background save to finish.
                requestCode = CAMERA_REQUEST;
            }

            int prevAllImgSize = all_imgs.length();
            // FullScreen returns page "fullscreen", and the gallery pickers return "gallery".
            if(data.hasExtra("page")){
                String page = data.getStringExtra("page");
                if(page.equals("gallery")){
                    try {
                        if(data.hasExtra("prevImgs"))
                            prevImgs = new JSONObject(data.getStringExtra("prevImgs"));
                        else if (prevImgs == null)
                            prevImgs = new JSONObject();
                    } catch (Exception e) {
                        if (prevImgs == null)
                            prevImgs = new JSONObject();
                        e.printStackTrace();
                    }
                    final String[] addOrder = data.getStringArrayExtra("imgOrder");
                    // imgOrder is extended, while imgsToUpload is replaced below by this result's
                    // map.
                    if(addOrder.length != 0){
                        int len1 = imgOrder.length;
                        int len2 = addOrder.length;
                        String[] combinedOrder = new String[len1 + len2];

                        System.arraycopy(imgOrder, 0, combinedOrder, 0, len1);
                        System.arraycopy(addOrder, 0, combinedOrder, len1, len2);
                        imgOrder = combinedOrder;

                        // Blocks further picks until the background save sets it back to 1.
                        allowMoreUpload = 0;

                        final SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                        // Stored so getTblInfoData can resume the batch if the save does not
                        // finish.
                        try {
                            imgsToUpload = new JSONObject(data.getStringExtra("imgsToUpload"));
                            prefs.edit().putString("qSave", imgsToUpload.toString()).apply();
                            prefs.edit().putString("qSaveO", Arrays.toString(imgOrder)).apply();
                        } catch (Exception e) {
                            imgsToUpload = new JSONObject();
                            e.printStackTrace();
                        }

                        // editAll_images numbers the new entries from the old nxtImg. For example,
                        // nxtImg 57 with 3 new keys and an empty previous imgOrder gives 57, 58
                        // and 59, leaving nxtImg at 60.
                        int prevNxtImg = nxtImg;
                        nxtImg += imgOrder.length;
                        editAll_images(prevNxtImg);

                        prefs.edit().putString("qUpSec", new JSONArray(sections2Upload).toString()).apply();

                        saveAll_img("1");
                        // Single results wait here for the background save; gallery batches run it
                        // without waiting.
                        if(requestCode == CAMERA_REQUEST){
                            CAMERA_REQUEST = 0;
                            try {
                                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "saveImgs", String.valueOf(prevNxtImg), "wait").get();
                            } catch (InterruptedException | ExecutionException e) {
                                Log.e("error", "pro bg:" + e);
                                e.printStackTrace();
                            }
                        }else{
                            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "saveImgs", String.valueOf(prevNxtImg), "wait");
                        }

                        // One second later the first-run hints move on: step 1 shows the gallery
                        // hint and stores step 2, and step 2 shows the reorder hint and clears the
                        // step.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if(firstTimePopUpType != 0){
                                    if(firstTimePopUpType == 1){
                                        prefs.edit().putInt("firstTimePopUpType", 2).apply();
                                        firstTimePopUpType = 2;
                                        displayiPop("\nGreat, you had uploaded your profile image, now lets upload more images to your gallery and better increase your chances to date."
                                                , R.drawable.ialert, 0);
                                    }else{
                                        firstTimePopUpType = 0;
                                        prefs.edit().remove("firstTimePopUpType").apply();
                                        displayiPop("\nDrag and drop the images to change their order based on your preference. You can also remove unwanted images using the select button."
                                                , R.drawable.ialert, 0);
                                        if(fromAccount != 0)
                                            invalidateOptionsMenu();
                                    }
                                }
                            }
                        }, 1000);

                        // A requested replacement profile image: the newest entry of the order is
                        // moved to the front, so it becomes the profile image. The sheets are
                        // queued for rebuilding, the order is saved and sent after the wait, and
                        // the request flag is cleared.
                        if(prefs.getBoolean("rqst_pImg", false)){
                            removePopUp(false);
                            try {
                                AppDelegate del = (AppDelegate) getApplication();
                                JSONArray pOrder = del.create_pOrder(all_imgs);
                                int idxLastObj = pOrder.length() - 1;
                                String lastImg = pOrder.getString(idxLastObj);
                                pOrder = del.removeAtIdx(pOrder, idxLastObj);

                                // move the newest image to the front of the order
                                JSONArray appendedElement = new JSONArray();
                                appendedElement.put(lastImg);

                                pOrder = new JSONArray(del.concatJson(appendedElement.toString(), pOrder.toString()));
                                all_imgs = del.rearrange_all_imgs(pOrder).getJSONArray(1);

                                int currSec, maxThumbSection = Math.max(0, (all_imgs.length() - 5) / maxImgsPerThumb);
                                for (currSec = 0; currSec < maxThumbSection; currSec++) {
                                    if(del.indexOfObj(queuedImgThumbsUpload, currSec + "") == -1)
                                        queuedImgThumbsUpload.put(currSec + "");
                                }

                                try {
                                    GridView grid = (GridView) findViewById(R.id.gridview);
                                    grid.invalidateViews();
                                } catch (Exception d){
                                    onBackPressed();
                                }

                                createpOrderTimer("0", 0, true);

                                prefs.edit().remove("rqst_pImg").apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if(page.equals("fullscreen")){
                    // Returning from FullScreen ends its callbacks; nothing else changes.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(profileCallback);
                    return;
                }

                // The first images switch from the upload prompt to the grid; later ones only
                // redraw it.
                if(prevAllImgSize == 0)
                    loadProfileView();
                else
                    bAdapt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only successful results reach saveImgs. VideoTrim returns result code 102, which then stands
     * in for the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK || resultCode == 102) {
            if(resultCode == 102)
                requestCode = resultCode;
            saveImgs(requestCode, data);
        }
    }

    /**
     * True when "hidden" is neither 0 nor 2, or when "status" is negative or missing; a "hidden"
     * of 12 is reset to 2 on the way. callPorderUpload passes "0" as the last uploadOrder argument
     * when this is true.
     */
    boolean getUpdateStatus(){
        SharedPreferences prefs;
        if(appDelCtx == null)
            prefs = getSharedPreferences("info", MODE_PRIVATE);
        else
            prefs = appDelCtx.getSharedPreferences("info", MODE_PRIVATE);

        int myStatus = prefs.getInt("status", -1);
        int curHide = prefs.getInt("hidden", 0);
        boolean result = false;
        if((curHide != 0 && curHide != 2) || myStatus < 0){
            result = true;
            if(curHide == 12)
                prefs.edit().putInt("hidden", 2).apply();
        }
        return result;
    }

    /**
     * Appends a named entry to all_imgs for each key of imgOrder while keeping the grid form
     * valid. The tail is stripped first, then each name <next><split><ratio>0000<devId>[vv].jpeg
     * is added, with next counting up from the argument. Each name is also mapped to its source
     * file in imgsBusyDownloading and from its picker key in prevImgs. Finally "add" and any
     * fillers are restored, and the affected sheet sections are queued.
     */
    private void editAll_images(int next){
        try {
            int idx1, idx2, idx3, idx4, size = all_imgs.length();
            String pos3 = null, devId;

            if(size != 0)
                pos3 = all_imgs.get(3).toString();

            // The six-entry forms lose their filler tail. For example, [A,-1,add,-2,A,-1] loses
            // cells 2 to 5 and size becomes 2, while [A,-1,B,add,A,-1] loses 3 to 5 and size
            // becomes 3. Any other grid loses only its final "add".
            if(size == 6 && (pos3.equals("-2") || pos3.equals("add"))){
                idx1 = 3; idx2 = 4; idx4 = 5;
                if(pos3.equals("-2")){
                    idx3 = 2;
                    size -= 4;
                }else{
                    idx3 = -1;
                    size -= 3;
                }
            } else{
                idx1 = size - 1; idx2 = -1; idx3 = -1; idx4 = -1;
            }

            if(appDelCtx == null)
                devId = getSharedPreferences("info", Context.MODE_PRIVATE).getString("devId", "");
            else
                devId = appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("devId", "");

            all_imgs = removeAtIndexsReplace(all_imgs, idx1, idx2, idx3, -1, idx4);

            // Sections to rebuild run from the one holding the first new image up to the last one
            // in use.
            int originalFromSection = (all_imgs.length() - 3) / maxImgsPerThumb;
            JSONArray imgInfo;
            String imgName, baseName;
            for(String aImgOrder : imgOrder) {
                imgName = aImgOrder;
                imgInfo = new JSONArray(imgsToUpload.getString(aImgOrder));

                // size decides where fillers go. At 1, a "-1" follows the profile image; at 4, the
                // profile copy and a "-1" follow, completing cells 0 to 5. For example, starting
                // from empty with one new name N gives [N,-1,add,-2,N,-1].
                if(size < 6 && (size == 1 || size == 4)){
                    if(size == 4)
                        all_imgs.put(all_imgs.get(0));
                    all_imgs.put("-1");
                }

                // The split character comes from "aws_split", defaulting to "|"; the ratio text is
                // the second field of the picker entry.
                baseName = next++ + getSharedPreferences("info", MODE_PRIVATE).getString("aws_split", "|");
                baseName += imgInfo.get(1) + "0000" + devId;

                if(imgName.equals("video"))
                    baseName += "vv";
                baseName += ".jpeg";

                all_imgs.put(baseName);

                imgName = imgInfo.getString(0);
                // The grid shows the source file until the background save has stored the copy.
                imgsBusyDownloading.put(baseName, imgName);

                prevImgs.put(aImgOrder, baseName);
                size++;
            }

            if(size < 6 && (size == 1 || size == 4)){
                if(size == 4)
                    all_imgs.put(all_imgs.get(0));
                all_imgs.put("-1");
            }

            all_imgs.put("add");

            if(size < 4){
                if(size == 1)
                    all_imgs.put("-2");
                all_imgs.put(all_imgs.get(0));
                all_imgs.put("-1");
            }

            // toSection is the last section in use; every section from originalFromSection through
            // it is queued once.
            int toSection = (all_imgs.length() - 5) / maxImgsPerThumb;
            AppDelegate del = (AppDelegate) getApplication();
            do {
                if(!sections2Upload.contains(originalFromSection)){
                    sections2Upload.add(originalFromSection);
                    if(del.indexOfObj(queuedImgThumbsUpload, "" + originalFromSection) == -1)
                        queuedImgThumbsUpload.put(originalFromSection + "");
                }
                originalFromSection++;
            } while(originalFromSection <= toSection);

            // Writes the queues now, unless a delayed write is already waiting.
            if(imgQueUpdate == null)
                updateQueuedImgs();
        } catch (Exception e) {
            Log.e("error", "pro edit:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Writes to tbl_info: type "0" saves only all_imgs, "2" only nxtImg, and anything else both.
     */
    public void saveAll_img(String type){
        ContentValues cv = new ContentValues();
        if(!type.equals("0"))
            cv.put("nxtImg", nxtImg);
        if(!type.equals("2"))
            cv.put("all_imgs", all_imgs.toString());

        if(new DBManager().update("tbl_info", cv, null) == -1)
            Log.e("error","pro cant save info");
    }

    /**
     * Saves the grid, counts a sheet rebuild in "createThumb" and needsToCreateThumbs, and
     * schedules uploadOrder. On the screen with wait set, that happens 40 s later, restarting the
     * wait on each call; otherwise it happens at once. When the profile image changed since the
     * last call, "profile" is added to the verify list. A nonzero nxtimgValLocal becomes the first
     * number createThumbImg lists as new.
     */
    public void createpOrderTimer(String type, int nxtimgValLocal, boolean wait){
        SharedPreferences prefs;
        if(appDelCtx == null)
            prefs = getSharedPreferences("info", MODE_PRIVATE);
        else
            prefs = appDelCtx.getSharedPreferences("info", MODE_PRIVATE);

        int val = prefs.getInt("createThumb", 0);
        // While a rebuild runs with one request counted, another request raises both counts so a
        // further rebuild follows. Otherwise a stored count marks one pending rebuild. With no
        // stored count, or without wait, "createThumb" is set to 1 and the local count raised.
        if(val != 0 && wait){
            if(needsToCreateThumbs == 1 && isCreatingThumb){
                prefs.edit().putInt("createThumb", val + 1).apply();
                needsToCreateThumbs ++;
            }else if(val > 0 && needsToCreateThumbs < 1)
                needsToCreateThumbs = 1;
        }else{
            prefs.edit().putInt("createThumb", 1).apply();
            needsToCreateThumbs ++;
        }

        saveAll_img(type);

        // A changed profile image is recorded once and then compared against the new name.
        if(originalProfImg != null){
            try{
                if(!originalProfImg.equals(all_imgs.getString(0))){
                    originalProfImg = all_imgs.getString(0);
                    JSONArray imgsVerify = new JSONArray();
                    imgsVerify.put("profile");
                    updateImgsVerify(imgsVerify, true);
                }
            }catch (Exception f){}
        }

        if(nxtimgValLocal != 0)
            nxtimgVal = nxtimgValLocal;

        if(pOrderTimer != null)
            pOrderTimer.removeCallbacksAndMessages(null);

        // Jobs running through appDelCtx never wait.
        if(wait && appDelCtx == null){
            pOrderTimer = new Handler();
            pOrderTimer.postDelayed(new Runnable() {
                public void run() {
                    uploadOrder();
                }
            }, 40000);
        }else
            uploadOrder();
    }

    /**
     * Sends the image order to the server: one name when index 3 is "-2", two (cells 0 and 2) when
     * it is "add", and otherwise every name without the fillers at 1, 4 and 5 and without the
     * final "add". uploadImg calls it once the last queued sheet has uploaded.
     */
    void callPorderUpload(){
        try{
            JSONArray pOrder;
            if(all_imgs.length() != 0){
                switch (all_imgs.getString(3)) {
                    case "-2":
                        pOrder = new JSONArray("['" + all_imgs.get(0) + "']");
                        break;
                    case "add":
                        pOrder = new JSONArray("['" + all_imgs.get(0) + "','" + all_imgs.get(2) + "']");
                        break;
                    default:
                        pOrder = removeAtIndexsReplace(all_imgs, 1, 4, 5, -1, all_imgs.length() - 1);
                        break;
                }
            } else
                pOrder = all_imgs;
            if(appDelCtx == null)
                ((AppDelegate) getApplication()).uploadOrder(pOrder, false, getUpdateStatus() ? "0": "");
            else
                ((AppDelegate) appDelCtx.getApplicationContext()).uploadOrder(pOrder, true, getUpdateStatus() ? "0": "");
        } catch (JSONException e) {
            Log.e("error", "pro up order:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Continues the upload chain after the wait. A pending rebuild runs in the background when no
     * Facebook download is queued, and its end uploads the sheets; with downloads queued,
     * forceUploadThumb leaves the rebuild to the last download and the uploads below still run. On
     * the screen, sheets upload now or are flagged for after the originals. Through appDelCtx,
     * queued originals are uploaded again first, otherwise queued sheets.
     */
    void uploadOrder(){
        pOrderTimer=null;
        nxtimgVal=0;
        boolean doUpload=true;

        if(needsToCreateThumbs != 0){
            if(queuedFacebookDownload.length() == 0){
                doUpload=false;
                needsToCreateThumbs=0;
                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createThumbImg",appDelCtx == null ? "0" : "1");
            } else {
                forceUploadThumb=true;
            }
        }

        if(doUpload) {
            if (appDelCtx == null) {
                if (queuedImgsUpload.length() == 0) {
                    uploadThumbImgs(null);
                } else {
                    needsToUploadThumbs = true;
                }
            } else {
                if (queuedImgsUpload.length() != 0) {
                    reuploadOriginalImgs(appDelCtx);
                } else if (queuedImgThumbsUpload.length() != 0) {
                    uploadThumbImgs(appDelCtx);
                }
            }
        }
    }

    /**
     * Toggles a cell's selection overlay and imageSelected entry, then writes the count to the
     * action mode subtitle. The profile image is selected as both 0 and 4, so "0" is left out of
     * the count. The call for 4 returns before writing, sending an ACTION_UP at (-20, -20) to the
     * grid instead.
     */
    public void editSubtitle(View view, int imgNumber){
        int numSel = imageSelected.size();
        String ImgNumberStr = imgNumber+"";

        if(imageSelected.contains("0")){
            numSel -=1;
        }

        if(view.getVisibility() == View.INVISIBLE){
            view.setVisibility(View.VISIBLE);
            if(!imageSelected.contains(ImgNumberStr)) {
                imageSelected.add(ImgNumberStr);
            }

            if(imgNumber == 4){
                findViewById(R.id.gridview).dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, -20f, -20f, 0));
                return;
            } else {
                numSel +=1;
            }

        } else {
            view.setVisibility(View.INVISIBLE);
            imageSelected.remove(ImgNumberStr);

            if (imgNumber == 4) {
                findViewById(R.id.gridview).dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, -20f, -20f, 0));
                return;
            } else {
                numSel -=1;
            }
        }

        mActionMode.setSubtitle(numSel+" images selected");
    }

    /**
     * The own gallery in the sign-up flow consumes Back, so the screen stays, and the Menu key is
     * never passed on. Other keys, and all keys in the other cases, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode != KeyEvent.KEYCODE_MENU && (!viewOnly.equals("") || fromAccount == 0) ){
            return super.onKeyDown(keyCode, event);
        }

        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(viewOnly.equals("")) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);

            menu.findItem(R.id.uploadBtn).setTitle("  Select");
        }

        return true;
    }

    /**
     * Puts a plain name list into grid form: "-1" after the first name, then the first name again
     * and "-1" after the third. For example, [A,B,C,D] becomes [A,-1,B,C,A,-1,D].
     */
    public JSONArray arrangeImgArray(JSONArray originalJsonArr) {
        JSONArray updatedJasonArr = new JSONArray();
        Object imgName;
        int orgArrLen= originalJsonArr.length(), idxIgnoreaFTER;
        final AppDelegate del= appDelCtx == null ? (AppDelegate) getApplication() : (AppDelegate) appDelCtx.getApplicationContext();

        for(int sec=0; sec!=orgArrLen; sec++){
            try{
                imgName = originalJsonArr.get(sec);

                // drop duplicates, except the copy of the first image placed at index 3
                idxIgnoreaFTER = del.indexOfObj(updatedJasonArr, imgName);
                // A dropped name is removed from originalJsonArr too, and sec steps back so the
                // next name is read at the same index.
                if(idxIgnoreaFTER > 0 || (idxIgnoreaFTER == 0 && updatedJasonArr.length() != 4)){
                    originalJsonArr = del.removeAtIdx(originalJsonArr, sec);
                    sec -=1;
                    continue;
                }

                updatedJasonArr.put(originalJsonArr.get(sec));
                if(sec < 3){
                    if(sec==0){
                        updatedJasonArr.put("-1");
                    }else if(sec==2){
                        updatedJasonArr.put(updatedJasonArr.get(0));
                        updatedJasonArr.put("-1");
                    }
                }

            }catch(Exception e){
                Log.e("error","pro arrange:"+e);
                e.printStackTrace();
            }
        }

        return updatedJasonArr;
    }

    /**
     * Copies srcArray while skipping the three ignore indexes and srcIndx, and inserts
     * srcArray[srcIndx] just before index targetIdx; a targetIdx of -1 only removes. A JSON error
     * ends the copy early and returns what was copied.
     */
    public JSONArray removeAtIndexsReplace(JSONArray srcArray,int ignoreIdx1,int ignoreIdx2,int ignoreIdx3,int targetIdx,int srcIndx) {
        JSONArray destArray= new JSONArray();
        Object ele;

        int aLen= srcArray.length();
        for(int i=0;i!=aLen;i++){
            try{
                if(i==targetIdx){
                    destArray.put(srcArray.get(srcIndx));
                }

                if(i==ignoreIdx1 || i==ignoreIdx2||i==ignoreIdx3 || i==srcIndx)continue;

                ele = srcArray.get(i);
                destArray.put(ele);

            } catch (JSONException err){
                err.printStackTrace();
                break;
            }
        }

        return destArray;
    }

    /**
     * Leaves the screen. It stops the background tile writers, builds pending sheets when no
     * download is running (otherwise the last download does it through forceUploadThumb), deletes
     * this profile's cached tiles, removes the grid and finishes with RESULT_OK. Own-gallery
     * results carry page "profile".
     */
    void viewWillDisappear(){
        stopSavingImags=true;
        if(viewOnly.equals("")) {
            if (!leaveNoUpdate) {
                //create thumbs for pending changes once no downloads are running
                if (needsToCreateThumbs != 0) {
                    // Both Facebook downloads and images still being saved hold the rebuild back.
                    if (queuedFacebookDownload.length() == 0 && imgsBusyDownloading.length() == 0) {
                        needsToCreateThumbs = 0;
                        new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createThumbImg", "1");
                    } else {
                        forceUploadThumb = true;
                    }
                }
            } else {
                isCreatingThumb = false;
            }

            // The close and reload broadcasts are no longer needed.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(profileCallbackReload);

            ((AppDelegate) getApplication())
            .deleteDirectory(
                new File(
                    getCacheDir(),
                    "pThumb/"+getSharedPreferences("info",Context.MODE_PRIVATE).getString("i","")
                )
            );
        }else{
            ((AppDelegate) getApplication())
            .deleteDirectory(
                new File(
                    getCacheDir(),
                    "pThumb/"+viewOnly
                )
            );
        }

        // The grid is detached before finishing.
        View gridview= findViewById(R.id.gridview);
        if(gridview != null)((LinearLayout)gridview.getParent()).removeView(gridview);

        Intent intentProfTab=getIntent();
        intentProfTab.putExtra("fragReturn","");
        if(viewOnly.equals(""))intentProfTab.putExtra("page","profile");
        setResult(RESULT_OK,intentProfTab);
        finish();
    }

    /**
     * Download retries still queued are dropped before leaving.
     */
    @Override
    public void onBackPressed(){
        queuedImgLoads.clear();
        viewWillDisappear();
    }

    /**
     * Home leaves the screen, the info icon shows the upload rules (or the reorder hint in the
     * sign-up flow once the hints are done), and Select opens selection mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.i_icon){
            String text="Please be careful with the images you upload. Images must be related to your profile only and may not include any disturbing or inappropriate content. We reserve the right to remove any images without a notice.";
            if(fromAccount != 0 && firstTimePopUpType==0){
                text="Drag and drop the images to change their order based on your preference. You can also remove unwanted images using the select button.";
            }
            displayiPop(text,R.drawable.ialert,3);
            return super.onOptionsItemSelected(item);
        } else if(viewOnly.equals("") && id == R.id.uploadBtn){
            final AppCompatImageView myBtn;

            mActionMode= startActionMode(mActionModeCallback);
            if (mActionMode != null){
                try{
                    mActionMode.setTitle(getSupportActionBar().getTitle());
                }catch(Exception e){}
            }

            // the action mode close button acts as the delete button
            myBtn = (AppCompatImageView) findViewById(R.id.action_mode_close_button);
            // The action mode's close button becomes a delete button that runs deleteSelected,
            // unless a forced removal is pending.
            myBtn.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_delete));
            myBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!forceRemove){
                        deleteSelected();
                    }
                }
            });

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Deletes the names at the selected positions and rebuilds the grid form. Unless forceRemove
     * is set, one image always stays: when only the profile image or nothing would be left, the
     * profile image is kept, with a popup, and only the rest go. With forceRemove the gallery
     * empties and the upload prompt returns. Sheets above the new last section are dropped and
     * their files deleted, sections from the first deleted one up are queued, and files are
     * removed in the background.
     */
    void deleteSelected(){
        int originalSectionAmt=(all_imgs.length()-5)/maxImgsPerThumb,toSection,arrLen,originalFromSection=-100;
        JSONArray newArr=new JSONArray(),deleteImgArr=new JSONArray();

        arrLen=all_imgs.length();
        for(int i=0;i<arrLen;i++){
            // Cells 1, 4 and 5 are fillers or the profile copy, so the list is rebuilt from the
            // other cells and arranged afresh.
            if(i==5 || i==1 || i==4)continue;

            try{
                if(!imageSelected.contains(i+"")) {
                    newArr.put(all_imgs.get(i));
                }else{
                    deleteImgArr.put(all_imgs.getString(i));
                    if(originalFromSection==-100){
                        // The first selected cell sets the lowest section that needs a new sheet.
                        originalFromSection= (i-3)/maxImgsPerThumb;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.e("error","pro sel:"+e);
            }
        }

        if(deleteImgArr.length() < 1)return;

        final AppDelegate del= (appDelCtx == null) ? (AppDelegate) getApplication() : (AppDelegate) appDelCtx.getApplicationContext();

        // While "myP" still lists entries, deletion is refused when removeObjectsInArray(myP,
        // deletions) leaves any entry; otherwise "myP" is cleared and editing allowed.
        if(!all_edit){
            final SharedPreferences prefs= appDelCtx == null ? getSharedPreferences("info",Context.MODE_PRIVATE) : appDelCtx.getSharedPreferences("info",Context.MODE_PRIVATE);

            if(checkIfHasQueueMyP(prefs,del)){
                try{
                    String myP= prefs.getString("myP",null);
                    if(myP != null){
                        JSONArray dImgCompare= new JSONArray(myP);
                        if(dImgCompare.length() > 0 &&  del.removeObjectsInArray(dImgCompare,deleteImgArr).length() > 0){
                            displayiPop("\nPlease wait for all images to download or remove all non-existing images before modifying your gallery.",R.drawable.ralert,0);
                            return;
                        }
                        prefs.edit().remove("myP").apply();
                    }
                }catch(Exception v){
                    v.printStackTrace();
                    Log.e("error","pro conv p:"+v);
                }
            }

            all_edit=true;
        }

        boolean profileImgKept=false,needLoadFromServer=false;
        arrLen=newArr.length();
        try{
            // Two or more names remain. Exactly two are padded with "-2" into the one-image form,
            // so [A,add] becomes [A,-1,add,-2,A,-1].
            if(arrLen > 2 || (arrLen == 2 && !newArr.get(1).equals("-2"))){
                if(arrLen == 2){
                    newArr.put("-2");
                }
                all_imgs=arrangeImgArray(newArr);
            } else {
                JSONArray keptImgs= new JSONArray();

                if(!forceRemove){
                    // the profile image cannot be removed while no other image is left
                    String val=all_imgs.getString(0);
                    keptImgs.put(val);
                    keptImgs.put("add");
                    keptImgs.put("-2");
                    all_imgs= arrangeImgArray(keptImgs);
                    deleteImgArr=((AppDelegate) getApplication()).removeJsonValue(deleteImgArr,val);
                    imageSelected.remove("0");
                    imageSelected.remove("4");
                    profileImgKept=true;
                } else {
                    all_imgs= new JSONArray();
                    needLoadFromServer=true;
                }
            }
        }catch(Exception e){
            Log.e("error","pro - fail convert to JsonArray:"+e);
            e.printStackTrace();
        }

        // A forced removal applies to this call only.
        if(forceRemove){
            forceRemove=false;
        }

        JSONArray deleteThumbArr= new JSONArray();
        arrLen=all_imgs.length();
        // toSection is the last section still in use, -1 for an empty grid. For example, 30
        // entries before and 20 after give 2 and 1, so sheet 2.jpeg is deleted; a first deletion
        // at cell 8 (section 0) then queues sections 0 and 1.
        toSection= (arrLen == 0 ) ? -1 : (arrLen-5)/maxImgsPerThumb;

        // thumb sections that no longer exist
        if(originalSectionAmt > toSection){
            do{
                if(sections2Upload.contains(originalSectionAmt)){
                    sections2Upload.remove(sections2Upload.indexOf(originalSectionAmt));
                    queuedImgThumbsUpload= del.removeJsonValue(queuedImgThumbsUpload,originalSectionAmt+"");
                }

                deleteThumbArr.put(originalSectionAmt+".jpeg");
                originalSectionAmt-=1;
            }while(originalSectionAmt > toSection);
        }

        // thumb sections that changed and must be uploaded again
        if(originalFromSection <= toSection){
            do{
                if(!sections2Upload.contains(originalFromSection)){
                    sections2Upload.add(originalFromSection);
                    if(del.indexOfObj(queuedImgThumbsUpload,originalFromSection+"") == -1){
                        queuedImgThumbsUpload.put(originalFromSection+"");
                    }
                }

                originalFromSection+=1;
            }while(originalFromSection <= toSection);
        }

        boolean refresh=false;
        if(!needLoadFromServer){
            // Saves the order and waits 40 s before rebuilding and uploading.
            createpOrderTimer("0", 0, true);

            if(appDelCtx == null){
                final GridView gridview = (GridView) findViewById(R.id.gridview);
                if(gridview != null){

                    boolean refreshGrid= false;
                    View itemView;

                    // Each selected cell fades out in 100 ms and is reset to full alpha at the
                    // end, after the grid has redrawn the new order.
                    for(String pos:imageSelected){
                        itemView = gridview.findViewById(Integer.parseInt(pos));
                        if(itemView != null) {
                            refresh =true;
                            final View fadingView;
                            fadingView=itemView;

                            fadingView.animate()
                                .setDuration(100)
                                .alpha(0.0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fadingView.setAlpha(1.0f);
                                    }
                                });
                        }

                        refreshGrid = true;
                    }

                    if(refreshGrid){
                        bAdapt.notifyDataSetChanged();
                        gridview.invalidateViews();
                        refresh=true;
                    }
                }
            }
        } else {
            // An emptied gallery restarts numbering at 50, saves both columns and shows the upload
            // prompt.
            nxtImg= 50;
            createpOrderTimer("1", 1, true);
            loadProfileUpload();
        }

        if(imgQueUpdate == null)updateQueuedImgs();
        if(appDelCtx == null && mActionMode != null){
            mActionMode.finish();
        }

        imageSelected.clear();
        // Files, cached tiles and dropped sheets are deleted off the main thread.
        new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"deleteImgs",deleteImgArr.toString(),deleteThumbArr.toString());
        // The kept profile image gets a popup, and the grid redraws if no cell animation already
        // did.
        if(profileImgKept){
            displayiPop("\nYou must upload an image before removing your profile image.",R.drawable.ralert, 0);
            if(!refresh) {
                bAdapt.notifyDataSetChanged();
                ((GridView) findViewById(R.id.gridview)).invalidateViews();
            }
        }
    }

    /**
     * Returns the highest position holding imgName, or -1; for the profile image that is its copy
     * at 4.
     */
    int getImageLocation(String imgName) {
        int position =-1;

        for (int i=all_imgs.length()-1; i!=-1; i--) {
            try {
                if (!all_imgs.get(i).equals(imgName)) {
                    continue;
                }
            } catch (Exception e) {
                break;
            }

            position = i;
            break;
        }

        return position;

    }

    /**
     * Views of one grid cell, stored as the cell's tag; uploadImg reaches the percent label and
     * load overlay through it.
     */
    class ViewHolder {
        TextView imgNumber;
        RecyclingImageView overlay;
        RecyclingImageView pic;
        RecyclingImageView playBtn;
        TextView percent;
        RelativeLayout loadOverlay;
        int original;
        String extendedUrl;
        ProgressBar spin;
        TextView uploading;
    }

    /**
     * Watches one S3 transfer. On completion a sheet leaves queuedImgThumbsUpload, and the last
     * one triggers the order upload. A video's .mp4 is followed by its still .jpeg. An original
     * leaves queuedImgsUpload, may start the waiting sheet upload, and has its overlay hidden 400
     * ms later. The queues are then saved. An exception while handling completion re-attaches the
     * listener, up to maxTries more times.
     */
    private void uploadImg(final TransferObserver transferObserver, final boolean isVideo, final String imgName, final int maxTries) {

        final String path = transferObserver.getAbsoluteFilePath();
        final boolean isThumb = path.contains("pThumb");
        final String prevOrder = all_imgs.toString();
        // The cell is found before the transfer starts. Sheets and jobs without views have none,
        // and the cell may be found again by name later.
        int pos =isThumb == true || appDelCtx != null ? -1 :getImageLocation(imgName);
        GridView gridView =null;
        try {
            gridView = (GridView) findViewById(R.id.gridview);
        } catch (Exception e){
            pos = -1;
        }
        TextView percentLocal = null;
        if(gridView != null) {
            View child = gridView.findViewById(pos);
            if(child != null) {
                ViewHolder holder = (ViewHolder) child.getTag();
                percentLocal = holder.percent;
            } else
                pos = -1;
        } else
            pos = -1;
        final TextView percent = percentLocal;
        final int position = pos;
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    try {
                        if (isThumb) {
                            AppDelegate del = appDelCtx == null ? (AppDelegate) (getApplication()) : (AppDelegate) (appDelCtx.getApplicationContext());
                            // A sheet's name is "<section>.jpeg", so the section string is removed
                            // from the queue.
                            queuedImgThumbsUpload = del.removeJsonValue(queuedImgThumbsUpload, imgName.substring(0, imgName.indexOf(".jpeg")));
                            if (queuedImgThumbsUpload.length() == 0)
                                callPorderUpload();
                        } else if (isVideo) {
                            AppDelegate del;
                            Context ctx;
                            if (appDelCtx != null) {
                                del = (AppDelegate) (appDelCtx.getApplicationContext());
                                ctx = appDelCtx;
                            } else {
                                del = (AppDelegate) (getApplication());
                                ctx = Profile.this;
                            }
                            TransferUtility transferUtility = new TransferUtility(del.amazon, ctx);
                            // After the .mp4, the still image under the same .jpeg name is
                            // uploaded to pImg from the "p" folder, with three retries.
                            TransferObserver transferObserver = transferUtility.upload("trydate", "pImg/" + ctx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("aws_id", "") + "/" + imgName, new File(ctx.getDir("p", Context.MODE_PRIVATE), imgName));
                            uploadImg(transferObserver, false, imgName, 3);
                        } else {

                            // Once the last original is done, sheets flagged by
                            // needsToUploadThumbs are uploaded.
                            queuedImgsUpload.remove(imgName);
                            if (needsToUploadThumbs && queuedImgsUpload.length() == 0)
                                uploadThumbImgs(null);
                            if (appDelCtx == null) {
                                if (percent != null)
                                    percent.setText("100%");
                                Handler complete = new Handler();
                                complete.postDelayed(new Runnable() {
                                    public void run() {
                                        GridView gridView = (GridView) findViewById(R.id.gridview);
                                        if (gridView != null) {
                                            // If the grid changed during the upload, the cell is
                                            // looked up again by name.
                                            int myPos = !prevOrder.equals(all_imgs.toString()) ? getImageLocation(imgName) : position;
                                            if (myPos != -1) {
                                                View child = gridView.findViewById(myPos);
                                                if (child != null) {
                                                    ViewHolder holder = (ViewHolder) child.getTag();
                                                    RelativeLayout loading = holder.loadOverlay;
                                                    if (loading != null) {
                                                        loading.setVisibility(View.INVISIBLE);
                                                        loading.setAlpha(0);
                                                        // The profile image has two cells, so the overlay of
                                                        // cell 0 is hidden too.
                                                        if (myPos == 4) {
                                                            View placeHolder = findViewById(R.id.gridview).findViewById(0);
                                                            if (placeHolder != null) {
                                                                ViewHolder cachedView = (ViewHolder) placeHolder.getTag();
                                                                loading = cachedView.loadOverlay;
                                                                if (loading != null) {
                                                                    loading.setVisibility(View.INVISIBLE);
                                                                    loading.setAlpha(0);
                                                                }
                                                                GridView grid = (GridView) findViewById(R.id.gridview);
                                                                grid.invalidateViews();
                                                            } else
                                                                ((GridView) findViewById(R.id.gridview)).invalidateViews();
                                                        }
                                                    } else
                                                        ((GridView) findViewById(R.id.gridview)).invalidateViews();
                                                }
                                            } else
                                                ((GridView) findViewById(R.id.gridview)).invalidateViews();
                                        }
                                    }
                                }, 400);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (maxTries > 0) {
                            uploadImg(transferObserver, isVideo, imgName, maxTries - 1);
                            Log.e("error", "pro aw err:" + e);
                        }
                    }
                    // Each completion schedules one combined queue write.
                    imgQueTimer();
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // Progress is shown for originals on the screen. A video's still image (vv.jpeg)
                // shows progress only through its .mp4 transfer.
                if ((isVideo || !imgName.contains("vv.jpeg")) && (appDelCtx == null && !isThumb && transferObserver.getState() != TransferState.COMPLETED) && percent != null) {
                    double percentage = (double) current / (double) total * 100;
                    String myPercentage = (int) percentage + "%";
                    percent.setText(myPercentage);

                }
            }
            @Override
            public void onError(int id, Exception ex) {
                Log.e("error", "pro error aw:" + ex);
            }
        });
    }

    /**
     * Writes the queues 400 ms after the latest call, so a burst of changes gives one database
     * write; imgQueUpdate is non-null while a write waits.
     */
    private void imgQueTimer() {
        if (imgQueUpdate != null)
            imgQueUpdate.removeCallbacksAndMessages(null);
        imgQueUpdate = new Handler();
        imgQueUpdate.postDelayed(new Runnable() {
            public void run() {
                imgQueUpdate = null;
                updateQueuedImgs();
            }
        }, 400);
    }

    /**
     * Stores the three queues in tbl_info. Once sections are saved in qAll_imgThumb, the "qUpSec"
     * copy written by saveImgs is dropped.
     */
    private void updateQueuedImgs() {
        ContentValues cv = new ContentValues();
        JSONArray allkeys = new JSONArray();
        Iterator<String> keys = queuedImgsUpload.keys();
        while (keys.hasNext())
            allkeys.put(keys.next());
        cv.put("qAll_img", allkeys.toString());
        cv.put("qAll_imgThumb", queuedImgThumbsUpload.toString());
        cv.put("qFbDown", queuedFacebookDownload.toString());
        int num = new DBManager().update("tbl_info", cv, null);
        if (num == -1)
            Log.e("error", "pro fail up q_img");
        else if (queuedImgThumbsUpload.length() != 0) {
            SharedPreferences prefs = appDelCtx == null ? getSharedPreferences("info", Context.MODE_PRIVATE) : appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE);
            prefs.edit().remove("qUpSec").apply();
        }
    }

    /**
     * Adds names to the verify list in tbl_info.pVerify, or removes them when add is false,
     * starting from index 1 of getPVerifyAndlUpdate's result. An empty stored list is simply
     * replaced by the added names.
     */
    void updateImgsVerify(JSONArray addedImgsVerify, boolean add) {
        AppDelegate del = appDelCtx != null ? (AppDelegate) (appDelCtx.getApplicationContext()) : (AppDelegate) (getApplication());
        JSONArray pVerify;
        try {
            pVerify = del.getPVerifyAndlUpdate().getJSONArray(1);
        } catch (Exception e) {
            pVerify = new JSONArray();
            Log.e("error", "pro other (3) :" + e);
            e.printStackTrace();
        }

        if (add) {
            if (pVerify.length() > 0) {
                if (addedImgsVerify.length() > 0) {
                    try {
                        pVerify = new JSONArray(del.concatJson(pVerify.toString(), addedImgsVerify.toString()));
                    } catch (org.json.JSONException e) {
                        Log.e("error", "pro unable:" + e);
                        e.printStackTrace();
                    }
                }
            } else
                pVerify = addedImgsVerify;
        } else
            pVerify = del.removeObjectsInArray(pVerify, addedImgsVerify);
        ContentValues cv = new ContentValues();
        cv.put("pVerify", pVerify.toString());
        new DBManager().update("tbl_info", cv, "");
    }

    // Cuts the stored thumbnail sheets into one cached file per image.
    private void createTempFileThumbs(ArrayList<String> givenNames) {
        // Walks the real images in order, skipping fillers and cell 4, and stops at "add". The
        // 1st, 11th, 21st image and so on loads the next sheet, section count / 10, and a missing
        // sheet ends the work. Each tile is 300 px high and 300 x ratio wide, at most 600, five
        // per row with 3 px gaps. Tiles outside the sheet or under 2 px wide are not saved. An
        // empty givenNames saves every tile; otherwise only the listed names are saved.
        int size = all_imgs.length();
        if (size == 0)
            return;
        String userid;
        File tempPath;
        File thumbLocation;
        if (appDelCtx == null) {
            userid = getSharedPreferences("info", Context.MODE_PRIVATE).getString("i", "");
            tempPath = new File(getCacheDir(), "pThumb");
            thumbLocation = getDir("pThumb", Context.MODE_PRIVATE);
        } else {
            userid = appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("i", "");
            tempPath = new File(appDelCtx.getCacheDir(), "pThumb");
            thumbLocation = appDelCtx.getDir("pThumb", Context.MODE_PRIVATE);
        }
        if (!tempPath.isDirectory())
            tempPath.mkdir();
        tempPath = new File(tempPath, userid);
        if (!tempPath.isDirectory())
            tempPath.mkdir();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap nimg = null;
        double w = 0;
        int h = 0;
        int imgCount = 0;
        boolean saveAll = givenNames.size() == 0;
        AppDelegate del = appDelCtx != null ? (AppDelegate) (appDelCtx.getApplicationContext()) : (AppDelegate) (getApplication());
        for (int i = 0; i < size; i++) {
            try {
                String imgN = all_imgs.getString(i);
                if (imgN.equals("-1") || imgN.equals("-2") || i == 4)
                    continue;
                if (imgN.equals("add")) {
                    return;
                }
                imgCount++;
                if ((imgCount - 1) % maxImgsPerThumb == 0) {
                    int secNum = imgCount / maxImgsPerThumb;
                    nimg = BitmapFactory.decodeFile(thumbLocation + "/" + secNum + ".jpeg", options);
                    if (nimg == null) {
                        return;
                    }
                    h = 0;
                    w = 0;
                }
                int location = imgN.indexOf("_");
                if (location == -1)
                    location = imgN.indexOf("|");
                // The ratio is read from the text after the split character up to "vv.jpeg" or
                // ".jpeg", which includes the "0000" and devId written after the ratio's digits;
                // with a numeric devId, "0.75" + "0000" + "12" reads as 0.75000012. Any parse
                // failure keeps 1.
                double whRatio = 1;
                if (location != -1) {
                    try {
                        int videoLoc = imgN.indexOf("vv.jpeg");
                        if (videoLoc != -1)
                            whRatio = Double.parseDouble(imgN.substring(location + 1, videoLoc));
                        else
                            whRatio = Double.parseDouble(imgN.substring(location + 1, imgN.indexOf(".jpeg")));
                    } catch (Exception e) {
                        // keep the default ratio
                    }
                }
                int thumbimgHeight = 300;
                // For example, ratios 1, 0.75 and 2 give tiles 300, 225 and 600 px wide at x = 0,
                // 303 and 531.
                double currW = Math.min(thumbimgHeight * whRatio, 600);
                boolean doNotAddToCache = false;
                if (!(saveAll || givenNames.contains(imgN)))
                    doNotAddToCache = true;
                Bitmap resizeImg = null;
                if (nimg == null)
                    doNotAddToCache = true;
                else {
                    if ((w + currW) > nimg.getWidth())
                        doNotAddToCache = true;
                    else if (h + thumbimgHeight > nimg.getHeight())
                        doNotAddToCache = true;
                    else if (currW < 2) {
                        doNotAddToCache = true;
                    }
                }
                if (!doNotAddToCache)
                    resizeImg = Bitmap.createBitmap(nimg, (int) w, h, (int) currW, thumbimgHeight);
                int maxInR = 5;
                if (imgCount % maxInR == 0) {
                    h += thumbimgHeight;
                    w = 0.0;
                } else
                    w += 3 + currW;
                if (!doNotAddToCache) {
                    // Leaving the screen stops tile writing mid-sheet.
                    if(stopSavingImags)
                        return;
                    File file = new File(tempPath, imgN);
                    FileOutputStream fosThumb = new FileOutputStream(file);
                    resizeImg.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(resizeImg, 70000, 90), fosThumb);
                    resizeImg.recycle();
                    fosThumb.close();
                }
            } catch (JSONException e) {
                Log.e("error", "pro bug:" + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("error", "pro initialized: " + e);
                e.printStackTrace();
            }

        }

    }

    /**
     * Rebuilds the sheet for every queued section. Each image is decoded from "p" (a no_image tile
     * when missing), scaled to 300 px high, cropped to 600 px wide, and drawn five per row with 3
     * px gaps; the canvas is trimmed and saved as <section>.jpeg. One "createThumb" request is
     * then taken off. With "0" (the screen) the sheets upload now or after the originals;
     * otherwise uploadOrder continues when sections are queued. Any exception ends the call early.
     */
    private void createThumbImg(String isLeavingPage){
        int size=all_imgs.length();
        if (size==0){
            return;
        }
        isCreatingThumb=true;
        int saveFromId = 0;

        // When nonzero, images numbered from this value up are listed as newly saved.
        if (nxtimgVal!=0){
            saveFromId=nxtimgVal;
        }

        File pathThumb, path;
        SharedPreferences prefs;

        AppDelegate del;

        int screenH;
        if (appDelCtx==null) {
            path = this.getDir("p", Context.MODE_PRIVATE);
            pathThumb = this.getDir("pThumb", Context.MODE_PRIVATE);
            del = ((AppDelegate) getApplication());
            screenH = getResources().getConfiguration().screenHeightDp;

        } else{
            path = appDelCtx.getDir("p", Context.MODE_PRIVATE);
            pathThumb = appDelCtx.getDir("pThumb", Context.MODE_PRIVATE);
            del = ((AppDelegate) appDelCtx.getApplicationContext());
            screenH = appDelCtx.getResources().getConfiguration().screenHeightDp;

        }

        // Sections marked for this rebuild are consumed here.
        sections2Upload.clear();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;

        ArrayList<String> tempThumbsToSave = new ArrayList<>();

        int imax = queuedImgThumbsUpload.length();
        for (int s = 0; s<imax; s++) {
            int section;
            try {
                section = queuedImgThumbsUpload.getInt(s);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // The fixed 3016x600 working canvas (five 600 px tiles, their 3 px gaps and the
            // one extra column of the trim) is trimmed to the drawn area after the loop.
            Bitmap comboImage = Bitmap.createBitmap(3016, 600, Bitmap.Config.RGB_565);
            Canvas comboImageCanvas = new Canvas(comboImage);
            int nextRow = 0, imgAmtUploaded=0;
            float maxWidth4Thumb =0, w = 0, h = 0;

            // Section 0 starts at cell 0, and section n starts at cell 10n + 3 and reads up to
            // cell 10n + 12. For example, section 1 reads cells 13 to 22, the images numbered 10
            // to 19.
            int startNumber = section*maxImgsPerThumb;
            int startIdx;
            if (startNumber == 0) {
                startIdx = 0;
            } else {
                startIdx = startNumber + 3;
            }
            int endNum = Math.min(startNumber + maxImgsPerThumb+2, size-1); //+2 because the prev button is in the first spot, +1 because the next button is in the last spot

            try {
                /* WRITE THE IMAGE TO A FILE */
                File file = new File(pathThumb, section+".jpeg");
                FileOutputStream fosThumb = new FileOutputStream(file);

                int i = startIdx;
                // the first index is always read, even when it is past endNum
                do {
                    String imgN = all_imgs.getString(i);
                    // Fillers and the profile copy at cell 4 are skipped, and "add" ends the
                    // section.
                    if (!imgN.equals("-1") && !imgN.equals("-2") && i != 4) { //skip the prev button
                        if (imgN.equals("add")) {
                            //*** THIS IS THE LAST ONE IN THE ARRAY ***

                            break;
                        }
                        /* ADD TO THE PROFILE TOP IMAGE */
                        options.inJustDecodeBounds = true; //just gets the img size

                        // The first decode reads only the size, so the sample factor can suit the
                        // screen height before the real decode.
                        BitmapFactory.decodeFile(path+"/"+imgN, options);
                        options.inSampleSize = del.calculateInSampleSize(options, screenH);
                        options.inJustDecodeBounds = false; //gets the bitmap
                        Bitmap myImg = BitmapFactory.decodeFile(path+"/"+imgN, options);
                        // A missing file is replaced by no_image at the ratio taken from its name,
                        // so the sheet layout stays the same.
                        if (myImg==null){
                            //create w/h ratio and find the correct default image to show
                            int location = imgN.indexOf("_");
                            if (location == -1) {
                                location = imgN.indexOf("|");
                            }
                            double defaultH=300;
                            double WH_ratio=Double.parseDouble(imgN.substring(location + 1, imgN.indexOf(".jpeg")));
                            double defaultW=defaultH*WH_ratio;

                            myImg = del.bmsize(BitmapFactory.decodeResource(appDelCtx==null ? getResources() : appDelCtx.getResources(),R.drawable.no_image), (int)defaultW, (int)defaultH);
                        }
                        // The width at a height of 300 px; for example, a 1200x800 image gives
                        // 450.
                        double currW=(double)(myImg.getWidth()*300)/myImg.getHeight();
                        double currH=300.0;

                        /* CROP IMAGES THAT ARE TOO WIDE */
                        if (currW>600.0){
                            // Anything wider than 600 px at that height keeps only its left part,
                            // twice its height wide.
                            int imgH = myImg.getHeight();
                            myImg=Bitmap.createBitmap(myImg, 0, 0, (int)(imgH*600/300.0F), imgH);
                            currW=600;
                        }

                        comboImageCanvas.drawBitmap(del.bmsize(myImg, (int) currW, (int) currH), w, h, null);

                        /* FIGURE OUT IF ITS ON THE MAIN SCREEN OR NOT */
                        int location = imgN.indexOf("_");
                        if (location == -1) {
                            location = imgN.indexOf("|");
                        }
                        // Images numbered from saveFromId up are collected in tempThumbsToSave.
                        if (saveFromId!=0 && Integer.parseInt(imgN.substring(0, location))>=saveFromId){
                            tempThumbsToSave.add(imgN);
                        }
                        /* SET THE NEXT LOCATION FOR THE INDIVIDUAL IMAGES */
                        w=(float)(w+(currW+3.0));

                        nextRow++;
                        //***THE END CONDITION
                        if (nextRow==5){
                            imgAmtUploaded+=nextRow;
                            nextRow=0;
                            h+=300;  // section height
                            if (w>maxWidth4Thumb) {
                                maxWidth4Thumb=w;
                            }
                            w=0;
                        }

                        myImg.recycle();
                    }
                    i++;
                } while (i<=endNum);
                // A partly filled last row still adds 300 px of height.
                if (nextRow!=0) {
                    imgAmtUploaded+=nextRow;
                    h+=300;  // section height
                }
                if (w>maxWidth4Thumb) {
                    maxWidth4Thumb=w;
                }
                // The canvas is trimmed to the widest row plus 1 px and the used height; for
                // example, ten 600 px tiles give 3016x600.
                comboImage=Bitmap.createBitmap(comboImage, 0, 0, (int)maxWidth4Thumb+1, (int)h);  // trim to the used area

                // The target passed to compressImgSize is 25000 per drawn image, so 250000 for a
                // full sheet of ten.
                double maxSize = imgAmtUploaded*25000;
                comboImage.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(comboImage, maxSize, 90), fosThumb);
                comboImage.recycle();
                fosThumb.flush();
                fosThumb.close();

            } catch (JSONException e) {
                Log.e("error","pro e(10):"+e);
                e.printStackTrace();
                return;
            } catch (FileNotFoundException e) {
                Log.e("error","pro e(11):"+e);
                e.printStackTrace();
                return;
            } catch (Exception e) {
                Log.e("error","pro e(12):"+e);
                e.printStackTrace();
                return;
            }
        }

        if (appDelCtx == null) {
            prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
        } else {
            prefs = appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE);
        }

        // The last request removes "createThumb"; otherwise the count drops by one.
        int val = prefs.getInt("createThumb", 0);
        if (val <= 1) {
            prefs.edit().remove("createThumb").apply();
        } else {
            prefs.edit().putInt("createThumb", val - 1).apply();
        }

        isCreatingThumb=false;
        // "0" is the screen's own rebuild; any other value continues the chain through
        // uploadOrder.
        if (isLeavingPage.equals("0")) {
            if (queuedImgsUpload.length()==0){
                uploadThumbImgs(null);
            } else {
                needsToUploadThumbs = true;
            }
        } else {
            if (queuedImgThumbsUpload.length() != 0) {
                if (pOrderTimer != null) {
                    pOrderTimer.removeCallbacksAndMessages(null);
                }
                uploadOrder();
            }
        }
    }

    /**
     * Uploads the sheet file of every queued section from "pThumb" under a new time-stamped key;
     * uploadImg removes each section when its transfer completes. appDelCtx, when set, overrides
     * ctx.
     */
    public void uploadThumbImgs(Context ctx){
        if (needsToUploadThumbs){
            needsToUploadThumbs=false;
        }

        if (appDelCtx!=null){
            ctx=appDelCtx;
        }

        AppDelegate del;
        if (ctx==null){
            ctx=this;
            del=(AppDelegate) getApplication();
        } else {
            del=((AppDelegate) ctx.getApplicationContext());
        }

        SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
        String aws_id=prefs.getString("aws_id","");
        String devId = prefs.getString("devId","");

        File pathThumb = ctx.getDir("pThumb", Context.MODE_PRIVATE);

        int size=queuedImgThumbsUpload.length();
        for (int f = 0; f<size; f++) {
            try {

                String thumbName = queuedImgThumbsUpload.get(f) + ".jpeg";
                File file = new File(pathThumb, thumbName);

                // Time in tenths of a second, cut to int and made non-negative, so each upload
                // gets a new key.
                int currentTime = Math.abs((int) (System.currentTimeMillis() / 100));

                TransferUtility transferUtility = new TransferUtility(del.amazon, ctx);

                // The key is pThumb/<aws_id>/<section><split><devId>-<time>.jpeg. The split
                // defaults to "|".
                TransferObserver transfer = transferUtility.upload(
                        "trydate",
                        "pThumb/" + aws_id + "/" + queuedImgThumbsUpload.get(f) + prefs.getString("aws_split","|") + devId + "-" + currentTime + ".jpeg",
                        file);

                // A sheet upload gets three retries, like the originals.
                uploadImg(transfer, false, thumbName, 3);

            } catch (Exception e) {
                Log.e("error","pro to String e:"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes uploads without the screen. Facebook-queued names are downloaded first and skipped
     * here. Originals still present in "p" are uploaded, and names whose file is gone are dropped
     * from queuedImgsUpload, after which the queues are saved. needsToUploadThumbs is then set, so
     * the last completed original uploads the sheets.
     */
    public void reuploadOriginalImgs(Context ctx){
        if (ctx==null){
            ctx=this;
        }
        AppDelegate del;
        if (appDelCtx != null) {
            del=((AppDelegate) appDelCtx.getApplicationContext());
        } else {
            del = ((AppDelegate) getApplication());
        }

        File p = ctx.getDir("p", Context.MODE_PRIVATE);

        String aws_id=ctx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("aws_id","");

        JSONArray removeFromQue=null;
        JSONObject leftQueuedUploads;
        try {
            // A copy is walked, so removing Facebook names does not change queuedImgsUpload
            // itself.
            leftQueuedUploads = new JSONObject(queuedImgsUpload.toString());
            if (queuedFacebookDownload.length()!=0) {
                Iterator<String> keys = queuedFacebookDownload.keys();
                while (keys.hasNext()) {
                    String imgNameJPEG = keys.next();
                    leftQueuedUploads.remove(imgNameJPEG);
                    try {
                        downloadFromFb(queuedFacebookDownload.getJSONArray(imgNameJPEG), del, ctx, aws_id, imgNameJPEG, new File(p, imgNameJPEG));
                    } catch (Exception e) {
                        Log.e("error","pro json que:"+e);
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("error","pro fb e:"+e);
            e.printStackTrace();

            leftQueuedUploads=queuedImgsUpload;
        }

        Iterator<String> keys=leftQueuedUploads.keys();
        while (keys.hasNext()){
            String curImgN, curName=keys.next();
            curImgN=curName;

            File pathToImg = new File(p, curImgN);

            // Only files that still exist are uploaded; the rest are gathered for removal.
            if (pathToImg.exists()) {
                createAWSUpload(del.amazon, ctx, aws_id, curImgN, pathToImg);
            } else {
                if (removeFromQue==null){
                    removeFromQue=new JSONArray();
                }
                removeFromQue.put(curImgN);
            }
        }

        if (removeFromQue!=null){
            int sizeI=removeFromQue.length();
            for (int i=0; i<sizeI; i++){
                try {
                    queuedImgsUpload.remove(removeFromQue.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgQueTimer();
                }
            });
        }

        needsToUploadThumbs=true;
    }

    /**
     * Cuts another user's downloaded sheet for one section into tiles and shows them. Positions
     * follow the sheet layout: width 300 x ratio from the name, at most 600, five per row with 3
     * px gaps, 300 px rows. Cell ids start at 10 x section (plus 3 after section 0) and skip 1, 4
     * and 5. Each tile is cached in getTempPath and set on the UI thread, and cell 0 also fills
     * cell 4.
     */
    void displayThumbs(final Bitmap nimg, JSONArray thumbsA, int section){

        final File tempPath = getTempPath();

        final AppDelegate del = (AppDelegate) getApplication();

        Bitmap myImg, myThumb, blankImg=null;

        double w = 0, h = 0;
        int thumbTag=0, maxW = 0;
        if (nimg!=null) {
            maxW = nimg.getWidth();
        } else { //just image defaults
            blankImg = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
        }
        // For example, section 1 starts at cell 13, and section 0 at cell 0.
        int mystart = section*10;
        if (section!=0) {
            mystart+=3;
        }

        int sizeI=thumbsA.length();
        for (int i = 0; i<sizeI; i++) {
            try {
                final String imgN = thumbsA.getString(i);

                int allowLoad=1;
                if (nimg!=null) {

                    int location = imgN.indexOf("_");
                    if (location==-1){
                        location=imgN.indexOf("|");
                    }
                    double WH_ratio=0;
                    double currW, currH=300;
                    if (location==-1){
                        currW=0;
                    } else {
                        // "vv.jpeg" is read as ".jpeg" so a video's ratio parses too.
                        WH_ratio = Double.parseDouble(imgN.substring(location + 1, imgN.replace("vv.jpeg", ".jpeg").indexOf(".jpeg")));
                        currW = WH_ratio * currH;
                        if (currW>600.0){
                            currW=600.0;
                        }
                    }

                    // The first tile of section 0 is the profile image, which is not replaced once
                    // the full image is shown.
                    if (i==0 && section==0 && originalImgLoaded){
                        allowLoad=-1;
                    } else if ((int) w + (int) currW > nimg.getWidth()) {
                       if (((int)w)<(nimg.getWidth())){
                           currW=nimg.getWidth()-w;
                       } else {
                           allowLoad=0;
                       }
                    } else if (h + 300 > nimg.getHeight()) {
                        allowLoad=0;
                    }

                    if (allowLoad==1) {
                        try {
                            // If cutting fails, including out-of-memory, the cell shows no_image
                            // instead.
                            myImg = Bitmap.createBitmap(nimg, (int) w, (int) h, Math.min(maxW - (int) w, (int) currW), (int) currH);
                        } catch (OutOfMemoryError | Exception e) {
                            myImg = null;
                        }
                        if (myImg != null) {
                            myThumb = myImg;
                        } else {
                            if (blankImg==null) {
                                blankImg = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                            }
                            myThumb = blankImg;
                        }
                    } else {
                        if (allowLoad==0 && blankImg==null) {
                            blankImg = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                        }
                        myThumb = blankImg;
                    }

                    // Every fifth tile starts a new 300 px row.
                    thumbTag++;
                    if (thumbTag % 5 == 0) {
                        h += 300;
                        w = 0;
                    } else {
                        w = w + (currW + 3);
                    }
                } else {
                    /* DIDNT FIND THE IMAGE */
                    i++;
                    myThumb = blankImg;
                }

                // Only tiles that were cut are cached and shown, and nothing more happens after
                // the screen is left.
                if (allowLoad==1) {
                    if (stopSavingImags) {
                        return;
                    }
                    View iv;
                    try {
                        iv = findViewById(mystart);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e("error","find null:"+mystart);
                        e.printStackTrace();
                        continue;
                    }

                    // The cell id is kept because mystart moves on before the UI thread runs.
                    int endedStart=mystart;

                    if (!stopSavingImags && nimg!=null) {
                        try {
                            // cache the thumb in the temp folder
                            FileOutputStream fos = new FileOutputStream(tempPath +"/"+imgN);
                            // The cached tile is what ImageAdapter loads for this name.
                            myThumb.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(myThumb, 70000.0, 90), fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception | OutOfMemoryError e) {
                            Log.e("error","pro file e:"+e);
                            e.printStackTrace();
                        }
                    }

                    final Bitmap tileBmp=myThumb;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!stopSavingImags) {
                                if (iv != null) {
                                    ((RecyclingImageView) iv.findViewById(R.id.picture)).setImageBitmap(tileBmp);
                                } else { //view was not found before, look it up again
                                    View retryView = findViewById(endedStart);
                                    if (retryView!=null) {
                                        ((RecyclingImageView) retryView.findViewById(R.id.picture)).setImageBitmap(tileBmp);
                                    }
                                }
                                // Cell 0's tile also fills cell 4, the other half of the profile
                                // tile.
                                if (endedStart==0){
                                    View fourthView = findViewById(4);
                                    if (fourthView!=null) {
                                        ((RecyclingImageView) fourthView.findViewById(R.id.picture)).setImageBitmap(tileBmp);
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception | OutOfMemoryError e){
                Log.e("error","pro display:"+e);
                e.printStackTrace();
            }
            // Cell ids skip 1 as well as 4 and 5, giving 0, 2, 3, 6, 7 and so on.
            mystart++;
            if (mystart==1){
                mystart++;
            } else if (mystart==4) {
                mystart++;
                mystart++;
            }
        }
    }

    /**
     * Uploads one original to pImg/<aws_id>/<name>. A name with "vv.jpeg" instead uploads
     * pvideo.mp4 from the files folder to pVideo/ under the .mp4 name, and uploadImg then uploads
     * the still image.
     */
    void createAWSUpload(AmazonS3Client amazon, Context myCtx, String aws_id, String imgName, File file){
        String originalImgName=imgName;
        boolean isVideo=false;

        try {
            if (imgName.contains("vv.jpeg")) {
                isVideo = true;
                imgName = imgName.replace(".jpeg",".mp4");
                file=new File(myCtx.getFilesDir(),"pvideo.mp4");
            }
        } catch (Exception ex){
            Log.e("debug","cant decode the file:"+ex);
        }

        TransferUtility transferUtility = new TransferUtility(amazon, myCtx);
        TransferObserver transferObserver = transferUtility.upload(
                "trydate",
                (!isVideo ? "pImg/" : "pVideo/")+aws_id+"/"+imgName,
                file);

        uploadImg(transferObserver, isVideo, originalImgName, 3);
    }

    /**
     * Fetches a Facebook image in two steps: the URL at index 0 is saved first, then the URL at
     * index 2 replaces it. A second image whose width plus height is under 600 is dropped as too
     * small. When the last queued download finishes, pending sheets are built if appDelCtx or
     * forceUploadThumb allows, and the grid refreshes. Every failure goes through
     * failureFbDownloadCount.
     */
    void downloadFromFb(final JSONArray imgInfo, final AppDelegate del, final Context myCtx, final String aws_id, final String imgName, final File file){

        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_loader)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565);
        try {
            ImageLoader.getInstance().loadImage(imgInfo.getString(0), options.build(), new SimpleImageLoadingListener(){

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    saveImgWithCompress(loadedImage, file, del);
                    try {
                        ImageLoader.getInstance().loadImage(imgInfo.getString(2), options.build(), new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage!=null){
                                    // For example, a 400x150 picture (550) counts as too small and
                                    // is removed with the low-quality popup.
                                    if (loadedImage.getWidth()+loadedImage.getHeight()<600){
                                        failureFbDownloadCount(imgInfo, imgName, del, 1);
                                    } else {
                                        queuedFacebookDownload.remove(imgName);
                                        saveImgWithCompress(loadedImage, file, del);
                                        if (queuedFacebookDownload.length()==0){
                                            if (needsToCreateThumbs!=0 && (appDelCtx!=null || forceUploadThumb)) {
                                                //create the thumbs right away
                                                needsToCreateThumbs=0;
                                                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"createThumbImg", "1");
                                            }
                                            if (appDelCtx==null && bAdapt!=null){
                                                //force refresh grid photos
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        bAdapt.notifyDataSetChanged();
                                                        ((GridView) findViewById(R.id.gridview)).invalidateViews();
                                                    }
                                                });
                                            }
                                        }
                                        // The stored file is then uploaded like any original, and
                                        // the queues are saved.
                                        createAWSUpload(del.amazon, myCtx, aws_id, imgName, file);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgQueTimer();
                                            }
                                        });
                                    }
                                } else { //no image loaded
                                    failureFbDownloadCount(imgInfo, imgName, del, 0);
                                }
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                failureFbDownloadCount(imgInfo, imgName, del, 0);
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("error","pro - fb download failed to convert json(2):"+ e);
                        e.printStackTrace();
                        failureFbDownloadCount(imgInfo, imgName, del, 0);

                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    failureFbDownloadCount(imgInfo, imgName, del, 0);
                }
            });
        } catch (JSONException e) {
            failureFbDownloadCount(imgInfo, imgName, del, 0);
            Log.e("error","pro - fb download failed to convert json(1):"+e);
            e.printStackTrace();
        }
    }

  /**
   * Counts a failed Facebook download at index 3 of its info and keeps it queued while the count
   * is at most MAX_FB_FAILURE_TIMES. With 0, a first failure stores 1 when index 3 was absent, and
   * the next failure removes the image. forceDelete 1 (too small) removes it at once, and removal
   * also deletes it from the grid.
   */
  void failureFbDownloadCount(JSONArray imgInfo,String imgName,AppDelegate del, final int forceDelete){
    boolean removeAll=false;
    if(forceDelete==0){ //0=fb img
      if(imgInfo.length()>3){
        try{
          int currFailureAmt=imgInfo.getInt(3);
          if(currFailureAmt<=MAX_FB_FAILURE_TIMES) {
            imgInfo.put(3,currFailureAmt+1);
            queuedFacebookDownload.put(imgName, imgInfo);
          }else{removeAll=true;}
        }catch(JSONException err){err.printStackTrace();removeAll=true;}
      }else{
        try{imgInfo.put(3,1);queuedFacebookDownload.put(imgName,imgInfo);
        }catch(Exception err){err.printStackTrace();removeAll=true;}
      }
    }else{removeAll=true;}
    if(removeAll==true){
      queuedFacebookDownload.remove(imgName);
      removeImgWithNameFromOrder(imgName,del,forceDelete); //remove the displayed image
    }
    runOnUiThread(new Runnable() {@Override public void run() {imgQueTimer();}});//update the images queue
  }

    /**
     * Marks a failed image's cell for deletion. Two seconds after the last such call, or at once
     * for unreadable images (forceDelete 2), all marked cells are deleted together. A failed
     * profile image selects both 0 and 4 and sets forceRemove, so the gallery may end up empty.
     * Too-small images (forceDelete 1) also show a popup after 4 seconds.
     */
    void removeImgWithNameFromOrder(String imgName,AppDelegate del,final int forceDelete){ //to handle error images
      int idxToRemove=del.indexOfObj(all_imgs,imgName);
      if(idxToRemove!=-1){
        if(tempImgsSelected==null){tempImgsSelected=new ArrayList<>();}
        if(idxToRemove==0){tempImgsSelected.add("4");forceRemove=true;}else if(idxToRemove==4){tempImgsSelected.add("0");forceRemove=true;}
        tempImgsSelected.add(""+idxToRemove);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if(deleteFbTimer!=null){deleteFbTimer.removeCallbacksAndMessages(null);}
            deleteFbTimer=new Handler();deleteFbTimer.postDelayed(new Runnable() {@Override public void run() {
                if(deleteFbTimer!=null){deleteFbTimer.removeCallbacksAndMessages(null);}deleteFbTimer=null;
                if(tempImgsSelected!=null){imageSelected=new ArrayList<>(tempImgsSelected);tempImgsSelected=null;deleteSelected();}
              }},forceDelete==2?0:2000);
            if(forceDelete==1){
              if(tooSmallTimer!=null){tooSmallTimer.removeCallbacksAndMessages(null);}
              tooSmallTimer=new Handler();
              tooSmallTimer.postDelayed(new Runnable() {
                @Override public void run() {displayiPop("\n\nThe quality of one or more images selected is too low.",R.drawable.ralert, 0);}
              }, 4000);
            }
          }});
      }
    }

    /**
     * Scales the image so its longer side is at most 1000 px, for example 3000x2000 to 1000x666,
     * then saves it as JPEG with the quality from compressImgSize. IO errors are only logged.
     */
    void saveImgWithCompress(Bitmap img,File file,AppDelegate del){
      try{
        FileOutputStream fos = new FileOutputStream(file);
        int imgWidth=img.getWidth(); int imgHeight=img.getHeight();
        if(imgWidth>imgHeight){ if(imgWidth>1000) { img=del.bmsize(img, 1000, (int)(imgHeight*1000.0/imgWidth) ); } }
        else{ if(imgHeight>1000) { img = del.bmsize(img, (int)(imgWidth*1000.0/imgHeight),1000 ); } }
        img.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(img,250000.0,90), fos);
        fos.flush(); fos.close();
      }catch(IOException err){Log.e("error","pro save compress:"+err);err.printStackTrace();}
    }

  /**
   * Drops the first prevImgs entry whose value is imgName, so that source is no longer passed to
   * the pickers as already added.
   */
  void removePrevImgs(String imgName){
    Iterator<String> keys = prevImgs.keys();
    while(keys.hasNext() ) { String key=keys.next();
      try{
        if(prevImgs.getString(key).equals(imgName)){prevImgs.remove(key);break;}
      }catch(JSONException err){err.printStackTrace();Log.e("error","pro to convert to json:"+err);}
    }
  }

  /**
   * For another user, opens FullScreen at fullScreenPage after 1 s when no drag is running; for a
   * single image, the screen closes on the next return. For the own gallery, a pending rejection
   * message is shown once after 700 ms, if no popup is up.
   */
  @Override
  protected void onResume(){
    super.onResume();
    ((AppDelegate) getApplication()).activityStartEnd(true,this);
    if(!viewOnly.equals("")){
      if(fullScreenPage!=0){
        new Handler().postDelayed(new Runnable() {@Override public void run() {
          if(draggedId==-1){
            GridView gridView=(GridView) findViewById(R.id.gridview);
            if(gridView!=null){
              // Simulates a tap on the stored position, using a view built by the adapter only to
              // carry the click.
              gridView.performItemClick(bAdapt.getView(3,null,null),fullScreenPage,bAdapt.getItemId(3));
              fullScreenPage=0;
            }
          }
        }},1000);
      }else if(popBack){onBackPressed();popBack=false;}
    }else if(callRejectAlert&&appDelCtx==null&&findViewById(R.id.seven)==null){
      try{
        new Handler().postDelayed(new Runnable() {@Override public void run() {
          SharedPreferences prefs=getSharedPreferences("info",Context.MODE_PRIVATE);
          String pRejectMsg=prefs.getString("pRejectMsg","");
          if(!pRejectMsg.equals("")){
            prefs.edit().remove("pRejectMsg").apply();
            callRejectAlert=false;
            displayiPop("\n"+pRejectMsg,R.drawable.ralert,0);
          }
        }},700);
      }catch(Exception err){}
    }
  }

  @Override
  protected void onPause(){
    super.onPause();
    // While a camera or video intent is pending, the session is not marked as ended.
    if(CAMERA_REQUEST==0&&VIDEO_REQUEST==0){((AppDelegate) getApplication()).activityStartEnd(false,null);}
  }

  @Override
  protected void onDestroy(){
    // The reload receiver is unregistered again here, since the screen may close without
    // viewWillDisappear.
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(profileCallbackReload);
  }

  public class bgProcess extends AsyncTask<String, Void, Void> { //saves, thumbnails and deletes images in the background

    @Override
    protected Void doInBackground(String... params) {
      switch(params[0]){
        case "saveImgs":
          // "saveImgs" stores each picked image of imgOrder in "p" under the name editAll_images
          // gave it, numbering from params[1], then queues and uploads it. A "wait" in params[2]
          // is passed on to createpOrderTimer.
          final boolean wait=params[2].equals("wait");
          try{
            Context myCtx;File path; SharedPreferences prefs2; AppDelegate del; int maxImgSize;
            if(appDelCtx == null){
              myCtx = Profile.this; path = getDir("p", Context.MODE_PRIVATE); prefs2 = getSharedPreferences("info", Context.MODE_PRIVATE);
              del=(AppDelegate) getApplication();
              maxImgSize=getResources().getConfiguration().screenHeightDp;
            }else{
              myCtx = appDelCtx; path = appDelCtx.getDir("p", Context.MODE_PRIVATE);prefs2 = appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE);
              del=(AppDelegate) appDelCtx.getApplicationContext();
              maxImgSize=appDelCtx.getResources().getConfiguration().screenHeightDp;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            String aws_id=prefs2.getString("aws_id","");String devId=prefs2.getString("devId","");
            // Must match the number editAll_images started from, or the saved files would not
            // match the grid names.
            int myNxtImg=Integer.parseInt(params[1]); //the next image num
            JSONArray imgsVerify=new JSONArray(); //update this once done
            JSONArray queuedImgOrder=new JSONArray(Arrays.toString(imgOrder));
            for(String imgName:imgOrder){
              String originalName=imgName;
              try{
                JSONArray imgInfo=new JSONArray(imgsToUpload.getString(imgName));
                Bitmap img;String galleryPath;boolean isCroppedRotate=false;boolean isFb=false;
                // Entries with two or five fields are local files. Any other entry is a Facebook
                // image, stored for now as the img_loader placeholder.
                int imgInfoLen=imgInfo.length();if(imgInfoLen!=2&&imgInfoLen!=5){ //fb img
                  isFb=true;img= BitmapFactory.decodeResource(getResources(),R.drawable.img_loader); //decode a placeholder for the facebook bitmap
                }else{
                  galleryPath=imgInfo.getString(0); //get image
                  // Code 101 marks a crop, decoded at full size and later saved at quality 100.
                  if(imgInfoLen==5&&imgInfo.getString(2).equals("101")){isCroppedRotate=true;}
                  if(isCroppedRotate==false){
                    options.inJustDecodeBounds = true; //decode image, get Bitmap dimensions, dims are in options.outWidth, and options.outHeight
                    // Other files are sampled down for the screen height; after an out-of-memory
                    // error the target drops to two thirds of it.
                    BitmapFactory.decodeFile(galleryPath,options);options.inSampleSize = del.calculateInSampleSize(options, maxImgSize);
                  }else{options.inSampleSize=1;}
                  options.inJustDecodeBounds = false;
                  try{img = BitmapFactory.decodeFile(galleryPath, options);}
                  catch(OutOfMemoryError oom){ //retry with a smaller target size
                    try{options.inSampleSize=del.calculateInSampleSize(options,(int)(maxImgSize/1.5));img=BitmapFactory.decodeFile(galleryPath,options);}
                    catch(Exception|OutOfMemoryError err){img=null;}
                  }
                  if (img != null) {try {img = del.getCorrectOrientation(img, galleryPath);} catch (Exception e) {}}
                }
                myNxtImg+=1;
                // Built the same way as in editAll_images, so the file matches its grid entry.
                imgName=""+(myNxtImg-1)+getSharedPreferences("info",Context.MODE_PRIVATE).getString("aws_split","|")+imgInfo.get(1)+"0000"+devId+(originalName.equals("video")?"vv":"")+".jpeg";
                // Images whose width plus height is under 600 (for example 400x150) are rejected,
                // unless this is the first Facebook crop, a Facebook placeholder or a video.
                if(img!=null&&(isFbImgUploadFirstTime||isFb||img.getWidth()+img.getHeight()>=600||originalName.equals("video"))){
                File file = new File(path,imgName);
                if(isFb){
                  FileOutputStream fos = new FileOutputStream(file);//save the placeholder image
                  queuedFacebookDownload.put(imgName, imgInfo); //add to the image fb download queue
                  img.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                  fos.flush();fos.close();
                }else{
                  if(!isCroppedRotate){
                    saveImgWithCompress(img,file,del);
                  }else{
                    try{
                      FileOutputStream fos = new FileOutputStream(file); //for cropped pic, hi res is required
                      img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                      fos.flush();fos.close();}
                    catch(Exception err){
                      Log.e("error","prof save compress:"+err);
                      err.printStackTrace();}
                    new File(getCacheDir(),"edited.jpeg").delete(); //delete the cropped rotated image after it's stored in prof
                    if(isFbImgUploadFirstTime){
                      isFbImgUploadFirstTime=false;runOnUiThread(new Runnable() {@Override public void run() {bAdapt.notifyDataSetChanged();((GridView) findViewById(R.id.gridview)).invalidateViews();}});
                    }
                  }
                }
                  // Each saved entry leaves the stored batch at once, so a resumed run continues
                  // with the remaining ones.
                  imgsToUpload.remove(originalName); queuedImgOrder=del.removeAtIdx(queuedImgOrder,0); prefs2.edit().putString("qSave",imgsToUpload.toString()).apply();prefs2.edit().putString("qSaveO",queuedImgOrder.toString()).apply(); //remove from imgsToUpload queued, then store the queued one
                  queuedImgsUpload.put(imgName, "0"); //0 means not uploaded yet
                  runOnUiThread(new Runnable() { //refresh the upload queue
                    @Override public void run() {imgQueTimer();}});
                  // Every saved name is later added to the verify list.
                  imgsVerify.put(imgName);//updating the order/overall storage
                  if(!isFb){
                    try{createAWSUpload(del.amazon,myCtx,aws_id,imgName,file);}catch(Exception ex){
                      Log.e("error","pro err with aw:"+ex);
                    }
                  }else{
                    downloadFromFb(imgInfo,del,myCtx,aws_id,imgName,file);
                  }
                img.recycle();
                }else{ //image unreadable or too small: drop it from the queue and the display
                  imgsToUpload.remove(originalName); queuedImgOrder=del.removeAtIdx(queuedImgOrder,0); prefs2.edit().putString("qSave",imgsToUpload.toString()).apply();prefs2.edit().putString("qSaveO",queuedImgOrder.toString()).apply();
                  final String tempName=imgName;
                  final AppDelegate delegate=del;
                  // Unreadable images (2) are deleted at once; too-small ones (1) wait and then
                  // warn.
                  final int mtype=img==null?2:1;
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                      removeImgWithNameFromOrder(tempName,delegate,mtype);
                    }
                  },0);
                }
              }catch(Exception e){e.printStackTrace(); Log.e("error","prof error(16):"+e);
              }
            }
            // After the loop the verify list and queues are saved, the resume data is cleared, and
            // picking is unblocked.
            updateImgsVerify(imgsVerify,true);
            if(imgQueUpdate==null){
              updateQueuedImgs();
            }
            imgsToUpload=new JSONObject();prefs2.edit().remove("qSave").apply();prefs2.edit().remove("qSaveO").apply();//once you start a new operation, then these should be empty
            imgsBusyDownloading=new JSONObject();imgOrder=new String[0];allowMoreUpload=1;
          }catch(Exception err){
            Log.e("error", "pro - save img:"+err); err.printStackTrace();
          }
          // createpOrderTimer("2") saves nxtImg and schedules sheets and the order from the
          // batch's first number.
          final int prev=Integer.parseInt(params[1]);
          runOnUiThread(new Runnable() {@Override public void run() {createpOrderTimer("2",prev,wait);}});
          break;
        case "createThumbImg":
          // Runs the rebuild off the main thread; params[1] picks the screen or the resumed path.
          createThumbImg(params[1]); break;
        case "createTempThumb":
          // An empty list makes createTempFileThumbs save every tile.
          createTempFileThumbs(new ArrayList<String>()); break;
        case "deleteImgs": //params[1]: image names, params[2]: thumbnail names
          File path;File pathThumb;File dir;String userid;
          if(appDelCtx==null){
             // path holds the "pThumb" folder and pathThumb the "p" folder: originals are deleted
             // from pathThumb, cached tiles from the cache folder, and sheets from path.
             path=getDir("pThumb", Context.MODE_PRIVATE);pathThumb=getDir("p", Context.MODE_PRIVATE);
             dir=getCacheDir();userid=getSharedPreferences("info", Context.MODE_PRIVATE).getString("i","");
          }else{
            path=appDelCtx.getDir("pThumb", Context.MODE_PRIVATE);pathThumb=appDelCtx.getDir("p", Context.MODE_PRIVATE);
            dir=appDelCtx.getCacheDir();userid=appDelCtx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("i","");
          }
          dir=new File(dir,"pThumb/"+userid);ArrayList<File> listDir=new ArrayList<File>();
          JSONArray imgsToDelete;
          try{imgsToDelete=new JSONArray(params[1]);}catch(JSONException err){imgsToDelete=new JSONArray();Log.e("error","pro del imgs:"+err);err.printStackTrace();}
          int itemCount=imgsToDelete.length();
          for(int i=0;i<itemCount;i++){
            String imgName="";try{imgName=imgsToDelete.getString(i);}catch(JSONException err){Log.e("error","pro del imgs(2):"+err);err.printStackTrace();}
            if(!new File(pathThumb,imgName).delete()){} //delete original ones
            if(!new File(dir,imgName).delete()){} //delete copies in cache
            removePrevImgs(imgName);
            // A deleted image no longer needs uploading or downloading.
            if(queuedImgsUpload.has(imgName)){
              queuedImgsUpload.remove(imgName);queuedFacebookDownload.remove(imgName);
              runOnUiThread(new Runnable() {@Override public void run() {imgQueTimer();}});
            }
          }
          //delete the thumbnails
          JSONArray thumbsToDelete;
          try{thumbsToDelete=new JSONArray(params[2]);}catch(JSONException err){thumbsToDelete=new JSONArray();Log.e("error","pro jsonarray:"+err);err.printStackTrace();}
          if(thumbsToDelete.length()!=0){
            int thumbCount=thumbsToDelete.length();
            for(int i=0;i<thumbCount;i++){
              try{String imgName=thumbsToDelete.getString(i); File file=new File(path,imgName);file.delete(); //delete the low res thumbs
              }catch(JSONException err){Log.e("error","pro - del t:"+err);err.printStackTrace();}
            }
          }
          break;
      }
      return null;
    }
  }

    /**
     * Draws all_imgs with one cell per entry. Each view's id is its position, which the rest of
     * the class uses with findViewById.
     */
    public class ImageAdapter extends BaseAdapter{
        private final LayoutInflater mInflater;
        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return all_imgs.length();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(final int i, View view, ViewGroup parent) {
            ViewHolder holder;
            AppDelegate del = (AppDelegate)getApplication();
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.profile_item, parent, false);
                holder.pic = (RecyclingImageView) view.findViewById(R.id.picture);
                holder.overlay = (RecyclingImageView)view.findViewById(R.id.overlay);
                holder.imgNumber = (TextView)view.findViewById(R.id.imgNumber);
                holder.loadOverlay = (RelativeLayout)view.findViewById(R.id.loadOverlay);
                holder.spin = (ProgressBar)view.findViewById(R.id.spin);
                holder.uploading = (TextView)view.findViewById(R.id.upload);
                holder.percent = (TextView)view.findViewById(R.id.percent);
                holder.playBtn = (RecyclingImageView)view.findViewById(R.id.playBtn);
                holder.percent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, del.getDpSize()-4);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Recycled views get their new position as id.
            view.setId(i);
            // The held cell, and cell 4 when the profile image is held, stays hidden while
            // dragging.
            if(longHeldId == i || (longHeldId == 0 && i == 4))
                view.setVisibility(View.INVISIBLE);
            else
                view.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Bottom padding is 2.064% of rowHeight, for example 5 px at 267.
            int padding = (int)(rowHeight * 0.02064);
            if(i != 0 && i != 4){
                view.setLayoutParams(new AbsListView.LayoutParams(rowHeight, rowHeight));
                view.setPadding(0, 0, 0, padding);
                params.setMargins(0, 0, 0, 0);
                holder.uploading.setVisibility(View.INVISIBLE);
                holder.spin.setVisibility(View.VISIBLE);
                holder.percent.setVisibility(View.VISIBLE);
            }else{
                // Cells 0 and 4 are two columns wide plus padding. Cell 4 pulls its picture up by
                // one row with a negative margin and shows "uploading" instead of a percentage.
                view.setLayoutParams(new AbsListView.LayoutParams((rowHeight*2)+padding, rowHeight));
                if(i==0){
                    params.setMargins(0, 0, 0, 0);
                    view.setPadding(0, 0, 0, 0);
                    holder.uploading.setVisibility(View.INVISIBLE);
                }
                else{
                    params.setMargins(0, -rowHeight, 0, 0);
                    view.setPadding(0, 0, 0, padding);
                    holder.uploading.setVisibility(View.VISIBLE);
                }

                holder.spin.setVisibility(View.INVISIBLE);
                holder.percent.setVisibility(View.INVISIBLE);
            }

            holder.pic.setLayoutParams(params);

            // The overlay marks selected cells.
            if(imageSelected.contains(""+i))
                holder.overlay.setVisibility(View.VISIBLE);
            else
                holder.overlay.setVisibility(View.INVISIBLE);
            holder.pic.setVisibility(View.VISIBLE);
            try{
                final String picName = all_imgs.get(i).toString();
                // Fillers and "-2" are drawn as empty cells.
                if(i == 1 || i == 5 || picName.equals("-2")){ //Invisible views
                    holder.overlay.setVisibility(View.INVISIBLE);
                    holder.loadOverlay.setVisibility(View.INVISIBLE);
                    holder.pic.setVisibility(View.INVISIBLE);
                    holder.imgNumber.setVisibility(View.INVISIBLE);
                    holder.playBtn.setVisibility(View.GONE);
                }else if(picName.equals("add")){
                    ImageLoader.getInstance().displayImage("drawable://2130837588", holder.pic);
                    holder.imgNumber.setVisibility(View.INVISIBLE);
                    holder.loadOverlay.setVisibility(View.INVISIBLE);
                    holder.playBtn.setVisibility(View.GONE);
                }else{

                    // The play button marks videos and sits at the seam of the profile tile for
                    // cells 0 and 4.
                    if(picName.contains("vv.jpeg")){
                        if(i == 4){
                            holder.playBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams playParam = (FrameLayout.LayoutParams)holder.playBtn.getLayoutParams();
                            playParam.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                            playParam.topMargin = -playParam.height / 2;
                            holder.playBtn.setLayoutParams(playParam);
                        }else{
                            holder.playBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams playParam = (FrameLayout.LayoutParams)holder.playBtn.getLayoutParams();
                            if(i == 0){
                                playParam.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                                playParam.bottomMargin = -playParam.height / 2;
                            }else
                                playParam.gravity = Gravity.CENTER;
                            holder.playBtn.setLayoutParams(playParam);
                        }
                    }else{
                        holder.playBtn.setVisibility(View.GONE);
                    }

                    if(i != 0){
                        String num;
                        // Number labels: cell 4 shows 1, cells 2 and 3 show their position, and
                        // later cells show position - 2, so cell 6 shows 4.
                        if(i < 5) num = i == 4 ? "1" : i + "";
                        else num = (i - 2) + "";
                        holder.imgNumber.setText(num);
                        holder.imgNumber.measure(rowHeight, rowHeight);

                        GradientDrawable buttonCssUpload = new GradientDrawable();
                        buttonCssUpload.setColor(0x994D4D4D);
                        int smallSize = Math.max(holder.imgNumber.getMeasuredWidth(), holder.imgNumber.getMeasuredHeight());
                        ViewGroup.LayoutParams parames = holder.imgNumber.getLayoutParams();
                        parames.height = smallSize;
                        parames.width = smallSize;
                        holder.imgNumber.setLayoutParams(parames);

                        buttonCssUpload.setCornerRadius(smallSize / 2);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            holder.imgNumber.setBackgroundDrawable(buttonCssUpload);
                        else
                            holder.imgNumber.setBackground(buttonCssUpload);
                        // Another user's grid shows no numbers.
                        if(!viewOnly.equals(""))
                            holder.imgNumber.setVisibility(View.INVISIBLE);
                        else
                            holder.imgNumber.setVisibility(View.VISIBLE);
                    }else{
                        holder.imgNumber.setVisibility(View.INVISIBLE);
                    }

                    if(viewOnly.equals("")){
                        // The load overlay stays while an image is being saved or uploaded.
                        if(queuedImgsUpload.has(picName) || imgsBusyDownloading.has(picName)){
                            holder.loadOverlay.setLayoutParams(params);
                            holder.loadOverlay.setVisibility(View.VISIBLE);
                            holder.loadOverlay.setAlpha(1.0f);
                        }else{
                            holder.loadOverlay.setVisibility(View.INVISIBLE);
                        }

                        opt.showImageOnLoading(R.drawable.img_loader);
                        opt.cacheOnDisk(false);
                        String path;
                        // An image still being saved loads from its source file, scaled to the
                        // profile tile width. Others load their cached tile, or the stored
                        // original when no tile exists.
                        if(imgsBusyDownloading.has(picName)){
                            opt.cacheInMemory(false);
                            path = "file://"+imgsBusyDownloading.getString(picName);
                            opt.postProcessor(new BitmapProcessor() {
                                public Bitmap process(Bitmap bmp) {
                                    double widthImg = (rowHeight * 2) + padding;
                                    return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                }
                            });
                        }else{
                            opt.cacheInMemory(true);
                            opt.postProcessor(null);
                            File sd = new File(getCacheDir(), "pThumb/"+getSharedPreferences("info", MODE_PRIVATE).getString("i", ""));
                            String tg = sd.getAbsolutePath() + "/" + picName;
                            File curFile = new File(tg);
                            if(!curFile.exists())
                                tg = getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName;
                            path = "file://" + tg;
                        }

                        ImageLoader.getInstance().displayImage(path, holder.pic, opt.build(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                                holder.pic.setImageBitmap(loadedImage);
                                // For the profile cells the tile is then replaced by the full
                                // original, with the tile as placeholder.
                                if((i==0 || i==4) && !imgsBusyDownloading.has(picName)){
                                    Drawable drawable = new BitmapDrawable(getResources(), loadedImage);

                                    ImageLoader.getInstance().displayImage("file://" + getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName, holder.pic, opt.showImageOnLoading(drawable)
                                            .showImageForEmptyUri(drawable).showImageOnFail(drawable).cacheInMemory(false).cacheOnDisk(false).build());
                                }
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // When the tile fails, the original in "p" is loaded, with
                                // no_image shown if that fails too.
                                if(!imgsBusyDownloading.has(picName))
                                    ImageLoader.getInstance().displayImage("file://" + getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName, holder.pic, opt.showImageOnLoading(R.drawable.img_loader).cacheInMemory(false).cacheOnDisk(false)
                                        .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).postProcessor(new BitmapProcessor(){
                                        public Bitmap process(Bitmap bmp) {
                                            double widthImg = (rowHeight * 2) + padding;
                                            return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                        }
                                    }).build());
                            }
                        });
                    }else{
                        File sd;
                        // Another user's profile cells use the downloaded 0.jpeg. On a load
                        // failure it is decoded directly, and after out-of-memory it is retried at
                        // a third of the screen height.
                        if((i==0 || i==4) && (sd = new File(getCacheDir(),"pThumb/"+ viewOnly+"/0.jpeg")).exists()){
                            ImageLoader.getInstance().displayImage("file://"+sd.getAbsolutePath(), holder.pic, opt.showImageOnLoading(R.drawable.img_loader).cacheInMemory(false).cacheOnDisk(false).postProcessor(new BitmapProcessor() {
                                public Bitmap process(Bitmap bmp) {
                                    double widthImg = (rowHeight * 2) + padding;
                                    return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                }
                            }).build() , new SimpleImageLoadingListener(){
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
                                    bmpOpt.inJustDecodeBounds = true;
                                    bmpOpt.inPreferredConfig = Bitmap.Config.RGB_565;
                                    bmpOpt.inDither = false;
                                    BitmapFactory.decodeFile(sd.toString(), bmpOpt);
                                    bmpOpt.inSampleSize = del.calculateInSampleSize(bmpOpt, getResources().getConfiguration().screenHeightDp);
                                    bmpOpt.inJustDecodeBounds = false;
                                    Bitmap b;
                                    try{
                                        b = BitmapFactory.decodeFile(sd.toString(), bmpOpt);
                                    } catch(OutOfMemoryError e){
                                        try{
                                            bmpOpt.inSampleSize = del.calculateInSampleSize(bmpOpt, getResources().getConfiguration().screenHeightDp/3);
                                            b = BitmapFactory.decodeFile(sd.toString(), bmpOpt);
                                        }catch(Exception | OutOfMemoryError ex){
                                            b = null;
                                        }
                                    }

                                    double widthImg = (rowHeight * 2) + padding;
                                    if(b!=null) holder.pic.setImageBitmap(del.bmsize(b, (int) widthImg, (int) ((b.getHeight() * widthImg) / b.getWidth())));
                                }
                            });
                        }else{
                            // Other cells use cached tiles; a missing tile shows the loader image
                            // until displayThumbs fills it.
                            File thumb = new File(getCacheDir(),"pThumb/"+ viewOnly +"/" + picName);
                            if (thumb.exists()){
                                ImageLoader.getInstance().displayImage("file://"+thumb.getAbsolutePath(), holder.pic, opt.showImageOnLoading(R.drawable.img_loader)
                                        .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).cacheInMemory(false).cacheOnDisk(false).build(), new SimpleImageLoadingListener() {
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        holder.pic.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
                                    }
                                });
                            }else{
                                holder.pic.setImageResource(R.drawable.img_loader);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Another user's grid hides every upload indicator.
            if(!viewOnly.equals("")){
                holder.loadOverlay.setVisibility(View.GONE);
                holder.spin.setVisibility(View.GONE);
                holder.uploading.setVisibility(View.GONE);
                holder.percent.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
