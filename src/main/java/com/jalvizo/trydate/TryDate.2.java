package com.jalvizo.trydate;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class TryDate extends Fragment {

   boolean pauseTimerPhoto = false;
   boolean stopAnimationPromo = false;

   //promo badge shown in the buttons bar
   void addBadgeNote(boolean animate, DisplayMetrics size, LinearLayout btnsLayout, final Context ctx, int btnHeight, final AppDelegate del){
      try{
         //check if promo exist
         SharedPreferences prefs = ctx.getSharedPreferences("info", ctx.MODE_PRIVATE);
         final double density = size.density;
         // A missing "promo" string defaults to "{}", so length 0 skips the badge entirely.
         JSONObject promoInfo = new JSONObject(prefs.getString("promo", "{}"));
         if(promoInfo.length() > 0) {
            int btnH = (int)(65 * size.density);
            RelativeLayout i_Lay = new RelativeLayout(ctx);
            i_Lay.setId(R.id.twenty);
            i_Lay.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
            LinearLayout.LayoutParams iLayP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
            iLayP.gravity = Gravity.RIGHT; iLayP.weight = 1;
            i_Lay.setLayoutParams(iLayP);
            i_Lay.setPadding(0, 0, (int)(3f * size.density), 0);
            //a linear layout inside the relative layout holds the icon
            LinearLayout promoLay = new LinearLayout(ctx);
            promoLay.setGravity(Gravity.CENTER_HORIZONTAL);
            i_Lay.addView(promoLay, new RelativeLayout.LayoutParams(btnH, btnHeight));
            int btnDim = (int)(37 * size.density);
            int dp3 = (int)(5 * size.density);
            final ImageView i_icon = new ImageView(ctx);
            i_icon.setBackgroundResource(R.drawable.promo_icon);
            i_icon.setId(R.id.seventeen);
            i_icon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // Only a tap on the icon sets stopAnimationPromo. A tap on the surrounding row
                  // opens the alerts without setting it.
                  stopAnimationPromo = true;
                  displayBAlerts(ctx, del, true);
               }
            });
            i_icon.setPadding(dp3, dp3, dp3, dp3);
            // Pushes the icon to the bottom of its row, e.g. row 241 px at density 3: icon 111 px,
            // y = 130.
            i_icon.setY(btnHeight - btnDim);
            promoLay.addView(i_icon, new LinearLayout.LayoutParams(btnDim, btnDim));
            btnsLayout.addView(i_Lay);
            i_Lay.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  displayBAlerts(ctx, del, true);
               }
            });
            //if the promo has not been read then animate
            if(promoInfo.getInt("unread") == 1){
               //update to 0
               promoInfo.put("unread", 0);
               // The flag is saved as 0 before animating, so the animation plays only for the
               // first display of an unread promo.
               prefs.edit().putString("promo", promoInfo.toString()).apply();
               //animate, and delay
               new Handler().postDelayed(new Runnable() {
                  public void run() {
                     animateBAlert(density);
                  }
               }, 3500);
            }
            // Starts invisible and fades in over 200 ms after an 800 ms delay.
            i_Lay.setAlpha(0);
            i_Lay.animate().setDuration(200).setStartDelay(800).alpha(1);
         }
      }catch(Exception E){}
   }

   //height of the on-screen navigation bar, if any
   @SuppressLint("NewApi")
   private int getSoftButtonsBarHeight() {
      int buttonsHeight = 0;
      try{
         // getMetrics excludes system decorations and getRealMetrics does not. Their difference is
         // the on-screen navigation bar. Below API 17, or on any exception such as no attached
         // activity, 0 is returned.
         if(Build.VERSION.SDK_INT >= 17){
            // getRealMetrics is only available with API 17 and +
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
               buttonsHeight = realHeight - usableHeight;
         }
      }catch (Exception E){}
      return buttonsHeight;
   }

   void openWebView(final Context ctx, String url){
      View rootView = getView();
      // Does nothing while the fragment has no view.
      if(rootView != null) {
         final WebView webview = new WebView(ctx);
         webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
               try {
                  //load
                  ((Activity) ctx).setProgress(progress * 1000);
               } catch (Exception E) { }
            }
         });
         webview.setWebViewClient(new WebViewClient() {
            //old version
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
               Log.e("debug", "web error loading:" + description);
            }
            // On API 23+ only this overload is called, so forwarding keeps one logging path.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
               // Redirect to deprecated method, so you can use it in all SDK versions
               onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
         });

         //show closeable dialog
         Dialog overlayInfo = new Dialog(ctx);
         // Must come before setContentView, or the window feature request throws.
         overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
         Window window = overlayInfo.getWindow();
         if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         }
         DisplayMetrics size = ctx.getResources().getDisplayMetrics();
         overlayInfo.setContentView(webview, new LinearLayout.LayoutParams(size.widthPixels, size.heightPixels));
         overlayInfo.show();
         overlayInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface mdialog, int keyCode, KeyEvent event) {
               boolean gone = false;
               // Acts on the key-down event and returns true to consume it. The matching key-up is
               // not consumed.
               if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
                  mdialog.cancel();
                  if (pauseTimerPhoto) pauseTimerPhoto = false;
                  gone = true;
               }
               return gone;
            }
         });

         webview.loadUrl(url);
      }
   }

   void displayBAlerts(final Context ctx, final AppDelegate del, final boolean clickAction){
      try{
         SharedPreferences prefs = ctx.getSharedPreferences("info", ctx.MODE_PRIVATE);
         JSONObject promoInfo = new JSONObject(prefs.getString("promo", "{}"));
         if(promoInfo.length() > 0){
            // The "order" array lists the keys of promoInfo entries; every listed entry must hold
            // "extention" and "path", or the exception ends the loop silently.
            JSONArray order = new JSONArray(promoInfo.getString("order"));
            int promoSize = order.length();
            //number of promo files still to be available before showing
            final int[] amtLeft = new int[]{promoSize};
            for(int i = 0, t = promoSize; i < t; i++) {
               final String firstDisplay = order.getString(i);
               final String extention = promoInfo.getJSONObject(firstDisplay).getString("extention");
               // The local file is named by "extention" alone, so an entry whose file already
               // exists is counted as ready and not downloaded again.
               File fileToSave = new File(ctx.getFilesDir(), extention);
               if (!fileToSave.exists()) {
                  TransferUtility transferUtility = new TransferUtility(del.amazon, ctx);
                  // The object key is "path" + "extention", fetched from the "trydate" bucket.
                  TransferObserver transferObserver = transferUtility.download("trydate", promoInfo.getJSONObject(firstDisplay).getString("path") + extention, fileToSave);
                  transferObserver.setTransferListener(new TransferListener() {
                     @Override
                     public void onStateChanged(int id, TransferState state) {
                        // once every file is downloaded, show the promotion or the badge
                        if (state == TransferState.COMPLETED) {
                           amtLeft[0]--;
                           if(amtLeft[0] <= 0){
                              if(clickAction)playPromotion(ctx);
                              else{
                                 try {
                                    View rootView = getView();
                                    if (rootView != null) {
                                       LinearLayout btnsLayout = (LinearLayout) rootView.findViewById(R.id.nineteen);
                                       DisplayMetrics size = ctx.getResources().getDisplayMetrics();
                                       // Row height is 12.585% of screen height, e.g. 1920 px
                                       // gives (int)241.63 = 241 px.
                                       addBadgeNote(false, size, btnsLayout, ctx, (int)(size.heightPixels * 0.12585), del);
                                    }
                                 }catch (Exception E){}
                              }

                           }
                        }
                     }

                     @Override
                     public void onProgressChanged(int id, long current, long total) {}

                     @Override
                     public void onError(int id, Exception ex) {
                        Log.e("error", "appdel failed to download image :" + ex);
                     }
                  });
               } else {
                  //already downloaded
                  amtLeft[0]--;
                  if(amtLeft[0] <= 0){
                     if(clickAction)playPromotion(ctx);
                     else{
                        try {
                           View rootView = getView();
                           if (rootView != null) {
                              LinearLayout btnsLayout = (LinearLayout) rootView.findViewById(R.id.nineteen);
                              DisplayMetrics size = ctx.getResources().getDisplayMetrics();
                              addBadgeNote(false, size, btnsLayout, ctx, (int)(size.heightPixels * 0.12585), del);
                           }
                        }catch (Exception E){}
                     }
                  }
               }
            }
         }
      }catch (Exception E){}

   }

}
