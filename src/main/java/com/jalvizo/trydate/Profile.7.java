package com.jalvizo.trydate;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen that uploads profile images, videos and thumbnail sheets to S3 and keeps the
 * upload queues in tbl_info. When appDelCtx is set, the code runs without this activity's UI: it
 * skips all grid updates and uses appDelCtx for preferences, directories and the AppDelegate.
 */
public class Profile extends AppCompatActivity {

    int maxImgsPerThumb;
    Context appDelCtx;
    JSONObject queuedImgsUpload;
    JSONArray all_imgs;
    JSONArray queuedImgThumbsUpload;
    JSONObject queuedFacebookDownload;

    boolean needsToUploadThumbs;
    boolean stopSavingImags;

    /**
     * Views of one grid cell, kept as the cell's tag. Cells are looked up with
     * findViewById(position), so a cell's view id must equal its index in the grid.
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
     * Attaches a listener to an S3 transfer. On completion it updates the matching queue and
     * refreshes the grid cell. maxTries caps how many times the listener is attached again after
     * an exception in the completion handling.
     */
    private void uploadImg(final TransferObserver transferObserver, final boolean isVideo, final String imgName, final int maxTries) {

        final String path = transferObserver.getAbsoluteFilePath();
        // A thumbnail sheet is recognised only by its local path containing "pThumb".
        final boolean isThumb = path.contains("pThumb");
        // Snapshot of the image order, used later to tell whether the grid was reordered while the
        // upload ran.
        final String prevOrder = all_imgs.toString();
        // Thumbnails and runs without the UI never have a grid cell, so they get -1.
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
                            // The thumb queue is keyed by the name without ".jpeg"; once it is
                            // empty the order upload starts.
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
                            // After a video finishes, the image file with the same name is
                            // uploaded from the "p" directory under pImg/<aws_id>/. It goes
                            // through this method as a non-video with 3 retries.
                            TransferObserver transferObserver = transferUtility.upload("trydate", "pImg/" + ctx.getSharedPreferences("info", 0).getString("aws_id", "") + "/" + imgName, new File(ctx.getDir("p", 0), imgName));
                            uploadImg(transferObserver, false, imgName, 3);
                        } else {

                            queuedImgsUpload.remove(imgName);
                            // Thumbnail sheets go up only once every queued full image has
                            // finished.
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
                                            // If all_imgs changed since the upload started, the
                                            // cell position captured at start may be stale, so it
                                            // is looked up again by name.
                                            int myPos = !prevOrder.equals(all_imgs.toString()) ? getImageLocation(imgName) : position;
                                            if (myPos != -1) {
                                                View child = gridView.findViewById(myPos);
                                                if (child != null) {
                                                    ViewHolder holder = (ViewHolder) child.getTag();
                                                    RelativeLayout loading = holder.loadOverlay;
                                                    if (loading != null) {
                                                        loading.setVisibility(View.INVISIBLE);
                                                        loading.setAlpha(0);
                                                        // The cell at position 4 also clears the overlay of
                                                        // cell 0, which appears to mirror it. Position 4 is
                                                        // likewise skipped when thumbnails are cut.
                                                        if (myPos == 4) {
                                                            View placeHolder = findViewById(R.id.gridview).findViewById(0);
                                                            if (placeHolder != null) {
                                                                ViewHolder cachedView = (ViewHolder) placeHolder.getTag();
                                                                loading = cachedView.loadOverlay;
                                                                if (loading != null) {
                                                                    loading.setVisibility(View.INVISIBLE);
                                                                    loading.setAlpha(0);
                                                                }
                                                                GridView gd2 = (GridView) findViewById(R.id.gridview);
                                                                gd2.invalidateViews();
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
                            // The retry attaches a new listener to the same observer. It does not
                            // start a new transfer.
                            uploadImg(transferObserver, isVideo, imgName, maxTries - 1);
                            Log.e("error", "pro aw err:" + e);
                        }
                    }
                    // Runs after every completed transfer, even when the handling above threw.
                    imgQueTimer();
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // Progress text only for full uploads shown in the grid. A "vv.jpeg" name gets
                // progress only when it is the video upload itself.
                if ((isVideo || !imgName.contains("vv.jpeg")) && (appDelCtx == null && !isThumb && transferObserver.getState() != TransferState.COMPLETED) && percent != null) {
                    // For example, 512 of 2048 bytes gives 25.0, shown as "25%".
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


    Handler imgQueUpdate;

    /**
     * Debounce: each call cancels the pending write and restarts the 400 ms delay, so a burst of
     * completions causes one database write.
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
     * Persists all three queues. Only the keys of queuedImgsUpload are stored, as a JSON array.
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
            SharedPreferences m = appDelCtx == null ? getSharedPreferences("info", 0) : appDelCtx.getSharedPreferences("info", 0);
            // After a successful save with thumbnails still pending, "qUpSec" is dropped from
            // preferences.
            m.edit().remove("qUpSec").apply();
        }
    }

    /**
     * Merges addedImgsVerify into the stored pVerify list when add is true and removes those
     * entries otherwise, then writes the result back.
     */
    void updateImgsVerify(JSONArray addedImgsVerify, boolean add) {
        AppDelegate del = appDelCtx != null ? (AppDelegate) (appDelCtx.getApplicationContext()) : (AppDelegate) (getApplication());
        JSONArray pVerify;
        try {
            pVerify = del.getPVerifyAndlUpdate().getJSONArray(1);
        } catch (Exception e) {
            // If the stored list cannot be read, the code starts from an empty list, and the write
            // below replaces what was stored.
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
        int size = all_imgs.length();
        if (size == 0)
            return;
        String userid;
        File tempPath;
        File thumbLocation;
        if (appDelCtx == null) {
            userid = getSharedPreferences("info", 0).getString("i", "");
            tempPath = new File(getCacheDir(), "pThumb");
            thumbLocation = getDir("pThumb", 0);
        } else {
            userid = appDelCtx.getSharedPreferences("info", 0).getString("i", "");
            tempPath = new File(appDelCtx.getCacheDir(), "pThumb");
            thumbLocation = appDelCtx.getDir("pThumb", 0);
        }
        if (!tempPath.isDirectory())
            tempPath.mkdir();
        tempPath = new File(tempPath, userid);
        if (!tempPath.isDirectory())
            tempPath.mkdir();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the sheet bitmap.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap nimg = null;
        double w = 0;
        int h = 0;
        int numigim = 0;
        // An empty givenNames means every image is written to the cache.
        boolean saveAll = givenNames.size() == 0;
        AppDelegate del = (AppDelegate) (getApplication());
        for (int i = 0; i < size; i++) {
            try {
                String imgN = all_imgs.getString(i);
                // Placeholders "-1" and "-2" and index 4 are not on the sheets and do not advance
                // the count. "add" marks the end of real images.
                if (imgN.equals("-1") || imgN.equals("-2") || i == 4)
                    continue;
                if (imgN.equals("add")) {
                    return;
                }
                numigim++;
                if ((numigim - 1) % maxImgsPerThumb == 0) {
                    // Evaluated at the first image of each sheet. With maxImgsPerThumb 10, image 1
                    // reads sheet 0 and image 11 reads sheet 1. A missing sheet stops all
                    // processing.
                    int secNum = numigim / maxImgsPerThumb;
                    nimg = BitmapFactory.decodeFile(thumbLocation + "/" + secNum + ".jpeg", options);
                    if (nimg == null) {
                        return;
                    }
                    h = 0;
                    w = 0;
                }
                // The width/height ratio sits between "_" (or "|") and the extension. For example,
                // "x_1.5.jpeg" gives 1.5. A name that fails to parse keeps 1.
                int location = imgN.indexOf("_");
                if (location == -1)
                    location = imgN.indexOf("|");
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
                // Tiles are 300 px tall and 300 × ratio wide, capped at 600. A ratio of 1.5 gives
                // 450.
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
                // Skipped tiles still advance the offsets below, so later tiles stay aligned on
                // the sheet.
                if (!doNotAddToCache)
                    resizeImg = Bitmap.createBitmap(nimg, (int) w, h, (int) currW, thumbimgHeight);
                int maxInR = 5;
                // Five tiles per row with a 3 px gap. After a 450 px tile, the next one starts at
                // x = 453.
                if (numigim % maxInR == 0) {
                    h += thumbimgHeight;
                    w = 0.0;
                } else
                    w += 3 + currW;
                if (!doNotAddToCache) {
                    // Checked before each write, so setting stopSavingImags ends the loop at the
                    // next saved tile.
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
}
