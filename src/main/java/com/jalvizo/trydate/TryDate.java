package com.jalvizo.trydate;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.maps.model.LatLng;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TryDate extends Fragment {
    /* Variables */
    static boolean callNeededIfLeft;
    /**
     * Static mode switch set in onCreateView: true only when the stored fromSignUp value is
     * "questions" or "Profile", which turns the page into the questionnaire deck instead of
     * discovery cards. Being static, every instance of the fragment sees the same value.
     */
    static boolean questions;
    /**
     * Static popup state. 1 and 2 are the normal states, with 2 set once the question deck or the
     * scroll hint is set up, while -1 and -2 mark a popup open over state 1 or 2. Each popup
     * opener turns 2 into -2 and anything else into -1, and removeMsgPop, removeiPop and the
     * review reply map it back, so the magnitude survives the popup.
     */
    public static int status;
    /**
     * Adapter over all_cardsK handed to the CardView. resetAll replaces both the adapter and the
     * list with new objects, so any other reference held to either stops tracking the deck after a
     * reset.
     */
    ArrayAdapter<String> adapter;
    /**
     * Keys of the cards in the deck, in display order. The CardView reads and edits this same list
     * through getAll_keys, addUserKeyAtPosition and removeKeyObj, and requestNewCards sends it as
     * part of the exclusion list.
     */
    ArrayList<String> all_cardsK;
    /**
     * Countdown used by checkLimit before the profile-image alert is shown again: -1 switches the
     * check off, 15 is the reset value, and each swipe check lowers it by one.
     */
    int amountForError;
    /**
     * Attempts left for reverse geocoding in fetchName and for the IP lookup in getCoordinatesIp.
     * requestNewCards sets both to 2 before each request, so each request allows at most two of
     * each.
     */
    int maxGpsTries;
    int maxLocTries;
    /**
     * Asks tempStopperCall to start its repeating timer on its next call; that call clears the
     * flag, and from then on the timer itself keeps calling tempStopperCall.
     */
    boolean needsTempStop;
    Timer tempStopper;
    /**
     * Countdown left, as [days, hours, minutes, seconds]; each tempStopperCall tick writes the new
     * values back, and it is set to null when the count ends or is cancelled.
     */
    JSONArray tempStopperVals;
    /**
     * True while a getCards request is in flight. requestNewCards sends nothing while it is set;
     * the reply, the 6 s watchdog, a failed send or a failed build clear it.
     */
    boolean connection = false;
    /**
     * The IP fields are added to getCards, and sent by sendIpGPSInfo, only until one send that
     * carries them succeeds.
     */
    boolean needsSendIp = true;
    /**
     * Whether the user is on this page, taken from the stopLikeTimer broadcast; the promo badge
     * keeps bouncing only while it is true.
     */
    boolean currentPageViewed = true;
    /**
     * Set while a promo link or follow link is open, so the photo countdown and endPromoPhoto hold
     * still. Closing the web view with the back key, or the page showing again in viewDidAppear,
     * clears it.
     */
    boolean pauseTimerPhoto = false;
    /**
     * Filled by getCoordinatesIp from the IP lookup; an empty string means the field was not
     * found. ISP and orgz keep at most their first three characters.
     */
    String curIp = "";
    String countryIp = "";
    /**
     * Country or state name from reverse geocoding of the device position in fetchName; while it
     * stays empty fetchName retries as long as tries remain.
     */
    String countryNm = "";
    String ISP = "";
    String orgz = "";
    /**
     * A card request is owed: set when a request could not go or brought nothing, cleared once a
     * getCards message has been sent. isConnected and the return to the page send the owed
     * request.
     */
    boolean connQueue = true;
    /**
     * True while the direct-message popup is raised above the soft keyboard; while it is set, the
     * back key and outside taps lower the popup and hide the keyboard instead of closing it.
     */
    boolean keyboardShown = false;
    /* flag to track if animation is on or off */
    boolean isAnimating = false;
    /**
     * Location permission is asked at most once per fragment instance, from requestNewCards.
     */
    boolean requestedGPSPermission = false;
    /**
     * When false, setMenuVisibility runs viewDidAppear as the page becomes visible; when true,
     * that call only leaves it true.
     */
    boolean isFromProfile = true;
    /**
     * The first request of an instance sends empty like and dislike lists and no matches;
     * requestNewCards then clears the flag so later requests send the stored lists.
     */
    boolean doNotSendLikes = true;
    /**
     * Whether a bonus direct message may be offered: setOtherVals computes it from the status and
     * type preferences and the stored direct_time, and sending one message turns it off.
     */
    boolean allowDirect = true;
    /**
     * 0 lets the loader animation loop; 1 stops it when the current cycle ends.
     * removeCardAnimation sets 1 and hides the loader, tryCardAnimation sets 0 and shows it again.
     */
    int stopAnimation = 0;
    /**
     * Index of the current background image, passed to getRandomBgImg so the next pick is made
     * knowing the last one.
     */
    int lastBgImg = 0;
    /**
     * Which entry of the stored promo order playPromotion shows: 0 for the first, 1 after
     * endPromoPhoto moves on to the second.
     */
    int promotionIdx = 0;
    /**
     * Coordinates [latitude, longitude] from the IP lookup, used for getCards when neither a
     * device position nor a saved address is available; null until the lookup finds them.
     */
    JSONArray coordinates = null;
    /**
     * One-second timer of the open promo; each playPromotion replaces it, and endPromoPhoto or a
     * time value of -1 cancels it.
     */
    Timer promoPhotoTimer = null;
    /**
     * Two-minute background-image timer started by viewDidAppear and cancelled when the page is
     * hidden or pageInApp turns negative.
     */
    Timer bgChange = null;
    /**
     * Handler holding the one pending watchdog or retry: the 6 s getCards timeout or the
     * getQuestions retry. Each new one first clears the old one, and a cards reply clears it.
     */
    Handler failedToGetCards = null;
    int requestedTime = -1;
    /**
     * Non-zero when the first-time scroll hint should be shown; showNewCards copies it to the
     * CardView and forceShowScroll clears both copies.
     */
    int displayFirstTimeScroll = 0;
    int maxAllowedImgsIfLowMemory = 3;
    /**
     * Seconds left of the photo promo. -1 marks it closed by the user, so the next timer tick ends
     * it without moving to another promo.
     */
    int photoPromoTimeLeft = 0;
    /**
     * Set to -1 when the video promo is closed, so its timer cancels itself on the next tick; 0
     * while the video plays.
     */
    int videoPromoTimeLeft = 0;
    /**
     * Device position [latitude, longitude] from AppDelegate.getLocation, read once per instance
     * by updateLocation; a reading of 0,0 counts as no fix.
     */
    ArrayList<Double> gpsCoord = null;
    /**
     * From API 17 setMarginStart and setMarginEnd exist; below it the code falls back to left and
     * right margins.
     */
    boolean is17SDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Decides the order of the bottom buttons so that they mirror for right-to-left locales.
     */
    boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == android.support.v4.view.ViewCompat.LAYOUT_DIRECTION_LTR;
    LinearLayout saved_overlay = null;
    LinearLayout saved_pop = null;
    /**
     * Generation counter for the video controls: each tap and each scheduled hide check raises it,
     * so only the newest check acts. -1 means the promo is closed and stops the checks.
     */
    int videoChangeId = -1;
    /**
     * isAnimatingPromo keeps a second badge bounce loop from starting; stopAnimationPromo ends the
     * loop for good once the badge icon is tapped.
     */
    boolean isAnimatingPromo = false;
    boolean stopAnimationPromo = false;
    int getQuestMaxTries = 3;
    /**
     * Receives "socketConn" broadcasts and is registered only in discovery mode: status 1 means
     * the socket is up and sends any owed request, any other status shows the waiting message.
     */
    private BroadcastReceiver connected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("status", 0) == 1) {
                isConnected();
            } else {
                View rootView = getView();
                if (rootView != null) {
                    TextView waitForNetmsg = (TextView) rootView.findViewById(R.id.eight);
                    waitForNetmsg.setText("Waiting for network");
                    waitForNetmsg.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Receiver for "trydateCallback" broadcasts, registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private TrydateCallback trydateCallback = new TrydateCallback();

    /**
     * "trydateCallback": the getCards reply ("cards"), "resetAll" from Discovery, "alert" with the
     * validStat codes, and "stopLikeTimer" from MainActivity when the page is left or entered.
     */
    class TrydateCallback extends BroadcastReceiver {
        final TryDate tryDate = TryDate.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            String action = intent.getStringExtra("action");
            if (action == null) {
                return;
            }
            // The toMatch update runs before the view check, so the reply's match data is stored
            // even when the view is already gone.
            if (action.equals("cards")) {
                // The reply ends the request: its 6 s watchdog is dropped and the next one may go.
                if (failedToGetCards != null) {
                    failedToGetCards.removeCallbacksAndMessages(null);
                    failedToGetCards = null;
                }
                connection = false;
                try {
                    ObjInfo objInfo = new ObjInfo();
                    objInfo.ctx = context;
                    objInfo.action = "updateToMatch";
                    // A toMatch extra that does not parse throws here, so the whole update, maxSt
                    // included, is skipped and only logged.
                    objInfo.jsonA = new JSONArray(intent.getStringExtra("toMatch"));
                    objInfo.toMatchIdx = intent.getIntExtra("toMatchIdx", 0);
                    objInfo.updateEverything = intent.getIntExtra("toMatch_lUpdate", 0);
                    // A missing maxSt leaves the stored one, which is only ever lowered.
                    objInfo.maxSt = intent.getIntExtra("maxSt", Integer.MAX_VALUE);
                    // The preference and database writes of the update run on an AsyncTask worker,
                    // off the main thread.
                    new background().execute(objInfo);
                } catch (Exception e) {
                    Log.e("error", "try toMatch update:" + e);
                }
            }
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            CardView cardView = (CardView) rootView.findViewById(R.id.cardFrame);
            if (action.equals("cards")) {
                // data is a JSON object keyed by card id; showNewCards appends its keys to
                // all_cardsK and merges the values into the CardView's card info.
                String cards = intent.getStringExtra("data");
                JSONObject batch;
                try {
                    batch = new JSONObject(cards);
                } catch (Exception e) {
                    Log.e("error", "try cards reply:" + e);
                    return;
                }
                if (batch.length() > 0) {
                    // The loader's first cycle starts 1.2 s after the view is made and shows the
                    // loader even over cards laid out before it, so cards wait for it.
                    if (!isAnimating && stopAnimation == 0) {
                        new Handler().postDelayed(new ShowNewCardsRunnable(this, cards), 1200);
                    } else {
                        showNewCards(cards, true);
                    }
                } else if (all_cardsK.size() <= cardView.getSideCardsAmt()) {
                    // Nothing new and nothing left: the request stays owed for the next check.
                    connQueue = true;
                    TextView waitForNetmsg = (TextView) rootView.findViewById(R.id.eight);
                    if (waitForNetmsg != null) {
                        waitForNetmsg.setText("No profiles nearby,\nretry later...");
                        waitForNetmsg.setVisibility(View.VISIBLE);
                    }
                }
            } else if (action.equals("resetAll")) {
                // The discovery settings changed: the cards on hand, side cards included, are
                // dropped and new ones are asked for.
                Activity activity = (Activity) rootView.getContext();
                activity.runOnUiThread(new ClearCardsRunnable(this, cardView, cardView.getSideCardsAmt(), "resetAll"));
                // The loader comes back while the deck is empty, and the request for new cards is
                // queued on the UI thread after the clearing runnable.
                cardView.flingListen.showCardAnimation();
                activity.runOnUiThread(new RequestNewCardsRunnable(this));
            } else if (action.equals("alert")) {
                // status 1: data holds validStat codes still to be shown.
                if (intent.getIntExtra("status", 0) == 1) {
                    try {
                        displayVerify(new JSONArray(intent.getStringExtra("data")), "");
                    } catch (Exception e) {
                        Log.e("error", "try alert:" + e);
                    }
                }
            } else if (action.equals("review")) {
                // The rating pop-up: a good rate offers the store page, any other fades it out.
                LinearLayout parentLay = (LinearLayout) rootView.findViewById(R.id.linearLay);
                LinearLayout overlay = (LinearLayout) parentLay.findViewById(R.id.fourteen);
                if (overlay == null) {
                    return;
                }
                // A rate of 4 or more adds a store button to the open pop-up instead of closing
                // it.
                if (intent.getIntExtra("rate", 0) >= 4) {
                    LinearLayout pop = (LinearLayout) overlay.getChildAt(0);
                    Button rateBtn = new Button(context);
                    rateBtn.setText("Rate TryDate on Google Play");
                    rateBtn.setOnClickListener(new StoreReviewClickListener(this, context, overlay, parentLay, pop));
                    pop.addView(rateBtn);
                } else {
                    overlay.animate().setDuration(300).alpha(0).setListener(new RemoveViewAnimatorListener(this, overlay));
                    // Closing maps the status back: -2 becomes 2, -1 becomes 1, and any other
                    // value stays.
                    status = status == -2 ? 2 : status == -1 ? 1 : status;
                }
            } else if (action.equals("stopLikeTimer")) {
                boolean isInside = intent.getBooleanExtra("isInside", false);
                currentPageViewed = isInside;
                if (isInside) {
                    // Back on the page: a like wait stopped on leaving starts over, and a request
                    // still owed is made.
                    if (cardView.topCardIdx != -1 && cardView.cardListener != null && cardView.cardListener.waitForLike) {
                        cardView.waitForLike();
                        cardView.flingListen.showAngularCircle();
                    }
                    if (connQueue) {
                        new Handler().post(new ConnectionCheckRunnable(this));
                    }
                } else {
                    // Leaving the page stops the like wait and hides its ring.
                    cardView.invalidateLikeTimer();
                    cardView.flingListen.removeAngularCircle();
                }
            }
        }
    }
    boolean allowAnotherRqst = true;

    /**
     * Builds the page in questionnaire or discovery mode, wires the CardView callbacks, then
     * starts the first request or the loader. It runs each time the view is made anew, so every
     * field it sets starts over then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        final Context ctx = rootView.getContext();

        // Registered before any request goes, so a quick reply cannot be missed.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(trydateCallback,
                new IntentFilter("trydateCallback"));

        all_cardsK = new ArrayList<>();
        adapter = new ArrayAdapter<>(ctx, R.layout.item, R.id.userId, all_cardsK);
        // Each new view starts from status 1; setUpQuestions raises it to 2 in questionnaire mode.
        status = 1;
        callNeededIfLeft = true;
        final AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();
        del.restartAppInitialize(ctx);
        lastBgImg = del.getRandomBgImg(lastBgImg);
        del.setBackgroundImg(null, ((RecyclingImageView) rootView.findViewById(R.id.bgImg)), lastBgImg, false);

        final SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);

        final CardView cardView = ((CardView) rootView.findViewById(R.id.cardFrame));
        cardView.dbManager = new DBManager();
        int prevAppRev = prefs.getInt("app_rev", -1);
        // A review is due when app_rev was stored and, read as Unix seconds, lies in the past: a
        // stored 100 is below the current seconds, so needs_review is true, while -1 means nothing
        // was stored and gives false.
        cardView.needs_review = prevAppRev != -1 && prevAppRev < (int) (System.currentTimeMillis() / 1000L);
        cardView.setAdapter(adapter);
        cardView.setApplicationDel(del, ctx);
        String fromSignUp = prefs.getString("fromSignUp", "");
        // Trace: "" gives false; "questions" or "Profile" gives true; any other value gives false,
        // because the inner test is true only when the value matches neither.
        questions = !(fromSignUp.equals("") || !fromSignUp.equals("questions") && !fromSignUp.equals("Profile"));
        // Runs while amountForError still holds its default 0, so here only the allowDirect part
        // of setOtherVals takes effect.
        setOtherVals(prefs);

        DisplayMetrics size = ctx.getResources().getDisplayMetrics();
        final int sHeight = size.heightPixels;
        final int sWidth = size.widthPixels;

        // Bar buttons are a fraction of the screen height, larger in the questionnaire: at 1920 px
        // that is 257 px there and 224 px in discovery, with the back button at two thirds of it,
        // 149 px.
        int btnHeight = (int) ((questions ? 0.13415 : 0.11685) * sHeight);
        int backHeight = (int) (btnHeight / 1.5);
        final LinearLayout btnsLayout = new LinearLayout(ctx);
        btnsLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnsLayout.setId(R.id.nineteen);
        // About 0.7% of the screen height, 13 px at 1920, kept clear under the buttons.
        int paddingBottom = (int) (sHeight * 0.0068);
        LinearLayout.LayoutParams btnsLayoutP = new LinearLayout.LayoutParams(sWidth, btnHeight + paddingBottom);
        btnsLayout.setPadding(0, 0, 0, paddingBottom);

        // One shared touch listener gives every image button the same press highlight.
        View.OnTouchListener touch = del.getImgBtnHighlight();
        RelativeLayout xLay = new RelativeLayout(ctx);
        xLay.setGravity(Gravity.CENTER);
        xLay.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
        final ImageButton xButton = new ImageButton(ctx);
        xButton.setBackgroundResource(R.drawable.no_quest);
        xButton.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
        xButton.setOnTouchListener(touch);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView.btnClicked(-1);
            }

        });
        xLay.addView(xButton);

        final ImageButton backBtn = new ImageButton(ctx);
        backBtn.setBackgroundResource(R.drawable.back_search);
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(backHeight, backHeight));
        backBtn.setOnTouchListener(touch);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView.rewind(0);
            }

        });

        RelativeLayout yesLay = new RelativeLayout(ctx);
        yesLay.setGravity(Gravity.CENTER);
        yesLay.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
        final ImageButton yesButton = new ImageButton(ctx);
        yesButton.setBackgroundResource(R.drawable.yes_quest);
        yesButton.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
        yesButton.setOnTouchListener(touch);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView.btnClicked(1);
            }

        });
        yesLay.addView(yesButton);

        final LinearLayout parentLay = (LinearLayout) rootView.findViewById(R.id.linearLay);

        Circle angularCircle;
        final TextView pageNum;

        if (questions) {
            displayFirstTimeScroll = 0;
            MainActivity.pageInApp = 1;

            TextView xTxt = new TextView(ctx);
            xTxt.setText("NO");
            xTxt.setGravity(Gravity.CENTER);
            // Label text is 30% of the button height, turned from pixels into dp by dividing by
            // the density.
            xTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (btnHeight * 0.3 / size.density));
            xTxt.setTextColor(0xFF808080);
            xTxt.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            xLay.addView(xTxt);

            TextView yesTxt = new TextView(ctx);
            yesTxt.setText("YES");
            yesTxt.setGravity(Gravity.CENTER);
            yesTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (btnHeight * 0.3 / size.density));
            yesTxt.setTextColor(0xFFFFFFFF);
            yesTxt.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            yesLay.addView(yesTxt);

            // With 2 the deck is filled without notifying the adapter, which was only just
            // attached; an empty question table still sends getQuestions and schedules a retry.
            setUpQuestions(2, rootView);

            pageNum = new TextView(ctx);
            // editPageNum later rewrites the first character from the number of earlier answers.
            pageNum.setText("1 of 6");
            pageNum.setTextColor(0xFFE8463C);
            pageNum.setTypeface(null, Typeface.BOLD);
            pageNum.setGravity(Gravity.CENTER_HORIZONTAL);
            pageNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            LinearLayout.LayoutParams pageNumP = new LinearLayout.LayoutParams(sWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative margin pulls the counter up over the bottom of the card area by 19% of
            // the screen height.
            pageNumP.topMargin -= (int) (sHeight * 0.19);
            pageNum.setLayoutParams(pageNumP);
            pageNum.setMaxLines(1);

            parentLay.addView(pageNum);
            angularCircle = null;
            btnsLayoutP.topMargin = (int) (sHeight * 0.015);
        } else {
            pageNum = null;
            // The first-time scroll hint is pending while the fscroll preference is true;
            // forceShowScroll removes the preference after showing the hint.
            displayFirstTimeScroll = prefs.getBoolean("fscroll", false) ? 1 : 0;
            requestedTime = (int) (System.currentTimeMillis() / 1000L);

            LinearLayout xlayImg = new LinearLayout(ctx);
            xlayImg.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            xlayImg.setGravity(Gravity.CENTER);
            ImageView xImg = new ImageView(ctx);
            xImg.setBackgroundResource(R.drawable.x_icon);
            xImg.setLayoutParams(new LinearLayout.LayoutParams((int) (btnHeight * 0.35), (int) (btnHeight * 0.35)));
            xlayImg.addView(xImg);
            xLay.addView(xlayImg);

            final float density = size.density;
            LinearLayout ylayImg = new LinearLayout(ctx);
            ylayImg.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            ylayImg.setGravity(Gravity.CENTER);
            ImageView yImg = new ImageView(ctx);
            yImg.setBackgroundResource(R.drawable.yes_icon);
            int height = (int) (btnHeight * 0.5);
            int width = (int) (height * 0.822);
            yImg.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            ylayImg.addView(yImg);
            yesLay.addView(ylayImg);

            // Ring drawn inside the yes button during the like wait, with a 3.5 dp stroke; it
            // stays gone until animateLike shows it.
            angularCircle = new Circle(ctx, btnHeight, (int) (3.5 * density), 0xFFA6A6A6);
            angularCircle.setId(R.id.twelve);
            angularCircle.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            yesLay.addView(angularCircle);
            angularCircle.setVisibility(View.GONE);
            // Every bar button starts disabled and dimmed to 0.6; draggingCard enables them once a
            // card is ready to swipe.
            backBtn.setEnabled(false);
            xButton.setEnabled(false);
            yesButton.setEnabled(false);
            backBtn.setAlpha(0.6f);
            xButton.setAlpha(0.6f);
            yesButton.setAlpha(0.6f);

            // A negative margin equal to the bar height makes the bar overlap the bottom of the
            // card frame instead of taking room below it.
            btnsLayoutP.topMargin -= (btnHeight + paddingBottom);

            // Refreshes the first stored maxSt value before any request reads it.
            fixMaxSt(prefs);
        }
        btnsLayout.setLayoutParams(btnsLayoutP);

        ImageButton skipBtnTemp = null;
        if (!questions) {
            // The image check counts down only for accounts with a negative stored status or a
            // pending profile-image request; all others get -1, which switches checkLimit off.
            if (prefs.getInt("status", 0) < 0 || prefs.getBoolean("rqst_pImg", false)) {
                setAmtForErr(prefs);
            } else {
                amountForError = -1;
            }

            RelativeLayout i_Lay = new RelativeLayout(ctx);
            i_Lay.setGravity(Gravity.BOTTOM | Gravity.START);
            // The width left after two full buttons and the back button, halved so the info icon
            // and the promo badge share the sides: 1080 - 2*224 - 149 = 483, so 241 px.
            i_Lay.setLayoutParams(new LinearLayout.LayoutParams((sWidth - btnHeight * 2 - backHeight) / 2, btnHeight));
            i_Lay.setPadding((int) (3 * size.density), 0, 0, 0);
            final ImageView i_icon = new ImageView(ctx);
            i_icon.setImageResource(R.drawable.i_icon_red);
            i_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View openInfo) {
                    // Marks a popup as open so the popup's close path can restore the earlier
                    // state.
                    if (status == 2) {
                        status = -2;
                    } else {
                        status = -1;
                    }
                    final String text =
                            "\nProfiles are displayed based on your discovery settings. Liking a profile will potentially become a match if the same user likes you back.";
                    del.displayiPop(text, null, parentLay, R.id.fourteen, 0, true, null,
                            true, R.drawable.ialert, 0, 1, null, 1, null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            i_icon.setEnabled(true);
                        }
                    }, 500);
                }
            });
            i_Lay.addView(i_icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            btnsLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            btnsLayout.addView(i_Lay);

            // Left-to-right order is no, back, yes; right-to-left mirrors it.
            if (isLTR) {
                btnsLayout.addView(xLay);
                btnsLayout.addView(backBtn);
                btnsLayout.addView(yesLay);
            } else {
                btnsLayout.addView(yesLay);
                btnsLayout.addView(backBtn);
                btnsLayout.addView(xLay);
            }
            // Adds the promo badge only when a promo is stored.
            addBadgeNote(false, size, btnsLayout, ctx, btnHeight, del);
        } else {
            amountForError = -1;
            btnsLayout.setGravity(Gravity.CENTER);
            ImageButton skipBtn = new ImageButton(ctx);
            skipBtnTemp = skipBtn;
            skipBtn.setBackgroundResource(R.drawable.skip);
            skipBtn.setLayoutParams(new LinearLayout.LayoutParams(backHeight, backHeight));
            skipBtn.setOnTouchListener(touch);
            if (isLTR) {
                btnsLayout.addView(backBtn);
                btnsLayout.addView(xLay);
                btnsLayout.addView(yesLay);
                btnsLayout.addView(skipBtnTemp);
            } else {
                btnsLayout.addView(skipBtnTemp);
                btnsLayout.addView(yesLay);
                btnsLayout.addView(xLay);
                btnsLayout.addView(backBtn);
            }
            skipBtnTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Skipping needs more keys than the cards already shown, side cards included.
                    // Otherwise a popup explains that there is nothing left.
                    if (all_cardsK.size() > cardView.cardShownAmt) {
                        if (cardView.topCardIdx == -1) {
                            Log.e("error", "try there is no top card:" + cardView.topCardIdx);
                        } else {
                            cardView.layoutChildren(cardView.cardShownAmt, cardView.mAdapter.getCount(), -1, 0, false);
                            //sets the new top view
                            cardView.setTopView(cardView.cardShownAmt - cardView.getSideCardsAmt() - 1, null);
                            cardView.btnClicked(-21);
                        }
                    } else {
                        // The button is disabled while the popup opens and enabled again 500 ms
                        // later, so quick repeated taps do not stack popups.
                        v.setEnabled(false);
                        String text = "There are no more questions to skip to, you may go back and refine your answers.";
                        if (status == 2) {
                            status = -2;
                        } else {
                            status = -1;
                        }
                        View rootView = getView();
                        if (rootView != null) {
                            del.displayiPop(text, null, (LinearLayout) rootView.findViewById(R.id.linearLay),
                                    R.id.fourteen, -del.getTopHeight(2), true, null,
                                    true, R.drawable.ralert, 0, 1, null, 0, null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    skipBtn.setEnabled(true);
                                }
                            }, 500);
                        }
                    }
                }
            });
        }

        // Tells the CardView which mode it runs in before any card is laid out.
        cardView.isQuestion(questions);
        if (questions) {
            // No stored question id yet means the questions are still owed.
            if (prefs.getInt("quest_id", 0) == 0) {
                connQueue = true;
            }
            LinearLayout layTop = null;
            int backH = 0;

            // The back arrow to the profile appears only on the first questionnaire view after the
            // flag was cleared. Its tap clears the flag again, stores "Profile" as fromSignUp and
            // restarts the activity with its own intent.
            if (!prefs.getBoolean("back4Quest", false)) {
                prefs.edit().putBoolean("back4Quest", true).apply();
                layTop = new LinearLayout(ctx);
                layTop.setOrientation(LinearLayout.HORIZONTAL);

                int margin = (int) (sHeight * 0.0193);
                backH = (int) (sHeight * 0.075);
                ImageView back = new ImageView(ctx);
                back.setImageResource(R.drawable.back_btn);
                back.setPadding(margin, (int) (sHeight * 0.02), margin, (int) (sHeight * 0.02));
                back.setId(R.id.seven);
                LinearLayout.LayoutParams backL = new LinearLayout.LayoutParams(backH, backH);
                back.setLayoutParams(backL);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        prefs.edit().remove("back4Quest").apply();
                        ctx.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                                .putString("fromSignUp", "Profile").apply();
                        ((Activity) ctx).finish();
                        startActivity(((Activity) ctx).getIntent());
                    }
                });
                layTop.addView(back);
            }
            ImageView logo = new ImageView(ctx);
            int viewH = (int) (size.heightPixels * 0.085);
            // The logo keeps a 3.2258 width-to-height ratio; its start margin centres it on the
            // screen after taking off the back arrow width when that arrow is present.
            int viewW = (int) (viewH * 3.2258);
            LinearLayout.LayoutParams logoL = new LinearLayout.LayoutParams(viewW, viewH);
            logoL.topMargin = (int) (6 * size.density);
            if (is17SDK) {
                logoL.setMarginStart(size.widthPixels / 2 - viewW / 2 - backH);
            } else {
                logoL.leftMargin = (size.widthPixels / 2 - viewW / 2 - backH);
            }
            logo.setLayoutParams(logoL);
            logo.setImageResource(R.drawable.logo);

            // backH stays 0 when no back arrow was made, so the logo goes straight to the top of
            // the page.
            if (backH == 0) {
                parentLay.addView(logo, 0);
            } else {
                layTop.addView(logo);
                parentLay.addView(layTop, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (logoL.topMargin + viewH)));
            }
        }
        parentLay.addView(btnsLayout);

        final RelativeLayout mainCircle;
        final View circleTwo;
        final View circleThree;
        final View circleFour;
        final LinearLayout loadingParent;
        if (!questions) {
            int topView = del.getTopHeight(0);
            // The loader circle is 19.24% of the screen height, 369 px at 1920; a corner radius of
            // half that makes each square shape a circle.
            int circleDim = (int) (sHeight * 0.1924);
            int frameH = sHeight - topView;

            RelativeLayout loadingAnimation = new RelativeLayout(ctx);
            LinearLayout.LayoutParams loadingP = new LinearLayout.LayoutParams(sWidth, frameH);
            loadingAnimation.setLayoutParams(loadingP);
            loadingAnimation.setGravity(Gravity.CENTER);

            GradientDrawable mainCircleCss = new GradientDrawable();
            mainCircleCss.setColor(0xFFD9D9D9);
            mainCircleCss.setCornerRadius(circleDim / 2);

            GradientDrawable circleCss2 = new GradientDrawable();
            circleCss2.setColor(0x66B5B5B5);
            circleCss2.setCornerRadius(circleDim / 2);

            GradientDrawable circleCss3 = new GradientDrawable();
            circleCss3.setColor(0x66BDBDBD);
            circleCss3.setCornerRadius(circleDim / 2);

            GradientDrawable circleCss4 = new GradientDrawable();
            circleCss4.setColor(0x66C4C4C4);
            circleCss4.setCornerRadius(circleDim / 2);

            mainCircle = new RelativeLayout(ctx);
            mainCircle.setLayoutParams(new RelativeLayout.LayoutParams(circleDim, circleDim));
            mainCircle.setGravity(Gravity.CENTER);

            int imgW = (int) (circleDim * 0.6154);
            int imgH = (int) (circleDim * 0.7754);
            ImageView logoLoader = new ImageView(ctx);
            logoLoader.setImageResource(R.drawable.loader_logo);
            logoLoader.setLayoutParams(new RelativeLayout.LayoutParams(imgW, imgH));

            mainCircle.addView(logoLoader);

            circleTwo = new View(ctx);
            circleTwo.setLayoutParams(new RelativeLayout.LayoutParams(circleDim, circleDim));

            circleThree = new View(ctx);
            circleThree.setLayoutParams(new RelativeLayout.LayoutParams(circleDim, circleDim));

            circleFour = new View(ctx);
            circleFour.setLayoutParams(new RelativeLayout.LayoutParams(circleDim, circleDim));

            // setBackground exists from API 16; older levels use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mainCircle.setBackgroundDrawable(mainCircleCss);

                circleTwo.setBackgroundDrawable(circleCss2);

                circleThree.setBackgroundDrawable(circleCss3);

                circleFour.setBackgroundDrawable(circleCss4);
            } else {
                mainCircle.setBackground(mainCircleCss);
                circleTwo.setBackground(circleCss2);
                circleThree.setBackground(circleCss3);
                circleFour.setBackground(circleCss4);
            }
            // Added from the widest ring inward, so the main circle is drawn on top.
            loadingAnimation.addView(circleFour);
            loadingAnimation.addView(circleThree);
            loadingAnimation.addView(circleTwo);
            loadingAnimation.addView(mainCircle);

            loadingParent = new LinearLayout(ctx);
            loadingParent.setId(R.id.thirteen);
            loadingParent.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams parentP = new LinearLayout.LayoutParams(sWidth, frameH);
            // The negative margin lays the loader over the card frame above it instead of below
            // it.
            parentP.topMargin -= (sHeight - topView);
            loadingParent.setLayoutParams(parentP);
            loadingParent.addView(loadingAnimation);

            int labelH = (int) (sWidth * 0.075 * 2);
            final TextView waitForNetmsg = new TextView(ctx);
            waitForNetmsg.setText("");
            waitForNetmsg.setId(R.id.eight);
            waitForNetmsg.setTextColor(0xFF878787);
            waitForNetmsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (labelH * 0.3333 / (size.density)));
            waitForNetmsg.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams waitP = new LinearLayout.LayoutParams(sWidth, labelH);
            // Places the message just under the widest ring: circle4 grows to 1.55 times
            // circleDim, so the margin leaves half of that plus 5 dp below the centre of the
            // frame.
            waitP.topMargin -= ((frameH / 2) - (circleDim * 1.55) / 2 - (5 * size.density));

            loadingParent.addView(waitForNetmsg, waitP);
            // After 3 s with no other text the message says the network is awaited; any text set
            // in the meantime is kept.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (waitForNetmsg.getText().toString().equals("")) {
                        waitForNetmsg.setText("Waiting for network");
                    }
                }
            }, 3000);

            parentLay.addView(loadingParent);

            // The rings start at 0.8, the same size they return to at the end of each loader
            // cycle.
            circleFour.setScaleX(0.8f);
            circleFour.setScaleY(0.8f);

            circleThree.setScaleX(0.8f);
            circleThree.setScaleY(0.8f);

            circleTwo.setScaleX(0.8f);
            circleTwo.setScaleY(0.8f);

            loadingParent.setVisibility(View.VISIBLE);
            // The first loader cycle starts 1.2 s later; TrydateCallback delays early cards by the
            // same 1.2 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCardAnimation(mainCircle, circleTwo, circleThree, circleFour, loadingParent);
                }
            }, 1200);
        } else {
            mainCircle = null;
            circleTwo = null;
            circleThree = null;
            circleFour = null;
            loadingParent = null;
        }

        // Null in discovery mode; draggingCard checks it before use.
        final ImageButton skipBtnRef = skipBtnTemp;
        // Callbacks the CardView uses for this fragment's keys, buttons, database writes and
        // popups.
        cardView.setFlingListener(new CardView.FlingListen() {
            @Override
            public void showAngularCircle() {
                if (!questions) {
                    animateLike(angularCircle);
                }
            }

            @Override
            public ArrayList<String> getAll_keys() {
                return all_cardsK;
            }

            @Override
            public void removeAngularCircle() {
                // angularCircle is non-null exactly when questions is false.
                if (!questions && angularCircle != null) {
                    removeCircle(angularCircle);
                }
            }

            @Override
            public boolean rqstReview() {
                try {
                    if (parentLay.findViewById(R.id.fourteen) == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (status == 2) {
                                        status = -2;
                                    } else {
                                        status = -1;
                                    }
                                    JSONArray conBtns = new JSONArray();
                                    conBtns.put("Not Now \ud83d\ude14");
                                    String sendInfo =
                                            "How would you rate TryDate?\n(tap to select)";
                                    String desc = "Your Opinion Matters!";
                                    del.displayiPop(sendInfo, null, parentLay, R.id.fourteen, 0, true,
                                            conBtns, true, R.drawable.ralert, 2, 1,
                                            desc, 0, new CustomEditTxt(ctx));
                                } catch (Exception e) {
                                }
                            }
                        }, 300);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public void stopVideo(final View newUnderChild) {
                RelativeLayout overlayRel;
                try {
                    overlayRel = (RelativeLayout) newUnderChild.findViewById(R.id.overlayRel);
                } catch (Exception e) {
                    return;
                }
                try {
                    overlayRel.setBackgroundColor(0x00000000);
                    overlayRel.findViewById(R.id.twentyOne).setVisibility(View.GONE);
                } catch (Exception e) {

                }
                try {
                    VideoView videoHolder = ((VideoView) overlayRel.findViewById(R.id.twentyTwo));
                    videoHolder.stopPlayback();
                    videoHolder.setVideoURI(null);
                    videoHolder.setOnCompletionListener(null);
                    videoHolder.setVisibility(View.GONE);
                } catch (Exception e) {

                }
                try {
                    overlayRel.findViewById(R.id.twenty3).setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
                try {
                    overlayRel.findViewById(R.id.twenty4).setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }

            @Override
            public void setCallNeeded() {
                callNeededIfLeft = false;
            }

            @Override
            public void startIntent(final Intent intent, final Bitmap profImg, final int profW,
                                    final int profH, final int leftMargin, final int minusTopMarginScroll) {
                if (profImg != null) {
                    try {
                        View rootView = TryDate.this.getView();
                        if (rootView != null) {
                            final LinearLayout overlay = new LinearLayout(ctx);
                            overlay.setOrientation(LinearLayout.VERTICAL);
                            overlay.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            LinearLayout.LayoutParams overLayP = new LinearLayout.LayoutParams(sWidth, sHeight);
                            // The overlay starts below the status area and the tab strip, so its
                            // top margin is negative by the rest of the screen height.
                            SlidingTabLayout tab = (SlidingTabLayout) ((MainActivity) rootView.getContext()).findViewById(R.id.sliding_tabs);
                            SlidingTabStrip v = (SlidingTabStrip) tab.getChildAt(0);
                            int topView = del.getTopHeight(2) + v.getHeight();
                            // Height of the coloured strip above the image: how far the card
                            // frame's top lies below the overlay's top, never below 0.
                            int minTop = Math.max(0, del.getTopHeight(0) - topView);

                            overLayP.topMargin -= (sHeight - topView);
                            View redFade = new View(ctx);
                            redFade.setLayoutParams(new LinearLayout.LayoutParams(sWidth, minTop));
                            final RecyclingImageView animatedImg = new RecyclingImageView(ctx);
                            animatedImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            animatedImg.setLayoutParams(new LinearLayout.LayoutParams(profW, profH));
                            animatedImg.setImageBitmap(profImg);

                            overlay.addView(redFade);
                            overlay.addView(animatedImg);
                            parentLay.addView(overlay, overLayP);
                            int rowHeight = (int) (sWidth * 0.248);
                            // Target square: two rows of 24.8% of the width plus a small gap; at
                            // 1080 px that is 267*2 + 5 = 539 px.
                            int profileH = rowHeight * 2 + (int) (rowHeight * 0.02064);
                            final int widthDiff = profW - profileH;
                            final int heightDiff = profH - profileH;

                            // The animated value itself is unused; only the play time, capped at
                            // 150 ms, drives the layout.
                            ValueAnimator va = ValueAnimator.ofInt(profileH, profileH);
                            int duration = 150;
                            va.setDuration(duration);
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int playtime = (int) animation.getCurrentPlayTime();
                                    playtime = Math.min(150, playtime);
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) animatedImg.getLayoutParams();
                                    // Size and margins move linearly from the card position at 0
                                    // ms to the target at 150 ms: width from profW to profileH,
                                    // start margin from leftMargin to 0, and top from minTop minus
                                    // the scroll offset down to 0.
                                    params.width = profileH + widthDiff * (150 - playtime) / 150;
                                    params.height = profileH + heightDiff * (150 - playtime) / 150;
                                    if (is17SDK) {
                                        params.setMarginStart(leftMargin - leftMargin * playtime / 150);
                                    } else {
                                        params.leftMargin = (leftMargin - leftMargin * playtime / 150);
                                    }
                                    params.topMargin = minTop -
                                            (minTop * playtime / 150) - minusTopMarginScroll * (150 - playtime) / 150;
                                    animatedImg.setLayoutParams(params);
                                    animatedImg.requestLayout();
                                }
                            });
                            va.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ((FragmentActivity) ctx).startActivityForResult(intent, 1);
                                    ((FragmentActivity) ctx).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    // The overlay stays 800 ms after the activity starts, covering
                                    // the page during the fade transition.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            parentLay.removeView(overlay);
                                        }
                                    }, 800);
                                }
                            }); // Add the listener
                            // Both layers fade in over 200 ms alongside the zoom.
                            animateMainCircleColor(overlay, 0x00ffffff, 0xFFFFFFFF, 200, false);
                            animateMainCircleColor(redFade, 0x00ffffff, 0xFFC65D5D, 200, false);
                            va.start();
                        }
                    } catch (Exception e) {
                        ((FragmentActivity) ctx).startActivityForResult(intent, 1);
                    }
                } else {
                    ((FragmentActivity) ctx).startActivityForResult(intent, 1);
                }
            }

            @Override
            public void showCardAnimation() {
                tryCardAnimation(loadingParent, mainCircle, circleTwo, circleThree, circleFour);
            }

            @Override
            public void removeCardAnimation() {
                // Stops the loader loop and hides it; when the loop is already stopped and the
                // loader hidden this does nothing.
                if (stopAnimation == 0 || loadingParent.getVisibility() == View.VISIBLE) {
                    stopAnimation = 1;
                    loadingParent.setVisibility(View.GONE);
                }
            }

            @Override
            public void addUserKeyAtPosition(int position, String userId) {
                all_cardsK.add(position, userId);
            }

            @Override
            public void removeKeyObj(String userId) {
                all_cardsK.remove(userId);
            }

            @Override
            public void updateExclude(String currentUserId, String field, int locationFromEnd) {
                // currentUserId must parse as an int; a non-numeric id throws here.
                updateExcludeUsers(Integer.parseInt(currentUserId), field, locationFromEnd);
            }

            @Override
            public void navigateToBiography() {
                prefs.edit().remove("back4Quest").apply();
                Intent intent = new Intent(ctx, Biography.class);
                intent.putExtra("fromSignUp", 1);
                startActivityForResult(intent, 1);
            }

            @Override
            public void displayAlertBio(String title, String msg, String btnTitle, boolean isProfile) {
                displayAlert(title, msg, btnTitle, isProfile);
            }

            @Override
            public boolean isAllowDirect() {
                return allowDirect;
            }

            @Override
            public boolean checkLimit(boolean isSendMsg) {
                int mystatus = prefs.getInt("status", 0);
                if (amountForError != -1) {
                    if (isSendMsg || --amountForError == 0) {
                        if (!isSendMsg) {
                            amountForError = 15;
                        }
                        if (mystatus < 0 || prefs.getBoolean("rqst_pImg", false)) {
                            if (prefs.getBoolean("rqst_pImg", false)) {
                                displayAlert("Alert", "Your profile image was not approved." +
                                        " Please upload a clear profile image representing " +
                                        "yourself only and free from effects.", "Upload Now", true);
                                return true;
                            } else {
                                // Trace of the table lookup: no images gives 12 when the bio is
                                // empty or an earlier 12 or 2 is kept under status -1, else 1;
                                // with images the same test gives 2, else 0.
                                int hidden = prefs.getInt("hidden", 0);
                                DBManager dbManager = new DBManager();
                                Cursor tbl_info = dbManager.select("select all_imgs,bio from tbl_info", null);
                                if (tbl_info.getCount() > 0) {
                                    tbl_info.moveToFirst();
                                    hidden = tbl_info.getString(0).equals("[]") ?
                                            (tbl_info.getString(1).equals("") || (mystatus == -1
                                                    && (hidden == 12 || hidden == 2)) ? 12 : 1) :
                                            (tbl_info.getString(1).equals("") ||
                                                    (mystatus == -1 && (hidden == 12 || hidden == 2))
                                                    ? 2 : 0);
                                }
                                // Only 1 and 12 show an alert and keep the countdown; 0 and 2 fall
                                // out of the switch, and the countdown is then switched off with
                                // -1.
                                switch (hidden) {
                                    case 0:
                                        break;
                                    case 1:
                                    case 12:
                                        if (tbl_info.getString(0).equals("[]")) {
                                            displayAlert("Note", "You haven't uploaded a " +
                                                    "profile image, your profile is not visible " +
                                                    "to others, matches cannot be created, and " +
                                                    "messages cannot be sent. Please upload your " +
                                                    "profile image now to avoid limitations.",
                                                    "Upload Now", true);
                                        } else {
                                            displayAlert("Note",
                                                    "Your profile image was deemed inappropriate " +
                                                            "and has been rejected. As of now, " +
                                                            "your profile is not visible to others," +
                                                            " matches cannot be created, and " +
                                                            "messages cannot be sent. Please " +
                                                            "upload your profile image to avoid " +
                                                            "limitations.", "Upload Now", true);
                                        }
                                        tbl_info.close();
                                        return true;
                                }
                                tbl_info.close();
                                amountForError = -1;
                            }
                        } else {
                            amountForError = -1;
                        }
                    }
                }
                //returning false means all is good
                return false;
            }

            @Override
            public String errorOccuredLocateUserId(int lastLike, int lastDislike, int dir) {
                try {
                    if (dir == 1) {
                        return (lastDislike != -1 && lastLike <= lastDislike) ? all_cardsK.get(1) : all_cardsK.get(0);
                    } else if (dir == -1) {
                        return (lastLike != -1 && lastDislike <= lastLike) ? all_cardsK.get(1) : all_cardsK.get(0);
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    Log.e("error", "try errorCatch second err:" + ex);
                    return null;
                }
            }

            @Override
            public void removeFirstObjectInAdapter(int dir, String userIdRemoved, String currentUserId) {
                if (all_cardsK.size() != 0) {
                    if (userIdRemoved != null) {
                        all_cardsK.remove(userIdRemoved);
                    }
                    if (!questions) {
                        String field;
                        if (dir == 1)
                            field = "nlike";
                        else if (dir == -1)
                            field = "ndislike";
                        else
                            field = "null";
                        updateExcludeUsers(Integer.parseInt(currentUserId), field, 0);
                        // With the socket up and no card left beyond the side cards, the message
                        // says nothing more is nearby.
                        if (del.isSocketConnected && all_cardsK.size() <= cardView.getSideCardsAmt()) {
                            View rootView = TryDate.this.getView();
                            if (rootView != null) {
                                try {
                                    TextView waitForNetmsg = (TextView) rootView.findViewById(R.id.eight);
                                    if (waitForNetmsg != null) {
                                        waitForNetmsg.setText("No profiles nearby,\nretry later...");
                                        waitForNetmsg.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    Log.e("error", "cardF error in tryd:" + ex);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void removeBackBtn() {
                View rootView = TryDate.this.getView();
                if (rootView != null) {
                    View back_btn = rootView.findViewById(R.id.seven);
                    if (back_btn != null) {
                        back_btn.setOnClickListener(null);
                        back_btn.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void displaySendMessage(final String cardId, boolean dontAllowDirect) {
                //first check time left
                if (dontAllowDirect) {
                    final String text = "\n\nThis user deactivated the feature for direct messaging.";
                    del.displayiPop(text, null, parentLay, R.id.fourteen, 0, true, null, true,
                            R.drawable.ralert, 0, 1, null, 0, null);
                } else {
                    DBManager dbManager = new DBManager();
                    Cursor c = dbManager.select("select direct_time from tbl_info", null);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        if (c.getInt(0) == -1) {
                            //direct not allowed
                            displayTimeLeftPop();
                            c.close();
                            return;
                        }
                    }
                    c.close();
                    // Marks a popup as open; removeMsgPop restores the state when the popup
                    // closes.
                    if (status == 2) {
                        status = -2;
                    } else {
                        status = -1;
                    }
                    final LinearLayout msgPop = new LinearLayout(ctx);
                    final CustomEditTxt txtView = new CustomEditTxt(ctx);
                    RelativeLayout sendMsgV = new RelativeLayout(ctx);
                    sendMsgV.setGravity(Gravity.CENTER_HORIZONTAL);
                    View rootView = TryDate.this.getView();
                    if (rootView == null) {
                        Log.e("error", "try view is null...");
                    } else {
                        SlidingTabLayout tab = (SlidingTabLayout) ((MainActivity) rootView.getContext()).findViewById(R.id.sliding_tabs);
                        SlidingTabStrip v = (SlidingTabStrip) tab.getChildAt(0);
                        int topView = del.getTopHeight(2) + v.getHeight();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sWidth, sHeight - topView);
                        // The dim layer covers the area below the tabs and is pulled up by a
                        // negative margin over the card frame.
                        params.topMargin -= (sHeight - topView);
                        sendMsgV.setLayoutParams(params);
                        sendMsgV.setBackgroundColor(0xB3000000);
                        // The popup is 89.4% of the screen width and 96% as tall as it is wide: at
                        // 1080 px that is 965 by 926.
                        int widthOfPop = (int) (size.widthPixels * 0.894);
                        int heightOfPop = (int) (widthOfPop * 0.96);
                        // currentY starts at 31% of the popup height. It is both the popup's
                        // screen y, kept as originalY, and the running top of the next element,
                        // since the content is pulled up to begin 31% down the popup by the -69%
                        // margin below.
                        int currentY = (int) (heightOfPop * 0.31);

                        final int originalY = currentY;
                        // A tap outside the popup first lowers it and hides the keyboard when it
                        // was raised; only a tap with the keyboard down closes the popup.
                        sendMsgV.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(final View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN:
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        if (keyboardShown) {
                                            keyboardShown = false;
                                            msgPop.animate().setDuration(200).y(originalY);
                                            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
                                        } else {
                                            removeMsgPop(msgPop, parentLay, sendMsgV);
                                        }
                                        break;
                                }
                                return true;
                            }
                        });

                        sendMsgV.setId(R.id.four);
                        msgPop.setLayoutParams(new LinearLayout.LayoutParams(widthOfPop, heightOfPop));
                        msgPop.setY(currentY);
                        msgPop.setOrientation(LinearLayout.VERTICAL);
                        msgPop.setId(R.id.five);
                        msgPop.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(final View v, MotionEvent event) {
                                return true;
                            }
                        });

                        ImageView popUp = new ImageView(ctx);
                        try {
                            popUp.setImageResource(R.drawable.send_msg_pop);
                        } catch (OutOfMemoryError e) {
                            // On OutOfMemoryError the background image is loaded scaled down
                            // instead.
                            del.setScaledImage(popUp, R.drawable.send_msg_pop);
                        }
                        popUp.setScaleType(ImageView.ScaleType.FIT_XY);
                        popUp.setLayoutParams(new LinearLayout.LayoutParams(widthOfPop, heightOfPop));
                        msgPop.addView(popUp);
                        float dpSize = del.getDpSize();
                        LinearLayout contentPop = new LinearLayout(ctx);
                        LinearLayout.LayoutParams contentP = new LinearLayout.LayoutParams(widthOfPop, LinearLayout.LayoutParams.WRAP_CONTENT);
                        contentP.topMargin -= (int) (heightOfPop * 0.69);
                        contentPop.setLayoutParams(contentP);
                        contentPop.setOrientation(LinearLayout.VERTICAL);
                        final float density = size.density;

                        double dpSizeDensity = (widthOfPop / density);

                        TextView title = new TextView(ctx);
                        title.setTextColor(0xFFFC6B60);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (0.0533 * dpSizeDensity));
                        title.setText("Bonus Message");
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.measure(View.MeasureSpec.makeMeasureSpec(widthOfPop, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int vHeight = title.getMeasuredHeight();
                        // Each measured height plus a 1.4% gap moves currentY down to the next
                        // element's top.
                        currentY += (vHeight + heightOfPop * 0.014);
                        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(widthOfPop, vHeight);
                        title.setLayoutParams(titleP);
                        contentPop.addView(title);

                        TextView popUpInfo = new TextView(ctx);
                        popUpInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (0.0508 * dpSizeDensity));
                        popUpInfo.setText("Bonus: Send a direct message without waiting for a match.");
                        popUpInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                        popUpInfo.measure(View.MeasureSpec.makeMeasureSpec(widthOfPop, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        vHeight = popUpInfo.getMeasuredHeight();
                        currentY += (vHeight + heightOfPop * 0.014);
                        LinearLayout.LayoutParams infoP = new LinearLayout.LayoutParams(widthOfPop, vHeight);
                        infoP.topMargin += (heightOfPop * 0.014);
                        popUpInfo.setLayoutParams(infoP);
                        popUpInfo.setTextColor(0xFF000000);
                        contentPop.addView(popUpInfo);

                        double btnY = heightOfPop * 0.852;
                        int height = (int) (widthOfPop * 0.23);
                        int width = (int) (widthOfPop * 0.919);
                        txtView.setOriginalY(originalY);
                        txtView.setGravity(Gravity.TOP);
                        LinearLayout.LayoutParams txtViewP = new LinearLayout.LayoutParams(width, height);
                        if (is17SDK) {
                            txtViewP.setMarginStart((widthOfPop - width) / 2);
                        } else {
                            txtViewP.leftMargin = ((widthOfPop - width) / 2);
                        }
                        // The text box is centred between the end of the text and the button row
                        // at 85.2% of the popup: at a popup height of 926 the buttons start at 789
                        // and the box is 221 px tall.
                        txtViewP.topMargin = (int) ((btnY - currentY - height) / 2.0);
                        txtView.setLayoutParams(txtViewP);
                        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                        txtView.requestFocus();
                        txtView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the box raises the popup to 2 dp from the top so the
                                // keyboard does not cover it; originalY is where the back key and
                                // outside taps put it back.
                                keyboardShown = true;
                                msgPop.animate().setDuration(200).y(density * 2);
                            }
                        });

                        GradientDrawable buttonCssUpload = new GradientDrawable();
                        buttonCssUpload.setColor(0xFFffffff);
                        buttonCssUpload.setCornerRadius(6 * density);
                        buttonCssUpload.setStroke((int) (0.5 * density), 0xFFD4D4D4);
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            txtView.setBackgroundDrawable(buttonCssUpload);
                        } else {
                            txtView.setBackground(buttonCssUpload);
                        }
                        contentPop.addView(txtView);

                        // currentY now points at the box's bottom, so the button row's margin
                        // lands it exactly at btnY.
                        currentY += ((int) ((btnY - currentY - height) / 2.0) + height);
                        vHeight = (int) (heightOfPop - btnY);

                        LinearLayout bottomLayout = new LinearLayout(ctx);
                        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams btnsP = new LinearLayout.LayoutParams(widthOfPop, vHeight);
                        btnsP.topMargin = (int) (btnY - currentY);
                        bottomLayout.setLayoutParams(btnsP);
                        contentPop.addView(bottomLayout);
                        LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(widthOfPop / 2, vHeight);
                        Button cancel = new Button(ctx);
                        cancel.setBackgroundColor(0x00000000);
                        cancel.setLayoutParams(btnsParams);
                        cancel.setText("Cancel");
                        cancel.setTextColor(0xFF000000);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeMsgPop(msgPop, parentLay, sendMsgV);
                                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
                                keyboardShown = false;
                            }
                        });
                        bottomLayout.addView(cancel);
                        Button send = new Button(ctx);
                        send.setBackgroundColor(0x00000000);
                        send.setLayoutParams(btnsParams);
                        send.setText("Send");
                        send.setTextColor(0xFFFC6B60);
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = txtView.getText().toString();
                                // Empty text sends nothing and leaves the popup open.
                                if (!text.equals("")) {
                                    DBManager dbManager = new DBManager();
                                    ContentValues cv = new ContentValues();
                                    // direct_time -1 uses up the bonus: later attempts show the
                                    // time-limit popup until the stored value changes.
                                    cv.put("direct_time", -1);
                                    dbManager.update("tbl_info", cv, "");
                                    allowDirect = false;
                                    removeMsgPop(msgPop, parentLay, sendMsgV);
                                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
                                    keyboardShown = false;
                                    String pOrder = "[]";
                                    Object aws;
                                    // Entries 2, 0 and 4 of the card's info array feed the
                                    // placeholder conversation row; a missing entry becomes an
                                    // empty string.
                                    try {
                                        aws = cardView.cardsInfo.getJSONArray(cardId).get(2);
                                    } catch (Exception e) {
                                        aws = "";
                                        e.printStackTrace();
                                    }
                                    String bio;
                                    try {
                                        bio = cardView.cardsInfo.getJSONArray(cardId).getString(0);
                                    } catch (Exception e) {
                                        bio = "";
                                        e.printStackTrace();
                                    }
                                    String imgExt;
                                    try {
                                        imgExt = cardView.cardsInfo.getJSONArray(cardId).getString(4);
                                    } catch (Exception e) {
                                        imgExt = "";
                                        e.printStackTrace();
                                    }
                                    // Each value goes through del.escape before it is placed
                                    // inside the quoted SQL text.
                                    dbManager.execQuery("insert or replace into tbl_con values('" + del.escape(cardId) + "',-1,'Loading...','" + del.escape(pOrder) + "',0,2,0,'" + del.escape(cardId) + "',0,0,1,0,0,'" + del.escape(String.valueOf(aws)) + "','" + del.escape(bio) + "',0,'',0,0,1,'" + del.escape(imgExt) + "',0,0,0,0,'')");
                                    JSONObject dataObj = new JSONObject();
                                    JSONArray infoArr = new JSONArray();
                                    infoArr.put(cardId);
                                    infoArr.put(text);
                                    try {
                                        dataObj.put("infoArr", infoArr);
                                        // After sendMsg takes the message, btnClicked(-21) moves
                                        // the card on, and a chatviewCallback broadcast with
                                        // receivedMsg tells the chat screen to refresh.
                                        new ChatViewActivity().sendMsg(false, dataObj, null, ctx, del);
                                        cardView.btnClicked(-21);
                                    } catch (Exception e) {
                                        Log.e("error", "try - insert to object :" + e);
                                        e.printStackTrace();
                                    }
                                    Intent intent = new Intent("chatviewCallback");
                                    intent.putExtra("action", "receivedMsg");
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                                }
                            }
                        });
                        bottomLayout.addView(send);
                        msgPop.addView(contentPop);
                        sendMsgV.addView(msgPop);
                        parentLay.addView(sendMsgV);

                        // Pops in from 1% to 110% in 250 ms, then settles at 100% in 100 ms.
                        msgPop.setScaleX(0.01f);
                        msgPop.setScaleY(0.01f);
                        msgPop.animate().setDuration(250)
                                .scaleX(1.1f)
                                .scaleY(1.1f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        msgPop.animate().setListener(null).setDuration(100).scaleX(1f).scaleY(1f);
                                    }
                                });
                    }
                }
            }

            @Override
            public void forceShowScroll(final View scrollTemp) {
                try {
                    if (scrollTemp == null) {
                        Log.e("debug", "scroll is null..");
                    } else {
                        final RoundedScrollVIew scroll = (RoundedScrollVIew) scrollTemp;
                        displayFirstTimeScroll = 0;
                        cardView.displayFirstTimeScroll = 0;
                        // Sets status 2 directly, whatever it was before.
                        status = 2;
                        int parentH = parentLay.getHeight();
                        final LinearLayout alertWindow = new LinearLayout(ctx);
                        alertWindow.setGravity(Gravity.CENTER_HORIZONTAL);
                        alertWindow.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parentH);
                        params.topMargin -= parentH;
                        alertWindow.setLayoutParams(params);
                        alertWindow.setBackgroundColor(0x66000000);
                        final float density = size.density;
                        TextView msgAllow = new TextView(ctx);
                        msgAllow.setText("Scroll for Details");
                        msgAllow.setTextColor(0xFFFFFFFF);
                        msgAllow.setTypeface(null, Typeface.BOLD);
                        msgAllow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (sWidth * 0.07 / density));
                        LinearLayout.LayoutParams msgAllowP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        msgAllowP.topMargin = (int) (40 * density);
                        msgAllow.setLayoutParams(msgAllowP);
                        msgAllow.setScaleX(0);
                        msgAllow.setScaleY(0);
                        alertWindow.addView(msgAllow);
                        try {
                            animateMainCircleColor(alertWindow, 0x00000000, 0x66000000, 600, false);
                            msgAllow.animate().setDuration(600)
                                    .scaleX(1.2f)
                                    .scaleY(1.2f)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            msgAllow.animate().setDuration(200).scaleX(1f).scaleY(1f);
                                        }
                                    });

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //scroll to bottom, then back to top
                                    ObjectAnimator.ofInt(scroll, "scrollY", 0, scroll.getBottom())
                                            .setDuration(3000)
                                            .start();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ObjectAnimator.ofInt(scroll, "scrollY", 0)
                                                    .setDuration(2500)
                                                    .start();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    prefs.edit().remove("fscroll").apply();
                                                    parentLay.removeView(alertWindow);
                                                }
                                            }, 2700);
                                        }
                                    }, 3300);
                                }
                            }, 1600);
                        } catch (Exception e2) {
                            Log.e("error", "trydate cannot animate scroll..");
                        }
                        parentLay.addView(alertWindow);
                    }
                } catch (Exception e) {
                    Log.e("error", "cannot animate scroll trydate");
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                requestNewCards(getView());
            }

            @Override
            public void draggingCard(boolean doneDragging, int yesBtn, boolean forceEnableBk) {
                float alpha = doneDragging ? 1f : 0.6f;
                if (yesBtn != -1) {
                    xButton.setEnabled(doneDragging);
                    xButton.animate().setDuration(150).alpha(alpha);

                    if (skipBtnRef != null) {
                        skipBtnRef.setEnabled(doneDragging);
                        skipBtnRef.animate().setDuration(150).alpha(alpha);
                    }
                    // Back stays disabled with no earlier action to rewind; forceEnableBk enables
                    // it even during a drag.
                    if (cardView.prevActions.size() != 0) {
                        if (!forceEnableBk) {
                            backBtn.animate().setDuration(150).alpha(alpha);
                            backBtn.setEnabled(doneDragging);
                        } else {
                            backBtn.animate().setDuration(150).alpha(1);
                            backBtn.setEnabled(true);
                        }

                    } else {
                        backBtn.animate().setDuration(150).alpha(0.6f);
                        backBtn.setEnabled(false);
                    }
                }
                if (yesBtn != 0) {
                    yesButton.setEnabled(doneDragging);
                    yesButton.animate().setDuration(150).alpha(alpha);
                }
            }

            @Override
            public void editPageNum() {
                if (cardView.prevActions != null) {
                    pageNum.setText(cardView.prevActions.size() + 1 + pageNum.getText().toString().substring(1));
                }
            }
        });

        // In discovery mode the first request goes now when the socket is up; otherwise the
        // socketConn receiver sends it once connected.
        if (!questions) {
            if (del.isSocketConnected) {
                requestNewCards(rootView);
            }
            LocalBroadcastManager.getInstance(ctx).registerReceiver(connected,
                    new IntentFilter("socketConn"));
        }

        // A forced update takes over the page; otherwise stored messages are shown a second later.
        if (prefs.getInt("forceUpdate", 0) == 1) {
            del.displayForcePop(ctx);
        } else {
            //checks for notifications and alerts
            String general_msg = "";
            try {
                general_msg = prefs.getString("general_msg", "");
            } catch (Exception e) {
            }
            final String defValidStat;
            // A general message wins over the validStat codes; the codes wait for the popup to
            // close, where removeiPop rebroadcasts them.
            if (general_msg.equals("")) {
                defValidStat = prefs.getString("validStat", "[]");
            } else {
                defValidStat = "[]";
            }
            final String genMsg = general_msg;
            if (!general_msg.equals("") || !defValidStat.equals("[]")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            displayVerify(new JSONArray(defValidStat), genMsg);
                        } catch (JSONException e) {
                            Log.e("error", "try (4):" + e);
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }
        try {
            // The preference is removed first, and again on failure, so the description screen
            // opens at most once per setting.
            if (prefs.getBoolean("showDesc", false)) {
                prefs.edit().remove("showDesc").apply();
                Intent intentDesc = new Intent(ctx, Description.class);
                intentDesc.putExtra("isShowDesc", 1);
                TryDate.this.startActivityForResult(intentDesc, 1);
            }
        } catch (Exception e) {
            prefs.edit().remove("showDesc").apply();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers both again when the view is made anew.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(trydateCallback);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(connected);
    }

   //promo badge shown in the buttons bar
   void addBadgeNote(boolean animate, DisplayMetrics size, LinearLayout btnsLayout, final Context ctx, int btnHeight, final AppDelegate del){
      try{
         //check if promo exist
         SharedPreferences prefs = ctx.getSharedPreferences("info", ctx.MODE_PRIVATE);
         final double density = size.density;
         // The badge exists only when the promo preference holds a non-empty object; any parse
         // error lands in the outer catch and no badge appears.
         JSONObject promoInfo = new JSONObject(prefs.getString("promo", "{}"));
         if(promoInfo.length() > 0) {
            int btnH = (int)(65 * size.density);
            RelativeLayout i_Lay = new RelativeLayout(ctx);
            i_Lay.setId(R.id.twenty);
            i_Lay.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
            LinearLayout.LayoutParams iLayP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
            // Weight 1 makes the badge fill the bar space left after the other buttons, so it sits
            // at the far end.
            iLayP.gravity = Gravity.RIGHT; iLayP.weight = 1;
            i_Lay.setLayoutParams(iLayP);
            i_Lay.setPadding(0, 0, (int)(3f * size.density), 0);
            //a linear layout inside the relative layout holds the icon
            LinearLayout promoLay = new LinearLayout(ctx);
            promoLay.setGravity(Gravity.CENTER_HORIZONTAL);
            i_Lay.addView(promoLay, new RelativeLayout.LayoutParams(btnH, btnHeight));
            int btnDim = (int)(37 * size.density);
            int iconPad = (int)(5 * size.density);
            final ImageView i_icon = new ImageView(ctx);
            i_icon.setBackgroundResource(R.drawable.promo_icon);
            i_icon.setId(R.id.seventeen);
            i_icon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  stopAnimationPromo = true;
                  displayBAlerts(ctx, del, true);
               }
            });
            i_icon.setPadding(iconPad, iconPad, iconPad, iconPad);
            // Moves the 37 dp icon down so it sits on the bottom of the bar.
            i_icon.setY(btnHeight - btnDim);
            promoLay.addView(i_icon, new LinearLayout.LayoutParams(btnDim, btnDim));
            btnsLayout.addView(i_Lay);
            i_Lay.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  displayBAlerts(ctx, del, true);
               }
            });
            //if the promo has not been read then animate
            if(promoInfo.getInt("unread") == 1){
               //update to 0
               promoInfo.put("unread", 0);
               prefs.edit().putString("promo", promoInfo.toString()).apply();
               //animate, and delay
               new Handler().postDelayed(new Runnable() {
                  public void run() {
                     animateBAlert(density);
                  }
               }, 3500);
            }
            // Fades the badge in over 200 ms after an 800 ms delay.
            i_Lay.setAlpha(0);
            i_Lay.animate().setDuration(200).setStartDelay(800).alpha(1);
         }
      }catch(Exception E){}
   }

   //height of the on-screen navigation bar, if any
   @SuppressLint("NewApi")
   private int getSoftButtonsBarHeight() {
      // Real minus usable height: 2040 real against 1920 usable gives 120 px; 0 when they match,
      // below API 17, or on error.
      int buttonsHeight = 0;
      try{
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // getRealMetrics is only available with API 17 and +
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
               buttonsHeight = realHeight - usableHeight;
         }
      }catch (Exception E){}
      return buttonsHeight;
   }

   /**
    * Opens url in a full-screen dialog with a transparent, undimmed window; does nothing when the
    * fragment has no view.
    */
   void openWebView(final Context ctx, String url){
      View rootView = getView();
      if(rootView != null) {
         final WebView webview = new WebView(ctx);
         webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
               try {
                  //load
                  ((Activity) ctx).setProgress(progress * 1000);
               } catch (Exception E) { }
            }
         });
         webview.setWebViewClient(new WebViewClient() {
            //old version
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
               Log.e("debug", "web error loading:" + description);
            }
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
               // Redirect to deprecated method, so you can use it in all SDK versions
               onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
         });

         //show closeable dialog
         Dialog overlayInfo = new Dialog(ctx);
         overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
         Window window = overlayInfo.getWindow();
         if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         }
         DisplayMetrics size = ctx.getResources().getDisplayMetrics();
         overlayInfo.setContentView(webview, new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
         overlayInfo.show();
         overlayInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface mdialog, int keyCode, KeyEvent event) {
               boolean gone = false;
               // The back key closes the dialog on its down event and lets a paused photo
               // countdown resume.
               if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
                  mdialog.cancel();
                  if (pauseTimerPhoto) pauseTimerPhoto = false;
                  gone = true;
               }
               return gone;
            }
         });

         webview.loadUrl(url);
      }
   }

   /**
    * Makes sure every file in the promo order is in the app files directory, downloading missing
    * ones from the S3 bucket, then either plays the promo when clickAction is true or adds the
    * badge again.
    */
   void displayBAlerts(final Context ctx, final AppDelegate del, final boolean clickAction){
      try{
         SharedPreferences prefs = ctx.getSharedPreferences("info", ctx.MODE_PRIVATE);
         JSONObject promoInfo = new JSONObject(prefs.getString("promo", "{}"));
         if(promoInfo.length() > 0){
            JSONArray order = new JSONArray(promoInfo.getString("order"));
            int promoSize = order.length();
            //number of promo files still to be available before showing
            final int[] amtLeft = new int[]{promoSize};
            for(int i = 0; i < promoSize; i++) {
               final String firstDisplay = order.getString(i);
               final String extention = promoInfo.getJSONObject(firstDisplay).getString("extention");
               // Files are stored under their extention value; the download key is path followed
               // by that value.
               File fileToSave = new File(ctx.getFilesDir(), extention);
               if (!fileToSave.exists()) {
                  TransferUtility transferUtility = new TransferUtility(del.amazon, ctx);
                  TransferObserver transferObserver = transferUtility.download("trydate", promoInfo.getJSONObject(firstDisplay).getString("path") + extention, fileToSave);
                  transferObserver.setTransferListener(new TransferListener() {
                     @Override
                     public void onStateChanged(int id, TransferState state) {
                        // once every file is downloaded, show the promotion or the badge
                        if (state == TransferState.COMPLETED) {
                           amtLeft[0]--;
                           if(amtLeft[0] <= 0){
                              if(clickAction)playPromotion(ctx);
                              else{
                                 try {
                                    View rootView = getView();
                                    if (rootView != null) {
                                       LinearLayout btnsLayout = (LinearLayout) rootView.findViewById(R.id.nineteen);
                                       DisplayMetrics size = ctx.getResources().getDisplayMetrics();
                                       // 12.585% of the screen height is passed as the bar height
                                       // for the re-added badge.
                                       addBadgeNote(false, size, btnsLayout, ctx, (int)(size.heightPixels * 0.12585), del);
                                    }
                                 }catch (Exception E){}
                              }

                           }
                        }
                     }

                     @Override
                     public void onProgressChanged(int id, long current, long total) {}

                     @Override
                     public void onError(int id, Exception ex) {
                        Log.e("error", "appdel failed to download image :" + ex);
                     }
                  });
               } else {
                  //already downloaded
                  amtLeft[0]--;
                  if(amtLeft[0] <= 0){
                     if(clickAction)playPromotion(ctx);
                     else{
                        try {
                           View rootView = getView();
                           if (rootView != null) {
                              LinearLayout btnsLayout = (LinearLayout) rootView.findViewById(R.id.nineteen);
                              DisplayMetrics size = ctx.getResources().getDisplayMetrics();
                              addBadgeNote(false, size, btnsLayout, ctx, (int)(size.heightPixels * 0.12585), del);
                           }
                        }catch (Exception E){}
                     }
                  }
               }
            }
         }
      }catch (Exception E){}

   }

	/**
	 * Shows entry promotionIdx of the stored order in a full-screen dialog: a video with a
	 * controller or a photo with a countdown, plus an optional link hotspot and follow icons.
	 * Closing by button or back key sets both time values and videoChangeId to -1 so the timers
	 * stop.
	 */
	void playPromotion(final Context ctx)
	{
		try
		{
			final SharedPreferences pref = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
			JSONObject currentPromos = new JSONObject(pref.getString("promo","{}"));
			if (currentPromos.length() > 0)
			{
				final JSONArray theOrder = currentPromos.getJSONArray("order");
				final String currOrderString = theOrder.getString(promotionIdx);
				final JSONObject currentObjectInfo = currentPromos.getJSONObject(currOrderString);
				
				String extention = currentObjectInfo.getString("extention");
				final File fileToSave = new File(ctx.getFilesDir(),extention);
				
				RelativeLayout videoLay = new RelativeLayout(ctx);
				videoLay.setGravity(Gravity.CENTER);
				videoLay.setOnTouchListener(new OnTouchListener() {
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				float density;
				
				final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				density = metrics.density;
				int width = metrics.widthPixels;
				int height = (int)(metrics.heightPixels - ((float)getSoftButtonsBarHeight()/density));

				videoLay.setBackgroundColor(0xFF000000);
				
				final Dialog overlayInfo = new Dialog(ctx);
				
				// The top bar is 50 dp tall; photos are kept below it.
				final int topButtonHeight = (int)(50*density);

				final RelativeLayout topBar = new RelativeLayout(ctx);

				
				Button doneButton = new Button(ctx);
				doneButton.setText("Close");
				doneButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				doneButton.setBackgroundColor(0);
				doneButton.setTextColor(0xCCFFFFFF);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						overlayInfo.cancel();
						videoChangeId = -1;
						photoPromoTimeLeft = -1;
						videoPromoTimeLeft = -1;
					}
				});
				
				doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((topButtonHeight*0.35)/density));
				
				// The Close button's measured width, times 1.4, sets the width of its slot in the
				// top bar.
				doneButton.measure(MeasureSpec.UNSPECIFIED,  MeasureSpec.UNSPECIFIED);
				RelativeLayout.LayoutParams topLay = new RelativeLayout.LayoutParams(
						(int)(doneButton.getMeasuredWidth() * 1.4), topButtonHeight);
				topLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				
				final VideoView videoHolder;
				if (currOrderString.equals("video"))
				{
					videoHolder = new VideoView(ctx);
				}
				else
				{
					videoHolder = null;
				}
				final View linkClick = new View(ctx);
				int wholeHeight = 0;
				int wholeWidth = 0;
				int wholeLeft = 0;
				int wholeTop = 0;
				
				// fx and fy are fractions of the screen that give the hotspot's start; tx and ty,
				// fractions of the shown media, give its far corner, so the hotspot covers part of
				// the image or video.
				double startX = currentObjectInfo.getDouble("fx") * width;
				double startY = currentObjectInfo.getDouble("fy") * height;
				final String clickableLink = currentObjectInfo.getString("link");
				
				linkClick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening the link pauses the video or freezes the photo countdown; if the
						// web view cannot open, neither is paused.
						try {
							openWebView(ctx,clickableLink);
						} catch (Exception e1) {
							return;
						}
						try
						{
							if (videoHolder != null)
							{
								videoHolder.pause();
							}
							else
							{
								pauseTimerPhoto = true;
							}
						}
						catch (Exception e)
						{}
					}

				});
				
				RelativeLayout.LayoutParams linkClickP = null;

				
				LinearLayout followLikeView = null;
				String sec = null;
				int iconImgHeight = (int)(45 * density);
				int followIconMargin = (int)(5*density);
				if (currentObjectInfo.has("follow"))
				{
					try
					{
					followLikeView = new LinearLayout(ctx);
					followLikeView.setOrientation(LinearLayout.VERTICAL);
					final JSONObject followObj = currentObjectInfo.getJSONObject("follow");
					sec = followObj.getString("sec");
					// A sec other than "0" keeps the icons invisible until that many seconds have
					// passed.
					if (!sec.equals("0"))
					{
						followLikeView.setAlpha(0f);
					}
					LinearLayout.LayoutParams imgIconP;
					final JSONArray followTypes = followObj.getJSONArray("type");
					int amountOfTypes = followTypes.length();
					double imgYAddition = 0;
					// Icons are made from the last type to the first; the first one made gets no
					// top margin and every later one 5 dp.
					while (--amountOfTypes > -1)
					{
						try
						{
						final String shareType = followTypes.getString(amountOfTypes);
						final RecyclingImageView imgIcon = new RecyclingImageView(ctx);
						// Types other than fb, tw and ig get no image but are still clickable.
						switch (shareType) {
						case "fb":
							imgIcon.setImageResource(R.drawable.fb);
							break;
						case "tw":
							imgIcon.setImageResource(R.drawable.tw);
							break;
						case "ig":
							imgIcon.setImageResource(R.drawable.ig);
							break;
						default:
							break;
						}
						imgIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendFollowLikeLink(followObj,shareType,videoHolder,ctx);
							}
						});
						imgIconP = new LinearLayout.LayoutParams(iconImgHeight,iconImgHeight);
						imgIconP.topMargin = (int) (imgIconP.topMargin + imgYAddition);
						int padding = (int)(5*density);
						imgIcon.setPadding(padding, padding, padding, padding);
						if (imgYAddition == 0)
						{
							imgYAddition = followIconMargin;
						}
						followLikeView.addView(imgIcon,imgIconP);

						}
						catch (Exception e)
						{}
					}
					}
					catch (Exception e)
					{followLikeView = null;}
				}
				
				// Media height available under the top bar; wh_ratio compares the shape of that
				// area with the media's shape.
				int imgMaxHeight = height - topButtonHeight;

				double wh_ratio = width / (double)imgMaxHeight;
				boolean isFail = false;
				if (currOrderString.equals("video"))
				{
					topBar.setBackgroundColor(0xB3000000);
					final JSONArray dim = currentObjectInfo.getJSONArray("dim");
					
					// Fit test: an area narrower than the video fills the width and centres
					// vertically, otherwise it fills the height and centres horizontally. With
					// width 1080, height 1800 and a 16 by 9 video, the video is 1080 by 607 with a
					// top of (1800 - 607) / 2 = 596.
					if (wh_ratio <= (dim.getDouble(0) / dim.getDouble(1)))
					{
						wholeWidth = width;
						wholeHeight = (int)((wholeWidth * dim.getDouble(1)) / dim.getDouble(0));
						wholeTop = (height - wholeHeight) / 2;
					}
					else
					{
						wholeHeight = height;
						wholeWidth = (int)((wholeHeight * dim.getDouble(0)) / dim.getDouble(1));
						wholeLeft = (width - wholeWidth) / 2;
					}
					
					linkClickP =
							new RelativeLayout.LayoutParams((int)((currentObjectInfo.getDouble("tx") * wholeWidth) - startX), (int)((currentObjectInfo.getDouble("ty") * wholeHeight) - startY));
					linkClickP.setMargins((int)(wholeLeft + startX), (int)(wholeTop + startY), 0, 0);
					
					videoHolder.setVideoURI(Uri.parse(fileToSave.getAbsolutePath()));
					RelativeLayout.LayoutParams videoHoldP =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					videoHoldP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					videoLay.addView(videoHolder,videoHoldP);

						final MediaController mc = new MediaController(ctx);
						mc.setAnchorView(videoHolder);
						videoHolder.setMediaController(mc);
							
						((ViewGroup)mc.getParent()).removeView(mc);
						LinearLayout layMc = new LinearLayout(ctx);
						layMc.setLayoutParams(new LinearLayout.LayoutParams(width, height));
						layMc.setGravity(Gravity.BOTTOM);
						layMc.addView(mc,new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
						mc.setVisibility(View.GONE);
						topBar.setVisibility(View.GONE);
						videoLay.addView(layMc);
						
						layMc.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								videoChangeId++;
								try
								{
									// A synthetic up event goes to the controller before its
									// visibility is toggled.
									mc.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 0,0,0));
								}
								catch (Exception e){}
								if (mc.getVisibility() == View.VISIBLE)
								{
									mc.setVisibility(View.GONE);
									topBar.setVisibility(View.GONE);
								}
								else
								{
									mc.setVisibility(View.VISIBLE);
									topBar.setVisibility(View.VISIBLE);
									hideShowMc(v);
								}
							}

							// Hides the controls once playback has run on for about two seconds without a new tap
							void hideShowMc(final View v)
							{
								if (videoChangeId != -1)
								{
									// Each check takes a new id, so a newer tap or check makes
									// this one stale. The controls hide only if playback moved on
									// by 2000 to 2200 ms during the 2 s wait, for example from
									// 5000 to 7100 ms; a pause or seek reschedules the check.
									final int currId = ++videoChangeId;
									final int currTime = videoHolder.getCurrentPosition();
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											if (currId == videoChangeId)
											{
												int delay = videoHolder.getCurrentPosition() - (currTime + 2000);
												if (delay > 0 && delay < 200)
												{
													mc.setVisibility(View.GONE);
													topBar.setVisibility(View.GONE);
												}
												else
												{
													hideShowMc(v);
												}
											}
										}
									}, 2000);
								}
							}
						});
						
						videoHolder.requestFocus();
						videoHolder.start();	

					videoHolder.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer vmp) {
							try
							{
								// The finished video resets promotionIdx to 0 before endPromoPhoto
								// decides whether a photo follows.
								overlayInfo.cancel();
								videoChangeId = -1;
								promotionIdx = 0;
								endPromoPhoto(overlayInfo, ctx, true);
							}
							catch (Exception e)
							{}
						}
					});
					videoPromoTimeLeft = 0;
					if (promoPhotoTimer != null)
					{
						promoPhotoTimer.cancel();
						promoPhotoTimer = null;
					}
					promoPhotoTimer = new Timer();
					final String finalSecFollow = sec;
					final LinearLayout finalFollowV = followLikeView;
					// Every second, shows the follow icons once playback passes sec seconds and
					// hides them again if playback is moved back before that point.
					promoPhotoTimer.scheduleAtFixedRate(new TimerTask() {
		                @Override
		                public void run() {
		                    try {
		                        ((Activity)ctx).runOnUiThread(new Runnable() 
		                        {
		                            @Override
		                            public void run() {
		                            	try
		                            	{
		                            	if (videoPromoTimeLeft == -1)
		                            	{
		                            		if (promoPhotoTimer != null)
		                            		{
		                            			promoPhotoTimer.cancel();
		                            			promoPhotoTimer = null;
		                            		}
		                            	}
		                            	else
		                            	{
		                            		if (finalSecFollow != null && finalFollowV != null)
		                            		{
		                            			if (videoHolder.getCurrentPosition() > (Integer.parseInt(finalSecFollow) * 1000))
		                            			{
		                            				finalFollowV.animate().setDuration(200).alpha(1f);
		                            			}
		                            			else
		                            			{
		                            				if (finalFollowV.getAlpha() == 1f)
		                            				{
		                            					finalFollowV.animate().setDuration(200).alpha(0f);
		                            				}
		                            			}
		                            		}
		                            	}
		                            	}
		                            	catch (Exception e)
		                            	{}
		                            }
		                        });
		                    }
		                    catch (Exception e)
		                    {
		                    }
		                }
		            }, 1000,1000);
				}
				else if (currOrderString.equals("photo"))
				{
					topBar.setBackgroundColor(0xB39A9A9A);
					RecyclingImageView imageView = new RecyclingImageView(ctx);
					// On out-of-memory the image is decoded once more with a doubled sample size
					int maxTries = 1;
					// Trace: the first pass runs with maxTries 1; after an OutOfMemoryError the
					// loop test sees 1, lowers it to 0 and decodes again with the doubled sample;
					// the next test sees 0 and stops.
					do
					{
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inDither = true;
							options.inJustDecodeBounds = true;
							String fileAbsString = fileToSave.getAbsolutePath();
							BitmapFactory.decodeFile(fileAbsString, options);
							AppDelegate del = (AppDelegate)((Activity)ctx).getApplication();
							// A bounds-only decode gives the size for the sample factor; the
							// second pass doubles the factor, capped at 8.
							options.inSampleSize = del.calculateInSampleSize(options, height);
							if (maxTries == 0)
								options.inSampleSize =
									Math.min(8, options.inSampleSize * 2);
							options.inJustDecodeBounds = false;
							Bitmap img = BitmapFactory.decodeFile(fileAbsString,options);
							wholeLeft = 0;
							wholeTop = 0;
							// The same fit as the video, but inside the area under the top bar and
							// never starting above it.
							if (wh_ratio <= (img.getWidth() / (double)img.getHeight()))
							{
								int theImgW = width;
								int theImgH = (int)((double)(img.getHeight() * theImgW) / img.getWidth());
								wholeHeight = theImgH;
								wholeWidth = theImgW;
								wholeTop = Math.max((imgMaxHeight - theImgH) / 2, topButtonHeight); 
							}
							else
							{
								int theImgH = imgMaxHeight;
								int theImgW = (int)((double)(img.getWidth() * theImgH) / img.getHeight());
								wholeWidth = theImgW;
								wholeHeight = theImgH;
								wholeLeft = (width - theImgW) / 2;
								wholeTop = topButtonHeight;
							}
							
							linkClickP =
									new RelativeLayout.LayoutParams((int)((currentObjectInfo.getDouble("tx") * wholeWidth) - startX), (int)((currentObjectInfo.getDouble("ty") * wholeHeight) - startY));
							linkClickP.setMargins((int)(wholeLeft + startX), (int)(wholeTop + startY), 0, 0);

							img = del.bmsize(img, wholeWidth, wholeHeight);
							imageView.setImageBitmap(img);
							LinearLayout.LayoutParams imgLay = new LinearLayout.LayoutParams(wholeWidth, wholeHeight);
							imgLay.topMargin = Math.max((imgMaxHeight - wholeHeight) / 2, topButtonHeight);
							imgLay.leftMargin = wholeLeft;
							imageView.setLayoutParams(imgLay);
							LinearLayout imageLayout = new LinearLayout(ctx);
							imageLayout.addView(imageView);
							videoLay.addView(imageLayout,new LinearLayout.LayoutParams(width, height));

							// sec is the display time; the countdown shows it padded with spaces
							// inside a white circle at least as wide as it is tall.
							photoPromoTimeLeft = currentObjectInfo.getInt("sec");
							LinearLayout timerLay = new LinearLayout(ctx);
							final TextView timerLeft = new TextView(ctx);
							timerLeft.setGravity(Gravity.CENTER);
							timerLeft.setTextColor(0xFF000000);
							GradientDrawable buttonCssUpload = new GradientDrawable();
							timerLeft.setText("  " + photoPromoTimeLeft + "  ");
							timerLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((topButtonHeight*0.35)/density));
							timerLeft.measure(MeasureSpec.UNSPECIFIED,  MeasureSpec.UNSPECIFIED);
							int shapeWidth = Math.max((int)(timerLeft.getMeasuredWidth()*1.1), (int)(timerLeft.getMeasuredHeight()*1.1));
							buttonCssUpload.setColor(0xFFFFFFFF);
							buttonCssUpload.setCornerRadius(shapeWidth/2);
							timerLeft.setBackground(buttonCssUpload);
							int timerMargin = (int)(10*density);
							LinearLayout.LayoutParams timerTxtP = new LinearLayout.LayoutParams(shapeWidth, shapeWidth);
							if (is17SDK)
								timerTxtP.setMarginEnd(timerMargin);
							else
								timerTxtP.rightMargin = timerMargin;
							timerLay.addView(timerLeft,timerTxtP);
							if (promoPhotoTimer != null)
							{
								promoPhotoTimer.cancel();
								promoPhotoTimer = null;
							}
							promoPhotoTimer = new Timer();
							final String finalSecFollow = sec;
							final LinearLayout finalFollowV = followLikeView;
							int temp_sec = 0;
							try
							{
								// The icons appear when the remaining seconds equal sec minus the
								// follow delay: sec 10 with follow "3" shows them with 7 seconds
								// left. A delay that does not parse shows them after 1 s.
								temp_sec = photoPromoTimeLeft - Integer.parseInt(finalSecFollow);
							}
							catch (Exception e)
							{
								temp_sec = photoPromoTimeLeft - 1;
							}
							final int finalSecFollowInt = temp_sec;
							promoPhotoTimer.scheduleAtFixedRate(new TimerTask() {
				                @Override
				                public void run() {
				                    try {
				                        ((Activity)ctx).runOnUiThread(new Runnable() 
				                        {
				                            @Override
				                            public void run() {
				                            	try
				                            	{
				                                // While paused the tick does nothing; a value of -1
				                                // skips the countdown, so the promo ends without
				                                // moving on.
				                                if (!pauseTimerPhoto)
				                            	{
				                                if (photoPromoTimeLeft != -1)
				                            	{
				                            		photoPromoTimeLeft--;
				                            		if (photoPromoTimeLeft > 0)
				                            		{
				                            			timerLeft.setText("  " + photoPromoTimeLeft + "  ");
				                            			try
				                            			{
				                            			if (finalFollowV != null)
				                            			{
				                            				if (finalSecFollowInt == photoPromoTimeLeft)
				                            				{
				                            					finalFollowV.animate().setDuration(200).alpha(1f);
				                            				}
				                            			}
				                            			}
				                            			catch (Exception e)
				                            			{}
				                            			return;
				                            		}
															}
				                            	// Running out resets promotionIdx to 0;
				                            	// endPromoPhoto may then set it to 1 for the next
				                            	// entry.
				                            	if (photoPromoTimeLeft != -1)
				                            	{
				                            		promotionIdx = 0;
				                            	}
				                            	endPromoPhoto(overlayInfo, ctx, false);
				                            	}
				                              }
				                            	catch (Exception e)
				                            	{}
				                            }
				                        });
				                    }
				                    catch (Exception e)
				                    {
				                    }
				                }
				            }, 1000,1000);
									
							RelativeLayout.LayoutParams timerP =
									new RelativeLayout.LayoutParams(shapeWidth+timerMargin, shapeWidth);
							timerP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							timerP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							topBar.addView(timerLay,timerP);
						} catch (OutOfMemoryError e) {
							isFail = true;
						}
						catch (Exception e) {
						}
					} while (maxTries-- > 0 && isFail);
				}
				
				topBar.addView(doneButton,topLay);
				videoLay.addView(topBar,new LinearLayout.LayoutParams(width, topButtonHeight));
				if (linkClickP != null)
				{
					videoLay.addView(linkClick,linkClickP);
				}
				
				if (followLikeView != null)
				{
				JSONObject followObj;
				try {
					followObj = currentObjectInfo.getJSONObject("follow");
					int xFollow;
					// side "-1" puts the icons 5 dp inside the media's left edge, anything else 5
					// dp inside its right edge, and the column is centred on the media's height.
					// Three icons at density 2 take 3*(90 + 10) - 10 = 290 px.
					if (followObj.getString("side").equals("-1"))
					{
						xFollow = (int)(5*density);
					}
					else
					{
						xFollow = wholeWidth - iconImgHeight - (int)(5*density);
					}
					int amountOfIcons = followObj.getJSONArray("type").length();
					RelativeLayout.LayoutParams followLikeViewP =
						new RelativeLayout.LayoutParams(iconImgHeight, (amountOfIcons * (iconImgHeight+followIconMargin)) - followIconMargin);
					followLikeViewP.setMargins(xFollow + wholeLeft, wholeTop + (wholeHeight/2) - ((amountOfIcons * (iconImgHeight+followIconMargin)) - followIconMargin)/2, 0, 0);
					followLikeView.setLayoutParams(followLikeViewP);

				} catch (Exception e) {
					followLikeView = null;
				}
				
				try
				{
					videoLay.addView(followLikeView);
				}
				catch (Exception e)
				{
					return;
				}
				}
				
			    // The title feature has to be requested before setContentView.
			    overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    Window overlayWindow = overlayInfo.getWindow();
			    if (overlayWindow != null) {
		            overlayWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		            overlayWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			    }
			    overlayInfo.setContentView(videoLay,new LinearLayout.LayoutParams(width, height));
			    overlayInfo.show();
				overlayInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface mdialog, int keyCode,
							KeyEvent event) {
						// The back key closes the dialog on its down event and marks both promos
						// -1 so their timers stop.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP)
					    {
							mdialog.cancel();
							videoChangeId = -1;
							photoPromoTimeLeft = -1;
							videoPromoTimeLeft = -1;
					        return true;
					    }
						return false; 
					}
				});
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

    /**
     * Ends the shown promo unless a link has paused it, cancelling the timer either way, records
     * its kind in view_promo, and starts the second entry when that entry is the other kind.
     */
    void endPromoPhoto(Dialog overlayInfo, final Context ctx, boolean wasVideo){
        try{
            if(!pauseTimerPhoto){
                // A photo closed by the user (-1) only has its timer stopped; nothing is recorded
                // and nothing else starts.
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

                            // Only a switch from the first kind to the other continues: with the
                            // order video, photo the video's end plays the photo, and the photo's
                            // end stops, because the second entry is not a video.
                            boolean promoEnd = (wasVideo ? orderA.getString(1).equals("photo") : orderA.getString(1).equals("video"));

                            try{

                                String viewed_promoStr = prefs.getString("view_promo", null);
                                if(viewed_promoStr != null){
                                    JSONArray temp_viewed_promo = new JSONArray(viewed_promoStr);

                                    AppDelegate del = ((AppDelegate) ((Activity) ctx).getApplication());

                                    // view_promo holds "1" for a video and "0" for a photo, each
                                    // added only once.
                                    String s = (wasVideo ? "1" : "0");
                                    if(del.indexOfObj(temp_viewed_promo, s)==-1){
                                        temp_viewed_promo.put(s);
                                        prefs.edit().putString("view_promo", temp_viewed_promo.toString()).apply();
                                    }
                                }else{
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

    /**
     * links[keyName] holds an app URI at 0 and a web URL at 1; if no activity takes the first, the
     * second opens in the web view. Either way the promo is paused.
     */
    void sendFollowLikeLink(JSONObject followObj, String keyName, VideoView videoHolder, final Context ctx){
        try{
            JSONArray fbLinkArray = followObj.getJSONObject("links").getJSONArray(keyName);
            try {
                  /* Open app directly & exception handling if not installed */
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(fbLinkArray.getString(0))), 1);
            } catch(Exception e) {
                     /* Opening app failed, so open the web link instead */
                openWebView(ctx, fbLinkArray.getString(1));
            }
            if(videoHolder!=null){
                videoHolder.pause();
            } else{
                pauseTimerPhoto = true;
            }
        }catch(Exception e){}
    }

    void animateBAlert(final double density){
        try{
            // Starts the three-bounce sequence with a 45 dp lift on the badge icon, which must
            // already be in the view.
            ImageView i_icon = ((ImageView) getView().findViewById(R.id.seventeen));
            timerAnimateBAlert(i_icon, 45*density, density, 170, 3);
        }catch(Exception e){}
    }

    /**
     * One bounce in four steps: up by deltaY less 5 dp, 3 dp higher, 2 dp higher, then back,
     * taking duration, 0.58, 1.18 and 0.82 of it.
     */
    void timerAnimateBAlert(final ImageView i_icon, final double deltaY, final double density, final int duration, final int maxTimes){
        try{
            // Only the first of the three levels checks isAnimatingPromo, so a single loop runs at
            // a time.
            if(maxTimes!=3||!isAnimatingPromo){
                isAnimatingPromo = true;
                float originalY = i_icon.getY();
                int newMv = (int) deltaY;
                i_icon.animate().setDuration(duration).y(originalY-(newMv)+(int)(5*density)).setListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try{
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
                                                                if(!stopAnimationPromo){

                                                                    if((maxTimes-1)>0) {
                                                                        // Later bounces shrink: at density 2 the lifts are
                                                                        // 90, 58.5 and 17.55 px and the durations 170, 85
                                                                        // and 34 ms.
                                                                        timerAnimateBAlert(i_icon, deltaY*((maxTimes==3 ? 0.65 : 0.3)), density, (int) (duration*(maxTimes==3 ? 0.5 : 0.4)), (maxTimes-1));
                                                                    } else{
                                                                        // After the third bounce, while the page is in view,
                                                                        // the loop restarts 1.5 s later; leaving the page
                                                                        // ends it.
                                                                        if(currentPageViewed){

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

    /**
     * 15 starts the image check for a pending image request or an account with no gallery images;
     * -1 switches it off in every other case, also when the lookup fails.
     */
    void setAmtForErr(SharedPreferences prefs){

        try {
            if (prefs.getBoolean("rqst_pImg", false)) {
                amountForError = 15;
                return;
            }
        }catch(Exception e){}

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
     * Turns validStat codes, or a general message, into one popup and removes what it showed from
     * the stored values.
     */
    void displayVerify(JSONArray types, String general_msg){
        int imgN = 0, typeActN = 0;
        String msgItms = null, msg = null, page = null, otherExp = "";

        String imgPage = null, bioPage = null;
        String rejections = "", warnings = "";

        JSONArray newdefValid, rejectArr = null, warnArr = null;



        if(general_msg.equals("")){
            rejectArr = new JSONArray();
            warnArr = new JSONArray();

            int sizeI = types.length();

            for (int i = 0; i < sizeI; i++) {
                /* Codes above -10 are rejections; lower codes are warnings, kept only while no rejection was found */
                try {
                    int demoId = types.getInt(i);
                    int selected = 0;//1 rejection, 2 warning
                    // Trace of [-1, -20]: -1 is above -10, so it is a rejection about gallery
                    // images and names the gallery page. -20 comes after a rejection, so it is
                    // skipped here and stays stored for the next alert.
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
                            // -1 and -2 fall through into -10 and -20 after naming the page the
                            // message refers to.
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
                // substring(1) drops the leading newline of the first item.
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
                msg = ".\n\nPlease make sure to be more careful about the information you provide, otherwise your account may be suspended.";
            }

        }else{
            typeActN = 1;
            msgItms = general_msg;

        }

        if(msgItms!=null){
            View rootView = getView();
            if(rootView!=null){
                Context ctx = rootView.getContext();

                LinearLayout parentLay = (LinearLayout) rootView.findViewById(R.id.linearLay);
                // Nothing is shown, and nothing removed, while another popup with that id is open.
                if(parentLay!=null&&parentLay.findViewById(R.id.fourteen)==null){
                    AppDelegate del = ((AppDelegate) ((Activity) ctx).getApplication());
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
                                // Only codes of the kind shown are removed: the rejections when
                                // any exist, else the warnings.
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
                        // The general message is removed only if the stored one is still the same
                        // text.
                        if(general_msg.equals(prefs.getString("general_msg", general_msg)))
                            prefs.edit().remove("general_msg").apply();
                    }
                }
            }
        }
    }

    /**
     * Non-cancellable dialog whose button opens Profile, or Biography with fromSignUp -1; Skip
     * only dismisses it. Does nothing without a view.
     */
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

    void tryCardAnimation(LinearLayout loadingAnimationParent, RelativeLayout circle, View circle2, View circle3, View circle4){
        // Acts only when the loader is stopped: shows it and starts a cycle, unless a cycle is
        // still running, which then restarts itself since stopAnimation is 0 again.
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
        angularCircle.angle = 0;
        angularCircle.setVisibility(View.GONE);
    }

    void animateLike(final Circle angularCircle){
        angularCircle.angle = 0;
        angularCircle.setVisibility(View.VISIBLE);
        // One full 360-degree sweep in 1 s, after which the ring hides itself.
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
                // A positive status stops and clears the countdown, so it runs only while status
                // is zero or below.
                if(status>0){
                    if(tempStopper!=null){
                        tempStopper.cancel();
                        tempStopper = null;
                    }
                    tempStopperVals = null;
                }else{
                    final TextView dhs = (TextView) rootView.findViewById(R.id.fifteen);
                    try {

                        int days = tempStopperVals.getInt(0);
                        int hours = tempStopperVals.getInt(1);
                        int minutes = tempStopperVals.getInt(2);
                        int seconds = tempStopperVals.getInt(3);

                        // With days left the count moves in minutes: [1, 0, 0, s] becomes [0, 23,
                        // 59, s].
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
                            // later calls come from that timer. At zero days it is replaced by a
                            // second timer, as the count then runs in seconds.
                            if(needsTempStop || days==0){
                                needsTempStop = false;
                                if(tempStopper!=null) tempStopper.cancel();
                                final int period = days>0 ? 60000 : 1000;
                                tempStopper = new Timer();
                                tempStopper.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        tempStopperCall();
                                    }
                                }, period, period);
                            }
                        }else{
                            // Below a day it moves in seconds: [0, 1, 0, 0] becomes [0, 0, 59,
                            // 59].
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
                                    // At zero the timer is cancelled and the values cleared.
                                    setTxtOnMain(dhs, "0 Seconds");
                                    tempStopper.cancel();
                                    tempStopper = null;
                                    tempStopperVals = null;
                                    return;
                                }
                            }
                        }
                        try {
                            // The new values are kept for the next tick.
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

    /**
     * Fills the questionnaire deck from tbl_questions when it is empty. requestIfDNE 2 skips the
     * adapter notice, 0 skips the server fallback, and 1 does both.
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
        int myAgeInt=0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            try {
                // bday is stored in seconds; ages below 18 are raised to 18, and 0 means unknown,
                // which turns the age filter off.
                myAgeInt = del.getAge(c.getInt(0) * 1000L);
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
            // Every eligible question becomes a card numbered from 1, each carrying 6 as the total
            // shown on the card.
            int MAX_QUESTIONS=6;
            c.moveToFirst();
            do {
                int minAge;
                // skip questions outside the user's age range
                if(myAgeInt!=0&&(minAge=c.getInt(3))>0){
                    if(myAgeInt<minAge||myAgeInt>c.getInt(4)){
                        continue;
                    }
                }
                arrayToAdd = new JSONArray();
                questNum+=1;

                arrayToAdd.put(questNum);
                arrayToAdd.put(MAX_QUESTIONS);
                arrayToAdd.put(c.getString(1));
                arrayToAdd.put(c.getString(2));
                try {
                    String quest_id = c.getString(0);
                    cardsInfo.put(quest_id,arrayToAdd);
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
            status = 2;
            if (requestIfDNE != 2) {
                adapter.notifyDataSetChanged();
            }
        } else if (requestIfDNE != 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);

            try {
                // No stored questions: ask the server for them and check again, after 1 s when the
                // send failed and after 5 s when it went.
                JSONArray toSend=new JSONArray("[['"+prefs.getString("i","")+"'],['getQuestions']]");
                int fail_status = del.send(0,toSend,false);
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

    void retryGetQuestions(int delay) {
        // Shares the watchdog handler with getCards, so pending work of either kind is replaced.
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
                setUpQuestions(1, getView());
            }
        }, delay);
    }

    /**
     * One 3350 ms loader cycle: the main circle shrinks to 0.85 and 0.8, then grows back to 1 at
     * the end, while the three rings grow to 1.05, 1.3 and 1.55 and collapse to 0.8 starting at
     * 1800, 2025 and 2250 ms.
     */
    void startCardAnimation(final RelativeLayout circle, final View circle2, final View circle3, final View circle4, final LinearLayout loadingAnimationParent) {
        if(!isAnimating) {
            isAnimating=true;
            loadingAnimationParent.setVisibility(View.VISIBLE);
            // -1 is kept; any other value, -2 included, becomes 1.
            if (status != -1) {
                status = 1;
            }
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();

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
                    // The flag drops when the cycle ends, so a restart, here or from
                    // tryCardAnimation, can run.
                    isAnimating=false;
                    if (stopAnimation == 0) {
                        startCardAnimation(circle, circle2, circle3, circle4, loadingAnimationParent);
                    }
                }
            }, 3350);
        }
    }

    // adds userId to the exclude and field lists, or removes the field list's last entry when userId is -1
    void updateExcludeUsers(int userId,String field,int locationFromEnd){
        DBManager dbManager = new DBManager();
        JSONArray fileExclude;
        JSONArray swipedIds = null;
        // field is put into the SQL as a column name; removeFirstObjectInAdapter passes nlike,
        // ndislike or "null", and "null" reads only exclude.
        if(!field.equals("null")){
            Cursor c = dbManager.select("select exclude,"+field+" from tbl_info", null);
            c.moveToFirst();
            try {
                fileExclude = new JSONArray(c.getString(0));
            } catch (JSONException e) {
                fileExclude=new JSONArray();
                e.printStackTrace();
            }
            try {
                swipedIds = new JSONArray(c.getString(1));
            } catch (JSONException e) {
                swipedIds=new JSONArray();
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

        // The removal happens only while the fragment has a view; without one, swipedIds is written back
        // unchanged.
        if(userId==-1){
            View rootView=getView();
            if(rootView!=null){
                Context ctx=rootView.getContext();
                AppDelegate del=((AppDelegate) ((Activity) ctx).getApplication());
                try {
                    // When the last swiped id is below 4000, the CardView is also told through
                    // editStat4Complete(-1).
                    if(swipedIds.getInt(swipedIds.length()-1)<4000){
                        ((CardView) rootView.findViewById(R.id.cardFrame)).editStat4Complete(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error","trydate ex:"+e);
                }
                swipedIds=del.removeAtIdx(swipedIds,swipedIds.length()-1);
            }

        } else{
            // A positive id goes on both lists; -1 only removes, so exclude is written back as it
            // was.
            fileExclude.put(userId);
            if(swipedIds!=null){
                swipedIds.put(userId);
            }
        }

        ContentValues cv;
        cv = new ContentValues();
        cv.put("exclude", fileExclude.toString());
        if(swipedIds!=null)
            cv.put(field, swipedIds.toString());
        if (dbManager.update("tbl_info", cv, "") == -1) {
            Log.e("error", "failed to update try info");
        }
    }

    /**
     * Rewrites the first maxSt value as the third minus the fourth, never below 0: [9, 4, 20, 5]
     * becomes [15, 4, 20, 5]. A value that does not parse resets all four to 0.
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

    /**
     * A new GradientDrawable per frame carries the interpolated colour; withRad rounds it to half
     * the view height for the circles, and without it the view stays square.
     */
    void animateMainCircleColor(final View circle, int colorFrom, int colorTo, int duration, final boolean withRad){
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                GradientDrawable mainCircleCss = new GradientDrawable();
                mainCircleCss.setColor((Integer) animator.getAnimatedValue());
                if(withRad) {
                    mainCircleCss.setCornerRadius(circle.getHeight() / 2);
                }
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                    circle.setBackgroundDrawable(mainCircleCss);
                }else{
                    circle.setBackground(mainCircleCss);
                }
            }
        });
        colorAnimation.start();
    }

    void removeMsgPop(final LinearLayout msgPop, final LinearLayout parentLay, final View sendMsgV){
        // Shrinks the popup toward its horizontal centre and 80% of its height over 250 ms, then
        // removes the dim layer and restores status: -2 gives 2, anything else 1.
        ScaleAnimation animation = new ScaleAnimation(1f, 0.01f, 1f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.8f);
        animation.setDuration(250);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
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

    /**
     * Called when the socket connects: sends any owed card request or question fetch, and hides
     * the wait message unless requestNewCards returned false.
     */
    void isConnected() {
        View rootView=getView();
        if(rootView!=null) {
            boolean allow_hide=true;
            connection=false;
            if(connQueue) {
                if (!questions) {
                    allow_hide = requestNewCards(rootView);
                } else {
                    setUpQuestions(1,getView());
                }
            }

            if(!questions&&allow_hide){
                View eightId=rootView.findViewById(R.id.eight);
                if(eightId!=null) {
                    eightId.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Opens this package's store page with the market scheme, then the web store page over https,
     * then over http; any earlier failure falls back to the web page without a package id.
     */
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

    /**
     * Empties the deck: with no side cards the rewind history and its limits of 5 go too. A new
     * list and adapter replace the old ones, status returns to 1 unless a popup is open (-1), and
     * a request is owed unless one is in flight.
     */
    void resetAll(boolean hadSideCards,CardView cardView){
        View rootView=getView();
        if(rootView!=null) {
            Context ctx=rootView.getContext();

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
                status = -1;
            }else{
                status = 1;
            }
            if(!connection) {
                connQueue = true;
            }

            fixMaxSt(ctx.getSharedPreferences("info", Context.MODE_PRIVATE));
        }
    }

    /**
     * Fades the popup layer and shrinks the box over 250 ms, removes the layer and restores
     * status, then rebroadcasts pending validStat codes so the next alert follows.
     */
    void removeiPop(final LinearLayout main,final LinearLayout back, final LinearLayout pop) {
        main.animate().setDuration(150).setStartDelay(150).alpha(0);
        ScaleAnimation an = new ScaleAnimation((float) 1.0, (float) 0.01, (float) 1.0, (float) 0.01,
                Animation.RELATIVE_TO_SELF, (float) 0.5,
                Animation.RELATIVE_TO_SELF, (float) 0.5);
        an.setDuration(250);
        an.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
               back.removeView(main);
               if(status==-2)
                    status=2;
                else if(status==-1)
                    status=1;
                View v = getView();
               if(v!=null) {
                   Context c = v.getContext();
                       String defValidStatus = c.getSharedPreferences("info", Context.MODE_PRIVATE).getString("validStat", "[]");
                       if (!defValidStatus.equals("[]")) {
                           Intent intent = new Intent("trydateCallback");
                           intent.putExtra("action", "alert");
                           intent.putExtra("data", defValidStatus);
                           intent.putExtra("status", 1);
                           LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
                       }
               }
            }
        });
        pop.startAnimation(an);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A granted location request, code 3 from requestNewCards, retries the card request; a
        // denial does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 3:
                    requestNewCards(getView());
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Returns false when nothing was sent because the gate was closed or the socket is down; true
     * otherwise, also when the request waits for a location or failed to build.
     */
    public boolean requestNewCards(View v){
        int sidecardAmt=0;
        try {
            sidecardAmt = ((CardView) v.findViewById(R.id.cardFrame)).getSideCardsAmt();
        }catch (Exception e){}
        // A request goes only with none in flight and either the 4 s throttle open or no cards
        // left beyond the side cards.
        if (!connection && (allowAnotherRqst || all_cardsK.size()<=sidecardAmt)) {
            if(v==null) {
                Log.e("error","try view is null at (5)..");
                return false;
            }
            // Closes the throttle for 4 s.
            allowAnotherRqst=false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    allowAnotherRqst=true;
                }
            },4000);
            Context c = v.getContext();
            connection = true;
            AppDelegate del = ((AppDelegate) ((Activity) c).getApplication());
            maxGpsTries=maxLocTries=2;
            if (!del.isSocketConnected){
                connQueue=true;
                return false;
            }
            TextView waitForNetmsg = v.findViewById(R.id.eight);
            if(waitForNetmsg!=null && waitForNetmsg.getVisibility()==View.VISIBLE)
                waitForNetmsg.setVisibility(View.INVISIBLE);
            Cursor infoCursor = new DBManager().select("select seek,nlike,ndislike,toMatch,LocUse,locType,bday,minAge,maxAge from tbl_info", null);
            int seek, minAgeInt, maxAgeInt, minDiff, maxAgeSlide, locType;
            String locUse, nLikeStr, nDislikeStr;
            JSONArray toMatch,matchesToMake;
            int myAge;
            try {
                infoCursor.moveToFirst();
                seek = infoCursor.getInt(0);
                locType = infoCursor.getInt(5);
                maxAgeInt = infoCursor.getInt(8);
                minAgeInt = infoCursor.getInt(7);
                // locType 0 uses the device position only, so the saved address list is treated as
                // empty.
                if (locType==0)
                    locUse = "[]";
                else
                    locUse = infoCursor.getString(4);
                matchesToMake = new JSONArray();
                if (!doNotSendLikes) {
                    nLikeStr = infoCursor.getString(1);
                    nDislikeStr = infoCursor.getString(2);
                    try {
                        toMatch = new JSONArray(infoCursor.getString(3));
                    } catch (Exception e) {
                        toMatch = new JSONArray();
                        e.printStackTrace();
                    }
                } else {
                    nLikeStr="[]";
                    nDislikeStr="[]";
                    toMatch = new JSONArray();
                }
                try {
                    myAge = del.getAge(infoCursor.getInt(6)*1000L);
                } catch (Exception e) {
                    myAge=18;
                    e.printStackTrace();
                }
                infoCursor.close();
            } catch (Exception e){
                try {
                    infoCursor.close();
                }catch (Exception ex){}
                connection = false;
                allowAnotherRqst=true;
                return true;
            }
            CardView frame = v.findViewById(R.id.cardFrame);
            if (!doNotSendLikes) {
                try {
                    JSONArray nlikesA = new JSONArray(nLikeStr);
                    // While the card view tracks a last like or dislike, the newest five entries
                    // of each list stay unsent: with 12 likes the first 7 go.
                    if(frame.lastLikePos !=-1 || frame.lastDislikePos !=-1){
                        nlikesA = subarray(nlikesA,Math.max(nlikesA.length()-5,0));
                        nLikeStr=nlikesA.toString();
                        JSONArray ndislikesA = new JSONArray(nDislikeStr);
                        nDislikeStr=subarray(ndislikesA,Math.max(ndislikesA.length()-5,0)).toString();
                    }
                    // Sent likes that are also in toMatch are sent again as matchesToMake.
                    if (nlikesA.length() != 0 && toMatch.length() != 0) {
                        int sizeI = nlikesA.length();
                        for (int i = 0; i < sizeI; i++) {
                            if (del.indexOfInt(toMatch, nlikesA.getInt(i)) != -1) {
                                matchesToMake.put(nlikesA.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "Try, err:" + e);
                    e.printStackTrace();
                }
            }else
                doNotSendLikes=false;

            JSONArray fileExclude;
            // Exclusions are the keys on hand plus the user id at index 1 of each earlier action,
            // without repeats.
            if (all_cardsK.size() != 0) {
                try {
                    fileExclude = new JSONArray(all_cardsK.toString());
                } catch (JSONException e) {
                    fileExclude = new JSONArray();
                    e.printStackTrace();
                }
            } else {
                fileExclude = new JSONArray();
            }
            int sizeI = frame.prevActions.size();
            for (int idx = 0; idx < sizeI; idx++) {
                int currUser = Integer.parseInt(frame.prevActions.get(idx).get(1));
                if (del.indexOfInt(fileExclude, currUser) == -1) {
                    fileExclude.put(currUser);
                }
            }

            // seek is mapped to the value list the request filters on; any other value sends an
            // empty list.
            String seekA = "[]";
            switch (seek) {
                case 0:
                    seekA = "[3,5]";
                    break;
                case 1:
                    seekA = "[1,2]";
                    break;
                case 2:
                    seekA = "[1,2,3,5]";
                    break;
                case 3:
                    seekA = "[0,2]";
                    break;
                case 4:
                    seekA = "[4,5]";
                    break;
                case 5:
                    seekA = "[4,5,0,2]";
                    break;
            }
            // minimum age span and upper age limit depend on the user's own age
            if (myAge < 31) {
                minDiff = 4;
                maxAgeSlide = 56;
            } else {
                minDiff = 6;
                if (myAge < 46) {
                    maxAgeSlide = 61;
                } else {
                    maxAgeSlide = 71;
                }
            }
            if (maxAgeInt > maxAgeSlide) {
                maxAgeInt = maxAgeSlide;
                if (minAgeInt + minDiff >= maxAgeInt) {
                    minAgeInt = maxAgeInt - minDiff;
                }
            }else if (maxAgeInt - minAgeInt < minDiff) {
                if(minAgeInt>18) {
                    maxAgeInt = minAgeInt + minDiff;
                }else{
                    minAgeInt = 18;
                    maxAgeInt = minAgeInt + minDiff;
                }
            }

            try {
                if (maxAgeInt >= maxAgeSlide)
                    maxAgeInt = 120;
                SharedPreferences prefs = c.getSharedPreferences("info", Context.MODE_PRIVATE);
                int maxSt=0;
                try {
                    JSONArray maxStA = new JSONArray(prefs.getString("maxSt","[0,0,0,0]"));
                    maxSt=maxStA.getInt(0);
                }catch (Exception e){e.printStackTrace();}
                // The single-quoted keys and values are accepted by the lenient org.json parser.
                JSONObject objSearch = new JSONObject("{'matchesToMake':" + matchesToMake + ",'toMatchIdx':" + prefs.getInt("toMatchIdx",0)+ ",'seek':'" + seekA + "','nlike':'" + nLikeStr + "','activity_callback':'deleteQuesCallback','ndislike':'" + nDislikeStr + "','exclude':" + fileExclude + ",'callback':'trydateCallback','act':'cards','max':" + maxSt + ",'minAge':" + minAgeInt + ",'maxAge':" + maxAgeInt + ",'toMatch_lUpdate':" + prefs.getInt("toMatch_lUpdate", 0)+ "}");
                String cardRqstData;

                boolean noGps=false;
                // Coordinates are stored as [latitude, longitude] but sent as [longitude,
                // latitude]: lon is index 1 and lat is index 0. A reading of exactly 0,0 counts as no
                // fix.
                if (locType != 1) {
                    // The device position is read once per instance and kept.
                    if (gpsCoord==null) {
                        updateLocation(del);
                    }
                    double lon = gpsCoord.get(1);
                    double lat = gpsCoord.get(0);
                    if (lon == 0 && lat == 0)
                        noGps=true;
                    else {
                            try {
                                cardRqstData = "[" + lon + "," + lat + "]";
                                JSONArray toArr = new JSONArray(cardRqstData);
                                objSearch.put("gps", toArr);
                                objSearch.put("gpsType", 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                noGps=true;
                            }
                    }
                }
                // A saved address goes as loc_gps; with locType 1 an empty list means no position.
                if (locType != 0){
                    JSONArray addressArr = new JSONArray(locUse);
                    if (addressArr.length() == 0) {
                        if (locType == 1)
                            noGps = true;
                    }else
                        objSearch.put("loc_gps", addressArr);
                }
                // Fallback order: the device position for locType 1, then IP coordinates with
                // gpsType 1, else an IP lookup started with "0", which calls requestNewCards again
                // once it finds coordinates.
                if (noGps){
                    if (locType == 1) {
                        if (gpsCoord==null) {
                            updateLocation(del);
                        }
                        double lon = gpsCoord.get(1);
                        double lat = gpsCoord.get(0);
                        if (lon == 0 && lat == 0)
                            noGps =true;
                        else {
                            try {
                                cardRqstData = "[" + lon + "," + lat + "]";
                                JSONArray toArr = new JSONArray(cardRqstData);
                                objSearch.put("gps", toArr);
                                objSearch.put("gpsType", 0);
                                noGps=false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                noGps=true;
                            }
                        }
                    }
                    if (noGps){
                        boolean returnAfterCheck=false;
                        if (coordinates != null) {
                            cardRqstData = "[" + coordinates.get(1) + "," + coordinates.get(0) + "]";
                            objSearch.put("gps", new JSONArray(cardRqstData));
                            objSearch.put("gpsType", 1);
                        }else {
                            connection = false;
                            allowAnotherRqst=true;
                            new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
                            returnAfterCheck=true;
                        }
                        // Permission is asked at most once per fragment instance, by the
                        // fragment so that its grant with request code 3 comes back here and
                        // calls requestNewCards again; the flags are released for that call.
                        if(!requestedGPSPermission) {
                            requestedGPSPermission = true;
                            if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                                connection = false;
                                allowAnotherRqst=true;
                                return true;
                            }
                        }
                        if(returnAfterCheck)
                            return  true;
                    }else if (coordinates == null) {
                        new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
                        if (gpsCoord!=null) {
                            try {
                                new getCountryGps().execute(del);
                            } catch (Exception e) {
                            }
                        }
                    }
                }else if (coordinates == null) {
                    new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
                    if (gpsCoord!=null) {
                        try {
                            new getCountryGps().execute(del);
                        } catch (Exception e) {
                        }
                    }
                }
                boolean ipSave = false;
                if(needsSendIp){
                    try {
                        if (!curIp.equals("")){
                            objSearch.put("ip",curIp);
                            ipSave=true;
                        }
                        if(!countryIp.equals("")) {
                            objSearch.put("countryIp", countryIp);
                            objSearch.put("isp", ISP);
                            objSearch.put("orgz", orgz);
                        }
                    } catch (Exception e) {
                        ipSave = false;
                    }
                }

                // A failed send retries after 10 s and reopens the gate; a sent one starts the 6 s
                // watchdog that asks again if no reply arrives.
                if (del.send(0, new JSONArray("[['" + prefs.getString("i","")+ "'],['getCards'," + objSearch + "]]"),false) < 1){
                    new Handler().postDelayed(new Runnable() { @Override public void run() { requestNewCards(getView()); }},10000);
                    connection = false;
                    allowAnotherRqst=true;
                }else {
                    if (ipSave)
                        needsSendIp = false;
                    connQueue = false;
                    if(failedToGetCards!=null) {
                        failedToGetCards.removeCallbacksAndMessages(null);
                        failedToGetCards = null;
                    }
                        failedToGetCards = new Handler();
                        failedToGetCards.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connection = false;
                                allowAnotherRqst=true;
                                connQueue = true;
                                requestNewCards(getView());
                            }
                        }, 6000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", "failed to create json try error:" + e);
                connection = false;
                allowAnotherRqst=true;
            }
        }else
            return false;
        return true;
    }

    /**
     * Stores the position as [latitude, longitude], the order the lookups read it in.
     */
    void updateLocation(AppDelegate del) {
        LatLng gps = del.getLocation();
        gpsCoord = new ArrayList<>();
        gpsCoord.add(gps.latitude);
        gpsCoord.add(gps.longitude);
    }
    /**
     * Reverse-geocodes the device position, up to maxGpsTries times, and stores the state or
     * country in countryNm before calling sendIpGPSInfo.
     */
    void fetchName(AppDelegate del,double latitude, double longitude) {
        try {
            if(maxGpsTries-- > 0) {
                BufferedReader in;
                URL url = new URL(AppDelegate.geocodeUrl() + "latlng=" + latitude + "," + longitude);
                in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
                String data = "";
                for (String inputLine; (inputLine = in.readLine()) != null; ) {
                    data += inputLine.trim();
                }
                in.close();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("results")) {
                        JSONArray res = json.getJSONArray("results");
                        if (res.length() > 1) {
                            JSONObject addressObj;
                            String cnty = null,state = null;
                            int sizeI,i = 1;
                            // Reads result 1 first and then result 0, stopping once both names are
                            // found.
                            do {
                                addressObj = res.getJSONObject(i);
                                if (addressObj.has("address_components")) {
                                    JSONArray address_components = addressObj.getJSONArray("address_components");
                                    sizeI = address_components.length();
                                    for (int j = 0; j < sizeI; j++) {
                                        JSONObject compObj = address_components.getJSONObject(j);
                                        if (compObj.has("types")) {
                                            JSONArray types = compObj.getJSONArray("types");
                                            if (del.indexOfObj(types, "administrative_area_level_1") != -1) {
                                                if (state == null || state.equals("")) {
                                                    state = compObj.getString("short_name");
                                                }
                                            } else if (del.indexOfObj(types, "country") != -1) {
                                                if (cnty == null)
                                                    cnty = compObj.getString("long_name");
                                            }
                                        }
                                        if (cnty != null && state != null) {
                                            break;
                                        }
                                    }
                                }
                            }while (--i>-1 && (cnty==null || state==null));
                            if(cnty!=null) {
                                // for US locations the state is used instead of the country
                                if(cnty.equals("United States") && state!=null && !state.equals("")){
                                    cnty=state;
                                }
                                countryNm = cnty;
                                sendIpGPSInfo();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("error", "discov - loc failed. recalc(2):" + e);
                    e.printStackTrace();
                }
                // An empty name retries while tries remain; when tries run out sendIpGPSInfo is
                // called even without a name.
                if (countryNm.equals(""))
                    fetchName(del,latitude,longitude);
            }else
                sendIpGPSInfo();
        } catch (Exception e) {
        }
    }

    /**
     * Sends setUserIp once enough is known: IP and name; IP when the device position is missing or
     * its lookups are spent; or the name when the IP lookups are spent.
     */
    void sendIpGPSInfo() {
        try {
            boolean weHaveIp = !curIp.equals("") || !countryIp.equals(""),
                    weHaveNm = !countryNm.equals("");
            if ((weHaveIp && weHaveNm) || (weHaveIp && (gpsCoord == null || maxGpsTries <= 0)) || (weHaveNm && maxLocTries <= 0)) {
                JSONArray sendGps = new JSONArray();
                if (gpsCoord != null) {
                    // Coordinates go as whole degrees: 40.71 and -74.01 become 40 and -74.
                    sendGps.put(gpsCoord.get(0).intValue());
                    sendGps.put(gpsCoord.get(1).intValue());
                }else {
                    sendGps.put(0);
                    sendGps.put(0);
                }
                Context ctx = getContext();
                AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();
                JSONObject ipInfo = new JSONObject();
                ipInfo.put("ip", curIp);
                ipInfo.put("countryIp", countryIp);
                ipInfo.put("countryNm", countryNm);
                ipInfo.put("isp", ISP);
                ipInfo.put("orgz", orgz);
                ipInfo.put("gpsCoord", sendGps);
                JSONArray sendArr = new JSONArray();
                sendArr.put(new JSONArray().put(ctx.getSharedPreferences("info", Context.MODE_PRIVATE).getString("i", "")));
                sendArr.put(new JSONArray().put("setUserIp").put(ipInfo));
                int sendVal = del.send(0, sendArr, false);
                if (sendVal > 0) {
                    needsSendIp = false;
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Copies entries 0 up to toIdx, exclusive; toIdx 0 gives an empty array.
     */
    JSONArray subarray(JSONArray array, int toIdx) {
        JSONArray temp = new JSONArray();
        for (int i=0; i < toIdx;i++) {
            try {
                temp.put(array.get(i));
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Merges a reply into the card info and appends keys not yet in the deck, leaving the existing
     * keys in order.
     */
    public void showNewCards(String res, boolean addKeys) {
        View rootView = getView();
        if (rootView != null) {
            try {
                CardView cardView = (CardView) rootView.findViewById(R.id.cardFrame);
                Iterator<String> keys = null;
                JSONObject cardsInfo = cardView.cardsInfo;
                if (cardsInfo == null) {
                    cardsInfo = new JSONObject(res);
                    if (addKeys) {
                        keys = cardsInfo.keys();
                    }
                }else {
                    try {
                        if (addKeys) {
                            keys = new JSONObject(res).keys();
                        }
                        if (cardsInfo.length() > 0) {
                            Context ctx = rootView.getContext();
                            AppDelegate del = (AppDelegate) ((Activity) ctx).getApplication();
                            // Existing info is merged with the reply through concatJson; if that
                            // fails, the old info stays and no keys are added.
                            cardsInfo = new JSONObject(del.concatJson(cardsInfo.toString(), res));
                        }else {
                            cardsInfo = new JSONObject(res);
                        }
                    } catch (Exception e) {
                        if (addKeys) {
                            keys = new JSONObject().keys();
                        }
                        Log.e("debug", "try error (9):" + e);
                        e.printStackTrace();
                    }
                }
                if (addKeys) {
                    while (keys.hasNext()) {
                        String k = keys.next();
                        if (!all_cardsK.contains(k)) {
                            all_cardsK.add(k);
                        }
                    }
                }
                cardView.cardsInfo = cardsInfo;
                adapter.notifyDataSetChanged();
                if (displayFirstTimeScroll != 0) {
                    cardView.displayFirstTimeScroll = displayFirstTimeScroll;
                }
            }catch (Exception e) {
                Log.e("error","try - error (10):"+e);
                e.printStackTrace();
            }
        }
    }

    /**
     * allowDirect ends true only for stored status 1, no type preference and a direct_time other
     * than -1; any read failure turns it off.
     */
    void setOtherVals(SharedPreferences prefs) {
        try {
            if ((prefs.getInt("status", 0) < 0 || prefs.getBoolean("rqst_pImg", false)) && amountForError == -1) {
                setAmtForErr(prefs);
            }
        }catch (Exception e) {

        }
        try {
            allowDirect = prefs.getInt("status", 0) == 1 && prefs.getString("type", null) == null;
        }catch (Exception e) {
            allowDirect = false;
        }
        if (allowDirect) {
            try {
                DBManager manager = new DBManager();
                Cursor c = manager.select("select direct_time from tbl_info", null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    allowDirect = c.getInt(0) == -1 ? false : true;
                }else {
                    allowDirect = false;
                }
                c.close();
            }catch (Exception e) {
                allowDirect = false;
            }
        }
    }

    /**
     * Restarts the two-minute background rotation and refreshes state each time the page shows.
     */
    void viewDidAppear() {
        if (bgChange != null) {
            bgChange.cancel();
            bgChange = null;
        }
        bgChange = new Timer();
        bgChange.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A negative pageInApp stops the rotation.
                if (MainActivity.pageInApp < 0) {
                    if (bgChange != null) {
                        bgChange.cancel(); bgChange = null;
                    }
                }else {
                    View rootView = getView();
                    if (rootView != null) {
                        ((Activity) rootView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AppDelegate del = (AppDelegate) rootView.getContext().getApplicationContext();
                                lastBgImg = del.getRandomBgImg(lastBgImg);
                                final RecyclingImageView imgV = (RecyclingImageView) rootView.findViewById(R.id.bgImg);
                                // Fades to 0.1 over 500 ms, swaps the image when that ends, and
                                // fades back in from the 500 ms mark.
                                imgV.animate().setDuration(500).alpha(0.1f).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        del.setBackgroundImg(null, imgV, lastBgImg, false);
                                    }
                                });
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgV.animate().setDuration(500).alpha(1f);
                                    }
                                }, 500);
                            }
                        });
                    }
                }
            }
        }, 120000, 120000);
        View rootView = getView();
        if (rootView != null) {
            SharedPreferences prefs = null;
            try {
                prefs = rootView.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
            }catch (Exception e) {}
            if (prefs != null) {
                setOtherVals(prefs);
            }
            // A deck down to its side cards with no request in flight owes a request.
            if (all_cardsK != null && !connection && all_cardsK.size() <= ((CardView) getView().findViewById(R.id.cardFrame)).getSideCardsAmt()) {
                connQueue = true;
            }
            if (pauseTimerPhoto) {
                pauseTimerPhoto = false;
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Hiding the page stops the background rotation.
        if (visible) {
            if (!isFromProfile) {
                viewDidAppear();
            }else {
                isFromProfile = true;
            }
        }else {
            if (bgChange != null) {
                bgChange.cancel();
                bgChange = null;
            }
        }
    }

    /**
     * EditText that sees the back key before the keyboard does, used in the direct-message and
     * rating popups.
     */
    public class CustomEditTxt extends EditText {
        int originalY = 0;

        public CustomEditTxt(Context context) {
            super(context);
        }

        public CustomEditTxt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setOriginalY(int y) {
            originalY = y;
        }

        // Back key: closes the message popup, or hides the keyboard and moves the view back
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Returns true for every key, so none reaches the normal handling. On back it closes
            // the message popup when the keyboard is down, else hides the keyboard and moves the
            // popup, or the rating popup, back to originalY.
            try {
                View rootView = getView();
                if (rootView != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    View directMsgV = rootView.findViewById(R.id.five);
                    if (directMsgV != null && !keyboardShown) {
                        removeMsgPop((LinearLayout) directMsgV, (LinearLayout) rootView.findViewById(R.id.linearLay), rootView.findViewById(R.id.four));
                    }else {
                        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                        keyboardShown = false;
                        if (directMsgV == null) {
                            directMsgV = rootView.findViewById(R.id.fourteen);
                        }
                        if (directMsgV != null) {
                            directMsgV.animate().setDuration(200).y(originalY);
                        }
                    }
                }
            }catch (Exception e) {}
            return true;
        }
    }

    /**
     * Task input. toMatchIdx is saved as toMatchIdx, and a non-zero updateEverything is saved as
     * toMatch_lUpdate.
     */
    class ObjInfo {
        Context ctx; String action; JSONArray jsonA; int toMatchIdx, updateEverything, maxSt;
    }

    /**
     * Applies a cards reply off the main thread: lowers the stored first maxSt value when the
     * reply's is smaller, and merges toMatch.
     */
    public class background extends AsyncTask<ObjInfo, Void, Void> {

        @Override
        protected Void doInBackground(ObjInfo... params) {
            ObjInfo objInfo = params[0];
            if (objInfo.action.equals("updateToMatch")) {
                JSONArray newToMatch = objInfo.jsonA;
                SharedPreferences prefs = objInfo.ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
                try {
                    JSONArray maxStA = new JSONArray(prefs.getString("maxSt", "[0,0,0,0]"));
                    // A reply without maxSt carries Integer.MAX_VALUE, which never passes this
                    // test.
                    if (maxStA.getInt(0) > objInfo.maxSt) {
                        prefs.edit().putString("maxSt", "[" + objInfo.maxSt + "," + maxStA.get(1) + "," + maxStA.get(2) + "," + maxStA.get(3) + "]").apply();
                    }
                }catch (JSONException e) {
                    prefs.edit().putString("maxSt", "[0,0,0,0]").apply();
                    e.printStackTrace();
                }
                int newToMatchSize = newToMatch.length();
                if (newToMatchSize > 0) {
                    DBManager dbManager = new DBManager();
                    JSONArray prevToMatch;
                    // updateEverything 0 merges into the stored list; any other value builds it
                    // from empty.
                    if (objInfo.updateEverything == 0) {
                        Cursor c = dbManager.select("select toMatch from tbl_info", null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            try {
                                prevToMatch = new JSONArray(c.getString(0));
                            }catch (JSONException e) {
                                e.printStackTrace(); Log.e("error","try error, match:"+e);
                                prevToMatch = new JSONArray();
                            }
                            c.close();
                        }else {
                            prevToMatch = new JSONArray();
                        }
                    }else {
                        prevToMatch = new JSONArray();
                    }
                    int sizeI = newToMatch.length();
                    for (int i = 0;i < sizeI;i++) {
                        try {
                            int signedId = newToMatch.getInt(i);
                            // Positive ids are appended, negative ones remove their positive
                            // value: stored [5, 8] with [9, -5] gives [8, 9].
                            if (signedId > 0) {
                                prevToMatch.put(signedId);
                            }else {
                                JSONArray nPrevMatch = new JSONArray();
                                int intToCheck = signedId*-1,
                                    sizeX = prevToMatch.length();
                                for (int x = 0;x < sizeX;x++) {
                                    int storedId = prevToMatch.getInt(x);
                                    if (storedId != intToCheck) {
                                        nPrevMatch.put(storedId);
                                    }
                                }
                                prevToMatch = nPrevMatch;
                            }
                        }catch (JSONException e) {
                            Log.e("error","try - failed to get match new info:"+e);
                            e.printStackTrace();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("toMatch", prevToMatch.toString());
                    // toMatchIdx and toMatch_lUpdate are saved only after the database update
                    // succeeds.
                    if (dbManager.update("tbl_info", cv, "") != -1) {
                        prefs.edit().putInt("toMatchIdx", objInfo.toMatchIdx).apply();
                        if (objInfo.updateEverything != 0) {
                            prefs.edit().putInt("toMatch_lUpdate", objInfo.updateEverything).apply();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Looks up IP, country, provider and coordinates. params[0] "0" means a card request waits on
     * it, "1" that it only feeds sendIpGPSInfo.
     */
    public class getCoordinatesIp extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(final String... params) {
            try {
                final String sendIp = params[0];
                if (maxLocTries-- > 0) {
                    boolean reFetch = true;
                    // Looks up IP, country, provider and coordinates; retries later if no coordinates were found
                    try {
                        JSONObject fetchArray = null;
                        try {
                            fetchArray = new JSONObject(new BufferedReader(new InputStreamReader(new URL(AppDelegate.ipApiUrl() + "key=YOUR_API_KEY").openConnection().getInputStream())).readLine());
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fetchArray != null) {
                            try {
                                if (fetchArray.has("query")) {
                                    curIp = fetchArray.getString("query");
                                }else {
                                    curIp = "";
                                }
                            }catch (Exception excep) {
                                curIp = "";
                            }
                            try {
                                if (fetchArray.has("country")) {
                                    countryIp = fetchArray.getString("country");
                                    // For the United States the region replaces the country, as
                                    // fetchName does with the state.
                                    if (countryIp.equals("United States")) {
                                        if (fetchArray.has("region")) {
                                            countryIp = fetchArray.getString("region");
                                        }
                                    }
                                }else {
                                    countryIp = "";
                                }
                            }catch (Exception except) {
                                countryIp = "";
                            }
                            try {
                                if (fetchArray.has("isp")) {
                                    ISP = fetchArray.getString("isp");
                                    ISP = ISP.substring(0, Math.min(ISP.length(), 3));
                                }else {
                                    ISP = "";
                                }
                            }catch (Exception e) {
                                ISP = "";
                                Log.e("error", "cant isp:" + e);
                            }
                            try {
                                if (fetchArray.has("org")) {
                                    orgz = fetchArray.getString("org");
                                    orgz = orgz.substring(0, Math.min(orgz.length(), 3));
                                }else {
                                    orgz = "";
                                }
                            }catch (Exception excep) {
                                ISP = "";
                            }
                            try {
                                if (fetchArray.has("lat") && fetchArray.has("lon")) {
                                    // Found coordinates end the retries and go to the UI thread
                                    // for the waiting request or the IP info.
                                    coordinates = new JSONArray("[" + fetchArray.getDouble("lat") + "," + fetchArray.getDouble("lon") + "]");
                                    reFetch = false;
                                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sendIp.equals("0")) {
                                                requestNewCards(getView());
                                            } else {
                                                sendIpGPSInfo();
                                            }
                                        }
                                    });
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    if (reFetch) {
                        // Without coordinates and without a device fix, it asks a waiting
                        // request's user to enable location and runs again while tries remain.
                        if (maxLocTries > 0 && (gpsCoord == null || (gpsCoord.get(0) == 0.0 && gpsCoord.get(1) == 0.0))) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (sendIp.equals("0")) {
                                            View rootView = getView();
                                            if (rootView != null) {
                                                TextView waitForNetmsg = (TextView) rootView.findViewById(R.id.eight);
                                                if (waitForNetmsg != null) {
                                                    waitForNetmsg.setText("Please enable location services.");
                                                    waitForNetmsg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                        new getCoordinatesIp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendIp);
                                    }catch (Exception e) {
                                        Log.e("debug", "try - failed to display err msg:" + e);
                                    }
                                }
                            });
                        }
                    }
                }else {
                    // With no tries left it sends what it has.
                    sendIpGPSInfo();
                }
            }catch (Exception e) {
                Log.e("error","try down bgprocess");
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs fetchName off the main thread, since it opens a network connection; gpsCoord must
     * already be set.
     */
    public class getCountryGps extends AsyncTask<AppDelegate, Void, Void> {
        @Override
        protected Void doInBackground(AppDelegate... params) {
            try {
                AppDelegate del = params[0];
                fetchName(del, gpsCoord.get(0), gpsCoord.get(1));
            }catch (Exception e) {
                Log.e("error", "try down gal bgprocess");
                e.printStackTrace();
            }
            return null;
        }
    }
}
