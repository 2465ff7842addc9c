package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatViewActivity extends AppCompatActivity {

    public static String toId;

    String savedToId;
    String savedConvoId;

    JSONArray dict;
    List<String> amount;
    ArrayAdapter<String> adapter;

    int amtDisplay;

    Timer tempStopper;
    JSONArray tempStopperVals;
    boolean needsTempStop;
    Timer revealStopper;
    JSONArray revealStopperVals;

    int revealType;
    //final reveal time
    int reveal_time;
    boolean allow_reveal;
    int permissionType;
    int postponeType;

    boolean is17SDK;

    int endTimestamp;

    void viewTimeLeft(boolean reposition) {
        if (findViewById(R.id.eight) != null) {
            removeTempStopper();
            View prev = findViewById(R.id.eleven);
            if (prev != null) {
                if (reposition) {
                    prev.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                        }
                    });
                } else {
                    ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                }
            }
        } else {
            DisplayMetrics size = getResources().getDisplayMetrics();
            final float density = size.density;

            int popUpW = (int) (size.widthPixels * .8);
            if (popUpW / density > 430) {
                popUpW = (int) (430 * density);
            }
            int popUpH = (int) (popUpW * .65);

            LinearLayout timeLeftDisplay = new LinearLayout(this);
            int lessPad;
            if (permissionType == 2 && endTimestamp > 0) {
                lessPad = ((AppDelegate) getApplication()).getTopHeight(1) - (int) (4 * density);
            } else {
                lessPad = 0;
            }
            timeLeftDisplay.setPadding(size.widthPixels - popUpW - (int) (10 * density) - lessPad, 0, 0, 0);
            timeLeftDisplay.setOrientation(LinearLayout.VERTICAL);
            timeLeftDisplay.setId(R.id.eight);

            double currentY = popUpH * .15;
            double bottomMargin = currentY * .6;

            RecyclingImageView imgV = new RecyclingImageView(this);
            imgV.setImageResource(R.drawable.time_popup);
            imgV.setScaleType(ImageView.ScaleType.FIT_XY);
            timeLeftDisplay.addView(imgV);

            TextView title = new TextView(this);
            int currentUnixTime = (int) (System.currentTimeMillis() / 1000L);
            int days = 0;
            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            int timeLeft = endTimestamp - currentUnixTime;
            int remainder = timeLeft % 86400;
            days = timeLeft / 86400;

            if (remainder > 0) {
                hours = remainder / 3600;
                remainder %= 3600;
                if (remainder > 0) {
                    minutes = remainder / 60;
                    remainder %= 60;
                    if (remainder > 0) {
                        seconds = remainder;
                    }
                }
            }
            try {
                tempStopperVals = new JSONArray("[" + days + "," + hours + "," + minutes + "," + seconds + "]");
            } catch (JSONException e) {
                tempStopperVals.put(days);
                tempStopperVals.put(hours);
                tempStopperVals.put(minutes);
                tempStopperVals.put(seconds);
                e.printStackTrace();
            }
            AppDelegate del = ((AppDelegate) getApplication());
            final float dpSize = del.getDpSize();

            double maxHDp = popUpH / density;

            title.setText("Time Before Revealing Profile");
            title.setTextSize(Math.min((float) (maxHDp * .09), dpSize));
            title.setTypeface(null, Typeface.BOLD);
            title.measure(0, 0);
            int measured = title.getMeasuredHeight();
            final LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(popUpW, measured);
            titleP.bottomMargin = (int) (popUpH * .15);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(title);

            currentY += currentY + measured;

            TextView endsIn = new TextView(this);
            endsIn.setTextColor(-3750202); // gray
            endsIn.setText("(chat to decrease time quicker)");
            endsIn.setTextSize(Math.min((float) (maxHDp * .07), dpSize - 2));
            endsIn.measure(0, 0);
            measured = endsIn.getMeasuredHeight();
            endsIn.setLayoutParams(new LinearLayout.LayoutParams(popUpW, measured));
            endsIn.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(endsIn);
            currentY += measured;

            TextView dhs = new TextView(this);
            if (days > 0) {
                dhs.setText(days + " Days, " + hours + " Hours, " + minutes + " Minutes");
                needsTempStop = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tempStopperCall();
                    }
                }, seconds * 1000);
            } else {
                boolean show = true;
                if (hours > 0) {
                    dhs.setText(hours + " Hours, " + minutes + " Minutes, " + seconds + " Seconds");
                } else if (minutes > 0) {
                    dhs.setText(minutes + " Minutes, " + seconds + " Seconds");
                } else {
                    dhs.setText(seconds + " Seconds");
                    if (seconds == 0) {
                        show = false;
                        tempStopperVals = null;
                    }
                }

                if (show) {
                    needsTempStop = false;
                    tempStopper = new Timer();
                    tempStopper.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            tempStopperCall();
                        }
                    }, 1000, 1000);
                }
            }
            dhs.setId(R.id.ten);
            dhs.setTextSize(Math.min((float) (maxHDp * .1), dpSize));
            dhs.setTextColor(-35981);//red
            dhs.measure(0, 0);
            measured = dhs.getMeasuredHeight();
            LinearLayout.LayoutParams dhsP = new LinearLayout.LayoutParams(popUpW, measured);
            dhsP.bottomMargin = (int) (popUpH * .16);
            dhs.setLayoutParams(dhsP);
            dhs.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLeftDisplay.addView(dhs);
            currentY += measured + (int) (popUpH * .16);

            if (!savedConvoId.equals(savedToId)) {
                int btnW = (int) (popUpW * .4);
                int btnH = (int) (popUpH * .18);
                checkIfAllowedReveal();

                //a single button takes the width of both
                if (permissionType == 2 || !allow_reveal) {
                    btnW = (int) (btnW * 2 + popUpW * .07);
                }

                LinearLayout btnsLay = new LinearLayout(this);
                btnsLay.setOrientation(LinearLayout.HORIZONTAL);
                btnsLay.setLayoutParams(new LinearLayout.LayoutParams(popUpW, btnH));
                btnsLay.setGravity(Gravity.CENTER_HORIZONTAL);
                timeLeftDisplay.addView(btnsLay);
                View.OnTouchListener touchBtn = null;

                //set rqst permission button
                if (permissionType == 2 || allow_reveal) {
                    Button reveal = new Button(this);
                    reveal.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnH));
                    touchBtn = del.getImgBtnHighlight();
                    reveal.setOnTouchListener(touchBtn);
                    String titleTxt = null;
                    if (revealType == 2) {
                        roundedCss(-1681063, (int) (btnH * .125), reveal);
                        titleTxt = "Accept";
                        reveal.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                //remove the pending reveal request rows, then reveal
                                new DBManager().execQuery("update tbl_msg set deleted=1 where qType=6 and withUser=" + toId);
                                int idx;
                                int len = dict.length();
                                for (idx = len; --idx > -1; ) {
                                    try {
                                        if (dict.getJSONArray(idx).getInt(6) == 6) {
                                            int position = getIdxOfAmount(idx);
                                            int amtRows = Integer.parseInt(amount.get(position));
                                            //decrease amt display
                                            amtDisplay--;
                                            deleteRowWithHeader(position, amtRows);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                removeTempStopper();
                                revealProfile("0");
                            }
                        });
                    } else {
                        roundedCss(-35981, (int) (btnH * .125), reveal); //red color
                        if (revealType == 0) {
                            if (permissionType != 2) {
                                //reveal_time is still in future
                                if (reveal_time > currentUnixTime) {
                                    minutes = 0;
                                    seconds = 0;
                                    int revealLeft = reveal_time - currentUnixTime;
                                    hours = revealLeft / 3600;
                                    int revealRemainder = revealLeft % 3600;
                                    if (revealRemainder > 0) {
                                        minutes = revealRemainder / 60;
                                        revealRemainder %= 60;
                                        if (revealRemainder > 0) {
                                            seconds = revealRemainder;
                                        }
                                    }
                                    try {
                                        revealStopperVals = new JSONArray("[" + hours + "," + minutes + "," + seconds + "]");
                                    } catch (JSONException e) {
                                        revealStopperVals.put(hours);
                                        revealStopperVals.put(minutes);
                                        revealStopperVals.put(seconds);
                                        e.printStackTrace();
                                    }
                                    if (revealStopper != null) {
                                        revealStopper.cancel();
                                        revealStopper = null;
                                    }
                                    revealStopper = new Timer();
                                    final Button revealFinal = reveal;
                                    revealStopper.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                int hourstemp = revealStopperVals.getInt(0);
                                                int minutestemp = revealStopperVals.getInt(1);
                                                int secondstemp = revealStopperVals.getInt(2);

                                                if (secondstemp > 0) {
                                                    secondstemp--;
                                                } else if (minutestemp > 0) {
                                                    minutestemp--;
                                                    secondstemp = 59;
                                                } else if (hourstemp > 0) {
                                                    hourstemp--;
                                                    minutestemp = 59;
                                                    secondstemp = 59;
                                                }
                                                final int currH = hourstemp;
                                                final int currM = minutestemp;
                                                final int currS = secondstemp;

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (currH > 0) {
                                                            revealFinal.setText(currH + " H," + currM + " M," + currS + " S");
                                                        } else if (currM > 0) {
                                                            revealFinal.setText(currM + " M," + currS + " S");
                                                        } else if (currS > 0) {
                                                            revealFinal.setText(currS + " S");
                                                        } else {
                                                            revealFinal.setText("Reveal Profile");
                                                            revealFinal.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                                                            revealFinal.setEnabled(true);
                                                            revealFinal.setAlpha(1f);

                                                            if (revealStopper != null) {
                                                                revealStopper.cancel();
                                                                revealStopper = null;
                                                            }

                                                            revealStopperVals = null;
                                                            return;
                                                        }
                                                        try {
                                                            revealStopperVals = new JSONArray("[" + currH + "," + currM + "," + currS + "]");
                                                        } catch (JSONException e) {
                                                            revealStopperVals.put(currH);
                                                            revealStopperVals.put(currM);
                                                            revealStopperVals.put(currS);
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Log.e("error", "cv error failed to convert json:" + e);
                                            }
                                        }
                                    }, 1000, 1000);
                                    if (hours > 0) {
                                        titleTxt = hours + " H," + minutes + " M," + seconds + " S";
                                    } else if (minutes > 0) {
                                        titleTxt = minutes + " M," + seconds + " S";
                                    } else if (seconds > 0) {
                                        titleTxt = seconds + " S";
                                    }
                                    if (titleTxt != null) {
                                        reveal.setAlpha(0.5f);
                                        reveal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((popUpH * .07f) / density)), dpSize));
                                    } else {
                                        titleTxt = "Reveal Profile";
                                    }
                                } else {
                                    titleTxt = "Reveal Profile";
                                }
                            } else {
                                titleTxt = "Reveal Profile Now";
                            }
                            reveal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rqstProfile();
                                }
                            });
                        } else if (revealType == 1) {
                            titleTxt = "Requested";
                            reveal.setEnabled(false);
                            reveal.setAlpha(0.5f);
                        } else {
                            titleTxt = "";
                        }
                    }
                    reveal.setText(titleTxt);
                    if (revealStopperVals == null) {
                        reveal.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                    }
                    reveal.setPadding(0, 0, 0, 0);
                    reveal.setTypeface(null, Typeface.BOLD);
                    reveal.setTextColor(Color.WHITE);
                    btnsLay.addView(reveal);
                }

                if (permissionType != 2) {
                    //set postpone Button
                    final Button postpone = new Button(this);
                    if (touchBtn == null) {
                        touchBtn = del.getImgBtnHighlight();
                    }
                    postpone.setOnTouchListener(touchBtn);
                    LinearLayout.LayoutParams postP = new LinearLayout.LayoutParams(btnW, btnH);
                    if (allow_reveal) {
                        if (is17SDK) {
                            postP.setMarginStart((int) (popUpW * .13));
                        } else {
                            postP.leftMargin = (int) (popUpW * .13);
                        }
                    }
                    postpone.setLayoutParams(postP);
                    if (postponeType == 0) {
                        postpone.setText("Postpone");
                        postpone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //an open postpone panel is closed, otherwise one is opened
                                final Context ctx = ChatViewActivity.this;

                                View prev = findViewById(R.id.eleven);
                                if (prev != null) {
                                    prev.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator a) {
                                            ((RelativeLayout) findViewById(R.id.relParent)).removeView(prev);
                                        }
                                    });
                                } else {
                                    removeKeyboard(findViewById(R.id.msgText));

                                    final LinearLayout postponeLay = new LinearLayout(ctx);
                                    postponeLay.setId(R.id.eleven);
                                    postponeLay.setBackgroundColor(-851969);
                                    postponeLay.setOrientation(LinearLayout.VERTICAL);
                                    postponeLay.setGravity(Gravity.CENTER_HORIZONTAL);
                                    postponeLay.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true;
                                        }
                                    });

                                    int screenW = size.widthPixels;
                                    //postpone time label + chosen value
                                    LinearLayout postTime = new LinearLayout(ctx);
                                    postTime.setOrientation(LinearLayout.HORIZONTAL);
                                    TextView ageL = new TextView(ctx);

                                    final TextView ageRangeL = new TextView(ctx);
                                    ageL.setText("Postpone time:");
                                    ageL.setTextColor(Color.BLACK);
                                    ageL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((screenW * .053f) / density)), dpSize));
                                    LinearLayout.LayoutParams ageLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (is17SDK) {
                                        ageLP.setMarginStart((int) (screenW * .04));
                                    } else {
                                        ageLP.leftMargin = (int) (screenW * .04);
                                    }
                                    postTime.addView(ageL, ageLP);

                                    ageRangeL.setText("1 Days, 0 Hours");
                                    ageRangeL.setTextColor(Color.BLACK);
                                    ageRangeL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min((((screenW * .053f) / density)), dpSize));
                                    ageRangeL.setTypeface(null, Typeface.BOLD);
                                    ageRangeL.setGravity(Gravity.END);

                                    LinearLayout.LayoutParams ageRP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (is17SDK) {
                                        ageRP.setMarginEnd((int) (screenW * .04));
                                    } else {
                                        ageRP.rightMargin = (int) (screenW * .04);
                                    }
                                    postTime.addView(ageRangeL, ageRP);

                                    postponeLay.addView(postTime, new LinearLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    final SeekBar seekBar = new SeekBar(ctx);
                                    seekBar.setMax(167);//7 days = 168 hours
                                    seekBar.setProgress(23);
                                    LinearLayout.LayoutParams seekBarP = new LinearLayout.LayoutParams((int) (screenW * .9), ViewGroup.LayoutParams.WRAP_CONTENT);
                                    seekBarP.bottomMargin = (int) (screenW * .04);
                                    seekBar.setLayoutParams(seekBarP);
                                    seekBar.getProgressDrawable().setColorFilter(-35981, PorterDuff.Mode.SRC_IN); //red
                                    //getThumb() needs SDK 16, older ones get an oval thumb
                                    if (Build.VERSION.SDK_INT < 16) {
                                        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
                                        thumb.setIntrinsicHeight(50);
                                        thumb.setIntrinsicWidth(50);
                                        thumb.setColorFilter(-35981, PorterDuff.Mode.SRC_IN);
                                        seekBar.setThumb(thumb);
                                    } else {
                                        seekBar.getThumb().setColorFilter(-35981, PorterDuff.Mode.SRC_IN); //red
                                    }
                                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            progress += 1;
                                            ageRangeL.setText((progress / 24) + " Days, " + (progress % 24) + " Hours");
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {
                                        }
                                    });
                                    postponeLay.addView(seekBar);

                                    LinearLayout btnsLay = new LinearLayout(ctx);
                                    btnsLay.setOrientation(LinearLayout.HORIZONTAL);

                                    final int singleBtnH = (int) (size.heightPixels * .054);
                                    final int singleBtnW = (screenW / 2) - (int) (screenW * .12);

                                    Button cancel = new Button(ctx);
                                    Button done = new Button(ctx);
                                    cancel.setText("Cancel");
                                    roundedCss(-9408400, (int) (singleBtnH * .125), cancel);
                                    cancel.setTextColor(Color.WHITE);
                                    cancel.setTypeface(null, Typeface.BOLD);
                                    cancel.setTextSize(Math.min(singleBtnH * .3f, dpSize));
                                    LinearLayout.LayoutParams cancelP = new LinearLayout.LayoutParams(singleBtnW, singleBtnH);
                                    if (is17SDK) {
                                        cancelP.setMarginStart((int) (screenW * .04));
                                        cancelP.setMarginEnd((int) (screenW * .16));
                                    } else {
                                        cancelP.leftMargin = (int) (screenW * .04);
                                        cancelP.rightMargin = (int) (screenW * .16);
                                    }
                                    cancel.setLayoutParams(cancelP);
                                    cancel.setPadding(0, 0, 0, 0);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            postponeLay.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator a) {
                                                    ((RelativeLayout) findViewById(R.id.relParent)).removeView(postponeLay);
                                                }
                                            });
                                        }
                                    });

                                    done.setText("Done");
                                    roundedCss(-35981, (int) (singleBtnH * .125), done);
                                    done.setTextColor(Color.WHITE);
                                    done.setTypeface(null, Typeface.BOLD);
                                    done.setTextSize(Math.min(singleBtnH * .3f, dpSize));
                                    done.setPadding(0, 0, 0, 0);
                                    done.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (postponeType != 1) {
                                                //check if the socket is connected
                                                if (!del.isSocketConnected) {
                                                    displayAlert("Alert", "There was a problem communicating with server, please check your network connection and try again.", ctx);
                                                }

                                                int hours = seekBar.getProgress();
                                                hours *= 3600;

                                                postponeType = 1;

                                                removeTempStopper();
                                                postponeLay.animate().setDuration(200).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator a) {
                                                        ((RelativeLayout) findViewById(R.id.relParent)).removeView(postponeLay);
                                                    }
                                                });

                                                DBManager dbManager = new DBManager();
                                                dbManager.execQuery("update tbl_con set postpone=1 where user_id=" + savedToId);

                                                rqstActType(-7, hours);
                                            }
                                        }
                                    });
                                    btnsLay.addView(cancel);
                                    btnsLay.addView(done, new LinearLayout.LayoutParams(singleBtnW, singleBtnH));
                                    postponeLay.addView(btnsLay, new LinearLayout.LayoutParams(screenW, singleBtnH));

                                    //add bottom margin
                                    View margin = new View(ctx);
                                    postponeLay.addView(margin, new LinearLayout.LayoutParams(screenW, (int) (screenW * .04)));

                                    RelativeLayout.LayoutParams postP = new RelativeLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    postP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    postponeLay.setAlpha(0f);
                                    ((RelativeLayout) findViewById(R.id.relParent)).addView(postponeLay, postP);
                                    postponeLay.animate().setDuration(200).alpha(1f);
                                }
                            }
                        });
                    } else {
                        postpone.setText("Requested");
                        postpone.setEnabled(false);
                        postpone.setAlpha(0.5f);
                    }
                    postpone.setTextSize(Math.min((float) (maxHDp * .07), dpSize));
                    postpone.setPadding(0, 0, 0, 0);
                    postpone.setTypeface(null, Typeface.BOLD);
                    roundedCss(-9408400, (int) (btnH * .125), postpone);
                    postpone.setTextColor(Color.WHITE);
                    btnsLay.addView(postpone);
                }

                //add height of btns
                currentY += btnH;
            }
            currentY += bottomMargin;
            popUpH = (int) currentY;
            timeLeftDisplay.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels - (int) (10 * density), popUpH));
            imgV.setLayoutParams(new LinearLayout.LayoutParams(popUpW, popUpH));

            //position title
            titleP.topMargin = -(int) (popUpH - (popUpH * .15));
            title.setLayoutParams(titleP);

            ((RelativeLayout) findViewById(R.id.relParent)).addView(timeLeftDisplay);
            timeLeftDisplay.setAlpha(0f);
            timeLeftDisplay.animate().setDuration(200).alpha(1f);
        }
    }
}
