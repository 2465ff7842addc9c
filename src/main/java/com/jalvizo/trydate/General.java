/*
 * Shows and edits the account settings screen as a ten-row list: first name, birth date, gender,
 * email, password, a Facebook link button and a delete-account entry, with spacer rows between.
 * onCreate loads the tbl_info row into the parallel titles and values arrays, and MyListAdapter
 * builds each row by position, with value row p reading values[p-1]. Name, birth date and gender
 * edits only record pending strings (newName, newBday, newSeek), which updatedIfNeeded validates,
 * writes locally and sends to the server on pause or back. Email, password and deletion are
 * handled by other activities whose results return through onActivityResult, while isFbLogin
 * routes results to the Facebook callback manager during a login.
 */
package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class General extends AppCompatActivity {
    /**
     * True when the default locale lays text out left to right; row gravity is mirrored when
     * false.
     */
    boolean isLTR;
    CallbackManager callbackManager;
    /**
     * Set when the Facebook button is clicked, so the next activity result and the pause/resume
     * pair belong to the Facebook login flow rather than to this screen.
     */
    boolean isFbLogin;
    /**
     * titles holds one label per list position; values holds data for positions 1 to 5 at index
     * position-1, where index 1, 2 and 4 are [raw, shown] pairs and index 0 and 3 are plain
     * strings.
     */
    JSONArray titles,values;
    ArrayAdapter<Integer> adapter;
    float dpSize;
    Context context;
    /**
     * The old values mirror what is stored; an empty new value means no pending change for that
     * field.
     */
    String oldName,oldBday,oldSeek,newName,newBday,newSeek;
    /**
     * mon is zero-based; minRowH is the minimum row height in pixels.
     */
    int day,mon,year,minRowH,isEmailChange;
    /**
     * isUpdating blocks a second save while one is in progress or after the back path has started
     * finishing; is17SDK gates the start/end margin setters added in API 17.
     */
    boolean isUpdating=false,is17SDK;
    /**
     * Passed to getRandomBgImg as the previous image, starting from 0.
     */
    int lastBgImg=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        // Pans the window instead of resizing it, so the focused name field stays visible above
        // the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        context=this;
        isFbLogin=false;
        is17SDK= Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;
        isLTR= TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR;
        AppDelegate del=((AppDelegate)getApplication());del.restartAppInitialize(this);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null)actionBar.setTitle("Account");
        ActionBar act = getSupportActionBar(); if (act != null) act.setDisplayHomeAsUpEnabled(true);
        lastBgImg =((AppDelegate)getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(getWindow(),null, lastBgImg,false);
        ArrayList<Integer> amount=new ArrayList<>();
        // Text size in dp, capped at 20 so rows stay compact on large settings.
        dpSize=Math.min(del.getDpSize(),20);
        // Empty strings mark that nothing has been edited yet.
        newName=newSeek=newBday="";isEmailChange=-1;
        // Each index equals a list position; the empty entries at 0, 6 and 8 are spacer rows. If
        // parsing fails, the catch builds the same ten entries by hand.
        try{titles=new JSONArray("['','First Name','Date of Birth','Gender','Email','Password','','Unlink Account from Facebook','','Delete Account']");}
        catch(JSONException e){titles=new JSONArray();
            titles.put("");titles.put("First Name");titles.put("Date of Birth");titles.put("Gender");titles.put("Email");titles.put("Password");titles.put("");titles.put("Unlink Account from Facebook");titles.put("");titles.put("Delete Account");
            Log.e("error", "General - failed to create titles jsonarray:"+e);e.printStackTrace();}

        values = new JSONArray();
        // Only the first row of the result is read.
        Cursor c=new DBManager().select("select nm,bday,seek,email,pass from tbl_info",null);
        if(c.getCount()>0) {
            c.moveToFirst();

            oldName=c.getString(0);values.put(oldName);
            DateFormat dateFormat=del.formatLocalDate(this);
            // The birth date is stored as epoch seconds, so it is multiplied by 1000 before
            // formatting; values[1] becomes [seconds as text, localized date].
            oldBday=c.getString(1);long myBday=c.getInt(1)*1000L;String dob = dateFormat.format(myBday);JSONArray bdayInfo = new JSONArray();bdayInfo.put(oldBday);bdayInfo.put(dob);
            SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd/yyyy");
            // Formatting as MM/dd/yyyy and splitting on '/' yields month, day and year as separate
            // fields.
            String datenew = dayFormat.format(myBday);String[] dobStr = datenew.split("/");
            // The month is made zero-based; the date-change handler adds one back before parsing.
            mon = Integer.parseInt(dobStr[0]);mon = mon - 1;day = Integer.parseInt(dobStr[1]);year = Integer.parseInt(dobStr[2]);
            values.put(bdayInfo);
            // A seek value below 3 is labelled Male, 3 or more Female; values[2] becomes [seek,
            // label].
            int seek=c.getInt(2);oldSeek=""+seek;JSONArray genderInfo=new JSONArray();genderInfo.put(seek);if(seek<3)genderInfo.put("Male");else genderInfo.put("Female");
            values.put(genderInfo);
            values.put(c.getString(3));//email
            // An empty stored password is shown as a Create Password prompt instead of the masked
            // text.
            JSONArray passInfo=new JSONArray();String curPass=c.getString(4);int len=curPass.length();if(len>0){passInfo.put(curPass);passInfo.put("* * * * * * *");}else{passInfo.put("");passInfo.put("Create Password");}
            values.put(passInfo);
        }
        c.close();
        // The loop runs titles.length() times (i from 9 down to 0 for ten titles); only the count
        // of items matters, since getView builds rows by position.
        for(int i=titles.length();--i!=-1;)amount.add(1);adapter=new MyListAdapter(amount);
        ListView list=(ListView)findViewById(R.id.listView);list.setDividerHeight(1);list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {switch (position) {
                // Position 4 (Email) opens Password with pageType 1 and position 5 (Password) with
                // pageType 0, both under request code 1.
                case 4: case 5:Intent intent = new Intent(context, Password.class);intent.putExtra("pageType", (position==4)?1:0);startActivityForResult(intent, 1);break;
                // Gender uses the context menu registered on the R.id.one value view.
                case 3:openContextMenu(findViewById(R.id.one));break;
            }
            }});

//START set up facebook
        try {
            // The SDK is initialized before the token tracker and login button are created; any
            // failure in this block is swallowed.
            FacebookSdk.sdkInitialize(this);
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            new AccessTokenTracker() { //only on logout
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, final AccessToken currentAccessToken) {
                    // Reacts only when the token becomes null, waits 300 ms, then posts the unlink
                    // question to the UI thread.
                    if (currentAccessToken == null) {try{Thread.sleep(300);
                            try {isFbLogin = false;runOnUiThread(new Runnable() {public void run() {
                                    new AlertDialog.Builder(context).setTitle("Facebook").setMessage("Would you also like to unlink your Facebook account from TryDate database?").setCancelable(false).setNegativeButton("No", null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {String currPass="";Cursor c=new DBManager().select("select pass from tbl_info", null);if(c.getCount()>0){c.moveToFirst();currPass=c.getString(0);}c.close();
                                                // Unlinking is allowed only when the stored password
                                                // is longer than five characters, so the account
                                                // keeps a way to sign in; it clears the link on the
                                                // server with empty id and password and removes the
                                                // saved fb_id.
                                                if(currPass.length()>5){fb_infoEdit("", "");getSharedPreferences("info", Context.MODE_PRIVATE).edit().remove("fb_id").apply();}else{
                                                    new AlertDialog.Builder(context).setTitle("Facebook").setMessage("Please create a password before unlinking Facebook from your account.").setCancelable(false).setNegativeButton("Okay", null).create().show();}
                                            }
                                        }).create().show();
                                }});
                            }catch(Exception e){Log.e("error","General maybe (trying to run main thread)Activity isnt running?"+e);}
                        }catch(InterruptedException e){e.printStackTrace();Log.e("error","failed to sleep in general");}}
                }
            };
        } catch(Exception e){}
    //END set up facebook

        float density=getResources().getDisplayMetrics().density;
        // Example: dpSize 20 at density 2 gives (20+28)*2 = 96 pixels.
        minRowH=(int)((dpSize+28)*density);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // While a Facebook login is in progress every result goes to the callback manager;
        // otherwise only RESULT_OK results from the Password and DeleteAccount screens are
        // handled.
        if(isFbLogin) {callbackManager.onActivityResult(requestCode, resultCode, intent);}
        else if(resultCode==RESULT_OK){if(intent.hasExtra("newEmail")){String newEmail=intent.getStringExtra("newEmail");try{if(!newEmail.equals(values.getString(3))){values.put(3,newEmail);
            TextView emailVal=(TextView)findViewById(R.id.four);if(emailVal!=null)emailVal.setText(newEmail);//if active show
        }}catch(JSONException e){e.printStackTrace();}
        }else if(intent.hasExtra("newPass")){String newPass=intent.getStringExtra("newPass");try{if(!newPass.equals(values.getJSONArray(4).getString(0))){JSONArray passInfo=new JSONArray();passInfo.put(newPass);int len=newPass.length();String shownPass="";if(len>0){shownPass="* * * * * * *";}else{shownPass="Create Password";}passInfo.put(shownPass);values.put(4, passInfo);
            TextView passVal=(TextView)findViewById(R.id.five);if(passVal!=null)passVal.setText(shownPass);//if active show
        }}catch(JSONException e){Log.e("error","general - error getting result from password class:"+e);e.printStackTrace();}
        }else if(intent.hasExtra("page")&&intent.getStringExtra("page").equals("deleteAccount")){Intent resultIntent =getIntent();resultIntent.putExtra("fragReturn", "");resultIntent.putExtra("page", "deleteAccount");setResult(RESULT_OK, resultIntent);finish();
        }
        }
    }
    /**
     * Each call creates a new CallbackManager that replaces the field, so results go to the most
     * recently built button.
     */
    LoginButton fbBtn(){callbackManager = CallbackManager.Factory.create();LoginButton fb=new LoginButton(this);fb.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpSize);fb.setAlpha(0.7f);
        DisplayMetrics size=getResources().getDisplayMetrics();AbsListView.LayoutParams params=new AbsListView.LayoutParams(size.widthPixels,minRowH);fb.setLayoutParams(params);
        // Asks for profile, email, birthday and photo read permissions.
        fb.setReadPermissions("public_profile", "email", "user_birthday", "user_photos");
        // Marks the login flow before the SDK leaves this activity, so onPause and onResume skip
        // their start/end reporting.
        fb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){isFbLogin=true;}});
        fb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {@Override public void onSuccess(LoginResult loginResult) {
                // After login, a Graph me request reads the user id, saves it as fb_id and links
                // it on the server with a password derived by encryptFbPass; the other requested
                // fields are not read here.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback(){@Override
                    public void onCompleted(JSONObject object, GraphResponse response) {try{String fb_id=response.getJSONObject().getString("id");if(fb_id!=null){getSharedPreferences("info",Context.MODE_PRIVATE).edit().putString("fb_id",fb_id).apply();fb_infoEdit(fb_id,((AppDelegate) getApplication()).encryptFbPass(fb_id));}}catch(JSONException e){e.printStackTrace();Log.e("error","Account - facebook login, failed to get user info");}}
                });Bundle parameters = new Bundle();parameters.putString("fields", "email,first_name,verified,birthday");request.setParameters(parameters);request.executeAsync();
            }

            @Override
            public void onCancel() {Log.e("error", "user canceled fb connection");
            }

            @Override
            public void onError(FacebookException exception) {Log.e("error","failed to connect:"+exception);
            }
        });return fb;
    }
    /**
     * Builds ['edit_fbInfo',{},fb_id,fb_pass], prefixes it with the stored id "i" as [['i'],
     * payload] and sends it; a success dialog shows only when send returns 1 or more and fb_id is
     * non-empty, so an unlink shows nothing.
     */
    void fb_infoEdit(String fb_id,String fb_pass) {try{JSONArray infoSend = new JSONArray("['edit_fbInfo',{}]");infoSend.put(fb_id);infoSend.put(fb_pass);
            // The id is spliced into JSON text, so a value that breaks the syntax throws and is
            // caught and logged below.
            if(((AppDelegate) getApplication()).send(0
                    ,new JSONArray("[['"+getSharedPreferences("info",Context.MODE_PRIVATE).getString("i","")+"'],"+infoSend+"]"),true)>=1
                    ){if(!fb_id.equals("")){new AlertDialog.Builder(context).setTitle("Success").setMessage("You have successfully linked your Facebook account.").setCancelable(false).setNegativeButton("Okay", null).create().show();}}
        }catch(Exception e){Log.e("error","General - fb_infoEdit() failed to convert json:"+e);e.printStackTrace();}
    }
    /**
     * Returns true for a name of up to 20 characters made of letters, whitespace, apostrophes,
     * periods and hyphens with at most one space character; otherwise shows the matching alert and
     * returns false. Example: Mary Ann passes, Mary Ann Lee fails on the second space.
     */
    boolean nameVerification(String username){
        boolean isOk=false;String err=null;if(username.length()>20){isOk=false;err="First name should not exceed 20 characters.";}else{
            String pattern = "(?:^[\\p{L}\\s'.-]+$)";
            Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher verify=r.matcher(username);if(!verify.matches())err="First name should contain only letters.";else{int pos=username.indexOf(" ");
                if(pos!=-1){pos=username.indexOf(" ",pos+1);if(pos!=-1)err="First name should not contain more than one blank space.";else isOk=true;}else isOk=true;}}
        if(err!=null)new AlertDialog.Builder(context).setTitle("Alert").setMessage(err).setCancelable(false).setNegativeButton("Okay", null).create().show();else isOk=true;return isOk;
    }
    /**
     * Saves pending name, birth date and gender edits, then finishes with a result when withBack
     * is true. A failed name or age check returns early without finishing, so the user stays on
     * the screen to correct it.
     */
    void updatedIfNeeded(boolean withBack){
        // On the back path isUpdating stays true, so the onPause call made while finishing does
        // nothing.
        if(!isUpdating) {
            isUpdating=true;
            if(!newName.equals("")||!newBday.equals("")||!newSeek.equals("")) {
                boolean updateExists = false;ContentValues cv=new ContentValues();
                if(!newName.equals("")) {
                    // An unchanged value is cleared so it is neither saved nor sent.
                    if(!newName.equals(oldName)) {
                        if(nameVerification(newName)){cv.put("nm", newName);updateExists=true;} else{isUpdating=false;return;}
                    }else{newName="";}
                }
                if(!newBday.equals("")) {
                    if(!newBday.equals(oldBday)) {
                        // newBday is epoch seconds, so the difference is the age in seconds.
                        long curTs=System.currentTimeMillis()/1000;long diff=curTs-Integer.parseInt(newBday);
                        //about 18 years in seconds
                        if(diff<568024668L){new AlertDialog.Builder(context).setTitle("Alert").setMessage("You must be at least 18 years old to use TryDate.").setCancelable(false).setNegativeButton("Okay", null).create().show();isUpdating=false;return;}
                        else{cv.put("bday", Integer.parseInt(newBday));oldBday=newBday;updateExists=true;}
                    }else{newBday="";}
                }
                // oldName is updated only after all checks pass, since the birth date check can
                // still return early.
                if(!newName.equals(""))oldName=newName;
                if(!newSeek.equals("")) {
                    if(!newSeek.equals(oldSeek)) {
                        cv.put("seek", Integer.parseInt(newSeek));oldSeek=newSeek;updateExists=true;
                    }else{newSeek="";}
                }
                // A result of -1 means the local update failed; on the back path isUpdating stays
                // true, so a later back press skips saving and just finishes.
                if(updateExists){if(new DBManager().update("tbl_info",cv,"")==-1){
                    new AlertDialog.Builder(context).setTitle("Error").setMessage("A problem occurred while saving your information. Please try again later.").setCancelable(false).setNegativeButton("Okay", null).create().show();if(!withBack)isUpdating=false;return;
                }else{
                    // Sends ['infoUpdate',{},'general',name,bday,seek] after the local save;
                    // fields that did not change go as empty strings.
                    try{JSONArray infoSend=new JSONArray("['infoUpdate',{},'general']");infoSend.put(newName);infoSend.put(newBday);infoSend.put(newSeek);
                        ((AppDelegate)getApplication()).send(0,new JSONArray("[['"+getSharedPreferences("info",Context.MODE_PRIVATE).getString("i","")+"'],"+infoSend+"]"),true);
                    }catch(JSONException e){Log.e("error","Biography - infoUpdate() failed to convert json:"+e);e.printStackTrace();}
                }}//end if updateExists
                // Pending edits are cleared whether or not anything was written.
                newName="";newBday="";newSeek="";if(!withBack)isUpdating=false;
            }
        }
        // Reached even when isUpdating was already set, so a repeated back press still closes the
        // screen.
        if(withBack){Intent intent =getIntent();intent.putExtra("fragReturn", "");setResult(RESULT_OK, intent);finish();}
    }
    /**
     * Offers only the opposite gender, with item id -1 for Female and 1 for Male, plus Cancel with
     * id 0; if the current value cannot be read both choices are offered.
     */
    @Override   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);menu.setHeaderTitle("Change Your Gender");
        try{if(values.getJSONArray(2).getInt(0)<3)menu.add(0,-1,0,"Female");else menu.add(0,1,0,"Male");
        }catch(JSONException e){menu.add(0,-1,0,"Female");menu.add(0,1,0,"Male");e.printStackTrace();}menu.add(0,0,0,"Cancel");
    }
    /**
     * Cancel (id 0) does nothing; the other ids ask for confirmation first. Returning false lets
     * normal menu handling continue.
     */
    @Override   public boolean onContextItemSelected(final MenuItem item) {
        final int genderChoice=item.getItemId();if(genderChoice==1 || genderChoice==-1){new AlertDialog.Builder(context).setTitle("Alert").setMessage("Change your gender to "+((genderChoice==-1)?"Female":"Male")+"?").setCancelable(false).setNegativeButton("Cancel", null).setPositiveButton("Yes", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // Switching to Female adds 3 to the seek value and to Male subtracts 3, e.g. 1
                // becomes 4; values[2] and newSeek change only when the current value is on the
                // other side of 3.
                switch(genderChoice){case -1:((TextView)findViewById(R.id.one)).setText("Female");try{int prevSeek=values.getJSONArray(2).getInt(0);if(prevSeek<3){newSeek =(prevSeek+3)+"";
                    JSONArray newA=new JSONArray();newA.put(prevSeek+3);newA.put("Female");values.put(2,newA);}}catch(Exception e){Log.e("error","failed to updated general gender array:"+e);e.printStackTrace();}break;
                    case 1:((TextView)findViewById(R.id.one)).setText("Male");try{int prevSeek=values.getJSONArray(2).getInt(0);if(prevSeek>2) {newSeek = (prevSeek - 3) + "";JSONArray newA=new JSONArray();newA.put(prevSeek-3);newA.put("Male");values.put(2,newA);}}catch(Exception e){Log.e("error","failed to updated general gender array:"+e);e.printStackTrace();}break;
                }
            }
        }).create().show();
        }return false;
    }
    /**
     * The up arrow goes through onBackPressed so pending edits are saved.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {if (item.getItemId() == android.R.id.home) onBackPressed();return super.onOptionsItemSelected(item);}
    /**
     * Back is handled entirely by updatedIfNeeded, which calls finish itself.
     */
    @Override   public void onBackPressed() {updatedIfNeeded(true);}
    @Override   protected void onResume() {super.onResume();
        // Returning from the Facebook login screen only resets the flag, since the matching
        // onPause skipped the end call.
        if(!isFbLogin){((AppDelegate)getApplication()).activityStartEnd(true,this);}else{isFbLogin=false;}
    }
    @Override   protected void onPause() {super.onPause();
        // Saves pending edits each time the screen is left, without finishing.
        updatedIfNeeded(false);
        if(!isFbLogin){((AppDelegate)getApplication()).activityStartEnd(false,null);}
    }

    /**
     * Builds each row from its position alone; the Integer items only set the row count.
     */
    private class MyListAdapter extends ArrayAdapter<Integer> {
        public MyListAdapter(ArrayList<Integer> amount) {super(General.this, 0, amount);}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call and convertView is not used, so the ids set below
            // refer to the most recently built row.
            View view=null;Context ctx=context;DisplayMetrics size=getResources().getDisplayMetrics();
            float density=size.density;int screenW=size.widthPixels;int xstart=(int)(15*density);
            switch(position){
            // Spacer rows 0 and 6 are 30 dp tall. Row 8 fills the height left after ten
            // minimum-height rows, at least 10 dp; e.g. height 1920, minRowH 96, density 2 gives
            // (1920-960)/2 = 480 dp.
            case 0:case 6: case 8:TextView txt=new TextView(ctx); double diff=30;
                if(position==8){diff=size.heightPixels-(minRowH*10);diff/=density;diff=Math.max(10,diff);}
                txt.setLayoutParams(new AbsListView.LayoutParams(1, (int)(diff*density)));if(!isLTR){txt.setGravity(Gravity.RIGHT);}view=txt;break;
            // Row 7 is the Facebook login button.
            case 7:view = fbBtn();break;
            case 9:LinearLayout layout=new LinearLayout(ctx);view = layout;layout.setLayoutParams(new AbsListView.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT));layout.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView title = new TextView(ctx);title.setGravity(Gravity.CENTER);
                try{title.setText(titles.getString(position));}catch(JSONException e){e.printStackTrace();title.setText("N/A");Log.e("error", "failed to get title in general page getview:"+e);}
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpSize);title.setTextColor(0xFFFF9999);
                title.measure(View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The delete label is as wide as its text and at least two thirds of a row tall.
                layout.addView(title, new LinearLayout.LayoutParams(title.getMeasuredWidth(),Math.max(title.getMeasuredHeight()+(int)(4*density),(int)(minRowH/1.5))));
                // Only the label opens DeleteAccount, under request code 1; the surrounding layout
                // has no click listener.
                title.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {startActivityForResult(new Intent(context,DeleteAccount.class), 1);}});layout.setOnClickListener(null);
                break;
            default://names,pass etc
                layout=new LinearLayout(ctx);view=layout;AbsListView.LayoutParams params=new AbsListView.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The outer layout spans the screen as the list item; a second inner layout with a
                // translucent white background holds the label and the value.
                layout.setLayoutParams(params);layout=new LinearLayout(ctx);layout.setBackgroundColor(0xB3FFFFFF);layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams layoutP=new LinearLayout.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                title = new TextView(ctx);if(!isLTR){title.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);}else{title.setGravity(Gravity.CENTER_VERTICAL);}
                try{title.setText(titles.getString(position));}catch(JSONException e) {title.setText("N/A");e.printStackTrace();}
                // Measuring with zero specs gives the label its natural size, which fixes its
                // width and the start of the value.
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpSize);title.setTextColor(Color.BLACK);title.measure(0,0);int titleW=title.getMeasuredWidth();
                LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(titleW, title.getMeasuredHeight());if(is17SDK) {
                    titleP.setMarginStart(xstart);}else{titleP.leftMargin=xstart;}layout.addView(title,titleP);
                // Positions 1 and 2 (name and birth date) use an EditText; 3 to 5 use plain text
                // views.
                TextView title2;if(position<3) {//txt edit
                    final EditText input = new EditText(ctx);title2=input;
                    input.setPadding(0,0,0,0);if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                        input.setBackgroundDrawable(null);} else{input.setBackground(null);}
                    // The birth date field takes no typed input and cannot gain focus in touch
                    // mode, so a tap opens the date picker instead of the keyboard.
                    if(position==2) {input.setId(R.id.six);input.setInputType(InputType.TYPE_NULL);
                        // The picker gets a reference to this activity.
                        final DatePickerFragment picker=new DatePickerFragment();picker.general=General.this;
                        // A picker that is already attached has a fragment manager, so a second
                        // tap does not show a second dialog.
                        input.setFocusableInTouchMode(false);input.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {    if (picker.getFragmentManager() == null) {// show only one instance of the dialog
                            picker.show(getFragmentManager(), "datePicker");}}});
                    }else {input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);}
                    input.addTextChangedListener(new TextWatcher() {
                        public void onTextChanged(CharSequence s, int start, int before, int count) {//only on change
                            // For the birth date, the text change is taken as the picker's chosen
                            // date: year, mon+1 and day are parsed as local midnight and stored as
                            // epoch seconds, with the shown text kept as the display value.
                            if (position == 2) {
                                try{
                                    newBday=new SimpleDateFormat("yyyy-MM-dd").parse(year+ "-" + (mon+1) + "-" + day).getTime()/1000+"";
                                    JSONArray bdayInfo = new JSONArray();bdayInfo.put(newBday);bdayInfo.put(s.toString());values.put(1, bdayInfo);
                                }catch(ParseException e){Log.e("error","General - we failed to convert bday:"+e);e.printStackTrace();}catch(JSONException e) {Log.e("error", "Genral - failed to insert into values the bday:" + e);e.printStackTrace();}
                            } else {newName=s.toString();try{values.put(0,(newName));}
                                catch(JSONException e) {Log.e("error", "Genral - failed to insert into values the name:" + e);e.printStackTrace();}}
                        }
                        // Only onTextChanged is needed to track edits.
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}public void afterTextChanged(Editable s) {}
                    });
                } else {title2=new TextView(ctx);
                    if(position==3) {
                        // Registers the gender view for the context menu and opens it on tap as
                        // well as long press.
                        registerForContextMenu(title2);title2.setId(R.id.one);title2.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {openContextMenu(findViewById(R.id.one));}});
                    }else if(position==4){title2.setId(R.id.four);}else if(position==5){title2.setId(R.id.five);}}
                title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,dpSize);title2.setTextColor(Color.BLACK);title2.setTypeface(null, Typeface.BOLD);
                try{
                    // Positions 2, 3 and 5 show the second element of their [raw, shown] pair; 1
                    // and 4 show the plain string.
                    if(position==2||position==3||position==5){
                        title2.setText(values.getJSONArray(position-1).getString(1));
                        // A missing password is drawn in red to prompt the user.
                        if(position==5 && values.getJSONArray(position-1).getString(0).equals("")){title2.setTextColor(0xFFFF7373);}//if no pass
                    }else{
                        title2.setText(values.getString(position-1));
                    }
                }catch(JSONException e) {Log.e("error","General error at getview getting val:"+e);title2.setText("N/A");e.printStackTrace();}
                // Example: screen 1080, density 2, label 200 gives start 230, margins 4 and 20, so
                // the value width is 1080-230-4-20 = 826 pixels.
                int txtXStart=titleW+xstart;int marginR=(int)(10*density);int marginL=(int)(2*density);
                title2.measure(View.MeasureSpec.makeMeasureSpec(screenW-txtXStart-marginL-marginR, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Value height is its measured height plus 4 dp, but never below minRowH.
                LinearLayout.LayoutParams title2P=new LinearLayout.LayoutParams(screenW-txtXStart-marginL-marginR,Math.max(title2.getMeasuredHeight()+(int)(4*density),minRowH));
                if(is17SDK){title2P.setMarginEnd(marginR);title2P.setMarginStart(marginL);}else{title2P.rightMargin=marginR;title2P.leftMargin=marginL;}
                // In RTL layouts the value is aligned to the left, opposite the right-aligned
                // label.
                if(!isLTR){title2.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);}else{title2.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);}layout.addView(title2,title2P);
                ((LinearLayout)view).addView(layout,layoutP);break;
            }
            return view;
        }
    }
}
