/*
 * Shows a full-screen incoming video call over the lock screen and rings until the user accepts or
 * declines. onCreate wakes the screen and lifts the keyguard, looks up the caller in tbl_con for
 * the name and photo, and starts a looping ringtone once the sound has loaded. Accept opens
 * VideoActivity for the same caller, and decline goes to the home screen; both finish this
 * activity. onDestroy undoes what onCreate set up: the sound pool, the wake lock and the keyguard.
 */
package com.jalvizo.trydate;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class OnCallActivityNew extends AppCompatActivity {


    SoundPool sp;
    /**
     * Sample id returned by SoundPool.load; 0 means nothing was loaded.
     */
    int ringtonSound = 0;
    /**
     * Id of the playing stream; -1 means no ringtone is playing.
     */
    int ringStreamId = -1;
    /**
     * Kept so that onDestroy can re-enable the keyguard.
     */
    KeyguardManager.KeyguardLock kgl;
    PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("debug", "inside and is called");

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }
        setContentView(R.layout.activity_on_call_new);

        //restart app initialize the generic variables
        AppDelegate del=((AppDelegate)getApplication());
        del.restartAppInitialize(this);

        // The keyguard is disabled only when it is showing, but onDestroy re-enables it in every
        // case.
        KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
        kgl = kgm.newKeyguardLock("OnCallActivityNew");
        if (isKeyguardUp)
        {
            kgl.disableKeyguard();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A bright full wake lock turns the screen on so the call is visible while the device
        // sleeps. onDestroy releases it and lets the keyguard back.
        wl=pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK), "My Tag");
        wl.acquire();
        // Passing the same flags as both value and mask switches on exactly these four flags,
        // which dismiss the keyguard, turn the screen on, show over the lock screen and hide the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.parentLay);

        final DisplayMetrics size = getResources().getDisplayMetrics();
        float density = size.density;

        RecyclingImageView appicon = (RecyclingImageView) findViewById(R.id.appicon);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appicon.getLayoutParams();
        // Margins are given in dp and converted to pixels; for example, 56 dp at density 3 is 168
        // px.
        params.setMargins((int)(15 * density),(int)(56 * density),(int)(15 * density),0);
        appicon.setLayoutParams(params);

        ImageButton decline_btn = (ImageButton) findViewById(R.id.decline_btn);
        RelativeLayout.LayoutParams paramsDecline = (RelativeLayout.LayoutParams) decline_btn.getLayoutParams();
        paramsDecline.setMargins((int)(33 * density),0,(int)(33 * density),(int)(59 * density));
        decline_btn.setLayoutParams(paramsDecline);

        ImageButton accept_btn = (ImageButton) findViewById(R.id.accept_btn);
        RelativeLayout.LayoutParams paramsAccept = (RelativeLayout.LayoutParams) accept_btn.getLayoutParams();
        paramsAccept.setMargins((int)(52 * density),0, (int)(52 * density),(int)(59 * density));
        accept_btn.setLayoutParams(paramsAccept);

        int permissionType;
        String caller_nm;
        String aws_id;

        DBManager dbCon=new DBManager();

        // Caller name, photo type and image id come from the tbl_con row of the caller ("withUser"
        // from the call push). With no row, the layout's own text and image stay.
        Cursor c = dbCon.select("select nm,type,aws_id from tbl_con where user_id=?", new String[]{getIntent().getStringExtra("withUser")});
        int queryCount = c.getCount();
        if (queryCount > 0) {
            c.moveToFirst();
            permissionType = c.getInt(1);
            caller_nm = c.getString(0);
            aws_id = c.getString(2);
            c.close();

            ((TextView)findViewById(R.id.caller_nm)).setText(caller_nm+"\nIncoming video call");


            // A permission type of 2 loads the full photo from pImg, and any other type loads the
            // blurred copy from pBlur. Both memory and disk caching are off.
            ImageLoader.getInstance().displayImage("file://"+getFilesDir()+((permissionType==2)?"/pImg/":"/pBlur/")+aws_id+".jpeg", (RecyclingImageView) findViewById(R.id.caller_img), new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.card_load)
                    .showImageForEmptyUri(R.drawable.no_image)
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .postProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bmp) {

                            final DisplayMetrics size = getResources().getDisplayMetrics();
                            int sWidth=size.widthPixels;

                            // Scales the bitmap to screen width and keeps its aspect ratio; for
                            // example, a 400x600 image on a 1080 px screen becomes 1080x1620.
                            return ((AppDelegate)getApplication()).bmsize(bmp,sWidth,(int)(((double)(bmp.getHeight()*sWidth))/bmp.getWidth()));
                        }
                    })
                    .build());
        } else {
            c.close();
        }

        // Any failure while setting up the sound is only logged, so the call screen still works
        // without a ringtone.
        try {
            if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(5);
                sp=builder.build();

            } else {
                sp=new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            // load works asynchronously, so playback has to wait for the load-complete callback.
            ringtonSound=sp.load(this, R.raw.thunder, 1);

            if(ringStreamId !=-1)
            {
                sp.stop(ringStreamId);
                ringStreamId = -1;
            }
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A loop count of -1 repeats the sound until stop is called in onDestroy.
                    ringStreamId = sp.play(ringtonSound,  1, 1, 0, -1, 1f);
                }
        });

        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e("error", "cv sound exception:" + ex);
        }


        findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The caller id is passed on unchanged so that VideoActivity connects to the same
                // user.
                Intent intent = new Intent(OnCallActivityNew.this,VideoActivity.class);
                intent.putExtra("withUser", getIntent().getStringExtra("withUser"));
                startActivity(intent);

                finish();
            }
        });

        findViewById(R.id.decline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declining sends the user to the home screen before this activity closes.
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });


    }

    /**
     * Stops the looping ringtone and releases the sound pool, the wake lock and the keyguard. Any
     * failure is swallowed so super.onDestroy still runs.
     */
    @Override protected void onDestroy() {
        try {
            if(ringStreamId !=-1)
            {
                sp.stop(ringStreamId);
                ringStreamId = -1;
            }
        }catch (Exception e){}

        try {
            if(ringtonSound !=0)
            {
                sp.stop(ringtonSound);
            }
            sp.release();
        }catch (Exception e){}
        // The wake lock is released only if it is still held.
        if (wl.isHeld()) wl.release();
        kgl.reenableKeyguard();

        super.onDestroy();    }

    @Override
    public void onAttachedToWindow() {
        // Adds FLAG_KEEP_SCREEN_ON, which the flags set in onCreate lack, so the screen stays on
        // while the call window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //inform app to end
        ((AppDelegate)getApplication()).activityStartEnd(true,this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //inform app do not end
        ((AppDelegate)getApplication()).activityStartEnd(false,null);
    }
}
