/*
 * Builds a sign-up screen entirely in code, where the user picks a gender and an orientation
 * before being sent on to the Account activity. onCreate ends the whole process if the "info"
 * preferences already hold "i". Otherwise it sizes every view as a fraction of the screen's pixel
 * width or height and tracks selections in view tags, which the Continue handler reads back.
 * Continue turns the two choices into one value from 0 to 5 and passes it to navigate, while
 * sign-in passes member 1. When Account returns RESULT_OK, this activity also finishes with
 * RESULT_OK. onResume asks once for fine location permission, and a background task deletes stored
 * image folders.
 */
package com.jalvizo.trydate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class SignUp extends AppCompatActivity {

    /**
     * Set on the first onResume so that the location permission request is made at most once for
     * this activity instance.
     */
    boolean requestedGPSPermission = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is called further down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences settings = getSharedPreferences("info", Context.MODE_PRIVATE);
        // Any stored value under "i" makes System.exit(0) end the process, so none of the layout
        // below is built.
        if(settings.getString("i", null) != null){
            System.exit(0);

        }
        // A ScrollView takes a single direct child, so every row goes into the vertical layout and
        // the whole form scrolls on short screens.
        ScrollView sView = new ScrollView(this);// scrollView

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        sView.addView(layout);
        setContentView(sView);

        // All sizes below come from raw pixel counts rather than dp. For example, with a width of
        // 1080, xstart = (int)(1080 * 0.072) = 77, which is the left inset used by most rows.
        DisplayMetrics size = getResources().getDisplayMetrics();

        int screenW = size.widthPixels;
        int screenH = size.heightPixels;

        final int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        final int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
        final int whiteColor = -2236963;
        int xstart = (int)(screenW * 0.072);
        int width;
        int height;

        boolean is17SDK;

        // setMarginStart exists only from API 17, so each margin below sets either the start
        // margin or leftMargin based on this flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            is17SDK = true;
        else
            is17SDK = false;

        final AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);

        del.setBackgroundImg(getWindow(), null, !del.isTablet(size) ? R.drawable.bg0p : R.drawable.bg0t, true);

        // Text is never smaller than 18 dp, and buttons use 3 dp less. For example, a dp size of
        // 16 gives 18 for labels and 15 for buttons.
        float dpSize = (float) Math.max(del.getDpSize(), 18.0);
        float btnDpSize = dpSize - 3f;
        final View.OnTouchListener touch = del.getImgBtnHighlight();

        //LOGO image
        ImageView trydate = new ImageView(this);
        // The logo is 10.5% of the screen height tall, and its width is 3.2258 times that height.
        // For example, a height of 2000 gives 210 by 677.
        height = (int)(screenH * 0.105);
        width = (int)(3.2258 * height);

        LinearLayout.LayoutParams trydateL = new LinearLayout.LayoutParams(width, height);
        // Half the screen width minus half the logo width centers it horizontally. For example,
        // 540 - 338 = 202.
        if(is17SDK)
            trydateL.setMarginStart((screenW / 2) - width / 2);
        else
            trydateL.leftMargin = (screenW / 2) - width / 2;

        trydateL.topMargin = (int)(screenH * 0.08);

        trydate.setLayoutParams(trydateL);
        trydate.setImageResource(R.drawable.logo);

        //I am a:
        TextView im = new TextView(this);
        LinearLayout.LayoutParams imP = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        imP.topMargin = (int)(screenH * 0.0819);
        if(is17SDK)
            imP.setMarginStart(xstart);
        else
            imP.leftMargin = xstart;

        im.setLayoutParams(imP);
        im.setText("I am a:");
        im.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
        im.setTextColor(whiteColor);

        //Man Or Woman//
        int startDiff = (int)(screenW * 0.02415);
        // The children are added in order: man button, its label, left line, "Or", right line,
        // woman button, its label. The labels use negative start margins to slide back over their
        // buttons.
        final LinearLayout genderLay = new LinearLayout(this);
        genderLay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams genderP = new LinearLayout.LayoutParams(matchParent, wrapContent);
        genderP.topMargin = (int)(screenH * 0.0217);
        genderLay.setLayoutParams(genderP);

        // Both gender buttons take their side from the screen height, so they stay the same size
        // relative to each other on every width. Height is 0.9565 of width.
        width = (int)(screenH * 0.12825);
        height = (int)(width * 0.9565);

        final ImageButton man = new ImageButton(this);
        // 0 means unselected and 1 means selected. The click handlers and Continue read this tag
        // through toString and parseInt.
        man.setTag(0);//unselected
        man.setScaleType(ImageView.ScaleType.FIT_XY);
        man.setBackgroundColor(0);
        man.setPadding(0,0,0,0);
        man.setBackgroundResource(R.drawable.man_btn);
        man.setOnTouchListener(touch);

        LinearLayout.LayoutParams manP = new LinearLayout.LayoutParams(width, height);
        if(is17SDK)
            manP.setMarginStart(xstart + startDiff);
        else
            manP.leftMargin = xstart + startDiff;

        man.setLayoutParams(manP);

        final TextView manTxt = new TextView(this);
        manTxt.setText("Man");
        manTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        // A measure spec of 0 is UNSPECIFIED, so this gives the text's natural size before layout,
        // and that size is used as fixed layout params.
        manTxt.measure(0, 0);
        width = manTxt.getMeasuredWidth();
        height = manTxt.getMeasuredHeight();

        LinearLayout.LayoutParams manTxtP = new LinearLayout.LayoutParams(width, height);
        // Centers the label vertically in the lower half of the button: half the height plus half
        // of the space left over. For example, button 240 and label 50 give 120 + 35 = 155.
        manTxtP.topMargin = (int)(man.getLayoutParams().height * 0.5 + (man.getLayoutParams().height * 0.5 - height) / 2.0);
        // A start margin of minus the button width moves the label back to the button's left edge,
        // and (buttonW - labelW) / 2 then centers it. For example, 250 and 80 give -250 + 85 =
        // -165.
        if(is17SDK)
            manTxtP.setMarginStart(-man.getLayoutParams().width + (man.getLayoutParams().width - width) / 2);
        else
            manTxtP.leftMargin = -man.getLayoutParams().width + (man.getLayoutParams().width - width) / 2;

        manTxt.setLayoutParams(manTxtP);

        TextView or = new TextView(this);
        or.setText("Or");
        or.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
        or.measure(0, 0);
        width = or.getMeasuredWidth();
        height = or.getMeasuredHeight();
        int xDiff = (int)(screenW * 0.0169);
        // Both lines sit at 38% of the button height. The "Or" text is raised by half its own
        // height so that it is centered on that line.
        int lineY = (int)(man.getLayoutParams().height * 0.38);
        // Content width minus the "Or" width and both buttons, halved, then minus xstart. For
        // example, screen 1080, xstart 77, "Or" 40 and buttons 250 give (926 - 40 - 500) / 2 - 77
        // = 116.
        int lineW = ((screenW - xstart * 2) - width - (man.getLayoutParams().width * 2)) / 2 - xstart;

        View leftLine = new View(this);
        leftLine.setBackgroundColor(whiteColor);
        LinearLayout.LayoutParams leftLineP = new LinearLayout.LayoutParams(lineW, (int)(screenH * 0.003));
        leftLineP.topMargin = lineY;
        // LinearLayout places children one after another, so this margin is measured from where
        // the man label ends, not from the button.
        if(is17SDK)
            leftLineP.setMarginStart((man.getLayoutParams().width - width) / 2);
        else
            leftLineP.leftMargin = (man.getLayoutParams().width - width) / 2;

        leftLine.setLayoutParams(leftLineP);

        //Or TextView
        or.setTextColor(whiteColor);
        LinearLayout.LayoutParams orP = new LinearLayout.LayoutParams(width, height);
        orP.topMargin = lineY - height / 2;
        if(is17SDK)
            orP.setMarginStart(xDiff * 2);
        else
            orP.leftMargin = xDiff * 2;

        or.setLayoutParams(orP);

        View rightLine = new View(this);
        rightLine.setBackgroundColor(whiteColor);
        LinearLayout.LayoutParams rightLineP = new LinearLayout.LayoutParams(lineW, (int)(screenH * 0.003));
        rightLineP.topMargin = lineY;
        if(is17SDK)
            rightLineP.setMarginStart(xDiff);
        else
            rightLineP.leftMargin = xDiff;

        rightLine.setLayoutParams(rightLineP);


        final ImageButton woman = new ImageButton(this);
        woman.setTag(0);//unselected
        woman.setScaleType(ImageView.ScaleType.FIT_XY);
        woman.setBackgroundColor(0);
        woman.setPadding(0,0,0,0);
        woman.setBackgroundResource(R.drawable.woman_btn);
        woman.setOnTouchListener(touch);

        // Copies the man button's size so that both gender buttons match.
        LinearLayout.LayoutParams womanP = new LinearLayout.LayoutParams(man.getLayoutParams().width, man.getLayoutParams().height);
        if(is17SDK)
            womanP.setMarginStart(xDiff);
        else
            womanP.leftMargin = xDiff;

        woman.setLayoutParams(womanP);

        final TextView womanTxt = new TextView(this);
        womanTxt.setText("Woman");
        womanTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        womanTxt.measure(0, 0);
        width = womanTxt.getMeasuredWidth();
        height = womanTxt.getMeasuredHeight();

        LinearLayout.LayoutParams womanTxtP = new LinearLayout.LayoutParams(width, height);
        womanTxtP.topMargin = (int)(woman.getLayoutParams().height * 0.5 + (woman.getLayoutParams().height * 0.5 - height) / 2.0);
        if(is17SDK)
            womanTxtP.setMarginStart(-woman.getLayoutParams().width + (woman.getLayoutParams().width - width) / 2);
        else
            womanTxtP.leftMargin = -woman.getLayoutParams().width + (woman.getLayoutParams().width - width) / 2;

        womanTxt.setLayoutParams(womanTxtP);

        // Acts only while man is unselected. It marks man selected and woman unselected, swaps
        // both backgrounds and recolors both labels. Clicking a selected button changes nothing,
        // so a choice can be switched but not cleared.
        man.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int tag = Integer.parseInt(v.getTag().toString());
                if(tag == 0){
                    man.setTag(1);//selected
                    woman.setTag(0);//unselected
                    man.setBackgroundResource(R.drawable.man_btn_sel);
                    woman.setBackgroundResource(R.drawable.woman_btn);
                    manTxt.setTextColor(0xffe63f43);
                    womanTxt.setTextColor(0xffffffff);
                }
            }
        });

        // Mirrors the man handler: woman becomes selected, and man is reset to its normal drawable
        // and white label.
        woman.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int tag = Integer.parseInt(v.getTag().toString());
                if(tag == 0){
                    woman.setTag(1);//selected
                    man.setTag(0);//unselected
                    woman.setBackgroundResource(R.drawable.woman_btn_sel);
                    man.setBackgroundResource(R.drawable.man_btn);
                    manTxt.setTextColor(0xffffffff);
                    womanTxt.setTextColor(0xffe63f43);
                }
            }
        });

        genderLay.addView(man);
        genderLay.addView(manTxt);
        genderLay.addView(leftLine);
        genderLay.addView(or);
        genderLay.addView(rightLine);
        genderLay.addView(woman);
        genderLay.addView(womanTxt);

        TextView seek = new TextView(this);
        LinearLayout.LayoutParams seekP = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        seekP.topMargin = (int)(screenH * 0.054);
        if(is17SDK)
            seekP.setMarginStart(xstart);
        else
            seekP.leftMargin = xstart;

        seek.setLayoutParams(seekP);

        seek.setText("My Orientation Is:");
        seek.setTextColor(whiteColor);
        seek.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);

        LinearLayout segmentLay = new LinearLayout(this);
        segmentLay.setOrientation(LinearLayout.HORIZONTAL);

        height = (int)(screenH * 0.07745);
        // Each segment is a third of the content width, and integer division drops the remainder.
        // For example, 926 / 3 = 308.
        width = (screenW - xstart * 2) / 3;

        LinearLayout.LayoutParams segmentP = new LinearLayout.LayoutParams(screenW - xstart * 2, height);
        if(is17SDK)
            segmentP.setMarginStart(xstart);
        else
            segmentP.leftMargin = xstart;

        segmentP.topMargin = (int)(screenH * 0.0217);

        segmentLay.setLayoutParams(segmentP);

        // The handler below shows a selection by changing these drawables' fill color in place, so
        // each one must stay attached to its own button.
        final GradientDrawable straightCss = new GradientDrawable();
        straightCss.setColor(0x66ffffff);

        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left. Straight rounds only its left corners, bi only its right corners, and gay
        // none.
        straightCss.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
        straightCss.setStroke(2, 0xffffffff);

        final GradientDrawable gayCss = new GradientDrawable();
        gayCss.setColor(0x66ffffff);

        gayCss.setStroke(2, 0xffffffff);

        final GradientDrawable biCss = new GradientDrawable();
        biCss.setColor(0x66ffffff);

        biCss.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});

        biCss.setStroke(2, 0xffffffff);

        final Button straight = new Button(this);
        straight.setText("Straight");
        // 5, 6 and 7 mark the three segments as unselected. A selected segment gets 50, 60 or 70,
        // which is what Continue checks.
        straight.setTag(5);//unselected
        straight.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        straight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        straight.setOnTouchListener(touch);

        final Button gay = new Button(this);
        gay.setText("Gay");
        gay.setTag(6);//unselected
        gay.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        gay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        gay.setOnTouchListener(touch);

        final Button bi = new Button(this);
        bi.setText("Bisexual");
        bi.setTag(7);//unselected
        // Bi takes whatever width is left, so the three segments fill the row exactly. For
        // example, 926 - 616 = 310.
        bi.setLayoutParams(new LinearLayout.LayoutParams((screenW - xstart * 2) - (width * 2), height));
        bi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        bi.setOnTouchListener(touch);

        segmentLay.addView(straight);
        segmentLay.addView(gay);
        segmentLay.addView(bi);

        View.OnClickListener orientationClick = new View.OnClickListener() {
            public void onClick(View v) {
                int tag = Integer.parseInt(v.getTag().toString());
                if(tag > 7 && tag < 10)
                    return;

                // A segment already holding 50, 60 or 70 matches none of these branches, so
                // clicking it again leaves everything unchanged.
                if(tag == 5){
                    v.setTag(50);
                    gay.setTag(6);
                    bi.setTag(7);
                    straightCss.setColor(0xffffffff);
                    gayCss.setColor(0x66ffffff);
                    biCss.setColor(0x66ffffff);

                    straight.setTextColor(0xffe63f43);
                    gay.setTextColor(0xffffffff);
                    bi.setTextColor(0xffffffff);
                }
                else if(tag == 6){
                    straight.setTag(5);
                    v.setTag(60);
                    bi.setTag(7);

                    straightCss.setColor(0x66ffffff);
                    gayCss.setColor(0xffffffff);
                    biCss.setColor(0x66ffffff);

                    straight.setTextColor(0xffffffff);
                    gay.setTextColor(0xffe63f43);
                    bi.setTextColor(0xffffffff);
                }
                else if(tag == 7){
                    straight.setTag(5);
                    gay.setTag(6);
                    v.setTag(70);
                    straightCss.setColor(0x66ffffff);
                    gayCss.setColor(0x66ffffff);
                    biCss.setColor(0xffffffff);

                    straight.setTextColor(0xffffffff);
                    gay.setTextColor(0xffffffff);
                    bi.setTextColor(0xffe63f43);
                }
            }
        };
        straight.setOnClickListener(orientationClick);
        gay.setOnClickListener(orientationClick);
        bi.setOnClickListener(orientationClick);

        // The fill color never changes, giving a solid Continue button with rounded corners.
        final GradientDrawable buttonCss = new GradientDrawable();
        buttonCss.setColor(0xffffffff);

        buttonCss.setCornerRadius(5);

        Button conBtn = new Button(this);
        LinearLayout.LayoutParams conBtnP = new LinearLayout.LayoutParams(screenW - xstart * 2, height);
        conBtnP.topMargin = (int)(screenH * 0.1);
        if(is17SDK)
            conBtnP.setMarginStart(xstart);
        else
            conBtnP.leftMargin = xstart;

        conBtn.setLayoutParams(conBtnP);

        conBtn.setText("Continue");
        conBtn.setTextColor(0xffe63f43);
        conBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);

        // setBackground was added in API 16, so older systems use setBackgroundDrawable for the
        // same drawables.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            straight.setBackgroundDrawable(straightCss);
            gay.setBackgroundDrawable(gayCss);
            bi.setBackgroundDrawable(biCss);
            conBtn.setBackgroundDrawable(buttonCss);
        }
        else {
            straight.setBackground(straightCss);
            gay.setBackground(gayCss);
            bi.setBackground(biCss);
            conBtn.setBackground(buttonCss);
        }
        conBtn.setOnTouchListener(touch);

        conBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gender is 0 when the man tag is 1 and 1 when the woman tag is 1. If neither is
                // set, an alert is shown and nothing else happens.
                int tag = Integer.parseInt(man.getTag().toString());
                int gender;//0 = male; 1 = female

                if(tag == 1){
                    gender = 0;
                }
                else {
                    tag = Integer.parseInt(woman.getTag().toString());
                    if(tag == 1)
                        gender = 1;
                    else {
                        new AlertDialog.Builder(SignUp.this)
                                .setTitle("Alert")
                                .setMessage("Please select your gender.")
                                .setCancelable(true)
                                .setPositiveButton("OK", null)
                                .create()
                                .show();

                        return;
                    }
                }
                //////////////end of gender select//////////////

                int seek;

                // seek is the orientation index (0 straight, 1 gay, 2 bi) plus 3 when gender is 1.
                // For example, woman with gay gives 4. If no segment is selected, an alert is
                // shown instead.
                tag = Integer.parseInt(straight.getTag().toString());
                if(tag == 50){
                    if(gender == 0)
                        seek = 0;
                    else
                        seek = 3;
                }
                else{
                    tag = Integer.parseInt(gay.getTag().toString());
                    if(tag == 60){
                        if(gender == 0)
                            seek = 1;
                        else
                            seek = 4;
                    }
                    else{
                        tag = Integer.parseInt(bi.getTag().toString());
                        if(tag == 70){
                            if(gender == 0)
                                seek = 2;
                            else
                                seek = 5;
                        }
                        else{
                            new AlertDialog.Builder(SignUp.this)
                                    .setTitle("Alert")
                                    .setMessage("Please select your orientation.")
                                    .setCancelable(true)
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();

                            return;
                        }
                    }
                }

                navigate(0, seek);
            }
        });

        // height still holds the segment height from above, so this row is half as tall as a
        // segment.
        LinearLayout memberLay = new LinearLayout(this);
        memberLay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams memberP = new LinearLayout.LayoutParams(screenW - xstart * 2, height / 2);
        if(is17SDK)
            memberP.setMarginStart(xstart);
        else
            memberP.leftMargin = xstart;

        memberP.topMargin = (int)(screenH * 0.021);

        memberLay.setLayoutParams(memberP);

        Button signIn = new Button(this);
        signIn.setText("Already a Member? Sign In");
        signIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnDpSize);
        signIn.setBackgroundColor(0);
        signIn.setGravity(Gravity.BOTTOM);
        signIn.setPadding((int)(screenW * 0.015), (int)(screenH * 0.01), (int)(screenW * 0.15), 0);
        signIn.setLayoutParams(new LinearLayout.LayoutParams(wrapContent, matchParent));
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigate(1, -1);
            }
        });

        memberLay.addView(signIn);

        //set text color//
        manTxt.setTextColor(0xffffffff);//white
        womanTxt.setTextColor(0xffffffff);//white
        straight.setTextColor(0xffffffff);//white
        bi.setTextColor(0xffffffff);//white
        gay.setTextColor(0xffffffff);//white
        signIn.setTextColor(whiteColor);

        layout.addView(trydate);
        layout.addView(im);
        layout.addView(genderLay);
        layout.addView(seek);
        layout.addView(segmentLay);
        layout.addView(conBtn);
        layout.addView(memberLay);

        // A new deletion task starts on every onCreate, after the layout is attached.
        new deleteAllImgs().execute();//delete the stored image files
    }

    /**
     * member 0 is sent as -1 in "member", together with the seek value. Any other member is sent
     * unchanged and without "seek". Account is started for a result with request code 1.
     */
    public void navigate(int member, int seek){
        Intent intent = new Intent(this, Account.class);
        intent.putExtra("member", (member==0) ? -1 : member);
        if(member == 0)
            intent.putExtra("seek", seek);

        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the Menu and Back keys, so Back never leaves this screen and every other key
        // goes to the default handling.
        return ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK)) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked. Any RESULT_OK returns this activity's own starting
        // intent as its result and closes it.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);

        // The flag keeps this to the first resume, so the request is not shown again after every
        // pause. Request code 3 is used only here.
        if(!requestedGPSPermission) {
            requestedGPSPermission = true;

            final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }

    /**
     * Runs on a background thread and only when filesDir/pImg is a directory. It removes the
     * profile, thumbnail, chat, quest and blur folders and the video file. Any exception is caught
     * and logged, which stops the remaining deletions.
     */
    public class deleteAllImgs extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... vd) {
           try{
               // The cast assumes the application context is AppDelegate, and a failed cast lands
               // in the catch below.
               AppDelegate del = (AppDelegate) getApplicationContext();

               File home = getFilesDir();

               File uploadPath = new File(home, "pImg");

               if(uploadPath.isDirectory()){
                   // getDir returns, and creates if needed, a private folder apart from
                   // getFilesDir, so these two paths are not under home.
                   File profile = getDir("p", MODE_PRIVATE);
                   File profilT = getDir("pThumb", MODE_PRIVATE);
                   File chatThumbs = new File(home, "chatThumb");
                   File chatImgs = new File(home, "chatImg");
                   File quest = new File(home, "quest/");
                   File pBlur = new File(home, "pBlur/");
                   File pBlurT = new File(home, "pBlurT/");
                   File pImgT = new File(home, "pImgT/");
                   File pvid = new File(home, "pvideo.mp4");

                   del.deleteDirectory(profile);
                   del.deleteDirectory(profilT);
                   del.deleteDirectory(chatThumbs);

                   // This removal runs after the thumbnail folder is handled, and its own catch
                   // ensures that a failure here still lets the later folders be removed.
                   try{
                       File firstThumb = new File(profilT, "0.jpeg");
                       if(firstThumb.exists())
                           firstThumb.delete();
                   }
                   catch(Exception ex){
                   }

                   del.deleteDirectory(chatImgs);
                   del.deleteDirectory(uploadPath);
                   del.deleteDirectory(quest);
                   del.deleteDirectory(pBlur);
                   del.deleteDirectory(pBlurT);
                   del.deleteDirectory(pImgT);

                   // The video is a single file, so it is deleted directly rather than through
                   // deleteDirectory.
                   if(pvid.exists())
                       pvid.delete();
               }
           }
           catch(Exception ex){
               Log.e("debug", "delete exeption..:" + ex);
           }

            return null;
        }
    }
}
