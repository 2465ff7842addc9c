package com.jalvizo.trydate;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * ViewPager that holds back touches on the card page so side-bar taps can rewind a card and middle
 * touches can swipe a video.
 */
public class ViewPagerClass extends ViewPager{
    /**
     * -1 left bar, 1 right bar, 0 none.
     */
    int downWasSide = 0;//0, left, right
    boolean downWasSwipe = false;

    public ViewPagerClass(Context context) {
        super(context);
    }
    public ViewPagerClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
       return(checkEvent(event, true));
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return( checkEvent(event, false) );
    }

    //checks the event and returns true (action done) or false (no more action on the event)
    boolean checkEvent(MotionEvent event, boolean intercept){
        // While a card swipe is running the pager never pages; only an up event clears
        // downWasSwipe and the side marking.
        if(CardListener.swiping==0) {
            if (continueEvent(event) && (!TryDate.questions)) {
                try {
                    if(!intercept)//when TouchEvent
                        return super.onTouchEvent(event);
                    else//when Intercept event
                        return super.onInterceptTouchEvent(event);
                }catch(IllegalArgumentException ex){
                    // Swallowed so the event is reported as not handled instead of crashing.
                    ex.printStackTrace();
                }
            } else {
                return (false);
            }
        }
        //releasing potential key pressed
        if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
            downWasSwipe = false;
            downWasSide = 0;
        }
        return(false);
    }

    boolean continueEvent(MotionEvent event){
        // Only on page 1 with a non-negative status; otherwise every event goes to the pager.
        if(MainActivity.pageInApp==1 && TryDate.status>-1) {
            int eventAct = (event.getAction() & MotionEvent.ACTION_MASK);
            // Catch events for Rewind Card
            if (eventAct == MotionEvent.ACTION_DOWN) {
                downWasSwipe = false;//to make sure it's surely reset!
                // On down only the side marking and downWasSwipe matter; the return value is
                // ignored.
                if(downWasSide==0)
                    detectRewind(event.getRawX(), event.getRawY());
            } else if (eventAct == MotionEvent.ACTION_UP
                    && ((downWasSide!=0 && detectRewind(event.getRawX(), event.getRawY())) || downWasSwipe)) {
                if(!downWasSwipe) {//rewind card
                    Intent local = new Intent("CardViewActions");
                    // Add data
                    local.putExtra("dir", downWasSide);
                    // dir -1 or 1 tells the receiver which side bar was used.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(local);//sending to main thread..
                    //resetting for the next time
                    downWasSide = 0;
                }else{//swipe card
                    downWasSwipe = false;
                    downWasSide = 0;
                }
                return false;
            } else if(eventAct == MotionEvent.ACTION_MOVE) {
                //while on a rewind or swipe path the move is not passed on
                if(downWasSide!=0 || downWasSwipe)
                    return false;
            } else{
                // Any other action, such as cancel, clears both flags.
                downWasSide = 0;//make sure restarts!
                downWasSwipe = false;//make sure restarts!
            }
        }
        return true;
    }
    //marks the side bar touched and returns true when the touch completes a rewind or falls in the middle zone
    boolean detectRewind(float x, float y){
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        // Bars are 7% of the width per side and only above the bottom 18%; e.g. 1080x1920 gives
        // x<75.6 or x>1004.4 with y<1574.4.
        double swipeBarHalf = width*0.07;// side bar zone
        //finding if is left or right
        if(y<height*0.82){//outside the bottom area
            if(x<swipeBarHalf){//left swipe bar
                if(downWasSide==0)
                    downWasSide = -1;
                else if(downWasSide==-1)
                    return true;
            }else if (x>width-swipeBarHalf){//right swipe bar
                if(downWasSide==0)
                    downWasSide = 1;
                else if(downWasSide==1)
                    return true;
            }else{
                // Status ±2 turns a middle-zone touch into a video swipe.
                if(Math.abs(TryDate.status)==2)//is arrow pointing to swipe video
                    downWasSwipe = true;
                return true;//enabled to allow user do swipe video on the card!
            }
        }
        // Below the bars or on the other bar: true unless status is ±2.
        return (Math.abs(TryDate.status)!=2);
    }
}
