/*
 * Shows a swipeable stack of profile or question cards, built from the adapter's ids and the
 * cardsInfo JSON. layoutChildren inflates and sizes cards, inserting each at child index 0 beneath
 * the stack, while the last liked and disliked cards stay on screen as side cards tracked by
 * lastLikePos and lastDislikePos. setTopView gives the top card a CardListener whose callbacks
 * remove, add, animate and rewind cards and report to the FlingListen host; prevActions records
 * swipes so rewind can restore them. DownloadImg loads images and queues failed batches for retry.
 * setApplicationDel must run before isQuestion and the first layout, since both use del.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardView extends BaseAdapterCard {
    /**
     * How many non-side cards layoutChildren keeps built ahead; setApplicationDel lowers it to 2
     * when getCurrentRamMemory(1) reads below 150.
     */
    int cardAmt=4;
    AppDelegate del;
    CardListener cardListener;
    /**
     * lastLikePos and lastDislikePos hold the child indices of the liked and disliked cards left
     * at the screen edges, or -1 when there is none. cardShownAmt counts every built card, side
     * cards included. lastObjIndex ends as the child index that onLayout hands to setTopView.
     */
    int lastObjIndex = -1, lastLikePos=-1, lastDislikePos=-1, cardShownAmt=0;
    /**
     * topCardIdx is the child index of the card the user handles, or -1 when none is set, which
     * makes onLayout rebuild the stack. rewindClickedAmt counts rewinds that the next swipes still
     * have to consume.
     */
    int topCardIdx=-1, rewindClickedAmt=0, displayFirstTimeScroll=0;
    GestureDetector imgClickDetector;
    float rotateDegree = 15f;
    FlingListen flingListen;
    ArrayAdapter mAdapter;
    DataSetObserverAdapter dateSetObserve;
    /**
     * inLayout is true while onLayout adds views, so requestLayout ignores the calls those
     * additions make; questions selects question cards over profile cards.
     */
    boolean inLayout = false, questions;
    public JSONObject cardsInfo;
    float dpSize;
    Handler retryDownload, likeBtnTimer;
    JSONObject mAnswers;
    /**
     * In question mode each skipped card is stored here as an [id, card info] array until the last
     * card is answered.
     */
    JSONArray skippedActions;
    public DBManager dbManager;
    /**
     * Image batches whose download failed or was cancelled, waiting for timerConn to resend them.
     */
    ArrayList<ArrayList<ViewHolder>> queuedImgLoads=new ArrayList<ArrayList<ViewHolder>>();
    public boolean needs_review=false;
    String urlpath=AppDelegate.imgBaseUrl();
    /**
     * One entry per like or dislike, in swipe order: direction "1" or "-1", the card id, and the
     * card's info as a JSON string, so that rewind can put it back into cardsInfo.
     */
    ArrayList<List<String>> prevActions=new ArrayList<List<String>>();
    /**
     * Both start at 5. Each like or dislike lowers its counter to no less than 0, and each rewind
     * of that kind raises it, so a value of 5 means rewind has no older card of that kind to show
     * at the edge.
     */
    public int maxPrevLikes=5, maxPrevDislikes=5;
    int cardWidth;
    /**
     * origShowScroll is a countdown persisted as the showScroll preference and lowered per swipe
     * by setShowScroll; showScoll is a per-view copy lowered as each profile card is built.
     */
    int showScoll=0, origShowScroll=0;

    public CardView(Context context, AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Builds the tap detector and loads the user's own answers from tbl_info's questions column
     * into mAnswers; an empty table, unparseable JSON or any database error leaves an empty
     * object. The chained constructors each call it, so one view may run it three times, and each
     * run simply replaces both fields.
     */
    void initialize(Context ctx){
        imgClickDetector = new GestureDetector(ctx, new SingleTapConfirm());
        Cursor c=null;
        try{
            c= new DBManager().select("select questions from tbl_info",null);
            if(c.getCount()>0){
                c.moveToFirst();
                try {
                    mAnswers=new JSONObject(c.getString(0));
                }catch (JSONException e) {
                    e.printStackTrace();
                    mAnswers= new JSONObject();
                }
            }else mAnswers= new JSONObject();
            c.close();
        }catch(Exception e){
            mAnswers= new JSONObject();
        }
    }
    public CardView(Context context) {
        this(context, null);
        initialize(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SwipeFlingStyle);
        initialize(context);
    }
    /**
     * Sets the card kind; for profile cards it copies a positive showScroll preference into both
     * scroll counters. del is read here, so setApplicationDel has to be called first.
     */
    public void isQuestion(boolean quest){
        questions=quest;
        if(!questions){
            int val=del.getApplicationContext().getSharedPreferences("info", Context.MODE_PRIVATE).getInt("showScroll",0);
            if(val>0){
                origShowScroll=val;
                showScoll=origShowScroll;
            }
        }
    }
    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Handles the "CardViewActions" broadcast. dir 1 rewinds the liked side card and -1 the
     * disliked one, but only when that side card exists, a top card listener exists and no rewind
     * is already under way.
     */
    private BroadcastReceiver CardViewActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int dir=intent.getIntExtra("dir", 0);
            if(((dir==1 && lastLikePos!=-1) || (dir==-1 && lastDislikePos!=-1)) && cardListener!=null && !CardListener.isRewind)rewind(dir);
        }};
    @Override
    public void setAdapter(Adapter adapter) {
        // Detaches the observer from the old adapter before swapping, so changes in a replaced
        // adapter no longer trigger layouts here.
        if(mAdapter!=null && dateSetObserve!=null){
            mAdapter.unregisterDataSetObserver(dateSetObserve);
            dateSetObserve=null;
        }
        mAdapter = (ArrayAdapter) adapter;
        if(mAdapter!=null && dateSetObserve==null){
            dateSetObserve = new DataSetObserverAdapter();
            mAdapter.registerDataSetObserver(dateSetObserve);
        }
        // A later call replaces the receivers instead of adding a second copy.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(connected);
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(CardViewActions);
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(connected,new IntentFilter("connection"));
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(CardViewActions,new IntentFilter("CardViewActions"));
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: a closed stack no longer rewinds or reloads on broadcasts.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(connected);
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(CardViewActions);
    }
    /**
     * Stores the delegate and reads its text size. On a low getCurrentRamMemory(1) reading only 2
     * cards are kept built instead of 4.
     */
    public void setApplicationDel(AppDelegate apDel, Context context){
        del=apDel;
        if(apDel.getCurrentRamMemory(1)<150) cardAmt=2;
        dpSize=apDel.getDpSize();
    }
    private BroadcastReceiver connected = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {timerConn();} };
    /**
     * Resends every queued batch. The queue is copied and cleared first because a batch that fails
     * again appends itself back onto queuedImgLoads, so each retry round starts from a fresh list.
     */
    void timerConn(){
        if(queuedImgLoads.size()!=0){
            ArrayList<ArrayList<ViewHolder>> temp=new ArrayList<ArrayList<ViewHolder>>(queuedImgLoads);
            queuedImgLoads.clear();
            for(ArrayList<ViewHolder> holderA:temp){
                new CardView.DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holderA);
            }
        }
    }
    /**
     * True while no top card listener exists or the listener is still in its wait-for-like phase.
     */
    public boolean isWaitForLike(){
        if(cardListener==null || cardListener.waitForLike)return true;
        else return false;
    }
    public void setFlingListener(FlingListen flingListen) {
        this.flingListen = flingListen;
    }
    /**
     * Skips the request while onLayout is adding children, so building cards inside a layout pass
     * does not schedule yet another pass.
     */
    @Override
    public void requestLayout() {
        if (!inLayout) {super.requestLayout();}
    }
    /**
     * Rebuilds the stack only when no top card is set. An empty adapter clears all children;
     * otherwise cards are built from the adapter position just after the side cards, and the top
     * one gets a listener. Profile cards then start the wait-for-like phase timed by waitForLike,
     * while question cards go straight to the swipe phase (startX 1).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(mAdapter!=null){
            inLayout = true;
            int adapterCount=mAdapter.getCount();
            if (adapterCount==0)removeAllViewsInLayout();
            else if (topCardIdx==-1) {
                if(!questions) flingListen.removeCardAnimation();
                layoutChildren(getSideCardsAmt(),adapterCount, 0, 0f, false);
                setTopView(lastObjIndex, null);
                if(cardListener!=null){
                    cardListener.waitForSwipe=false;
                    if(!questions){
                        cardListener.waitForLike=true;
                        flingListen.draggingCard(true, 0, false);
                        waitForLike();flingListen.showAngularCircle();
                    }
                    else flingListen.draggingCard(true, 1, false);
                }
            }
            inLayout = false;
        }
    }
    /**
     * Builds cards for adapter positions from startingIndex up to show. oneChildWithPosition 0
     * builds a batch, each card inserted at child index 0 under the existing ones. Any other value
     * inserts one card at that child index as a side card at xPosition, sliding in from off screen
     * when animate is set. An exception stops the rest of the build and is only logged.
     */
    public void layoutChildren(int startingIndex, int adapterCount, int oneChildWithPosition, float xPosition, boolean animate) {
        try{
            Context ctx=del.getApplicationContext();
            DisplayMetrics size=getContext().getResources().getDisplayMetrics();
            int sWidth=size.widthPixels, sHeight=size.heightPixels, xAxis, segmentHeight, thumbDim, margin, maxWidth, imgHeight, show, cornerRad, thumbStrokDim=0, topMarginThumb=0, ageWidth=0, ageH=0, default_contentSize=0;
            double cardHeight=sHeight*(questions?0.65:0.72915);
            float density= size.density;
            GradientDrawable thumbCss=null, thumbLinCss=null, AgeCss=null, answersCss=null;
            LinearLayout.LayoutParams segmentP;
            DisplayImageOptions.Builder builder;
            int sidecard=getSideCardsAmt(), diff=adapterCount-sidecard;
            // Counts the cards to build. For a batch, diff is the number of adapter items beyond
            // the side cards: with 10 items, 1 side card, cardAmt 4 and startingIndex 1, show is
            // min(9, 5) = 5, so positions 1 to 4 are built. If diff is not above startingIndex,
            // exactly one card is built. In question mode a position of -1 becomes 0 and also
            // builds one card.
            if(questions && oneChildWithPosition==-1){oneChildWithPosition=0;show=startingIndex+1;}
            else if(oneChildWithPosition==0)   show=(diff<=startingIndex?startingIndex+1:Math.min(diff, cardAmt+sidecard));
            else show=startingIndex+1;
            // Sizes come from the screen. On 1080 by 1920 pixels a profile card is 1399 px tall,
            // xAxis is 70 px, cardWidth 940, margin 9, maxWidth 904 and thumbDim 116.
            xAxis=(int)(sWidth*0.065);
            segmentHeight=(int)(sHeight*0.043);
            thumbDim=(int)((0.166/2)*cardHeight);
            cardWidth=sWidth-xAxis*2;
            margin=(int)(cardWidth*0.01);
            maxWidth=cardWidth-margin*4;
            imgHeight=(int) cardHeight;
            // Options without memory or disk cache, passed on to the delegate for answer images
            // and question images.
            builder=new DisplayImageOptions.Builder()
                    .showImageOnLoading(null)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565);
            segmentP= new LinearLayout.LayoutParams(
                    cardWidth, segmentHeight);
            int segMargin=(int)(0.013*cardHeight);
            segmentP.topMargin=segMargin*2;
            segmentP.bottomMargin=segMargin*2;
            // Devices before JELLY_BEAN only have setBackgroundDrawable, so every background below
            // is set through this flag.
            boolean belowSdk16=Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN;
            cornerRad=(int)(0.02*cardHeight);
            GradientDrawable cardRounded=new GradientDrawable();
            cardRounded.setColor(Color.WHITE);
            cardRounded.setCornerRadius(cornerRad);
            if(!questions){
                thumbCss=new GradientDrawable();
                thumbCss.setColor(0);
                thumbCss.setCornerRadius((int)(thumbDim*0.2));
                thumbStrokDim=(int)(2*density);
                thumbCss.setStroke(thumbStrokDim, Color.WHITE);
                GradientDrawable overlayCss=new GradientDrawable();
                overlayCss.setCornerRadius(cornerRad);
                thumbLinCss=new GradientDrawable();
                thumbLinCss.setColor(0x73FFFFFF);
                thumbLinCss.setCornerRadius(cornerRad);
                topMarginThumb=(int)(0.01196*cardHeight);
                // Fixed part of a profile card's content height: the image plus seven thumb
                // margins. The bio and answers heights are added later.
                default_contentSize=imgHeight+topMarginThumb*7;
                // Measures the widest expected age label once, so every card's age badge gets the
                // same width and height.
                TextView ageTvMeasure=new TextView(ctx);
                ageTvMeasure.setText("100 Years");
                ageTvMeasure.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(20, dpSize));
                ageTvMeasure.measure( 0,  0);
                ageWidth=ageTvMeasure.getMeasuredWidth()+ (int)(14*density);
                ageH=ageTvMeasure.getMeasuredHeight();
                AgeCss=new GradientDrawable();
                AgeCss.setColor(0x994D4D4D);
                AgeCss.setCornerRadius(ageWidth/7f);
                answersCss=new GradientDrawable();
                answersCss.setColor(0x73FFFFFF);
                answersCss.setCornerRadius(ageWidth/14f);
            }
            if(cardsInfo!=null){
                // Read once per build. Below 0.63 the full-size main image is also requested, not
                // only the thumbnail sheet.
                final double percentRamUsed=del.getCurrentRamMemory(2);
                for (int i=startingIndex;i<show; i++) {
                    cardShownAmt++;
                    // Inserting at child index 0 shifts every existing child up by one, so the
                    // side card indices move with them.
                    if(oneChildWithPosition==0){
                        if(lastDislikePos!=-1) lastDislikePos++;
                        if(lastLikePos!=-1) lastLikePos++;
                    }
                    // The adapter item at each position is the card id, used as the key into
                    // cardsInfo.
                    View newUnderChild=mAdapter.getView(i, null, this);
                    RoundedScrollVIew scroll=(RoundedScrollVIew) newUnderChild.findViewById(R.id.scroll_card);
                    scroll.setVals((int) (margin/2.5), cornerRad);
                    final LinearLayout overlayView=(LinearLayout) scroll.findViewById(R.id.overlayView);
                    final LinearLayout layout =(LinearLayout) newUnderChild.findViewById(R.id.linlay);
                    if(belowSdk16) newUnderChild.setBackgroundDrawable(cardRounded);
                    else newUnderChild.setBackground(cardRounded);
                    final String cardId=mAdapter.getItem(i).toString();
                    JSONArray cardInfoData=null;
                    // A card id missing from cardsInfo is logged and skipped without adding its
                    // view.
                    try{
                        cardInfoData=(JSONArray) cardsInfo.get(cardId);
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e("error", "failed to get cardInfo:"+e);
                        continue;
                    }
                    ((TextView) layout.findViewById(R.id.userId)).setText(cardId);
                    if(!questions){
                        String aws_id="";
                        try{
                            // Index 4 of the card info is the folder id used in image paths; a
                            // missing value leaves it empty.
                            aws_id=cardInfoData.getString(4);
                        }catch(Exception e){}
                        RecyclingImageView img=(RecyclingImageView) newUnderChild.findViewById(R.id.imageView2);
                        // Index 1 holds a JSON array of photo names. The first is the main image
                        // and the rest become thumbnails.
                        JSONArray info = new JSONArray(cardInfoData.getString(1));
                        // Thumbnail slots that fit across the card, capped at 10, less one slot
                        // kept for the send button. With maxWidth 904 and thumbDim 116 a slot is
                        // 125 px and 904/125 = 7, so 6 photos at most.
                        int maxThumbs=(cardWidth-margin*4)/((int)(thumbDim*1.08));
                        maxThumbs=Math.min(maxThumbs, 10)-1;
                        int infoS=Math.min(info.length(), maxThumbs);
                        LinearLayout thumbView=(LinearLayout) newUnderChild.findViewById(R.id.thumbView);
                        LinearLayout thumbLinear= new LinearLayout(ctx);
                        thumbLinear.setOrientation(LinearLayout.HORIZONTAL);
                        thumbLinear.setId(R.id.sixteen);
                        thumbView.addView(thumbLinear);
                        // Left margin that pushes the send button to the right end of the strip
                        // after infoS-1 thumbnails. With infoS 3 and the sizes above: 904 - 250 -
                        // 125 - 18 = 511.
                        int sendMsgRMargin=maxWidth-(Math.max(infoS-1, 0))*(int)(thumbDim*1.08)-(int)(thumbDim*1.08)-margin*2;
                        ViewHolder holder=null;
                        if(infoS!=0){
                            holder=new ViewHolder();
                            String imgN=info.getString(0);
                            holder.extendedUrl="pImg/"+aws_id+"/"+imgN;
                            // A main image whose name contains vv.jpeg is shown as a video. Index
                            // 6 may hold a [start, end] trim pair; an empty or unparseable value
                            // plays untrimmed.
                            if(imgN.contains("vv.jpeg")){
                                double startTrim=0, endTrim=0;
                                try{
                                    String vTrimS=cardInfoData.getString(6);
                                    if(!vTrimS.equals("")){
                                        final JSONArray startEndArray=new JSONArray(vTrimS);
                                        startTrim=startEndArray.getDouble(0);endTrim=startEndArray.getDouble(1);
                                    }
                                }catch(Exception e){startTrim=0;endTrim=0;}
                                del.setVideoOnCard(newUnderChild, cardWidth, cardHeight, sHeight, ctx, imgN, aws_id, startTrim, endTrim, false);
                            }
                            // original 1 marks the full-size main image, still waiting to replace
                            // the placeholder.
                            holder.original=1;
                            img.setImageResource(R.drawable.card_load);
                            holder.pic=img;
                            ArrayList<ViewHolder> imgsToDwn= new ArrayList<ViewHolder>();
                            if(percentRamUsed<0.63){
                                ArrayList<ViewHolder> profImg = new ArrayList<ViewHolder>();
                                profImg.add(holder);new CardView.DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,profImg);
                            }
                            // The batch starts with the per-user thumbnail sheet (original 0),
                            // then the main image holder, then one holder per thumbnail.
                            // DownloadImg cuts the sheet into slices in that same order.
                            ViewHolder holderForThumb=new ViewHolder();
                            holderForThumb.extendedUrl="pThumb/"+aws_id+"/0.jpeg";holderForThumb.original=0;
                            imgsToDwn.add(holderForThumb);
                            imgsToDwn.add(holder);
                            // Visits photo indices 1 to infoS-1, because photo 0 is the main
                            // image. With infoS 1 the condition fails at once and no thumbnail is
                            // added.
                            for (int photoIdx = 0; ++photoIdx!=infoS;) {
                                RelativeLayout rel = new RelativeLayout(ctx);
                                rel.setGravity(Gravity.CENTER);
                                final ViewHolder thHolder = new ViewHolder();thHolder.original=0;
                                thHolder.pic=new RecyclingImageView(ctx);
                                LinearLayout.LayoutParams picP=new LinearLayout.LayoutParams(thumbDim-thumbStrokDim, thumbDim-thumbStrokDim);
                                thHolder.pic.setLayoutParams(picP);
                                thHolder.pic.setImageResource(R.drawable.card_load);
                                LinearLayout.LayoutParams thumbP= new LinearLayout.LayoutParams(thumbDim, thumbDim);
                                thumbP.leftMargin=(int)(thumbDim*0.08);
                                rel.setLayoutParams(thumbP);
                                // Only the photo name is kept here; DownloadImg parses the ratio
                                // from it when slicing the sheet.
                                thHolder.extendedUrl=info.getString(photoIdx);
                                // The view id is the photo index and the tag is the card id, which
                                // DetectShortTap uses to tell what was tapped.
                                imgsToDwn.add(thHolder); rel.setId(photoIdx); rel.addView(thHolder.pic);
                                rel.setTag(cardId);
                                if(belowSdk16) rel.setBackgroundDrawable(thumbCss);
                                else rel.setBackground(thumbCss);
                                thumbLinear.addView(rel);
                            }
                            new CardView.DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imgsToDwn);
                        }else img.setImageResource(R.drawable.no_image);
                        TextView ageDisplay=(TextView) newUnderChild.findViewById(R.id.ageDisplay);
                        // Index 3 is multiplied by the long 1000l, so the product cannot overflow
                        // int. Ages below 18 show as 18, and a failure leaves the label unchanged.
                        try{ageDisplay.setText(Math.max(18,del.getAge(cardInfoData.getInt(3)*1000l))+" Years ");}catch(Exception e){}
                        ageDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(20, dpSize));
                        // The send button is added only when the host allows direct messages.
                        // Index 5 equal to 1 shows it fully opaque; otherwise it is half
                        // transparent.
                        if(flingListen.isAllowDirect()){
                            RecyclingImageView sendButton=new RecyclingImageView(ctx);
                            sendButton.setScaleType(ImageView.ScaleType.FIT_XY);
                            sendButton.setBackgroundResource(R.drawable.msg_icon);
                            LinearLayout.LayoutParams sendBtnP= new LinearLayout.LayoutParams(thumbDim, thumbDim);
                            sendBtnP.leftMargin=sendMsgRMargin;
                            sendButton.setLayoutParams(sendBtnP);
                            if(cardInfoData.getInt(5)==1)  sendButton.setAlpha(1f);
                            else sendButton.setAlpha(0.5f);
                            sendButton.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v){
                                    // Ignored while the card springs back. Tapping a side card's
                                    // button finds that card in prevActions and rewinds in its
                                    // direction. On the top card it opens the message screen
                                    // unless checkLimit(true) reports the limit, animating when
                                    // the button is dimmed.
                                    if(!cardListener.animateToOriginalPos){
                                        View topView=getChildAt(topCardIdx);
                                        if(topView!=null){
                                            final String topTag=topView.findViewById(R.id.imageView2).getTag().toString();
                                            if(!topTag.equals(cardId)){
                                                int size=prevActions.size();
                                                for(int i=-1; ++i!=size;){
                                                    final List<String> actionInfo=prevActions.get(i);
                                                    if(actionInfo.get(1).equals(cardId)){rewind(Integer.parseInt(actionInfo.get(0)));break;}
                                                }
                                            }
                                            else if(!flingListen.checkLimit(true))flingListen.displaySendMessage(cardId, v.getAlpha()<1);
                                        }

                                    }}
                            });
                            thumbLinear.addView(sendButton);
                        }
                        final TextView commonQuest=new TextView(ctx);
                        commonQuest.setTypeface(null, Typeface.BOLD);
                        commonQuest.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((cardWidth/density)*0.04));
                        commonQuest.setTextColor(0xFF191919);
                        thumbView.addView(commonQuest);
                        if(belowSdk16){
                            ageDisplay.setBackgroundDrawable(AgeCss);
                            thumbView.setBackgroundDrawable(thumbLinCss);
                            commonQuest.setBackgroundDrawable(answersCss);
                        }else{
                            ageDisplay.setBackground(AgeCss);
                            thumbView.setBackground(thumbLinCss);
                            commonQuest.setBackground(answersCss);
                        }
                        TextView bio=new TextView(ctx);
                        bio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                        bio.setTextColor(0xFFB4B4B4);
                        bio.setText(cardInfoData.getString(0));
                        bio.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int bioHeight=bio.getMeasuredHeight();
                        LinearLayout.LayoutParams bioP=new LinearLayout.LayoutParams(maxWidth-margin*2,bioHeight);
                        bioP.topMargin=topMarginThumb*3; bioP.leftMargin=margin*3;
                        bio.setLayoutParams(bioP);
                        layout.addView(bio);
                        // Builds the answers list from index 2 against the user's own answers.
                        // Element 0 is the layout and element 1 the number of matching answers,
                        // which picks the label text.
                        ArrayList<Object> questionsInfo=del.createAttributeText(ctx,cardInfoData.getJSONObject(2), dbManager, dpSize, 0xFFB4B4B4, maxWidth-margin*2, margin*3, topMarginThumb*4,density, builder,mAnswers,null, 0);
                        LinearLayout information=(LinearLayout) questionsInfo.get(0);
                        int matchCount=(Integer) questionsInfo.get(1);
                        String common;
                        if(matchCount==0) common="Tap to View Answers";
                        else common= matchCount+" Answers in Common (Tap to View)";
                        if(showScoll>0)showScoll--;
                        commonQuest.setText(common);commonQuest.measure(0, 0);
                        int commonQuestW=+commonQuest.getMeasuredWidth(), commonQuestH=commonQuest.getMeasuredHeight();
                        commonQuestW=margin*5+commonQuestW;
                        LinearLayout.LayoutParams commonQuestP= new LinearLayout.LayoutParams(commonQuestW,Math.max(commonQuestH, ageH));
                        RelativeLayout.LayoutParams ageP= new RelativeLayout.LayoutParams(ageWidth,ageH);
                        int ageTop=imgHeight-thumbDim-topMarginThumb*6-ageH-commonQuestH;
                        int addedTop=0;
                        // With a thumbnail row (infoS above 1) the answers label sits below it.
                        // Without one, the label is pulled up by half of thumbDim plus its height,
                        // and the age badge moves down by the same amount.
                        if(infoS>1) commonQuestP.topMargin=topMarginThumb;
                        else {
                            addedTop=(thumbDim+commonQuestH)/2;
                            commonQuestP.topMargin=-addedTop;
                            ageTop+=addedTop;
                        }
                        commonQuestP.leftMargin=(int)(thumbDim*0.08)+margin;
                        commonQuest.setLayoutParams(commonQuestP);
                        commonQuest.setGravity(Gravity.CENTER_HORIZONTAL);
                        ageP.topMargin=ageTop;ageP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);ageP.rightMargin=margin;
                        ageDisplay.setLayoutParams(ageP);
                        information.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int informationH=information.getMeasuredHeight();
                        information.setId(R.id.ten);
                        layout.addView(information);
                        img.setTag(cardId);
                        // Makes the scrollable content at least one card tall, so a short profile
                        // still fills the card.
                        overlayView.getLayoutParams().height=Math.max((default_contentSize+informationH+bioHeight),(int)cardHeight);
                        LinearLayout.LayoutParams thumbViewP= new LinearLayout.LayoutParams(maxWidth,(infoS>1?topMarginThumb*2+commonQuestH:0)+(thumbDim+topMarginThumb*2));
                        thumbViewP.leftMargin=margin*2; thumbViewP.rightMargin=margin*2;
                        // The negative top margin lifts the strip and label so they overlap the
                        // bottom of the main image.
                        thumbViewP.topMargin-=topMarginThumb*5+thumbDim+commonQuestH-addedTop;
                        thumbView.setLayoutParams(thumbViewP);
                        thumbLinear.setLayoutParams(new LinearLayout.LayoutParams(  maxWidth, thumbDim+topMarginThumb));
                        thumbLinear.setPadding(margin, topMarginThumb, margin, 0);
                        img.getLayoutParams().height=imgHeight;
                        layout.findViewById(R.id.roundImg).getLayoutParams().height=imgHeight;
                    }else{
                        int ltRed=0xFFE8463C;
                        // Question cards hide the profile image area and use a fixed, card-sized
                        // layout.
                        newUnderChild.findViewById(R.id.profileIV).setVisibility(View.GONE);overlayView.getLayoutParams().height=(int)cardHeight;
                        layout.setGravity(Gravity.CENTER_HORIZONTAL);
                        layout.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth,(int)cardHeight));
                        TextView questionTxt=new TextView(ctx);
                        questionTxt.setText(cardInfoData.getString(2));
                        questionTxt.setTextColor(ltRed);
                        questionTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((cardHeight/density)*0.06));
                        questionTxt.setGravity(Gravity.CENTER_HORIZONTAL);
                        questionTxt.measure(View.MeasureSpec.makeMeasureSpec(cardWidth-margin*2, View.MeasureSpec.AT_MOST),  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int questH=questionTxt.getMeasuredHeight();
                        LinearLayout.LayoutParams questionTxtP= new LinearLayout.LayoutParams(cardWidth-margin*2,questH);
                        questionTxtP.topMargin=(int)(0.09*cardHeight);questionTxtP.rightMargin=questionTxtP.leftMargin=margin;questionTxtP.bottomMargin=(int)(0.115*cardHeight);
                        questionTxt.setLayoutParams(questionTxtP);
                        RelativeLayout relIcon=new RelativeLayout(ctx);
                        relIcon.setGravity(Gravity.CENTER);
                        RecyclingImageView icon=new RecyclingImageView(ctx);
                        // Fits the question image. A ratio below 1 uses the full free height;
                        // otherwise the image takes 70% of the card width and shrinks to the free
                        // height if too tall. With cardWidth 940 and ratio 2, w is 658 and h 329;
                        // with a free height of 300 that becomes 600 by 300.
                        double wh_ratio=cardInfoData.getDouble(3);
                        int w,h, maxImgHeight=(int) (cardHeight-questH-questionTxtP.topMargin-questionTxtP.bottomMargin-(0.1*cardHeight));
                        if(wh_ratio<1){
                            h=maxImgHeight;
                            w=(int)(h*wh_ratio);
                        }else{
                            w=(int)(cardWidth*0.7);
                            h=(int)(w/wh_ratio);
                            if(h>maxImgHeight){
                                h=maxImgHeight;
                                w=(int)(h*wh_ratio);
                            }
                        }
                        icon.setId(R.id.nine);
                        relIcon.addView(icon,new LinearLayout.LayoutParams(w,h));
                        layout.addView(questionTxt);
                        layout.addView(relIcon, new LinearLayout.LayoutParams(w,h));
                        maxImgHeight=cardInfoData.getInt(1);
                        // When the delegate cannot show the image yet, a spinner with id six is
                        // added over it.
                        if(!del.setQuestImg(cardId,icon, builder, relIcon, R.id.six) && relIcon!=null){
                            ProgressBar spin=new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
                            RelativeLayout.LayoutParams spinLay=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            spinLay.addRule(RelativeLayout.CENTER_IN_PARENT); spinLay.topMargin=(int)(-50*density); spinLay.leftMargin=(int)(40*density);
                            spin.setId(R.id.six); spin.setLayoutParams(spinLay);
                            relIcon.addView(spin);
                        }
                    }
                    FrameLayout.LayoutParams scrollP=(FrameLayout.LayoutParams) scroll.getLayoutParams();
                    scrollP.height=(int) cardHeight; scrollP.topMargin=(int) (sHeight*0.02); scrollP.leftMargin=xAxis; scrollP.rightMargin=xAxis;
                    // Like/dislike stamp, 35.89% of the card height and transparent until
                    // btnClicked shows it.
                    int overH=(int)(0.3589*cardHeight);
                    RecyclingImageView overlayImg=new RecyclingImageView(ctx);
                    overlayImg.setScaleType(ImageView.ScaleType.FIT_XY); overlayImg.setAlpha(0f);overlayImg.setId(R.id.three);
                    LinearLayout.LayoutParams overlayImgP=new LinearLayout.LayoutParams(overH,overH);
                    overlayImgP.leftMargin=cardWidth/2-overH/2-cardWidth; overlayImgP.topMargin=(int)(0.0997*cardHeight);
                    overlayView.addView(overlayImg,overlayImgP);
                    // Cards with GONE visibility are not added. Since batch cards go under the
                    // earlier ones, the first card built ends with the highest index. When the
                    // batch starts on an empty stack, the last recorded i-sidecard is that top
                    // card's index: four cards give 3.
                    if(newUnderChild.getVisibility()!=View.GONE){
                        makeAndAddView(newUnderChild, oneChildWithPosition);
                        lastObjIndex = i-sidecard;
                    }
                    final View overlay=overlayView.findViewById(R.id.overlay);
                    // In a batch only the card at adapter position sidecard gets a transparent
                    // overlay; the cards under it hide their scroll content and get the other
                    // overlay colour. Side cards are scaled to 84% and placed at xPosition.
                    if(oneChildWithPosition==0){
                        if(i-sidecard==0){overlay.setBackgroundColor(0xB3000000); overlay.setAlpha(0f);}
                        else {
                            scroll.setVisibility(View.GONE);
                            overlay.setBackgroundColor(0xCCFFFFFF);overlayImg.setVisibility(View.GONE);
                        }
                    }else{
                        overlay.setBackgroundColor(0xB3000000);newUnderChild.setScaleX(0.84f); newUnderChild.setScaleY(0.84f);
                        if(animate){
                            if(xPosition>0)newUnderChild.setX(sWidth);else newUnderChild.setX(-cardWidth);
                            newUnderChild.animate().setDuration(300).x(xPosition);
                        }else newUnderChild.setX(xPosition);
                    }
                }
            }}
        catch (Exception e){Log.e("error", "error (cards):"+e);e.printStackTrace();}
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void makeAndAddView(View child, int pos) {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();addViewInLayout(child, pos, lp, true);
        final boolean needToMeasure = child.isLayoutRequested();
        if(needToMeasure) child.measure(getChildMeasureSpec(getWidthMeasureSpec(), getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,lp.width),getChildMeasureSpec(getHeightMeasureSpec(), getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,lp.height));
        else cleanupLayoutState(child);
        final int w=child.getMeasuredWidth(), h = child.getMeasuredHeight();
        int gravity = lp.gravity, layoutDirection = getLayoutDirection();
        if (gravity == -1) gravity = Gravity.TOP | Gravity.START;
        final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection),verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int childLeft=0, childTop=0;
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK){
            case Gravity.CENTER_HORIZONTAL: childLeft = (getWidth() + getPaddingLeft() - getPaddingRight() - w) / 2+ lp.leftMargin - lp.rightMargin;break;
            case Gravity.END: childLeft = getWidth() + getPaddingRight() - w - lp.rightMargin;break;
            case Gravity.LEFT:default:
                childLeft = getPaddingLeft() + lp.leftMargin;
        }
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL:childTop = (getHeight() + getPaddingTop() - getPaddingBottom() - h) / 2 + lp.topMargin - lp.bottomMargin;break;
            case Gravity.BOTTOM:childTop = getHeight() - getPaddingBottom() - h - lp.bottomMargin;break;
            case Gravity.TOP:default:childTop = getPaddingTop() + lp.topMargin;
        }
        child.layout(childLeft, childTop, childLeft + w, childTop + h);
    }
    /**
     * Counts the side cards on screen: 0, 1 or 2.
     */
    int getSideCardsAmt(){int val=0;if(lastLikePos!=-1)val++;if(lastDislikePos!=-1)val++;return val;}
    /**
     * Makes the child at idx, or newCard when given, the top card. Tap handling goes on its image,
     * thumbnails and strip, and a new CardListener takes its touches. It is called again after
     * swipes and rewinds, so the listener follows the current top card.
     */
    public void setTopView(final int idx, View newCard){
        if (getChildCount() > 0) {
            View cardView=null;
            if(newCard==null) cardView= getChildAt(idx);
            else cardView=newCard;
            topCardIdx=idx;
            if(cardView!=null){
                DetectShortTap detectShortTap=new DetectShortTap();
                cardView.findViewById(R.id.imageView2).setOnTouchListener(detectShortTap);
                LinearLayout thumbLinear=(LinearLayout)cardView.findViewById(R.id.sixteen);
                if(thumbLinear!=null){
                    // Visits indices 0 to getChildCount(). The last getChildAt returns null, which
                    // the instanceof check skips, as it skips the send button.
                    for(int i=-1;i++!=thumbLinear.getChildCount();){
                        View view=thumbLinear.getChildAt(i);
                        if(view instanceof RelativeLayout){
                            RelativeLayout relLay=(RelativeLayout)view;
                            relLay.setOnTouchListener(detectShortTap);
                        }
                    }
                }
                cardView.findViewById(R.id.thumbView).setOnTouchListener(detectShortTap);
                cardListener = new CardListener(cardView,questions, rotateDegree, new CardListener.FlingListen() {
                    @Override
                    public void cardSwiped(int dir, String currentUserId){
                        int adapterCount=mAdapter.getCount(); String userInfo;
                        int willAddAnotherCard;
                        // A pending rewind makes this swipe consume it and changes how the next
                        // card's overlay is restored.
                        boolean rewind=rewindClickedAmt!=0;
                        if(questions) willAddAnotherCard=0;
                        else{
                            if(rewind)rewindClickedAmt--;
                            // Profile mode may build more cards only while the adapter holds more
                            // items than are built.
                            willAddAnotherCard=adapterCount>cardShownAmt?1:0;
                        }
                        try{ userInfo=cardsInfo.getString(currentUserId);}
                        catch (Exception e){userInfo="[]";e.printStackTrace();}
                        flingListen.checkLimit(false);
                        if(dir==1){
                            if(maxPrevLikes!=0)maxPrevLikes--;
                            prevActions.add(Arrays.asList(new String[] { "1", currentUserId, userInfo }));
                            String userId=null; boolean rqstReview=false;
                            // Only one liked card stays on screen. The previous one is removed
                            // from the view and from cardsInfo, and its id goes to the host with
                            // the removal call below.
                            if(lastLikePos!=-1){
                                cardShownAmt--;
                                if(needs_review)rqstReview=true;
                                try{
                                    userId=((TextView)getChildAt(lastLikePos).findViewById(R.id.userId)).getText().toString();
                                }catch(Exception e){userId=flingListen.errorOccuredLocateUserId(lastLikePos, lastDislikePos, dir);}
                                if(userId!=null)cardsInfo.remove(userId);
                                try{removeViewsInLayout(lastLikePos,1);}catch(Exception e){}
                            }int addMore=1;
                            if(lastDislikePos!=-1)addMore++;
                            // Tops the stack back up to cardAmt plus the side cards. With cardAmt
                            // 4, a disliked side card, no earlier liked one and cardShownAmt 5: 4
                            // + 2 - 5 = 1 card is added.
                            if(willAddAnotherCard==1) willAddAnotherCard=cardAmt+addMore-cardShownAmt;
                            // The swiped top card becomes the liked side card in place, and a
                            // disliked side card, if any, is recorded at idx+1.
                            lastLikePos=idx;
                            if(lastDislikePos!=-1)lastDislikePos=lastLikePos+1;
                            flingListen.removeFirstObjectInAdapter(1,userId,currentUserId);
                            // needs_review is cleared only when the host's review request returns
                            // true.
                            if(rqstReview && flingListen.rqstReview())needs_review=false;
                        }else if(dir==-1){
                            if(maxPrevDislikes!=0)maxPrevDislikes--;
                            prevActions.add(Arrays.asList(new String[] { "-1", currentUserId, userInfo }));
                            String userId=null;
                            if(lastDislikePos!=-1){
                                cardShownAmt--;
                                try{
                                    userId=((TextView)getChildAt(lastDislikePos).findViewById(R.id.userId)).getText().toString();
                                }catch(Exception e){userId=flingListen.errorOccuredLocateUserId(lastLikePos, lastDislikePos, dir);}
                                if(userId!=null)cardsInfo.remove(userId);
                                try{removeViewsInLayout(lastDislikePos, 1);}catch(Exception e){}
                            }
                            int addMore=1;
                            if(lastLikePos!=-1)addMore++;
                            if(willAddAnotherCard==1) willAddAnotherCard=cardAmt+addMore-cardShownAmt;
                            lastDislikePos=idx;
                            if(lastLikePos!=-1)lastLikePos=lastDislikePos+1;
                            flingListen.removeFirstObjectInAdapter(-1,userId,currentUserId);
                        }else{
                            cardShownAmt--;
                            if(lastDislikePos!=-1)lastDislikePos--;
                            if(lastLikePos!=-1)lastLikePos--;
                            // Question mode keeps the skipped card's info for the final answers.
                            // If the quoted string fails to parse, the pair is built with put
                            // instead.
                            if(questions){
                                try {
                                    JSONArray addedArrayAt0=new JSONArray("['"+currentUserId+"',"+cardsInfo.get(currentUserId)+"]");
                                    if(skippedActions== null) skippedActions=new JSONArray("["+addedArrayAt0+"]");
                                    else skippedActions=new JSONArray(del.concatJson("["+addedArrayAt0+"]",skippedActions.toString()));
                                } catch (Exception e) {
                                    Log.e("error", "error adding to skip array:" + e);
                                    JSONArray addedInfo = new JSONArray(); addedInfo.put(currentUserId);
                                    try {
                                        addedInfo.put(cardsInfo.get(currentUserId));
                                        if(skippedActions== null)skippedActions=new JSONArray("["+addedInfo+"]");
                                        else skippedActions=new JSONArray(del.concatJson("["+addedInfo+"]",skippedActions.toString()));
                                    }catch(JSONException ex){Log.e("error", "failed to add to skip the second time:"+ex);ex.printStackTrace();}
                                    e.printStackTrace();}
                            }else{
                                if(willAddAnotherCard==1) willAddAnotherCard=cardAmt+getSideCardsAmt()-cardShownAmt;
                                flingListen.removeFirstObjectInAdapter(0, null, currentUserId);
                            }
                            // Question cards delay removal by 300 ms, the same length as the
                            // animations started below.
                            final int topIdxSaved=topCardIdx;
                            if(!questions)removeViewsInLayout(topIdxSaved,1);
                            else{
                                new Handler().postDelayed(new Runnable() {public void run() {
                                    removeViewsInLayout(topIdxSaved,1);}}, 300);
                            }
                            cardsInfo.remove(currentUserId);
                            flingListen.removeKeyObj(currentUserId);
                        }
                        launchStopView();
                        // Profile ids below 4000 add one to the stored counter through
                        // editStat4Complete.
                        if(!questions && Integer.parseInt(currentUserId)<4000) editStat4Complete(1);
                        SharedPreferences prefs=del.getApplicationContext().getSharedPreferences("info", Context.MODE_PRIVATE);
                        if(!questions){
                            try{
                                // When the hidden preference is 2, every profile swipe lowers
                                // amtBioAlert, which starts at 100. At zero it resets to 100 and,
                                // if tbl_info has a row, shows a biography prompt whose text
                                // depends on whether the bio is empty.
                                int hide=prefs.getInt("hidden",0);
                                if(hide==2){
                                    int amtCards=prefs.getInt("amtBioAlert",-100);
                                    if(amtCards==-100){
                                        amtCards=100;
                                        prefs.edit().putInt("amtBioAlert",amtCards).apply();
                                    }
                                    if(--amtCards<=0){
                                        prefs.edit().putInt("amtBioAlert",100).apply();
                                        Cursor tbl_info=new DBManager().select("select bio from tbl_info",null);
                                        if(tbl_info.getCount()>0){
                                            tbl_info.moveToFirst();
                                            String title="Note", message,buttonTxt="Write Biography";
                                            if(!tbl_info.getString(0).equals("")) message="Your biography was deemed inappropriate and has been rejected. Please update your biography and increase the attention you receive.";
                                            else  message="You haven\u2019t written a biography, update it now to increase the attention you receive.";
                                            flingListen.displayAlertBio(title, message,buttonTxt,false);
                                        }
                                    }else prefs.edit().putInt("amtBioAlert",amtCards).apply();
                                }
                            }catch(Exception e){}
                        }
                        // While cards beyond the side cards remain, the one at idx-1, just under
                        // the top, grows to full size and loses its overlay.
                        int sideCardAmt=getSideCardsAmt();
                        if(adapterCount>sideCardAmt) {
                            boolean addmoreCard=false;
                            final View nextCard = getChildAt(idx - 1);
                            if (nextCard != null) {
                                nextCard.animate().setDuration(300).scaleX(1f).scaleY(1f).setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {nextCard.setVisibility(VISIBLE);}});
                                final View overlay = nextCard.findViewById(R.id.overlay);
                                if (rewind)
                                    overlay.setBackgroundColor(0xCCFFFFFF);
                                overlay.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {overlay.setBackgroundColor(0xB3000000);}});
                                if (!questions) addmoreCard=true;
                                else{
                                    int size=prevActions.size();
                                    // The back button goes away when exactly one answer or skip
                                    // has been recorded in total.
                                    if((skippedActions!=null?skippedActions.length():0)+size==1) flingListen.removeBackBtn();
                                    setTopView(getPositionForView(nextCard), nextCard);
                                    cardListener.waitForSwipe = true;
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            cardListener.waitForLike = false;
                                            cardListener.waitForSwipe = false;
                                            flingListen.draggingCard(true, 1, false);
                                        }}, 500);
                                    flingListen.editPageNum();
                                }
                            }else {
                                // With no next question card, every question gets an answer:
                                // skipped ones and unseen keys get "0" and swiped ones their
                                // direction. The answers are handed to del.send, saved in
                                // tbl_info, and followed by navigateToBiography.
                                if(questions){
                                    JSONObject finalAnswer = new JSONObject();
                                    JSONArray dbActions=new JSONArray();
                                    if (skippedActions != null) {
                                        int size = skippedActions.length();
                                        for (int i = -1; ++i != size; ) {
                                            try {
                                                finalAnswer.put(skippedActions.getJSONArray(i).getString(0), "0");
                                                dbActions.put(new JSONArray("['" + skippedActions.getJSONArray(i).get(0) + "','0']"));
                                            } catch (Exception e) {
                                                Log.e("error", "cardview - failed to convert skipped  to add to actions:" + e);
                                                e.printStackTrace();
                                            }
                                        }
                                    }int size=prevActions.size();
                                    for (int i = -1; ++i != size; ) {
                                        try{
                                            List<String> questAct=prevActions.get(i);
                                            finalAnswer.put(questAct.get(1),questAct.get(0));
                                            dbActions.put(new JSONArray("['"+questAct.get(1)+"','"+questAct.get(0)+"']"));
                                        }catch(JSONException e){Log.e("error", "cardview - failed to convert skipped to add to actions(2):" + e);e.printStackTrace();}
                                    }
                                    ArrayList<String> all_k=flingListen.getAll_keys();
                                    // Keys from sideCardAmt onward were never swiped; any key not
                                    // already in dbActions is stored as "0".
                                    for(int i=sideCardAmt;i<all_k.size();i++){
                                        try {
                                            String quest_id=all_k.get(i);
                                            if(del.indexOfObj(dbActions,  quest_id)==-1){
                                                finalAnswer.put( quest_id, "0");
                                                dbActions.put(new JSONArray("['"+quest_id+"','0']"));
                                            }
                                        }catch(JSONException e){Log.e("error", "cardview - failed to convert n/a to add to actions(3):"+e);
                                            e.printStackTrace();
                                        }}
                                    // send the updated answers to the server
                                    JSONArray profInfo;
                                    try {
                                        // Built from the stored i preference and the final
                                        // answers. A JSON error skips the send, but the local save
                                        // below still runs.
                                        profInfo=new JSONArray("[['"+prefs.getString("i","")+"'],['infoUpdate',{},'quest',"+finalAnswer+"]]");
                                        del.send(0,profInfo, true);
                                    }catch (Exception e){Log.e("error", "Biography - failed to convert json:" + e);e.printStackTrace();}
                                    new DBManager().execQuery("update tbl_info set questions='"+del.escape(finalAnswer.toString())+"'");
                                    prefs.edit().putString("fromSignUp", "Biography").apply();
                                    flingListen.navigateToBiography();
                                    lastLikePos=lastDislikePos=-1;
                                    return;
                                }
                                // With no next card in profile mode, nothing is added when only
                                // side cards remain, and topCardIdx -1 lets the next onLayout
                                // rebuild the stack.
                                if(mAdapter.getCount()<=getSideCardsAmt()) willAddAnotherCard=0;
                                addmoreCard=true;
                                topCardIdx=-1;
                                if(!questions) flingListen.showCardAnimation();
                            }
                            if(addmoreCard){
                                View newNextCard;
                                if(nextCard==null) newNextCard=getChildAt(idx-1);
                                else newNextCard=nextCard;
                                if (willAddAnotherCard>0) {
                                    // Builds willAddAnotherCard new batch cards, starting after
                                    // the ones already built. With cardAmt 4, one card to add and
                                    // 2 side cards, building starts at position 5.
                                    layoutChildren(cardAmt - willAddAnotherCard + sideCardAmt, mAdapter.getCount(), 0, 0f, false);
                                    setShowScroll(prefs);
                                    if (displayFirstTimeScroll == 1) flingListen.forceShowScroll(nextCard);
                                }
                                else if (!rewind) {
                                    flingListen.onAdapterAboutToEmpty(adapterCount);
                                    setShowScroll(prefs);
                                    if (displayFirstTimeScroll == 1) flingListen.forceShowScroll(nextCard);
                                }
                                // The surviving next card becomes the top card and, after 500 ms
                                // of waitForSwipe, enters the wait-for-like phase. Otherwise an
                                // adapter refresh makes the top card from lastObjIndex, and with
                                // nothing left the host shows its empty state.
                                if (newNextCard != null) {
                                    setTopView(getPositionForView(newNextCard), newNextCard);
                                    flingListen.showAngularCircle();
                                    cardListener.waitForSwipe = true;
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            cardListener.waitForLike = true;
                                            cardListener.waitForSwipe = false;
                                            flingListen.draggingCard(true, 0, false);
                                            waitForLike();
                                        }}, 500);
                                } else if (mAdapter.getCount() > getSideCardsAmt()) {
                                    mAdapter.notifyDataSetChanged();
                                    flingListen.removeCardAnimation();
                                    setTopView(lastObjIndex, null);
                                    flingListen.showAngularCircle();
                                    cardListener.waitForSwipe = true;
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            cardListener.waitForLike = true;
                                            cardListener.waitForSwipe = false;
                                            flingListen.draggingCard(true, 0, false);
                                            waitForLike();
                                        }}, 500);
                                } else {
                                    flingListen.removeAngularCircle();
                                    invalidateLikeTimer();
                                    flingListen.showCardAnimation();
                                    flingListen.removeAngularCircle();
                                    flingListen.draggingCard(false, 1, true);
                                    flingListen.onAdapterAboutToEmpty(adapterCount);
                                }
                            }
                        }else if(!questions){
                            // Only side cards remain in profile mode: the stack is marked empty,
                            // the like timer stops and the host shows its empty state.
                            topCardIdx=-1;
                            invalidateLikeTimer();
                            flingListen.showCardAnimation();flingListen.removeAngularCircle();
                            flingListen.draggingCard(false, 1, false);
                            flingListen.onAdapterAboutToEmpty(adapterCount);
                            setShowScroll(prefs);
                        }
                    }
                    @Override
                    public void draggingCard(boolean doneDragging, boolean toRight, int dur, boolean showNextCardScaleAnimation) {
                        if(doneDragging){
                            DisplayMetrics size=getContext().getResources().getDisplayMetrics();
                            int screenW=size.widthPixels;
                            if(toRight){
                                if(lastLikePos!=-1){
                                    final View card=getChildAt(lastLikePos);
                                    // A resting spot puts the side card's centre 31.88% of a
                                    // screen width past the edge. On a 1080 px screen with 940 px
                                    // cards, the right x is 1424 - 470 = 954 and the left x is
                                    // -344 - 470 = -814, leaving 126 px visible on either side.
                                    if(card!=null){card.animate().setDuration(dur)
                                            .x((float) (screenW+screenW*0.3188)-card.getWidth()/2)
                                            .setListener(new AnimatorListenerAdapter() {public void onAnimationEnd(Animator animation) {}});
                                    }}}
                            else{
                                if(lastDislikePos!=-1){
                                    final View card=getChildAt(lastDislikePos);
                                    if(card!=null)card.animate().setDuration(dur)
                                            .x((float) (screenW*-1*0.3188)-card.getWidth()/2)
                                            .setListener(new AnimatorListenerAdapter() {public void onAnimationEnd(Animator animation) {}});}}
                            // Only when a card exists beyond the top and side cards is the next
                            // card dimmed and hidden, either at once or after shrinking to 10%.
                            if(cardShownAmt>getSideCardsAmt()+1){
                                final View nextCard=getChildAt(idx-1);
                                if(nextCard!=null){
                                    nextCard.findViewById(R.id.overlay).animate().setDuration(dur).alpha(1f);
                                    if(!showNextCardScaleAnimation) nextCard.setVisibility(View.GONE);
                                    else nextCard.animate().setDuration(dur).scaleX(0.1f).scaleY(0.1f).setListener(new AnimatorListenerAdapter() {public void onAnimationEnd(Animator animation) {nextCard.setVisibility(View.GONE);}});
                                }}if(!showNextCardScaleAnimation) {
                                if(cardListener.waitForLike)flingListen.draggingCard(true, 0, false);
                                else flingListen.draggingCard(true, 1, false);}
                            else{
                                cardListener.waitForSwipe=true;
                                new Handler().postDelayed(new Runnable() {public void run() {
                                    cardListener.waitForSwipe=false;
                                    if(!cardListener.waitForLike){flingListen.draggingCard(true, 1, false);}
                                    else{flingListen.draggingCard(true, 0, false);waitForLike();}}}, 500);
                                if(cardListener.waitForLike) flingListen.showAngularCircle();}
                        }else{
                            if(mAdapter.getCount()>getSideCardsAmt()+1){
                                final View nextCard=getChildAt(idx-1);
                                if(nextCard!=null){nextCard.setVisibility(View.VISIBLE);if(rewindClickedAmt!=0)nextCard.findViewById(R.id.overlay).setBackgroundColor(0xCCFFFFFF);}}
                            flingListen.draggingCard(false, 1, false);
                        }
                    }
                    @Override
                    public void animateNextCard(float percentSwiped, int dir, float startingX) {
                        DisplayMetrics size=getContext().getResources().getDisplayMetrics();
                        int screenW=size.widthPixels;
                        int pos,prevPos;
                        if(dir==1){
                            pos=lastLikePos;prevPos=lastDislikePos;
                        }else{
                            pos=lastDislikePos;prevPos=lastLikePos;
                        }
                        if(pos!=-1){
                            final View card=getChildAt(pos);
                            int xstart;
                            if(dir==1)xstart=screenW;
                            else xstart=0;
                            // The top card's centre minus the screen centre, 0 when the card sits
                            // centred.
                            float adjustedStartingX=(cardWidth/2+startingX)-screenW/2;
                            double x=((float) (dir*xstart+dir*screenW*0.3188))-(cardWidth)/2+adjustedStartingX;
                            if(dir==1)x=Math.min(x,screenW);
                            else x=Math.max(x,-cardWidth);
                            try{card.setX((float)x);}catch(Exception e){}
                        }
                        if(prevPos!=-1){
                            int xstart,prevDir;
                            if(dir==1){xstart=0;prevDir=-1;}
                            else{xstart=screenW;prevDir=1;}
                            try{final View card=getChildAt(prevPos);card.setX((float) (xstart+prevDir*screenW*0.3188-(cardWidth)/2));}catch(Exception e){}
                        }
                        if(cardShownAmt>getSideCardsAmt()+1){
                            try{
                                // The scale starts at 0.18 and grows with the swipe, capped at 1.
                                // At 50% swiped it is 0.68 and the overlay alpha is 0.32.
                                float scale=Math.min(0.18f+percentSwiped, 1);
                                View nextCard=getChildAt(idx-1);
                                nextCard.setScaleX(scale);nextCard.setScaleY(scale);
                                nextCard.findViewById(R.id.overlay).setAlpha(1f-scale);
                            }catch(Exception e){}
                        }
                    }
                });
                cardView.setOnTouchListener(cardListener);
                cardListener.allowTouchForUserId=((TextView)cardView.findViewById(R.id.userId)).getText().toString();
            }}}
    /**
     * Any adapter change asks for a layout; onLayout only rebuilds when no top card is set.
     */
    class DataSetObserverAdapter extends DataSetObserver{
        @Override
        public void onChanged() {super.onChanged();requestLayout();}
        @Override
        public void onInvalidated() {super.onInvalidated();requestLayout();}
    }
    /**
     * Adds to the fourth value of the maxSt array, clamped between 0 and the third value. From
     * [0,0,10,9], adding 1 gives 10, and adding 1 again stays at 10. Unparseable data resets it to
     * four zeros.
     */
    public void editStat4Complete(int added){
        SharedPreferences prefs=del.getApplicationContext().getSharedPreferences("info", Context.MODE_PRIVATE);
        try {
            final JSONArray maxStA=new JSONArray(prefs.getString("maxSt", "[0,0,0,0]"));
            prefs.edit().putString("maxSt","["+maxStA.get(0)+","+maxStA.get(1)+","+maxStA.get(2)+","+Math.min(Math.max(0, maxStA.getInt(3)+added),maxStA.getInt(2))+"]").apply();
        } catch (JSONException e) {
            prefs.edit().putString("maxSt","[0,0,0,0]").apply();
            e.printStackTrace(); }}
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }
    /**
     * Restarts the retry timer. A pending post on the old handler is removed, and the 8000 ms
     * delay is set up from the main thread, so the inner Handler binds to the main looper. When it
     * fires, timerConn resends the queue.
     */
    void resetTimerQue(){//active when img fails to download
        try{if(retryDownload!=null){try{
            retryDownload.removeCallbacksAndMessages(null);}catch(Exception e){}}
            retryDownload=new Handler(Looper.getMainLooper());
            retryDownload.post(new Runnable() {public void run() {new Handler().postDelayed(new Runnable() {
                public void run() {timerConn();}}, 8000);}});
        }catch(Exception e){}
    }
    /**
     * Lowers the stored scroll countdown by one per call and removes the preference when it
     * reaches zero.
     */
    void setShowScroll(SharedPreferences prefs){
        if(origShowScroll>0){
            origShowScroll--;
            if(origShowScroll>0) prefs.edit().putInt("showScroll",origShowScroll).apply();
            else prefs.edit().remove("showScroll").apply();
        }}
    /**
     * Removes the oldest action with the given direction and returns its card id, or null when
     * none matches.
     */
    String getRemoveFirstAction(String dir){int size=prevActions.size();
        for(int i=0;i<size;i++){final List<String> actionInfo=prevActions.get(i);
            if(actionInfo.get(0).equals(dir) ){
                prevActions.remove(i);
                return actionInfo.get(1);
            }}
        return null;}
    /**
     * Callbacks the host implements: adapter and key list changes, phase and animation changes,
     * limits, and navigation.
     */
    public interface FlingListen {
        boolean isAllowDirect();
        void setCallNeeded();
        void forceShowScroll(View nextCard);
        void showCardAnimation();
        void removeCardAnimation();
        void removeFirstObjectInAdapter(int direction, String extraRemoveKey, String userId);
        void draggingCard(boolean doneDragging, int startX, boolean finalExit);
        void onAdapterAboutToEmpty(int itemsInAdapter);
        ArrayList<String> getAll_keys(); void addUserKeyAtPosition(int position, String usKey);
        void removeKeyObj(String userId);
        void updateExclude(String info,String dir,int pos);
        String errorOccuredLocateUserId(int lastLikePos,int lastDislikePos,int dir);
        boolean rqstReview();
        void navigateToBiography(); void removeBackBtn();//used only for question cards
        boolean checkLimit(boolean toExec);
        void displaySendMessage(String userId, boolean animate);
        void showAngularCircle();
        void removeAngularCircle();
        void editPageNum();
        void displayAlertBio(String title, String message, String buttonTxt, boolean finish);
        void stopVideo(View topCard);
        void startIntent(Intent intent, Bitmap profImg, int profW, int profH, int leftMargin, int minusTopMarginScroll);

    }
    /**
     * Stops any video on the top card; errors are ignored.
     */
    public void launchStopView(){
        try{
            if (topCardIdx!=-1){
                final View topCard=getChildAt(topCardIdx);
                if(topCard!=null)flingListen.stopVideo(topCard);
            }
        }catch(Exception e){}
    }
    /**
     * Swipes the top card from a button. The next card is shown at 10% scale, the stamp image for
     * the direction is made visible on the top card, and the listener's swipe runs as if the card
     * were dragged. When no top card is set it only logs.
     */
    public void btnClicked(int dir){
        if(topCardIdx==-1)Log.e("error", "top idx is -1!! cant swipe:"+topCardIdx);
        else{
            flingListen.draggingCard(false, 1, false);
            if(cardShownAmt>getSideCardsAmt()+1){
                try{
                    final View nextCard=getChildAt(topCardIdx-1);
                    if(nextCard!=null){nextCard.setScaleX(0.1f);nextCard.setScaleY(0.1f);nextCard.setVisibility(View.VISIBLE);}
                }catch(Exception e){}}
            int id;
            if(!questions)id=dir==-1?R.drawable.x:R.drawable.yes;
            else id=dir==1?R.drawable.yes_img_quest:R.drawable.no_img_quest;
            final ImageView overlayImg=(ImageView)cardListener.frame.findViewById(R.id.three);
            overlayImg.setVisibility(View.VISIBLE);
            overlayImg.setAlpha(1f);overlayImg.setImageResource(id);cardListener.cardSwiped(dir);}}
    /**
     * Brings back a side card as the new top card. direction 1 or -1 asks for that side; 0 takes
     * whichever side is chosen. The next older action of the same kind is then looked up in
     * prevActions and rebuilt as the new side card.
     */
    public void rewind(int direction){
        CardListener.isRewind=true;
        boolean rewindLike;
        if(lastLikePos!=-1){
            // With both side cards shown, the liked one is chosen when its child index is lower.
            rewindLike=lastDislikePos==-1|| lastLikePos<lastDislikePos;
            // When a different side was asked for, the chosen side card is removed and rebuilt as
            // the last child at its resting spot, with the asked side just below it. With
            // cardShownAmt 6, the rebuilt card goes to 5 and the other to 4. cardShownAmt--
            // offsets the count that layoutChildren adds for the rebuilt card.
            if(lastDislikePos!=-1 && direction!=0){
                if(!rewindLike && direction==1){
                    final View view=getChildAt(lastDislikePos);
                    try{removeViewsInLayout(lastDislikePos,1);}
                    catch(Exception e){
                        CardListener.isRewind=false;
                        return;}
                    rewindLike=true;lastDislikePos=cardShownAmt-1;
                    lastLikePos=cardShownAmt-2;
                    layoutChildren(flingListen.getAll_keys().indexOf(((TextView) view.findViewById(R.id.userId)).getText().toString()), 0,lastDislikePos,(float) ((getContext().getResources().getDisplayMetrics().widthPixels)*-0.3188)-(cardWidth)/2,false);
                    cardShownAmt--;
                }else if(rewindLike && direction==-1){
                    final View view=getChildAt(lastLikePos);
                    try{removeViewsInLayout(lastLikePos,1);}
                    catch(Exception e){
                        CardListener.isRewind=false;
                        return;}
                    rewindLike=false;lastLikePos=cardShownAmt-1;
                    lastDislikePos=cardShownAmt-2;
                    layoutChildren(flingListen.getAll_keys().indexOf(((TextView) view.findViewById(R.id.userId)).getText().toString()), 0, lastLikePos,(float) ((getContext().getResources().getDisplayMetrics().widthPixels)*1.3188)-(cardWidth)/2, false);
                    cardShownAmt--;}}
        }else if(lastDislikePos!=-1)rewindLike=false;
        else{
            CardListener.isRewind=false;
            return;}
        // The current top card gets the covering overlay and loses its touch listener before the
        // side card replaces it.
        flingListen.removeAngularCircle();if(topCardIdx==-1)flingListen.removeCardAnimation();
        rewindClickedAmt++;
        flingListen.draggingCard(false, 1, false);
        if(topCardIdx!=-1){
            final View topCard=getChildAt(topCardIdx);
            if(topCard!=null){topCard.findViewById(R.id.overlay).setBackgroundColor(0xCCFFFFFF);topCard.setOnTouchListener(null);}}
        // setTopView creates a new listener, so objX is carried over from the old one.
        float objX=cardListener.objX;final String dir;
        if(rewindLike){
            dir="1";
            final View prevCard=getChildAt(lastLikePos);
            setTopView(lastLikePos,prevCard);cardListener.waitForLike=false;}else{
            dir="-1";
            final View prevCard=getChildAt(lastDislikePos);
            setTopView(lastDislikePos,prevCard);
            if(!questions)cardListener.waitForLike=true;}
        cardListener.objX=objX;
        // Scans prevActions from the newest entry. The first match in the chosen direction is the
        // card just brought back: it is removed, and deltaLocationFromEnd records its distance
        // from the end (4 entries, index 3 gives 1). deltaAction then counts the entries looked at
        // after it, and the next match decides where the older card is rebuilt.
        int deltaLocationFromEnd=-1,originalSize=prevActions.size();
        int i=originalSize, deltaAction=-1;
        if(i!=0){
            while(true){
                if(--i==-1)break;
                final List<String> actionInfo=prevActions.get(i);
                if(deltaAction==0)deltaAction=1;
                else if(deltaAction==1)deltaAction=2;
                if(actionInfo.get(0).equals(dir)){
                    if (deltaAction==-1){
                        prevActions.remove(i);deltaLocationFromEnd=originalSize-i;
                        // A counter back at 5 means no older card of this kind remains, so the
                        // search stops. A specific direction restarts the scan from the newest
                        // entry.
                        if(rewindLike){
                            if(++maxPrevLikes>=5)break;
                            deltaAction=0;}else{
                            if(++maxPrevDislikes>=5)break;
                            deltaAction=0;}
                        if(direction!=0)i=prevActions.size();
                        continue;
                    }int newLoc,arrayPos;
                    // When the older match is the first entry looked at and the other kind still
                    // has history, it goes just below the other side card; otherwise it goes on
                    // top as the last child.
                    if (deltaAction==1){
                        if(rewindLike && maxPrevDislikes!=5){
                            arrayPos=1;newLoc=cardShownAmt-1;
                            lastDislikePos=cardShownAmt;}
                        else if(!rewindLike && maxPrevLikes!=5){
                            arrayPos=1;newLoc=cardShownAmt-1;
                            lastLikePos=cardShownAmt;}
                        else{
                            arrayPos=0;newLoc=cardShownAmt;}
                    } else{
                        arrayPos=0;newLoc=cardShownAmt;
                    }
                    String userId = actionInfo.get(1);
                    try{
                        // Its saved info goes back into cardsInfo and its key into the host list
                        // at arrayPos; a parse error ends the search.
                        cardsInfo.put(userId,new JSONArray(actionInfo.get(2)));
                    }catch(JSONException e){Log.e("error", "CardView => cannot convert string to json array:"+e);e.printStackTrace();break;}
                    flingListen.addUserKeyAtPosition(arrayPos, userId);mAdapter.notifyDataSetChanged();deltaAction=-2;
                    int x,dirToLeaveCard,screenW=getContext().getResources().getDisplayMetrics().widthPixels;
                    if(rewindLike){lastLikePos=newLoc; x=screenW; dirToLeaveCard=1;}
                    else{lastDislikePos=newLoc; x=0; dirToLeaveCard=-1;}
                    // Rebuilt at its resting spot, sliding in from off screen.
                    layoutChildren(arrayPos, 0,newLoc,(float) (x+dirToLeaveCard*screenW*0.3188)-(cardWidth)/2, true);
                    break;
                }
            }
        }
        // No older card was found, so that side stays empty.
        if (deltaAction!=-2) {
            if(rewindLike)lastLikePos=-1;
            else lastDislikePos=-1;
        }cardListener.resetCardViewOnStack(true);
        TryDate.status=2;
        // Profile mode tells the host which exclusion to undo, using the removed action's distance
        // from the end; question mode updates the page number.
        if(!questions) flingListen.updateExclude("-1",rewindLike?"nlike":"ndislike",deltaLocationFromEnd);
        else flingListen.editPageNum();
    }
    public void invalidateLikeTimer(){ if(likeBtnTimer!=null) likeBtnTimer.removeCallbacksAndMessages(null);}
    /**
     * After 500 ms, ends the wait-for-like phase and tells the host unless scrollType is 2. If no
     * listener exists, the inner catch still reports. Each call cancels a timer that is still
     * pending.
     */
    void waitForLike(){
        invalidateLikeTimer();
        likeBtnTimer=new Handler();
        likeBtnTimer.postDelayed(new Runnable() {
            public void run() {
                try{likeBtnTimer=null;
                if(cardListener!=null)cardListener.waitForLike=false;
                    try{
                        if(cardListener.scrollType!=2) flingListen.draggingCard(true, -1, false);
                    }catch(Exception e){flingListen.draggingCard(true, -1, false);}
                }catch(Exception e){}}}, 500);}
    /**
     * Touch handler for the top card's image, thumbnails and strip. A press followed by a release
     * without moving counts as a click. Tagged views open the profile or rewind a side card; the
     * untagged strip scrolls the card.
     */
    public class DetectShortTap implements OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isTap=false;
            if (imgClickDetector.onTouchEvent(event))
                isTap=true;
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    cardListener.scrollType=3;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(cardListener.scrollType==3) cardListener.scrollType=0;
                    break;
                case MotionEvent.ACTION_UP:
                    // Releases during a scroll or while swiping is 2 are passed on without acting.
                    if((cardListener.scrollType!=0 && cardListener.scrollType!=3) || cardListener.swiping==2) break;
                    try{
                        final Object tagObj=v.getTag();
                        if(tagObj!=null){
                            final String clickedTag=tagObj.toString();
                            String topTag=null;//find whether if the clicked tag is not on top of the stack of cards
                            if(topCardIdx!=-1) topTag=getChildAt(topCardIdx).findViewById(R.id.imageView2).getTag().toString();
                            // A tag that is not the top card's belongs to a side card, so the
                            // matching action is rewound.
                            if(topCardIdx==-1 || !topTag.equals(clickedTag)){
                                final int size=prevActions.size();
                                for(int i=-1; ++i!=size;){
                                    final List<String> actionInfo=prevActions.get(i);
                                    if(actionInfo.get(1).equals(clickedTag)){rewind(Integer.parseInt(actionInfo.get(0)));break;}}
                            }else if(isTap && !CardListener.isRewind){
                                final JSONArray info=(JSONArray) cardsInfo.get(clickedTag);
                                launchStopView();
                                flingListen.setCallNeeded();
                                Context ctx=del.getApplicationContext();
                                Intent intent=new Intent(ctx, Profile.class);
                                intent.putExtra("userId",info.getString(4));
                                intent.putExtra("all_imgs",info.getString(1));
                                int imgClickedNum=v.getId();
                                Bitmap profImg=null;int profW=0,profH=0, leftMargin=0, minusTopMarginScroll=0;
                                // Thumbnails carry their photo index as view id (set with
                                // rel.setId(photoIdx)), so imgNum is 0 for the main image and 1 or more
                                // for thumbnails.
                                if(imgClickedNum==R.id.imageView2){//true for the main card image, false for thumbnails
                                    imgClickedNum=0;
                                    if(v instanceof RecyclingImageView){ try{
                                        profImg=((BitmapDrawable)((RecyclingImageView)v).getDrawable()).getBitmap();
                                        profW=v.getWidth(); profH=v.getHeight();
                                    }catch(Exception e){profImg=null; profW=0; profH=0;}}
                                }
                                // Without the tapped image's bitmap, the top card's main image is
                                // used. Its size, the scroll margin and the scroll offset let the
                                // host animate into the profile screen; any failure sends zero
                                // sizes instead.
                                if(profW==0){
                                    try{
                                        RecyclingImageView profImgv=(RecyclingImageView) getChildAt(topCardIdx).findViewById(R.id.imageView2);
                                        profImg=((BitmapDrawable)profImgv.getDrawable()).getBitmap();profW=profImgv.getWidth(); profH=profImgv.getHeight();
                                    }catch(Exception e){profImg=null; profW=0; profH=0;}}
                                if(profW!=0){
                                    try{
                                        RoundedScrollVIew scroll = (RoundedScrollVIew)getChildAt(topCardIdx).findViewById(R.id.scroll_card);
                                        FrameLayout.LayoutParams scrollP=(FrameLayout.LayoutParams) scroll.getLayoutParams();
                                        leftMargin=scrollP.leftMargin;
                                        minusTopMarginScroll=scroll.getScrollY();
                                    }catch(Exception e){profImg=null; profW=0; profH=0;}}
                                intent.putExtra("imgNum",imgClickedNum);
                                flingListen.startIntent(intent, profImg,profW,profH, leftMargin, minusTopMarginScroll);
                            }
                            break;
                        }
                    }catch(Exception e){e.printStackTrace();break;}
                    // Tapping the untagged strip animates the card's scroll over 700 ms to the
                    // smaller of its bottom and height.
                    try{if(v.getId()==R.id.thumbView){
                        View topCard=getChildAt(topCardIdx);
                        if(topCard!=null){RoundedScrollVIew scroll=(RoundedScrollVIew)topCard.findViewById(R.id.scroll_card);ObjectAnimator.ofInt(scroll, "scrollY", scroll.getScrollY(),Math.min(scroll.getBottom(), scroll.getHeight())).setDuration(700).start();}}
                    }catch(Exception e){}break;
                // Other actions are not consumed.
                default:
                    return false;
            }
            if(!(v instanceof RelativeLayout)) cardListener.onTouch(v, event);//thumbnails don't pass touches to the card listener
            return true;
        }}
    /**
     * Runs one batch on the thread pool. The first holder decides the mode: original 1 loads the
     * full main image, and original 0 loads the thumbnail sheet and cuts slices for the later
     * holders. Failure or cancellation queues the batch and restarts the retry timer.
     */
    public class DownloadImg extends AsyncTask<ArrayList<ViewHolder>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<ViewHolder>... params) {
            final boolean allowCache;
            try{
                allowCache=del.getCurrentRamMemory(2)<0.63d;
                final ArrayList<ViewHolder> array=params[0];
                final ViewHolder holder=array.get(0);
                // Full images are skipped when memory use is 0.63 or higher; caching follows the
                // same reading.
                if(holder.original==1 && !allowCache)return null;
                final DisplayImageOptions.Builder options=new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.card_load)
                        .showImageForEmptyUri(R.drawable.no_image)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .showImageOnFail(R.drawable.no_image)
                        .cacheInMemory(allowCache)
                        .cacheOnDisk(allowCache)
                        .bitmapConfig(Bitmap.Config.RGB_565);
                try{
                    ImageLoader.getInstance().loadImage(urlpath+holder.extendedUrl,options
                            .postProcessor(new BitmapProcessor() {
                                @Override
                                public Bitmap process(Bitmap bmp) {
                                    // Sheets are scaled to ceil(slices/5) rows of 300 px, keeping
                                    // the width in proportion. With 6 slices and a 1500 by 400
                                    // sheet, the result is 2250 by 600.
                                    if(holder.original==0){
                                        final int totalThumbCount=array.size()-1,neededHeight=(int) Math.ceil(totalThumbCount/5d)*300;//each img is 300px tall, 5 per row
                                        int width=bmp.getWidth();int height=bmp.getHeight();
                                        if(neededHeight>height){//if thumbnails download less than needed
                                            width=(int) (((double)(neededHeight*width))/height);//scale the width by the same ratio
                                            height=neededHeight;
                                        }
                                        bmp=Bitmap.createScaledBitmap(bmp, width, height, false);
                                    }else{
                                        // Full images wider than their view are reduced to the
                                        // view width, with the height in proportion: 1200 by 1600
                                        // into a 900 px view gives 900 by 1200. A view not yet
                                        // measured has width 0, so the computed height is 0 and
                                        // the image is kept.
                                        double width=holder.pic.getWidth();
                                        int imgW=bmp.getWidth();
                                        if(width<imgW){
                                            int wh_ratio=(int)((bmp.getHeight()*width)/imgW);
                                            if (wh_ratio>0) bmp=del.bmsize(bmp, (int) width, wh_ratio);
                                        }
                                    }
                                    return bmp;
                                }}).build(),new SimpleImageLoadingListener(){@Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {@Override
                            public void run() {
                                // On the main thread, a full image replaces the placeholder only
                                // if memory is still below 0.63. It marks the holder 2, so a later
                                // sheet slice does not overwrite it.
                                if(holder.original==1){
                                    if(del.getCurrentRamMemory(2)<0.63){
                                        holder.original=2;
                                        if(holder.pic.getDrawable()!=null) holder.pic.setImageBitmap(null);
                                        holder.pic.setImageBitmap(loadedImage);
                                    }}else{
                                    // Cuts 300 px tall slices left to right, five per row, for
                                    // holders 1 onward, in the order they were added.
                                    int currL=0, currT=0,addedImgAmt=0,height=0;
                                    double w=0.0d;
                                    final int size=array.size();
                                    for(int i=0;++i!=size;){
                                        final ViewHolder hold=array.get(i);
                                        boolean allowLoad=true;
                                        if(i==1 && hold.original==2)allowLoad=false;//the full image is already shown
                                        final String imgN=hold.extendedUrl;
                                        // The ratio is parsed from the name between the first '_'
                                        // (or '|') and vv.jpeg or .jpeg. Without a marker, or on a
                                        // parse error, it stays 1, giving a 300 px square slice;
                                        // no slice is wider than 600 px.
                                        int location=imgN.indexOf("_");
                                        if(location==-1)location=imgN.indexOf("|");
                                        double WH_ratio=1;
                                        if(location!=-1){//if has WH_ratio after '_'
                                            try{
                                                final int videoLoc=imgN.indexOf("vv.jpeg");
                                                if(videoLoc!=-1)WH_ratio=Double.parseDouble(imgN.substring(location+1, videoLoc));
                                                else WH_ratio=Double.parseDouble(imgN.substring(location+1, imgN.indexOf(".jpeg")));
                                            }catch(Exception e){}
                                        }WH_ratio*=300;//multiply with 300px which is the height
                                        double currW=Math.min(WH_ratio, 600);//for long picture, allow max width of 600
                                        if((int)w+(int)currW>loadedImage.getWidth()){//clip to the remaining width
                                            int mimgW=loadedImage.getWidth();
                                            if(w<mimgW) currW=mimgW - w;
                                            else {
                                                allowLoad=false;
                                                Log.e("error","DO NOT DISPLAY IMG:"+(int)w+"+"+(int)currW+">"+loadedImage.getWidth());
                                            }}
                                        else if(height+ 300>loadedImage.getHeight()) allowLoad=false;//each row is 300px tall
                                        if(currW<2)allowLoad=false;//skip images that are too narrow
                                        if(allowLoad){
                                            try{
                                                Bitmap bitmap=Bitmap.createBitmap(loadedImage, currL, currT, (int)currW, 300);
                                                // The main image slice (i 1) keeps square corners;
                                                // thumbnail slices are rounded.
                                                if(i!=1) bitmap= del.getRoundedImg(bitmap, (int)currW, 300, 0.2);
                                                hold.pic.setImageBitmap(bitmap);
                                            }catch(Exception | OutOfMemoryError e){}}
                                        // Advances with a 3 px gap: a 225 px slice at 0 moves the
                                        // next slice to x 228. After every fifth slice the row
                                        // restarts at x 0, 300 px lower, and the tenth slice ends
                                        // the pass.
                                        addedImgAmt++;currL=(int) (w+=currW)+3;w+=3;
                                        if(addedImgAmt%5==0){ currT+=300; w=0;currL=0;height+=300;}//start a new row every 5 images
                                        if(addedImgAmt==10) return;}}}});}
                        @Override
                        public void onLoadingCancelled(String imageUri, View view){
                            // The batch is queued for the next connection broadcast or timer
                            // retry.
                            resetTimerQue();
                            queuedImgLoads.add(array);
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            resetTimerQue();
                            queuedImgLoads.add(array);
                        }});
                }catch(Exception e){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {@Override public void run() {resetTimerQue();}});
                }
            }catch(Exception e){}
            return null;}}
    /**
     * original is 0 for a sheet or thumbnail slice, 1 for a requested full image and 2 for a shown
     * full image. extendedUrl is appended to urlpath, and pic receives the bitmap.
     */
    class ViewHolder{int original;
        String extendedUrl;RecyclingImageView pic;}
    /**
     * Returning true makes the detector report every single tap-up, which DetectShortTap reads as
     * isTap.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;}
    }
}
