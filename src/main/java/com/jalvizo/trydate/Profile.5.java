package com.jalvizo.trydate;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.GridView;
import com.jalvizo.trydate.FbGallery.FacebookPhotoPickerActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    private BroadcastReceiver profileCallback;
    String mCurrentPhotoPath;
    int CAMERA_REQUEST;
    int VIDEO_REQUEST;
    int fromAccount;
    JSONArray all_imgs;
    Handler pOrderTimer, imgQueUpdate;
    JSONArray queuedImgThumbsUpload;
    Context appDelCtx;
    int maxImgsPerThumb, nxtImg, allowMoreUpload, needsToCreateThumbs, nxtimgVal, firstTimePopUpType;
    static boolean isCreatingThumb;
    ArrayList<Integer> sections2Upload;
    String originalProfImg;
    BaseAdapter bAdapt;
    static JSONObject imgsBusyDownloading = new JSONObject();
    JSONObject imgsToUpload, prevImgs;
    String[] imgOrder;

    void showGallery(final int max){
        if(checkIfAllowedEdit() && allowMoreUpload == 1){
            boolean isVideoSupport;
            int sdk = Build.VERSION.SDK_INT;
            SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
            // Video is offered only on API 18+ and when aws_split is "_".
            if(sdk >= 18 && prefs.getString("aws_split", "|").equals("_"))
                isVideoSupport = true;
            else
                isVideoSupport = false;

            final CharSequence[] items;

            // With video on, every option index is one higher. getActionDialogue maps indices by
            // isVideoSupport.
            if(isVideoSupport)
                items = new String[]{"Upload a video", "Take a Photo", "Choose Existing","Choose from Facebook"};
            else
                items= new String[]{"Take a Photo", "Choose Existing","Choose from Facebook"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertTheme);

            final boolean isVideoSupportFinal = isVideoSupport;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int item) {
                    SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
                    takeShot = prefs.getInt("takeShot", 0) == 1;
                    // If the camera check fails in takeShot mode, the choice is only stored in
                    // tempMax and tempItem here.
                    if(takeShot && !checkCamera(Profile.this, 6)){
                        tempMax = max;
                        tempItem = item;
                    }else
                        getActionDialogue(item, isVideoSupportFinal, max);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    boolean takeShot;
    int tempMax, tempItem;
    void getActionDialogue(int item, boolean isVideoSupport, int max){
        switch(item) {
            case 0:
                if(isVideoSupport){
                    boolean hasVideo = false;
                    int sizeI = all_imgs.length();
                    for(int i = 0; i < sizeI; i++){
                        try {
                            // A "vv.jpeg" name marks the video; only one is allowed.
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
                        final CharSequence[] items2 = { "Take a Video", "Choose Existing Video"};

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AlertTheme);
                        builder2.setItems(items2, new DialogInterface.OnClickListener() {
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
                        AlertDialog alert2 = builder2.create();
                        alert2.show();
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

    void openFbGallery(Context ctx, int max){
        // In takeShot mode the Facebook option goes through AppDelegate with action type 2 instead
        // of the picker.
        if(takeShot)
            takeAPhoto(2, max, ctx);
        else{
            Intent intent = new Intent(ctx, FacebookPhotoPickerActivity.class);
            // The picker receives the pick-id-to-name map, so it knows which photos are already in
            // use.
            intent.putExtra("prevImgs", prevImgs.toString());
            SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
            int fMax = prefs.getBoolean("rqst_pImg", false) ? 1 : max;
            intent.putExtra("max", fMax);
            startActivityForResult(intent, 1);
        }
    }

    public void takeAPhoto(int actionType, int max, Context ctx) {
        ((AppDelegate) getApplication()).takeAPhoto(actionType, max, ctx, this);
    }



    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own unique part, so two captures in the same second still get
        // different files.
        File image = File.createTempFile(imageFileName,  ".jpg",  storageDir);
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    public void saveImgs(int requestCode, Intent data){
        // Only the camera result may arrive with null data, because the photo was already written
        // to mCurrentPhotoPath; every other request needs the Intent.
        if(data != null || requestCode == CAMERA_REQUEST){
            if(requestCode == CAMERA_REQUEST || requestCode == VIDEO_REQUEST || requestCode == 101 || requestCode == 102){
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
                // BitmapFactory rounds inSampleSize down to a power of two, so 15 decodes at 1/8
                // per side. The image is only needed for its aspect ratio.
                options.inSampleSize = 15;
                options.inJustDecodeBounds = false;
                img = BitmapFactory.decodeFile(mCurrentPhotoPath, options);

                if(requestCode == CAMERA_REQUEST)
                    img = del.getCorrectOrientation(img, mCurrentPhotoPath);

                String imgId;
                // Result 102 gets the fixed id "video". editAll_images turns that into a name
                // ending "vv.jpeg", which is how an existing video is detected.
                if(requestCode == 102)
                    imgId = "video";
                else
                    imgId = String.valueOf((int) (System.currentTimeMillis() / 1000L));
                ArrayList<String> temp_imgOrder = new ArrayList<>();
                JSONObject temp_imgsToUpload = new JSONObject();
                try{
                    // Stored as a single-quoted array string: [path, width/height, requestCode,
                    // "", ""]. editAll_images reads index 0 as the local path and index 1 as the
                    // ratio, so 600x800 gives "0.75".
                    temp_imgsToUpload.put(imgId, "['" + mCurrentPhotoPath + "','" + (double) img.getWidth()/img.getHeight() + "','" + requestCode + "','','']");
                    temp_imgOrder.add(imgId);
                }catch (Exception e){ e.printStackTrace();return;}

                data = getIntent();
                data.putExtra("page", "gallery");
                data.putExtra("imgOrder", temp_imgOrder.toArray(new String[temp_imgOrder.size()]));
                data.putExtra("imgsToUpload", temp_imgsToUpload.toString());
                // From here on, every single capture or trim result looks like a one-item gallery
                // pick under CAMERA_REQUEST. That routes it to the blocking save below.
                requestCode = CAMERA_REQUEST;
            }

            int prevAllImgSize = all_imgs.length();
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
                    if(addOrder.length != 0){
                        int len1 = imgOrder.length;
                        int len2 = addOrder.length;
                        String[] combinedOrder = new String[len1 + len2];

                        System.arraycopy(imgOrder, 0, combinedOrder, 0, len1);
                        System.arraycopy(addOrder, 0, combinedOrder, len1, len2);
                        imgOrder = combinedOrder;

                        // Further picks are refused by showGallery while this stays 0.
                        allowMoreUpload = 0;

                        final SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                        try {
                            imgsToUpload = new JSONObject(data.getStringExtra("imgsToUpload"));
                            prefs.edit().putString("qSave", imgsToUpload.toString()).apply();
                            // Arrays.toString gives "[a, b]" with unquoted items, not JSON.
                            prefs.edit().putString("qSaveO", Arrays.toString(imgOrder)).apply();
                        } catch (Exception e) {
                            imgsToUpload = new JSONObject();
                            e.printStackTrace();
                        }

                        // New names are numbered from prevNxtImg upward, one per entry in
                        // imgOrder, and nxtImg moves past them.
                        int prevNxtImg = nxtImg;
                        nxtImg += imgOrder.length;
                        editAll_images(prevNxtImg);

                        prefs.edit().putString("qUpSec", new JSONArray(sections2Upload).toString()).apply();

                        saveAll_img("1");
                        if(requestCode == CAMERA_REQUEST){
                            CAMERA_REQUEST = 0;
                            try {
                                // get() blocks the UI thread until the background save finishes.
                                // The other path below returns at once.
                                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "saveImgs", String.valueOf(prevNxtImg), "wait").get();
                            } catch (InterruptedException | ExecutionException e) {
                                Log.e("error", "pro bg:" + e);
                                e.printStackTrace();
                            }
                        }else{
                            new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "saveImgs", String.valueOf(prevNxtImg), "wait");
                        }

                        // After one second, popup type 1 moves to 2 with a gallery hint. Type 2
                        // shows the reorder hint, then clears to 0 and is removed from prefs.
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

                        // rqst_pImg is set while a profile image is requested. openFbGallery then
                        // allows only one pick, and that pick is moved to the front of the order.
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

                                // Thumbnail sections cover entries past the first five. For
                                // example, 17 entries with 4 per thumb gives 3, so sections 0 to 2
                                // are queued if missing.
                                int currSec, maxThumbSection = Math.max(0, (all_imgs.length() - 5) / maxImgsPerThumb);
                                for (currSec = 0; currSec < maxThumbSection; currSec++) {
                                    if(del.indexOfObj(queuedImgThumbsUpload, currSec + "") == -1)
                                        queuedImgThumbsUpload.put(currSec + "");
                                }

                                try {
                                    GridView grid = (GridView) findViewById(R.id.gridview);
                                    grid.invalidateViews();
                                } catch (Exception d){
                                    // Without the grid there is nothing to refresh, so the screen
                                    // is left.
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
                    // Returning from full screen only drops the receiver and skips the view
                    // refresh.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(profileCallback);
                    return;
                }

                // The first images need the whole view built; later additions only refresh the
                // adapter.
                if(prevAllImgSize == 0)
                    loadProfileView();
                else
                    bAdapt.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 102 replaces the request code, so that result is handled as request
        // 102.
        if (resultCode == RESULT_OK || resultCode == 102) {
            if(resultCode == 102)
                requestCode = resultCode;
            saveImgs(requestCode, data);
        }
    }

    boolean getUpdateStatus(){
        SharedPreferences prefs;
        if(appDelCtx == null)
            prefs = getSharedPreferences("info", MODE_PRIVATE);
        else
            prefs = appDelCtx.getSharedPreferences("info", MODE_PRIVATE);

        int myStatus = prefs.getInt("status", -1);
        int curHide = prefs.getInt("hidden", 0);
        boolean result = false;
        // True when hidden is anything but 0 or 2, or when status is missing or negative. A hidden
        // value of 12 is rewritten to 2, so it counts only once.
        if((curHide != 0 && curHide != 2) || myStatus < 0){
            result = true;
            if(curHide == 12)
                prefs.edit().putInt("hidden", 2).apply();
        }
        return result;
    }

    private void editAll_images(int next){
        try {
            int idx1, idx2, idx3, idx4, size = all_imgs.length();
            String pos3 = null, devId;

            // A non-empty all_imgs must hold at least four entries. Otherwise get(3) throws and
            // the catch below abandons the whole edit.
            if(size != 0)
                pos3 = all_imgs.get(3).toString();

            // A six-entry array with "-2" or "add" at index 3 is the padded layout for few images.
            // size is cut to the real count: 2 for "-2", 3 for "add".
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

            // The thumbnail section where the old entries end, taken before any new entry is
            // appended.
            int originalFromSection = (all_imgs.length() - 3) / maxImgsPerThumb;
            JSONArray imgInfo;
            String imgName, baseName;
            for(String aImgOrder : imgOrder) {
                imgName = aImgOrder;
                imgInfo = new JSONArray(imgsToUpload.getString(aImgOrder));

                // When the real count reaches 1 or 4, padding is added: a copy of the first entry
                // (at 4) and a "-1" slot. callPorderUpload relies on this layout.
                if(size < 6 && (size == 1 || size == 4)){
                    if(size == 4)
                        all_imgs.put(all_imgs.get(0));
                    all_imgs.put("-1");
                }

                // Name = sequence number + aws_split + ratio + "0000" + devId [+ "vv"] + ".jpeg".
                // With next 12, split "_", ratio 0.75 and devId "D", this gives
                // "12_0.750000D.jpeg".
                baseName = next++ + getSharedPreferences("info", MODE_PRIVATE).getString("aws_split", "|");
                baseName += imgInfo.get(1) + "0000" + devId;

                if(imgName.equals("video"))
                    baseName += "vv";
                baseName += ".jpeg";

                all_imgs.put(baseName);

                imgName = imgInfo.getString(0);
                // Maps the new name to its local file while the upload is pending.
                imgsBusyDownloading.put(baseName, imgName);

                // Records pick id to name for the next picker launch.
                prevImgs.put(aImgOrder, baseName);
                size++;
            }

            if(size < 6 && (size == 1 || size == 4)){
                if(size == 4)
                    all_imgs.put(all_imgs.get(0));
                all_imgs.put("-1");
            }

            all_imgs.put("add");

            // Fewer than 4 real images get trailing padding after "add", and a "-2" marker when
            // there is exactly one.
            if(size < 4){
                if(size == 1)
                    all_imgs.put("-2");
                all_imgs.put(all_imgs.get(0));
                all_imgs.put("-1");
            }

            int toSection = (all_imgs.length() - 5) / maxImgsPerThumb;
            AppDelegate del = (AppDelegate) getApplication();
            // do-while so the section the new images start in is queued even when toSection is
            // lower.
            do {
                if(!sections2Upload.contains(originalFromSection)){
                    sections2Upload.add(originalFromSection);
                    if(del.indexOfObj(queuedImgThumbsUpload, "" + originalFromSection) == -1)
                        queuedImgThumbsUpload.put(originalFromSection + "");
                }
                originalFromSection++;
            } while(originalFromSection <= toSection);

            if(imgQueUpdate == null)
                updateQueuedImgs();
        } catch (Exception e) {
            Log.e("error", "pro edit:" + e);
            e.printStackTrace();
        }
    }

    public void saveAll_img(String type){
        // Type "0" skips nxtImg, "2" skips all_imgs; any other value saves both.
        ContentValues cv = new ContentValues();
        if(!type.equals("0"))
            cv.put("nxtImg", nxtImg);
        if(!type.equals("2"))
            cv.put("all_imgs", all_imgs.toString());

        if(new DBManager().update("tbl_info", cv, null) == -1)
            Log.e("error","pro cant save info");
    }

    public void createpOrderTimer(String type, int nxtimgValLocal, boolean wait){
        SharedPreferences prefs;
        if(appDelCtx == null)
            prefs = getSharedPreferences("info", MODE_PRIVATE);
        else
            prefs = appDelCtx.getSharedPreferences("info", MODE_PRIVATE);

        int val = prefs.getInt("createThumb", 0);
        // createThumb counts pending thumbnail jobs in prefs. It is only raised while a job is
        // running and one is already pending; otherwise it is reset to 1.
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

        // A change of first entry means a new profile image, which is sent for verification again.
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

        // Zero keeps the earlier nxtimgVal.
        if(nxtimgValLocal != 0)
            nxtimgVal = nxtimgValLocal;

        // Cancels any pending upload, so several edits within 40 seconds produce one upload after
        // the last edit.
        if(pOrderTimer != null)
            pOrderTimer.removeCallbacksAndMessages(null);

        // Only an activity-owned call waits. With appDelCtx set, or with wait false, the order is
        // uploaded at once.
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

    void callPorderUpload(){
        try{
            JSONArray pOrder;
            if(all_imgs.length() != 0){
                // The marker at index 3 shows which layout is in use. "-2" means only entry 0 is
                // real. "add" means entries 0 and 2 are real. Otherwise the padding slots are
                // stripped first.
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

}
