/*
 * Lets the user trim a picked video, shrinks the result and hands back a thumbnail. onCreate
 * resolves the "path" extra to a file path and sets up the trimmer to write to temp_pvideo.mp4. On
 * save, it starts compressVideoSize on the thread pool. That task converts temp_pvideo.mp4 into
 * pvideo.mp4, or renames it when conversion fails, then writes a JPEG thumbnail to the cache and
 * returns its path under result code 102. A cancel, a missing trimmer view or an unresolved path
 * closes the activity without setting a result.
 */
package com.jalvizo.trydate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvizo.trydate.Other.VideoResolutionChanger;

import java.io.File;
import java.io.FileOutputStream;

public class VideoTrim extends AppCompatActivity {

    /**
     * All file work here runs off the UI thread; the result or the cancel is posted back with
     * runOnUiThread. Errors outside the inner handlers reach the Throwable catch and are only
     * logged, which leaves the activity open.
     */
    public class compressVideoSize extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {

        try {
            Log.e("debug", "compressing video started..");
            //creating compressed video
            File fileToTrim = new File(getFilesDir(), "temp_pvideo.mp4");
            //check if there's already a file stored as "pvideo.mp4"
            if (new File(getFilesDir(), "pvideo.mp4").exists()) {
                // Any earlier pvideo.mp4 is removed so the output path starts fresh.
                new File(getFilesDir(), "pvideo.mp4").delete();
            }
            //creating output file with the name..
            String compressedPath = fileToTrim.getAbsolutePath().replace("temp_pvideo.mp4", "pvideo.mp4");
            //running the compression steps
            try {
                VideoResolutionChanger videoResChanger = new VideoResolutionChanger();
                // Converts temp_pvideo.mp4 into compressedPath, which is the same files directory
                // with the name pvideo.mp4.
                videoResChanger.changeResolution(fileToTrim, compressedPath);
            } catch (Exception ex) {
                // On failure the uncompressed trim is kept. The temp file is renamed to pvideo.mp4
                // and fileToTrim is pointed at it, so the thumbnail is taken from the surviving
                // file. vidCompress is stored as "0" in the "info" preferences.
                Log.e("debug", "vid trim ex:" + ex);
                File outputFile = new File(compressedPath);
                if(!outputFile.exists()) {
                    outputFile.createNewFile();
                }
                fileToTrim.renameTo(outputFile);
                fileToTrim = outputFile;
                try {
                    SharedPreferences settings = getSharedPreferences("info", Context.MODE_PRIVATE);
                    settings.edit().putString("vidCompress", "0").apply();
                } catch (Exception ex2) {
                }
            }

            //obtaining thumbnail
            Bitmap bMap = null;
            try {
                // ThumbnailUtils returns null rather than throwing when it cannot read the video.
                // In that case bMap.compress below throws, and the catch closes the activity.
                bMap = ThumbnailUtils.createVideoThumbnail(fileToTrim.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            }catch(Exception ex2){
                bMap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
            }

            //deleting the old file
            new File(getFilesDir(), "temp_pvideo.mp4").delete();

            //creating the temporary photo file for storing the bitmap
            try {
                File tempFilePhoto = new File(getCacheDir(), "tmpPhoto.jpeg");
                //writing data to file
                FileOutputStream fos = new FileOutputStream(tempFilePhoto);
                // Writes the thumbnail as a JPEG at quality 90 of 100.
                bMap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

                //getting paths
                final String finalPath = tempFilePhoto.getAbsolutePath();
                runOnUiThread( new Runnable(){
                    public void run(){
                        // The activity's own launching intent carries newTempPath back to the
                        // caller. setResult runs before finish so the result is delivered.
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("newTempPath", finalPath);
                        Log.e("debug", "setting result");
                        setResult(102, returnIntent);
                        finish();
                    }
                });
            }catch(Exception ex){
                // Any failure writing the thumbnail closes the activity without setting a result.
                Log.e("error", "prof save compress 2:"+ex);
                runOnUiThread( new Runnable(){
                    public void run(){
                        onBackPressed();
                        finish();
                    }
                });
            }

        }catch(Throwable t) {
            Log.e("debug", "something wrong.. t2:"+t);
        }

            // Always returns null; results reach the caller only through setResult.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);

        //setting the action bar title
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Edit Your Video");
            }
        } catch (Exception ex) {}


        //loading activity elements
        final Intent intent = getIntent();
        // If the layout has no timeLine trimmer, or the path cannot be resolved, the activity
        // closes at once.
        K4LVideoTrimmer mVideoTrimmer =  (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            String path = generatePath(Uri.parse(intent.getStringExtra("path")));
            if(path != null) {

                //the trimmed video is written to "temp_pvideo.mp4"
                mVideoTrimmer.setVideoURI(Uri.parse(path));
                // The trimmer gets a maximum duration of 10. Its output goes to temp_pvideo.mp4 in
                // the files directory, which is the file compressVideoSize later reads.
                mVideoTrimmer.setMaxDuration(10);
                mVideoTrimmer.setDestinationPath(new File(getFilesDir(), "temp_pvideo.mp4").getAbsolutePath());
                //listening actions
                mVideoTrimmer.setActionListen(new K4LVideoTrimmer.ActionListen() {
                    @Override
                    public void onCancelClick() {
                        onBackPressed();
                        finish();
                    }

                    @Override
                    public void progressStartEnd() {
                        // Covers relParent with a full-size overlay holding a centered spinner.
                        // Nothing here removes the overlay, so it stays until the activity
                        // finishes.
                        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.relParent);
                        if(parentView != null){
                            //overlaying the progress
                            RelativeLayout disabledView = new RelativeLayout(VideoTrim.this);
                            //stopping the touch events
                            disabledView.setOnTouchListener(new View.OnTouchListener(){
                                public boolean onTouch(View v, MotionEvent event){
                                    // Returning true consumes every touch, so nothing under the
                                    // overlay can be used while processing runs.
                                    return true;
                                }
                            });
                            //adding progress
                            ProgressBar spin = new ProgressBar(VideoTrim.this, null, android.R.attr.progressBarStyle);
                            RelativeLayout.LayoutParams paramsSpin = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            paramsSpin.addRule(RelativeLayout.CENTER_IN_PARENT);
                            spin.setLayoutParams(paramsSpin);
                            disabledView.addView(spin);
                            //adding the overlay to view
                            parentView.addView(disabledView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }

                    @Override
                    public void onSaveClick(boolean saved) {

                        // The task is started from the UI thread, as AsyncTask requires.
                        // THREAD_POOL_EXECUTOR lets it run beside other tasks instead of queuing
                        // on the serial default.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    new compressVideoSize().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }catch(Throwable t){
                                    Log.e("debug", "something wrong.. t:"+t);
                                }
                            }
                        });

                    }
                });
            } else {
                onBackPressed();
                finish();
            }
        } else {
            onBackPressed();
            finish();
        }

    }

    //tries to obtain the path from the given uri
    public String generatePath(Uri uri) {
        String filePath = null;
        // On KitKat and later, document URIs are tried first. When that yields null, a MediaStore
        // DATA query on the URI itself is tried, and after that the URI's own path is used. So the
        // result is null only when uri.getPath() is null.
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat) {
            filePath = generateFromKitkat(uri);
        }
        if (filePath == null) {
            // Reads the DATA column of the first row; an empty cursor leaves filePath null.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
            }
            filePath = filePath == null ? uri.getPath() : filePath;
        }
        return filePath;
    }
    /**
     * Looks up the number after the colon in a document id as a video _ID in external MediaStore.
     * For example, an id "video:42" queries _ID = 42. The Images and Audio constants name the same
     * _data and _id columns the Video table uses. A non-document URI, a null cursor or no matching
     * row gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String generateFromKitkat(Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String[] idParts = wholeID.split(":");
            // An id with no colon-separated second part cannot be looked up.
            if (idParts.length < 2) {
                return null;
            }
            String id = idParts[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Audio.Media._ID + "=?";
            Cursor cursor = getContentResolver().
                    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }
    @Override
    protected void onResume(){
        // Reports this activity as current to AppDelegate. onPause clears that with false and
        // null, so the two calls stay paired.
        super.onResume();
        // Track current activity
        AppDelegate application = ((AppDelegate)getApplication());
        application.activityStartEnd(true, VideoTrim.this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Track current activity
        AppDelegate application = ((AppDelegate)getApplication());
        application.activityStartEnd(false, null);
    }
}
