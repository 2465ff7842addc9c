/*
 * Decides at each start whether to open sign-up or the main four-page tab screen. It uses the
 * "info" preferences and the local tbl_info row to choose, and may send the user on to Profile,
 * Biography or Questions, or run the first-time "start" upload. The pager holds TryDate, two Chats
 * pages and Settings, in mirrored order for right-to-left locales. The static pageInApp tracks the
 * logical tab and is negated while the activity is paused. Tab changes, resume and pause send
 * "stopLikeTimer" on "trydateCallback" through LocalBroadcastManager, gated by TryDate.questions
 * and TryDate.callNeededIfLeft. Child-activity results either go on to fragments, restart this
 * activity or rebuild the view.
 */
package com.jalvizo.trydate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Set to true when setupView runs the "start" sign-up step.
     */
    public boolean fromSignup = false;
    /**
     * Logical tab number 1–4, counted in left-to-right order whatever the layout direction (1 is
     * the TryDate page). It is static, so it outlives any one activity instance, and it is
     * negative while the activity is paused.
     */
    static int pageInApp = 1;
    /**
     * Set to true in onCreate and passed to getTblInfoData.
     */
    boolean firstTimeLoad;
    /**
     * Computed once per instance from the default locale; every mapping between pager positions
     * and tabs below branches on it.
     */
    boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == android.support.v4.view.ViewCompat.LAYOUT_DIRECTION_LTR;
    /**
     * Keeps the onLoadCrash reset in onResume to once per instance.
     */
    boolean isLoadSuccess = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and the views made afterwards
        // use it.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        firstTimeLoad = true;
        // The keyboard neither resizes nor pans the window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        AppDelegate del = ((AppDelegate)getApplication());
        del.restartAppInitialize(this);

        // Installs a VM policy built with no checks enabled, which replaces any VM policy set
        // earlier.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
        // An empty "i" value skips all the checks below and leads to SignUp.
        String userId = prefs.getString("i","");

        if(!userId.equals("")){
            try{
                // A status of 3 goes to isDeletedUser and skips both the tbl_info check and the
                // upload resume.
                if(prefs.getInt("status",0) == 3){
                    del.isDeletedUser();
                }else {

                    DBManager dbManager = new DBManager();
                    Cursor c = dbManager.select("select * from tbl_info", null);
                    // When "i" is set but tbl_info has no row, userId is cleared and signMeOut
                    // runs, so the check below opens SignUp instead of the tabs.
                    if (c.getCount() == 0) {
                        userId = "";
                        del.signMeOut(prefs);
                    }
                    c.close();
                    // A signed-in start resumes the uploads a previous run left queued (uploadOrder when
                    // getTblInfoData returns true); the sign-up steps leave that to "start" (sendFirstTimeInfo).
                    if (!userId.equals("") && !prefs.contains("fromSignUp")) {
                        Profile profile = new Profile();
                        if (profile.getTblInfoData(firstTimeLoad, del))
                            profile.uploadOrder();
                    }
                }
            } catch (Exception ignore){

            }

        }


        // Every child activity here is started with request code 1; onActivityResult tells them
        // apart by the extras on the returned data.
        if(userId.equals("")){
            Intent intent = new Intent(MainActivity.this, SignUp.class);
            startActivityForResult(intent, 1);
        } else {
            setupView(prefs,del);
            del.resetMax(prefs);
            try {
                // While "confirmQuest" is set, each start counts the stored answers, unless the
                // sign-up step is "questions" or "Profile", which setupView handles itself.
                if (prefs.getBoolean("confirmQuest", false)) {
                    String fromSignUp = prefs.getString("fromSignUp", "");
                    boolean questions = false;
                    if (!fromSignUp.equals("") && (fromSignUp.equals("questions") || fromSignUp.equals("Profile"))) {
                        questions = true;
                    }
                    if (!questions) {
                        DBManager dbManager = new DBManager();
                        Cursor c = dbManager.select("select questions from tbl_info", null);
                        JSONObject myanswers;


                        // A missing row and unparsable JSON both leave myanswers empty, so the
                        // count is 0 and Questions opens.
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            try {
                                myanswers = new JSONObject(c.getString(0));
                            } catch (JSONException e) {
                                myanswers = new JSONObject();
                                Log.e("error", "quest json:" + e);
                                e.printStackTrace();
                            }
                        } else {
                            myanswers = new JSONObject();
                        }
                        c.close();


                        // count the questions that have a non-zero answer
                        Iterator<String> keyStr = myanswers.keys();
                        int answeredAmt = 0;
                        while (keyStr.hasNext()) {
                            try {
                                // Only a value that reads as the string "0" is skipped; a key
                                // whose read throws is ignored. For example,
                                // {"1":"3","2":"0","3":"1"} counts 2.
                                if (!myanswers.getString(keyStr.next()).equals("0")) {
                                    answeredAmt++;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        // With 5 answers Questions opens again. At 6 or more, confirmQuest is
                        // removed, so later starts skip this query.
                        if (answeredAmt < 6) {
                            startActivityForResult(new Intent(MainActivity.this, Questions.class), 1);
                        } else {
                            prefs.edit().remove("confirmQuest").apply();
                        }
                    }
                }
            } catch (Exception ignore){

            }

        }

    }


    void setupView(SharedPreferences prefs,AppDelegate del){
        // setContentView replaces the whole layout, so a second call from onActivityResult builds
        // a fresh pager and adapter.
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.mainView);
        viewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager()));

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tabbar, 0);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setBackgroundColor(0xffd66159);
        mSlidingTabLayout.setViewPager(viewPager);
        mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);

        // A limit of 4 with 4 pages keeps every page's fragment alive while switching tabs.
        viewPager.setOffscreenPageLimit(4);

        // Right to left, the TryDate page sits at position 3. Selecting it makes the logical first
        // tab the start page, which matches pageInApp's initial value of 1.
        if(!isLTR) {
            viewPager.setCurrentItem(3);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                      @Override
                                      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                      }

                                      @Override
                                      public void onPageSelected(int position) {
                                          // While TryDate.questions is set, page changes send
                                          // nothing and leave pageInApp as it is.
                                          if(!TryDate.questions) {
                                              // pageInApp still holds the page being left here, so
                                              // this fires when leaving tab 1 or landing on the
                                              // TryDate page (position 0, or 3 right to left).
                                              // isInside is true only for that page.
                                              if (position == (isLTR ? 0 : 3) || pageInApp == 1 ) {
                                                  Intent the_intent = new Intent("trydateCallback");
                                                  the_intent.putExtra("action", "stopLikeTimer");
                                                  the_intent.putExtra("isInside",position == (isLTR ? 0 : 3));
                                                  LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(the_intent);
                                              }
                                              // Right to left, the positions run backwards, so
                                              // position p maps to tab 4 − p; for example,
                                              // position 1 (Revealed) becomes tab 3, the same as
                                              // Revealed at position 2 left to right.
                                              if (isLTR) {
                                                  pageInApp = position + 1;
                                              } else {
                                                  switch (position) {
                                                      case 0:
                                                          pageInApp = 4;
                                                          break;
                                                      case 1:
                                                          pageInApp = 3;
                                                          break;
                                                      case 2:
                                                          pageInApp = 2;
                                                          break;
                                                      case 3:
                                                          pageInApp = 1;
                                                          break;
                                                      default:
                                                          break;
                                                  }
                                              }
                                          }
                                      }

                                      @Override
                                      public void onPageScrollStateChanged(int state) {

                                      }
                                  }
        );

        // Routes on the sign-up step stored under "fromSignUp"; any other value, or none, leaves
        // the tabs as they are.
        switch(prefs.getString("fromSignUp","")){
            case "Profile":
                // "Profile" opens Profile with fromAccount 2 and then falls through into the
                // "questions" case, so the tab strip is hidden as well.
                Intent intent = new Intent(MainActivity.this, Profile.class);
                intent.putExtra("fromAccount",2);
                startActivityForResult(intent, 1);
            case "questions":
                findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
                break;
            case "Biography":
                Intent biographyIntent = new Intent(MainActivity.this, Biography.class);
                biographyIntent.putExtra("fromSignUp",1);
                startActivityForResult(biographyIntent, 1);
                break;
            case "start":
                // The key is removed first, so this branch runs only once, and later starts pass
                // onCreate's !prefs.contains("fromSignUp") test and resume queued uploads.
                prefs.edit().remove("fromSignUp").apply();
                int maxSt;
                try {
                    // "maxSt" holds a JSON array: element 2 is read here and element 0 below. For
                    // example, "[5,7,9]" gives maxSt 9 and lbg_update 5. A missing key, bad JSON
                    // or a non-numeric element gives 0.
                    JSONArray maxStA = new JSONArray(prefs.getString("maxSt","[0,0,0]"));
                    maxSt = maxStA.getInt(2);
                }catch (JSONException e){
                    maxSt = 0;
                    e.printStackTrace();
                }
                int lbg_update;
                try {
                    JSONArray tryArr = new JSONArray(prefs.getString("maxSt", "[0,[],[]]"));
                    lbg_update = tryArr.getInt(0);
                }catch (JSONException e){
                    lbg_update = 0;
                    e.printStackTrace();
                }
                // "tok" is stored with a leading "1" by MyFirebaseInstanceIDService, and
                // substring(1) drops it; the default " " gives an empty token.
                int rec = del.sendFirstTimeInfo(prefs.getString("i",""),
                        prefs.getString("devId",""),
                        prefs.getString("tok"," ").substring(1),
                        new Profile(),
                        new ChatViewActivity(),
                        prefs.getInt("quest_id",0),
                        prefs.getInt("quest_update",0),
                        maxSt,
                        lbg_update,
                        prefs);
                // A positive result marks the socket as connected and tells listeners through a
                // "socketConn" broadcast with status 1.
                if(rec > 0) {
                   del.isSocketConnected = true;
                   LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("socketConn").putExtra("status", 1));
                }
                fromSignup = true;
                // The Handler is created on the main thread here, so after 20 seconds the Runnable
                // runs there. It clears both ImageLoader caches before broadcasting forceReload,
                // so the reload can't draw on images cached earlier.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().clearDiskCache();
                        ImageLoader.getInstance().clearMemoryCache();
                        Intent pro = new Intent("chatviewCallback");
                        pro.putExtra("action","forceReload");
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(pro);
                    }
                },20000);
                break;
            default:
                break;
        }
    }
    /**
     * Four fixed pages. getItem and getPageTitle mirror their order together for right-to-left
     * locales, so each position's title always matches its fragment.
     */
    class SamplePagerAdapter extends FragmentPagerAdapter {

        public SamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            String title = "";
            int img = 0;
            if(isLTR){
                switch (position) {
                    case 0:
                        img = R.drawable.search;
                        title = "Search";
                        break;
                    case 1:
                        img = R.drawable.match;
                        title = "Matches";
                        break;
                    case 2:
                        title = "Revealed";
                        img = R.drawable.chats;
                        break;
                    case 3:
                        title = "Settings";
                        img = R.drawable.setting;
                        break;
                    default:
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        img = R.drawable.setting;
                        title = "Settings";
                        break;
                    case 1:
                        title = "Revealed";
                        img = R.drawable.chats;
                        break;
                    case 2:
                        img = R.drawable.match;
                        title = "Matches";
                        break;
                    case 3:
                        img = R.drawable.search;
                        title = "Search";
                        break;

                    default:
                        break;
                }
            }
            Drawable image;
            String order;
            // The themed getDrawable overload exists from Lollipop; older versions use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image = getResources().getDrawable(img, getTheme());
            } else {
                image = getResources().getDrawable(img);
            }
            if(image != null) {
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                // The text is " \n" + title, and the ImageSpan covers character 0, the space. The
                // icon is drawn in its place on the first line, with the title below; for example,
                // position 0 left to right gives " \nSearch".
                order = " \n";
                SpannableString sb = new SpannableString(order + title);
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return sb;
            } else {
                return title;
            }
        }

        @Override
        public Fragment getItem(int i) {
            // "pos" carries the raw pager position, so Chats with pos 1 is the Matches tab left to
            // right and the Revealed tab right to left; pos 2 is the reverse.
            if(isLTR) {
                switch (i) {
                    case 3:
                        return new Settings();
                    case 1:
                    case 2:
                        Bundle args = new Bundle();
                        args.putInt("pos", i);
                        Fragment fragment = new Chats();
                        fragment.setArguments(args);
                        return fragment;
                    case 0:
                        return new TryDate();
                }
            } else {
                switch (i) {
                    case 0:
                        return new Settings();
                    case 1:
                    case 2:
                        Bundle args = new Bundle();
                        args.putInt("pos", i);
                        Fragment fragment = new Chats();
                        fragment.setArguments(args);
                        return fragment;
                    case 3:
                        return new TryDate();
                }
            }
            // Only positions outside 0–3 reach here; getCount keeps the pager at 4 pages.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the value onPause negated; a value that is already positive is left as it is.
        if(pageInApp < 0){
            pageInApp *= -1;
        }
        ((AppDelegate)getApplication()).activityStartEnd(true, this);
        // On the TryDate tab, the first resume only sets TryDate.callNeededIfLeft; later resumes
        // broadcast stopLikeTimer with isInside true.
        if(pageInApp == 1 && !TryDate.questions){
            if(TryDate.callNeededIfLeft){
                Intent the_intent = new Intent("trydateCallback");
                the_intent.putExtra("action", "stopLikeTimer");
                the_intent.putExtra("isInside",true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(the_intent);
            } else {
                TryDate.callNeededIfLeft = true;
            }
        }
        // Resets onLoadCrash to 0 on the first resume of this instance; isLoadSuccess stops
        // further writes.
        if(!isLoadSuccess){
            try {
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                prefs.edit().putInt("onLoadCrash",0).apply();
                isLoadSuccess = true;
            } catch (Exception e){
                Log.e("debug","main - failed to set prefs");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The counterpart of onResume: pausing on the TryDate tab broadcasts isInside false, but
        // only once callNeededIfLeft has been set.
        if(pageInApp == 1 && !TryDate.questions && TryDate.callNeededIfLeft){
            Intent the_intent = new Intent("trydateCallback");
            the_intent.putExtra("action", "stopLikeTimer");
            the_intent.putExtra("isInside",false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(the_intent);
        }
        // While paused, tab 1 reads as −1, so the pageInApp == 1 checks fail until onResume flips
        // the sign back.
        pageInApp *= -1;
        ((AppDelegate)getApplication()).activityStartEnd(false,this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null result does nothing, not even the call to super.
        if (data!=null) {
           if (data.hasExtra("fragReturn")) {
               // FragmentActivity's onActivityResult hands the result on to the fragment that
               // started the request; only data carrying "fragReturn" gets there.
               super.onActivityResult(requestCode, resultCode, data);
           }else if (data.hasExtra("fromBiographySignUp")) {
                // Finishes and restarts with the same intent plus fromSignup true, so a new
                // instance runs onCreate from the beginning.
                finish();
                Intent intent = getIntent();
                intent.putExtra("fromSignup",true);
                startActivity(intent);
                return;
            } else {
                // Any other returned data rebuilds the pager through setupView, which also reads
                // "fromSignUp" again.
                SharedPreferences prefs = getSharedPreferences("info", MODE_PRIVATE);
                setupView(prefs,((AppDelegate)getApplication()));

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Counts the back stack of the platform FragmentManager; with no entries, the default back
        // handling runs.
        int backStackEntry = getFragmentManager().getBackStackEntryCount();
        if (backStackEntry == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
