package com.jalvizo.trydate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
  ArrayList<String> imageSelected;
  ArrayList<String> tempImgsSelected;
  boolean isFbImgUploadFirstTime;
  String viewOnly;
  JSONObject prevImgs;
  JSONObject imgsToUpload; // images queued for saving and upload, keyed by name
  static JSONObject imgsBusyDownloading = new JSONObject();
  JSONObject queuedImgsUpload;
  JSONObject queuedFacebookDownload;
  JSONArray all_imgs;
  String[] imgOrder;
  int allowMoreUpload;
  int fullScreenPage;
  int MAX_FB_FAILURE_TIMES;
  Handler imgQueUpdate;
  Handler deleteFbTimer;
  Handler tooSmallTimer;
  int CAMERA_REQUEST;int VIDEO_REQUEST;
  boolean forceRemove;boolean popBack;
  int draggedId;
  BaseAdapter bAdapt;
  Context appDelCtx;boolean callRejectAlert;

  void failureFbDownloadCount(JSONArray imgInfo,String imgName,AppDelegate del, final int forceDelete){
    boolean removeAll=false;
    if(forceDelete==0){ //0=fb img
      // Index 3 holds the failure count. Retries continue while the stored count is at most
      // MAX_FB_FAILURE_TIMES, so with a limit of 3 the counts go 1, 2, 3, 4 and the next failure
      // removes the image. Any nonzero forceDelete removes it at once.
      if(imgInfo.length()>3){
        try{
          int currFailureAmt=imgInfo.getInt(3);
          if(currFailureAmt<=MAX_FB_FAILURE_TIMES) {
            imgInfo.put(3,currFailureAmt+1);
            queuedFacebookDownload.put(imgName, imgInfo);
          }else{removeAll=true;}
        }catch(JSONException err){err.printStackTrace();removeAll=true;}
      }else{
        // First failure: start the count at 1, padding the array up to index 3 if needed.
        try{imgInfo.put(3,1);queuedFacebookDownload.put(imgName,imgInfo);
        }catch(Exception err){err.printStackTrace();removeAll=true;}
      }
    }else{removeAll=true;}
    if(removeAll==true){
      queuedFacebookDownload.remove(imgName);
      removeImgWithNameFromOrder(imgName,del,forceDelete); //remove the displayed image
    }
    // This can run off the main thread, so the queue refresh is posted to the UI thread.
    runOnUiThread(new Runnable() {@Override public void run() {imgQueTimer();}});//update the images queue
  }

    void removeImgWithNameFromOrder(String imgName,AppDelegate del,final int forceDelete){ //to handle error images
      int idxToRemove=del.indexOfObj(all_imgs,imgName);
      if(idxToRemove!=-1){
        if(tempImgsSelected==null){tempImgsSelected=new ArrayList<>();}
        // Indices 0 and 4 are paired: removing either also removes the other and sets forceRemove.
        if(idxToRemove==0){tempImgsSelected.add("4");forceRemove=true;}else if(idxToRemove==4){tempImgsSelected.add("0");forceRemove=true;}
        tempImgsSelected.add(""+idxToRemove);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if(deleteFbTimer!=null){deleteFbTimer.removeCallbacksAndMessages(null);}
            // Each call cancels the pending delete, so removals arriving within 2000 ms are
            // batched into one deleteSelected over the accumulated indices. forceDelete 2 deletes
            // with no delay.
            deleteFbTimer=new Handler();deleteFbTimer.postDelayed(new Runnable() {@Override public void run() {
                if(deleteFbTimer!=null){deleteFbTimer.removeCallbacksAndMessages(null);}deleteFbTimer=null;
                if(tempImgsSelected!=null){imageSelected=new ArrayList<>(tempImgsSelected);tempImgsSelected=null;deleteSelected();}
              }},forceDelete==2?0:2000);
            if(forceDelete==1){
              // The alert timer restarts on each call, so several too-small images give a single
              // alert.
              if(tooSmallTimer!=null){tooSmallTimer.removeCallbacksAndMessages(null);}
              tooSmallTimer=new Handler();
              tooSmallTimer.postDelayed(new Runnable() {
                @Override public void run() {displayiPop("\n\nThe quality of one or more images selected is too low.",R.drawable.ralert, 0);}
              }, 4000);
            }
          }});
      }
    }

    void saveImgWithCompress(Bitmap img,File file,AppDelegate del){
      try{
        FileOutputStream fos = new FileOutputStream(file);
        int imgWidth=img.getWidth(); int imgHeight=img.getHeight();
        // Scales the longer side down to 1000 keeping the aspect ratio, e.g. 4000x3000 becomes
        // 1000x750.
        if(imgWidth>imgHeight){ if(imgWidth>1000) { img=del.bmsize(img, 1000, (int)(imgHeight*1000.0/imgWidth) ); } }
        else{ if(imgHeight>1000) { img = del.bmsize(img, (int)(imgWidth*1000.0/imgHeight),1000 ); } }
        img.compress(Bitmap.CompressFormat.JPEG, del.compressImgSize(img,250000.0,90), fos);
        fos.flush(); fos.close();
      }catch(IOException err){Log.e("error","pro save compress:"+err);err.printStackTrace();}
    }

  void removePrevImgs(String imgName){
    Iterator<String> keys = prevImgs.keys();
    while(keys.hasNext() ) { String kk=keys.next();
      try{
        // Only the first key with a matching value is removed; breaking also stops iterating after
        // the change.
        if(prevImgs.getString(kk).equals(imgName)){prevImgs.remove(kk);break;}
      }catch(JSONException err){err.printStackTrace();Log.e("error","pro to convert to json:"+err);}
    }
  }

  @Override
  protected void onResume(){
    super.onResume();
    ((AppDelegate) getApplication()).activityStartEnd(true,this);
    if(!viewOnly.equals("")){
      if(fullScreenPage!=0){
        new Handler().postDelayed(new Runnable() {@Override public void run() {
          // Opening full screen is skipped while an item is being dragged.
          if(draggedId==-1){
            GridView gridView=(GridView) findViewById(R.id.gridview);
            if(gridView!=null){
              gridView.performItemClick(bAdapt.getView(3,null,null),fullScreenPage,bAdapt.getItemId(3));
              fullScreenPage=0;
            }
          }
        }},1000);
      }else if(popBack){onBackPressed();popBack=false;}
    }else if(callRejectAlert&&appDelCtx==null&&findViewById(R.id.seven)==null){
      try{
        new Handler().postDelayed(new Runnable() {@Override public void run() {
          SharedPreferences prefs=getSharedPreferences("info",0);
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
    // While a camera or video request is set, the pause is not reported as the activity ending.
    if(CAMERA_REQUEST==0&&VIDEO_REQUEST==0){((AppDelegate) getApplication()).activityStartEnd(false,null);}
  }

  public class bgProcess extends AsyncTask<String, Void, Void> { //saves, thumbnails and deletes images in the background

    @Override
    protected Void doInBackground(String... params) {
      switch(params[0]){
        case "saveImgs":
          // params: [0] action, [1] next image number, [2] "wait" or not.
          final boolean wait=params[2].equals("wait");
          try{
            Context myCtx;File path; SharedPreferences prefs2; AppDelegate del; int maxImgSize;
            // When appDelCtx is set, its context, directories and preferences are used instead of
            // the activity's.
            if(appDelCtx == null){
              myCtx = Profile.this; path = getDir("p", 0); prefs2 = getSharedPreferences("info", 0);
              del=(AppDelegate) getApplication();
              maxImgSize=getResources().getConfiguration().screenHeightDp;
            }else{
              myCtx = appDelCtx; path = appDelCtx.getDir("p", 0);prefs2 = appDelCtx.getSharedPreferences("info", 0);
              del=(AppDelegate) appDelCtx.getApplicationContext();
              maxImgSize=appDelCtx.getResources().getConfiguration().screenHeightDp;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, halving bitmap memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            String aws_id=prefs2.getString("aws_id","");String devId=prefs2.getString("devId","");
            int myNxtImg=Integer.parseInt(params[1]); //the next image num
            JSONArray imgsVerify=new JSONArray(); //update this once done
            JSONArray queuedImgOrder=new JSONArray(Arrays.toString(imgOrder));
            for(String imgName:imgOrder){
              String originalName=imgName;
              try{
                JSONArray imgInfo=new JSONArray(imgsToUpload.getString(imgName));
                Bitmap img;String galleryPath;boolean isCroppedRotate=false;boolean isFb=false;
                // Arrays of length 2 or 5 are gallery images; any other length is treated as a
                // Facebook image, saved first as a placeholder bitmap and queued for download.
                int imgInfoLen=imgInfo.length();if(imgInfoLen!=2&&imgInfoLen!=5){ //fb img
                  isFb=true;img= BitmapFactory.decodeResource(getResources(),R.drawable.img_loader); //decode a placeholder for the facebook bitmap
                }else{
                  galleryPath=imgInfo.getString(0); //get image
                  // "101" at index 2 marks a cropped or rotated image: decoded at full size and
                  // saved at quality 100 rather than scaled and compressed.
                  if(imgInfoLen==5&&imgInfo.getString(2).equals("101")){isCroppedRotate=true;}
                  if(isCroppedRotate==false){
                    // The bounds-only pass reads the dimensions without allocating pixels;
                    // inJustDecodeBounds must be reset before the real decode or no bitmap is
                    // returned.
                    options.inJustDecodeBounds = true; //decode image, get Bitmap dimensions, dims are in options.outWidth, and options.outHeight
                    BitmapFactory.decodeFile(galleryPath,options);options.inSampleSize = del.calculateInSampleSize(options, maxImgSize);
                  }else{options.inSampleSize=1;}
                  options.inJustDecodeBounds = false;
                  try{img = BitmapFactory.decodeFile(galleryPath, options);}
                  catch(OutOfMemoryError oom){ //retry with a smaller target size
                    // The retry targets two thirds of the screen height, e.g. 900 dp becomes 600.
                    try{options.inSampleSize=del.calculateInSampleSize(options,(int)(maxImgSize/1.5));img=BitmapFactory.decodeFile(galleryPath,options);}
                    catch(Exception|OutOfMemoryError err){img=null;}
                  }
                  if (img != null) {try {img = del.getCorrectOrientation(img, galleryPath);} catch (Exception e) {}}
                }
                // The number is incremented before the name is built, so names use the incoming
                // value: with params[1] "7" the first image is 7 and the next is 8. Dropped images
                // still use up a number.
                myNxtImg+=1;
                // Name layout: number, aws_split separator (default "|"), imgInfo[1], "0000",
                // device id, "vv" for video, then ".jpeg".
                imgName=""+(myNxtImg-1)+getSharedPreferences("info",0).getString("aws_split","|")+imgInfo.get(1)+"0000"+devId+(originalName.equals("video")?"vv":"")+".jpeg";
                // Gallery images are kept only if width plus height is at least 600: 300x300
                // passes, 320x240 (560) is dropped. Facebook images, videos and the first Facebook
                // upload skip the size check; a null bitmap is always dropped.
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
                  // The persisted queue is rewritten after every image so it always holds just the
                  // images not yet processed; imgOrder is walked from the front, so index 0 is
                  // always the current one.
                  imgsToUpload.remove(originalName); queuedImgOrder=del.removeAtIdx(queuedImgOrder,0); prefs2.edit().putString("qSave",imgsToUpload.toString()).apply();prefs2.edit().putString("qSaveO",queuedImgOrder.toString()).apply(); //remove from imgsToUpload queued, then store the queued one
                  queuedImgsUpload.put(imgName, "0"); //0 means not uploaded yet
                  runOnUiThread(new Runnable() { //refresh the upload queue
                    @Override public void run() {imgQueTimer();}});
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
                  // 2 marks an unreadable image, which is deleted at once; 1 marks a too-small
                  // one, deleted after the 2000 ms batch delay with a low-quality alert.
                  final int mtype=img==null?2:1;
                  // Posted to the main looper so tempImgsSelected is changed on the same thread
                  // that the delete timer reads it on.
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                      removeImgWithNameFromOrder(tempName,delegate,mtype);
                    }
                  },0);
                }
              }catch(Exception e){e.printStackTrace(); Log.e("error","prof error(16):"+e);
              }
            }
            updateImgsVerify(imgsVerify,true);
            // updateQueuedImgs is started only when no queue update is already scheduled.
            if(imgQueUpdate==null){
              updateQueuedImgs();
            }
            imgsToUpload=new JSONObject();prefs2.edit().remove("qSave").apply();prefs2.edit().remove("qSaveO").apply();//once you start a new operation, then these should be empty
            // The static download map is shared by every instance; clearing it here affects them
            // all.
            imgsBusyDownloading=new JSONObject();imgOrder=new String[0];allowMoreUpload=1;
          }catch(Exception err){
            Log.e("error", "pro - save img:"+err); err.printStackTrace();
          }
          // The order timer runs even if saving failed, using the original starting number.
          final int prev=Integer.parseInt(params[1]);
          runOnUiThread(new Runnable() {@Override public void run() {createpOrderTimer("2",prev,wait);}});
          break;
        case "createThumbImg":
          createThumbImg(params[1]); break;
        case "createTempThumb":
          createTempFileThumbs(new ArrayList<String>()); break;
        case "deleteImgs": //params[1]: image names, params[2]: thumbnail names
          File path;File pathThumb;File dir;String userid;
          if(appDelCtx==null){
             // pathThumb holds the full-size "p" directory and path the "pThumb" directory.
             path=getDir("pThumb", 0);pathThumb=getDir("p", 0);
             dir=getCacheDir();userid=getSharedPreferences("info", 0).getString("i","");
          }else{
            path=appDelCtx.getDir("pThumb", 0);pathThumb=appDelCtx.getDir("p", 0);
            dir=appDelCtx.getCacheDir();userid=appDelCtx.getSharedPreferences("info", 0).getString("i","");
          }
          dir=new File(dir,"pThumb/"+userid);ArrayList<File> listDir=new ArrayList<File>();
          JSONArray imgsToDelete;
          try{imgsToDelete=new JSONArray(params[1]);}catch(JSONException err){imgsToDelete=new JSONArray();Log.e("error","pro del imgs:"+err);err.printStackTrace();}
          int itemCount=imgsToDelete.length();
          for(int i=0;i<itemCount;i++){
            String imgName="";try{imgName=imgsToDelete.getString(i);}catch(JSONException err){Log.e("error","pro del imgs(2):"+err);err.printStackTrace();}
            // A failed delete is ignored; the file may already be gone.
            if(!new File(pathThumb,imgName).delete()){} //delete original ones
            if(!new File(dir,imgName).delete()){} //delete copies in cache
            removePrevImgs(imgName);
            // Only names still queued for upload are dropped from both queues, and the queue
            // display is refreshed.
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
}
