package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*=================================================================================================*/
/*                                          CONVERSATION VIEW                                      */
/*=================================================================================================*/
public class ChatViewActivity extends AppCompatActivity {
  public static String convoId, toId;
  String mCurrentPhotoPath, aws_id, originalTitle;
  int endTimestamp, revealType, myUserId, CAMERA_REQUEST, uControl, isLocked;

  boolean imgsQueSend;
  String[] savedQueImgOrder;
  JSONObject savedQueImgsToUpload, chat_quest;
  JSONArray editedInfoArray;

  /**
   * Request code 1 opens the gallery and 2 opens the camera. An empty or denied result does
   * nothing, so the user has to tap again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
      switch (requestCode){
        case 1:
          openGallery();
          break;
        case 2:
          dispatchTakePictureIntent();
          break;
      }
    }
  }

  /**
   * Request code 1 is reused for the gallery result. onActivityResult tells sources apart by the
   * "page" extra, not by request code.
   */
  void openGallery(){
    Intent intent = new Intent(this, CustomGallery.class);
    intent.putExtra("max",10);
    intent.putExtra("page",1);
    intent.putExtra("prevImgs","");
    startActivityForResult(intent,1);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent intent){
    // -1 is Activity.RESULT_OK. Cancelled or failed results are ignored entirely.
    if(resultCode==-1){
      if(requestCode==CAMERA_REQUEST){
        // Drops the first five characters of the stored path so decodeFile gets a plain file path.
        mCurrentPhotoPath = mCurrentPhotoPath.substring(5);
        AppDelegate del = (AppDelegate) getApplication();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // The decoder rounds the sample size down to a power of two, so this acts as 8: a
        // 4000x3000 photo decodes to 500x375. Only the width/height ratio is used below.
        options.inSampleSize = 15;
        options.inJustDecodeBounds = false;
        Bitmap img = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        img = del.getCorrectOrientation(img, mCurrentPhotoPath);
        ArrayList<String> temp_imgOrder = new ArrayList<>();
        JSONObject temp_imgsToUpload = new JSONObject();
        // The id is Unix seconds, which is enough because this branch only ever adds one image.
        String imgId = String.valueOf((int) (System.currentTimeMillis() / 1000));
        try {
          // Stores the path and the aspect ratio, e.g. 500/375 gives "1.3333333333333333".
          temp_imgsToUpload.put(imgId, "['" + mCurrentPhotoPath + "','" + (double) img.getWidth() / img.getHeight() + "']");
          temp_imgOrder.add(imgId);
        } catch (Exception e1) {
          e1.printStackTrace();
        }
        // Rewrites the activity's own intent so the camera result falls through into the same
        // "gallery" branch as CustomGallery results.
        intent = getIntent();
        intent.putExtra("page","gallery");
        intent.putExtra("imgOrder",temp_imgOrder.toArray(new String[temp_imgOrder.size()]));
        intent.putExtra("imgsToUpload", temp_imgsToUpload.toString());
      }
      String page = intent.getStringExtra("page");
      if(page!=null){
        if(page.equals("gallery")){
          String[] QueImgOrder = new String[0];
          String[] addOrder = intent.getStringArrayExtra("imgOrder");
          if(addOrder.length!=0){
            int len1 = QueImgOrder.length;
            int len2 = addOrder.length;
            String[] a = new String[len2];
            // QueImgOrder is always empty here, so this copies nothing and the result equals
            // addOrder.
            System.arraycopy(QueImgOrder,0,a,0,len1);
            System.arraycopy(addOrder,0,a,0,len2);
            QueImgOrder = a;
            JSONObject QueImgsToUpload;
            try {
              QueImgsToUpload = new JSONObject(intent.getStringExtra("imgsToUpload"));
            } catch (JSONException e1) {
              QueImgsToUpload = new JSONObject();
              e1.printStackTrace();
            }
            // When convoId equals toId, images are held in the saved fields and a placeholder is
            // sent over the socket behind a blocking overlay. Otherwise sendMsg handles them
            // directly.
            if(convoId.equals(toId)){
              AppDelegate del = (AppDelegate) getApplication();
              if(del.isSocketConnected){
                imgsQueSend = true;
                savedQueImgOrder = QueImgOrder;
                savedQueImgsToUpload = QueImgsToUpload;
                JSONArray uploadP = new JSONArray();
                // Five slots, the same shape as the edit payload [-4, msgId, info[3], info[2],
                // info[4]].
                uploadP.put(-1);
                uploadP.put(0);
                uploadP.put("");
                uploadP.put("");
                uploadP.put("");

                RelativeLayout relParent = (RelativeLayout)findViewById(R.id.relParent);
                final LinearLayout overlay = new LinearLayout(this);
                overlay.setId(R.id.fifteen);
                // 0x99 alpha is about 60% opaque black.
                overlay.setBackgroundColor(0x99000000);
                overlay.setGravity(Gravity.CENTER);
                // Consumes every touch so nothing underneath can be used while the upload is
                // pending.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                    return true;
                  }
                });
                DisplayMetrics size = getResources().getDisplayMetrics();
                LinearLayout.LayoutParams overlayP = new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels-del.getTopHeight(2));
                ProgressBar spinner = new ProgressBar(this,null,android.R.attr.progressBarStyle);
                overlay.addView(spinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

                // Added fully transparent so the next line fades it in over 200 ms.
                overlay.setAlpha(0);
                relParent.addView(overlay,overlayP);
                overlay.animate().setDuration(200).alpha(1);

                BgData bgData2 = new BgData();
                bgData2.action="sendMsg";
                bgData2.jsonA=uploadP;
                new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData2);
              }else{displayAlert("Alert","Please check your network connection before sending a picture.",this);}
            }else{sendMsg(true,QueImgsToUpload,QueImgOrder,null,null);}
          }
        }else if(page.equals("edit")){
          // msgInfo must have at least five elements: index 0 is the message id, and 2, 3 and 4
          // are forwarded.
          try {editedInfoArray = new JSONArray(intent.getStringExtra("msgInfo"));

            BgData bgData = new BgData();
            bgData.action="updateDbEdit";
            bgData.jsonA=editedInfoArray;
            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData);
            int msgId = editedInfoArray.getInt(0);
            // An id of -1 means the entry is matched by element 2 as a quoted string with flag 1.
            // Any other id is matched numerically with flag 0.
            if(msgId!=-1){updateQueue(-4,new JSONArray("["+msgId+"]"),0,null,null);}
            else{updateQueue(-4,new JSONArray("['"+editedInfoArray.get(2)+"']"),1,null,null);}

            // E.g. msgId 12 gives [-4,12,info[3],info[2],info[4]].
            JSONArray uploadP = new JSONArray("[-4,"+msgId+"]");
            uploadP.put(editedInfoArray.get(3));
            uploadP.put(editedInfoArray.get(2));
            uploadP.put(editedInfoArray.get(4));
            BgData bgData2 = new BgData();
            bgData2.action="sendMsg";
            bgData2.jsonA=uploadP;
            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,bgData2);
          }catch (JSONException e1){Log.e("error","cv result - failed to decode jsonarray:"+e1);e1.printStackTrace();}
          // Cleared even when decoding failed, so a later edit never sees stale data.
          editedInfoArray = null;
        }
      }
    }
  }

  class BgData{
    String action;
    JSONArray jsonA;
  }

  /**
   * Builds the bottom panel that replaces the message input. It has three states: unmatched (text
   * only), this user decides (Reveal and Unmatch), or waiting for the other side (one request
   * button).
   */
  void convoStandBy(final int screenW,int screenH,float density,AppDelegate del,final ListView list){
    setuControl();
    removeKeyboard(findViewById(R.id.msgText));
    String msgTxtDis = originalTitle;
    int fontS,viewHeight,topBottomMargin,singleBtnH,xstart,maxWidth,singleBtnW;
    RelativeLayout relParent = (RelativeLayout)findViewById(R.id.relParent);
    final LinearLayout approvalView = new LinearLayout(this);
    approvalView.setId(R.id.twentyTwo);
    approvalView.setOrientation(LinearLayout.VERTICAL);
    approvalView.setBackgroundColor(0xF2FFFFFF);
    approvalView.setGravity(Gravity.CENTER_HORIZONTAL);
    approvalView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    final boolean r;
    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams)list.getLayoutParams();
    // This rule depends on the panel's id being twentyTwo, set above, so the list stays above the
    // panel.
    listParams.addRule(RelativeLayout.ABOVE, R.id.twentyTwo);
    if(isLocked>0){
      viewHeight = (int)(screenH*0.187);
      msgTxtDis = "Sorry,\n"+msgTxtDis+" decided to unmatch.";
      fontS = (int)((viewHeight*0.16)/density);
      topBottomMargin = (int)(viewHeight*0.22);
      singleBtnH = 0;
      r=false;
    }else if(uControl == 1 || uControl == myUserId){
      viewHeight = (int)(screenH*0.265);
      msgTxtDis = "Time is up! Now it's up to you:";
      fontS = (int)((viewHeight*0.1)/density);
      topBottomMargin = (int)(viewHeight*0.10);
      singleBtnH = (int)(viewHeight*0.22);
      r=true;
    }else{
      msgTxtDis+="'s response";
      msgTxtDis= "Waiting for "+msgTxtDis;
      viewHeight = (int)(screenH*0.187);
      fontS = (int)((viewHeight*0.13)/density);
      topBottomMargin = (int)(viewHeight*0.17);
      singleBtnH = (int)(viewHeight*0.285);
      r=false;
    }

    xstart = (int)(screenW*0.04);
    maxWidth = screenW-(xstart*2);
    TextView txtLbl = new TextView(this);
    txtLbl.setText(msgTxtDis);
    txtLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontS);
    txtLbl.setTypeface(null,Typeface.BOLD);
    txtLbl.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams txtP = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    txtP.topMargin=topBottomMargin;
    txtP.bottomMargin=topBottomMargin;
    approvalView.addView(txtLbl,txtP);

    RelativeLayout.LayoutParams approvalP = new RelativeLayout.LayoutParams(screenW,viewHeight);
    approvalP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    relParent.addView(approvalView,approvalP);
    // The locked state gets no buttons, which matches singleBtnH being 0 there.
    if(isLocked < 1){
      final View.OnTouchListener touchBtn = del.getImgBtnHighlight();
      singleBtnW = (int) (maxWidth*0.65);

      Button accept = new Button(this);
      accept.setTextColor(0xFFFFFFFF);
      accept.setTextSize(TypedValue.COMPLEX_UNIT_DIP,((float)((singleBtnH*0.4)/density)));
      roundedCss(0xFFFF8080,(singleBtnH/4),accept);
      accept.setTypeface(null, Typeface.BOLD);
      // In the waiting state with revealType 1, a request is already pending, so the button starts
      // dimmed.
      if(!r && revealType==1){accept.setAlpha(.5f);}
      accept.setPadding(0,0,0,0);
      accept.setOnTouchListener(touchBtn);
      accept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The first tap dims the button. A pending request shows an alert instead of calling
          // rqstProfile again.
          if(v.getAlpha() != 0.5f){v.setAlpha(0.5f);}

          if(revealType==1 && !r){displayAlert("Already Requested","You already requested to reveal each other. Please wait for "+originalTitle+" to respond.",ChatViewActivity.this);}
          else{rqstProfile();}
        }
      });
      LinearLayout.LayoutParams thisP = new LinearLayout.LayoutParams(singleBtnW,singleBtnH);
      approvalView.addView(accept,thisP);

      if(r){
        Button unMatchBtn = new Button(this);
        unMatchBtn.setText("Unmatch");
        unMatchBtn.setTextColor(0xFF666666);
        unMatchBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,((float)((singleBtnH*0.4)/density)));
        roundedCss(0xFFCCCCCC,(singleBtnH/4),unMatchBtn);
        unMatchBtn.setTypeface(null, Typeface.BOLD);
        unMatchBtn.setPadding(0,0,0,0);
        unMatchBtn.setOnTouchListener(touchBtn);
        unMatchBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            flagUser("unmatch","Unmatch");
          }
        });
        LinearLayout.LayoutParams revealP = new LinearLayout.LayoutParams(singleBtnW,singleBtnH);
        if(r){revealP.topMargin=topBottomMargin;}
        approvalView.addView(unMatchBtn, revealP);
        accept.setText("Reveal Profile");
      }else{accept.setText("Request to Reveal");}
    }
  }
  void performFlag(String action){
    try{
      DBManager dbManager = new DBManager();
      // toId is escaped before it goes into the SQL string.
      Cursor c = new DBManager().select("select convoId from tbl_con where user_id=" + DatabaseUtils.sqlEscapeString(toId), null);
      if(c.getCount() > 0){
        c.moveToFirst();
        String curr_convoId = c.getString(0);
        c.close();
        if (curr_convoId != null) {
          // Acts only if the stored conversation for this user is still the one on screen.
          if (curr_convoId.equals(convoId)) {
            AppDelegate del = (AppDelegate) getApplication();
            if(del.isSocketConnected){
              if(del.send(0,new JSONArray("[['"+getSharedPreferences("info",0).getString("i","")+"'],['"+action+"',{'callback':'unmatchCallback'},'"+toId+"','"+convoId+"']]"),true)<1){
              }
              // The local row is removed once the send has been made on a connected socket,
              // whatever send returned.
              dbManager.execQuery("delete from tbl_con where user_id=" + DatabaseUtils.sqlEscapeString(toId));
            }else{
              new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("There was a problem communicating with server, please try again.")
                .setCancelable(false)
                .setNegativeButton("Okay",null).create().show();
            }
          }
        }
      }
    }catch (Exception e){Log.e("error","Chats  - alertDialog, failed to get jsonarray info:" + e);e.printStackTrace();}
  }

  /**
   * action goes to the server and displayAction only to the text. E.g. ("unmatch","Unmatch") gives
   * the title "Unmatch?" and "...to unmatch this user?".
   */
  void flagUser(final String action,String displayAction){
    new AlertDialog.Builder(this)
      .setTitle(displayAction+"?")
      .setMessage("Are you sure you want to " + displayAction.toLowerCase() + " this user? This action cannot be undone.")
      .setCancelable(false)
      .setNegativeButton("Cancel",null)
      .setPositiveButton("Yes, I'm sure",new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        performFlag(action);
      }
    }).create().show();
  }

  /**
   * Errors while hiding the keyboard are logged and never thrown.
   */
  void removeKeyboard(View msgV){try{InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(msgV.getWindowToken(), 0);}catch (Exception ex){Log.e("error","failed to remove keyboard CV:"+ex);}}

  /**
   * Prefers an already blurred copy in pBlur. Otherwise it blurs the pImg copy and saves the
   * result to pBlur, so later calls skip the blur.
   */
  Bitmap getCircularBlurImg(int currentPos,AppDelegate del,int circularDim){
    Bitmap img,roundedCornerBitmap;
    try{
      img = null;boolean manualBlur=false;
      File path = new File(getFilesDir(),"pBlur/"+aws_id+".jpeg");
      if(!path.exists()){
        manualBlur=true;
        path = new File(getFilesDir(),"pImg/"+aws_id+".jpeg");
      }
      int[] imgSize = del.getImgDim(0,path.getAbsolutePath());
      // -1 from getImgDim means the size is unknown, and decoding is skipped in favour of
      // no_image.
      if(imgSize[0]!=-1){img= BitmapFactory.decodeFile(path.getAbsolutePath());}
      int no_imgN = R.drawable.no_image;
      if(img==null){
        imgSize=new int[2];
        img=BitmapFactory.decodeResource(getResources(),no_imgN);
        imgSize[0]=img.getWidth();
        imgSize[1]=img.getHeight();
      }
      int imgW=imgSize[0],imgH=imgSize[1];
      // Centre-crops to a square, e.g. 800x600 takes x from 100 and gives 600x600.
      if(imgW>imgH){
        img = Bitmap.createBitmap(img, (imgW-imgH)/2, 0, imgH, imgH);
      }else if(imgW>0){
        img = Bitmap.createBitmap(img, 0, (imgH-imgW)/2, imgW, imgW);
      }else{
        img=BitmapFactory.decodeResource(getResources(),R.drawable.no_image);
      }
      if(manualBlur && img!=null) {
        // Equals (33 - endTimestamp)/66, floored at 0.1: 0 gives 0.5, and 30 gives 0.045, so 0.1.
        float scale = Math.max(0.1f,(100-((float)endTimestamp)-67)/66f);
        // The net radius is endTimestamp/3, clamped to 0.01..10: 15 gives 5, and 30 or more gives
        // 10.
        float rad = (float)endTimestamp/(float)100;
        rad = (float)(1.0-(1-rad));
        rad/=(float)0.03;
        rad = Math.max(0.01f,rad);
        rad = Math.min(rad,10f);
        img = del.blur(this,img,scale,rad);
        String finIdNum=aws_id+".jpeg";
        del.compressConImgResave(new File(getFilesDir(),"pBlur/"+finIdNum), new File(getFilesDir(),"pBlurT/"+finIdNum), finIdNum, img);
      }
      // Works at 1.5 times the target size, with a corner radius of half the side, so the result
      // is a full circle. E.g. 100 gives 150x150 with radius 75.
      final int newDim = (int)(circularDim*1.5);
      roundedCornerBitmap = del.getRoundedCornerBitmap(del.bmsize(img, newDim, newDim), newDim/2);
    }catch(Exception e){
      roundedCornerBitmap=null;
      try{roundedCornerBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.no_image);}
      catch(Exception e1){}
    }
    return roundedCornerBitmap;
  }

  // Shrinks the dialog content toward the profile image, then closes the dialog
  void removePartialProfile(int screenW,int screenH,LinearLayout LinParent,final DialogInterface mdialog){
    int pageX=-1,pageY=-1;
    try{
      RelativeLayout relImg = (RelativeLayout)findViewById(R.id.seventeen);
      if(relImg!=null){pageX=(int)(relImg.getX()+relImg.getWidth()/2);}
    }catch(Exception e1){}
    // Falls back to the horizontal screen centre when the image view is missing.
    if(pageX==-1){pageX=screenW/2;}
    try{pageY=((AppDelegate)getApplication()).getTopHeight(0);}catch(Exception e1){}
    // For a full-screen view, this offset brings its centre to (pageX, pageY) while it shrinks.
    // E.g. screenW 1080 with an image centre at 540 gives x 0.
    LinParent.animate().setDuration(350).scaleY(0).scaleX(0).x(pageX-screenW/2).y(pageY-screenH/2).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The dialog closes only after the animation ends.
        mdialog.cancel();
      }
    });
  }

  void setImgProgress(int currentPos,AppDelegate del,RecyclingImageView vi,TextView itsMatch){
    // Position 7 always shows the bio icon and never touches itsMatch.
    if(currentPos==7){
      try{
        vi.setImageResource(R.drawable.bio_icon);
      }catch (Exception | OutOfMemoryError  e1){}
    }else{
      boolean txtWasSet = false;
      DBManager dbManager = new DBManager();
      Cursor cursor = dbManager.select("select questions from tbl_info",null);
      JSONObject mAnswers;
      if(cursor.getCount()>0){
        cursor.moveToFirst();
        try{mAnswers = new JSONObject(cursor.getString(0));
        }catch (JSONException e){mAnswers=new JSONObject();e.printStackTrace();}
      }else{mAnswers=new JSONObject();}
      cursor.close();
      cursor = dbManager.select("select quest from tbl_con where user_id="+DatabaseUtils.sqlEscapeString(toId),null);
      JSONObject quest;
      if(cursor.getCount()>0){
        cursor.moveToFirst();
        try{quest = new JSONObject(cursor.getString(0));}catch(Exception e){quest=new JSONObject();}
      }else{quest=new JSONObject();}
      cursor.close();
      // The position is passed negated.
      ArrayList<Object> returnA=del.createAttributeText(this, quest, dbManager, del.getDpSize(), 0xFFFF7373, 0,0,0,0f,null,mAnswers,null,(currentPos*-1));
      JSONArray questInfo=null;
      // Anything other than a JSONArray at index 0 leaves questInfo null, so no image is shown and
      // the default text is used.
      try{questInfo=(JSONArray) returnA.get(0);}catch(Exception e1){}
      if(questInfo!=null){
        try{
          del.setQuestImg(questInfo.getString(0), vi, new DisplayImageOptions.Builder().showImageOnLoading(null).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565), null, 0);
        }catch (Exception e){e.printStackTrace();}
        try {
          // A final element of "0" means no idea text. "1" picks from the "Y" list and anything
          // else from the "N" list.
          if (itsMatch != null && !questInfo.get(questInfo.length()-1).equals("0")) {
            // Records quest id to answer. Failures here are ignored so the text can still be set.
            try{chat_quest.put(questInfo.getString(0),questInfo.getString(questInfo.length()-1));
            }catch (Exception e){}
            cursor=dbManager.select("select ideas from tbl_questions where quest_id="+DatabaseUtils.sqlEscapeString(questInfo.getString(0)),null);
            if(cursor.getCount()>0){
              cursor.moveToFirst();
              try{JSONObject ideasO = new JSONObject(cursor.getString(0));
                JSONArray ideasA = ideasO.getJSONArray((questInfo.get(questInfo.length()-1).equals("1")?"Y":"N"));
                // An empty ideas list makes nextInt throw. That is caught and the default text is
                // used.
                itsMatch.setText(ideasA.getString(new Random().nextInt(ideasA.length())));
                txtWasSet=true;
              }catch (Exception e){}
            }
            cursor.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The default text covers every path where no idea was picked.
      if(itsMatch!=null && !txtWasSet){
        try{itsMatch.setText("You both liked each other,\nnow start to chat, it may lead to a date.");}catch(Exception e){e.printStackTrace();}
      }
    }
  }
}
