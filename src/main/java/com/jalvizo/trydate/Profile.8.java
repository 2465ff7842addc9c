package com.jalvizo.trydate;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen that builds combined section thumbnails, cuts them back into grid tiles, and
 * queues S3 uploads of originals, videos and thumbs.
 */
public class Profile extends AppCompatActivity {

    ArrayList<Integer> sections2Upload;
    static boolean isCreatingThumb;
    int nxtimgVal, needsToCreateThumbs;
    JSONObject queuedFacebookDownload, queuedImgsUpload;
    JSONArray all_imgs, queuedImgThumbsUpload;
    boolean needsToUploadThumbs, originalImgLoaded, forceUploadThumb, stopSavingImags;
    Handler pOrderTimer;
    int maxImgsPerThumb;
    BaseAdapter bAdapt;

    Context appDelCtx;

    /**
     * Builds one combined JPEG per section in queuedImgThumbsUpload, saved as
     * pThumb/<section>.jpeg. Tiles are 300 px high and at most 600 px wide, five to a row with 3
     * px gaps. On success it updates the createThumb counter and then uploads the thumbs, defers
     * them, or sends the order.
     */
    private void createThumbImg(String isLeavingPage){
        int size=all_imgs.length();
        if (size==0){
            return;
        }
        isCreatingThumb=true;
        int saveFromId = 0;

        if (nxtimgVal!=0){
            saveFromId=nxtimgVal;
        }

        File pathThumb, path;
        SharedPreferences prefs;

        AppDelegate del;

        int screenH;
        // A null appDelCtx means this runs as the activity; otherwise dirs, resources and
        // AppDelegate come from that context.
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

        sections2Upload.clear();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel and has no alpha, which the JPEG output would drop
        // anyway.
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

            // The fixed 3000x600 working canvas is trimmed to the drawn area after the loop.
            Bitmap comboImage = Bitmap.createBitmap(3000, 600, Bitmap.Config.RGB_565);
            Canvas comboImageCanvas = new Canvas(comboImage);
            int nextRow = 0, imgAmtUploaded=0;
            float maxWidth4Thumb =0, w = 0, h = 0;

            // Index of the section's first entry in all_imgs. Section 0 starts at 0, and later
            // sections skip three more slots. With maxImgsPerThumb 10, section 1 reads indexes 13
            // to min(22, size-1).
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
                    // These entries neither draw a tile nor advance the row counter.
                    if (!imgN.equals("-1") && !imgN.equals("-2") && i != 4) { //skip the prev button
                        if (imgN.equals("add")) {
                            //*** THIS IS THE LAST ONE IN THE ARRAY ***

                            break;
                        }
                        /* ADD TO THE PROFILE TOP IMAGE */
                        options.inJustDecodeBounds = true; //just gets the img size

                        // The bounds-only pass comes first so inSampleSize can be chosen for the
                        // screen height before the full decode.
                        BitmapFactory.decodeFile(path+"/"+imgN, options);
                        options.inSampleSize = del.calculateInSampleSize(options, screenH);
                        options.inJustDecodeBounds = false; //gets the bitmap
                        Bitmap myImg = BitmapFactory.decodeFile(path+"/"+imgN, options);
                        if (myImg==null){
                            //create w/h ratio and find the correct default image to show
                            int location = imgN.indexOf("_");
                            if (location == -1) {
                                location = imgN.indexOf("|");
                            }
                            double defaultH=300;
                            // Names look like "<id>_<ratio>.jpeg" or "<id>|<ratio>.jpeg", so
                            // "42_1.5.jpeg" gives a 450x300 placeholder. Without either separator
                            // the parse throws and the method returns through the catch.
                            double WH_ratio=Double.parseDouble(imgN.substring(location + 1, imgN.indexOf(".jpeg")));
                            double defaultW=defaultH*WH_ratio;

                            myImg = del.bmsize(BitmapFactory.decodeResource(appDelCtx==null ? getResources() : appDelCtx.getResources(),R.drawable.no_image), (int)defaultW, (int)defaultH);
                        }
                        // Every tile is scaled to 300 px high, so an 800x600 decode becomes
                        // 400x300.
                        double currW=(double)(myImg.getWidth()*300)/myImg.getHeight();
                        double currH=300.0;

                        /* CROP IMAGES THAT ARE TOO WIDE */
                        if (currW>600.0){
                            int imgH = myImg.getHeight();
                            // Keep the left part at 2:1, which scales to exactly 600x300. A
                            // 1200x300 bitmap is cut to 600x300.
                            myImg=Bitmap.createBitmap(myImg, 0, 0, (int)(imgH*600/300.0F), imgH);
                            currW=600;
                        }

                        comboImageCanvas.drawBitmap(del.bmsize(myImg, (int) currW, (int) currH), w, h, null);

                        /* FIGURE OUT IF ITS ON THE MAIN SCREEN OR NOT */
                        int location = imgN.indexOf("_");
                        if (location == -1) {
                            location = imgN.indexOf("|");
                        }
                        // Ids are compared only when nxtimgVal was set; a value of 0 disables
                        // collection.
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
                if (nextRow!=0) {
                    imgAmtUploaded+=nextRow;
                    h+=300;  // section height
                }
                if (w>maxWidth4Thumb) {
                    maxWidth4Thumb=w;
                }
                // Crop to the drawn area. maxWidth4Thumb includes the trailing 3 px gap, so five
                // 400 px tiles give w 2015 and a 2016 px wide result. If no tile was drawn, h is
                // 0, createBitmap throws, and the catch below ends the method.
                comboImage=Bitmap.createBitmap(comboImage, 0, 0, (int)maxWidth4Thumb+1, (int)h);  // trim to the used area

                // This is the byte budget handed to compressImgSize, 25000 per drawn tile; 7 tiles
                // give 175000.
                double maxSize = imgAmtUploaded*25000;
                comboImage.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(comboImage, maxSize, 90), fosThumb);
                comboImage.recycle();
                fosThumb.flush();
                fosThumb.close();

            } catch (JSONException e) {
                // Any failure returns from the whole method. Later sections are not built,
                // isCreatingThumb stays true, and the createThumb counter below is left unchanged.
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
            prefs = getSharedPreferences("info", 0);
        } else {
            prefs = appDelCtx.getSharedPreferences("info", 0);
        }

        // createThumb counts pending thumb builds. One finished build removes a value of 1 or less
        // and decrements larger ones.
        int val = prefs.getInt("createThumb", 0);
        if (val <= 1) {
            prefs.edit().remove("createThumb").apply();
        } else {
            prefs.edit().putInt("createThumb", val - 1).apply();
        }

        isCreatingThumb=false;
        // With "0", thumbs upload now only if no originals are queued, otherwise
        // needsToUploadThumbs defers them. For any other value, pending pOrderTimer callbacks are
        // cancelled and the order is sent at once.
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

    public void uploadThumbImgs(Context ctx){
        if (needsToUploadThumbs){
            needsToUploadThumbs=false;
        }

        // appDelCtx takes priority over the argument, and with neither the activity itself is
        // used.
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

                // currentTimeMillis/100 exceeds the int range, so the cast wraps and can be
                // negative. abs removes the sign, except for Integer.MIN_VALUE. The value does not
                // grow steadily over time.
                int currentTime = Math.abs((int) (System.currentTimeMillis() / 100));

                TransferUtility transferUtility = new TransferUtility(del.amazon, ctx);

                // The key is pThumb/<aws_id>/<section><split><devId>-<time>.jpeg. The split is
                // read through this activity's preferences, not ctx, and defaults to "|".
                TransferObserver transfer = transferUtility.upload(
                        "trydate",
                        "pThumb/" + aws_id + "/" + queuedImgThumbsUpload.get(f) + getSharedPreferences("info", 0).getString("aws_split","|") + devId + "-" + currentTime + ".jpeg",
                        file);

                uploadImg(transfer, false, thumbName, 3);

            } catch (Exception e) {
                Log.e("error","pro to String e:"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts uploads of queued originals. Facebook entries are downloaded first and uploaded
     * from their callback. Entries whose local file is missing are dropped from queuedImgsUpload
     * and the queue timer is rerun on the UI thread.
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

        String aws_id=ctx.getSharedPreferences("info", 0).getString("aws_id","");

        JSONArray removeFromQue=null;
        JSONObject leftQueuedUploads;
        try {
            // The copy goes through a string round trip, so dropping the Facebook keys leaves
            // queuedImgsUpload untouched.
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

            // The fallback iterates the live queue, so Facebook entries are not excluded from the
            // direct uploads.
            leftQueuedUploads=queuedImgsUpload;
        }

        Iterator<String> keys=leftQueuedUploads.keys();
        while (keys.hasNext()){
            String curImgN, curName=keys.next();
            curImgN=curName;

            File pathToImg = new File(p, curImgN);

            if (pathToImg.exists()) {
                createAWSUpload(del.amazon, ctx, aws_id, curImgN, pathToImg);
            } else {
                // Removals are collected and applied after the loop because in the fallback path
                // leftQueuedUploads is queuedImgsUpload itself, and removing keys while iterating
                // them breaks the iteration.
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

        // This is set unconditionally, even when nothing was queued.
        needsToUploadThumbs=true;
    }

    /**
     * Cuts nimg back into tiles using the createThumbImg layout, caches each tile in the temp
     * folder under its name, and sets it into the view with the computed id.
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
        // This follows the same start rule as createThumbImg but with a fixed 10, so tiles line up
        // with the thumb only when maxImgsPerThumb is 10.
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
                    // Without a separator the width is 0, createBitmap throws, and the blank image
                    // is used.
                    if (location==-1){
                        currW=0;
                    } else {
                        WH_ratio = Double.parseDouble(imgN.substring(location + 1, imgN.indexOf(".jpeg")));
                        currW = WH_ratio * currH;
                        if (currW>600.0){
                            currW=600.0;
                        }
                    }

                    // With allowLoad 1 a tile is cut and the view is set, while 0 and -1 leave the
                    // view as it is. The layout position still advances in every case. The first
                    // tile of section 0 is skipped when the original image is already loaded.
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

                    thumbTag++;
                    // Like createThumbImg, rows hold five tiles with 3 px gaps. After the fifth
                    // tile the next one starts at x 0, 300 px lower.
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

                if (allowLoad==1) {
                    // Stopping here returns from the whole method, not just this tile.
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

                    final View myv=iv;
                    // This copy of mystart is for the runnable, since mystart keeps changing.
                    int endedStart=mystart;

                    if (!stopSavingImags && nimg!=null) {
                        try {
                            // cache the thumb in the temp folder
                            FileOutputStream fos = new FileOutputStream(tempPath +"/"+imgN);
                            myThumb.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(myThumb, 70000.0, 90), fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception | OutOfMemoryError e) {
                            Log.e("error","pro file e:"+e);
                            e.printStackTrace();
                        }
                    }

                    final Bitmap mb=myThumb;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked again because it may be set between posting and
                            // running.
                            if (!stopSavingImags) {
                                if (myv != null) {
                                    ((RecyclingImageView) myv.findViewById(R.id.picture)).setImageBitmap(mb);
                                } else { //view was not found before, look it up again
                                    View retryView = findViewById(endedStart);
                                    if (retryView!=null) {
                                        ((RecyclingImageView) retryView.findViewById(R.id.picture)).setImageBitmap(mb);
                                    }
                                }
                                // The tile for id 0 is also shown in view 4.
                                if (endedStart==0){
                                    View fourthView = findViewById(4);
                                    if (fourthView!=null) {
                                        ((RecyclingImageView) fourthView.findViewById(R.id.picture)).setImageBitmap(mb);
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
            // View ids skip 1, 4 and 5, so section 0 fills ids 0, 2, 3, 6, 7, 8 and on. Later
            // sections start at section*10+3 and run on without gaps.
            mystart++;
            if (mystart==1){
                mystart++;
            } else if (mystart==4) {
                mystart++;
                mystart++;
            }
        }
    }

    void createAWSUpload(AmazonS3Client amazon, Context myCtx, String aws_id, String imgName, File file){
        String originalImgName=imgName;
        boolean isVideo=false;

        try {
            // Names containing "vv.jpeg" are videos. The key ends in .mp4 under pVideo/, the file
            // is always pvideo.mp4 in the files dir, and uploadImg still gets the .jpeg name.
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
     * Loads imgInfo[0] and saves it to file, then loads imgInfo[2] and overwrites the file if it
     * is large enough, dequeues it and starts its upload. Index 1 is not read here.
     */
    void downloadFromFb(final JSONArray imgInfo, final AppDelegate del, final Context myCtx, final String aws_id, final String imgName, final File file){

        // Nothing is cached, and bitmaps are decoded as RGB_565.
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
                                    // An image whose width plus height is below 600 counts as a
                                    // failure with code 1, while load and JSON failures pass 0.
                                    if (loadedImage.getWidth()+loadedImage.getHeight()<600){
                                        failureFbDownloadCount(imgInfo, imgName, del, 1);
                                    } else {
                                        // The entry is removed before the length check so the last
                                        // finished download triggers the thumb build and grid
                                        // refresh.
                                        queuedFacebookDownload.remove(imgName);
                                        saveImgWithCompress(loadedImage, file, del);
                                        if (queuedFacebookDownload.length()==0){
                                            // Thumbs are built here only when appDelCtx is set or
                                            // forceUploadThumb is on. needsToCreateThumbs is
                                            // zeroed first, so only one build is launched.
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
}
