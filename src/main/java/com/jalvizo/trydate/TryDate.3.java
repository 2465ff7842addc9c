package com.jalvizo.trydate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TryDate extends Fragment {

	boolean pauseTimerPhoto = false;
	int promotionIdx = 0;
	Timer promoPhotoTimer = null;
	int photoPromoTimeLeft = 0;
	int videoPromoTimeLeft = 0;
	boolean is17SDK = (Build.VERSION.SDK_INT >= 17);
	/**
	 * This is -1 while no dialog is open; taps raise it from there.
	 */
	int videoChangeId = -1;

	void playPromotion(final Context ctx)
	{
		try
		{
			final SharedPreferences pref = ctx.getSharedPreferences("info", Context.MODE_PRIVATE);
			JSONObject currentPromos = new JSONObject(pref.getString("promo","{}"));
			if (currentPromos.length() > 0)
			{
				final JSONArray theOrder = currentPromos.getJSONArray("order");
				// promotionIdx must be inside "order"; its entry names both the promo object and
				// the branch, "video" or "photo".
				final String currOrderString = theOrder.getString(promotionIdx);
				final JSONObject currentObjectInfo = currentPromos.getJSONObject(currOrderString);
				
				String extention = currentObjectInfo.getString("extention");
				// The "extention" value is used as a file name inside the app's files directory.
				final File fileToSave = new File(ctx.getFilesDir(),extention);
				
				RelativeLayout videoLay = new RelativeLayout(ctx);
				videoLay.setGravity(17);
				// This consumes every touch that reaches the background, so taps outside the child
				// views do nothing.
				videoLay.setOnTouchListener(new OnTouchListener() {
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				float density;
				
				final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				density = metrics.density;
				int width = metrics.widthPixels;
				int height = (int)(metrics.heightPixels - ((float)getSoftButtonsBarHeight()/density));

				videoLay.setBackgroundColor(0xFF000000);
				
				final Dialog overlayInfo = new Dialog(ctx);
				
				final int topButtonHeight = (int)(50*density);

				final RelativeLayout topBar = new RelativeLayout(ctx);

				
				Button doneButton = new Button(ctx);
				doneButton.setText("Close");
				doneButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				doneButton.setBackgroundColor(0);
				doneButton.setTextColor(0xCCFFFFFF);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						overlayInfo.cancel();
						// These -1 values stop the timers. -1 in videoPromoTimeLeft cancels the
						// video timer, -1 in photoPromoTimeLeft skips the countdown and the
						// promotionIdx reset, and -1 in videoChangeId stops hideShowMc from
						// rescheduling.
						videoChangeId = -1;
						photoPromoTimeLeft = -1;
						videoPromoTimeLeft = -1;
					}
				});
				
				// The text size is 35% of the bar height, in dp. At density 2 the bar is 100 px,
				// which gives (int)(35/2) = 17 dp.
				doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((topButtonHeight*0.35)/density));
				
				doneButton.measure(MeasureSpec.UNSPECIFIED,  MeasureSpec.UNSPECIFIED);
				RelativeLayout.LayoutParams topLay = new RelativeLayout.LayoutParams(
						(int)(doneButton.getMeasuredWidth() * 1.4), topButtonHeight);
				topLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				
				final VideoView videoHolder;
				if (currOrderString.equals("video"))
				{
					videoHolder = new VideoView(ctx);
				}
				else
				{
					videoHolder = null;
				}
				final View linkClick = new View(ctx);
				int wholeHeight = 0;
				int wholeWidth = 0;
				int wholeLeft = 0;
				int wholeTop = 0;
				
				// fx and fy are fractions of the screen, while tx and ty below are fractions of
				// the displayed media. The link area spans from the start point to the tx/ty
				// point, offset by the media's left and top.
				double startX = currentObjectInfo.getDouble("fx") * width;
				double startY = currentObjectInfo.getDouble("fy") * height;
				final String clickableLink = currentObjectInfo.getString("link");
				
				linkClick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// If opening the link throws, the playback or countdown is left
							// running.
							openWebView(ctx,clickableLink);
						} catch (Exception e1) {
							return;
						}
						try
						{
							if (videoHolder != null)
							{
								videoHolder.pause();
							}
							else
							{
								pauseTimerPhoto = true;
							}
						}
						catch (Exception e)
						{}
					}

				});
				
				RelativeLayout.LayoutParams linkClickP = null;

				
				LinearLayout followLikeView = null;
				String sec = null;
				int iconImgHeight = (int)(45 * density);
				int followYDelta = (int)(5*density);
				int followIconMargin = followYDelta;
				if (currentObjectInfo.has("follow"))
				{
					try
					{
					followLikeView = new LinearLayout(ctx);
					followLikeView.setOrientation(LinearLayout.VERTICAL);
					final JSONObject followObj = currentObjectInfo.getJSONObject("follow");
					sec = followObj.getString("sec");
					// "0" shows the follow icons at once; any other value keeps them hidden until
					// a timer fades them in.
					if (!sec.equals("0"))
					{
						followLikeView.setAlpha(0f);
					}
					LinearLayout.LayoutParams imgIconP;
					final JSONArray followTypes = followObj.getJSONArray("type");
					int amountOfTypes = followTypes.length();
					double imgYAddition = 0;
					// Types are read from last to first. Only the first icon added gets a zero top
					// margin; every later one gets followIconMargin.
					while (--amountOfTypes > -1)
					{
						try
						{
						final String shareType = followTypes.getString(amountOfTypes);
						final RecyclingImageView imgIcon = new RecyclingImageView(ctx);
						switch (shareType) {
						case "fb":
							imgIcon.setImageResource(R.drawable.fb);
							break;
						case "tw":
							imgIcon.setImageResource(R.drawable.tw);
							break;
						case "ig":
							imgIcon.setImageResource(R.drawable.ig);
							break;
						// An unknown type still gets an empty icon that responds to clicks.
						default:
							break;
						}
						final VideoView videoRef = videoHolder;
						imgIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendFollowLikeLink(followObj,shareType,videoRef,ctx);
							}
						});
						imgIconP = new LinearLayout.LayoutParams(iconImgHeight,iconImgHeight);
						imgIconP.topMargin = (int) (imgIconP.topMargin + imgYAddition);
						int padding = (int)(5*density);
						imgIcon.setPadding(padding, padding, padding, padding);
						if (imgYAddition == 0)
						{
							imgYAddition = followIconMargin;
						}
						followLikeView.addView(imgIcon,imgIconP);

						}
						catch (Exception e)
						{}
					}
					}
					catch (Exception e)
					{followLikeView = null;}
				}
				
				int imgMaxHeight = height - topButtonHeight;

				double wh_ratio = width / (double)imgMaxHeight;
				boolean isFail = false;
				if (currOrderString.equals("video"))
				{
					topBar.setBackgroundColor(0xB3000000);
					final JSONArray dim = currentObjectInfo.getJSONArray("dim");
					
					// This letterboxes the video inside the full height. If the screen is narrower
					// than the video, the video fills the width and is centred vertically;
					// otherwise it fills the height and is centred horizontally. For example, on a
					// 1080x1800 screen a 1920x1080 video becomes 1080x607 with a top offset of
					// 596.
					if (wh_ratio <= (dim.getDouble(0) / dim.getDouble(1)))
					{
						wholeWidth = width;
						wholeHeight = (int)((wholeWidth * dim.getDouble(1)) / dim.getDouble(0));
						wholeTop = (height - wholeHeight) / 2;
					}
					else
					{
						wholeHeight = height;
						wholeWidth = (int)((wholeHeight * dim.getDouble(0)) / dim.getDouble(1));
						wholeLeft = (width - wholeWidth) / 2;
					}
					
					linkClickP =
							new RelativeLayout.LayoutParams((int)((currentObjectInfo.getDouble("tx") * wholeWidth) - startX), (int)((currentObjectInfo.getDouble("ty") * wholeHeight) - startY));
					linkClickP.setMargins((int)(wholeLeft + startX), (int)(wholeTop + startY), 0, 0);
					
					videoHolder.setVideoURI(Uri.parse(fileToSave.getAbsolutePath()));
					RelativeLayout.LayoutParams videoHoldP =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					videoHoldP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					videoLay.addView(videoHolder,videoHoldP);

						final MediaController mc = new MediaController(ctx);
						mc.setAnchorView(videoHolder);
						videoHolder.setMediaController(mc);
							
						((ViewGroup)mc.getParent()).removeView(mc);
						LinearLayout layMc = new LinearLayout(ctx);
						layMc.setLayoutParams(new LinearLayout.LayoutParams(width, height));
						layMc.setGravity(Gravity.BOTTOM);
						layMc.addView(mc,new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
						mc.setVisibility(View.GONE);
						topBar.setVisibility(View.GONE);
						videoLay.addView(layMc);
						
						layMc.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each tap bumps the counter, so a pending hide callback from an
								// earlier tap sees a different id and does nothing.
								videoChangeId++;
								try
								{
									mc.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 0,0,0));
								}
								catch (Exception e){}
								if (mc.getVisibility() == View.VISIBLE)
								{
									mc.setVisibility(View.GONE);
									topBar.setVisibility(View.GONE);
								}
								else
								{
									mc.setVisibility(View.VISIBLE);
									topBar.setVisibility(View.VISIBLE);
									hideShowMc(v);
								}
							}

							// Hides the controls once playback has run on for about two seconds without a new tap
							void hideShowMc(final View v)
							{
								// videoChangeId is -1 once the dialog is closed, so no further
								// checks are scheduled.
								if (videoChangeId != -1)
								{
									final int currId = ++videoChangeId;
									final int currTime = videoHolder.getCurrentPosition();
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											if (currId == videoChangeId)
											{
												// The controls hide only if playback advanced 2000
												// to 2200 ms during the 2 s wait, which means it
												// played steadily. For example, a start at 5000 and
												// a position of 7100 give a delay of 100, so they
												// hide. If playback was paused or seeked, the check
												// runs again after another 2 s.
												int delay = videoHolder.getCurrentPosition() - (currTime + 2000);
												if (delay > 0 && delay < 200)
												{
													mc.setVisibility(View.GONE);
													topBar.setVisibility(View.GONE);
												}
												else
												{
													hideShowMc(v);
												}
											}
										}
									}, 2000);
								}
							}
						});
						
						videoHolder.requestFocus();
						videoHolder.start();	

					videoHolder.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer vmp) {
							try
							{
								overlayInfo.cancel();
								videoChangeId = -1;
								// When playback completes, the index goes back to 0 before
								// endPromoPhoto runs with true.
								promotionIdx = 0;
								endPromoPhoto(overlayInfo, ctx, true);
							}
							catch (Exception e)
							{}
						}
					});
					// This clears a -1 left by an earlier close, so the new timer is not cancelled
					// on its first tick.
					videoPromoTimeLeft = 0;
					// Photo and video share one timer field, so the previous timer is cancelled
					// before a new one starts.
					if (promoPhotoTimer != null)
					{
						promoPhotoTimer.cancel();
						promoPhotoTimer = null;
					}
					promoPhotoTimer = new Timer();
					final String finalSecFollow = sec;
					final LinearLayout finalFollowV = followLikeView;
					promoPhotoTimer.scheduleAtFixedRate(new TimerTask() {
		                @Override
		                public void run() {
		                    try {
		                        ((Activity)ctx).runOnUiThread(new Runnable() 
		                        {
		                            @Override
		                            public void run() {
		                            	try
		                            	{
		                            	if (videoPromoTimeLeft == -1)
		                            	{
		                            		if (promoPhotoTimer != null)
		                            		{
		                            			promoPhotoTimer.cancel();
		                            			promoPhotoTimer = null;
		                            		}
		                            	}
		                            	else
		                            	{
		                            		if (finalSecFollow != null && finalFollowV != null)
		                            		{
		                            			// The follow column shows once playback passes "sec"
		                            			// seconds and fades out again if the user seeks back
		                            			// before that point.
		                            			if (videoHolder.getCurrentPosition() > (Integer.parseInt(finalSecFollow) * 1000))
		                            			{
		                            				finalFollowV.animate().setDuration(200).alpha(1f);
		                            			}
		                            			else
		                            			{
		                            				if (finalFollowV.getAlpha() == 1f)
		                            				{
		                            					finalFollowV.animate().setDuration(200).alpha(0f);
		                            				}
		                            			}
		                            		}
		                            	}
		                            	}
		                            	catch (Exception e)
		                            	{}
		                            }
		                        });
		                    }
		                    catch (Exception e)
		                    {
		                    }
		                }
		            }, 1000,1000);
				}
				else if (currOrderString.equals("photo"))
				{
					topBar.setBackgroundColor(0xB39A9A9A);
					RecyclingImageView imageView = new RecyclingImageView(ctx);
					// On out-of-memory the image is decoded once more with a doubled sample size
					int maxTries = 1;
					do
					{
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inDither = true;
							// This is a bounds-only decode, so calculateInSampleSize sees the
							// image dimensions without allocating pixels.
							options.inJustDecodeBounds = true;
							String fileAbsString = fileToSave.getAbsolutePath();
							BitmapFactory.decodeFile(fileAbsString, options);
							AppDelegate del = (AppDelegate)((Activity)ctx).getApplication();
							options.inSampleSize = del.calculateInSampleSize(options, height);
							// This is the retry pass after an out-of-memory error: the sample size
							// is doubled but never goes above 8.
							if (maxTries == 0)
								options.inSampleSize =
									Math.min(8, options.inSampleSize * 2);
							options.inJustDecodeBounds = false;
							Bitmap img = BitmapFactory.decodeFile(fileAbsString,options);
							wholeLeft = 0;
							wholeTop = 0;
							if (wh_ratio <= (img.getWidth() / (double)img.getHeight()))
							{
								int theImgW = width;
								int theImgH = (int)((double)(img.getHeight() * theImgW) / img.getWidth());
								wholeHeight = theImgH;
								wholeWidth = theImgW;
								// The top offset is never less than the bar height, so the image
								// does not sit under the top bar. The link offsets use the same
								// value to stay aligned with it.
								wholeTop = Math.max((imgMaxHeight - theImgH) / 2, topButtonHeight); 
							}
							else
							{
								int theImgH = imgMaxHeight;
								int theImgW = (int)((double)(img.getWidth() * theImgH) / img.getHeight());
								wholeWidth = theImgW;
								wholeHeight = theImgH;
								wholeLeft = (width - theImgW) / 2;
							}
							
							linkClickP =
									new RelativeLayout.LayoutParams((int)((currentObjectInfo.getDouble("tx") * wholeWidth) - startX), (int)((currentObjectInfo.getDouble("ty") * wholeHeight) - startY));
							linkClickP.setMargins((int)(wholeLeft + startX), (int)(wholeTop + startY), 0, 0);

							img = del.bmsize(img, wholeWidth, wholeHeight);
							imageView.setImageBitmap(img);
							LinearLayout.LayoutParams imgLay = new LinearLayout.LayoutParams(wholeWidth, wholeHeight);
							imgLay.topMargin = Math.max((imgMaxHeight - wholeHeight) / 2, topButtonHeight);
							imageView.setLayoutParams(imgLay);
							LinearLayout imageLayout = new LinearLayout(ctx);
							imageLayout.addView(imageView);
							videoLay.addView(imageLayout,new LinearLayout.LayoutParams(width, height));

							photoPromoTimeLeft = currentObjectInfo.getInt("sec");
							LinearLayout timerLay = new LinearLayout(ctx);
							final TextView timerLeft = new TextView(ctx);
							timerLeft.setGravity(Gravity.CENTER);
							timerLeft.setTextColor(0xFF000000);
							GradientDrawable buttonCssUpload = new GradientDrawable();
							timerLeft.setText("  " + photoPromoTimeLeft + "  ");
							timerLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((topButtonHeight*0.35)/density));
							timerLeft.measure(MeasureSpec.UNSPECIFIED,  MeasureSpec.UNSPECIFIED);
							// The background is a square whose side is 1.1 times the larger
							// measured dimension. A corner radius of half that side makes it a
							// circle.
							int shapeWidth = Math.max((int)(timerLeft.getMeasuredWidth()*1.1), (int)(timerLeft.getMeasuredHeight()*1.1));
							buttonCssUpload.setColor(0xFFFFFFFF);
							buttonCssUpload.setCornerRadius(shapeWidth/2);
							timerLeft.setBackground(buttonCssUpload);
							int timerMargin = (int)(10*density);
							LinearLayout.LayoutParams timerTxtP = new LinearLayout.LayoutParams(shapeWidth, shapeWidth);
							// setMarginEnd exists only from API 17; older versions use
							// rightMargin.
							if (is17SDK)
								timerTxtP.setMarginEnd(timerMargin);
							else
								timerTxtP.rightMargin = timerMargin;
							timerLay.addView(timerLeft,timerTxtP);
							if (promoPhotoTimer != null)
							{
								promoPhotoTimer.cancel();
								promoPhotoTimer = null;
							}
							promoPhotoTimer = new Timer();
							final String finalSecFollow = sec;
							final LinearLayout finalFollowV = followLikeView;
							int temp_sec = 0;
							try
							{
								// This is the remaining-seconds value at which the follow column
								// fades in. With "sec" 10 and a follow "sec" of "3", it appears
								// when 7 seconds are left, 3 s after start. If there is no follow
								// or the value doesn't parse, it appears after 1 s.
								temp_sec = photoPromoTimeLeft - Integer.parseInt(finalSecFollow);
							}
							catch (Exception e)
							{
								temp_sec = photoPromoTimeLeft - 1;
							}
							final int finalSecFollowInt = temp_sec;
							promoPhotoTimer.scheduleAtFixedRate(new TimerTask() {
				                @Override
				                public void run() {
				                    try {
				                        ((Activity)ctx).runOnUiThread(new Runnable() 
				                        {
				                            @Override
				                            public void run() {
				                            	try
				                            	{
				                                if (!pauseTimerPhoto)
				                            	{
				                                if (photoPromoTimeLeft != -1)
				                            	{
				                            		photoPromoTimeLeft--;
				                            		if (photoPromoTimeLeft > 0)
				                            		{
				                            			timerLeft.setText("  " + photoPromoTimeLeft + "  ");
				                            			try
				                            			{
				                            			if (finalFollowV != null)
				                            			{
				                            				if (finalSecFollowInt == photoPromoTimeLeft)
				                            				{
				                            					finalFollowV.animate().setDuration(200).alpha(1f);
				                            				}
				                            			}
				                            			}
				                            			catch (Exception e)
				                            			{}
				                            			return;
				                            		}
															}
				                            	// A countdown that reached zero on its own resets
				                            	// promotionIdx. After a close it stays as is, but
				                            	// endPromoPhoto is still called.
				                            	if (photoPromoTimeLeft != -1)
				                            	{
				                            		promotionIdx = 0;
				                            	}
				                            	endPromoPhoto(overlayInfo, ctx, false);
				                            	}
				                              }
				                            	catch (Exception e)
				                            	{}
				                            }
				                        });
				                    }
				                    catch (Exception e)
				                    {
				                    }
				                }
				            }, 1000,1000);
									
							RelativeLayout.LayoutParams timerP =
									new RelativeLayout.LayoutParams(shapeWidth+timerMargin, shapeWidth);
							timerP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							timerP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							topBar.addView(timerLay,timerP);
						} catch (OutOfMemoryError e) {
							isFail = true;
						}
						catch (Exception e) {
						}
					} while (maxTries-- > 0 && isFail);
				}
				
				topBar.addView(doneButton,topLay);
				videoLay.addView(topBar,new LinearLayout.LayoutParams(width, topButtonHeight));
				// linkClickP stays null when the entry is neither video nor photo, or when the
				// photo decode failed.
				if (linkClickP != null)
				{
					videoLay.addView(linkClick,linkClickP);
				}
				
				if (followLikeView != null)
				{
				JSONObject followObj;
				try {
					followObj = currentObjectInfo.getJSONObject("follow");
					int xFollow;
					// A side of "-1" puts the column 5 dp from the media's left edge; any other
					// value puts it against the right edge.
					if (followObj.getString("side").equals("-1"))
					{
						xFollow = (int)(5*density);
					}
					else
					{
						xFollow = wholeWidth - iconImgHeight - (int)(5*density);
					}
					int amountOfIcons = followObj.getJSONArray("type").length();
					RelativeLayout.LayoutParams followLikeViewP =
						new RelativeLayout.LayoutParams(iconImgHeight, (amountOfIcons * (iconImgHeight+followIconMargin)) - followIconMargin);
					followLikeViewP.setMargins(xFollow + wholeLeft, wholeTop + (wholeHeight/2) - ((amountOfIcons * (iconImgHeight+followIconMargin)) - followIconMargin)/2, 0, 0);
					followLikeView.setLayoutParams(followLikeViewP);

				} catch (Exception e) {
					followLikeView = null;
				}
				
				try
				{
					videoLay.addView(followLikeView);
				}
				catch (Exception e)
				{
					return;
				}
				}
				
			    // The window feature must be requested before setContentView.
			    overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    Window overlayWindow = overlayInfo.getWindow();
			    if (overlayWindow != null) {
		            overlayWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		            overlayWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			    }
			    overlayInfo.setContentView(videoLay,new LinearLayout.LayoutParams(width, height));
			    overlayInfo.show();
				overlayInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface mdialog, int keyCode,
							KeyEvent event) {
						// Back acts on key-down and clears the same state as Close.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP)
					    {
							mdialog.cancel();
							videoChangeId = -1;
							photoPromoTimeLeft = -1;
							videoPromoTimeLeft = -1;
					        return true;
					    }
						return false; 
					}
				});
			}
		}
		catch (Exception e)
		{
			// A missing key or a bad index abandons the promo without showing anything.
			return;
		}
	}

	
}
