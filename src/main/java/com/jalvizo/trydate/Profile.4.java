package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    int VIDEO_REQUEST;
    int CAMERA_REQUEST;
    int fromAccount;
    JSONObject prevImgs;
    int tempMax, rowHeight, tempItem;
    boolean is17SDK, isFbImgUploadFirstTime, callRejectAlert,
            takeShot, all_edit;
    JSONArray all_imgs;

    Button startTryDateBtn(int w, int h, int xstart, int txtFHeight,
                                   int addedTopMargin) {

        GradientDrawable buttonCss = new GradientDrawable();
        buttonCss.setColor(0xfffc6b60);
        buttonCss.setCornerRadius(5);

        Button btn = new Button(this);
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(
                w - xstart * 2, txtFHeight);
        if (!is17SDK) {
            // The negative top margin pulls the button up over the row above it by its own height
            // plus 0.8% of the screen height; addedTopMargin moves it back down. For example, with
            // h=1920 and txtFHeight=140: -140 - 15 + 0 = -155.
            btnP.topMargin = -txtFHeight - (int) (h * 0.008) + addedTopMargin;
            btnP.leftMargin = xstart;
        } else {
            btnP.topMargin = -txtFHeight - (int) (h * 0.008)
                    + addedTopMargin;
            btnP.setMarginStart(xstart);
        }
        btn.setLayoutParams(btnP);
        btn.setText("Continue");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((AppDelegate) this.getApplication()).getDpSize());

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = Profile.this.getSharedPreferences(
                        "info", Context.MODE_PRIVATE);
                // With no images the user is warned first. "Upload Now" has no listener, so it
                // only closes the dialog. "Skip" stores hidden=1 before leaving.
                if (all_imgs.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Profile.this);
                    builder.setTitle("Note")
                            .setMessage("You haven't uploaded a profile image. Please note that your profile will be limited and not visible to others until you upload a profile image.")
                            .
                                    setCancelable(false).
                                    setPositiveButton(
                                            "Upload Now", null).
                                    setNegativeButton(
                                            "Skip", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    prefs.edit().putInt("hidden", 1).apply();
                                                    takeHome(prefs);
                                                }
                                            }).create()
                            .show();
                } else {
                    takeHome(prefs);
                }
            }
        });
        // setBackground only exists from API 16 on.
        if (Build.VERSION.SDK_INT < 16) {
            btn.setBackgroundDrawable(buttonCss);
        } else {
            btn.setBackground(buttonCss);
        }
        return btn;
    }

    /**
     * Marks the next sign-up step and returns RESULT_OK, sending back the launching intent with an
     * empty fragReturn.
     */
    void takeHome(SharedPreferences prefs) {
        prefs.edit().putString("fromSignUp", "questions").apply();
        Intent intent = getIntent();
        intent.putExtra("fragReturn", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    void removePopUp(boolean btnPress) {

        try {
            // When a rejected image must be replaced, Dismiss leaves the screen instead of only
            // hiding the popup.
            if (btnPress && Profile.this.getSharedPreferences("info",
                    Context.MODE_PRIVATE).getBoolean("rqst_pImg", false)) {
                onBackPressed();
                return;
            }
        } catch (Exception e) {

        }
        try {
            final RelativeLayout on = (RelativeLayout) findViewById(R.id.five);
            final LinearLayout on2 = (LinearLayout) findViewById(R.id.four);

            if (on != null && on2 != null) {
                // Only when fromAccount is non-zero does the Continue button fade in under the
                // closing popup. Its width is the screen width minus 7.2% on each side; for
                // example, w=1080 gives xstart=77 and a width of 926.
                if (fromAccount != 0) {

                    DisplayMetrics size = Profile.this.getResources().getDisplayMetrics();
                    int w = size.widthPixels;
                    int h = size.heightPixels;
                    int xstart = (int) (w * 0.072);
                    int txtMeasureHeight = (int) (h * 0.0734);
                    Button btn = startTryDateBtn(w, h, xstart,
                            txtMeasureHeight, 0);
                    btn.setAlpha(0f);
                    LinearLayout on3 = (LinearLayout) findViewById(R.id.six);
                    on3.addView(btn);
                    btn.animate().setDuration(400)
                            .alpha(1f);
                }
                // The touch-swallowing listener is dropped first so taps reach the screen again
                // while the layer is still fading out.
                on.setOnTouchListener(null);
                on.animate().setDuration(400).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            LinearLayout on4 = (LinearLayout) findViewById(R.id.six);
                            on4.removeView(on);
                        } catch (Exception e) {
                            Log.e("error", "failed to remove overlay");
                        }
                    }
                });
                on2.animate().setDuration(400).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            LinearLayout on4 = (LinearLayout) findViewById(R.id.six);
                            on4.removeView(on2);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    Context appDelCtx;

    void displayiPop(String txt, int imgN, int type) {
        // A popup is shown only when appDelCtx is unset and no view with id seven exists, so
        // repeated calls do not stack popups.
        if (appDelCtx == null && findViewById(R.id.seven) == null) {
            ((AppDelegate) this.getApplication())
                    .displayiPop(txt, (RelativeLayout) findViewById(R.id.relParent), (LinearLayout) findViewById(R.id.six), R.id.seven, 8, false, null, true, imgN, 0, 1, null, type, null);
        }
    }

    void showPopUp(RelativeLayout parent, boolean rqst_pImg) {

        DisplayMetrics size = Profile.this.getResources().getDisplayMetrics();
        int w = size.widthPixels;
        int h = size.heightPixels;
        float dpSize = ((AppDelegate) this.getApplication()).getDpSize();

        //black layer
        RelativeLayout on = new RelativeLayout(this);
        on.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
        on.setBackgroundColor(0x99000000);
        on.setId(R.id.five);
        on.setAlpha(0f);
        // Consumes every touch so nothing under the dim layer can be tapped while the popup is up.
        on.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        parent.addView(on);

        LinearLayout on2 = new LinearLayout(this);
        on2.setOrientation(LinearLayout.VERTICAL);
        on2.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
        on2.setId(R.id.four);
        on2.setGravity(Gravity.CENTER_HORIZONTAL);

        //logo
        RecyclingImageView logo = new RecyclingImageView(this);
        int viewH = (int) (h * 0.105);
        int viewW = (int) (viewH * 3.2258);
        int logoTopMargin = (int) (h * 0.0204);

        LinearLayout.LayoutParams logoL = new LinearLayout.LayoutParams(viewW, viewH);
        logoL.topMargin = logoTopMargin;
        // From here logoTopMargin holds the logo's full vertical extent (margin plus height). It
        // is used as the slide distance for the logo and in heightDiff. For example, with h=1920:
        // 39 + 201 = 240.
        logoTopMargin += viewH;
        // When the image was rejected the logo is made INVISIBLE rather than GONE, so it still
        // takes up its space and the heart keeps the same vertical position in both cases.
        if (!rqst_pImg) {
            logo.setImageResource(R.drawable.logo);
            logoL.bottomMargin = (int) (h * 0.01766);
        } else {
            logo.setVisibility(View.INVISIBLE);
        }
        logo.setLayoutParams(logoL);
        on2.addView(logo);

        //heart layout
        RelativeLayout heartLay = new RelativeLayout(this);
        heartLay.setGravity(Gravity.CENTER_HORIZONTAL);
        heartLay.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));

        //heart pic
        RecyclingImageView heartBorder = new RecyclingImageView(this);
        viewH = 1100;
        viewW = 1176;
        double heartH, heartW;
        double heartHW_ratio = (double) viewH / (double) viewW;
        double sideMargins = w * 0.0483;
        // The heart keeps a 1100:1176 height-to-width ratio. It fills the width minus 4.83% unless
        // that would make it taller than 52% of the screen. For example, with 1080x1920: the width
        // is 1027.8 and the height 961.3, which is under the 998.4 cap, so it stays. With
        // 1920x1080 the cap of 561.6 applies and the width becomes about 600.
        heartH = (w - sideMargins) * heartHW_ratio;
        heartW = h * 0.52;

        if (heartH > heartW) {
            heartH = heartW;
            heartW = heartH / heartHW_ratio;
        } else {
            heartW = w - sideMargins;
        }

        LinearLayout.LayoutParams heartBorderL = new LinearLayout.LayoutParams((int) heartW, (int) heartH);
        heartBorder.setLayoutParams(heartBorderL);
        heartBorder.setImageResource(R.drawable.profile_pop);
        heartLay.addView(heartBorder);

        // This is the heart width in dp. The title and body text sizes are fixed fractions of it,
        // so the text scales with the shape. For example, 1027.8 px at density 3 gives 342.6 dp,
        // so the title is 18.3 and the body 17.4.
        double dpSizeDensity = heartW / size.density;

        //content in propic
        LinearLayout contentDisplay = new LinearLayout(this);
        contentDisplay.setOrientation(LinearLayout.VERTICAL);
        contentDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
        contentDisplay.setLayoutParams(new LinearLayout.LayoutParams((int) heartW, (int) heartH));

        //headtext
        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (dpSizeDensity * 0.0533));
        title.setText("Please upload your profile image.");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams((int) heartW, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text starts 30% down the heart so it sits inside the shape.
        titleP.topMargin = (int) (0.3 * heartH);
        titleP.bottomMargin = (int) (h * 0.0136);
        title.setLayoutParams(titleP);
        contentDisplay.addView(title);

        //rest of text
        TextView content = new TextView(this);
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (dpSizeDensity * 0.0508));
        if (rqst_pImg) {
            content.setText("Your profile image was not approved.\nPlease upload a clear profile image\nrepresenting yourself only and\nfree from effects.");
        } else {
            content.setText(("Any image can help, but a good one can\n strongly increase the attention you\nreceive and your potential\nto date by 1,000\npercent."));
        }
        content.setLineSpacing(0, 1.3f);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setLayoutParams(new LinearLayout.LayoutParams((int) heartW, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentDisplay.addView(content);
        heartLay.addView(contentDisplay);
        on2.addView(heartLay);

        View.OnTouchListener touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Object tag = view.getTag();
                int color = 0xffffffff;
                // The tag holds Integer 2 only on the upload button, so parseInt of its text is
                // "2"; other buttons have no tag and restore white.
                if (tag != null && Integer.parseInt(tag.toString()) == 2) {
                    color = 0xffe63f43;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) view).setTextColor(color);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) view).setTextColor(0xffdddddd);
                }
                // Returning false lets the click listeners still run after the color change.
                return false;
            }
        };
        //upload photo btn
        Button upload = new Button(this);
        upload.setText("Upload a Photo");
        upload.setTextColor(0xfffc6b60);
        upload.setBackgroundColor(0xffffffff);
        upload.measure(w - (int) sideMargins, View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        upload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (dpSize));
        upload.setTag(2);
        upload.setOnTouchListener(touch);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGallery(-1);
            }
        });
        // The button is at least half the screen width and 7% of its height, and grows if its
        // measured content needs more.
        upload.setLayoutParams(new LinearLayout.LayoutParams(Math.max((int) (w * 0.5),
                upload.getMeasuredWidth()),
                Math.max((int) (h * 0.07), upload.getMeasuredHeight())));
        on2.addView(upload);

        //dismiss btn
        Button dismiss = new Button(this);
        dismiss.setText("Dismiss");
        dismiss.setTextColor(0xffffffff);
        dismiss.setBackgroundColor(Color.TRANSPARENT);
        dismiss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (dpSize - 3));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePopUp(true);
            }
        });

        LinearLayout.LayoutParams dismissP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dismissP.topMargin = (int) (h * 0.01);
        dismiss.setLayoutParams(dismissP);
        dismiss.setOnTouchListener(touch);
        on2.addView(dismiss);
        parent.addView(on2);

        // heightDiff is the space left below the logo and heart; the buttons slide up from that
        // far down. For example: 1920 - 240 - 961 = 719.
        int heightDiff = (int) (h - logoTopMargin - heartH);

        // Every popup animation starts after the same 500 ms delay and runs for 500 ms, so they
        // all play together.
        on.animate().setDuration(500).setStartDelay(500).alpha(1f);
        if (!rqst_pImg) {
            TranslateAnimation logoAnim = new TranslateAnimation(0, 0, -logoTopMargin, 0);
            logoAnim.setDuration(500);
            logoAnim.setStartOffset(500);
            logo.startAnimation(logoAnim);
        }

        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setStartOffset(500);
        heartLay.startAnimation(animation);

        TranslateAnimation uploadAnim = new TranslateAnimation(0, 0, heightDiff, 0);
        uploadAnim.setDuration(500);
        uploadAnim.setStartOffset(500);
        upload.startAnimation(uploadAnim);

        TranslateAnimation dismissAnim = new TranslateAnimation(0, 0, heightDiff, 0);
        dismissAnim.setDuration(500);
        dismissAnim.setStartOffset(500);
        dismiss.startAnimation(dismissAnim);
    }

    public void loadProfileUpload() {
        if (fromAccount != 0) {
            try {
                FacebookSdk.sdkInitialize(this);
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            } catch (Exception e) {

            }
            try {
                AccessToken access = AccessToken.getCurrentAccessToken();
                if (access != null) {
                    File temp_file = new File(getCacheDir(), "edited.jpeg");
                    if (temp_file.exists()) {
                        try {
                            String temp_path = temp_file.getAbsolutePath();
                            Intent intent = new Intent("profileCallback");

                            intent.putExtra("action", "saveCroppedImg");
                            intent.putExtra("newTempPath", temp_path);
                            // If a cached edited image exists for a logged-in Facebook account, it
                            // is saved and the method returns without building the layout. The
                            // file is deleted even when saving threw.
                            isFbImgUploadFirstTime = true;
                            saveImgs(101, intent);
                        } catch (Exception ex) {
                            Log.e("error", "failed to save fb prof img in profile:" + ex);
                        }
                        temp_file.delete();
                        return;
                    }
                }
            } catch (Exception e) {

            }
        }
        boolean rqst_pImg = false;
        try {
            SharedPreferences prefs = getSharedPreferences(
                    "info", Context.MODE_PRIVATE);
            String rejectMsg = prefs.getString("pRejectMsg", "");
            // Any non-empty stored rejection message turns on the reject alert.
            callRejectAlert = !rejectMsg.equals("");
            rqst_pImg = prefs.getBoolean("rqst_pImg", false);
        } catch (Exception e) {
            callRejectAlert = false;
        }

        LinearLayout parentLinear = new LinearLayout(this);
        parentLinear.setId(R.id.six);
        parentLinear.setOrientation(LinearLayout.VERTICAL);
        parentLinear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout parent = new RelativeLayout(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(layout);
        parentLinear.addView(parent);
        if (!rqst_pImg) {
            RecyclingImageView profImg = new RecyclingImageView(this);
            profImg.setImageResource(R.drawable.no_image);
            profImg.setId(R.id.one);
            // Placeholder side = two rows plus 2.064% of a row. For example, rowHeight=200 gives 4
            // + 400 = 404 px.
            int profileH = (int) (rowHeight * 0.02064);
            int h = (rowHeight * 2) + profileH;
            profImg.setLayoutParams(new LinearLayout.LayoutParams(h, h));

            RecyclingImageView addImg = new RecyclingImageView(this);
            addImg.setImageResource(R.drawable.addimg);
            addImg.setLayoutParams(new LinearLayout.LayoutParams(rowHeight,
                    rowHeight));
            addImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery(-1);
                }
            });
            layout.addView(profImg);
            layout.addView(addImg);
            setContentView(parentLinear);
        } else {
            ((RelativeLayout) findViewById(R.id.relParent)).addView(parentLinear);
        }
        showPopUp(parent, rqst_pImg);
    }

    public void dispatchTakePictureIntent() {
        // When takeShot is set, the in-app capture is used instead of a system intent; each
        // dispatch method passes its own mode.
        if (takeShot) {
            takeAPhoto(0, 1, null);
        } else {
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing is launched if no camera app resolves or the output file could not be
            // created.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (Exception ex) {
                    Log.e("error", "cam error:" + ex);
                }
                if (photoFile != null) {
                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    CAMERA_REQUEST = 1888;
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING",
                            1);
                    startActivityForResult(takePictureIntent,
                            CAMERA_REQUEST);
                }
            }
        }
    }

    void dispatchChooseVideoIntent() {
        if (takeShot) {
            takeAPhoto(4, 1, null);
        } else {
            VIDEO_REQUEST = 1999;
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                    Intent.createChooser(intent, "Select a Video"),
                    VIDEO_REQUEST);
        }
    }

    public void dispatchTakeVideoIntent() {
        try {
            if (takeShot) {
                takeAPhoto(3, 1, null);
            } else {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    VIDEO_REQUEST = 1999;
                    // EXTRA_DURATION_LIMIT is in seconds, so recordings are capped at 10 s.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                    takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    startActivityForResult(takeVideoIntent,
                            VIDEO_REQUEST);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Each request code matches the rqstType passed to the check methods, and the
                // action that was blocked is retried once permission is granted. Code 5 retries
                // nothing, so callers of checkReadStorage must retry themselves.
                switch (requestCode) {
                    case 1:
                        openGallery(tempMax);
                        // Reset after use so a later gallery open does not inherit this limit.
                        tempMax = 1;
                        break;
                    case 2:
                        dispatchTakePictureIntent();
                        break;
                    case 3:
                        dispatchTakeVideoIntent();
                        break;
                    case 4:
                        dispatchChooseVideoIntent();
                        break;
                    case 5:
                        break;
                    case 6:
                        takeAPhoto(5, 1, null);
                        break;
                }

            } else if (requestCode == 6) {
                takeShot = false;
                launchAction();
            }
        }
    }

    public void launchAction() {
        boolean isVideoSupport = false;
        if (Build.VERSION.SDK_INT >= 18) {
            String split = getSharedPreferences(
                    "info", Context.MODE_PRIVATE).getString("aws_split", "|");
            // Video is offered only on API 18 and above, and only when aws_split is "_". The
            // default "|" leaves it off.
            isVideoSupport = split.equals("_");
        }
        getActionDialogue(tempItem, isVideoSupport, tempMax);
        // tempMax and tempItem are consumed by this call and reset to their defaults.
        tempMax = 1;
        tempItem = -1;
    }

    void openGallery(int max) {
        if (takeShot) {
            takeAPhoto(1, max, null);
        } else {
            Intent intent = new Intent(Profile.this,
                    CustomGallery.class);
            intent.putExtra("max", max);
            intent.putExtra("page", 0);
            // prevImgs must be non-null here.
            intent.putExtra("prevImgs",
                    prevImgs.toString());
            startActivityForResult(intent, 1);
        }
    }

    boolean checkIfAllowedEdit() {
        AppDelegate del;
        // The delegate comes from appDelCtx when it is set, otherwise from this activity.
        if (appDelCtx == null) {
            del = (AppDelegate) Profile.this.getApplication();
        } else {
            del = (AppDelegate) appDelCtx.getApplicationContext();
        }
        SharedPreferences prefs = Profile.this.getSharedPreferences("info", Context.MODE_PRIVATE);
        all_edit = !checkIfHasQueueMyP(prefs, del);
        // Editing is blocked, with a popup, while gallery images are still queued for download.
        if (!all_edit) {
            displayiPop("\n\nPlease wait for all gallery" +
                    " images to download before" +
                    " rearranging their order.", R.drawable.ralert, 0);
            return false;
        }
        return true;
    }

    boolean checkCamera(Context ctx, int rqstType) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.CAMERA);
        // Returns false after requesting permission; the answer arrives in
        // onRequestPermissionsResult with rqstType as the request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.CAMERA},
                            rqstType);
            return false;
        }
        return true;
    }

    boolean checkStorage(Context ctx, int rqstType, int withMax) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (rqstType == 1) {
                boolean rqst_pImg = Profile.this.getSharedPreferences(
                        "info", Context.MODE_PRIVATE).getBoolean("rqst_pImg", false);
                // The gallery limit is saved so the open can be retried with the same limit once
                // permission is granted. It is forced to 1 while a replacement profile image is
                // requested.
                tempMax = rqst_pImg ? 1 : withMax;
            }
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            rqstType);
            return false;
        }
        return true;
    }

    boolean checkReadStorage(Context ctx) {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            (Activity) ctx,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            5);
            return false;
        }
        return true;
    }
}
