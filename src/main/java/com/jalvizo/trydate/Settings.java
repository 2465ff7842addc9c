/*
 * Shows the settings screen as a fragment. A grid's first two cells draw the user's background
 * banner and round avatar from image names stored in tbl_info, and each later cell is an
 * icon-and-label row for one option. Tapping a cell starts the matching activity for a result,
 * opens a web page or the SMS composer, or asks to sign out. Signing out logs out of Facebook,
 * covers the screen with a spinner overlay, sends a removeTok request over the app socket and
 * waits up to 20 seconds for a local broadcast reply. While the fragment's menu is visible, a
 * timer fades in a new random background every two minutes.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends Fragment {

    /**
     * Image file names read by getImageNames: the first entry of all_imgs (the avatar) and the
     * third entry (the banner). They stay null until a readable value is found, and they keep
     * their old values when a later read finds nothing.
     */
    String prevCircleN=null,prevBgImgName=null;
    /**
     * Grid labels indexed by position; the click switch and the adapter's icon switch both rely on
     * this exact order.
     */
    List<String> options;
    /**
     * Index of the current random background, passed back to getRandomBgImg so the delegate can
     * choose the next one.
     */
    int lastBgImg=0;
    /**
     * Background-rotation timer, created when the menu becomes visible and cancelled when it is
     * hidden or when MainActivity.pageInApp drops below zero.
     */
    Timer bgChange=null;
    /**
     * Timeout handler for the signout request; it is non-null only while a server reply is still
     * awaited, so the receiver knows to cancel it.
     */
    Handler failedToConnect;
    /**
     * is17SDK selects the relative-padding calls available from API 17, and isLTR decides which
     * way the avatar cell is shifted.
     */
    boolean is17SDK=Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1,isLTR=TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())== ViewCompat.LAYOUT_DIRECTION_LTR;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Builds the screen: it reinitialises the app through the delegate, shows a random
        // background, clears the stored GPS value, loads the image names and user name, then wires
        // the grid adapter and click handler.
        View rootView=inflater.inflate(R.layout.activity_settings, container, false);
        final Context ctx=rootView.getContext();
        final AppDelegate del=((AppDelegate) ctx.getApplicationContext());
        del.restartAppInitialize(ctx);

        // Passing the previous index lets the delegate pick the next background relative to the
        // one already shown.
        lastBgImg=del.getRandomBgImg(lastBgImg);
        del.setBackgroundImg(null,(RecyclingImageView) rootView.findViewById(R.id.bgImg),lastBgImg,false);

        //init grid
        GridView list=(GridView) rootView.findViewById(R.id.settingGrid);

        // Blanks the myGPS column of every tbl_info row each time the settings view is created.
        DBManager dbManager=new DBManager(); dbManager.execQuery("update tbl_info set myGPS=''");
        String myUserNm=getImageNames(dbManager);
        // Index 0 is a placeholder for the banner cell and index 1 holds the user name shown under
        // the avatar; indexes 2–11 are row labels.
        options=Arrays.asList("img",myUserNm,"Profile","Discovery","Account","Notifications","Privacy","Terms of Use","Safety","About","Share the Love","Signout");
        list.setAdapter(new SettingAdapter(ctx));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions 0–2 (banner, avatar, Profile) all open the user's own profile, shown
                // by the empty userId. Every activity is started with request code 1, so
                // onActivityResult can react to what it returns.
                switch(position){
                    case 0:case 1:case 2:
                        intent=new Intent(ctx,ProfileView.class); intent.putExtra("userId","");
                        startActivityForResult(intent,1); break;
                    case 3: startActivityForResult(new Intent(ctx,Discovery.class),1); break;
                    case 4: startActivityForResult(new Intent(ctx,General.class),1); break;
                    case 5: startActivityForResult(new Intent(ctx,Notification.class),1); break;
                    // Java matches the explicit cases 10 and 11 first, so default only handles
                    // positions 6–9. Positions 6–8 each get a url extra, and position 9 opens
                    // Webview with no url.
                    default:
                        intent=new Intent(ctx,Webview.class);
                        if(position==6)
                            intent.putExtra("url","https://www.example-app.example/privacy.html");
                        else if(position==7)
                            intent.putExtra("url","https://www.example-app.example/terms.html?app");
                        else if(position==8)
                            intent.putExtra("url","https://www.example-app.example/safety.html");
                        startActivityForResult(intent,1);
                        break;
                    case 10:
                        // Any failure to open an SMS app is swallowed, so the tap simply does
                        // nothing.
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("sms:"));
                            sendIntent.putExtra("sms_body", "Hey, just wanted to share with you a cool dating app called TryDate. It connects people like never before. Check it out…");
                            startActivity(sendIntent);
                        } catch (Exception e) {}
                        break;
                    case 11:
                        // The fragment's own view is used for the dialog context; if the view is
                        // already gone, no dialog is shown.
                        View rootView=getView();
                        if(rootView!=null) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(rootView.getContext());
                            adb.setTitle("Signout?").setMessage("Only recent messages are backed up upon signout, do you wish to continue?").setCancelable(true).setNegativeButton("Cancel", null).
                                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A null context marks this as a signout started from
                                            // inside the fragment, so the overlay and alerts are
                                            // used.
                                            signout(null);
                                        }
                                    });
                            adb.create().show();
                        }
                        break;
                }
            }
        });
        return rootView;
    }

    /**
     * Reads the first tbl_info row and returns its nm column as the user name. As side effects it
     * sets prevCircleN from all_imgs[0] and prevBgImgName from all_imgs[2]. A failure anywhere
     * outside the inner catches, such as an empty table, returns "N/A".
     */
    String getImageNames(DBManager dbManager){
        String myUserNm;
        JSONArray all_imgs;
        try {
            Cursor c=dbManager.select("select all_imgs,nm from tbl_info",null); c.moveToFirst();
            myUserNm=c.getString(1);
            // Unparseable JSON is treated as an empty array, so neither image field changes and
            // only the name is used.
            try { all_imgs=new JSONArray(c.getString(0)); } catch(Exception e){
                e.printStackTrace();
                Log.e("error","sett - failed to convert json array");
                all_imgs=new JSONArray();
            }
            c.close();
            int allCount=all_imgs.length();
            if(allCount!=0) {
                try {
                    prevCircleN = all_imgs.getString(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With exactly two entries, getString(2) throws and is caught, so prevBgImgName
                // keeps its earlier value.
                if (allCount != 1) {
                    try {
                        String imgName = all_imgs.getString(2);
                        // The value "add" marks an empty banner slot and is never stored as a file
                        // name.
                        if (!imgName.equals("add"))
                            prevBgImgName = imgName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) { myUserNm="N/A"; }
        return myUserNm;
    }

    /*signout----------------------------------------------------------------------------------------*/
    public void signout(Context context){
        // context is non-null when signout is called from outside the fragment. In that case the
        // overlay and the timeout alert are skipped, because the fragment may have no view.
        boolean isApplaunched; Context ctx; //false=if signout from within app(context=null & getContext() - called inside fragment)
        if(context!=null){
            ctx=context; isApplaunched=true;
        }else{
            ctx=getContext(); isApplaunched=false;
        }
        //facebook logout
        try {
            // Facebook logout is best effort; any SDK error is ignored and the signout still
            // continues.
            FacebookSdk.sdkInitialize(ctx);
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        }catch(Exception e){}
        AppDelegate del=((AppDelegate) ctx.getApplicationContext());
        SharedPreferences prefs=ctx.getSharedPreferences("info",Context.MODE_PRIVATE); String myUserId=prefs.getString("i",""),devId=prefs.getString("devId","");
        if(!isApplaunched) displayOverlay(del);

        // The receiver is registered before the request is sent, so a quick reply on the
        // "removeTokCallback" action is not missed; removeOverlay unregisters it.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(removeTokCallback,new IntentFilter("removeTokCallback"));
        try{
            // Payload shape: [[userId, devId], ["removeTok", {"callback":"removeTokCallback"}]].
            // The callback name matches the broadcast action registered above.
            JSONArray payload=new JSONArray().put(new JSONArray().put(myUserId).put(devId))
                    .put(new JSONArray().put("removeTok").put(new JSONObject().put("callback","removeTokCallback")));
            // The timeout is armed only when the socket reports connected and send returns at
            // least 1. Otherwise an in-app signout fails at once through removeOverlay(true).
            if(del.isSocketConnected && del.send(0,payload,false)>=1){
                failedToConnect=new Handler();
                // give up waiting for the server reply after 20 seconds
                failedToConnect.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field tells a late reply that the timeout already fired.
                        failedToConnect=null;
                        if(!isApplaunched) removeOverlay(true,ctx);
                    }
                },20000);
            }else if(!isApplaunched){
                removeOverlay(true,ctx);
            }
        }catch(Exception e){
            Log.e("error","sett - (2) failed to convert json:"+e); e.printStackTrace();
        }
    }
    /**
     * Handles the server reply to removeTok. It stops the pending timeout and takes down the
     * overlay. An "err" action shows an alert and restarts the socket; any other action goes on to
     * toSignUp.
     */
    private BroadcastReceiver removeTokCallback=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx,final Intent intent) {
            // removeCallbacksAndMessages(null) drops the 20-second runnable so it cannot also
            // report a failure.
            if(failedToConnect!=null){ failedToConnect.removeCallbacksAndMessages(null); failedToConnect=null; }
            removeOverlay(false,ctx);

            // The reply intent must carry an "action" extra; the error path is chosen only when it
            // equals "err".
            if(intent.getStringExtra("action").equals("err")){
                showAlert(getContext(),"Error","There was a problem communicating with server, please check your network connection and try again.");
                View rootView=getView();
                if(rootView!=null) ((AppDelegate) rootView.getContext().getApplicationContext()).restartSocket();
            }
            else toSignUp();
        }
    };

    // while visible, swap the background image every 2 minutes
    @Override
    public void setMenuVisibility(final boolean visible){
        // Any timer left over is cancelled before a new one is made, so only one rotation runs at
        // a time.
        super.setMenuVisibility(visible);
        if(visible){
            if(bgChange!=null){ bgChange.cancel(); bgChange=null; }
            final View rootView=getView();
            if(rootView!=null){
                bgChange=new Timer();
                // TimerTask runs on a background thread, so the view work is posted to the UI
                // thread. The first swap happens 120000 ms (two minutes) after the menu becomes
                // visible.
                bgChange.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity) rootView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A negative MainActivity.pageInApp stops the rotation from inside
                                // the task itself.
                                if(MainActivity.pageInApp<0){
                                    if(bgChange!=null){ bgChange.cancel(); bgChange=null; }
                                }else{
                                    final AppDelegate del=((AppDelegate) rootView.getContext().getApplicationContext());
                                    lastBgImg=del.getRandomBgImg(lastBgImg);
                                    final RecyclingImageView imgV=(RecyclingImageView) rootView.findViewById(R.id.bgImg);
                                    // The fade takes 500 ms down to alpha 0.1, and the new image
                                    // is set when it ends. A separate 500 ms delay then fades back
                                    // to 1.0, so the swap takes about one second in all.
                                    imgV.animate().setDuration(500).alpha(0.1f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            del.setBackgroundImg(null,imgV,lastBgImg,false);
                                        }
                                    });
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgV.animate().setDuration(500).alpha(1.0f);
                                        }
                                    },500);
                                }
                            }
                        });
                    }
                },120000,120000);
            }
        }else if(bgChange!=null){ bgChange.cancel(); bgChange=null; }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Only RESULT_OK results that carry a "page" extra matter: "profileView" may mean new
        // images, and "deleteAccount" restarts into sign-up.
        if(resultCode==Activity.RESULT_OK){
            String page=intent.getStringExtra("page");
            if(page!=null){
                if(page.equals("profileView")){
                    // The old names are saved before getImageNames overwrites the fields, so they
                    // can be compared afterwards.
                    String prevCircle=prevCircleN,prevBg=prevBgImgName;
                    getImageNames(new DBManager());
                    // refresh the grid when the profile images changed
                    if(prevCircleN==null||prevBgImgName==null||(prevCircle==null||!prevCircle.equals(prevCircleN))||(prevBg==null||!prevBg.equals(prevBgImgName))){
                        View view=getView();
                        if(view!=null) ((BaseAdapter)((GridView) view.findViewById(R.id.settingGrid)).getAdapter()).notifyDataSetChanged();
                    }
                }else if(page.equals("deleteAccount")) toSignUp();
            }
        }
    }

    /*......................................SHOW ALERT*/
    void showAlert(Context ctx, String title, String msg){
        // The alert is not cancelable and has a single "Okay" button; any failure to show it, such
        // as a detached context, is only logged.
        try {
            AlertDialog.Builder adb=new AlertDialog.Builder(ctx);
            adb.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton("Okay", null);
            adb.create().show();
        }catch(Exception ex){ ex.printStackTrace(); }
    }
    /*......................................Remove OVERLAY*/
    void removeOverlay(boolean err,Context ctx){
        // Fades the R.id.five overlay out over 200 ms and removes it from relParent when the fade
        // ends. It always unregisters the signout receiver and then shows either the network error
        // alert or a null alert.
        View rootView=getView(); View overlay=null;
        if(rootView!=null){
            overlay=rootView.findViewById(R.id.five);
            if(overlay!=null) {
                final View finalOverlay = overlay;
                overlay.animate().setDuration(200).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is looked up again when the animation ends, because the
                        // fragment may have lost its view during the 200 ms fade.
                        View myV = getView();
                        if (myV != null) {
                            RelativeLayout relParent = (RelativeLayout) myV.findViewById(R.id.relParent);
                            if (relParent != null)
                                relParent.removeView(finalOverlay);
                        }
                    }
                });
            }
        }
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(removeTokCallback);
        if(err){
            showAlert(ctx,"Error","There was a problem communicating with server, please check your network connection and try again.");
            // After an error the delegate's socket is restarted so a later attempt can reconnect.
            if(rootView!=null) ((AppDelegate) rootView.getContext().getApplicationContext()).restartSocket();
        }else showAlert(ctx,null,null);
    }
    // to signUp page
    void toSignUp(){
        // Both image caches are cleared so the next account never sees this user's photos.
        ImageLoader.getInstance().clearDiskCache(); ImageLoader.getInstance().clearMemoryCache();
        FragmentActivity activity=getActivity();
        // Finishing the activity and starting it again with its own launching intent restarts the
        // app flow, which leads to sign-up after signout or account deletion.
        activity.finish(); startActivity(activity.getIntent());
    }
    /*......................................SETTING CUSTOM ADAPTER*/
    public class SettingAdapter extends BaseAdapter {
        public SettingAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is used; clicks are handled by position only.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // Every size below is a fraction of the screen in pixels, so the layout scales with
            // the device.
            DisplayMetrics size=getResources().getDisplayMetrics();
            int sWidth=size.widthPixels,sHeight=size.heightPixels;
            View myView; Context ctx=getContext();

            if(pos<2) {
                // Images live in the app's private "p" directory. wh_ratio stays 1 and prevW/prevH
                // stay 1 when there is no avatar name.
                File path=ctx.getDir("p",Context.MODE_PRIVATE); double wh_ratio=1; int prevW=1,prevH=1;
                AppDelegate del=((AppDelegate) ctx.getApplicationContext());
                if(prevCircleN!=null) {
                    // The avatar's stored dimensions set the aspect ratio. For a 600x400 image,
                    // wh_ratio is 1.5.
                    int[] dimen=del.getImgDim(0,path+"/"+prevCircleN); prevW=dimen[0]; prevH=dimen[1];
                    wh_ratio=(double)prevW/prevH;
                }
                RecyclingImageView iv=new RecyclingImageView(ctx); myView=new RelativeLayout(getContext());
                if(pos==0) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The banner spans the full screen width at 34% of the screen height. For
                    // example, a 1920 px tall screen gives a banner 652 px high.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(sWidth, (int)(sHeight*.34));
                    ((RelativeLayout) myView).addView(iv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // A 0x66000000 view, black at about 40% opacity, darkens the banner behind the
                    // avatar.
                    View view=new View(ctx); view.setBackgroundColor(0x66000000);
                    ((RelativeLayout) myView).addView(view);
                    myView.setLayoutParams(params);
                    if (prevBgImgName != null) {
                        double finalWh_ratio = wh_ratio;
                        // The banner is loaded from disk through ImageLoader with exact scaling
                        // and RGB_565 to save memory. It is cached on disk only, and no_image is
                        // shown for failures.
                        ImageLoader.getInstance().displayImage("file://" + path + "/" + prevBgImgName, iv, new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.img_loader).showImageForEmptyUri(R.drawable.no_image).imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnFail(R.drawable.no_image).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).postProcessor(new BitmapProcessor() {
                                    @Override
                                    public Bitmap process(Bitmap bmp) {
                                        if (finalWh_ratio > 0) {
                                            // The processor passes a target width of 1.5 × screen
                                            // width and a height of width ÷ avatar ratio to
                                            // bmsize. For example, 1080 px gives 1620 wide and,
                                            // with ratio 1.5, 1080 high.
                                            double w = sWidth*1.5; del.bmsize(bmp, (int) w, (int) (w / finalWh_ratio));
                                        }
                                        return bmp;
                                    }
                                }).build());
                    } else iv.setImageResource(R.drawable.no_image);
                }else{
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    // For sHeight 1920: selctdW is 384, selctdH is 652, _90degree is 576, and move
                    // is 326 − 234.24 = 91 after truncation. The image square is 384 px and the
                    // name text starts 475 px down.
                    int padding,selctdW=(int)(sHeight*.2),selctdH=(int)(sHeight*.34),_90degree=(int)(selctdW*1.5),move=(int)(selctdH/2-sHeight*.122);
                    TextView nm=new TextView(ctx); nm.setText(options.get(pos));
                    double dpSizeDensity=sWidth/size.density; nm.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)(dpSizeDensity*.0533));
                    nm.setTypeface(null, Typeface.BOLD); nm.setBackgroundColor(0x00000000);
                    if(is17SDK) nm.setPaddingRelative(0,selctdW+move,0,0); else nm.setPadding(0,selctdW+move,0,0);
                    nm.setTextColor(0xFFFFFFFF); nm.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The text is measured with the screen width and an unspecified height, to
                    // find its natural width before the cell is sized.
                    nm.measure(sWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int dim=nm.getMeasuredWidth();
                    // The cell is as wide as the larger of the name and the 384 px square. When
                    // the name is wider, the image gets equal side padding so it stays square.
                    if(selctdW>dim){
                        padding=0; dim=selctdW;
                    } else padding=(dim-selctdW)/2;
                    nm.setLayoutParams(new LinearLayout.LayoutParams(dim, selctdH));
                    // The cell is shifted left by half its width in left-to-right locales and
                    // right in right-to-left ones.
                    if (isLTR) {
                        myView.setX(-dim / 2);
                    } else {
                        myView.setX(dim / 2);
                    }
                    myView.setLayoutParams(new AbsListView.LayoutParams(dim,selctdH));

                    // Top padding move and bottom padding selctdH−selctdW−move leave exactly
                    // selctdW of height, 652−91−177 = 384 in the example, matching the square
                    // width.
                    if(is17SDK) iv.setPaddingRelative(padding,move,padding,selctdH-selctdW-move); else iv.setPadding(padding,move,padding,selctdH-selctdW-move);
                    ((RelativeLayout) myView).addView(iv);

                    Bitmap img=null;
                    if(prevCircleN!=null) {
                        try {
                            // Decoding errors, including running out of memory, fall back to the
                            // placeholder image below.
                            img = BitmapFactory.decodeFile(path + "/" + prevCircleN);
                        }catch(Exception|OutOfMemoryError e){ img=null; prevW=1; prevH=1; }
                    }
                    if(img!=null){
                        try {
                            // Crops the centred square: a 800x600 avatar gives xOffset 100 and a
                            // 600x600 crop, and a portrait image is cropped vertically the same
                            // way. A non-positive width uses no_image instead.
                            if (prevW > prevH) {
                                int xOffset = (prevW-prevH)/2;
                                img = Bitmap.createBitmap(img, xOffset, 0, prevH, prevH);
                            } else if (prevW > 0) {
                                int yOffset = (prevH-prevW)/2;
                                img = Bitmap.createBitmap(img, 0, yOffset, prevW,prevW);
                            }else img=BitmapFactory.decodeResource(ctx.getResources(),R.drawable.no_image);
                        }catch(Exception|OutOfMemoryError e){}
                    }else try {
                        img=BitmapFactory.decodeResource(ctx.getResources(),R.drawable.no_image);
                    }catch(Exception|OutOfMemoryError e){}
                    try {
                        // The square is scaled to _90degree pixels, and the corner radius is half
                        // its side, which turns the square into a circle. Any failure leaves the
                        // image view empty.
                        img=del.getRoundedCornerBitmap(del.bmsize(img,_90degree,_90degree),_90degree/2);
                        iv.setImageBitmap(img);
                    }catch(Exception|OutOfMemoryError e){}
                    ((RelativeLayout) myView).addView(nm);
                    myView.setBackgroundColor(0x00000000);
                }
            }
            else{
                // Rows are horizontal icon-plus-label strips on a 50% white background.
                myView=new LinearLayout(ctx); ((LinearLayout)myView).setOrientation(LinearLayout.HORIZONTAL); ((LinearLayout)myView).setGravity(Gravity.CENTER_VERTICAL);
                myView.setBackgroundColor(0x80FFFFFF);
                final ImageView profIcon=new ImageView(ctx);
                // The icon is 4.76% of the screen height and the margins are 1.7%, which gives
                // about 91 px and 32 px on a 1920 px screen.
                int iconSize=(int)(sHeight*0.0476); profIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize,iconSize));
                int R_id=0,marginSize=(int)(sHeight*0.017);
                if(is17SDK) myView.setPaddingRelative(marginSize,marginSize,0,marginSize); else myView.setPadding(marginSize,marginSize,0,marginSize);
                // Icons follow the order of options. About, at position 9, uses the help icon,
                // while Terms of Use and Safety both use the about icon.
                switch(pos) {
                    case 2: R_id=R.drawable.profile; break;
                    case 3: R_id=R.drawable.discovery; break;
                    case 4: R_id=R.drawable.general; break;
                    case 5: R_id=R.drawable.note; break;
                    case 6: R_id=R.drawable.privacy; break;
                    case 7: R_id=R.drawable.about; break;
                    case 8: R_id=R.drawable.about; break;
                    case 9: R_id=R.drawable.help; break;
                    case 10: R_id=R.drawable.tell_friend; break;
                    case 11: R_id=R.drawable.signout; break;
                }
                // The catch block always runs, so every row's icon is set through the delegate's
                // setScaledImage.
                try{
                    throw new OutOfMemoryError();
                }catch(OutOfMemoryError e) {
                    ((AppDelegate) ctx.getApplicationContext()).setScaledImage(profIcon,R_id);
                }
                ((LinearLayout) myView).addView(profIcon);
                TextView txt=new TextView(ctx);
                if (is17SDK) txt.setPaddingRelative(marginSize,0,0,0); else txt.setPadding(marginSize,0,0,0);
                txt.setText(options.get(pos)); txt.setTextColor(0xFF4D4D4D); txt.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams bioP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txt.setLayoutParams(bioP);
                ((LinearLayout) myView).addView(txt);
            }
            return myView;
        }
    }

    /*......................................SHOW SCREEN OVERLAY*/
    void displayOverlay(final AppDelegate del){
        // Builds a full-width spinner overlay that blocks input and adds it over relParent. The
        // overlay is given id R.id.five so removeOverlay can find it, and any failure leaves the
        // screen without an overlay.
        try {
        final Context ctx=getContext();
            final LinearLayout overlay = new LinearLayout(ctx);
            overlay.setBackgroundColor(0x33FFFFFF); overlay.setGravity(Gravity.CENTER);
            // Returning true consumes every touch, so the grid beneath cannot be tapped while
            // signout is pending.
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            ProgressBar spinner = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLargeInverse);
            overlay.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            overlay.setAlpha(0.0F); overlay.setId(R.id.five);
            DisplayMetrics size = getResources().getDisplayMetrics();
            // The overlay height is the screen height minus del.getTopHeight(2).
            overlay.setLayoutParams(new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels - del.getTopHeight(2)));

            // The overlay starts fully transparent and is added on the UI thread, then fades in
            // over 200 ms.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {try {
                    View rootView = getView();
                    if (rootView != null) {
                        RelativeLayout relParent = (RelativeLayout) rootView.findViewById(R.id.relParent);
                        relParent.addView(overlay);
                        overlay.animate().setDuration(200).alpha(1.0F);
                    }
                }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }
}
