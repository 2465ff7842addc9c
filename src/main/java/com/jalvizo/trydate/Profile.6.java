package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    static boolean isCreatingThumb;
    ArrayList<String> imageSelected;
    boolean forceRemove;
    static JSONObject imgsBusyDownloading= new JSONObject();
    JSONArray all_imgs, queuedImgThumbsUpload;
    JSONObject queuedImgsUpload;
    Context appDelCtx;
    private BroadcastReceiver profileCallbackReload;
    int firstTimePopUpType, nxtimgVal,needsToCreateThumbs;
    boolean needsToUploadThumbs,forceUploadThumb,all_edit,leaveNoUpdate,stopSavingImags;
    String viewOnly;
    Handler pOrderTimer,imgQueUpdate;
    ArrayList<JSONArray> queuedImgLoads;
    BaseAdapter bAdapt;
    int maxImgsPerThumb,nxtImg,fromAccount;
    ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;
    JSONObject queuedFacebookDownload;
    ArrayList<Integer> sections2Upload;

    void uploadOrder(){
        pOrderTimer=null;
        nxtimgVal=0;
        boolean optn1=true;

        // Thumb creation starts only when no Facebook download is queued, and it then replaces the
        // upload step below. Otherwise forceUploadThumb is set and uploading goes on.
        if(needsToCreateThumbs != 0){
            if(queuedFacebookDownload.length() == 0){
                optn1=false;
                needsToCreateThumbs=0;
                new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createThumbImg",appDelCtx == null ? "0" : "1");
            } else {
                forceUploadThumb=true;
            }
        }

        if(optn1) {
            // Thumbnails never go before queued originals. Without appDelCtx the upload waits
            // behind needsToUploadThumbs; with appDelCtx, originals are sent first.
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
     * The count shown leaves out "0". Toggling position 4 only sends a synthetic ACTION_UP at
     * (-20, -20) to the grid and returns without updating the subtitle.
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Default key handling applies unless the key is menu, or this is the own gallery with
        // fromAccount set. In those cases back is reported handled and menu unhandled, and neither
        // reaches super.
        if(keyCode != KeyEvent.KEYCODE_MENU && (!viewOnly.equals("") || fromAccount == 0) ){
            return super.onKeyDown(keyCode, event);
        }

        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only when viewOnly is empty, that is, for the own gallery.
        if(viewOnly.equals("")) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);

            menu.findItem(R.id.uploadBtn).setTitle("  Select");
        }

        return true;
    }

    /**
     * Rebuilds the gallery layout. Index 0 is the first image and 1 is "-1". Indexes 2 and 3 are
     * the next two images, 4 repeats index 0, and 5 is "-1"; the rest follow in order. Example:
     * [a, b, c, d] gives [a, -1, b, c, a, -1, d]. With fewer than three inputs, indexes 4 and 5
     * are not added.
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
                if(idxIgnoreaFTER > 0 || (idxIgnoreaFTER == 0 && updatedJasonArr.length() != 4)){
                    // After the removal, sec steps back so the element shifted into this slot is
                    // read next. The loop bound stays at the original length.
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
     * Copies srcArray without the three ignore indexes and srcIndx. The element at srcIndx is
     * inserted just before position targetIdx. Example: [a, b, c, d, e] with no ignored index,
     * targetIdx 1 and srcIndx 3 gives [a, d, b, c, e]. A JSON error stops the copy and returns
     * what was built so far.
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

    void viewWillDisappear(){
        stopSavingImags=true;
        if(viewOnly.equals("")) {
            if (!leaveNoUpdate) {
                //create thumbs for pending changes once no downloads are running
                if (needsToCreateThumbs != 0) {
                    // imgsBusyDownloading is static, so downloads started by any Profile instance
                    // hold back thumb creation.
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

        View gridview= findViewById(R.id.gridview);
        if(gridview != null)((LinearLayout)gridview.getParent()).removeView(gridview);

        Intent intentProfTab=getIntent();
        intentProfTab.putExtra("fragReturn","");
        if(viewOnly.equals(""))intentProfTab.putExtra("page","profile");
        setResult(RESULT_OK,intentProfTab);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Pending image loads are dropped before leaving. viewWillDisappear finishes the activity,
        // so super is not called.
        queuedImgLoads.clear();
        viewWillDisappear();
    }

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

    void deleteSelected(){
        // Section counts assume entries from index 5 on fill thumbs of maxImgsPerThumb each.
        // Example: with maxImgsPerThumb 4 and 13 entries, (13 - 5) / 4 = 2.
        int originalSectionAmt=(all_imgs.length()-5)/maxImgsPerThumb,toSection,arrLen,originalFromSection=-100;
        JSONArray newArr=new JSONArray(),deleteImgArr=new JSONArray();

        arrLen=all_imgs.length();
        for(int i=0;i<arrLen;i++){
            // Indexes 1, 4 and 5 hold the "-1" markers and the copy of the first image. They are
            // left out here and rebuilt by arrangeImgArray.
            if(i==5 || i==1 || i==4)continue;

            try{
                if(!imageSelected.contains(i+"")) {
                    newArr.put(all_imgs.get(i));
                }else{
                    deleteImgArr.put(all_imgs.getString(i));
                    if(originalFromSection==-100){
                        // Only the lowest selected index sets this. With maxImgsPerThumb 4, index
                        // 7 gives section (7 - 3) / 4 = 1, and every section from it upward is
                        // requeued below.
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

        if(!all_edit){
            final SharedPreferences prefs= appDelCtx == null ? getSharedPreferences("info",Context.MODE_PRIVATE) : appDelCtx.getSharedPreferences("info",Context.MODE_PRIVATE);

            // all_edit is set only after this check passes, so a refused delete repeats the check
            // on the next attempt.
            if(checkIfHasQueueMyP(prefs,del)){
                try{
                    String myP= prefs.getString("myP",null);
                    if(myP != null){
                        JSONArray dImgCompare= new JSONArray(myP);
                        // The delete is refused while removeObjectsInArray(dImgCompare,
                        // deleteImgArr) still holds entries. Otherwise "myP" is dropped from the
                        // preferences.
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

        boolean dispayopt2=false,needLoadFromServer=false;
        arrLen=newArr.length();
        try{
            // Two entries still count as a gallery unless the second is "-2". In that case "-2" is
            // appended so arrangeImgArray gets a third entry.
            if(arrLen > 2 || (arrLen == 2 && !newArr.get(1).equals("-2"))){
                if(arrLen == 2){
                    newArr.put("-2");
                }
                all_imgs=arrangeImgArray(newArr);
            } else {
                JSONArray dis1= new JSONArray();

                // Without forceRemove, the first image stays as [image, "add", "-2"]. It is taken
                // out of the delete list, unselected at 0 and 4, and the user is told why.
                if(!forceRemove){
                    // the profile image cannot be removed while no other image is left
                    String val=all_imgs.getString(0);
                    dis1.put(val);
                    dis1.put("add");
                    dis1.put("-2");
                    all_imgs= arrangeImgArray(dis1);
                    deleteImgArr=((AppDelegate) getApplication()).removeJsonValue(deleteImgArr,val);
                    imageSelected.remove("0");
                    imageSelected.remove("4");
                    dispayopt2=true;
                } else {
                    // With forceRemove, the gallery is emptied and reloaded through
                    // loadProfileUpload.
                    all_imgs= new JSONArray();
                    needLoadFromServer=true;
                }
            }
        }catch(Exception e){
            Log.e("error","pro - fail convert to JsonArray:"+e);
            e.printStackTrace();
        }

        if(forceRemove){
            forceRemove=false;
        }

        JSONArray deleteThumbArr= new JSONArray();
        arrLen=all_imgs.length();
        toSection= (arrLen == 0 ) ? -1 : (arrLen-5)/maxImgsPerThumb;

        // thumb sections that no longer exist
        if(originalSectionAmt > toSection){
            // Example: going from 13 entries to 9 with maxImgsPerThumb 4 takes the count from 2 to
            // 1. "2.jpeg" is deleted and section 2 leaves the upload queues. An empty gallery
            // makes toSection -1, so section 0 goes too.
            do{
                if(sections2Upload.contains(originalSectionAmt)){
                    // Removal goes through indexOf because remove(int) on an ArrayList<Integer>
                    // removes by position, not by value.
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
            createpOrderTimer("0", 0, true);

            if(appDelCtx == null){
                final GridView gridview = (GridView) findViewById(R.id.gridview);
                if(gridview != null){

                    boolean refreshGrid= false;
                    View itemView;

                    for(String pos:imageSelected){
                        // Grid item views carry their all_imgs index as their id.
                        itemView = gridview.findViewById(Integer.parseInt(pos));
                        if(itemView != null) {
                            refresh =true;
                            final View childter;
                            childter=itemView;

                            childter.animate()
                                .setDuration(100)
                                .alpha(0.0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        childter.setAlpha(1.0f);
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
            nxtImg= 50;
            createpOrderTimer("1", 1, true);
            loadProfileUpload();
        }

        if(imgQueUpdate == null)updateQueuedImgs();
        if(appDelCtx == null && mActionMode != null){
            mActionMode.finish();
        }

        // Cleared only after the grid loop above, which reads the selection.
        imageSelected.clear();
        new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"deleteImgs",deleteImgArr.toString(),deleteThumbArr.toString());
        if(dispayopt2){
            displayiPop("\nYou must upload an image before removing your profile image.",R.drawable.ralert, 0);
            // Skips a second grid refresh when the loop above already did one.
            if(!refresh) {
                bAdapt.notifyDataSetChanged();
                ((GridView) findViewById(R.id.gridview)).invalidateViews();
            }
        }
    }

    int getImageLocation(String imgName) {
        int position =-1;

        // Searches from the end. Once the gallery has three or more images, the first image is
        // found at 4 (the copy), not 0. Returns -1 when the name is absent or reading an entry
        // fails.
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

}
