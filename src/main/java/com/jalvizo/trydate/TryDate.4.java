package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryDate extends Fragment {

    /* Variables */
    public static int status = 0;


    boolean currentPageViewed = true;
    boolean pauseTimerPhoto = false;

    /* flag to track if animation is on or off */
    boolean isAnimating = false;

    int stopAnimation = 0;

    int promotionIdx = 0;

    Timer promoPhotoTimer = null;
    /**
     * -1 matters to endPromoPhoto: a photo promo that ends with this value keeps its overlay.
     */
    int photoPromoTimeLeft = 0;

    int videoChangeId = -1;

    boolean isAnimatingPromo = false;
    boolean stopAnimationPromo = false;


    void endPromoPhoto(Dialog overlayInfo, final Context ctx, boolean wasVideo){
        try{
            // While a follow link opened from a photo promo is pending, the end of the promo is
            // ignored entirely.
            if(!pauseTimerPhoto){
                // This must be computed before photoPromoTimeLeft is reset below. A photo promo
                // that ends with time left -1 only stops its timer: the overlay stays open and the
                // order is not advanced.
                boolean stopPromo = (!wasVideo && photoPromoTimeLeft == -1);

                photoPromoTimeLeft = 0;
                if(promoPhotoTimer!=null){
                    promoPhotoTimer.cancel();
                    promoPhotoTimer = null;
                }

                if(!stopPromo){

                    overlayInfo.cancel();

                    videoChangeId = -1;

                    SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
                    final JSONObject promoInfo = new JSONObject(prefs.getString("promo", "{}"));
                    if(promoInfo.length()>0){
                        JSONArray orderA = promoInfo.getJSONArray("order");
                        if(orderA.length()>1){

                            // True when order[1] is the other kind than the one that just ended,
                            // meaning the ended item came first. Index 1 is then shown next.
                            boolean promoEnd = (wasVideo ? orderA.getString(1).equals("photo") : orderA.getString(1).equals("video"));

                            try{

                                String viewed_promoStr = prefs.getString("view_promo", null);
                                if(viewed_promoStr != null){
                                    JSONArray temp_viewed_promo = new JSONArray(viewed_promoStr);

                                    AppDelegate del = ((AppDelegate) ((Activity) ctx).getApplication());

                                    // "1" marks the video and "0" the photo as viewed, and each is
                                    // added only once.
                                    String s = (wasVideo ? "1" : "0");
                                    if(del.indexOfObj(temp_viewed_promo, s)==-1){
                                        temp_viewed_promo.put(s);
                                        prefs.edit().putString("view_promo", temp_viewed_promo.toString()).apply();
                                    }
                                }else{
                                    // org.json accepts single quotes, so this is read back as an
                                    // array holding the string "1" or "0", the same form that is
                                    // added above.
                                    prefs.edit().putString("view_promo", "['"+(wasVideo ? 1 : 0)+"']").apply();
                                }
                            }catch(Exception ex){}
                            if(promoEnd){
                                promotionIdx = 1;
                                displayBAlerts(ctx, (AppDelegate) ((Activity) ctx).getApplication(), true);
                            }

                        }
                    }
                }
            }
        }catch(Exception e){}
    }


    void sendFollowLikeLink(JSONObject followObj, String keyName, VideoView videoHolder, final Context ctx){
        try{
            // links[keyName] holds the app URI at index 0 and the web fallback at index 1.
            JSONArray fbLinkArray = followObj.getJSONObject("links").getJSONArray(keyName);
            try {
                  /* Open app directly & exception handling if not installed */
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(fbLinkArray.getString(0))), 1);
            } catch(Exception e) {
                     /* Opening app failed, so open the web link instead */
                openWebView(ctx, fbLinkArray.getString(1));
            }
            // Pause the video, or for a photo promo set pauseTimerPhoto so endPromoPhoto does
            // nothing while the user is away.
            if(videoHolder!=null){
                videoHolder.pause();
            } else{
                pauseTimerPhoto = true;
            }
        }catch(Exception e){}
    }

    void animateBAlert(final double density){
        try{
            ImageView i_icon = ((ImageView) getView().findViewById(R.id.seventeen));
            // The bounce height is 45dp in pixels, starting at 170 ms with three bounces per
            // cycle.
            timerAnimateBAlert(i_icon, 45*density, density, 170, 3);
        }catch(Exception e){}
    }

    void timerAnimateBAlert(final ImageView i_icon, final double deltaY, final double density, final int duration, final int maxTimes){
        try{
            // Only the entry call (maxTimes 3) is blocked while a cycle runs, because the nested
            // bounces pass 2 and 1 and must go through.
            if(maxTimes!=3||!isAnimatingPromo){
                isAnimatingPromo = true;
                float originalY = i_icon.getY();
                int newMv = (int) deltaY;
                // First of four chained moves. The icon rises by deltaY less 5dp, then 3dp and 2dp
                // more, then returns to originalY, so the peak is deltaY above the start. With
                // density 2 that is 80px, 86px, then 90px up, then back down.
                i_icon.animate().setDuration(duration).y(originalY-(newMv)+(int)(5*density)).setListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try{
                            // The later steps take 0.58, 1.18 and 0.82 times duration. For 170 ms
                            // that is 98, 200 and 139 ms after the first 170 ms.
                            i_icon.animate().setDuration((int) (duration*0.58)).y(i_icon.getY()-((int)(density*3))).setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try{
                                        i_icon.animate().setDuration((int) (duration*1.18)).y(i_icon.getY()-((int)(density*2))).setListener(new AnimatorListenerAdapter(){
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try{
                                                    i_icon.animate().setDuration((int) (duration-(duration*0.18))).y(originalY).setListener(new AnimatorListenerAdapter(){
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            try{
                                                                // When stopAnimationPromo is set, the chain ends
                                                                // here and isAnimatingPromo stays true, so later
                                                                // animateBAlert calls do nothing until it is
                                                                // cleared.
                                                                if(!stopAnimationPromo){

                                                                    if((maxTimes-1)>0) {
                                                                        // Each cycle is three bounces. From maxTimes 3 the
                                                                        // next bounce is 0.65 of the height at half the
                                                                        // duration, and from 2 it is 0.3 of the height at
                                                                        // 0.4 of the duration. With density 2 that gives
                                                                        // 90px/170ms, 58.5px/85ms, then 17.55px/34ms.
                                                                        timerAnimateBAlert(i_icon, deltaY*((maxTimes==3 ? 0.65 : 0.3)), density, (int) (duration*(maxTimes==3 ? 0.5 : 0.4)), (maxTimes-1));
                                                                    } else{
                                                                        if(currentPageViewed){

                                                                            // The flag stays true during the 1.5 s pause, so an
                                                                            // animateBAlert call in that time is ignored rather
                                                                            // than starting a second chain.
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    isAnimatingPromo = false;
                                                                                    if(currentPageViewed){
                                                                                        animateBAlert(density);
                                                                                    }
                                                                                }
                                                                            }, 1500);
                                                                        }else{
                                                                            isAnimatingPromo = false;
                                                                        }
                                                                    }

                                                                }
                                                            }catch(Exception e){}
                                                        }
                                                    });
                                                }catch(Exception e){}
                                            }
                                        });
                                    }catch(Exception e){}
                                }
                            });

                        }catch(Exception e){}

                    }
                });
            }
        }catch(Exception e){}
    }

    void setAmtForErr(SharedPreferences prefs){

        try {
            if (prefs.getBoolean("rqst_pImg", false)) {
                // The value is 15 when a profile image request is flagged or the stored image list
                // is "[]". It is -1 otherwise, including for an empty table or a read error.
                amountForError = 15;
                return;
            }
        }catch(Exception e){}

        // A failure reading the flag falls through to the database check.
        try{
            DBManager mdb = new DBManager();
            Cursor tbl_info = mdb.select("select all_imgs from tbl_info", null);
            if(tbl_info.getCount()>0){
                tbl_info.moveToFirst();
                if(tbl_info.getString(0).equals("[]")){
                    amountForError = 15;
                }else{
                    amountForError = -1;
                }
            }
            else{
                amountForError = -1;
            }
            tbl_info.close();

        }catch(Exception e){
            amountForError = -1;
        }


    }

    /**
     * Set by setAmtForErr to 15 or -1.
     */
    int amountForError;

    void displayVerify(JSONArray types, String general_msg){
        int imgN = 0, typeActN = 0;
        String msgItms = null, msg = null, page = null, otherExp = "";

        String imgPage = null, bioPage = null;
        String rejections = "", warnings = "";

        JSONArray newdefValid, rejectArr = null, warnArr = null;



        // general_msg must not be null. When it is empty, the text is built from the codes in
        // types; if no code has text, nothing is shown and validStat is left as it is.
        if(general_msg.equals("")){
            rejectArr = new JSONArray();
            warnArr = new JSONArray();

            int sizeI = types.length();

            for (int i = 0; i < sizeI; i++) {
                /* Codes above -10 are rejections; lower codes are warnings, kept only while no rejection was found */
                try {
                    int demoId = types.getInt(i);
                    int selected = 0;//1 rejection, 2 warning
                    if(demoId>-10){
                        selected = 1;
                        rejectArr.put(demoId);
                    } else if(rejections.equals("")){
                        selected = 2;
                        warnArr.put(demoId);
                    }

                    if(selected!=0) {
                        String info = null;
                        switch(demoId){
                            case -50:
                                info = "\n• Inappropriate chat converstation";
                                break;
                            case -60:
                                info = "\n• Inappropriate chat image uploads";
                                break;
                            // Codes -1 and -2 note the page to refer to, then fall through to the
                            // text of -10 and -20. Codes -1 to -4 are rejections and -10 to -40
                            // are warnings with the same text; -50 and -60 are always warnings.
                            case -1:
                                imgPage = "profile gallery";
                            case -10:
                                info = "\n• One or more gallery images";
                                break;
                            case -2:
                                bioPage = "biography";
                            case -20:
                                info = "\n• Your profile biography text";
                                break;
                            case -3:
                            case -30:
                                info = "\n• Your profile name";
                                break;
                            case -4:
                            case -40:
                                info = "\n• Your status text";
                                break;

                        }
                        if(info!=null){
                            if(selected==1){
                                rejections+=info;
                            }else{
                                warnings+=info;
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("error", "trydate error (5):"+e);
                    e.printStackTrace();
                }
            }

            if(!rejections.equals("")){
                imgN = R.drawable.ralert;
                msgItms = "The following information has not been approved:\n\n";
                // Drops the leading newline of the first item.
                otherExp = rejections.substring(1);
                if(imgPage!=null||bioPage!=null){
                    if(imgPage!=null)
                        page = imgPage;
                    if(bioPage!=null){
                        if(page!=null)
                            page+=" & "+bioPage;
                        else
                            page=bioPage;
                    }
                    if(page!=null)
                        msg = "\n\nFor more details, please refer to your "+page;
                    else
                        msg = "\n\nTo avoid future limitations, please be more careful with the information you provide.";
                }else{
                    msg = "\n\nTo avoid future limitations, please be more careful with the information you provide.";
                }

            }
            else if(!warnings.equals("")){
                imgN = R.drawable.walert;
                msgItms = "You received a warning strike for the following:\n\n";
                otherExp = warnings.substring(1);
                // Starts with a period to close the last listed item.
                msg = ".\n\nPlease make sure to be more careful about the information you provide, otherwise your account may be suspended.";
            }

        }else{
            // A general message is shown with no image, action type 1 and the title "Alert".
            typeActN = 1;
            msgItms = general_msg;

        }

        if(msgItms!=null){
            View rootView = getView();
            if(rootView!=null){
                Context ctx = rootView.getContext();

                LinearLayout parentLay = (LinearLayout) rootView.findViewById(R.id.linearLay);
                // Only one popup with id fourteen is shown at a time. If one is already up,
                // nothing is shown and validStat keeps these codes.
                if(parentLay!=null&&parentLay.findViewById(R.id.fourteen)==null){
                    AppDelegate del = ((AppDelegate) ((Activity) ctx).getApplication());
                    // status 2 becomes -2 and any other value becomes -1. A value not above 0
                    // keeps tempStopperCall counting.
                    if(status == 2)
                        status = -2;
                    else
                        status = -1;

                    del.displayiPop(msgItms+otherExp+(msg!=null ? msg : ""), null, parentLay, R.id.fourteen, 0, true, null, true, imgN, typeActN, 1, (typeActN==0 ? null : "Alert"), 0, null);

                    SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
                    //Remove the codes just shown from the stored validStat list
                    if(general_msg.equals("")){
                        try{
                            if (rejectArr!=null&&warnArr!=null) {
                                JSONArray defValid = new JSONArray(prefs.getString("validStat", "[]"));
                                // When rejections were shown, the warnings were not, so their
                                // codes stay in validStat for a later call.
                                JSONArray removeArray = (!rejections.equals("") ? rejectArr : warnArr);
                                newdefValid = new JSONArray();
                                int sizeI = defValid.length();
                                for (int i = 0; i < sizeI; i++) {
                                    int val =  defValid.getInt(i);
                                    if (del.indexOfInt(removeArray, val)==-1) {
                                        newdefValid.put(val);
                                    }
                                }

                                if (newdefValid.length() > 0) {
                                    prefs.edit().putString("validStat", newdefValid.toString()).apply();
                                } else {
                                    prefs.edit().remove("validStat").apply();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("error", "trydate error (7) :"+e);
                            e.printStackTrace();
                        }
                    }else{
                        // The default is general_msg itself, so a missing key matches and the
                        // removal does nothing. A different stored message is kept.
                        if(general_msg.equals(prefs.getString("general_msg", general_msg)))
                            prefs.edit().remove("general_msg").apply();
                    }
                }
            }
        }
    }



    void displayAlert(String title, String msg, String btnTitle, final boolean isProfile) {
        View rootView = getView();
        if(rootView!=null){
            final Context ctx = rootView.getContext();

            AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(isProfile)
                                startActivityForResult(new Intent(ctx, com.jalvizo.trydate.Profile.class), 1);
                            else{
                                Intent intent = new Intent(ctx, com.jalvizo.trydate.Biography.class);
                                intent.putExtra("fromSignUp", -1);
                                startActivityForResult(intent, 1);
                            }
                        }
                    })
                    .setNegativeButton("Skip", null)
                    .create();

            alertDialog.show();
        }
    }


    Timer tempStopper;
    boolean needsTempStop;
    JSONArray tempStopperVals;


    void tryCardAnimation(LinearLayout loadingAnimationParent, RelativeLayout circle, View circle2, View circle3, View circle4){
        // Runs only when stopAnimation is 1 and resets it, so repeated calls start the card
        // animation at most once. isAnimating also prevents a second start.
        if(stopAnimation==1){
            stopAnimation = 0;
            loadingAnimationParent.setVisibility(View.VISIBLE);

            if(!isAnimating){
                startCardAnimation(circle, circle2, circle3, circle4, loadingAnimationParent);
            }
        }
    }


    void removeCircle(Circle angularCircle){
        angularCircle.clearAnimation();
        // Reset the angle so the next animateLike starts from 0.
        angularCircle.angle = 0;
        angularCircle.setVisibility(View.GONE);
    }

    void animateLike(final Circle angularCircle){
        angularCircle.angle = 0;
        angularCircle.setVisibility(View.VISIBLE);
        // Sweeps the circle from 0 to 360 over one second, then hides it.
        AngularCircle animation = new AngularCircle(angularCircle,360);
        animation.setDuration(1000);
        angularCircle.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                angularCircle.setVisibility(View.GONE);
            }
        });
    }

    void displayTimeLeftPop(){

        View rootView = getView();
        final Context ctx;
        if(rootView!=null){
            ctx = rootView.getContext();
            AppDelegate del = ((AppDelegate) ((Activity) ctx).getApplication());
            if(status == 2)
                status = -2;
            else
                status = -1;

            del.displayiPop("Direct messaging is an extra feature limited once every few hours.", null, (LinearLayout) rootView.findViewById(R.id.linearLay), R.id.fourteen, 0, true, null, true, R.drawable.ralert, 0, 1, null,0,null);
        }
    }



    void setTxtOnMain(final TextView txt, final String val){
        if(txt!=null){
            View rootView = getView();
            if(rootView!=null){
                Context ctx = rootView.getContext();

                ((Activity) ctx).runOnUiThread(new Runnable() {
                    public void run() {
                        txt.setText(val);
                    }
                });
            }
        }
    }

    void tempStopperCall(){
        View rootView = getView();
        if(rootView!=null){
            if(tempStopperVals!=null){
                // A positive status ends the countdown without changing the text shown.
                if(status>0){
                    if(tempStopper!=null){
                        tempStopper.cancel();
                        tempStopper = null;
                    }
                    tempStopperVals = null;
                }else{
                    final TextView dhs = (TextView) rootView.findViewById(R.id.fifteen);
                    try {

                        // tempStopperVals holds [days, hours, minutes, seconds].
                        int days = tempStopperVals.getInt(0);
                        int hours = tempStopperVals.getInt(1);
                        int minutes = tempStopperVals.getInt(2);
                        int seconds = tempStopperVals.getInt(3);

                        // With days left, the count runs in minutes and seconds are left as they
                        // are. For example, [2,0,0,s] becomes [1,23,59,s] and is shown as "1 Days,
                        // 23 Hours, 59 Minutes".
                        if(days>0){
                            if(minutes>0)
                                minutes-=1;
                            else if(hours>0){
                                hours-=1;
                                minutes=59;
                            }else{
                                days-=1;
                                hours=23;
                                minutes=59;
                            }
                            setTxtOnMain(dhs, (days+" Days, "+hours+" Hours, "+minutes+" Minutes"));
                            // The minute timer is started only once per needsTempStop request;
                            // later calls come from that timer.
                            if(needsTempStop){
                                needsTempStop = false;
                                tempStopper = new Timer();
                                tempStopper.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        tempStopperCall();
                                    }
                                }, 60000, 60000);
                            }
                        }else{
                            // Below one day, the count runs in seconds. For example, [0,1,0,0]
                            // becomes [0,0,59,59] and is shown as "59 Minutes, 59 Seconds".
                            if(seconds>0)
                                seconds-=1;
                            else if(minutes>0){
                                minutes-=1;
                                seconds=59;
                            }else if(hours>0){
                                hours-=1;
                                minutes=59;
                                seconds=59;
                            }else if(days>0){
                                days-=1;
                                hours=23;
                                minutes=59;
                                seconds=59;
                            }
                            if(hours>0){
                                setTxtOnMain(dhs, hours+" Hours, "+minutes+" Minutes, "+seconds+" Seconds");
                            }else if(minutes>0){
                                setTxtOnMain(dhs, (minutes+" Minutes, "+seconds+" Seconds"));
                            }else{
                                if(seconds>0){
                                    setTxtOnMain(dhs, seconds+" Seconds");
                                }else{
                                    // At zero the timer and values are cleared, so later calls
                                    // return at the null check.
                                    setTxtOnMain(dhs, "0 Seconds");
                                    tempStopper.cancel();
                                    tempStopper = null;
                                    tempStopperVals = null;
                                    return;
                                }
                            }
                        }
                        try {
                            tempStopperVals = new JSONArray("["+days+","+hours+","+minutes+","+seconds+"]");
                        } catch (JSONException e) {

                            tempStopperVals.put(days);
                            tempStopperVals.put(hours);
                            tempStopperVals.put(minutes);
                            tempStopperVals.put(seconds);
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("error", "try json(8):"+e);
                    }
                }
            }
        }
    }

}
