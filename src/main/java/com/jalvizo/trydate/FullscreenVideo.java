/*
 * Plays the video at the URI in the "path" extra in a full-screen layout built in code, with a
 * media controller and a Close bar that appear on tap. A transparent full-screen LinearLayout over
 * the video holds the detached MediaController at its bottom. Tapping it toggles the controller
 * and top bar together, and hideShowMc hides them again once playback has run about two seconds
 * without another tap. On the first playback error the file is moved into the external cache as
 * tvid.mp4 and opened by another app through an ACTION_VIEW intent, and this activity finishes.
 */
package com.jalvizo.trydate;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FullscreenVideo extends AppCompatActivity {

    /**
     * Cleared on the first error so later errors don't move the file or start the external player
     * again.
     */
    boolean redirectOnce = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.hide();
        }

        try {
            final VideoView videoHolder = new VideoView(FullscreenVideo.this);
            DisplayMetrics size = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(size);
            final int sWidth = size.widthPixels;
            final int sHeight = size.heightPixels;
            final String uriPath = getIntent().getStringExtra("path");
            videoHolder.setVideoURI(Uri.parse(uriPath));
            RelativeLayout.LayoutParams videoHoldP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoHoldP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            final RelativeLayout videoLay = new RelativeLayout(FullscreenVideo.this);
            videoLay.setGravity(Gravity.CENTER);
            videoLay.addView(videoHolder, videoHoldP);
            videoLay.setBackgroundColor(Color.BLACK);


            final MediaController mc = new MediaController(FullscreenVideo.this);
            mc.setAnchorView(videoHolder);
            videoHolder.setMediaController(mc);
            //detach the mediacontroller so it can be placed in its own layout
            ((ViewGroup)mc.getParent()).removeView(mc);

            LinearLayout layMc = new LinearLayout(FullscreenVideo.this);
            layMc.setLayoutParams(new LinearLayout.LayoutParams(sWidth, sHeight));
            layMc.setGravity(Gravity.BOTTOM);
            layMc.addView(mc, new LinearLayout.LayoutParams(sWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The controller starts hidden; its View visibility is what the tap handler checks to
            // decide whether to show or hide.
            mc.setVisibility(View.GONE);




            final RelativeLayout topBar = new RelativeLayout(FullscreenVideo.this);
            topBar.setVisibility(View.GONE);
            videoLay.addView(layMc);
            layMc.setOnClickListener(new View.OnClickListener() {
                // Bumped on every tap and every scheduled check; a pending check acts only if the
                // value still matches the one it captured, so a newer tap or check supersedes it.
                int videoChangeId = 0;
                @Override
                public void onClick(View view) {
                    // A tap that hides the controls also invalidates any pending auto-hide check.
                    videoChangeId++;
                    if (mc.getVisibility()==View.VISIBLE) {
                        mc.hide();
                        mc.setVisibility(View.GONE);
                        topBar.setVisibility(View.GONE);
                    } else {
                        try {
                            mc.show();//show the mediacontroller
                            mc.setVisibility(View.VISIBLE);
                            topBar.setVisibility(View.VISIBLE);
                            hideShowMc();
                        } catch (Exception e) {}
                    }
                }

                //set a delay, if user did not click control within this time, hide the media controller
                void hideShowMc() {
                    if (videoChangeId != -1) {
                        final int currId = ++videoChangeId;
                        final int currTime = videoHolder.getCurrentPosition();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currId == videoChangeId && !isFinishing()) {
                                    // Hides only if playback moved between 2000 and 2200 ms during
                                    // the 2000 ms wait. From 5000 ms to 7050 ms gives diff 50 and
                                    // hides. A paused video stays at 5000, gives -2000, and the
                                    // check is rescheduled, so the controls stay up while paused
                                    // or after a seek.
                                    int diff = videoHolder.getCurrentPosition() - (currTime + 2000);//2000 is the delay time
                                    if (diff > 0 && diff < 200) {
                                        mc.hide();
                                        mc.setVisibility(View.GONE);
                                        topBar.setVisibility(View.GONE);
                                    } else {
                                        hideShowMc();
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            });


            // The bar is 50 dp tall with a 70%-opaque black background.
            int topBarHeight = (int) (50 * size.density);
            topBar.setBackgroundColor(0xB3000000);
            Button doneButton = new Button(FullscreenVideo.this);
            doneButton.setText("Close");
            doneButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            doneButton.setBackgroundColor(0);
            doneButton.setTextColor(0xCCFFFFFF);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close uses the normal back handling, which finishes the activity.
                    onBackPressed();
                }
            });
            // Text size is 35% of the bar height in dp, truncated: 50 × 0.35 = 17.5, so 17 dp.
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (topBarHeight * 0.35 / size.density));
            doneButton.measure(0, 0);
            // The measured width is widened by 40% to give the text room, and the height fills the
            // bar.
            RelativeLayout.LayoutParams btnLay = new RelativeLayout.LayoutParams((int) (doneButton.getMeasuredWidth()*1.4), topBarHeight);
            btnLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            topBar.addView(doneButton, btnLay);

            videoLay.addView(topBar, new LinearLayout.LayoutParams(sWidth, topBarHeight));


            videoHolder.requestFocus();
            videoHolder.start();

            videoHolder.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true below marks every error as handled, so VideoView shows no
                    // error dialog of its own.
                    if (redirectOnce) {
                        redirectOnce = false;
                        String newPath = getExternalCacheDir().getAbsolutePath();
                        String inputName = "tvid.mp4";
                        ((AppDelegate) getApplication()).moveFile(uriPath, newPath, inputName);
                        try {
                            // The moved file is opened by whatever app handles video/mp4, and this
                            // activity finishes right after starting it; a failure to start that
                            // app is ignored.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + newPath + "/" + inputName));
                            intent.setDataAndType(Uri.parse("file://" + newPath + "/" + inputName), "video/mp4");
                            startActivityForResult(intent, 1);
                            finish();
                        } catch (Exception e) {}
                    }
                    return true;
                }
            });


            setContentView(videoLay);
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
