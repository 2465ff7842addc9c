package com.jalvizo.trydate;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class Profile extends AppCompatActivity {

    boolean originalImgLoaded;
    Handler retryDownload;
    /**
     * Each entry holds [userId, thumbs array, image name, section, image height] for a later
     * downImg call.
     */
    ArrayList<JSONArray> queuedImgLoads;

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
                    // A missing or undecodable file leaves the thumbnails untouched.
                    if (img != null)
                        displayThumbs(img, info.jsonA, info.section);
                    break;
            }
            return null;
        }
    }

    class BgData {
        String action;
        Bitmap img;
        File home;
        JSONArray jsonA;
        int section;
    }

    void downImg(final String userId, final JSONArray thumbsA, final String imgN, final int section, final int imgH, final AppDelegate del) {
        String urlpath = "https://s3.amazonaws.com/trydate/";
        final int thumsASize = thumbsA.length();
        String dir;
        // An empty thumbs array means the full profile image is fetched rather than a thumbnail.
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
                    if (thumsASize != 0) {
                        // Rows of five thumbnails at 300 px each, rounded up: 7 thumbs give
                        // ceil(7/5) = 2 rows, so 600 px.
                        int neededHeight = (int) Math.ceil((double) thumsASize / 5) * 300;
                        int width = bmp.getWidth();
                        int height = bmp.getHeight();
                        if (neededHeight > height) {
                            // Multiplying before dividing keeps the aspect ratio without losing
                            // precision: 400x300 stretched to 600 tall becomes 400*600/300 = 800
                            // wide.
                            width *= neededHeight;
                            width = (int) ((double) width / (double) height);
                            height = neededHeight;
                        }
                        return Bitmap.createScaledBitmap(bmp, width, height, false);
                    } else return bmp;
                } catch (Exception | OutOfMemoryError e) {
                    // Any scaling failure, including running out of memory, falls back to the
                    // unscaled bitmap rather than dropping the image.
                    return bmp;
                }
            }
        }).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Clears any pending retry so only one timer is live; each new failure pushes the
                // retry back another 8 seconds.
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
                    // Packs the call arguments in the order timerConn reads them back. A parse
                    // failure is logged and that load is not retried.
                    JSONArray saveA = new JSONArray("['" + userId + "'," + thumbsA + ",'" + imgN + "'," + section + "," + imgH + "]");
                    queuedImgLoads.add(saveA);
                } catch (Exception e) {
                    Log.e("error", "pro(e9):" + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (thumsASize == 0) {
                    // Set as soon as the full image arrives, even if resizing or saving below
                    // fails.
                    originalImgLoaded = true;
                    try {
                        int idx = 0;
                        idx+=4;
                        View profImg = findViewById(0);
                        View profImg2 = findViewById(idx);

                        int nImgHeight = loadedImage.getHeight();
                        // Downscales only when the image is more than twice the target height,
                        // then fits it to imgH: 1000 tall with imgH 400 and width 600 gives
                        // 600*400/1000 = 240 wide.
                        if (nImgHeight > imgH * 2) {
                            int nImgWidth = loadedImage.getWidth();
                            nImgWidth *= imgH;
                            nImgWidth = (int) ((double) nImgWidth / (double) nImgHeight);
                            loadedImage = del.bmsize(loadedImage, nImgWidth, imgH);
                        }

                        //save original profile pic
                        try {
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
                    try {
                        BgData bgData = new BgData();
                        bgData.action="setImgs";
                        bgData.img = loadedImage;
                        bgData.jsonA = thumbsA;
                        bgData.section = section;
                        // Runs on the thread pool so thumbnail work does not wait behind other
                        // serial tasks.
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

    void timerConn() {
        Log.e("debug", "timer conn called");
        if (queuedImgLoads.size() != 0) {
            Log.e("debug", "queuedImgLoads:" + queuedImgLoads);
            // Works on a copy and empties the queue first, so loads that fail again during this
            // pass are queued for the next retry instead of being replayed now.
            ArrayList<JSONArray> temp = new ArrayList<>(queuedImgLoads);
            queuedImgLoads.clear();
            AppDelegate del = (AppDelegate) this.getApplication();
            for (JSONArray holderA : temp) {
                try {
                    // Entry order must match what the failure listeners write: userId, thumbs
                    // array, image name, section, height.
                    downImg(holderA.getString(0), holderA.getJSONArray(1), holderA.getString(2), holderA.getInt(3), holderA.getInt(4), del);
                } catch (Exception e) {
                    Log.e("error", "pro e(10):" + e);
                    e.printStackTrace();
                }
            }
        }
    }
}
