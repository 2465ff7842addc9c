/*
 * Shows the partial-profile layout full screen by hiding the action bar and puts a randomly chosen
 * background image behind it. It first reinitialises the application's shared state through
 * AppDelegate.
 */
package com.jalvizo.trydate;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class PartialProfile extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partial_profile);

        //restart app initialize the generic variables
        AppDelegate del=((AppDelegate)getApplication());
        del.restartAppInitialize(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
            actionBar.hide();
        }

        //background img
        int lastBgImg = 0;
        lastBgImg = ((AppDelegate)getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(),null
                ,lastBgImg,false);
    }
}
