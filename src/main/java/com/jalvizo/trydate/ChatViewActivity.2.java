package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.jalvizo.trydate.Other.EditTextCV;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    /**
     * These are static, so every instance shares them. Opening a second chat overwrites the values
     * the first one reads.
     */
    public static String toId, convoId;
    String savedToId,originalTitle;
    int myUserId, moreToLoad, loadingMsg, amtDisplay, revealType,deleteSound, editSound, typeSound, postponeSound, revealSound, revealRqstSound,sentSound;
    /**
     * Each dict entry is an array whose index 4 is a unix time in seconds. amount backs the
     * adapter and mixes date header strings with integers stored as strings.
     */
    JSONArray dict;
    List<String> amount;
    ArrayAdapter<String> adapter;
    SoundPool sp;
    //allowSend = whether the send button may be enabled
    //isLocked > 0 starts the convo as stand-by & lastBgImg is for randomization of background img
    boolean allowSend,alertEditMsg,is17SDK,isLTR,firstMatchDisplay,imgsQueSend;
    int permissionType,allow_send_msg,timeAllowEdit,endTimestamp,isLocked,uControl,revealPos,lastBgImg;

    private BroadcastReceiver chatviewCallback;
    private BroadcastReceiver connected;
    private BroadcastReceiver updateImg;
    String aws_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view);
        Intent intent = getIntent();
        savedToId = intent.getStringExtra("toId");
        toId=savedToId;
        loadingMsg=amtDisplay=0;
        permissionType=allow_send_msg=-1;
        timeAllowEdit=1800;
        imgsQueSend=false;
        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // The "i" preference must hold a number. If it is absent, parseInt("") throws
        // NumberFormatException and onCreate fails.
        myUserId = Integer.parseInt(prefs.getString("i", ""));
        AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);
        //random background img, different from the last one
        lastBgImg=((AppDelegate) getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg( getWindow(), null, lastBgImg, false);
        LocalBroadcastManager.getInstance(this).registerReceiver(chatviewCallback, new IntentFilter("chatviewCallback"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connected, new IntentFilter("socketConn"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateImg, new IntentFilter("updateImg"));
        // dict, amount, endTimestamp, isLocked and permissionType are read below only after this
        // call. Moving it later changes what those reads see.
        setMsgs(0);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
        DisplayMetrics size = getResources().getDisplayMetrics();
        final int screenW = size.widthPixels;
        final int screenH = size.heightPixels;
        final float density = size.density;
        final ListView list = (ListView) findViewById(R.id.listView);
        // && binds tighter than ||, so this reads (endTimestamp <= 0 && isLocked == -1) ||
        // isLocked > 0.
        if(endTimestamp<=0 && isLocked==-1 || isLocked>0){
            convoStandBy(screenW,screenH,density,del,list);
        }
        adapter = new MyListAdapter();
        list.setAdapter(adapter);
        // NORMAL scrolls to new rows only when the list is already at the bottom, so reading older
        // messages is not interrupted.
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnScrollListener( new AbsListView.OnScrollListener() {
            boolean loading=false;
            //load more messages when the user reaches the top of the list

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(moreToLoad!=0 && firstVisibleItem==0){
                    if(!loading){
                        // amtDisplay is captured before setMsgs(1), so amtDisplay -
                        // originalAmtDisplay is the number of messages just added. When no page is
                        // loaded this stays 0, and every dict entry up to amtDisplay is rebuilt.
                        int originalAmtDisplay=0;
                        if(moreToLoad==1){
                            originalAmtDisplay=amtDisplay;
                            setMsgs(1);
                        }
                        // moreToLoad of 1 loads one more page and then drops to 0. A value of -1
                        // drops straight to 0 without loading. Values above 1 only count down,
                        // with no load, each time the top is reached.
                        if(moreToLoad==-1) { moreToLoad=0; } else{ moreToLoad -= 1; }
                        loading=true;
                        if(amtDisplay!=0) {
                            try {
                                int i=0, cNum=0,removedHeader=0;
                                // prevDate starts as a value no "MMddyyyy" result can equal, so
                                // the first message of the batch always gets a header.
                                String prevDate="";
                                SimpleDateFormat sentDateFormat = new SimpleDateFormat("MMddyyyy");
                                //if header and message falls under same date, avoid adding another header, make sure it removed the old header
                                if(amount.size()>0) {
                                    // The last message of the new batch is at dict index
                                    // amtDisplay - originalAmtDisplay - 1. If its day matches the
                                    // header now at the top of the list, that header is removed,
                                    // because the batch inserts its own header for that day. For
                                    // example, with 20 new messages this reads index 19.
                                    long unix = dict.getJSONArray(amtDisplay - originalAmtDisplay - 1).getLong(4) * 1000L;
                                    if (amount.get(0).equals(formatDate(unix, sentDateFormat, 1))) {
                                        amount.remove(0);
                                        removedHeader=1;
                                    }
                                }
                                int firstVal=amtDisplay-originalAmtDisplay;
                                // The do-while runs its body at least once. Each message at index
                                // i goes in after the cNum headers inserted so far. For example,
                                // messages 0-1 on day A and message 2 on day B become: header A,
                                // 0, 1, header B, 2.
                                do {
                                    long unix = dict.getJSONArray((int) (i)).getLong(4) * 1000L;
                                    // Days are compared as "MMddyyyy" keys in the default time
                                    // zone. Two messages on the same calendar day share one
                                    // header.
                                    String currentDate = sentDateFormat.format(unix);
                                    if (!prevDate.equals(currentDate)) {
                                        prevDate = currentDate;
                                        amount.add(i + cNum, formatDate(unix, sentDateFormat, 1));
                                        cNum++;
                                    }
                                    amount.add(i + cNum, String.valueOf(cNum));
                                } while (++i < firstVal);
                                // i ends at firstVal, so i + cNum - 1 is the last row inserted. In
                                // the example above, firstVal=3 and cNum=2 give row 4.
                                i = i + cNum-1;
                                //shift the numeric list items after the newly loaded ones by the amount of added headers
                                int save=i,amtSize=amount.size();
                                // cNum becomes the net number of headers added, after taking away
                                // one if the top header was removed. Numeric rows after the batch
                                // are shifted by that count. Header strings fail parseInt and are
                                // left unchanged.
                                if((cNum-=removedHeader)!=0){
                                    while (++i < amtSize) {
                                        try {
                                            int val = Integer.parseInt(amount.get(i));
                                            amount.set(i, String.valueOf(val + cNum));
                                        } catch (NumberFormatException nfe) {}
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Selecting the row just after the inserted block keeps the
                                // previously top message in view, so the list does not jump to the
                                // newly loaded ones.
                                list.setSelection((save+1));
                                loading=false;
                            } catch (JSONException e) {
                                Log.e("error","error in cv:"+e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        final ViewTreeObserver observer= list.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                    }
                });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // open full screen img if type img is selected
                Object imgId = view.getTag();
                // A non-null tag marks an image row, and its text is the image id. savedToId must
                // be numeric for parseInt. The result returns with request code 1.
                if(imgId!=null){
                    Intent intent = new Intent(ChatViewActivity.this, FullScreen.class);
                    intent.putExtra("userId", Integer.parseInt(savedToId));
                    intent.putExtra("aws_id", aws_id);
                    intent.putExtra("convoId", convoId);
                    intent.putExtra("imgId", imgId.toString());
                    startActivityForResult(intent,1);
                }
            }
        });
        //context view for image menu
        registerForContextMenu(list);
        final ImageView cam = (ImageView) findViewById(R.id.cam);
        //1 = img msgs allowed, 0 = disabled in settings, -1 = allowed but camera kept invisible
        int isAllowImgMsgs=0;
        if(prefs.getBoolean("allowImgMsgs",true)){isAllowImgMsgs=1;}
        // Past this endTimestamp the camera keeps its menu but is invisible, and the layout treats
        // it like disabled, keeping only a 7dp gap.
        if(isAllowImgMsgs==1 && endTimestamp>33){isAllowImgMsgs=-1;}
        if(isAllowImgMsgs!=0){
            if(isAllowImgMsgs==-1){
                cam.setVisibility(View.INVISIBLE);
            }
            registerForContextMenu(cam);
            cam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContextMenu(cam);
                }
            });
        }
        ImageView send = (ImageView) findViewById(R.id.send);
        if (!isLTR) {
            // When isLTR is false, the arrow is turned to face the reading direction.
            send.setRotation(180);
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMsg(false, null, null,null,null);
            }
        });
        // The button starts disabled. Only the text watcher below enables it.
        send.setEnabled(false);
        send.setAlpha((float) 0.5);
        //width & height for send, cam & msg
        EditText msg = (EditText) findViewById(R.id.msgText);
        // sendHeight is min(10% of width, 35dp) plus 14dp. At 1080px wide and density 3:
        // min(108,105) + 42 = 147. The camera gets min(86,90) + 21 = 107, leaving 1080 - 107 - 147
        // = 826 for the text field.
        int sendHeight = Math.min((int) (size.widthPixels * 0.1),(int)(35*density));
        sendHeight=sendHeight+(int)(14*density);
        int camHeight = Math.min((int) (size.widthPixels * 0.08), (int) (30 * density));
        camHeight=camHeight+(int)(7*density);
        int camLayWidth=camHeight;
        int camPadding=(int)(7*density);
        if (isAllowImgMsgs !=1) {
            //camera not usable - keep only a small gap
            camLayWidth=(int) (7 * density);
            if (isAllowImgMsgs == 0) {
                cam.setImageBitmap(null);
            }
        }
        cam.getLayoutParams().height = camHeight+camPadding;
        cam.getLayoutParams().width = camLayWidth;
        msg.getLayoutParams().width = size.widthPixels - camLayWidth - sendHeight;
        send.getLayoutParams().width = (sendHeight);
        send.getLayoutParams().height = (sendHeight-(int)(14*density));
        msg.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // null means nothing is sent. "0" is sent on every change while the text is empty
                // or sending is not allowed. "1" is sent once, when the button goes from disabled
                // to enabled.
                String editStat = null;
                ImageView send = (ImageView) findViewById(R.id.send);
                if (s.length() == 0 || !allowSend) {
                    //disable the send button when there is no text or sending isn't allowed
                    send.setEnabled(false);
                    send.setAlpha((float) 0.5);
                    editStat = "0";
                } else if (!send.isEnabled()) {
                    if (s.length() == 0) {
                    } else {
                        send.setEnabled(true);
                        send.setAlpha((float) 1);
                        editStat = "1";
                    }

                }
                if (editStat != null) {
                    //edit status - let other party know this activity is in edit mode (typing state)
                    try {
                        ((AppDelegate) getApplication()).send(0, new JSONArray("[['" + myUserId + "'],['editStat','" + editStat + "','" + savedToId + "','" + ((convoId != null) ? convoId : "") + "']]"), false);
                    } catch (JSONException e) {
                        Log.e("error", "cv - failed to convert json:" + e);
                        e.printStackTrace();
                    }
                }
            }
        });
        //load queued imgs
        setQueuedImgs(((AppDelegate) getApplication()));
        RelativeLayout relParent;
        LinearLayout display;
        TextView infoTitle = null;
        RecyclingImageView icon;
        int matchID = R.drawable.itsmatch;
        // convoId must be non-null here. The first-match banner appears only when convoId equals
        // toId and dict has no messages.
        if(!convoId.equals(toId) || dict.length()>0){
            firstMatchDisplay=false;
        }else{
            relParent = (RelativeLayout) findViewById(R.id.relParent);
            LinearLayout nonLayout = new LinearLayout(this);
            // Giving the banner the id fourteen lets the Say Hi button and the message field's
            // touch listener find it and hide it later.
            nonLayout.setId(R.id.fourteen);
            nonLayout.setGravity(Gravity.CENTER);
            display = new LinearLayout(this);
            display.setOrientation(LinearLayout.VERTICAL);
            display.setGravity(Gravity.CENTER_HORIZONTAL);
            //imgH determines imgsW & height of its picture to put
            int imgH = (int)(size.heightPixels*0.15);
            int topMargin = imgH/4;
            //layout holding the images of both matched users
            LinearLayout firstMatch2=new LinearLayout(this);
            firstMatch2.setOrientation(LinearLayout.VERTICAL);
            firstMatch2.setBackgroundColor(0x99FFFFFF);
            firstMatch2.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout imgLay=new LinearLayout(this);
            imgLay.setOrientation(LinearLayout.HORIZONTAL);
            //own profile img
            RecyclingImageView circularImg = new RecyclingImageView(this);
            circularImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            circularImg.setRotation(-20);
            Bitmap pImg = null;
            int[] imgSize;
            DBManager dbManager = new DBManager();
            Cursor c = dbManager.select("select all_imgs,nm from tbl_info",null);
            circularImg.setScaleType(ImageView.ScaleType.FIT_XY);
            if(c.getCount()>0){
                c.moveToFirst();
                try {
                    JSONArray all_imgs = new JSONArray(c.getString(0));
                    if(all_imgs.length()>0){
                        // The first name in all_imgs is the own picture, stored in the private "p"
                        // directory. If decoding runs out of memory, pImg stays null and the view
                        // is left empty.
                        String imgPath = getDir("p", Context.MODE_PRIVATE)+"/"+all_imgs.get(0);
                        imgSize = del.getImgDim(0,imgPath);
                        try{
                            pImg=BitmapFactory.decodeFile(imgPath);
                        }catch(OutOfMemoryError oom){}
                    }else{imgSize = new int[]{imgH, imgH};}
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("error","cv failed to and convert it to json:"+e1);
                    imgSize=new int[]{imgH,imgH};
                }
            }else{imgSize=new int[]{imgH,imgH};}
            c.close();
            if(pImg!=null){
                pImg = del.getRoundedImg(pImg, imgSize[0], imgSize[1],0.5);
                circularImg.setImageBitmap(pImg);
            }
            imgLay.addView(circularImg, new LinearLayout.LayoutParams(imgH, imgH));

            LinearLayout.LayoutParams iconP;
            icon = new RecyclingImageView(this);
            Bitmap img=null;
            if(permissionType==2){
                try{
                    // The other user's picture is used only with permissionType 2. It is cropped
                    // to a centred square: 800x600 starts at x 100 and keeps 600x600. It is then
                    // shrunk and rounded into a circle. Any failure, including out of memory,
                    // falls back to match_cv.
                    img = BitmapFactory.decodeFile(getFilesDir() + "/pImg/" + aws_id + ".jpeg");
                    if(img!=null){
                        int imgWwidth=img.getWidth(),imgHeight=img.getHeight();
                        if(imgWwidth>imgHeight){
                            img=Bitmap.createBitmap(img,(imgWwidth-imgHeight)/2,0,imgHeight,imgHeight);
                        }else{
                            img=Bitmap.createBitmap(img,0,(imgHeight-imgWwidth)/2,imgWwidth,imgWwidth);
                        }
                        int newDim=imgHeight-(int)(5*density);
                        img=del.bmsize(img,newDim,newDim);
                        img=del.getRoundedCornerBitmap(img,newDim/2);
                    }
                }catch(Exception | OutOfMemoryError e){img=null;}
            }
            if(img==null){
                icon.setImageResource(R.drawable.match_cv);
            }else{
                icon.setImageBitmap(img);
            }
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setRotation(10);
            iconP = new LinearLayout.LayoutParams(imgH, imgH);
            // marginStart exists from API 17; older versions use leftMargin. The negative margin
            // overlaps the two pictures by 7% of screen width.
            if(is17SDK){iconP.setMarginStart(iconP.getMarginStart()-(int)(screenW*0.07));}
            else{iconP.leftMargin-=(screenW*0.07);}
            imgLay.addView(icon,iconP);
            firstMatch2.addView(imgLay,new LinearLayout.LayoutParams((int)(imgH-imgH-(screenW*0.07)),imgH));
            //get img size to insert itsmatch txt img proportionately
            imgSize = del.getImgDim(matchID,"");
            RecyclingImageView itsMatchTxt = new RecyclingImageView(this);
            int imgDim=(int)(imgH/3.5);
            itsMatchTxt.setImageResource(R.drawable.itsmatch);
            // The width follows the drawable's aspect ratio at height imgH/3.5. For example, a
            // 400x100 image at 82px high gets 328px.
            LinearLayout.LayoutParams itsMatchP =new LinearLayout.LayoutParams(imgSize[0]*imgDim/imgSize[1],imgDim);
            itsMatchP.topMargin=topMargin;
            firstMatch2.addView(itsMatchTxt,itsMatchP);
            firstMatch2.setPadding(0,topMargin,0,topMargin);
            display.addView(firstMatch2,new LinearLayout.LayoutParams(screenW,ViewGroup.LayoutParams.WRAP_CONTENT));
            infoTitle=new TextView(this);
            // Dividing by density turns pixels into the dp size expected: 288 * 0.17 / 3 gives 16.
            infoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(imgH*0.17/size.density));
            infoTitle.setTextColor(0xFF808080);
            infoTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams infoTitleP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin=(int)(screenW*0.03);
            infoTitleP.leftMargin=infoTitleP.rightMargin=margin;
            infoTitleP.topMargin=topMargin;
            infoTitleP.bottomMargin=(int)(topMargin*1.5);
            display.addView(infoTitle,infoTitleP);
            imgDim=(int)(imgH/2.3);
            Button btn = new Button(this);
            btn.setText("Say Hi");
            btn.setTextColor(0XFFFFFFFF);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(imgDim*0.5/size.density));
            GradientDrawable buttonCss=new GradientDrawable();
            buttonCss.setColor(0xFFF57C73);
            buttonCss.setStroke((int)(2*density), 0XFFFFFFFF);
            buttonCss.setCornerRadius((int)(imgDim/2.5));
            // setBackground only exists from API 16.
            if (Build.VERSION.SDK_INT < 16) {
                btn.setBackgroundDrawable(buttonCss);
            } else {
                btn.setBackground(buttonCss);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The banner is only made transparent. It stays in the layout with the same
                    // size.
                    View match_lay=findViewById(R.id.fourteen);
                    if(match_lay!=null){
                        match_lay.setAlpha((float)0);
                    }
                    View msgV= findViewById(R.id.msgText);
                    if(msgV!=null){
                        msgV.requestFocus();
                        try{
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(msgV, InputMethodManager.SHOW_IMPLICIT);
                        }catch(Exception ex){}
                    }
                }
            });
            display.addView(btn,new LinearLayout.LayoutParams((int)(screenW*0.6),imgDim));

            LinearLayout.LayoutParams nonLayP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative margin lifts the banner 20dp above centre.
            nonLayP.topMargin-=(20*density);
            nonLayout.addView(display, nonLayP);
            relParent.addView(nonLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            firstMatchDisplay=true;
            msg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the EditText still handle the touch and take focus.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        View match_lay=findViewById(R.id.fourteen);
                        if(match_lay!=null){
                            match_lay.setAlpha((float)0);
                        }
                    }
                    return false;
                }
            });
            //remove match relative layout if user clicks of edittext
            msg=(EditTextCV)msg;
            ((EditTextCV)msg).setLay(nonLayout);
        }
        if(permissionType<2){
            int progHeight = (int)(2*density);
            // progressH = min(7% of height, 80dp). At 1920px high and density 3 this gives 134.
            // The bar is then about 20px high, the image 99px, and its grey disc 113px.
            double dimXPro=Math.min(screenH * 0.07,80*density);
            int progressH = (int)dimXPro;
            // endTimestamp is treated as a percentage from 0 to 100. dimX is the part remaining: 0
            // means fully elapsed, and at 100 the row below is hidden.
            double dimX=1.0 -endTimestamp/100.0;
            double multBy=(progressH*0.15)/progHeight;
            int animatedImgH=(int)(progressH*0.74);
            int animatedProgH=(int)(progHeight*multBy);
            int bgDim=(int)(animatedImgH*1.15);
            RelativeLayout progressDisplay = (RelativeLayout)findViewById(R.id.progressLay);
            progressDisplay.getLayoutParams().height=progressH;
            ProgressBar progressPercent = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            int color=0xFFA6A6A6;
            progressPercent.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressPercent.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressPercent.setProgress(0);
            progressPercent.setId(R.id.sixteen);//set id of progressPercent
            RelativeLayout.LayoutParams relP = new RelativeLayout.LayoutParams(screenW,animatedProgH);
            relP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progressDisplay.addView(progressPercent,relP);
            View redBg = new View(this);
            RelativeLayout.LayoutParams redBgP = new RelativeLayout.LayoutParams(bgDim,bgDim);
            redBgP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GradientDrawable roundedBg=new GradientDrawable();
            roundedBg.setColor(color);
            roundedBg.setCornerRadius(bgDim/2);
            redBg.setBackground(roundedBg);
            final RecyclingImageView vi = new RecyclingImageView(this);
            vi.setScaleType(ImageView.ScaleType.FIT_XY);
            vi.setId(R.id.eighteen);
            int dp7=(int)(7*density);
            vi.setPadding(dp7,dp7,dp7,dp7);
            progressDisplay.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // This is press feedback only: 0.9 on down, then 1.1 and back to 1 on up or
                    // cancel. The last setScale pins the resting scale at 1. Returning false keeps
                    // the click listener firing.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            try{
                                vi.animate()
                                        .setDuration(100)
                                        .scaleX(0.9f)
                                        .scaleY(0.9f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) { }
                                        });
                            }catch(Exception ex){Log.e("error","exe begin touch chatv(1):"+ex);}
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            try {
                                vi.animate()
                                        .setDuration(100)
                                        .scaleX(1.1f)
                                        .scaleY(1.1f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try {
                                                    vi.animate()
                                                            .setDuration(100)
                                                            .scaleX(1)
                                                            .scaleY(1)
                                                            .setListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    try{
                                                                        vi.setScaleX(1f);
                                                                        vi.setScaleY(1f);
                                                                    }catch(Exception ex){Log.e("error","exe begin touch chatv(3):"+ex);}
                                                                }
                                                            });
                                                } catch (Exception ex) {
                                                    Log.e("error", "exe begin touch chatv(3):" + ex);
                                                }
                                            }
                                        });
                            }catch(Exception ex){Log.e("error","exe begin touch chatv(2):"+ex);}
                            break;
                    }
                    return false;
                }
            });
            progressDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setuControl();
                    //overlay-related
                    String bioTxt="",quest="{}";
                    int bdayTime=0;
                    DBManager dbManager = new DBManager();
                    try{
                        // toId is parsed to an int before it goes into the SQL. A non-numeric toId
                        // throws here, and the overlay falls back to an empty bio, "{}" questions
                        // and a birthday of 0.
                        Cursor c = dbManager.select("select bio,quest,bday from tbl_con where user_id=" + Integer.parseInt(toId), null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            bioTxt=c.getString(0);
                            quest=c.getString(1);
                            bdayTime=c.getInt(2);
                        }
                        c.close();
                    }catch(Exception ex){Log.e("error","CV(1) - ex:"+ex); }
                    JSONObject mAnswers;
                    try{
                        // own answers to the questions
                        Cursor cursor = new DBManager().select("select questions from tbl_info", null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            try {
                                mAnswers = new JSONObject(cursor.getString(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mAnswers = new JSONObject();
                            }
                        }else{mAnswers = new JSONObject();}
                        cursor.close();
                    }catch(Exception ex){Log.e("error","CV(2) - ex:"+ex);mAnswers=new JSONObject();}
                    AppDelegate del=((AppDelegate) getApplication());
                    float dpSize=del.getDpSize();
                    DisplayMetrics size = getResources().getDisplayMetrics();
                    final int screenW = size.widthPixels;
                    final int screenH = size.heightPixels;
                    float density = size.density;
                    LinearLayout linLayP, LinParent;
                    LinParent = new LinearLayout(ChatViewActivity.this);
                    LinParent.setBackgroundColor(0xCCCCCCCC);
                    LinParent.setOrientation(LinearLayout.VERTICAL);
                    ScrollView sView = new ScrollView(ChatViewActivity.this);
                    linLayP = new LinearLayout(ChatViewActivity.this);
                    linLayP.setOrientation(LinearLayout.VERTICAL);
                    linLayP.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Consuming every touch keeps taps on the info area from reaching the views
                    // underneath.
                    linLayP.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    //exit button height
                    int dp = (int) (50 * density);//50
                    int heightOfLay = dp;
                    double d = size.heightPixels*.06;
                    //heighOf info is height space of info after subtracting from exit, margin y and close button
                    ImageButton exitBtn;
                    try {
                        int txtFHeight=(int)d;
                        // For example, 1920px high at density 3 gives 1920 - 150 - 115 - 122 =
                        // 1533px for the scrollable info.
                        int heightOfInfo = size.heightPixels - heightOfLay - txtFHeight - (int) (size.heightPixels * 0.064);//length
                        //add the info layout to the scrollView
                        sView.addView(linLayP, new LinearLayout.LayoutParams(screenW, heightOfInfo));
                        //create relative layout for close+flag img
                        RelativeLayout btnsLay = new RelativeLayout(ChatViewActivity.this);
                        exitBtn = new ImageButton(ChatViewActivity.this);
                        exitBtn.setBackgroundColor(0x00000000);
                        exitBtn.setImageResource(R.drawable.exit_btn);
                        exitBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        RelativeLayout.LayoutParams exitP = new RelativeLayout.LayoutParams(dp, dp);
                        exitP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        btnsLay.addView(exitBtn, exitP);
                        ImageButton flagBtn = new ImageButton(ChatViewActivity.this);
                        flagBtn.setBackgroundColor(0x00000000);
                        flagBtn.setImageResource(R.drawable.flag_btn);
                        flagBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        RelativeLayout.LayoutParams flagP = new RelativeLayout.LayoutParams(dp, dp);
                        flagP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        btnsLay.addView(flagBtn, flagP);
                        LinParent.addView(btnsLay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp));
                        LinearLayout.LayoutParams sViewP=new LinearLayout.LayoutParams(screenW, heightOfInfo);
                        sViewP.topMargin=(int)(size.heightPixels*0.01);
                        LinParent.addView(sView, sViewP);

                        // Load blurred profile picture
                        RecyclingImageView imgV = new RecyclingImageView(ChatViewActivity.this);
                        imgV.setScaleType(ImageView.ScaleType.FIT_XY);
                        int circularDim = (int) (180 * density);
                        // This is the reveal level: floor((1 - endTimestamp/100) / 0.08375), at
                        // least 1, with no upper cap. endTimestamp 0 gives 11, and 50 gives 5.
                        // Level 7 and up shows age and bio, 8 and up adds the reveal button, and
                        // the question block gets the level capped at 6.
                        int timeBasedPercent=(int)Math.max(Math.floor(((1.0 - endTimestamp / 100.0) / 0.08375)),1);
                        try{
                            imgV.setImageBitmap(getCircularBlurImg(timeBasedPercent,del,circularDim));
                        }catch(Exception e){
                            try{ imgV.setImageResource(R.drawable.no_image);}catch(Exception e2){} }
                        linLayP.addView(imgV, new LinearLayout.LayoutParams(circularDim, circularDim));
                        double topMarginDiff=0;
                        if(timeBasedPercent>=7){
                            //age display with its respective background color
                            TextView ageDisplay = new TextView(ChatViewActivity.this);
                            try{
                                // bdayTime is in seconds. The age shown is never below 18.
                                ageDisplay.setText(" "+Math.max(18,del.getAge(bdayTime*1000L))+" Years ");
                            }catch(Exception e4){}
                            ageDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int) (circularDim / density * 0.07));
                            ageDisplay.setTextColor(0XFFFFFFFF);
                            ageDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
                            // measure(0,0) uses UNSPECIFIED in both directions, giving the text's
                            // natural size. The pill is that width plus 14dp, with corners at
                            // width/7.
                            ageDisplay.measure(0, 0); // must call measure!
                            int ageWidth = ageDisplay.getMeasuredWidth()+(int)(14*density);
                            GradientDrawable AgeCss=new GradientDrawable();
                            AgeCss.setColor(0x994D4D4D);
                            float radius=ageWidth / 7f;
                            AgeCss.setCornerRadius(radius);
                            ageDisplay.setBackground(AgeCss);
                            int ageH =ageDisplay.getMeasuredHeight();
                            LinearLayout.LayoutParams ageP=new LinearLayout.LayoutParams(ageWidth, ageH);
                            // The negative top margin pulls the age pill up over the bottom edge
                            // of the circular picture. Without the pill, topMarginDiff moves the
                            // question block by the same amount instead.
                            ageP.topMargin-=(ageH+(circularDim*0.06));
                            ageDisplay.setLayoutParams(ageP);
                            linLayP.addView(ageDisplay);
                        }else{
                            topMarginDiff=(circularDim*0.06);
                        }
                        int margin=(int)(screenW*0.05);
                        int maxWidth=screenW-(margin*2);
                        // Display the bio if timeBasedPercent is at least 7 & bio is available
                        if(timeBasedPercent>=7 && !bioTxt.equals("")){

                            TextView bioDisplay=new TextView(ChatViewActivity.this);
                            bioDisplay.setText(bioTxt);
                            float size2=Math.min(20f,dpSize-1f);
                            bioDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size2);
                            bioDisplay.setTextColor(0XFF000000);
                            int padding=(int)(10*density);
                            bioDisplay.setPadding(padding,padding,padding,padding);
                            // The bio is measured with a width of at most maxWidth so that its
                            // wrapped height sets the card height.
                            bioDisplay.measure(View.MeasureSpec.makeMeasureSpec(maxWidth,View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            GradientDrawable bioCss=new GradientDrawable();
                            bioCss.setColor(0xCCffffff);
                            int bioH=bioDisplay.getMeasuredHeight();
                            bioCss.setCornerRadius(Math.min(20f*density,bioH/7f));
                            bioDisplay.setBackground(bioCss);
                            LinearLayout.LayoutParams bioP=new LinearLayout.LayoutParams(maxWidth, bioH);
                            bioP.topMargin+=(int)(circularDim*0.06+(int)(15*density));
                            linLayP.addView(bioDisplay, bioP);
                        }
                        LinearLayout infoTemp;
                        try{
                            JSONObject questObj=new JSONObject(quest);
                            if(questObj.length()>0){
                                ArrayList<Object> questionsInfo=del.createAttributeText(ChatViewActivity.this,questObj, dbManager,
                                        dpSize,0xFFFF7373,maxWidth,margin*2,
                                        (int)(30*density-topMarginDiff),density,
                                        new DisplayImageOptions.Builder()
                                        .showImageOnLoading(null)
                                        .imageScaleType(ImageScaleType.EXACTLY)
                                        .cacheInMemory(false)
                                        .cacheOnDisk(false)
                                        .bitmapConfig(Bitmap.Config.RGB_565),mAnswers,null,Math.min(timeBasedPercent,6));
                                infoTemp=(LinearLayout)questionsInfo.get(0);
                            }else{
                                infoTemp=new LinearLayout(ChatViewActivity.this);
                            }
                        }catch(Exception e){Log.e("error","CV - failed answ for quest:"+e); e.printStackTrace();infoTemp=new LinearLayout(ChatViewActivity.this); }
                        linLayP.addView(infoTemp);
                        Button btn = null;
                        if(timeBasedPercent>=8){
                            GradientDrawable buttonCss=new GradientDrawable();
                            buttonCss.setColor(0xF2FF8080);
                            buttonCss.setCornerRadius(txtFHeight/4);
                            btn = new Button(ChatViewActivity.this);
                            // The label is "Reveal Profile" only when uControl is 1 or the own
                            // user id. Otherwise the user can only request a reveal.
                            if(uControl!=1 && uControl!=myUserId){
                                btn.setText("Request to Reveal");
                            }else{
                                btn.setText("Reveal Profile");
                            }
                            btn.setTextColor(0XFFFFFFFF);
                            float size2=txtFHeight*0.15f;
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Math.min(((AppDelegate) getApplication()).getDpSize(),size2));
                            btn.setBackground(buttonCss);
                            try{
                                btn.setOnTouchListener(del.getImgBtnHighlight());
                            }catch(Exception ex){}
                            btn.measure(0, 0);
                            int btnW = (int) (btn.getMeasuredWidth()*1.4);
                            int btnH = (int) (btn.getMeasuredHeight()*1.1);
                            int xstart=(screenW-btnW)/2;
                            Log.e("debug","txt:"+txtFHeight+" other:"+btnH);
                            // screenW - 2*xstart equals btnW to within rounding. The height is
                            // capped at txtFHeight, and the top margin centres the button in the
                            // leftover space.
                            LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(screenW-(xstart*2),Math.min(txtFHeight,btnH));
                            btnP.topMargin=(txtFHeight>btnH?((txtFHeight-btnH)/2):0)+-(int)(screenH*0.004);
                            if(is17SDK){btnP.setMarginStart(xstart);}else{btnP.leftMargin=xstart;}
                            btn.setLayoutParams(btnP);
                            // revealType 1 means a request is already out. The button is dimmed,
                            // and tapping it shows an alert instead of sending again.
                            if(revealType==1){btn.setAlpha(0.5f);}
                            LinParent.addView(btn);
                        }
                        int pageX=-1;
                        try{
                            RelativeLayout relImg = (RelativeLayout)findViewById(R.id.seventeen);
                            if(relImg!=null){
                                pageX=(int)(relImg.getX()+relImg.getWidth()/2);
                            }
                        }
                        catch(Exception ex){}
                        if (pageX==-1){pageX=screenW/2;}
                        // The overlay starts at scale 0, centred on the progress image (seventeen)
                        // or on the screen middle, and grows into place over 350ms.
                        LinParent.setX(pageX-(screenW/2));
                        LinParent.setY(del.getTopHeight(0)-(screenH/2));
                        LinParent.setScaleX(0f);
                        LinParent.setScaleY(0f);
                        LinParent.animate()
                                .setDuration(350)
                                .scaleY(1f)
                                .scaleX(1f)
                                .x(0)
                                .y(0);
                        try{
                            final Dialog overlayInfo = new Dialog(ChatViewActivity.this);
                            overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Window window = overlayInfo.getWindow();
                            if (window != null) {
                                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                            overlayInfo.setContentView(LinParent, new LinearLayout.LayoutParams(screenW, size.heightPixels));
                            overlayInfo.show();
                            overlayInfo.setOnKeyListener(new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface mdialog, int keyCode, KeyEvent event) {
                                    // Back is handled on key down and consumed, so the overlay
                                    // closes through removePartialProfile rather than by the
                                    // dialog's own dismiss.
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()!=KeyEvent.ACTION_UP) {
                                        removePartialProfile(screenW, screenH, LinParent, mdialog);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            exitBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    removePartialProfile(screenW, screenH, LinParent, overlayInfo);
                                }
                            });
                            registerForContextMenu(flagBtn);
                            flagBtn.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    view.setId(R.id.twentyOne);
                                    openContextMenu(view);
                                }
                            });
                            flagBtn.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    view.setId(R.id.twentyOne);
                                    openContextMenu(view);
                                    return true;
                                }
                            });
                            if(btn!=null){
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (revealType == 1 && (uControl != 1 && uControl != myUserId)) {
                                            displayAlert("Already Requested","You already requested to reveal each other. Please wait for "+originalTitle+" to respond.", ChatViewActivity.this);
                                        } else {
                                            rqstProfile();
                                            removePartialProfile(screenW, screenH, LinParent, overlayInfo);
                                        }
                                    }
                                });
                            }
                            //the badge stays unless a new reveal position is reached
                            if(revealPos>=8 || revealPos>=timeBasedPercent){
                                return;
                            }
                            revealPos=timeBasedPercent;
                            dbManager.execQuery("update tbl_con set revealPos="+timeBasedPercent+" where user_id="+Integer.parseInt(toId));
                        }catch(Exception e){Log.e("error","CV - failed to display partial:"+e);return; }

                    } catch (Exception ex) {
                        Log.e("error", "CV overlay cant be added:" + ex);
                        return;
                    }
                    try{
                        // Reached only after revealPos was updated. The red badge (twenty) is
                        // hidden, not removed.
                        findViewById(R.id.twenty).setVisibility(View.INVISIBLE);
                    }catch(Exception ex){}

                }
            });

            // 0.67 / 0.08375 = 8, so this branch covers levels 1 to 7, the same scale as the
            // overlay. For example, dimX 0.5 gives level 5. From level 8 on, the loading drawable
            // is shown instead, at 1.5 times the image size.
            if(dimX<0.67){
                setImgProgress((int)Math.max(1,Math.floor(dimX/0.08375)),del,vi,infoTitle);
            }else{
                int newDim=(int)(animatedImgH*1.5);
                vi.setImageBitmap(del.getRoundedCornerBitmap(del.bmsize(BitmapFactory.decodeResource(getResources(),R.drawable.loading),newDim,newDim),newDim/2));
            }
            RelativeLayout.LayoutParams viP = new RelativeLayout.LayoutParams(animatedImgH,animatedImgH);
            viP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GradientDrawable roundedBgVi=new GradientDrawable();
            roundedBgVi.setColor(0xFFFFFFFF);
            roundedBgVi.setCornerRadius(animatedImgH/2);
            vi.setBackground(roundedBgVi);
            LinearLayout imgLay=new LinearLayout(ChatViewActivity.this);
            RelativeLayout relImg=new RelativeLayout(this);
            relImg.setId(R.id.seventeen);
            TextView badge = new TextView(this);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(0x00FFFFFF);
            badge.setBackgroundResource(0);
            badge.setVisibility(View.VISIBLE);
            badge.setGravity(17);
            GradientDrawable buttonCssUpload=new GradientDrawable();
            badge.setTextColor(0XFFFFFFFF);
            float badgeS=animatedImgH*0.36f;
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP,badgeS/density);
            int len=(int)(badgeS*1.3);
            buttonCssUpload.setColor(0xFFFF0000);
            buttonCssUpload.setCornerRadius(len/2);
            badge.setBackground(buttonCssUpload);
            RelativeLayout.LayoutParams badgeP = new RelativeLayout.LayoutParams(len,len);
            badgeP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
            badge.setId(R.id.twenty);//assign id
            relImg.addView(redBg,redBgP);
            relImg.addView(vi,viP);
            relImg.addView(badge,badgeP);
            imgLay.addView(relImg, new LinearLayout.LayoutParams(bgDim,bgDim));
            imgLay.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams  relPImgLay=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relPImgLay.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progressDisplay.addView(imgLay,relPImgLay);
            // At 100 the row is still built in full and only made invisible, keeping its height.
            if(endTimestamp==100){
                progressDisplay.setVisibility(View.INVISIBLE);
            }
        }
        SharedPreferences alerts = getSharedPreferences("info",MODE_PRIVATE);
        try{
            //"alerts" holds a json array of alert keys, alert on msg edit if it contains "editMsg"
            String data = alerts.getString("alerts", null);
            if (data != null && del.indexOfObj(new JSONArray(data),"editMsg")!=-1) {
                alertEditMsg=true;
            }else{
                alertEditMsg=false;
            }
        }catch (Exception ex) { alertEditMsg=false; }

        /* load sending sounds */
        try{

            // SoundPool.Builder exists from API 21. Both paths allow 5 streams at once.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                SoundPool.Builder sp = new SoundPool.Builder();
                sp.setMaxStreams(5);
                this.sp = sp.build();
            } else {
                this.sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            sentSound=this.sp.load(this, R.raw.msg_sent, 1);
            deleteSound = this.sp.load(this, R.raw.msg_remove, 1);
            editSound = this.sp.load(this, R.raw.msg_edit, 1);
            typeSound = this.sp.load(this, R.raw.msg_typing, 1);
            postponeSound = this.sp.load(this, R.raw.postpone, 1);
            revealSound = this.sp.load(this, R.raw.prof_reveal, 1);
            revealRqstSound = this.sp.load(this, R.raw.prof_reveal_rqst, 1);
        }catch(Exception ex){ex.printStackTrace();Log.e("error","cv sound exception:"+ex);deleteSound=editSound=typeSound=postponeSound=revealSound=revealRqstSound=sentSound=0;
        }
    }

}
