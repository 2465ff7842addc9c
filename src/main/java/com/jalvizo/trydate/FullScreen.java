/*
 * Shows a swipeable full-screen pager of pictures in one of three modes, which onCreate picks from
 * the intent extras: the user's own profile images (viewType 0), another user's profile images
 * keyed by aws_id (viewType 1), or a chat's images read from the local database for convoId
 * (viewType 2). ImageAdapter builds one ZoomImageView per entry of all_imgs and gives it an id
 * equal to its position, so the activity finds the current page with findViewById(page-1), where
 * page is the 1-based current index. In viewType 1 a cached thumbnail is shown first and
 * DownloadImg then fetches the full image, with failed or cancelled loads batched through
 * loadingFailedQue and retried after 8 seconds. In own-profile mode the menu deletes, rotates or
 * crops the current image and reports to the profile screen through "profileCallback" local
 * broadcasts, waiting on fullscreenTempCallback for the crop reply. The static savedAll_imgs keeps
 * the edited order between instances until closeFullScreen clears it.
 */
package com.jalvizo.trydate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.jalvizo.trydate.Other.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreen extends AppCompatActivity {
    /**
     * aws_id is the per-user folder segment for remote and cached profile files in viewType 1;
     * convoId names the chat folder in viewType 2 and, being non-null only there, also tells image
     * listeners they are in chat mode.
     */
    String aws_id,convoId;
    /**
     * viewOnly holds the "userId" extra and is 0 when it is absent, which selects own-profile
     * mode; viewType is 0, 1 or 2 as set in onCreate.
     */
    int screenWidth,screenHeight,viewOnly,viewType;
    /**
     * Starts true because onCreate hides the action bar; hideShowActionBar flips it on every tap.
     */
    boolean hidden = true;
    /**
     * 1-based index of the visible page, so the pager item is page-1; -1 means unset, and
     * onBackPressed puts it back to -1.
     */
    int page = -1;
    /**
     * 1-based page numbers whose full-size image has finished loading in viewType 1;
     * onPageSelected shows the loading overlay for any page not in it.
     */
    ArrayList<Integer> loadedPages=null;
    /**
     * Picture names in display order; pager position i shows entry i.
     */
    JSONArray all_imgs;
    /**
     * Shared across instances in the process; in own-profile mode onCreate reuses it instead of
     * the "all_imgs" extra, so deletions and crops made here survive a new instance until
     * closeFullScreen sets it to null.
     */
    static JSONArray savedAll_imgs=null;
    /**
     * Names of pictures that are not fully available yet, mapped to a local path to show instead
     * in own-profile mode or to an empty string in chat mode.
     */
    JSONObject imgsBusyDownloading;
    /**
     * One builder shared by every load; onCreate sets its scaling, colour format and cache policy
     * per mode.
     */
    DisplayImageOptions.Builder options;
    /**
     * Set for the 300 ms delete animation so a second delete tap in that window is ignored;
     * deleteImgFromProfile clears it.
     */
    boolean isAnimating;
    /**
     * Full-size loads that failed or were cancelled, waiting for the next retry batch.
     */
    ArrayList<Params> queuedLoads;
    /**
     * Non-null only while a retry batch is scheduled, so at most one batch is pending at a time.
     */
    Handler queueTimer;
    int queueType = 0;
    /**
     * True while the crop overlay is on screen; it changes the menu icons and makes back cancel
     * the crop instead of closing.
     */
    boolean isEditing;
    /**
     * Whether the menu was last built for a video page; displayPlayIfNeeded rebuilds the menu only
     * when this changes.
     */
    boolean isCurrentlyVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; the overlay
        // action bar floats over the pager, so showing it does not resize the pages.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);

        AppDelegate del = ((AppDelegate) getApplication());
        del.restartAppInitialize(this);
        final ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.view_pager);
        // Exact scaling plus RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) halves the
        // memory of each decoded bitmap.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565);
        isAnimating = false;
        Intent intent = getIntent();
        viewOnly = intent.getIntExtra("userId",0);
        try{
            // Own-profile mode: images come from the private "p" directory or, while downloading,
            // from paths in imgsBusyDownloading.
            if(viewOnly==0){
                options = options.cacheInMemory(false).cacheOnDisk(true);
                if(page==-1){
                    // The "pos" extra is 0-based and page is 1-based: pos 2 gives page 3.
                    page = intent.getIntExtra("pos", 0) + 1;
                }
                // A missing or malformed extra throws here and lands in the catch below, which
                // falls back to page 1.
                imgsBusyDownloading = new JSONObject(intent.getStringExtra("imgsBusyDownloading"));
                if(savedAll_imgs==null){
                    // The list from the extras goes through create_pOrder before it is shown and
                    // stored.
                    all_imgs = del.create_pOrder(new JSONArray(intent.getStringExtra("all_imgs")));
                    savedAll_imgs = all_imgs;
                }else{
                    all_imgs = savedAll_imgs;
                }
                viewType = 0;
            }else{
                // Without an "all_imgs" extra the viewer shows chat images with the given user;
                // with it, another user's profile images.
                String allS = intent.getStringExtra("all_imgs");
                if(allS==null){
                    options = options.cacheInMemory(false).cacheOnDisk(true);
                    convoId= intent.getStringExtra("convoId");
                    int pos = 0;
                    viewType = 2;
                    imgsBusyDownloading = new JSONObject();
                    boolean found=false;
                    all_imgs = new JSONArray();
                    String selectedImg = intent.getStringExtra("imgId");
                    DBManager db = new DBManager();
                    // Lists the originalId of each non-deleted message with a non-zero WH_ratio
                    // exchanged with user viewOnly, in the order the cursor returns them.
                    Cursor c = db.select("select originalId from tbl_msg where WH_ratio<>0 and deleted=0 and withUser="+viewOnly,null);
                    // pos counts rows before the selected image: if imgId matches the third row,
                    // pos stays 2 and page becomes 3; if it never matches, page stays -1 and is
                    // set to 1 below.
                    if(c.getCount()>0){
                        c.moveToFirst();
                        String mongoId;
                        do{
                            mongoId = c.getString(0);
                            if(!found){
                                if(mongoId.equals(selectedImg)){
                                    found=true;
                                    if(page==-1){
                                        page = pos + 1;
                                    }
                                }else{
                                    pos++;
                                }
                            }
                            all_imgs.put(mongoId);
                            // a picture not downloaded yet shows its thumbnail instead
                            if(!new File(getFilesDir(),"chatImg/"+convoId+"/"+mongoId+".jpeg").exists())imgsBusyDownloading.put(mongoId,"");
                        }while(c.moveToNext());
                        c.close();
                    }
                    if(page==-1)page=1;
                }else{
                    loadedPages = new ArrayList<Integer>();
                    // Disk caching is off here; memory caching is on only while
                    // getCurrentRamMemory(2) returns less than 0.63.
                    options = options.cacheInMemory(del.getCurrentRamMemory(2) < .63).cacheOnDisk(false);
                    if(page==-1){
                        page = intent.getIntExtra("pos", 0) + 1;
                    }
                    all_imgs = new JSONArray(allS);
                    // create_pOrder is applied only to a non-empty list.
                    if(all_imgs.length()!=0)
                        all_imgs = del.create_pOrder(all_imgs);
                    viewType=1;
                    aws_id = intent.getStringExtra("aws_id");
                }
            }
        }catch (Exception e){
            // Any parse or query failure still leaves a valid page, so the pager opens on its
            // first item.
            if(page==-1)page=1;
            Log.e("error","fulls myE:"+e);
            e.printStackTrace();
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        DisplayMetrics size = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(size);
        screenWidth = size.widthPixels;
        screenHeight = size.heightPixels;
        // The root layout is made 20 dp wider than the screen: a 1080 px wide screen at density 3
        // gives 1080 + 60 = 1140 px.
        layout.getLayoutParams().width=screenWidth+(int)(20*size.density);

        ImageAdapter adapter = new ImageAdapter();
        viewPager.setAdapter(adapter);
        // Posted so it runs after onCreate returns, when the page listener below is attached;
        // moving to any item but 0 then fires onPageSelected, but page 1 is already item 0 and
        // fires nothing, so its play button check is made directly.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(page - 1, false);
                if((page - 1)==0)
                    displayPlayIfNeeded(0);
            }
        });
        // Hides the status bar; onKeyDown clears the flag when back is pressed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

       // The bar starts hidden with an up arrow ready; taps on a page show it through
       // hideShowActionBar.
       ActionBar actionBar  = getSupportActionBar();
       if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // page still holds the previous page here, and page views carry their position as
                // id, so this resets the zoom of the page being left before page is updated.
                ZoomImageView imgv = (ZoomImageView) findViewById(page - 1);
                if(imgv!=null)
                    imgv.zoomOut();
                page = position+1;
                queueType = 0;

                // In viewType 1 the loading overlay stays visible until the newly selected page's
                // full image is in loadedPages.
                if(viewType==1){
                    if(loadedPages==null)loadedPages = new ArrayList<Integer>();
                    try{
                        if(loadedPages.contains(page)){
                            findViewById(R.id.loadingLay).setVisibility(View.GONE);
                        }else{
                            findViewById(R.id.loadingLay).setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){}

                }
                // Shows or hides the play overlay for the new page and, on a change between video
                // and picture, rebuilds the menu.
                displayPlayIfNeeded(position);

            }
        });
    }

    /**
     * Entries whose name contains "vv.jpeg" are treated as videos: the play overlay is shown and
     * its button opens FullscreenVideo, first downloading the .mp4 with TransferUtility when the
     * local copy is missing. For other entries the overlay is hidden. invalidateOptionsMenu runs
     * only when the page type differs from isCurrentlyVideo, which onCreateOptionsMenu sets. Any
     * exception, such as a position outside all_imgs, is swallowed.
     */
    void displayPlayIfNeeded(final int position ){
        try{
            final String originalPicNm = all_imgs.get(position).toString();

            final LinearLayout playLay = (LinearLayout) findViewById(R.id.playLay);

            if(playLay!=null){
                if(originalPicNm!=null && originalPicNm.contains("vv.jpeg")){
                    if(!isCurrentlyVideo)
                        invalidateOptionsMenu();
                    playLay.setVisibility(View.VISIBLE);
                    playLay.findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final File filePath;
                            String currAwsId;
                            final int pageBeforeDownload;
                            try{
                                if(viewOnly==0){

                                    // Own-profile videos always use the single file pvideo.mp4,
                                    // with the key built from the aws_id stored in the "info"
                                    // preferences.
                                    filePath = new File(getFilesDir(),"pvideo.mp4");
                                    currAwsId= getSharedPreferences("info", Context.MODE_PRIVATE).getString("aws_id","");
                                }else{
                                    // Other users' videos are cached under cache/pVideo/<aws_id>/,
                                    // with ".jpeg" in the entry name swapped for ".mp4", so
                                    // "xyzvv.jpeg" is stored as "xyzvv.mp4".
                                    File videoDir = new File(getCacheDir(),"pVideo");
                                    if(!videoDir.exists()){
                                        videoDir.mkdir();
                                    }
                                    File userVideoDir = new File(videoDir,aws_id);
                                    if(!userVideoDir.exists()){
                                        userVideoDir.mkdir();
                                    }
                                    filePath = new File(userVideoDir.getAbsolutePath(),originalPicNm.replace(".jpeg",".mp4"));
                                    currAwsId = aws_id;
                                }

                                // An existing local file plays at once; otherwise it is downloaded
                                // to the same path, so the next tap finds it.
                                if(!filePath.exists()){

                                    final View loadingLay = findViewById(R.id.loadingLay);
                                    try{playLay.setVisibility(View.GONE);
                                    }catch (Exception e){}
                                    try{loadingLay.setVisibility(View.VISIBLE);
                                    }catch (Exception e){}

                                    final TextView percent;
                                    View percentView = findViewById(R.id.percent);
                                    if(percentView!=null){
                                        percent = (TextView)percentView;
                                        percent.setText("0%");
                                        percent.setVisibility(View.VISIBLE);
                                    }else{
                                        percent = null;
                                    }

                                    try{findViewById(R.id.playLay).setVisibility(View.GONE);
                                    }catch (Exception e){}
                                    try{findViewById(R.id.loadingLay).setVisibility(View.VISIBLE);
                                    }catch (Exception e){}
                                    AppDelegate del = (AppDelegate) getApplication();
                                    TransferUtility transferUtility = new TransferUtility(del.amazon,FullScreen.this);
                                    // The download key is pVideo/<owner id>/<name>.mp4 and the
                                    // target is filePath.
                                    TransferObserver observer = transferUtility.download("trydate","pVideo/"+currAwsId +"/"+originalPicNm.replace(".jpeg",".mp4"), filePath);
                                    final String finalTempPath = filePath.getAbsolutePath();
                                    // Captured so the player opens on completion only if the user
                                    // is still on the page that started the download.
                                    pageBeforeDownload = page;
                                    observer.setTransferListener(new TransferListener() {

                                        @Override
                                        public void onStateChanged(int id, TransferState state) {
                                            // Only COMPLETED is acted on; progress and other
                                            // states leave the overlay as it is.
                                            if(state==TransferState.COMPLETED && pageBeforeDownload==page){
                                                try{playLay.setVisibility(View.VISIBLE);
                                                }catch (Exception e){}
                                                try{loadingLay.setVisibility(View.GONE);
                                                }catch (Exception e){}
                                                if(percent!=null){
                                                    try{percent.setVisibility(View.INVISIBLE);
                                                    }catch (Exception e){}
                                                }

                                                Intent intent = new Intent(FullScreen.this, FullscreenVideo.class);
                                                intent.putExtra("path", finalTempPath);
                                                startActivityForResult(intent, 1);
                                            }
                                        }

                                        @Override
                                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                            try{
                                                if(percent!=null){
                                                    // Integer percentage of bytes received: 2,500,000 of
                                                    // 10,000,000 bytes shows "25%".
                                                    percent.setText((int)(((double)bytesCurrent/bytesTotal)*100)+"%");
                                                }
                                            }catch (Exception e){}
                                        }

                                        @Override
                                        public void onError(int id, Exception ex) {
                                            // The error UI and alert appear only if the user is
                                            // still on the page of this item; otherwise the
                                            // failure only goes unreported.
                                            if((position+1)==page){
                                                try{playLay.setVisibility(View.VISIBLE);
                                                }catch (Exception e) {}
                                                try{loadingLay.setVisibility(View.GONE);
                                                }catch (Exception e) {}
                                                if(percent!=null){
                                                    try{percent.setVisibility(View.INVISIBLE);
                                                    }catch (Exception e) {}
                                                }
                                                new android.support.v7.app.AlertDialog.Builder(FullScreen.this)
                                                        .setTitle("Alert")
                                                        .setMessage("Failed to download video.")
                                                        .setCancelable(false).setPositiveButton("Okay",null)
                                                        .create().show();
                                                Log.e("error", "appdel failed to download image :" + ex);
                                            }
                                        }

                                    });
                                }else{
                                    Intent intent = new Intent(FullScreen.this,FullscreenVideo.class);
                                    intent.putExtra("path",filePath.getAbsolutePath());
                                    startActivityForResult(intent, 1);
                                }

                            }catch (Exception e){}
                        }
                    });
                }else{
                    if(isCurrentlyVideo)
                        invalidateOptionsMenu();
                    playLay.setVisibility(View.GONE);
                }
            }else{
                if(isCurrentlyVideo)
                    invalidateOptionsMenu();
                playLay.setVisibility(View.GONE);
            }

        }catch (Exception e1){}
    }

    /**
     * Returns a new array with every entry except those at up to four indexes; an index of -1
     * never matches, so callers pass -1 for unused slots. With entries a, b, c, d and indexOne 1
     * the result is a, c, d. The input array is not changed.
     */
    public JSONArray removeAtIndexs(JSONArray jsonArray, int indexOne,int indexTwo,int indexThree,int indexFour) {
        final JSONArray newJsonArray = new JSONArray();
        final int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            if (i != indexOne && i!=indexTwo && i!= indexThree && i!= indexFour) {
                try{
                    newJsonArray.put(jsonArray.get(i));
                }catch (Exception e){}
            }
        }
        return newJsonArray;
    }

    /**
     * Supplies one zoomable page per entry of all_imgs and picks each page's image source by
     * viewType.
     */
    public class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return all_imgs.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ZoomImageView imageView = new ZoomImageView(FullScreen.this);
            // The id equals the position, which lets the activity find a page's view with
            // findViewById(page-1).
            imageView.setId(position);
            try{
                String imageUri;
                DisplayImageOptions.Builder builder;

                final String picName  = all_imgs.get(position).toString();
                final ImageLoader img = ImageLoader.getInstance();
                // viewType 1 shows the cached thumbnail at cache/pThumb/<aws_id>/<name> first; the
                // full-size image follows from the listener below.
                if(viewType==1){
                    File basedir = new File(getCacheDir(),"pThumb/"+aws_id);
                    imageUri = "file://"+basedir.getAbsolutePath()+"/"+picName;
                    builder = FullScreen.this.options;
                }else if(viewType==0){
                    // A picture still downloading shows the local path recorded for it, with the
                    // "failed" drawable if that path is empty or unreadable.
                    if(imgsBusyDownloading.has(picName)){
                        imageUri = "file://"+imgsBusyDownloading.get(picName).toString();
                        builder = FullScreen.this.options.showImageForEmptyUri(R.drawable.failed).showImageOnFail(R.drawable.failed);
                    }else{
                        imageUri = "file://"+ getDir("p", Context.MODE_PRIVATE).getAbsolutePath()+"/"+picName;
                        builder = FullScreen.this.options;
                    }

                    // Own-profile pages load here with loading and failed placeholders and skip
                    // the listener-driven load below.
                    img.displayImage(imageUri,imageView, FullScreen.this.options.showImageOnLoading(R.drawable.loading).showImageForEmptyUri(R.drawable.failed).showImageOnFail(R.drawable.failed).build());
                }else {
                    // Chat pages load files/chatImg/<convoId>/<name>.jpeg.
                    imageUri="file://"+getFilesDir()+"/chatImg/"+convoId+"/"+picName+".jpeg";
                    builder = FullScreen.this.options.showImageForEmptyUri(R.drawable.failed).showImageOnFail(R.drawable.failed);
                }

                if(viewType!=0){
                    if(viewType==1){
                        try{
                            // A page built again after being destroyed is dropped from
                            // loadedPages, so its overlay stays visible until its full image
                            // reloads.
                            if(loadedPages!=null && loadedPages.contains(position+1)){
                                if((position+1)==page){
                                    try{findViewById(R.id.loadingLay).setVisibility(View.VISIBLE);
                                    }catch (Exception e){}
                                }
                                if(loadedPages.contains(position+1))
                                    loadedPages.remove(loadedPages.indexOf(position+1));
                            }
                        }catch (Exception e){}
                    }

                    // Loads the thumbnail or chat image; the listener then fetches the full image
                    // or falls back to another local file.
                    img.displayImage(imageUri, imageView, builder.build(),new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // convoId is null outside chat mode.
                            if(convoId == null){
                                if(viewType==1){
                                    if(loadedPages==null)loadedPages=new ArrayList<Integer>();
                                    loadedPages.add(position+1);
                                    if((position+1)==page){
                                        try{findViewById(R.id.loadingLay).setVisibility(View.GONE);
                                        }catch (Exception e){}
                                    }
                                    // Fetches the full-size image with the thumbnail as
                                    // placeholder, passing -1 as the page.
                                    DownloadImg(imageView,picName,new BitmapDrawable(getResources(),loadedImage),-1);
                                }else{
                                    if(!imgsBusyDownloading.has(picName)){
                                        String path = "file://"+ getDir("p", Context.MODE_PRIVATE).getAbsolutePath()+"/"+picName;
                                        Drawable drawable = new BitmapDrawable(getResources(),loadedImage);
                                        ImageLoader.getInstance().displayImage(path,imageView, options.showImageOnLoading(drawable).showImageForEmptyUri(drawable).showImageOnFail(drawable).build());
                                    }
                                }
                            }
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // No cached thumbnail: the overlay is shown for the current page and
                            // the full image is downloaded directly for this position.
                            if(viewType==1){
                                if((position+1)==page){
                                    try{findViewById(R.id.loadingLay).setVisibility(View.VISIBLE);
                                    }catch (Exception e){}
                                }
                                DownloadImg(imageView,picName,null,position);
                            }else{
                                if(!imgsBusyDownloading.has(picName)){
                                    String path = "file://"+ getDir("p", Context.MODE_PRIVATE).getAbsolutePath()+"/"+picName;
                                    ImageLoader.getInstance().displayImage(path,imageView, options.showImageForEmptyUri(R.drawable.failed).showImageOnFail(R.drawable.failed).build());
                                }else if(convoId!=null){
                                    String thumbUri="file://"+getFilesDir()+"/chatThumb/"+convoId+"/"+picName+".jpeg";
                                    ImageLoader.getInstance().displayImage(thumbUri,imageView,options.build());
                                }
                            }
                        }
                    });
                }

                // A tap on a page shows or hides the action bar.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideShowActionBar();
                    }
                });
            }catch (Exception e){
                Log.e("error","fullS:"+e);
                e.printStackTrace();
            }

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // needed after a delete shifts the entries and page ids.
            return POSITION_NONE;
        }
    }

    /**
     * Fetches the full-size image from imgBaseUrl() + "pImg/<aws_id>/<picName>" and sets the
     * bitmap on imageView itself, not through the loader's display. A cancelled or failed load
     * stores the same four arguments in a Params and hands them to loadingFailedQue, so the load
     * is tried again in the next batch, 8 seconds later.
     */
    public void DownloadImg(final ZoomImageView imageView, final String picName, final Drawable loadingImg, final int pageLoading){
        ImageLoader imgload = ImageLoader.getInstance();
        String mainUrl,appendedUrl;

        appendedUrl =  aws_id+"/"+picName;
        mainUrl= "pImg/";
        String imageUri=AppDelegate.imgBaseUrl()+mainUrl+appendedUrl;
        // The loading placeholder is cleared so the thumbnail already on the view stays visible
        // during the fetch.
        imgload.loadImage(imageUri, options.showImageOnLoading(null).showImageForEmptyUri(R.drawable.failed).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if(queuedLoads==null)
                    queuedLoads = new ArrayList<Params>();
                Params params = new Params();
                params.imageView=imageView;
                params.picName=picName;
                params.loadingImg=loadingImg;
                params.pos=pageLoading;
                queuedLoads.add(params);
                loadingFailedQue();
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The overlay is hidden only when the page this load belongs to is the current
                // one.
                if(viewType==1 && (pageLoading+1)==page){
                    try {
                        findViewById(R.id.loadingLay).setVisibility(View.GONE);
                    }catch (Exception e){}
                }

                if(loadedPages==null){
                    loadedPages = new ArrayList<Integer>();
                }else{
                    if(!loadedPages.contains(pageLoading+1))
                        loadedPages.add(pageLoading+1);
                }
                imageView.setImageBitmap(loadedImage);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(queuedLoads==null)
                    queuedLoads = new ArrayList<Params>();
                Params params = new Params();
                params.imageView=imageView;
                params.picName=picName;
                params.pos=pageLoading;
                params.loadingImg=loadingImg;
                queuedLoads.add(params);
                loadingFailedQue();
            }
        });
    }

    /**
     * Batches retries: the first call schedules a run 8000 ms later and calls made while it is
     * pending only add to queuedLoads. The run nulls queueTimer first so failures during the
     * retries start a new batch, and it copies the queue before clearing it because DownloadImg
     * callbacks may add entries while it loops.
     */
    void loadingFailedQue(){
        if(queueTimer==null){
            queueTimer = new Handler();
            queueTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queueTimer=null;
                    ArrayList<Params> temp = new ArrayList<Params>(queuedLoads);
                    queuedLoads.clear();
                    for(Params holder:temp){
                        DownloadImg(holder.imageView,holder.picName,holder.loadingImg,holder.pos);
                    }
                }
            },8000);
        }
    }

    /**
     * Arguments of one queued DownloadImg retry.
     */
    class Params{
        ZoomImageView imageView;
        String picName;
        Drawable loadingImg;
        int pos;
    }

    /**
     * hidden flips even when there is no action bar.
     */
    void hideShowActionBar(){
        ActionBar actionBar  = getSupportActionBar();
        if(actionBar!=null) {
            if(hidden)
                actionBar.show();
            else
                actionBar.hide();
        }
        hidden=!hidden;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only own-profile mode has a menu; the other modes return an empty one.
        if(viewType==0){
            try{
                getMenuInflater().inflate(R.menu.menu_full_screen, menu);
                try{
                    // On a video page item 1 gets an empty title and the edit-mode icons are
                    // skipped.
                    if(all_imgs.getString(page-1).contains("vv.jpeg")){
                        menu.getItem(1).setTitle("");
                        isCurrentlyVideo = true;
                        return true;
                    }
                }catch (Exception e){}

                isCurrentlyVideo = false;

                // In edit mode item 0 shows the rotate icon and item 1 reads "Done", matching
                // onOptionsItemSelected, which then rotates on action_delete and finishes the crop
                // on action_edit.
                if(isEditing){
                    // The getDrawable overload that takes a theme exists only from API 21; older
                    // versions use the one-argument form.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.rotate,getTheme()));
                    }else{
                        menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.rotate));
                    }
                    menu.getItem(1).setTitle("Done");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        // action_delete deletes the current image when not editing and rotates the crop image by
        // 90 degrees while editing.
        if (id == R.id.action_delete){
           if(!isEditing){
               final ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.view_pager);
               // At least one profile image must remain, so a list of one or none only gets an
               // alert.
               if(all_imgs.length()<=1){
                   new android.support.v7.app.AlertDialog.Builder(FullScreen.this)
                           .setTitle("Alert")
                           .setMessage("You must upload an image before removing your profile image.")
                           .setCancelable(false).setPositiveButton("Okay",null)
                           .create().show();
               }else if(!isAnimating){
                   try{
                       isAnimating = true;
                       // Shrinks the current page to nothing about its centre over 300 ms; the
                       // delete runs after the same 300 ms delay, so the page disappears as the
                       // animation ends.
                       ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                       anim.setDuration(300);
                       AnimationSet animSet = new AnimationSet(true);
                       animSet.setInterpolator(new LinearInterpolator());
                       animSet.addAnimation(anim);
                       View view =viewPager.findViewById(viewPager.getCurrentItem());
                       view.startAnimation(animSet);
                       new Handler().postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               deleteImgFromProfile(viewPager);
                           }},300);
                   }catch (Exception e){
                       Log.e("debug","error full:"+e);
                   }
               }
           }else{
               CropImageView cropImage = (CropImageView) findViewById(R.id.two);
               cropImage.rotateImage(-90);

               // width and height swap after the 90 degree rotation
               int cropImageH = cropImage.getLayoutParams().width;
               int cropImageW = cropImage.getLayoutParams().height;

               DisplayMetrics size = getResources().getDisplayMetrics();
               int sWidth = size.widthPixels;
               int sHeight=size.heightPixels;

               // Fits the rotated image to the screen: on 1080x1920 (ratio 0.5625) a 1200x800
               // image (ratio 1.5) becomes 1080x720, and a 600x1200 image (ratio 0.5) becomes
               // 960x1920.
               double screenWH_ratio = (double)sWidth/sHeight;
               double imgWH_ratio = (double) cropImageW/(double) cropImageH;

               if(imgWH_ratio<screenWH_ratio){
                   cropImage.setLayoutParams(new RelativeLayout.LayoutParams((int)(sHeight*imgWH_ratio),sHeight));
               }else {
                   cropImage.setLayoutParams(new RelativeLayout.LayoutParams(sWidth,(int)(sWidth/imgWH_ratio)));
               }
           }
            return true;
        }
        if(id == R.id.action_edit){
            try{
                // Video pages cannot be cropped, so the edit action does nothing on them.
                if(all_imgs.getString(page-1).contains("vv.jpeg"))
                    return super.onOptionsItemSelected(item);
            }catch (Exception e){}
            if(!isEditing){
                try{
                    DisplayMetrics size = getResources().getDisplayMetrics();
                    int sWidth = size.widthPixels;
                    int sHeight=size.heightPixels;
                    RelativeLayout relParent = (RelativeLayout) findViewById(R.id.layout);
                    RelativeLayout relFrame = new RelativeLayout(FullScreen.this);
                    relFrame.setLayoutParams(new RelativeLayout.LayoutParams(sWidth,sHeight));
                    relFrame.setGravity(Gravity.CENTER);
                    relFrame.setBackgroundColor(Color.TRANSPARENT);
                    // The overlay consumes every touch, so the pager underneath cannot be swiped
                    // while cropping.
                    relFrame.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    AppDelegate del = (AppDelegate) getApplication();
                    // The crop area is inset by 5 dp on each side, and its height also loses twice
                    // the value returned by getTopHeight(0).
                    int paddingEnd= (int) (size.density*5);
                    sWidth =sWidth-(2*paddingEnd);
                    sHeight =sHeight-(del.getTopHeight(0)*2)-(paddingEnd*2);
                    ZoomImageView imgv = (ZoomImageView) findViewById(page-1);
                    imgv.setVisibility(View.GONE);
                    final CropImageView cropImage = new CropImageView(FullScreen.this);
                    cropImage.setAdjustViewBounds(true);

                    try{
                        String picName = all_imgs.getString(page-1);
                        // A picture still downloading cannot be cropped; the page view is shown
                        // again and edit mode is not entered.
                        if(imgsBusyDownloading.has(picName)){
                            new android.support.v7.app.AlertDialog.Builder(FullScreen.this)
                                    .setTitle("Alert")
                                    .setMessage("Please wait for the image to download before cropping it.")
                                    .setCancelable(false).setPositiveButton("Okay",null)
                                    .create().show();
                            imgv.setVisibility(View.VISIBLE);
                        }else{
                            // Crops the full file from the private "p" directory, scaled to fit
                            // the inset area as in the rotate branch.
                            Bitmap imgBit= BitmapFactory.decodeFile(getDir("p",MODE_PRIVATE).getAbsolutePath()+"/"+picName);
                            cropImage.setImageBitmap(imgBit);
                            double screenWH_ratio = (double)sWidth/sHeight;
                            double imgWH_ratio = (double)imgBit.getWidth()/(double) imgBit.getHeight();

                            if(imgWH_ratio<screenWH_ratio){
                                cropImage.setLayoutParams(new RelativeLayout.LayoutParams((int)(sHeight*imgWH_ratio),sHeight));
                            }else {
                                cropImage.setLayoutParams(new RelativeLayout.LayoutParams(sWidth,(int)(sWidth/imgWH_ratio)));
                            }
                            // Ids two and one let rotate, Done, back and the reply receiver find
                            // the crop view and its overlay.
                            cropImage.setId(R.id.two);
                            relFrame.setId(R.id.one);
                            relFrame.addView(cropImage);

                            relParent.addView(relFrame);

                            isEditing = true;
                            invalidateOptionsMenu();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("error","failed to get picName fullscreen");
                        isEditing = false;
                        onBackPressed();
                    }
                }catch (Exception e){
                    Log.e("error","failed to edit img full");
                    isEditing = false;
                    onBackPressed();
                }
            }else{
                try{
                    isEditing = false;
                    invalidateOptionsMenu();
                    CropImageView cropImage = (CropImageView) findViewById(R.id.two);
                    Bitmap cropedBitmap = cropImage.getCroppedImage(true);
                    // A crop is accepted only if width plus height is at least 600: 250x300 sums
                    // to 550 and gets the quality alert, while a null result closes the overlay
                    // with no alert.
                    if(cropedBitmap!=null && (cropedBitmap.getWidth()+cropedBitmap.getHeight())>=600){
                        // Registered before the broadcast is sent so the reply cannot be missed;
                        // it is unregistered by the receiver itself, on back while editing, or on
                        // failure.
                        LocalBroadcastManager.getInstance(this).registerReceiver(fullscreenTempCallback, new IntentFilter("fullscreenTempCallback"));

                        // The crop is written at JPEG quality 100 to cache/edited.jpeg, and that
                        // path is sent to the profile screen.
                        File temp_file = new File(getCacheDir(),"edited.jpeg");
                        String temp_path = temp_file.getAbsolutePath();
                        FileOutputStream fosThumb = new FileOutputStream(temp_file);
                        cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosThumb);
                        fosThumb.flush();
                        fosThumb.close();

                        ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.view_pager);
                        int idx = viewPager.getCurrentItem();
                        String imgToRemove;
                        try {
                            imgToRemove=all_imgs.getString(idx);
                        } catch (JSONException e) {
                            Log.e("error","failed to get img to remove:"+e);
                            imgToRemove = "";
                        }
                        // Asks the profile screen to replace the current image with the cropped
                        // file; the reply on fullscreenTempCallback carries "newImgName" on
                        // success.
                        Intent intent = new Intent("profileCallback");
                        intent.putExtra("action", "saveCroppedImg");
                        intent.putExtra("imgDelete", imgToRemove);
                        intent.putExtra("newTempPath",temp_path);
                        LocalBroadcastManager.getInstance(FullScreen.this.getBaseContext()).sendBroadcast(intent);
                    }else{
                        // On rejection the overlay is removed and the page view under it is shown
                        // again.
                        try{
                            ((RelativeLayout)findViewById(R.id.layout)).removeView(findViewById(R.id.one));
                        }catch (Exception e){
                            Log.e("error","failed to get cropped img in full..");
                        }
                        findViewById(page-1).setVisibility(View.VISIBLE);
                        if(cropedBitmap!=null){
                            new android.support.v7.app.AlertDialog.Builder(FullScreen.this)
                                    .setTitle("Alert")
                                    .setMessage("The quality of your cropped image is too low.")
                                    .setCancelable(false).setPositiveButton("Okay",null)
                                    .create().show();
                        }
                    }
                }catch (Exception e){
                    Log.e("error","failed to crop in full");
                    LocalBroadcastManager.getInstance(FullScreen.this).unregisterReceiver(fullscreenTempCallback);
                    onBackPressed();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells the profile screen to delete the current image, then removes it locally and updates
     * the static copy. An empty list closes the viewer; otherwise notifyDataSetChanged rebuilds
     * every page because getItemPosition returns POSITION_NONE. isAnimating is cleared even if
     * this fails, so delete stays usable.
     */
    void deleteImgFromProfile(ImageViewPager viewPager ){
        int removeIdx = viewPager.getCurrentItem();
        try{

            Intent intent = new Intent("profileCallback");
            intent.putExtra("action", "deleteImgFullScreen");
            intent.putExtra("imgDelete",all_imgs.getString(removeIdx));
            LocalBroadcastManager.getInstance(FullScreen.this.getBaseContext()).sendBroadcast(intent);

            all_imgs = removeAtIndexs(all_imgs,removeIdx,-1,-1,-1);
            savedAll_imgs=all_imgs;
            if(all_imgs.length()==0){
                closeFullScreen();
            }else{
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }catch (Exception e){
            Log.e("error","fulls - failed to get img:"+e);
            e.printStackTrace();
        }
        isAnimating = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Restores the status bar before the default back handling runs.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the viewer, except in own-profile mode while editing, where it cancels the
        // crop: it leaves edit mode, removes the overlay, shows the page again and drops the reply
        // receiver.
        if(viewType!=0 || !isEditing){
            // Outside own-profile mode any scheduled retry batch is cancelled so no downloads
            // start after the viewer closes.
            page=-1;
            if(viewOnly!=0){
                if(queueTimer!=null){
                    queueTimer.removeCallbacksAndMessages(null);
                    queueTimer=null;
                }
            }
            closeFullScreen();
        }else{
            isEditing = false;
            invalidateOptionsMenu();
            try{
                ((RelativeLayout)findViewById(R.id.layout)).removeView(findViewById(R.id.one));
                findViewById(page-1).setVisibility(View.VISIBLE);
            }catch (Exception e){
                Log.e("error","failed to get cropped img in full..");
            }
            LocalBroadcastManager.getInstance(FullScreen.this).unregisterReceiver(fullscreenTempCallback);
        }
    }

    /**
     * Clearing the static list makes the next viewer read its images from the intent again.
     * Own-profile mode returns RESULT_OK with page "fullscreen" on the launching intent; the other
     * modes return RESULT_CANCELED.
     */
    private void closeFullScreen(){
        savedAll_imgs = null;
        Intent intent = getIntent();
        if(viewOnly==0){
            intent.putExtra("page", "fullscreen");
            setResult(RESULT_OK, intent);
        }else{
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * Handles the profile screen's reply to saveCroppedImg, unregistering itself first so only one
     * reply is handled. With "newImgName" it shows the cropped bitmap on the current page and
     * replaces that entry with the new name. isEditing is cleared first, so the onBackPressed
     * calls here close the viewer rather than just cancelling the crop.
     */
    private BroadcastReceiver fullscreenTempCallback= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(FullScreen.this).unregisterReceiver(fullscreenTempCallback);
            isEditing = false;
            if(intent.hasExtra("newImgName")){
                invalidateOptionsMenu();
                CropImageView cropImage = (CropImageView) findViewById(R.id.two);
                // The crop is read again before the overlay holding the crop view is removed.
                Bitmap cropedBitmap = cropImage.getCroppedImage(true);

                try{
                    ((RelativeLayout)findViewById(R.id.layout)).removeView(findViewById(R.id.one));
                }catch (Exception e){
                    Log.e("error","failed to get cropped img in full..");
                }

                ZoomImageView imgv = (ZoomImageView) findViewById(page-1);
                imgv.setImageBitmap(cropedBitmap);
                imgv.setVisibility(View.VISIBLE);


                try{
                    ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.view_pager);
                    // put with an index replaces the entry in place, so the list keeps its order
                    // and length.
                    all_imgs.put(viewPager.getCurrentItem(),intent.getStringExtra("newImgName"));
                    savedAll_imgs = all_imgs;
                }catch (Exception e){
                    onBackPressed();
                }


            }else{
                onBackPressed();
            }

        }
    };

    /**
     * Reports to the application object on resume (true with this activity) and on pause (false
     * with null).
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate)getApplication()).activityStartEnd(true,this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate)getApplication()).activityStartEnd(false,null);
    }

}
