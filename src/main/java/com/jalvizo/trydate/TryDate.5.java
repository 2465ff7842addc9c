package com.jalvizo.trydate;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryDate extends Fragment {
    boolean connection = false;
    boolean connQueue = true;
    boolean isAnimating = false;
    int stopAnimation = 0;
    static boolean questions = false;
    ArrayAdapter<String> adapter;
    ArrayList<String> all_cardsK;

    public static int status = 0;

    /**
     * Loads the question cards once; returns at once while all_cardsK already holds keys.
     * requestIfDNE 0 never asks the server when the table is empty, 2 skips the adapter refresh,
     * and any other value does both.
     */
    void setUpQuestions(int requestIfDNE,View rootView){
        if(all_cardsK.size()!=0){
            return;
        }
        if(rootView==null){
            Log.e("error", "try view is null(2)");
            return;
        }
        Context ctx=rootView.getContext();
        AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();

        //get age
        DBManager db = new DBManager();
        Cursor c = db.select("select bday from tbl_info", null);
        JSONArray arrayToAdd;
        int questNum=0;
        int questionsAmt = 0;
        JSONObject cardsInfo;
        // Stays 0 when there is no bday row or getAge throws, and 0 switches the age filter off so
        // every question is kept.
        int myAgeInt=0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            try {
                // bday is stored in seconds; multiplying by 1000L turns it into milliseconds
                // without int overflow.
                myAgeInt = del.getAge(c.getInt(0) * 1000L);
                // Ages under 18 count as 18 for the min/max check.
                myAgeInt=Math.max(18,myAgeInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();

        String query = "select quest_id,questTxt,wh_ratio,min,max from tbl_questions order by random()";
        c = new DBManager().select(query, null);
        questionsAmt = c.getCount();
        if (questionsAmt > 0) {
            cardsInfo = new JSONObject();
            int MAX_QUESTIONS=6;
            c.moveToFirst();
            do {
                int minAge;
                // skip questions outside the user's age range
                if(myAgeInt!=0&&(minAge=c.getInt(3))>0){
                    if(myAgeInt<minAge||myAgeInt>c.getInt(4)){
                        // In a do-while, continue jumps to moveToNext(), so a skipped row neither
                        // ends the loop nor uses up a questNum.
                        continue;
                    }
                }
                // Each card entry is [1-based position among kept questions, 6, question text,
                // wh_ratio], keyed by quest_id.
                arrayToAdd = new JSONArray();
                questNum+=1;

                arrayToAdd.put(questNum);
                arrayToAdd.put(MAX_QUESTIONS);
                arrayToAdd.put(c.getString(1));
                arrayToAdd.put(c.getString(2));
                try {
                    String quest_id = c.getString(0);
                    cardsInfo.put(quest_id,arrayToAdd);
                    // A key is added only after its cardsInfo entry is stored, so every adapter
                    // key has card data.
                    all_cardsK.add(quest_id);
                } catch (Exception e) {
                    Log.e("error", "try e:" + e);
                    e.printStackTrace();
                }
            }
            while (c.moveToNext());

            c.close();

            CardView cardView=((CardView) rootView.findViewById(R.id.cardFrame));
            cardView.cardsInfo = cardsInfo;
            cardView.cardAmt = MAX_QUESTIONS;
            // This 2 is what removeMsgPop and resetAll test against -1 and -2; only resetAll moves
            // it back from -2.
            status = 2;
            if (requestIfDNE != 2) {
                adapter.notifyDataSetChanged();
            }
        } else if (requestIfDNE != 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("info", 0);

            try {
                JSONArray toSend=new JSONArray("[['"+prefs.getString("i","")+"'],['getQuestions']]");
                int fail_status = del.send(0,toSend,false);
                // A send result below 1 is a failure and is retried after 1 s; after a send, the
                // table is checked again after 5 s.
                if(fail_status<1){
                    Log.e("debug", "FAILED TO SEND to re-get questions trydate class");
                    connection = false;
                    retryGetQuestions(1000);
                } else {
                    retryGetQuestions(5000);
                }
            } catch (Exception e) {
                Log.e("error", "try fail to get quests e:"+e);
                e.printStackTrace();
                retryGetQuestions(1000);
            }
        }
    }

    Handler failedToGetCards=null;
    /**
     * Keeps at most one pending retry: any earlier one is cancelled before the new one is posted.
     */
    void retryGetQuestions(int delay) {
        if (failedToGetCards != null) {
            failedToGetCards.removeCallbacksAndMessages(null);
            failedToGetCards=null;
        }
        failedToGetCards = new Handler();
        failedToGetCards.postDelayed(new Runnable() {
            @Override
            public void run() {
                connection = false;
                Log.e("debug", "trying to rerequest quest");
                // Uses the current view, which may be null by then; setUpQuestions logs and
                // returns in that case.
                setUpQuestions(1, getView());
            }
        }, delay);
    }

    void startCardAnimation(final RelativeLayout circle, final View circle2, final View circle3, final View circle4, final LinearLayout loadingAnimationParent) {
        // Guard so a second call cannot start an overlapping loop; cleared only when the cycle
        // ends.
        if(!isAnimating) {
            isAnimating=true;
            loadingAnimationParent.setVisibility(View.VISIBLE);
            // -1 is kept across the animation; any other status becomes 1.
            if (status != -1) {
                status = 1;
            }
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();

            // All animators start together, and start delays chain each view's steps. The main
            // circle runs 0-900, 900-2250, 2250-2850 and 2850-3350 ms, so one cycle lasts 3350 ms.
            ObjectAnimator circlePart1 = ObjectAnimator.ofPropertyValuesHolder(circle,
                    PropertyValuesHolder.ofFloat("scaleX", 0.85f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.85f));
            circlePart1.setDuration(900);
            arrayListObjectAnimators.add(circlePart1);
            ObjectAnimator circlePart2 = ObjectAnimator.ofPropertyValuesHolder(circle,
                    PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.8f));
            circlePart2.setDuration(1350);
            circlePart2.setStartDelay(900);
            arrayListObjectAnimators.add(circlePart2);
            ObjectAnimator circlePart3 = ObjectAnimator.ofPropertyValuesHolder(circle,
                    PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.95f));
            circlePart3.setDuration(600);
            circlePart3.setStartDelay(2250);
            arrayListObjectAnimators.add(circlePart3);
            ObjectAnimator circlePart4 = ObjectAnimator.ofPropertyValuesHolder(circle,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            circlePart4.setDuration(500);
            circlePart4.setStartDelay(2850);
            arrayListObjectAnimators.add(circlePart4);

            //circle2
            ObjectAnimator circle2Part1 = ObjectAnimator.ofPropertyValuesHolder(circle2,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            circle2Part1.setDuration(900);
            arrayListObjectAnimators.add(circle2Part1);
            ObjectAnimator circle2Part2 = ObjectAnimator.ofPropertyValuesHolder(circle2,
                    PropertyValuesHolder.ofFloat("scaleX", 1.05f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.05f));
            circle2Part2.setDuration(900);
            circle2Part2.setStartDelay(900);
            arrayListObjectAnimators.add(circle2Part2);
            ObjectAnimator circle2Part3 = ObjectAnimator.ofPropertyValuesHolder(circle2,
                    PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.8f));
            circle2Part3.setDuration(600);
            circle2Part3.setStartDelay(1800);
            arrayListObjectAnimators.add(circle2Part3);

            //circle3
            ObjectAnimator circle3Part1 = ObjectAnimator.ofPropertyValuesHolder(circle3,
                    PropertyValuesHolder.ofFloat("scaleX", 1.25f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.25f));
            circle3Part1.setDuration(900);
            arrayListObjectAnimators.add(circle3Part1);
            ObjectAnimator circle3Part2 = ObjectAnimator.ofPropertyValuesHolder(circle3,
                    PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.3f));
            circle3Part2.setDuration(1125);
            circle3Part2.setStartDelay(900);
            arrayListObjectAnimators.add(circle3Part2);
            ObjectAnimator circle3Part3 = ObjectAnimator.ofPropertyValuesHolder(circle3,
                    PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.8f));
            circle3Part3.setDuration(600);
            circle3Part3.setStartDelay(2025);
            arrayListObjectAnimators.add(circle3Part3);

            //circle4
            ObjectAnimator circle4Part1 = ObjectAnimator.ofPropertyValuesHolder(circle4,
                    PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.5f));
            circle4Part1.setDuration(900);
            arrayListObjectAnimators.add(circle4Part1);
            ObjectAnimator circle4Part2 = ObjectAnimator.ofPropertyValuesHolder(circle4,
                    PropertyValuesHolder.ofFloat("scaleX", 1.55f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.55f));
            circle4Part2.setDuration(1350);
            circle4Part2.setStartDelay(900);
            arrayListObjectAnimators.add(circle4Part2);
            ObjectAnimator circle4Part3 = ObjectAnimator.ofPropertyValuesHolder(circle4,
                    PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.8f));
            circle4Part3.setDuration(600);
            circle4Part3.setStartDelay(2250);
            arrayListObjectAnimators.add(circle4Part3);

            //main circle color change
            final int orig_medDuration = 1200;
            final int medDuration = 900;
            // light gray to darker gray, then back to light gray
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateMainCircleColor(circle, 0xFFD9D9D9, 0xFFB3B3B3, orig_medDuration, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateMainCircleColor(circle, 0xFFB3B3B3, 0xFFD9D9D9, medDuration, true);
                        }
                    }, 1950);
                }
            }, 150);

            ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(objectAnimators);
            animSetXY.start();

            // restart the loop once the cycle ends, unless stopped
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimating=false;
                    if (stopAnimation == 0) {
                        startCardAnimation(circle, circle2, circle3, circle4, loadingAnimationParent);
                    }
                }
            }, 3350);
        }
    }

    // adds userId to the str1 list, or removes that list's last entry when userId is -1
    void updateExcludeUsers(int userId,String str1,int myint){
        DBManager dbManager = new DBManager();
        JSONArray fileExclude;
        JSONArray obj = null;
        if(!str1.equals("null")){
            Cursor c = dbManager.select("select exclude,"+str1+" from tbl_info", null);
            c.moveToFirst();
            try {
                fileExclude = new JSONArray(c.getString(0));
            } catch (JSONException e) {
                fileExclude=new JSONArray();
                e.printStackTrace();
            }
            try {
                obj = new JSONArray(c.getString(1));
            } catch (JSONException e) {
                obj=new JSONArray();
                e.printStackTrace();
            }
            c.close();
        } else {
            Cursor c = dbManager.select("select exclude from tbl_info", null);
            c.moveToFirst();
            try {
                fileExclude = new JSONArray(c.getString(0));
            } catch (JSONException e) {
                fileExclude=new JSONArray();
                e.printStackTrace();
            }
            c.close();
        }

        // The removal happens only while the fragment has a view; without one, obj is written back
        // unchanged.
        if(userId==-1){
            View rootView=getView();
            if(rootView!=null){
                Context ctx=rootView.getContext();
                AppDelegate del=((AppDelegate) ((Activity) ctx).getApplication());
                try {
                    // An empty list makes getInt(-1) throw; the exception is caught and logged.
                    if(obj.getInt(obj.length()-1)<4000){
                        ((CardView) rootView.findViewById(R.id.cardFrame)).editStat4Complete(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error","trydate ex:"+e);
                }
                obj=del.removeAtIdx(obj,obj.length()-1);
            }

        } else{
            fileExclude.put(userId);
            if(obj!=null){
                obj.put(userId);
            }
        }

        ContentValues cv;
        cv = new ContentValues();
        if(obj!=null) {
            cv.put(str1, obj.toString());
            // An empty where clause updates every row of tbl_info.
            if (dbManager.update("tbl_info", cv, "") == -1) {
                Log.e("error", "failed to update try info");
            }
        }
    }

    /**
     * Rewrites maxSt as [max(0, e2 - e3), e1, e2, e3]; e.g. [7,3,10,4] becomes [6,3,10,4] and
     * [0,1,2,5] becomes [0,1,2,5]. A missing, short or unparsable value resets it to [0,0,0,0].
     */
    void fixMaxSt (SharedPreferences prefs){
        try {
            JSONArray maxStA=new JSONArray(prefs.getString("maxSt", "[0,0,0,0]"));
            prefs.edit().putString("maxSt","["+Math.max(0,maxStA.getInt(2)-maxStA.getInt(3))+","+maxStA.get(1)+","+maxStA.get(2)+","+maxStA.get(3)+"]").apply();
        } catch (JSONException e) {
            prefs.edit().putString("maxSt","[0,0,0,0]").apply();
            e.printStackTrace();
        }
    }


    void animateMainCircleColor(final View circle, int colorFrom, int colorTo, int duration, final boolean withRad){
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // A new drawable per frame; a corner radius of half the height makes the
                // background round.
                GradientDrawable mainCircleCss = new GradientDrawable();
                mainCircleCss.setColor((Integer) animator.getAnimatedValue());
                if(withRad) {
                    mainCircleCss.setCornerRadius(circle.getHeight() / 2);
                }
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if(Build.VERSION.SDK_INT<16) {
                    circle.setBackgroundDrawable(mainCircleCss);
                }else{
                    circle.setBackground(mainCircleCss);
                }
            }
        });
        colorAnimation.start();
    }

    void removeMsgPop(final LinearLayout msgPop, final LinearLayout parentLay, final View sendMsgV){
        // Shrinks to 1% about the horizontal centre and 80% down the view.
        ScaleAnimation animation = new ScaleAnimation(1f, 0.01f, 1f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.8f);
        animation.setDuration(250);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            // The view is removed only when the shrink ends; -2 becomes 2, and every other status
            // becomes 1.
            public void onAnimationEnd(Animation arg0) {
                parentLay.removeView(sendMsgV);
                if(status==-2){
                    status=2;
                }else{
                    status=1;
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        msgPop.startAnimation(animation);
    }

    void isConnected() {
        View rootView=getView();
        if(rootView!=null) {
            boolean allow_hide=true;
            // connQueue set means a card or question request is still owed.
            connection=false;
            if(connQueue) {
                if (!questions) {
                    allow_hide = requestNewCards(rootView);
                } else {
                    setUpQuestions(1,getView());
                }
            }

            // R.id.eight is hidden only outside question mode and only when requestNewCards
            // returned true.
            if(!questions&&allow_hide){
                View eightId=rootView.findViewById(R.id.eight);
                if(eightId!=null) {
                    eightId.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    void takeToStoreReview(Context ctx){
        try {
            if (ctx == null) {
                View rootView = getView();
                if (rootView != null) {
                    ctx = rootView.getContext();
                } else {
                    ctx = getContext();
                }
            }
            String new_pkg=ctx.getPackageName();
            //RATE US##
            try {
                // Tries the store app first, then the https web page, then the http page; each
                // failure is swallowed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + new_pkg )));
            } catch (ActivityNotFoundException anfe) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+new_pkg)));
                } catch (Exception e) {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+new_pkg)));
                    }catch (Exception d){
                    }
                }
            }
        }catch (Exception e){
            // Reached when getting the package name fails, e.g. no context; opens the store page
            // without an app id.
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?")));
            }catch (Exception d){
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?")));
                }catch (Exception f){
                }
            }
        }
    }

    void resetAll(boolean hadSideCards,CardView cardView){
        View rootView=getView();
        if(rootView!=null) {
            Context ctx=rootView.getContext();

            // Without side cards the rewind history and its limits are cleared too; the positions
            // below are always reset.
            if(!hadSideCards) {
                cardView.prevActions.clear();
                cardView.maxPrevLikes = 5;
                cardView.maxPrevDislikes = 5;
                cardView.rewindClickedAmt=0;
            }
            cardView.lastLikePos = -1;
            cardView.lastDislikePos = -1;
            cardView.topCardIdx = -1;
            cardView.cardsInfo = null;
            // A fresh empty list lets setUpQuestions load again, since it returns early while
            // all_cardsK is not empty.
            all_cardsK = new ArrayList<>();
            adapter = new ArrayAdapter<>(ctx,
                    R.layout.item, R.id.userId, all_cardsK);

            cardView.setAdapter(adapter);
            cardView.flingListen.draggingCard(false,1,false);
            try{
                cardView.removeAllViewsInLayout();
            } catch (Exception e){
                e.printStackTrace();
                Log.e("error","try remo err:"+e);
            }
            cardView.cardShownAmt = 0;

            //next actions
            if (status==-1||status==-2) {
                // -1 and -2 both become -1; any other status becomes 1.
                status = -1;
            }else{
                status = 1;
            }
            // Marks a request as owed so the next isConnected call makes it.
            if(!connection) {
                connQueue = true;
            }

            fixMaxSt(ctx.getSharedPreferences("info", 0));
        }
    }
}
