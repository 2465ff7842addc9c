package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TryDate extends Fragment {
    static boolean callNeededIfLeft;
    static boolean questions;
    public static int status;
    ArrayAdapter<String> adapter;
    ArrayList<String> all_cardsK;
    int amountForError;
    int maxGpsTries;
    int maxLocTries;
    boolean needsTempStop;
    Timer tempStopper;
    JSONArray tempStopperVals;
    boolean connection = false;
    boolean needsSendIp = true;
    boolean currentPageViewed = true;
    boolean pauseTimerPhoto = false;
    String curIp = "";
    String countryIp = "";
    String countryNm = "";
    String ISP = "";
    String orgz = "";
    boolean connQueue = true;
    boolean keyboardShown = false;
    boolean isAnimating = false;
    boolean requestedGPSPermission = false;
    boolean isFromProfile = true;
    boolean doNotSendLikes = true;
    boolean allowDirect = true;
    int stopAnimation = 0;
    int lastBgImg = 0;
    int promotionIdx = 0;
    JSONArray coordinates = null;
    Timer promoPhotoTimer = null;
    Timer bgChange = null;
    Handler failedToGetCards = null;
    int requestedTime = -1;
    int displayFirstTimeScroll = 0;
    int maxAllowedImgsIfLowMemory = 3;
    int photoPromoTimeLeft = 0;
    int videoPromoTimeLeft = 0;
    ArrayList<Double> gpsCoord = null;
    boolean is17SDK = Build.VERSION.SDK_INT >= 17;
    boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0;
    LinearLayout saved_overlay = null;
    LinearLayout saved_pop = null;
    int videoChangeId = -1;
    boolean isAnimatingPromo = false;
    boolean stopAnimationPromo = false;
    int getQuestMaxTries = 3;
    private BroadcastReceiver connected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An extra status of 1 means connected; any other value, including a missing extra,
            // shows the waiting message.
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
    private BroadcastReceiver trydateCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    boolean allowAnotherRqst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        final Context ctx = rootView.getContext();

        LocalBroadcastManager.getInstance(ctx).registerReceiver(trydateCallback,
                new IntentFilter("trydateCallback"));

        all_cardsK = new ArrayList<>();
        adapter = new ArrayAdapter<>(ctx, R.layout.item, R.id.userId, all_cardsK);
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
        // needs_review is true only when an app_rev was stored and it is earlier than the current
        // time in epoch seconds.
        cardView.needs_review = prevAppRev != -1 && prevAppRev < (int) (System.currentTimeMillis() / 1000L);
        cardView.setAdapter(adapter);
        cardView.setApplicationDel(del, ctx);
        String fromSignUp = prefs.getString("fromSignUp", "");
        // questions is true only when fromSignUp is exactly "questions" or "Profile". An empty or
        // any other value selects profile cards.
        questions = !(fromSignUp.equals("") || !fromSignUp.equals("questions") && !fromSignUp.equals("Profile"));
        setOtherVals(prefs);

        DisplayMetrics size = ctx.getResources().getDisplayMetrics();
        final int sHeight = size.heightPixels;
        final int sWidth = size.widthPixels;

        // Buttons are sized from the screen height. For 1920 px, btnHeight is 257 in question mode
        // or 224 otherwise, and backHeight is two thirds of it.
        int btnHeight = (int) ((questions ? 0.13415 : 0.11685) * sHeight);
        int backHeight = (int) (btnHeight / 1.5);
        final LinearLayout btnsLayout = new LinearLayout(ctx);
        btnsLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnsLayout.setId(R.id.nineteen);
        int paddingBottom = (int) (sHeight * 0.0068);
        LinearLayout.LayoutParams btnsLayoutP = new LinearLayout.LayoutParams(sWidth, btnHeight + paddingBottom);
        btnsLayout.setPadding(0, 0, 0, paddingBottom);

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
            // Dividing pixels by density gives dp for a DIP text size: for btnHeight 257 at
            // density 3, the text is 25 dp.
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

            setUpQuestions(2, rootView);

            pageNum = new TextView(ctx);
            pageNum.setText("1 of 6");
            pageNum.setTextColor(0xFFE8463C);
            pageNum.setTypeface(null, Typeface.BOLD);
            pageNum.setGravity(Gravity.CENTER_HORIZONTAL);
            pageNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            LinearLayout.LayoutParams pageNumP = new LinearLayout.LayoutParams(sWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Pulls the page counter up into the card area by 19% of the screen height.
            pageNumP.topMargin -= (int) (sHeight * 0.19);
            pageNum.setLayoutParams(pageNumP);
            pageNum.setMaxLines(1);

            parentLay.addView(pageNum);
            angularCircle = null;
            btnsLayoutP.topMargin = (int) (sHeight * 0.015);
        } else {
            pageNum = null;
            // 1 when the "fscroll" flag is set. forceShowScroll clears both this and the flag.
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

            angularCircle = new Circle(ctx, btnHeight, (int) (3.5 * density), 0xFFA6A6A6);
            angularCircle.setId(R.id.twelve);
            angularCircle.setLayoutParams(new LinearLayout.LayoutParams(btnHeight, btnHeight));
            yesLay.addView(angularCircle);
            angularCircle.setVisibility(View.GONE);
            // In profile mode the buttons start disabled at 0.6 alpha. draggingCard enables them
            // once cards are ready.
            backBtn.setEnabled(false);
            xButton.setEnabled(false);
            yesButton.setEnabled(false);
            backBtn.setAlpha(0.6f);
            xButton.setAlpha(0.6f);
            yesButton.setAlpha(0.6f);

            // A negative margin equal to the row's own height overlays the buttons on the bottom
            // of the card frame.
            btnsLayoutP.topMargin -= (btnHeight + paddingBottom);

            fixMaxSt(prefs);
        }
        btnsLayout.setLayoutParams(btnsLayoutP);

        ImageButton skipBtnTemp = null;
        if (!questions) {
            // amountForError -1 turns off checkLimit. It is only armed when the stored status is
            // negative or a profile image was requested.
            if (prefs.getInt("status", 0) < 0 || prefs.getBoolean("rqst_pImg", false)) {
                setAmtForErr(prefs);
            } else {
                amountForError = -1;
            }

            RelativeLayout i_Lay = new RelativeLayout(ctx);
            i_Lay.setGravity(Gravity.BOTTOM | Gravity.START);
            // The info area takes half of the width left after the three buttons. For 1080 px,
            // with buttons 224 and back 149, that is 241.
            i_Lay.setLayoutParams(new LinearLayout.LayoutParams((sWidth - btnHeight * 2 - backHeight) / 2, btnHeight));
            i_Lay.setPadding((int) (3 * size.density), 0, 0, 0);
            final ImageView i_icon = new ImageView(ctx);
            i_icon.setImageResource(R.drawable.i_icon_red);
            i_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View openInfo) {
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

            // Child order is mirrored for right-to-left locales so the yes button stays on the
            // trailing side.
            if (isLTR) {
                btnsLayout.addView(xLay);
                btnsLayout.addView(backBtn);
                btnsLayout.addView(yesLay);
            } else {
                btnsLayout.addView(yesLay);
                btnsLayout.addView(backBtn);
                btnsLayout.addView(xLay);
            }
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
            final ImageButton skipBtnRef = skipBtnTemp;
            skipBtnTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Skipping needs more keys than the side cards plus the cards already shown.
                    // Otherwise a popup explains that there is nothing left.
                    if (all_cardsK.size() > cardView.getSideCardsAmt() + cardView.cardShownAmt) {
                        if (cardView.topCardIdx == -1) {
                            Log.e("error", "try there is no top card:" + cardView.topCardIdx);
                        } else {
                            cardView.layoutChildren(cardView.cardShownAmt, cardView.mAdapter.getCount(), -1, 0, false);
                            //sets the new top view
                            cardView.setTopView(cardView.cardShownAmt - cardView.getSideCardsAmt() - 1, null);
                            cardView.btnClicked(-21);
                        }
                    } else {
                        // The button is disabled and re-enabled 500 ms later, so repeated taps do
                        // not queue several popups.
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
                                    skipBtnRef.setEnabled(true);
                                }
                            }, 500);
                        }
                    }
                }
            });
        }

        cardView.isQuestion(questions);
        if (questions) {
            if (prefs.getInt("quest_id", 0) == 0) {
                connQueue = true;
            }
            LinearLayout layTop = null;
            int backH = 0;

            // The back button is added only while "back4Quest" is unset. It is set here and
            // cleared when back is pressed or the biography screen opens.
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

                        // Setting fromSignUp to "Profile" keeps question mode on when the activity
                        // restarts with its own intent.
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
            int viewW = (int) (viewH * 3.2258);
            LinearLayout.LayoutParams logoL = new LinearLayout.LayoutParams(viewW, viewH);
            logoL.topMargin = (int) (6 * size.density);
            if (is17SDK) {
                // The logo is centered, less the back button's width when one exists. For
                // 1080x1920, viewW is 525, so the margin is 540 - 262 - 144 = 134.
                logoL.setMarginStart(size.widthPixels / 2 - viewW / 2 - backH);
            } else {
                logoL.leftMargin = (size.widthPixels / 2 - viewW / 2 - backH);
            }
            logo.setLayoutParams(logoL);
            logo.setImageResource(R.drawable.logo);

            // A backH of 0 means no back button was built, so the logo is inserted directly at the
            // top.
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
            int circleDim = (int) (sHeight * 0.1924);
            int frameH = sHeight - topView;

            RelativeLayout loadingAnimation = new RelativeLayout(ctx);
            LinearLayout.LayoutParams loadingP = new LinearLayout.LayoutParams(sWidth, frameH);
            loadingAnimation.setLayoutParams(loadingP);
            loadingAnimation.setGravity(Gravity.CENTER);

            GradientDrawable mainCircleCss = new GradientDrawable();
            mainCircleCss.setColor(0xFFD9D9D9);
            // A corner radius of half the side turns each square into a circle. For 1920 px,
            // circleDim is 369.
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

            // setBackground exists only from API 16. Older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < 16) {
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
            // The add order is the draw order: the outer circles go first so the main circle with
            // the logo draws on top.
            loadingAnimation.addView(circleFour);
            loadingAnimation.addView(circleThree);
            loadingAnimation.addView(circleTwo);
            loadingAnimation.addView(mainCircle);

            loadingParent = new LinearLayout(ctx);
            loadingParent.setId(R.id.thirteen);
            loadingParent.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams parentP = new LinearLayout.LayoutParams(sWidth, frameH);
            // Pulled up by the frame height so the loader covers the card frame.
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
            // Places the label just below 1.55 times the circle's extent. For frameH 1700,
            // circleDim 369 and density 3, the margin is -(850 - 286 - 15) = -549.
            waitP.topMargin -= ((frameH / 2) - (circleDim * 1.55) / 2 - (5 * size.density));

            loadingParent.addView(waitForNetmsg, waitP);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set only if still empty, so a message already shown is not overwritten.
                    if (waitForNetmsg.getText().toString().equals("")) {
                        waitForNetmsg.setText("Waiting for network");
                    }
                }
            }, 3000);

            parentLay.addView(loadingParent);

            // The three outer circles start at 0.8 scale, inside the main circle, until the
            // animation grows them.
            circleFour.setScaleX(0.8f);
            circleFour.setScaleY(0.8f);

            circleThree.setScaleX(0.8f);
            circleThree.setScaleY(0.8f);

            circleTwo.setScaleX(0.8f);
            circleTwo.setScaleY(0.8f);

            loadingParent.setVisibility(View.VISIBLE);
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

        final Circle angularCircleRef = angularCircle;
        final ImageButton skipBtnRef = skipBtnTemp;
        final TextView pageNumView = pageNum;
        cardView.setFlingListener(new CardView.FlingListen() {
            @Override
            public void showAngularCircle() {
                if (!questions) {
                    animateLike(angularCircleRef);
                }
            }

            @Override
            public ArrayList<String> getAll_keys() {
                return all_cardsK;
            }

            @Override
            public void removeAngularCircle() {
                // angularCircleRef is non-null exactly when questions is false.
                if (!questions && angularCircleRef != null) {
                    removeCircle(angularCircleRef);
                }
            }

            @Override
            public boolean rqstReview() {
                try {
                    // Only one popup with id fourteen is shown at a time. The return value says
                    // whether the rating popup was scheduled.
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
                // Returns when the card has no overlayRel. Each later step has its own try so one
                // missing child does not stop the rest.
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
                // Without a bitmap, or if building the overlay throws, the activity is started
                // directly, so navigation always happens.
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
                            SlidingTabLayout tab = (SlidingTabLayout) ((MainActivity) rootView.getContext()).findViewById(R.id.sliding_tabs);
                            SlidingTabStrip v = (SlidingTabStrip) tab.getChildAt(0);
                            int topView = del.getTopHeight(2) + v.getHeight();
                            // minTop is the height of the colored strip above the image. It is
                            // clamped at 0 when the tab bar and top area are taller than
                            // getTopHeight(0).
                            int minTop = Math.max(0, del.getTopHeight(0) - topView);

                            // A negative top margin pulls the overlay up over the content below
                            // the tabs, so it covers the card instead of being laid out after it.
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
                            // profileH matches a two-row block plus a small gap. For sWidth 1080,
                            // rowHeight is 267 and profileH is 534 + 5 = 539.
                            int rowHeight = (int) (sWidth * 0.248);
                            int profileH = rowHeight * 2 + (int) (rowHeight * 0.02064);
                            final int widthDiff = profW - profileH;
                            final int heightDiff = profH - profileH;

                            // Both ends of the animator are profileH, so its animated value never
                            // changes; the update listener drives everything from the elapsed play
                            // time instead. Over 150 ms the image shrinks from profW x profH to a
                            // profileH square, and its start margin slides from leftMargin to 0.
                            ValueAnimator va = ValueAnimator.ofInt(profileH, profileH);
                            int duration = 150;
                            va.setDuration(duration);
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int playtime = (int) animation.getCurrentPlayTime();
                                    // Play time can run past the 150 ms duration on the last
                                    // frame. Clamping it makes the final frame land exactly on
                                    // profileH and zero margins instead of overshooting.
                                    playtime = Math.min(150, playtime);
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) animatedImg.getLayoutParams();
                                    // Integer math multiplies before dividing so small differences
                                    // aren't truncated to zero. With widthDiff 300 and playtime
                                    // 75, the width is profileH + 300 * 75 / 150 = profileH + 150.
                                    params.width = profileH + widthDiff * (150 - playtime) / 150;
                                    params.height = profileH + heightDiff * (150 - playtime) / 150;
                                    if (is17SDK) {
                                        params.setMarginStart(leftMargin - leftMargin * playtime / 150);
                                    } else {
                                        params.leftMargin = (leftMargin - leftMargin * playtime / 150);
                                    }
                                    // The top margin starts at minTop - minusTopMarginScroll,
                                    // which undoes the card's scroll offset, and reaches 0 at
                                    // playtime 150. Both terms scale linearly with play time.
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
                                    // The overlay stays for 800 ms after the activity starts, so
                                    // the card screen is not briefly exposed during the fade
                                    // transition.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            parentLay.removeView(overlay);
                                        }
                                    }, 800);
                                }
                            }); // Add the listener
                            // Both color fades run for 200 ms, slightly longer than the 150 ms
                            // resize, so the white cover finishes after the image has settled.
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
                // Sets stopAnimation to 1 and hides the loader. It runs when the loader was never
                // stopped or has been made visible again.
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
            public void updateExclude(String currentUserId, String field, int myInt) {
                updateExcludeUsers(Integer.parseInt(currentUserId), field, myInt);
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
                // amountForError == -1 turns the check off. Otherwise every non-message call
                // decrements the counter, and the check runs only when it reaches 0, after which
                // it is reset to 15. Sending a message skips the countdown, because the ||
                // short-circuits before the decrement.
                if (amountForError != -1) {
                    // Example: with amountForError 3, the third swipe runs the check. A
                    // send-message call runs it immediately and leaves the counter untouched.
                    if (isSendMsg || --amountForError == 0) {
                        if (!isSendMsg) {
                            amountForError = 15;
                        }
                        // An unapproved profile image takes precedence over the image and bio
                        // check below. The method returns true, which blocks the action, and keeps
                        // the counter running so the alert repeats after 15 more swipes.
                        if (mystatus < 0 || prefs.getBoolean("rqst_pImg", false)) {
                            if (prefs.getBoolean("rqst_pImg", false)) {
                                displayAlert("Alert", "Your profile image was not approved." +
                                        " Please upload a clear profile image representing " +
                                        "yourself only and free from effects.", "Upload Now", true);
                                return true;
                            } else {
                                int hidden = prefs.getInt("hidden", 0);
                                DBManager dbManager = new DBManager();
                                Cursor tbl_info = dbManager.select("select all_imgs,bio from tbl_info", null);
                                // When a tbl_info row exists, hidden is recomputed from it. No
                                // images ("[]") gives 12 if the bio is empty or the previous state
                                // was 12 or 2 with status -1, else 1. With images the same test
                                // gives 2, else 0.
                                if (tbl_info.getCount() > 0) {
                                    tbl_info.moveToFirst();
                                    hidden = tbl_info.getString(0).equals("[]") ?
                                            (tbl_info.getString(1).equals("") || (mystatus == -1
                                                    && (hidden == 12 || hidden == 2)) ? 12 : 1) :
                                            (tbl_info.getString(1).equals("") ||
                                                    (mystatus == -1 && (hidden == 12 || hidden == 2))
                                                    ? 2 : 0);
                                }
                                // Only 1 and 12 block with an alert. For 0 and 2 the cursor is
                                // closed and amountForError becomes -1, so no further checks run
                                // while this fragment lives.
                                switch (hidden) {
                                    case 0:
                                        break;
                                    case 1:
                                    case 12:
                                        // The alert text depends on whether images exist: none
                                        // uploaded versus image rejected.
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
                        // For a like (dir 1), the second key is used when a dislike was recorded
                        // and the last like is not newer than it; otherwise the first key. dir -1
                        // mirrors this. Any other dir returns null, and an index out of range is
                        // caught and also returns null.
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
                // Does nothing when there are no keys. The removed id is dropped by value, so a
                // null id leaves the list unchanged.
                if (all_cardsK.size() != 0) {
                    if (userIdRemoved != null) {
                        all_cardsK.remove(userIdRemoved);
                    }
                    if (!questions) {
                        String field;
                        // The exclude field is chosen from the swipe direction: "nlike" for 1,
                        // "ndislike" for -1, and the literal string "null" otherwise.
                        if (dir == 1)
                            field = "nlike";
                        else if (dir == -1)
                            field = "ndislike";
                        else
                            field = "null";
                        // currentUserId must parse as an int; otherwise Integer.parseInt throws
                        // NumberFormatException.
                        updateExcludeUsers(Integer.parseInt(currentUserId), field, 0);
                        // The "no profiles" message is shown only while the socket is connected
                        // and no more keys remain than the side cards on display.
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
                        // A direct_time of -1 is written by the Send button below, so once one
                        // bonus message has been sent, later attempts show the time-left popup
                        // instead.
                        if (c.getInt(0) == -1) {
                            //direct not allowed
                            displayTimeLeftPop();
                            c.close();
                            return;
                        }
                    }
                    c.close();
                    // Popups store status negated. A 2 set by forceShowScroll becomes -2 and
                    // anything else becomes -1, so the two cases stay distinguishable.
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
                        params.topMargin -= (sHeight - topView);
                        sendMsgV.setLayoutParams(params);
                        sendMsgV.setBackgroundColor(0xB3000000);
                        int widthOfPop = (int) (size.widthPixels * 0.894);
                        int heightOfPop = (int) (widthOfPop * 0.96);
                        // Popup geometry comes from the screen width. For a 1080 px screen,
                        // widthOfPop is 965, heightOfPop 926 and the initial Y is 287.
                        int currentY = (int) (heightOfPop * 0.31);

                        final int originalY = currentY;
                        sendMsgV.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(final View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN:
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // A tap on the dimmed background first only hides the
                                        // keyboard and moves the popup back to originalY. A second
                                        // tap with the keyboard hidden closes the popup.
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
                        // Consuming touches here stops taps inside the popup from reaching the
                        // background's dismiss handler.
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
                            del.setScaledImage(popUp, R.drawable.send_msg_pop);
                        }
                        popUp.setScaleType(ImageView.ScaleType.FIT_XY);
                        popUp.setLayoutParams(new LinearLayout.LayoutParams(widthOfPop, heightOfPop));
                        msgPop.addView(popUp);
                        float dpSize = del.getDpSize();
                        LinearLayout contentPop = new LinearLayout(ctx);
                        LinearLayout.LayoutParams contentP = new LinearLayout.LayoutParams(widthOfPop, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // A negative margin of 69% of the popup height moves the text content up
                        // over the background image instead of below it.
                        contentP.topMargin -= (int) (heightOfPop * 0.69);
                        contentPop.setLayoutParams(contentP);
                        contentPop.setOrientation(LinearLayout.VERTICAL);
                        final float density = size.density;

                        // Width in dp. Text sizes are fractions of it so they scale with the
                        // popup: for 965 px at density 3 this is about 321.7 dp, giving a 17.1 dp
                        // title.
                        double dpSizeDensity = (widthOfPop / density);

                        TextView title = new TextView(ctx);
                        title.setTextColor(0xFFFC6B60);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (0.0533 * dpSizeDensity));
                        title.setText("Bonus Message");
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.measure(View.MeasureSpec.makeMeasureSpec(widthOfPop, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int vHeight = title.getMeasuredHeight();
                        // currentY tracks the bottom edge of the content placed so far. It is used
                        // to center the text box in the space above the buttons.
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
                        // The text box is centered vertically between the content above and the
                        // button row at 85.2% of the popup height. For heightOfPop 926, btnY is
                        // 789.
                        txtViewP.topMargin = (int) ((btnY - currentY - height) / 2.0);
                        txtView.setLayoutParams(txtViewP);
                        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                        txtView.requestFocus();
                        txtView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                keyboardShown = true;
                                // With the keyboard up, the popup is moved to 2 dp from the top so
                                // the text box stays visible.
                                msgPop.animate().setDuration(200).y(density * 2);
                            }
                        });

                        GradientDrawable buttonCssUpload = new GradientDrawable();
                        buttonCssUpload.setColor(0xFFffffff);
                        buttonCssUpload.setCornerRadius(6 * density);
                        buttonCssUpload.setStroke((int) (0.5 * density), 0xFFD4D4D4);
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            txtView.setBackgroundDrawable(buttonCssUpload);
                        } else {
                            txtView.setBackground(buttonCssUpload);
                        }
                        contentPop.addView(txtView);

                        // currentY is advanced past the box and its top gap, so the button row's
                        // margin lands it exactly at btnY.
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
                                    // The empty where clause updates every tbl_info row, using up
                                    // the bonus message.
                                    cv.put("direct_time", -1);
                                    dbManager.update("tbl_info", cv, "");
                                    allowDirect = false;
                                    removeMsgPop(msgPop, parentLay, sendMsgV);
                                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
                                    keyboardShown = false;
                                    String pOrder = "[]";
                                    Object aws;
                                    // cardsInfo entries are read by position (2, 0 and 4). A
                                    // missing card or index falls back to an empty string so the
                                    // insert still runs.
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
                                    // The conversation row is created locally with the placeholder
                                    // text 'Loading...' before the message is sent. String values
                                    // go through del.escape because they are spliced into the SQL.
                                    dbManager.execQuery("insert or replace into tbl_con values('" + del.escape(cardId) + "',-1,'Loading...','" + del.escape(pOrder) + "',0,2,0,'" + del.escape(cardId) + "',0,0,1,0,0,'" + del.escape(String.valueOf(aws)) + "','" + del.escape(bio) + "',0,'',0,0,1,'" + del.escape(imgExt) + "',0,0,0,0,'')");
                                    JSONObject dataObj = new JSONObject();
                                    JSONArray infoArr = new JSONArray();
                                    // The message payload is {"infoArr": [cardId, text]}.
                                    infoArr.put(cardId);
                                    infoArr.put(text);
                                    try {
                                        dataObj.put("infoArr", infoArr);
                                        new ChatViewActivity().sendMsg(false, dataObj, null, ctx, del);
                                        // After sending, the card is advanced with the same -21
                                        // action the skip button uses.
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

                        // Pop-in: the popup scales from 0.01 to 1.1 over 250 ms, then settles to
                        // 1.0 over 100 ms.
                        msgPop.setScaleX(0.01f);
                        msgPop.setScaleY(0.01f);
                        msgPop.animate().setDuration(250)
                                .scaleX(1.1f)
                                .scaleY(1.1f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        msgPop.animate().setDuration(100).scaleX(1f).scaleY(1f);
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
                        // The first-time scroll hint is shown only once. Both counters are
                        // cleared, and status 2 marks that it is on screen.
                        displayFirstTimeScroll = 0;
                        cardView.displayFirstTimeScroll = 0;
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
                        // The dim layer is pulled up by the full parent height so it overlays all
                        // existing children.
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

                            // Timeline: fade in over 600 ms, scroll down from 1.6 s to 4.6 s,
                            // scroll back from 4.9 s to 7.4 s, then at 7.6 s clear "fscroll" and
                            // remove the overlay.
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
                // yesBtn selects what is updated: -1 updates only the yes button, 0 only the
                // no/skip/back side, any other value both.
                float alpha = doneDragging ? 1f : 0.6f;
                if (yesBtn != -1) {
                    xButton.setEnabled(doneDragging);
                    xButton.animate().setDuration(150).alpha(alpha);

                    if (skipBtnRef != null) {
                        skipBtnRef.setEnabled(doneDragging);
                        skipBtnRef.animate().setDuration(150).alpha(alpha);
                    }
                    // The back button can be enabled only when there is a previous action to
                    // rewind. forceEnableBk enables it even mid-drag.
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
                    // Replaces the leading character of the label with the number of previous
                    // actions plus one. With 2 actions, "1 of 6" becomes "3 of 6".
                    pageNumView.setText(cardView.prevActions.size() + 1 + pageNumView.getText().toString().substring(1));
                }
            }
        });

        if (!questions) {
            // Cards are requested now only if the socket is up. Otherwise the "socketConn"
            // receiver handles it when the connection reports status 1.
            if (del.isSocketConnected) {
                requestNewCards(rootView);
            }
            LocalBroadcastManager.getInstance(ctx).registerReceiver(connected,
                    new IntentFilter("socketConn"));
        }

        // A forced update popup takes precedence over all other alerts.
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
            // A general message suppresses the stored validStat, which is replaced by "[]". Either
            // one is shown 1 s after the view is created.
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
            // "showDesc" is removed before starting, and again on failure, so the description
            // screen never opens twice.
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
}
