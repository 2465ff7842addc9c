/*
 * Shows a screen where the user confirms account deletion by retyping the stored email address
 * and, optionally, giving a reason, then sends a delete request through the application's socket.
 * onCreate fills `titles` with content for each row. MyListAdapter turns each of the six positions
 * into a fixed widget: an alert header, two text fields, two spacers and a button. The button
 * checks the typed email against tbl_info, shows a blocking overlay, registers deleteCallback for
 * the "removeTokCallback" broadcast and sends the request. Either that broadcast or a 20-second
 * timeout removes the overlay, and a successful reply sets `deleted` so that onBackPressed returns
 * RESULT_OK to the caller.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteAccount extends AppCompatActivity{
    /**
     * Starts at 0 and is passed back into getRandomBgImg as the previous choice.
     */
    int lastBgImg=0;
    /**
     * True on API 17 and above, where setMarginStart exists; getView uses this to choose between a
     * start margin and a left margin.
     */
    boolean is17SDK;
    /**
     * Set to true only by deleteCallback on a reply that is not an error; onBackPressed reads it
     * to decide how to leave.
     */
    boolean deleted;
    /**
     * Row content indexed by list position: 0 is an array of [message, heading, boolean], 1 and 3
     * are field hints, 2 and 4 are empty spacer entries, and 5 is the button label.
     */
    JSONArray titles;
    float dpSize;
    ArrayAdapter<Integer> adapter;
    int minRowH;
    /**
     * Holds the pending 20-second timeout while a request is in flight; it is cleared either by
     * the timeout itself or by deleteCallback.
     */
    Handler failedToConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        // ADJUST_PAN pans the window so the focused field stays visible, instead of resizing the
        // list when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        is17SDK = android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;

        deleted=false;
        AppDelegate del=(AppDelegate)getApplication();
        del.restartAppInitialize(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {actionBar.setTitle("Delete Account");}
        ActionBar act = getSupportActionBar();
        if (act != null) {act.setDisplayHomeAsUpEnabled(true);}

        lastBgImg=((AppDelegate)getApplication()).getRandomBgImg(lastBgImg);
        del.setBackgroundImg(this.getWindow(), null, lastBgImg, false);

        final ArrayList<Integer> amount=new ArrayList<>();
        // The value is capped at 20; for example, a getDpSize of 24 yields 20.
        dpSize=Math.min(del.getDpSize(),20.0f);

        titles=new JSONArray();
        final JSONArray alertInfo=new JSONArray();
        alertInfo.put("Deleting your account will permanently:\n\n"+
                "\u2022 Delete all your profile and personal information.\n"+
                "\u2022 Delete your profile picture and all gallery photos.\n"+
                "\u2022 Delete all your conversations, matches, and messages.\n"+
                "\u2022 Delete all your previous likes/dislikes records.\n"+
                "\u2022 Delete all other information related to your account.");
        alertInfo.put("ENTER YOUR EMAIL ADDRESS");


        // Only the first tbl_info row is read. A seek value above 2 stores false, which getView
        // maps to female_alert; any other value, or an empty table, stores true, which maps to
        // male_alert.
        Cursor c = new DBManager().select("select seek from tbl_info",null);
        if(c.getCount()>0){
            c.moveToFirst();
            if(c.getInt(0)>2){alertInfo.put(false);}else{alertInfo.put(true);}						}else{
            alertInfo.put(true);
        }
        c.close();

        titles.put(alertInfo);
        titles.put("Email Address");
        titles.put("");
        titles.put("Tell Us Why");
        titles.put("");
        titles.put("Delete Account");

        // Row height in pixels for the fields and the button; for example, dpSize 20 at density 2
        // gives (28+20)*2 = 96 px.
        minRowH=(int)((28+dpSize)*getResources().getDisplayMetrics().density);

        int size=titles.length();
        // The pre-decrement adds one entry per title: with 6 titles, size goes 5..0 and the loop
        // stops at -1. getView reads only the position, never these values, so only the count
        // matters.
        while(--size!=-1){amount.add(1);}

        adapter = new MyListAdapter(amount);
        ListView list=(ListView)findViewById(R.id.listView);
        list.setDividerHeight(1);
        list.setAdapter(adapter);
    }

    /**
     * Builds a non-cancelable dialog whose single Okay button just dismisses it; any exception
     * while building or showing it is printed rather than thrown to the caller.
     */
    void showAlert(Context ctx, String title, String msg){
        try{
            AlertDialog alert=new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Okay",null)
                    .create();
            alert.show();
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Every position maps to a different widget type, so getView ignores convertView and builds a
     * new view on each call.
     */
    private class MyListAdapter extends ArrayAdapter<Integer>{
        public MyListAdapter(ArrayList<Integer> amount) {
            super(DeleteAccount.this,0,amount);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            Context ctx=DeleteAccount.this;
            final DisplayMetrics size=getResources().getDisplayMetrics();
            final float density = size.density;
            final int screenW=size.widthPixels;
            final int screenH=size.heightPixels;
            final int FULL_WIDTH=screenW;
            final int xstart=(int)(density*15);

            switch(position){
                case 0:
                    String title="";
                    String subtitle="";
                    int imgID=R.drawable.male_alert;
                    try {
                        // If any JSON read fails, the header falls back to empty text and the
                        // male_alert image.
                        final JSONArray jsonA = titles.getJSONArray(position);
                        title=jsonA.getString(0);
                        subtitle=jsonA.getString(1);
                        if(jsonA.getBoolean(2)){
                            imgID=R.drawable.male_alert;
                        }else{
                            imgID=R.drawable.female_alert;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("error","delete error:"+e);
                        title="";
                        subtitle="";
                        imgID=R.drawable.male_alert;
                    }
                    {
                        LinearLayout layout=new LinearLayout(ctx);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        ImageView imgAlert=new ImageView(ctx);
                        imgAlert.setImageResource(imgID);
                        // The image is a square 13.6% of screen height, centred by a margin; for
                        // example, 1920 px high and 1080 px wide gives dim 261 and a margin of
                        // (1080-261)/2 = 409 px.
                        int dim=(int)(screenH*0.136);
                        LinearLayout.LayoutParams imgP=new LinearLayout.LayoutParams(dim,dim);
                        if(is17SDK){
                            imgP.setMarginStart((screenW-dim)/2);
                        }else{
                            imgP.leftMargin=(screenW-dim)/2;
                        }
                        imgP.topMargin=(int)(density*15);
                        layout.addView(imgAlert,imgP);

                        TextView labelView=new TextView(ctx);
                        labelView.setText(title);
                        // The text scales with screen width; for example, 1080 px at density 3
                        // gives 1080*0.034/3 = 12.24, truncated to 12 dip.
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(int)(screenW*0.034/density));
                        int dp20=(int)(density*20);
                        // The label is the screen width minus 20dp on each side, matching the left
                        // and right margins set below.
                        LinearLayout.LayoutParams labelViewP=new LinearLayout.LayoutParams(screenW-2*dp20,ViewGroup.LayoutParams.WRAP_CONTENT);
                        labelViewP.leftMargin=dp20;
                        labelViewP.rightMargin=dp20;
                        labelViewP.bottomMargin=dp20;
                        labelViewP.topMargin=dp20;
                        layout.addView(labelView,labelViewP);
                        // The outer layout is a direct child of the ListView, so it needs
                        // AbsListView layout params rather than LinearLayout ones.
                        layout.setLayoutParams(new AbsListView.LayoutParams(FULL_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView txt=new TextView(ctx);
                        txt.setText(subtitle);
                        txt.setPadding(xstart,(int)(density*4),xstart,0);
                        txt.setTextColor(Color.GRAY);
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                        txt.setLayoutParams(new LinearLayout.LayoutParams(FULL_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
                        layout.addView(txt);

                        v=(View)layout;
                    }
                    break;
                case 1:
                case 3:
                    String hint="";
                    try {
                        hint = titles.getString(position);
                    }catch(JSONException e){e.printStackTrace();Log.e("error","del error(2):"+e);}
                    EditText editText=new EditText(ctx);
                    int padd=(int)(15*density);
                    editText.setPadding(padd, 0, padd, 0);
                    editText.setHint(hint);
                    editText.setBackgroundColor(0xB3FFFFFF);
                    // The ids one and three let the button's click handler find these fields
                    // through the activity's findViewById.
                    if(position==1){
                        editText.setId(R.id.one);

                    }else{
                        editText.setId(R.id.three);
                        // Only the reason field, row 3, gets the 5dp right and bottom padding,
                        // which overrides the 15dp right padding set above.
                        editText.setPadding(editText.getPaddingLeft(),editText.getPaddingTop(),(int)(density*5),(int)(density*5));
                    }
                    editText.setLayoutParams(new AbsListView.LayoutParams(FULL_WIDTH,minRowH));
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    v=(View)editText;
                    break;
                case 2:
                case 4:
                    // spacer row
                    TextView spacer=new TextView(ctx);
                    // A 1-px-wide, 30dp-high blank row that separates the fields from the button.
                    spacer.setLayoutParams(new AbsListView.LayoutParams(1,(int)(density*30)));
                    v=(View)spacer;
                    break;
                case 5:
                    String buttonText="";
                    try {
                        buttonText = titles.getString(position);
                    }catch(JSONException e){e.printStackTrace();Log.e("error","del error(3):"+e);}
                    Button update=new Button(ctx);
                    update.setBackgroundColor(0xB3FFFFFF);
                    update.setText(buttonText);
                    update.setTypeface(null, Typeface.BOLD);
                    update.setTextColor(0xFFFF7373);
                    update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the stored email and password; if the table is empty, both
                            // fall back to empty strings.
                            Cursor c = new DBManager().select("select email,pass from tbl_info",null);
                            String currEmail,currPass;
                            if(c.getCount()>0){
                                c.moveToFirst();
                                currEmail=c.getString(0);
                                currPass=c.getString(1);						}else{
                                currEmail="";currPass="";
                            }
                            c.close();

                            final Context context=DeleteAccount.this;
                            final String email=((TextView) DeleteAccount.this.findViewById(R.id.one)).getText().toString().trim();
                            // Both sides are trimmed and lowercased, so case and surrounding
                            // spaces do not matter when matching the email.
                            if(currEmail.trim().toLowerCase().equals(email.trim().toLowerCase())){
                                final AppDelegate del = (AppDelegate) DeleteAccount.this.getApplication();
                                final SharedPreferences prefs = context.getSharedPreferences("info" ,MODE_PRIVATE);
                                final String myUserId = prefs.getString("i", "");
                                final String devId = prefs.getString("devId","");
                                displayOverlay(del);
                                // The receiver is registered before the send so that a fast reply
                                // is still caught; removeOverlay is where it is unregistered.
                                LocalBroadcastManager.getInstance(context).registerReceiver(deleteCallback,new IntentFilter("removeTokCallback"));
                                final JSONArray sendP;
                                try {
                                    // The payload keeps this order: the action name and callback
                                    // object, then the password, the email, the fb_id preference
                                    // and the reason.
                                    sendP = new JSONArray("['delAccount',{'callback':'removeTokCallback'}]");
                                    sendP.put(currPass);
                                    sendP.put(currEmail);
                                    sendP.put(prefs.getString("fb_id",""));
                                    String reason="";
                                    // If the reason field cannot be read, the reason is left empty
                                    // and the request still goes out.
                                    try{reason=((TextView)findViewById(R.id.three)).getText().toString();}catch(Exception e){}
                                    sendP.put(reason);
                                    // The payload is wrapped as [[userId, devId], payload]. It is
                                    // sent only when the socket flag is set and send returns at
                                    // least 1; otherwise the overlay is removed at once with the
                                    // network error alert.
                                    if(del.isSocketConnected && del.send(0,new JSONArray("[["+"'"+myUserId + "','" + devId + "'],"+sendP+"]"),false)>=1) {
                                        failedToConnect=new Handler();
                                        // After 20000 ms with no reply, the handler reference is
                                        // cleared and the overlay is removed with the network
                                        // error alert.
                                        failedToConnect.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                failedToConnect=null;
                                                removeOverlay(true, DeleteAccount.this);
                                            }
                                        }, 20000);
                                    }else{
                                        removeOverlay(true, context);
                                    }
                                } catch (JSONException e) {
                                    Log.e("error","delete (2) failed to convert json:"+e);
                                    e.printStackTrace();
                                }
                            }else{
                                showAlert(context, "Error", "Please enter the correct email address associated with your account.");
                            }
                        }
                    });
                    update.setLayoutParams(new AbsListView.LayoutParams(FULL_WIDTH, minRowH));
                    v=(View)update;
                    break;
                default:
                    v=new View(ctx);
            }

            return v;
        }
    }

    /**
     * Receives the server reply for "removeTokCallback". It cancels the pending timeout and
     * removes the overlay, then either reports an "err" action and restarts the socket, or marks
     * the account deleted and leaves through onBackPressed.
     */
    private BroadcastReceiver deleteCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            failedToConnect.removeCallbacksAndMessages(null);
            failedToConnect=null;
            removeOverlay(false, ctx);

            if(intent.getStringExtra("action").equals("err")){
                showAlert(DeleteAccount.this, "Error","There was a problem communicating with server, please check your network connection and try again.");
                ((AppDelegate)getApplication()).restartSocket();
            }else{
                deleted = true;
                onBackPressed();
            }
        }
    };
    /**
     * Fades the overlay found by id two out over 200 ms and detaches it from relParent when the
     * animation ends. It always unregisters deleteCallback; err true shows the network message,
     * otherwise an alert with a null title and message is shown.
     */
    void removeOverlay(boolean err, Context ctx){
        final View overlay=findViewById(R.id.two);
        if(overlay!=null){
            overlay.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    RelativeLayout relParent=(RelativeLayout)findViewById(R.id.relParent);
                    if(relParent!=null){relParent.removeView(overlay);}
                }
            });
        }
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(deleteCallback);
        if(err){
            showAlert(ctx,"Error","Please check your network connection before deleting your account or try again later.");
        }else{
            showAlert(ctx,null,null);
        }
    }
    @Override
    public void onBackPressed(){
        // Before a successful deletion, back behaves normally and returns no result.
        if(!deleted){
            super.onBackPressed();
        }else{
            // Reuses the launching intent, tags it with page "deleteAccount", drops the newPass
            // and newEmail extras, and returns it with RESULT_OK.
            Intent intent=getIntent();
            intent.putExtra("page","deleteAccount");
            intent.removeExtra("newPass");intent.removeExtra("newEmail");
            setResult(Activity.RESULT_OK,intent);
            DeleteAccount.this.finish();
        }
    }
    void displayOverlay(AppDelegate del){
        // A translucent layer whose touch listener returns true, consuming every touch so the list
        // cannot be used while the request is pending.
        final LinearLayout overlay=new LinearLayout(this);
        overlay.setBackgroundColor(0x33FFFFFF);
        overlay.setGravity(Gravity.CENTER);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {return true;}
        });
        ProgressBar spinner=new ProgressBar(this,null,android.R.attr.progressBarStyleLargeInverse);
        overlay.addView(spinner,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // The overlay starts fully transparent and fades in over 200 ms once it is added; id two
        // is how removeOverlay finds it later.
        overlay.setAlpha(0);
        overlay.setId(R.id.two);
        DisplayMetrics size=getResources().getDisplayMetrics();
        // Height is the screen height minus del.getTopHeight(2).
        overlay.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels,size.heightPixels-del.getTopHeight(2)));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout relParent=(RelativeLayout)findViewById(R.id.relParent);
                relParent.addView(overlay);
                overlay.animate().setDuration(200).alpha(1);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it follows the same deleted check as the back
        // button.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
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
