/*
 * Shows one profile card: the device user's own profile when the "userId" extra is empty, or a
 * contact's profile otherwise. onCreate reads the matching database row, sizes the card from the
 * screen metrics, builds the thumbnail strip, age badge, bio and answers block, then starts image
 * loading. Own images come from app-private folders through setImagesView; a contact's come from
 * the remote image base URL through downImg. Both paths hand their work to the background task,
 * which either slices one combined thumbnail bitmap in displayThumbs or loads each thumbnail file
 * one by one. Remote failures are queued and retried by timerConn after ten seconds, and
 * onActivityResult rebuilds the answers, bio or images when an editing screen returns RESULT_OK.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileView extends AppCompatActivity {
    
    /**
     * prevThumbAmt receives the thumbnail loop's final index minus one, or 0 with one or no
     * images. lastBgImg is handed to getRandomBgImg as the previous background choice and starts
     * at 0.
     */
    int prevThumbAmt,lastBgImg=0;
    /**
     * Each entry is [aws_id, thumbnail names, image name, target height], saved by a failed
     * downImg call; timerConn empties the list and replays the entries.
     */
    ArrayList<JSONArray> queuedImgLoads=new ArrayList<>();
    /**
     * Raw all_imgs JSON of tbl_info as last shown, set only on the own-profile path. The "profile"
     * result compares the stored value with it to decide whether the images must be rebuilt.
     */
    String prevAll_img;
    /**
     * An empty userId selects the own-profile layout throughout this class. aws_id is empty for
     * the own profile and otherwise comes from tbl_con; it names the remote image folder and the
     * user sent to Profile.
     */
    String userId,aws_id;
    JSONArray saved_pOrder;
    /**
     * For a contact both hold the tbl_con image list. internetImgs is null for the own profile and
     * is serialized into the Profile intent only on the contact path.
     */
    JSONArray userInfo, internetImgs;
    /**
     * originalLoaded turns true once the full-size main picture is displayed; tag 1 slices and
     * loads check it so they do not overwrite that picture. profNav is set when the image menu
     * opens Profile and is cleared on any returning result.
     */
    boolean originalLoaded,profNav=false;
    /**
     * API 17 and later take setMarginStart; older levels get leftMargin instead.
     */
    boolean is17SDK=Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;
    
    /**
     * Reads the profile, lays out every part of the card and starts the image loads. All layout
     * sizes derive from the screen size and card height, and the same formulas are repeated in
     * onActivityResult and in the background task, so changes here must be mirrored there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item);
        
        originalLoaded=false;
        Intent intent=getIntent();
        userId = intent.getStringExtra("userId");
        DisplayMetrics size = getResources().getDisplayMetrics();
        int sHeight=size.heightPixels;

        AppDelegate del=(AppDelegate)getApplication();
        JSONArray all_imgs=new JSONArray();
        int imgS=0;
        float dpSize=del.getDpSize();
        String bioTxt="",questTxt="{}";
        JSONObject vtrim=null;
        DBManager dbManager=new DBManager();

        del.restartAppInitialize(this);
        
        // The previous index is passed in, and it starts at 0 on each creation.
        lastBgImg=((AppDelegate)getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(),null,lastBgImg,false);

        JSONObject mAnswers;
        String actionBarTitle;
        File home;
        String userBday="";
        // Own profile: images live in the app-private "pThumb" folder, and no remote id exists.
        if(userId.equals("")){
            mAnswers=new JSONObject();
            aws_id="";
            actionBarTitle="My Profile";
            internetImgs=null;
            home= getDir("pThumb", Context.MODE_PRIVATE);

            // Only the first tbl_info row is read. With no row, all fields keep their defaults,
            // which leaves an empty image list and no age.
            Cursor c=dbManager.select("select all_imgs,bday,bio,questions from tbl_info",null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                prevAll_img = c.getString(0);
                bioTxt=c.getString(2);
                questTxt=c.getString(3);
                // The birthday is an integer column kept as text, so that the empty string can
                // mean "no age" below.
                userBday=String.valueOf(c.getInt(1));
                c.close();
                try {
                    all_imgs=new JSONArray(prevAll_img);
                    imgS = all_imgs.length();
                    // The stored list carries marker entries, so the picture count is derived: 1
                    // when entry 2 is "-2", 2 when entry 3 is "-2", otherwise the length minus 3.
                    // A list of 8 entries without those markers gives 5; an empty list stays 0.
                    if (imgS != 0) {
                        if (all_imgs.getString(2).equals("-2")) {
                            imgS = 1;
                        } else if (all_imgs.getString(3).equals("-2")) {
                            imgS = 2;
                        } else {
                            imgS -= 3;
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "pv - failed to decode array:" + e);
                    all_imgs=new JSONArray();
                    e.printStackTrace();
                }
            }
        }else{
            // Contact: downloaded copies live directly in the files directory.
            home=getFilesDir();
            Cursor c = dbManager.select("select nm,pOrder,bio,quest,aws_id,bday,vtrim from tbl_con where user_id=?",new String[]{userId});
            if (c.getCount() > 0) {
                c.moveToFirst();
                actionBarTitle=c.getString(0);
                bioTxt=c.getString(2);
                questTxt=c.getString(3);
                aws_id=c.getString(4);
                userBday=String.valueOf(c.getInt(5));
                // An empty vtrim column means no trim data. A malformed one is ignored and vtrim
                // stays null, so the video plays untrimmed.
                try{
                    String vTrimS=c.getString(6);
                    if(!vTrimS.equals("")){
                        vtrim=new JSONObject(vTrimS);
                    }
                }catch (Exception e){ }
                try{
                    all_imgs = new JSONArray(c.getString(1));
                    // For a contact every entry counts as a picture; no marker entries are read
                    // here.
                    imgS=all_imgs.length();
                }catch (JSONException e){
                    all_imgs=new JSONArray();
                    Log.e("error", "pv - failed to convert (2) array:" + e);
                    e.printStackTrace();
                }
                c.close();
            }else{
                // No tbl_con row: the card shows "N/A" with an empty image list, so the no-image
                // placeholder is used.
                actionBarTitle="N/A";
            }
            internetImgs=all_imgs;
            // The viewer's own answers. They are passed with the contact's answers to
            // createAttributeText, whose second return value feeds the "in Common" label.
            Cursor cursor = dbManager.select("select questions from tbl_info",null);
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                try{
                    mAnswers = new JSONObject(cursor.getString(0));
                }catch (JSONException e){
                    e.printStackTrace();
                    mAnswers=new JSONObject();
                }
            }else{
                mAnswers=new JSONObject();
            }
            cursor.close();

            saved_pOrder=all_imgs;
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(actionBarTitle);
        }

        int screenW = size.widthPixels;
        
        // Card geometry comes from the screen width: with 1080 px, marginCard is 6, margin is 21
        // and sWidth is 1080-84=996.
        final int marginCard=(int)(screenW*.006);
        final int margin=(int)(screenW*.02);
        final int sWidth=screenW-margin*4;
        // The card fills the height left after getTopHeight(0) and a margin above and below; its
        // corner radius is 2% of that height.
        int cardHeight=sHeight-del.getTopHeight(0)-margin*2;
        final int cornerRad=(int)(cardHeight*.02);
        GradientDrawable cardRounded=new GradientDrawable();
        cardRounded.setColor(Color.WHITE);
        cardRounded.setCornerRadius(cornerRad);

        RoundedScrollVIew scroll=(RoundedScrollVIew)findViewById(R.id.scroll_card);
        // The scroll card gets the same border width and radius used for its rounded background,
        // which is set further below.
        scroll.setVals(marginCard, cornerRad);
        scroll.setVerticalScrollBarEnabled(false);
        // The scroll is sWidth plus a border on each side and starts at margin*2-marginCard. With
        // the numbers above it is 1008 px wide at 36 px, leaving 36 px on the right as well, so
        // the card is centred.
        FrameLayout.LayoutParams scrollP=new FrameLayout.LayoutParams(marginCard*2+sWidth, cardHeight);
        if(is17SDK){ scrollP.setMarginStart(margin*2-marginCard); } else{ scrollP.leftMargin=margin*2-marginCard; }
        scrollP.topMargin=margin;
        scroll.setLayoutParams(scrollP);

        LinearLayout sView=(LinearLayout)findViewById(R.id.linlay);
        sView.setOrientation(LinearLayout.VERTICAL);

        // The main picture takes 75% of the screen height, not of the card height.
        final int pImgH=(int)(sHeight*.75);

        float density=size.density;
        boolean belowSdk16=Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN;

        final RecyclingImageView profile=(RecyclingImageView)findViewById(R.id.imageView2);
        profile.getLayoutParams().height=pImgH;

        View roundImg=sView.findViewById(R.id.roundImg);
        roundImg.getLayoutParams().height=pImgH;

        // Shared by the main picture and contact thumbnails. For a contact, the main picture's id
        // is mapped to 1 and thumbnails carry their tag as id (set in createThumb), so imgNum is 0
        // for the main picture, 1 for tag 2, and so on. The own profile opens Profile with no
        // extras. Every child screen uses request code 1 and is told apart by its "page" result
        // extra.
        View.OnClickListener clickImg=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVideo();
                Intent intent = new Intent(ProfileView.this,Profile.class);
                if(!userId.equals("")){
                    intent.putExtra("userId", aws_id);
                    int myId=v.getId();
                    if(myId==R.id.imageView2) myId=1;
                    intent.putExtra("imgNum", myId-1);
                    intent.putExtra("all_imgs", internetImgs.toString());
                }
                startActivityForResult(intent, 1);
            }
        };
        // The own picture stays clickable even with no images, so it can be edited; a contact's
        // picture is clickable only when there is something to view.
        if(userId.equals("") || imgS!=0) {
            profile.setOnClickListener(clickImg);
        }
        profile.setId(R.id.imageView2);
        
        // The strip has height only when there is something to show: 7.5% of the card height for a
        // contact, or for an own profile with at least two pictures; otherwise 0.
        int thumbS = imgS>1 || !userId.equals("") ? (int)(cardHeight*.075) : 0;

        double xstart=sWidth*.0386, maxWidth=sWidth-(xstart*2);
        int rMargin=(int)(thumbS*.08);
        // Counts how many frames of thumbS plus rMargin fit in maxWidth after two outer rMargins,
        // adds one for the main picture, and caps the result at 10. With sWidth 996 and cardHeight
        // 1800: maxWidth is 919.1, thumbS 135 and rMargin 10, so (919.1-20)/145 gives 6, plus 1 is
        // 7.
        int maxThumbs=Math.min((int)((maxWidth-rMargin*2)/(thumbS+rMargin))+1,10);

        int topMarginThumb=(int)(cardHeight*.01);
        // A first entry containing "vv.jpeg" turns the card into a video card. Any exception here,
        // including one from an empty list, leaves the picture-only card.
        try {
            String firstImg = all_imgs.getString(0);
            if (firstImg.contains("vv.jpeg")) {
                double startTrim=0.0,endTrim=0.0;
                if(!userId.equals("")){
                    if(vtrim!=null){
                        try {
                            // vtrim keys use commas where the name has dots, so a key "abcvv,jpeg"
                            // matches "abcvv.jpeg"; the matching value holds the start and end
                            // trim. Own-profile videos play with both trims at 0.
                            Iterator<String> keys = vtrim.keys();
                            while (keys.hasNext()) {
                                String currKey = keys.next();
                                if (currKey.replace(",", ".").equals(firstImg)) {
                                    JSONArray currA = vtrim.getJSONArray(currKey);
                                    startTrim = currA.getDouble(0);
                                    endTrim = currA.getDouble(1);
                                }
                            }
                        }catch (Exception e){ }
                    }
                }
                del.setVideoOnCard(scroll, (int)(sWidth*1.3), pImgH, sHeight, this, all_imgs.getString(0), aws_id, startTrim, endTrim, userId.equals(""));
            }
        }catch (Exception e){ }

        JSONArray thumbsA=new JSONArray();

        // One frame style is shared by every thumbnail: transparent fill, a 2 dp white border, and
        // corners at 20% of thumbS.
        GradientDrawable thumbCss=new GradientDrawable();
        thumbCss.setColor(Color.TRANSPARENT);
        thumbCss.setCornerRadius((int)(thumbS*.2));
        int thumbStrokDim=(int)(2*density);
        thumbCss.setStroke(thumbStrokDim, Color.WHITE);

        LinearLayout thumbView=(LinearLayout)findViewById(R.id.thumbView);
        if(imgS!=0) {
            // card_load shows until a loader replaces it.
            profile.setImageResource(R.drawable.card_load);
            int i=0;
            LinearLayout thumbLinear=new LinearLayout(this);
            thumbLinear.setOrientation(LinearLayout.HORIZONTAL);
            // The id lets the background task find this row and add any missing thumbnails.
            thumbLinear.setId(R.id.sixteen);
            thumbLinear.setLayoutParams(new LinearLayout.LayoutParams((int)maxWidth, thumbS+topMarginThumb));
            thumbView.addView(thumbLinear);
            // Own profile: entries "-1", "-2" and "add", and index 4, are never shown. Each kept
            // name goes into thumbsA. A kept index 0 gets no frame, because it is the main
            // picture; every later kept name gets a frame tagged with the next thumbTag. The loop
            // stops once thumbTag-1 reaches maxThumbs.
            if(userId.equals("")){
                int thumbTag=1,sizeI=all_imgs.length();
                for (; i < sizeI; i++) {
                    try {
                        String imgN = all_imgs.getString(i);
                        if(imgN.equals("-1") || imgN.equals("-2") || imgN.equals("add") || i==4){ }else {
                            thumbsA.put(imgN);
                            if (i != 0) {
                                thumbLinear.addView(createThumb(thumbS, thumbTag, rMargin, density, topMarginThumb, thumbCss, belowSdk16, thumbStrokDim,null));
                            }
                            thumbTag++;
                        }
                    }catch (Exception e){
                        Log.e("error", "pv - failed to get imgN from (3) in loop:"+e);
                        e.printStackTrace();
                    }
                    if((thumbTag-1)>=maxThumbs) break;
                }
                // thumbTag 2 means only the main picture was kept, so the strip collapses.
                if(thumbTag==2) thumbS=0;
                // Own thumbnails have no listener of their own, so a tap anywhere on the row opens
                // the editor.
                thumbLinear.setOnClickListener(clickImg);
            }else{
                // Contact: every entry is kept. Frames get clickImg, so their id picks the index.
                // The loop stops right after the frame for index maxThumbs-1, so at most maxThumbs
                // names are collected.
                int thumbTag=1,sizeI=all_imgs.length();
                for (; i < sizeI; i++) {
                    try {
                        String imgN = all_imgs.getString(i);
                        thumbsA.put(imgN);
                        if (i != 0) {
                            RelativeLayout myPic=createThumb(thumbS, thumbTag, rMargin, density, topMarginThumb, thumbCss, belowSdk16, thumbStrokDim, clickImg);
                            thumbLinear.addView(myPic);
                            if((i+1)>=maxThumbs) break;
                        }
                    }catch (Exception e){
                        Log.e("error", "pv - failed to get imgN from (4) in loop:"+e);
                        e.printStackTrace();
                    }
                    thumbTag++;
                }
            }
            // i is where the loop stopped, so this stores the loop's final index minus one.
            prevThumbAmt=(imgS!=1)?i-1:0;
        }else{
            // No pictures: the placeholder stays and the strip collapses.
            profile.setImageResource(R.drawable.no_image);
            thumbS=0;
            prevThumbAmt=0;
        }

        TextView ageDisplay=(TextView)findViewById(R.id.ageDisplay);
        // The stored birthday is multiplied by 1000 in long arithmetic, so the product cannot
        // overflow an int. The shown age never goes below 18.
        if(!userBday.equals("")) ageDisplay.setText(Math.max(18, del.getAge(Integer.parseInt(userBday)*1000L))+" Years");
        ageDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Math.min(20, dpSize));
        // measure(0,0) gives the text's natural size, which sizes the badge: its width plus 14 dp,
        // and its measured height.
        ageDisplay.measure(0, 0);
        int ageWidth=ageDisplay.getMeasuredWidth()+(int)(14*density);
        int ageH=ageDisplay.getMeasuredHeight();
        GradientDrawable answersCss=new GradientDrawable();
        answersCss.setColor(0x73FFFFFF);
        answersCss.setCornerRadius(ageWidth/14.0f);

        double multBy=1, multBy2=1;
        TextView commonQuest=null; ImageButton editBtnView=null;
        // Contact: a bold label, later filled with the common-answer count. Own profile: an edit
        // button that is placed by createAttributeText. multBy and multBy2 widen the bio row and
        // narrow the bio text to leave room for the bio's own edit button.
        if(!userId.equals("")){
            commonQuest=new TextView(this);
            commonQuest.setTypeface(null, Typeface.BOLD);
            // The text size is 4% of the card width in dp: a 996 px card at density 3 is 332 dp,
            // which gives 13.
            commonQuest.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)((((double)sWidth)/density)*.04));
            commonQuest.setTextColor(0xFF191919);
            thumbView.addView(commonQuest);
            
            if(belowSdk16) commonQuest.setBackgroundDrawable(answersCss);
            else commonQuest.setBackground(answersCss);
        }else{
            editBtnView=new ImageButton(this);
            editBtnView.setScaleType(ImageView.ScaleType.FIT_XY);
            int padding=(int)(10*density);
            editBtnView.setPadding(padding, padding, padding, padding);
            editBtnView.setBackgroundResource(R.drawable.edited);
            editBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVideo();
                    startActivityForResult(new Intent(ProfileView.this,Questions.class), 1);
                }
            });
            multBy=1.1; multBy2=.95;
        }
        
        // Vertical room above the strip inside the main picture, used to lift the age badge clear
        // of the thumbnails and the label.
        int topThumbless=pImgH-thumbS-(topMarginThumb*6), ageTop, commonQuestH=0,addedTop=0;

        GradientDrawable thumbLinCss=new GradientDrawable();
        thumbLinCss.setColor(0x73FFFFFF);
        thumbLinCss.setCornerRadius(cornerRad);
        
        GradientDrawable AgeCss=new GradientDrawable();
        AgeCss.setColor(0x994D4D4D);
        AgeCss.setCornerRadius(ageWidth/7.0f);

        // setBackground exists from API 16 on; older levels need setBackgroundDrawable.
        if(belowSdk16){ scroll.setBackgroundDrawable(cardRounded); ageDisplay.setBackgroundDrawable(AgeCss); thumbView.setBackgroundDrawable(thumbLinCss); }
        else { scroll.setBackground(cardRounded); ageDisplay.setBackground(AgeCss); thumbView.setBackground(thumbLinCss); }

        TextView bio=new TextView(this);
        bio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
        bio.setTextColor(0xFF8C8C8C);
        bio.setText(bioTxt);
        LinearLayout.LayoutParams bioP=new LinearLayout.LayoutParams((int)(maxWidth*multBy2), LinearLayout.LayoutParams.WRAP_CONTENT);
        bioP.topMargin=topMarginThumb*2;
        if(is17SDK){ bioP.setMarginStart((int)xstart); } else{ bioP.leftMargin=(int)xstart; }
        bio.setLayoutParams(bioP);
        // The id lets a "bio" result update this text in place.
        bio.setId(R.id.seven);
        if(!userId.equals("")){
            sView.addView(bio);
        }else{
            // Own profile: the bio sits in a row with an edit button that is 5% of maxWidth square
            // and shares the bio's top margin.
            LinearLayout horizonBio=new LinearLayout(this);
            horizonBio.setOrientation(LinearLayout.HORIZONTAL);
            horizonBio.setLayoutParams(new LinearLayout.LayoutParams((int)(maxWidth*multBy), LinearLayout.LayoutParams.WRAP_CONTENT));
            horizonBio.addView(bio);

            ImageButton editBtnBio=new ImageButton(this);
            editBtnBio.setScaleType(ImageView.ScaleType.FIT_XY);
            int padding=(int)(10*density);
            editBtnBio.setPadding(padding, padding, padding, padding);
            editBtnBio.setBackgroundResource(R.drawable.edited);
            editBtnBio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVideo();
                    Intent intent = new Intent(ProfileView.this, Biography.class);
                    intent.putExtra("fromSignUp", 0);
                    startActivityForResult(intent, 1);
                }
            });
            LinearLayout.LayoutParams editBtnP=new LinearLayout.LayoutParams((int)(maxWidth*.05), (int)(maxWidth*.05));
            editBtnP.topMargin=topMarginThumb*2;
            horizonBio.addView(editBtnBio,editBtnP);
            sView.addView(horizonBio);
        }

        LinearLayout information;
        int matchCount=0;

        // createAttributeText returns the answers layout at index 0 and the match count at index
        // 1. An empty or unparsable answer object gives an empty layout and a count of 0.
        try{
            JSONObject questObj=new JSONObject(questTxt);
            if(questObj.length()>0) {
                ArrayList<Object> questionsInfo=del.createAttributeText(this, questObj, dbManager, dpSize,0xFFFF7373,(int)maxWidth,margin*2,margin*3, density,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(null)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .cacheInMemory(false)
                            .cacheOnDisk(false)
                            .bitmapConfig(Bitmap.Config.RGB_565),
                    mAnswers,editBtnView,0);
                information=(LinearLayout)questionsInfo.get(0);
                matchCount=(int)questionsInfo.get(1);
            }else{
                information=new LinearLayout(this);
            }
        }catch (Exception e){
            Log.e("error", "pv - failed answ for quest:" + e);
            e.printStackTrace();
            information=new LinearLayout(this);
        }
        // The id lets a "questions" result find and replace this block.
        information.setId(R.id.six);
        RelativeLayout.LayoutParams ageP;
        ageP = new RelativeLayout.LayoutParams(ageWidth, ageH);
        // Contact badge position: above the label and the strip. With at most one picture, the
        // label is pulled up by half of thumbS plus its own height, and the badge is moved down by
        // the same amount; addedTop remembers this for the strip offset below.
        if(commonQuest!=null){
            if (matchCount == 0)
                commonQuest.setText("No Common Answers");
            else
                commonQuest.setText(matchCount + " Answers in Common");
            commonQuest.measure(0, 0);
            int commonQuestW=commonQuest.getMeasuredWidth() + margin * 5;
            commonQuestH=commonQuest.getMeasuredHeight();

            LinearLayout.LayoutParams commonQuestP = new LinearLayout.LayoutParams(commonQuestW, Math.max(commonQuestH,ageH));
            ageTop=topThumbless-ageH-commonQuestH;
            if(imgS>1) {
                commonQuestP.topMargin=topMarginThumb;
            }else {
                int addedH=(thumbS+commonQuestH)/2;
                commonQuestP.topMargin=-addedH;
                addedTop=addedH;
                ageTop=ageTop+addedH;
            }
            if(is17SDK){ commonQuestP.setMarginStart((int)(thumbS*.08)+margin); } else{ commonQuestP.leftMargin=(int)(thumbS*.08)+margin; }
            commonQuest.setLayoutParams(commonQuestP);
            commonQuest.setGravity(Gravity.CENTER_HORIZONTAL);
        }else{
            // Own profile: the badge sits just above the strip, with three extra topMarginThumb
            // when the strip is shown.
            ageTop=pImgH-thumbS-topMarginThumb-(thumbS>0?topMarginThumb*3:0)-ageH;
        }

        ageP.topMargin=ageTop;
        ageP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ageP.rightMargin=margin;
        ageDisplay.setLayoutParams(ageP);

        // Added last, so it is the final child of sView; the questions result relies on this when
        // it re-adds the block at the end.
        sView.addView(information);

        // Own pictures load from local files. Otherwise, with two or more entries the combined
        // thumbnail "0.jpeg" is fetched from the thumbnail folder. The main picture is fetched for
        // any non-empty list, at a target height of 1.5 times pImgH. An own profile with no kept
        // names also falls into this branch.
        if(userId.equals("") && thumbsA.length()!=0){
            setImagesView(del, home, thumbsA,sWidth,profile);
        }else{
            int allCount=all_imgs.length();
            if(allCount!=0){
                if(allCount!=1)
                    downImg(userId,thumbsA,"0.jpeg",0,del);
                try {
                    downImg(userId,new JSONArray(),all_imgs.getString(0),(int)(pImgH*1.5),del);
                } catch (JSONException e) {
                    Log.e("error","pv - failed get img name:"+e);
                    e.printStackTrace();
                }
            }
        }

        // For a contact with more than one picture, the strip grows by the label height and its
        // spacing.
        int thumbVHeight=thumbS+(imgS>1&&commonQuestH!=0?topMarginThumb*2+commonQuestH:0);
        if(thumbVHeight>0){
            LinearLayout.LayoutParams thumbViewP=new LinearLayout.LayoutParams((int)maxWidth, topMarginThumb*2+thumbVHeight);
            thumbViewP.leftMargin=margin*2;
            thumbViewP.rightMargin=margin*2;
            // The top margin starts at 0, so it ends negative and pulls the strip up over the
            // bottom of the main picture, less the amount addedTop already moved the label.
            thumbViewP.topMargin-=((commonQuestH>0?topMarginThumb*2+commonQuestH:0)+topMarginThumb*3+thumbS-addedTop);
            thumbView.setLayoutParams(thumbViewP);
        }
    }
    
    /**
     * Starts the background task, which slices home/0.jpeg if that file decodes and otherwise
     * loads each thumbnail file. At the same time it shows the first name from the "p" folder as
     * the main picture. The post processor scales the picture to sWidth wide, keeping the aspect
     * ratio: 1200x1600 with sWidth 996 becomes 996x1328. Completion sets originalLoaded, so later
     * tag 1 slices skip the main picture.
     */
    void setImagesView(final AppDelegate del, File home,final JSONArray thumbsA,final int sWidth,final RecyclingImageView profile){
        BgData bgData=new BgData();
        bgData.action="setImgs"; bgData.home=home; bgData.img=null; bgData.jsonA=thumbsA;
        new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
        try{
            ImageLoader.getInstance().displayImage("file://"+getDir("p", Context.MODE_PRIVATE).getAbsolutePath()+"/"+thumbsA.get(0), profile, new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.card_load)
                    .showImageForEmptyUri(R.drawable.no_image)
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .postProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bmp) {
                            return del.bmsize(bmp, sWidth, (int)(((double)(sWidth*bmp.getHeight()))/bmp.getWidth()));
                        }
                    })
                    .build(),new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    originalLoaded=true;
                }
            });
        }catch (Exception e){
            Log.e("error", "pv - thumb arr img:"+e);
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches one remote file. An empty thumbsA means imgN is the main picture, taken from
     * "pImg/"; otherwise it is the combined thumbnail, taken from "pThumb/". The URL is built from
     * the base URL, the folder, the aws_id field and imgN; the userId parameter is not part of it.
     */
    void downImg(final String userId,final JSONArray thumbsA,final String imgN,final int imgH,final AppDelegate del){
        DisplayImageOptions.Builder options=new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.card_load)
                .showImageForEmptyUri(R.drawable.no_image)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.no_image)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        String urlpath=AppDelegate.imgBaseUrl();
        final int thumsASize=thumbsA.length();
        String dir=thumsASize==0?"pImg/":"pThumb/";
        ImageLoader.getInstance().loadImage(urlpath+dir+aws_id+"/"+imgN,
                options.postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        // The combined thumbnail holds rows of five 300 px high slices, so it is
                        // upscaled to at least ceil(n/5)*300 px high, keeping the aspect ratio.
                        // For example, 7 names need 600 px, so a 1500x300 download becomes
                        // 3000x600.
                        if(thumsASize!=0){
                            int neededHeight=(int)(Math.ceil(thumsASize/5.0)*300);
                            int width=bmp.getWidth(); int height=bmp.getHeight();
                            if(neededHeight>height){
                                width=(int)(((double)(neededHeight*width))/height);
                                height=neededHeight;
                            }
                            bmp=Bitmap.createScaledBitmap(bmp,width,height,false);
                        }
                        return bmp;
                    }
                }).build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Every success, whether main picture or thumbnail, broadcasts
                        // "reload_imgs" on "profileCallbackReload".
                        Intent intent = new Intent("profileCallbackReload");
                        intent.putExtra("action", "reload_imgs");
                        LocalBroadcastManager.getInstance(ProfileView.this).sendBroadcast(intent);
                        if(thumsASize==0){
                            if(loadedImage!=null) {
                                File filesDir = getFilesDir();
                                // A local copy is written into both pImg and pImgT only when
                                // either file for this aws_id is missing, and the folders are
                                // created first. A compress failure, including running out of
                                // memory, is logged and display continues.
                                if (!new File(filesDir, "pImgT/" + aws_id + ".jpeg").exists() || !new File(filesDir, "pImg/" + aws_id + ".jpeg").exists()) {
                                    File file = new File(filesDir, "pImg/");
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    file = new File(filesDir, "pImgT/");
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    try {
                                        del.compressConImgResave(new File(filesDir, "pImg/" + aws_id + ".jpeg"), new File(filesDir, "pImgT/" + aws_id + ".jpeg"), aws_id, loadedImage);
                                    } catch (Exception | OutOfMemoryError e) {
                                        e.printStackTrace();
                                        Log.e("error", "appdel error in async for compress - failed to get userId at idx0:" + e);
                                    }
                                }
                            }
                            // The main picture is shown directly, downscaled to height imgH only
                            // when it is more than twice as tall. With imgH 2160, a 5000 px tall
                            // picture becomes 2160 tall, while a 4000 px one stays as it is.
                            originalLoaded=true;
                            RecyclingImageView profImg=(RecyclingImageView)findViewById(R.id.imageView2);
                            int nImgHeight=loadedImage.getHeight();
                            profImg.setImageBitmap(nImgHeight>(imgH*2)?
                                    del.bmsize(loadedImage,(int)(((double)(imgH*loadedImage.getWidth()))/nImgHeight),imgH):
                                    loadedImage);
                        }else{
                            // The thumbnail bitmap goes to the background task, which slices it;
                            // no home folder is needed because img is set.
                            BgData bgData=new BgData();
                            bgData.action="setImgs"; bgData.img=loadedImage; bgData.jsonA=thumbsA;
                            new background().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgData);
                        }
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The size check runs before the add, so only the first failure after the
                        // queue empties schedules a retry; later failures join the same batch.
                        if(queuedImgLoads.size()==0){
                            new Handler().postDelayed(new Runnable() { public void run() { timerConn(); } }, 10000);
                        }
                        try {
                            // The entry is built as JSON text. org.json accepts the single quotes,
                            // and thumbsA is embedded through its own string form.
                            queuedImgLoads.add(new JSONArray("['"+aws_id+"',"+thumbsA+",'"+imgN+"',"+imgH+"]"));
                        } catch (JSONException e) {
                            Log.e("error", "pv - failed to array for que:" + e);
                            e.printStackTrace();
                        }
                    }
            });
    }
    /**
     * Replays queued loads. The queue is copied and cleared first, so loads that fail again during
     * the replay start a new queue and schedule their own retry. Each entry's first element lands
     * in downImg's userId parameter.
     */
    void timerConn(){
        if(queuedImgLoads.size()==0) return;
        ArrayList<JSONArray> temp=new ArrayList<>(queuedImgLoads);
        queuedImgLoads.clear();
        final AppDelegate del=(AppDelegate)getApplication();
        for(JSONArray holderA:temp){
            try {
                downImg(holderA.getString(0),holderA.getJSONArray(1),holderA.getString(2),holderA.getInt(3),del);
            } catch (JSONException e) {
                Log.e("error", "pv - failed to decode que e:" + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any returning result clears profNav; only RESULT_OK with a "page" extra changes the
        // card.
        profNav=false;
        if (resultCode == RESULT_OK) {
            final String page=intent.getStringExtra("page");
            if (page != null) {
                AppDelegate del = (AppDelegate) getApplication();
                DisplayMetrics size = getResources().getDisplayMetrics();
                float density = size.density;
                // "questions": the answers block is rebuilt from the "updated" JSON at the width
                // the old block had on screen, with an empty object in place of the viewer's
                // answers. It is then swapped in at the end of its parent and given id six again.
                if (page.equals("questions")) {

                    LinearLayout information;
                    LinearLayout originalInfo = (LinearLayout) findViewById(R.id.six);
                    LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)originalInfo.getLayoutParams();
                    int oldWidth=originalInfo.getWidth();
                    try{
                        JSONObject questObj=new JSONObject(intent.getStringExtra("updated"));
                        if(questObj.length()>0){
                            ImageButton editBtnView=null;
                            if (userId.equals("")) {
                                editBtnView = new ImageButton(this);
                                editBtnView.setScaleType(ImageView.ScaleType.FIT_XY);
                                int padding = (int) (10 * density);
                                editBtnView.setPadding(padding, padding, padding, padding);
                                editBtnView.setBackgroundResource(R.drawable.edited);
                                editBtnView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        stopVideo();
                                        startActivityForResult(new Intent(ProfileView.this, Questions.class), 1);
                                    }
                                });
                            }
                            int margin = (int) (size.widthPixels * .02);
                            information = (LinearLayout) del.createAttributeText(this, questObj, new DBManager(), del.getDpSize(),
                                    0xFFFF7373, oldWidth, margin * 2, margin * 3, density,
                                    new DisplayImageOptions.Builder()
                                            .showImageOnLoading(null)
                                            .imageScaleType(ImageScaleType.EXACTLY)
                                            .cacheInMemory(false)
                                            .cacheOnDisk(false)
                                            .bitmapConfig(Bitmap.Config.RGB_565),
                                    new JSONObject(), editBtnView, 0).get(0);
                        }else{
                            information=new LinearLayout(this);
                        }
                    }catch (JSONException e) {
                        Log.e("error", "pv - failed to convert quest:" + e);
                        e.printStackTrace();
                        information=new LinearLayout(this);
                    }
                    LinearLayout sView=(LinearLayout)originalInfo.getParent();
                    sView.removeView(originalInfo);
                    sView.addView(information);
                    information.setId(R.id.six);
                } else if (page.equals("bio")) {
                    ((TextView) findViewById(R.id.seven)).setText(intent.getStringExtra("updated"));
                }else if(page.equals("profile")){
                    // "profile": the image list is reread from tbl_info, and the card is rebuilt
                    // only if that JSON changed.
                    DBManager dbManager = new DBManager();
                    Cursor c = dbManager.select("select all_imgs from tbl_info",null);
                    String currAllImgs="";
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        currAllImgs=c.getString(0);
                    }
                    c.close();
                    if(!prevAll_img.equals(currAllImgs)) {
                        prevAll_img=currAllImgs;
                        JSONArray all_imgs;
                        int imgS=0;
                        try {
                            all_imgs=new JSONArray(prevAll_img);
                            imgS = all_imgs.length();
                            // Same picture-count rule as in onCreate; here a parse failure also
                            // resets the count to 0.
                            if (imgS != 0) {
                                if (all_imgs.getString(2).equals("-2")) {
                                    imgS = 1;
                                } else if (all_imgs.getString(3).equals("-2")) {
                                    imgS = 2;
                                } else {
                                    imgS -= 3;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("error", "pv - failed to decode (7) array:" + e);
                            all_imgs=new JSONArray();
                            imgS=0;
                            e.printStackTrace();
                        }
                        int sWidth = size.widthPixels, sHeight = size.heightPixels;
                        try {
                            String firstImg = all_imgs.getString(0);
                            // A video first entry puts the video card back with no trims;
                            // otherwise the overlay with id overlayRel is hidden.
                            if (firstImg.contains("vv.jpeg")) {
                                del.setVideoOnCard(findViewById(R.id.scroll_card), sWidth, (int) (sHeight * .75), sHeight, this, all_imgs.getString(0), aws_id, 0.0, 0.0, true);
                            }else{
                                findViewById(R.id.overlayRel).setVisibility(View.GONE);
                            }
                        }catch (Exception e){ }
                        // The thumbnail limit is recomputed with the onCreate formulas, but from
                        // the full screen width rather than from the card width.
                        int margin = (int) (sWidth * .02);//cards margin
                        int cardHeight = sHeight - del.getTopHeight(0) - margin * 2;
                        int thumbS = imgS>1 || !userId.equals("") ? (int)(cardHeight*.075) : 0;
                        double xstart=sWidth*.0386, xend=xstart*2.0, maxWidth=sWidth-xend;
                        int rMargin=(int)(thumbS*.08);
                        int maxThumbs=Math.min((int)((maxWidth-rMargin*2)/(thumbS+rMargin))+1,10);
                        int thumbTag=1;
                        JSONArray thumbsA=new JSONArray();

                        // Collects names with the own-profile skip rules. Existing frames are
                        // reused, and the background task adds frames for any tags that are
                        // missing.
                        int i=0, sizeI=all_imgs.length();
                        for (; i < sizeI; i++) {
                            try {
                                String imgN = all_imgs.getString(i);
                                if(imgN.equals("-1") || imgN.equals("-2") || imgN.equals("add") || i==4){ }else {
                                    thumbsA.put(imgN);
                                    thumbTag++;
                                }
                            } catch (Exception e) {
                                Log.e("error", "pv - failed to get imgN from (8) in loop:" + e);
                                e.printStackTrace();
                            }
                            // The same stop rule as onCreate's, so every thumb view it made gets
                            // its picture from setImagesView.
                            if((thumbTag-1)>=maxThumbs) break;
                        }
                        View profile=findViewById(R.id.imageView2);
                        // On this path, own-profile images always come from the pThumb folder.
                        setImagesView(del, getDir("pThumb", Context.MODE_PRIVATE), thumbsA,sWidth,(RecyclingImageView)profile);
                    }
                }
            }
        }
    }
    /**
     * Runs on the background task's thread and slices the combined thumbnail. Each name's
     * width-to-height ratio comes from the text between its first "_" (or "|") and "vv.jpeg" or
     * ".jpeg", defaulting to 1. A name like "x_0.75.jpeg" gives a slice 225 px wide and 300 high,
     * and widths are capped at 600. Slices run left to right with 3 px gaps.
     */
    void displayThumbs(final Bitmap nimg, final JSONArray thumbsA){
        double w=0,WH_ratio,currW;
        int h=0, thumbTag=0;
        boolean allowLoad;
        final View lay=findViewById(R.id.thumbView);
        int location,videoLoc,maxW=nimg.getWidth();
        final AppDelegate del=(AppDelegate)getApplication();
        for(int i=0, sizeI=thumbsA.length(); i<sizeI; i++){
            try {
                String imgN=thumbsA.getString(i);
                location=imgN.indexOf("_");
                if(location==-1) location=imgN.indexOf("|");
                WH_ratio=1;
                if(location!=-1) {
                    try {
                        videoLoc=imgN.indexOf("vv.jpeg");
                        if(videoLoc!=-1) {
                            WH_ratio = Double.parseDouble(imgN.substring(location + 1, videoLoc));
                        }else{
                            WH_ratio = Double.parseDouble(imgN.substring(location + 1, imgN.indexOf(".jpeg")));
                        }
                    } catch (Exception e) { }
                }
                currW=Math.min(300 * WH_ratio, 600);
                // A slice that would pass the right edge is trimmed to the remaining width, or
                // skipped when nothing remains. A slice whose row passes the bottom is skipped,
                // and slices under 2 px wide are skipped too.
                if((int)w+(int)currW>nimg.getWidth()){
                    if(w<nimg.getWidth()){
                        currW=nimg.getWidth()-w;
                        allowLoad=true;
                    }else{
                        allowLoad=false;
                        Log.e("error", "DO NOT DISPLAY IMG:"+(int)w+"+"+(int)currW+">"+nimg.getWidth());
                    }
                }else if(h+300>nimg.getHeight()){
                    allowLoad=false;
                }else{
                    allowLoad=true;
                }
                if(currW<2) allowLoad=false;

                Bitmap thumbImg=null;
                if(allowLoad)
                    try {
                        // The width is also capped by what is left of the bitmap from w, so the
                        // crop stays inside it.
                        thumbImg=Bitmap.createBitmap(nimg, (int)w, h, Math.min(maxW-(int)w,(int)currW), 300);
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e("error", "pv - width is <=0:" + e);
                    }
                thumbTag++;
                // each row of the sprite holds five 300px-high thumbnails
                if (thumbTag % 5 == 0) { h += 300; w = 0; } else { w += currW + 3; }
                RecyclingImageView imgV=null;
                // Tag 1 is the main picture. It is skipped once the full picture has loaded, or
                // when its view is gone; other tags are found by id in the strip.
                if(thumbTag==1){
                    if(originalLoaded) continue;
                    View viewImg=findViewById(R.id.imageView2);
                    if(viewImg!=null){
                        imgV=(RecyclingImageView)viewImg;
                    }else{
                        continue;
                    }
                }else{
                    imgV=(RecyclingImageView)lay.findViewById(thumbTag);
                }
                final RecyclingImageView finalImgV=imgV; final int thumbTagSave=thumbTag;
                if(thumbImg!=null) {
                    if(finalImgV!=null){
                        // Thumbnails get rounded corners at ratio .2, while the main picture stays
                        // square. The originalLoaded check is repeated on the UI thread, because
                        // the full picture can finish loading between slicing and posting.
                        if(thumbTag!=1) thumbImg=del.getRoundedImg(thumbImg,(int)currW,300,.2);
                        final Bitmap finalThumbImg=thumbImg;
                        runOnUiThread(new Runnable() { @Override public void run() { if(thumbTagSave!=1 || !originalLoaded) finalImgV.setImageBitmap(finalThumbImg); } });
                    }
                }
                // At most ten tags are handled.
                if(thumbTag==10) break;
            }catch (Exception e){
                Log.e("error", "pv - img name:"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one thumbnail frame: a square thumbS wide with the shared border, holding an image
     * view that is smaller by the stroke width so the border stays visible. The image view's id is
     * the tag, which displayThumbs, the background task and clickImg all rely on.
     */
    RelativeLayout createThumb(int thumbS, int tag,int rMargin, float density, int topMarginThumb, GradientDrawable thumbCss, boolean belowSdk16, int thumbStrokDim, View.OnClickListener clickImg){
        RelativeLayout rel=new RelativeLayout(this);
        rel.setGravity(Gravity.CENTER);
        RecyclingImageView pic=new RecyclingImageView(this);
        LinearLayout.LayoutParams picP=new LinearLayout.LayoutParams(thumbS-thumbStrokDim,thumbS-thumbStrokDim);
        pic.setLayoutParams(picP);
        pic.setImageResource(R.drawable.card_load);
        LinearLayout.LayoutParams thumbP=new LinearLayout.LayoutParams(thumbS, thumbS);
        thumbP.topMargin=topMarginThumb;
        if(is17SDK){ thumbP.setMarginStart(rMargin); } else{ thumbP.leftMargin=rMargin; }
        rel.setLayoutParams(thumbP);
        pic.setId(tag);
        if(clickImg!=null)
            pic.setOnClickListener(clickImg);
        rel.addView(pic);
        if(belowSdk16) rel.setBackgroundDrawable(thumbCss); else rel.setBackground(thumbCss);
        return rel;
    }
    @Override
    public void onBackPressed(){
        // The launching intent is reused as the result, tagged with page "profileView".
        Intent intent = getIntent();
        intent.putExtra("fragReturn", "");
        intent.putExtra("page", "profileView");
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        // The own profile shows "Edit". A contact shows the flag icon, falling back to the text
        // "Flag" when loading the icon runs out of memory.
        if(userId.equals("")) {
            menu.findItem(R.id.uploadBtn).setTitle("Edit");
        }else{
            try{
                menu.findItem(R.id.uploadBtn).setIcon(R.drawable.flag_btn);
            }catch (OutOfMemoryError e){
                menu.findItem(R.id.uploadBtn).setTitle("Flag");
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        int id = item.getItemId();
        if(id==android.R.id.home) {
            onBackPressed();
        }else if(id == R.id.uploadBtn){
            // The popup anchors to the action bar view of the same item; the own profile gets the
            // edit menu and a contact gets the flag menu.
            View menuItemView = findViewById(R.id.uploadBtn);
            PopupMenu popupMenu = new PopupMenu(this, menuItemView);
            if(userId.equals("")){
                popupMenu.inflate(R.menu.menu_profile_view);
            }else{
                popupMenu.inflate(R.menu.menu_profile_view_flag);
            }popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    int id = item.getItemId();
                    switch (id) {
                        // Each choice that leaves the screen first stops any playing video. The
                        // image choice also sets profNav, and only on the contact path does it
                        // pass the id and the image list.
                        case R.id.quest:
                            stopVideo();
                            startActivityForResult(new Intent(ProfileView.this, Questions.class), 1); break;
                        case R.id.bio:
                            stopVideo();
                            Intent intent = new Intent(ProfileView.this, Biography.class);
                            intent.putExtra("fromSignUp", 0);
                            startActivityForResult(intent, 1); break;
                        case R.id.imgs:
                            stopVideo();
                            intent = new Intent(ProfileView.this, Profile.class);
                            if(!userId.equals("")){
                                intent.putExtra("userId", aws_id);
                                intent.putExtra("all_imgs", internetImgs.toString());
                            }
                            startActivityForResult(intent, 1); profNav=true; break;
                        // Flag choices ask for confirmation first.
                        case R.id.unmatch: flagUser("unmatch","Unmatch"); break;
                        case R.id.block: flagUser("block","Block"); break;
                        case R.id.abuse: flagUser("abuse","Report as Abuse"); break;
                        case R.id.spam: flagUser("spam","Report as Spam"); break;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns the video card overlay to its still state. Each step has its own try, so on a card
     * without video children, where lookups give null or a cast fails, the remaining steps still
     * run. A failed overlay lookup ends the method early.
     */
    void stopVideo(){
        RelativeLayout overlayRel=null;
        try{
            overlayRel = (RelativeLayout)findViewById(R.id.overlayRel);
        }catch (Exception e){
            return;
        }
        try{
            overlayRel.setBackgroundColor(Color.TRANSPARENT);
            overlayRel.findViewById(R.id.twentyOne).setVisibility(View.GONE);
        }catch (Exception e){ }
        try{
            VideoView videoHolder = (VideoView)overlayRel.findViewById(R.id.twentyTwo);
            videoHolder.stopPlayback();
            videoHolder.setVideoURI(null);
            videoHolder.setOnCompletionListener(null);
            videoHolder.setVisibility(View.GONE);
        }catch (Exception e){ }
        try{
            overlayRel.findViewById(R.id.twenty3).setVisibility(View.VISIBLE);
        }catch (Exception e){ }
        try{
            overlayRel.findViewById(R.id.twenty4).setVisibility(View.GONE);
        }catch (Exception e){ }
    }

    /**
     * Confirms a flag action in a dialog that only its buttons can close. On "Yes", the screen
     * closes through onBackPressed, and a "chatviewCallback" broadcast carries "flagUser", this
     * userId and the action name; failures are logged.
     */
    void flagUser(final String action,final String displayAction){
        new AlertDialog.Builder(this)
                .setTitle(displayAction+"?")
                .setMessage("Are you sure you want to "+displayAction.toLowerCase()+" this user? This action cannot be undone.")
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent("chatviewCallback");
                            intent.putExtra("action", "flagUser");
                            intent.putExtra("userId", userId);
                            intent.putExtra("data", action);
                            onBackPressed();
                            LocalBroadcastManager.getInstance(ProfileView.this).sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.e("error", "Chats  - alertDialog, failed to get jsonarray info:" + e);
                            e.printStackTrace();
                        }
                    }
                })
                .create()
                .show();
    }
    
    /**
     * Reports this activity to AppDelegate as in front; onPause reports it gone, with no activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate)getApplication()).activityStartEnd(true, this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate)getApplication()).activityStartEnd(false, null);
    }

    /**
     * Background task for image work, whose only handled action is "setImgs". Its image source is
     * either the bitmap passed in (a downloaded combined thumbnail) or home/0.jpeg decoded from
     * disk.
     */
    public class background extends AsyncTask<BgData, Void, Void> {
        
        public background(){ }

        protected Void doInBackground(final BgData... params) {
            final BgData info=params[0];
            switch(info.action){
                case "setImgs":
                    Bitmap img;
                    if(info.img!=null){
                        img=info.img;
                    }else{
                        // When the file is missing or cannot be decoded, decodeFile gives null and
                        // the per-file path below is taken.
                        img=BitmapFactory.decodeFile(info.home+"/0.jpeg");
                    }
                    if(img!=null){
                        displayThumbs(img, info.jsonA);
                    }else{
                        // Per-file path: thumbnail sizes are recomputed with the onCreate formulas
                        // from the card height, so frames created here match the ones built there.
                        int thumbTag=0;
                        final View lay=findViewById(R.id.sixteen);
                        final JSONArray thumbsA=info.jsonA;
                        AppDelegate del=(AppDelegate)getApplication();
                        DisplayMetrics size=getResources().getDisplayMetrics();
                        int sHeight=size.heightPixels;
                        int margin=(int)(size.widthPixels*.02);
                        int cardHeight=sHeight-del.getTopHeight(0)-margin*2;
                        final int thumbS=(int)(cardHeight*.075);
                        final int topMarginThumb=(int)(cardHeight*.01);
                        final int rMargin=(int)(thumbS*.08);
                        final float density=size.density;
                        final GradientDrawable thumbCss=new GradientDrawable();
                        thumbCss.setColor(Color.TRANSPARENT);
                        thumbCss.setCornerRadius((int)(thumbS*.2));
                        final int thumbStrokDim=(int)(2*density);
                        thumbCss.setStroke(thumbStrokDim, Color.WHITE);
                        final boolean belowSdk16=Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN;
                        for(int i=0, sizeI=thumbsA.length(); i<sizeI; i++) {
                            try {
                                String imgN = thumbsA.getString(i);
                                thumbTag++;
                                RecyclingImageView imgV=null;
                                // Tag 1 is the main picture, skipped once originalLoaded is set.
                                // Later tags find their frame in row sixteen, or create it on the
                                // UI thread when the row lacks one.
                                if(thumbTag==1){
                                    if(originalLoaded) continue;
                                    View viewImg=findViewById(R.id.imageView2);
                                    if(viewImg!=null){
                                        imgV=(RecyclingImageView)viewImg;
                                    }else{
                                        continue;
                                    }
                                }
                                final int curFinal=thumbTag;
                                final RecyclingImageView finalImgV=imgV;
                                // View lookups, frame creation and loading all happen on the UI
                                // thread. Each name loads from the "p" folder, rounded at ratio .2
                                // except for tag 1, and the originalLoaded check is repeated when
                                // the runnable runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lay != null) {
                                            RecyclingImageView iv;
                                            if (finalImgV == null) {
                                                iv = (RecyclingImageView) lay.findViewById(curFinal);
                                                if (iv == null) {
                                                    ((LinearLayout) lay).addView(createThumb(thumbS, curFinal, rMargin, density, topMarginThumb, thumbCss, belowSdk16, thumbStrokDim, null));
                                                    iv = (RecyclingImageView) lay.findViewById(curFinal);
                                                }
                                            }else{
                                                iv=finalImgV;
                                            }
                                            if(iv!=null) {
                                                if (curFinal != 1 || !originalLoaded)
                                                    ImageLoader.getInstance().displayImage("file://" + getDir("p", Context.MODE_PRIVATE).getAbsolutePath() + "/" + imgN, iv, new DisplayImageOptions.Builder()
                                                        .imageScaleType(ImageScaleType.EXACTLY)
                                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                                        .showImageOnLoading(R.drawable.card_load)
                                                        .showImageForEmptyUri(R.drawable.ic_launcher)
                                                        .showImageOnFail(R.drawable.ic_launcher)
                                                        .cacheInMemory(false)
                                                        .cacheOnDisk(false)
                                                        .postProcessor(new BitmapProcessor() {
                                                            @Override
                                                            public Bitmap process(Bitmap bmp) {
                                                                if(bmp!=null) {
                                                                    if(curFinal!=1) bmp=((AppDelegate) getApplication()).getRoundedImg(bmp, bmp.getWidth(), bmp.getHeight(), .2);
                                                                }else{
                                                                    bmp=null;
                                                                }
                                                                return bmp;
                                                            }
                                                        })
                                                        .build());
                                            }
                                        }
                                    }
                                });
                                // As in displayThumbs, at most ten names are handled.
                                if(thumbTag==10) break;
                            } catch (Exception e) {
                                Log.e("error", "pv -img name (5):" + e);
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            return null;
        }
    }
    
    /**
     * Parameters for one background run: the action name, the folder holding 0.jpeg, an already
     * loaded combined thumbnail, and the names to show.
     */
    class BgData{
        String action;
        File home;
        Bitmap img;
        JSONArray jsonA;
    }
}
