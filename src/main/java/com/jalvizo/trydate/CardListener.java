/*
 * Drags a card view sideways under the finger and either flings it off screen or animates it back
 * to where it started, reporting each stage to a FlingListen. onTouch first classifies a gesture
 * as a vertical scroll or a horizontal slide. Only slides move the card, scale it down and fade in
 * the overlay and the direction icon. On release, upAction calls resetCardViewOnStack, which picks
 * an exit side or a snap-back, and cardSwiped plays the exit animation. The static swiping flag is
 * shared by every instance, so only one card can be dragged at a time.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CardListener implements View.OnTouchListener {
	int newSdk = 0;
	float aDownTouchX, aDownTouchY;
	float aPosX, aPosY;
	Object dataObj;
	boolean questions;
	int aboveTouch = 0, belowTouch = 1;
	int touchPos;
	/**
	 * activeId holds invalidId (-1) when no pointer is tracked; upAction restores this on every
	 * release.
	 */
	int invalidId = -1, activeId = invalidId;
	int scrollType = 0; // 0 -> none, 1 -> scrolling, 2 -> sliding, 3 -> ignore
	int prevDirection = 0;
	float deltaX = 0, deltaY = 0;
	/**
	 * Shared by all cards: 0 is idle, 1 means a finger is down on some card, and 2 means a swiped
	 * card is flying out.
	 */
	public static int swiping = 0;
	boolean animRunning = false;
	boolean needsToLetGo = false;
	public static boolean isRewind = false;
	boolean waitForLike = false;
	/**
	 * Outside questions mode, a horizontal drag only sets needsToLetGo, and the rest of the
	 * gesture is ignored until release.
	 */
	boolean waitForSwipe;
	boolean needsToLetGoLike = false;
	float rotateDegree;
	float objX, objY, halfW;
	int objH, objW, parentW, dp6;
	FlingListen flingListen;
	boolean animateToOriginalPos = false;
	String allowTouchForUserId = null;
	View frame = null;

	/**
	 * Takes the frame's current X, Y, size and parent width as the home position, so the frame
	 * must already be laid out; before layout these read 0. dp6 is 6 dp in pixels, e.g. 18 px at
	 * density 3.
	 */
	public CardListener(View frame, boolean quest, float rot,
			FlingListen fListen) {
		questions = quest;
		waitForSwipe = !quest;
		dp6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				frame.getContext().getResources().getDisplayMetrics());
		this.frame = frame;
		objX = frame.getX();
		objY = frame.getY();
		objH = frame.getHeight();
		objW = frame.getWidth();
		halfW = objW / 2.0f;
		parentW = ((ViewGroup) frame.getParent()).getWidth();
		flingListen = fListen;
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			newSdk = 1;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// While an exit animation runs, events are consumed only if the card was being slid.
		if (animRunning) {
			return (scrollType == 2);
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Another card already has a finger down, so this touch is swallowed.
				if (swiping == 1){
					return true;
				}

				try{
					swiping = 1;
					
					activeId = event.getPointerId(0);
					if (activeId != 1) {
						float y = event.getY(activeId);
						aDownTouchX = event.getX(activeId);
						aDownTouchY = y;
						// to prevent an initial jump of the magnitude of aPosX
						// or aPosY
						if (aPosX == 0) {
							aPosX = frame.getX();
						}
						if (aPosY == 0) {
							aPosY = frame.getY();
						}
		
						if (y < objH / 2) {
							touchPos = aboveTouch;
						} else {
							touchPos = belowTouch;
						}
					}
				}catch(Exception e){
					return true;
				}
				break;

			// ACTION_UP falls through to ACTION_CANCEL, so both end the gesture the same way.
			case MotionEvent.ACTION_UP:

			case MotionEvent.ACTION_CANCEL:
				upAction(view);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Extract the index of the pointer that left the touch sensor
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				int pointerId = event.getPointerId(pointerIndex);
				// If the lifted finger is the tracked one, tracking moves to the remaining
				// pointer: index 1 if index 0 left, otherwise index 0.
				if (pointerId == activeId){
					activeId = event.getPointerId(pointerIndex == 0 ? 1 : 0);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (!needsToLetGo){
				
					if (activeId == 1){
						activeId = 0;
						return true;
					}
					if (scrollType != 1 && scrollType != 3 && activeId != -1) {
						int activeIndex = event.findPointerIndex(activeId);
						if (activeIndex != -1) {
							float xMove = event.getX(activeIndex), yMove = event
									.getY(activeIndex);
		
							float aDiffX = xMove - aDownTouchX, aDiffY = yMove
									- aDownTouchY;
		
							// The gesture type is decided once. deltaX/deltaY hold the first move
							// position while deltaY is still 0. A horizontal move over dp6 that
							// exceeds the vertical one becomes a slide (2). A vertical move over
							// 3.75 × dp6 (22.5 dp) becomes a scroll (1), which the check above
							// then keeps out of dragging.
							if (scrollType == 0) {
								if (deltaY == 0){
									deltaY = yMove;
									deltaX = xMove;
								}
								float xMoveDiff = Math.abs(xMove - deltaX);
								float yMoveDiff = Math.abs(yMove - deltaY);
		
								if (xMoveDiff > dp6 && xMoveDiff > yMoveDiff) {
									boolean toRight = (xMove - deltaX > 0);
									if (waitForSwipe){
										needsToLetGo = true;
										return true;
									}else if (waitForLike) {
										needsToLetGoLike = true;
										if (toRight)
											break;
									}
									scrollType = 2;
									
									flingListen.draggingCard(false, toRight, 0, false);
									frame.findViewById(R.id.three).setVisibility(View.VISIBLE);
				
									frame.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
		
									RoundedScrollVIew scroll = (RoundedScrollVIew) frame.findViewById(R.id.scroll_card);
									// holdY keeps the card's inner scroll position fixed during
									// the slide; it is reset to -1 when the animations end.
									scroll.holdY = scroll.getScrollY();
								} else {
									if (yMoveDiff > dp6 * 3.75
											&& yMoveDiff > xMoveDiff) {
										scrollType = 1;
									}
									break;
								}
							}
							
							// With needsToLetGoLike set, the card cannot pass right of its home X.
							if (needsToLetGoLike && aPosX + aDiffX > objX) {
								aPosX = objX;
							} else {
								if (!waitForLike) {
									if (needsToLetGoLike) {
										needsToLetGoLike = false;
									}
								}
								// Event coordinates are relative to the view, which moves by
								// aPosX, so aDiffX is the finger's offset since the card last
								// moved.
								aPosX += aDiffX;
								aPosY += aDiffY;
							}
							
							
							// Progress is horizontal distance over parent width, capped at 0.9313,
							// and scale is floored at 0.84. With a parent of 1080, a 54 px drag
							// gives 0.05 and scale 0.95. The icon alpha reaches 1 at 0.2, i.e. 216
							// px.
							float percentSwiped = (float)Math.min(.9313, (Math.abs(aPosX - objX) / parentW));
							float scalePercent = Math.max(1 - percentSwiped, .84f);
							frame.setScaleX(scalePercent);
							frame.setScaleY(scalePercent);
							if (scrollType != 0) {
								frame.setX(aPosX);
								frame.findViewById(R.id.overlay).setAlpha(percentSwiped);
							}
		
							int dir = aPosX > objX ? 1 : -1;
							
							frame.findViewById(R.id.three).setAlpha(Math.min(percentSwiped * 5, 1));
							
							flingListen.animateNextCard(percentSwiped, dir, aPosX);
							
							
							// The icon image is swapped only when the side of home changes, not on
							// every move.
							if (prevDirection != dir) {

								prevDirection = dir;
								if (dir == 1) {
									if (!questions)
										((ImageView) frame.findViewById(R.id.three)).setImageResource(R.drawable.yes);
									else
										((ImageView) frame.findViewById(R.id.three)).setImageResource(R.drawable.yes_img_quest);
								} else {
									if (!questions)
										((ImageView) frame.findViewById(R.id.three)).setImageResource(R.drawable.x);
									else
										((ImageView) frame.findViewById(R.id.three)).setImageResource(R.drawable.no_img_quest);
								}
							}
						}
					}
				}
				break;
			}
				return (scrollType == 2);
		}
		
	}
	
	
	/**
	 * Order matters here: resetCardViewOnStack reads aPosX and scrollType, so resetValues must run
	 * after it.
	 */
	void upAction(View view) {
			activeId = invalidId;
			if (needsToLetGo){
				needsToLetGo = false;
			}
			if(needsToLetGoLike)
				needsToLetGoLike = false;
			if (scrollType == 2) {
				resetCardViewOnStack(false);
			}
			
			resetValues();
			swiping = 0;
	}
	

	void resetValues(){
		aPosX = 0;
		aPosY = 0;
		aDownTouchX = 0;
		aDownTouchY = 0;
		
		deltaX = 0;
		deltaY = 0;
		scrollType = 0;
		
	}

	/**
	 * Borders sit at 1/4 and 3/4 of the parent width, and the card's centre decides the outcome.
	 * With parent 1080 and card 900, halfW is 450, rightB 810 and leftB 270. aPosX 400 gives a
	 * centre of 850, so the card exits right. aPosX -200 gives 250, so it exits left. Anything
	 * else snaps back over 300 ms. The method always returns false.
	 */
	public boolean resetCardViewOnStack(boolean next) {

		float rightB = rightBorder();
		float leftB = leftBorder();
		boolean allowExit = scrollType == 2
				&& (aPosX > (-1 * rightB) && aPosX < rightB + leftB);
		if (allowExit && aPosX + halfW > rightB) {
			cardSwiped(1);
		} else if (allowExit && aPosX + halfW < leftB) {
			cardSwiped(-1);
		} else {
			final int dur = 300;
			
			flingListen.draggingCard(true, aPosX > objX, dur, next);
			
			resetValues();

			final View overlayImg = frame.findViewById(R.id.three);
			final View overlay = frame.findViewById(R.id.overlay);
			overlayImg.animate().setDuration(dur).alpha(0);
			overlay.animate().setDuration(dur).alpha(0);

			animateToOriginalPos = true;
			frame.animate().setDuration(dur).x(objX).y(objY)
					.scaleX(1f).scaleY(1f)
					.setListener(new AnimatorListenerAdapter() {
						

						@Override
						public void onAnimationEnd(Animator animation) {

							swiping = 0;
							RoundedScrollVIew scroll = (RoundedScrollVIew) frame.findViewById(R.id.scroll_card);
							scroll.holdY = -1;
							animateToOriginalPos = false;
							// When next is true, the overlays stay visible at alpha 0.
							if (!next) {
								overlay.setVisibility(View.GONE);
								overlayImg.setVisibility(View.GONE);
							}

							// isRewind is cleared 200 ms after the snap-back finishes.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									isRewind = false;
								}
							}, 200);

						}
					});
		}
		return false;
	}

	public float leftBorder() {
		return (parentW / 4f);
	}

	public float rightBorder() {
		return ((parentW * 3) / 4f);
	}

	/**
	 * swiping = 2 and animRunning block input until the overlay fade ends. The exit x is dir ×
	 * screenW × 0.3188, plus screenW when going right, minus half the width. With screenW 1080 and
	 * width 900, right gives 974.3 and left gives -794.3.
	 */
	public void cardSwiped(int dir) {
		swiping = 2;
		animRunning = true;
		prevDirection = 0;

		DisplayMetrics size = frame.getContext().getResources().getDisplayMetrics();
		int screenW = size.widthPixels;
		boolean shrinkToTop = false;
		if (dir == -21) {
			if (questions) {
				frame.animate().setDuration(300).scaleX(0.84f).scaleY(0.84f).y(-frame.getHeight());
			} else {
				// shrink the card towards the top and notify the listener after the animation
				shrinkToTop = true;
				final float endSize = 0.1f;
				frame.animate().setDuration(500).scaleX(endSize).scaleY(endSize).x(screenW*.2f).y(-frame.getHeight()*.55f);
			}
		} else {
			frame.animate().setDuration(300).scaleX(0.84f).scaleY(0.84f)
					.x((float) (dir
							* screenW
							* 0.3188
							+ (dir == 1 ? screenW : 0))
							- (frame.getWidth()/2));
		}
		frame.findViewById(R.id.three).setAlpha(1);
		
		final View overlay = frame.findViewById(R.id.overlay);
		boolean wasHidden = overlay.getVisibility() != View.VISIBLE;
		if (wasHidden)
			overlay.setVisibility(View.VISIBLE);
		// When the 300 ms fade ends, the block on touches is lifted and the scroll hold is
		// released.
		overlay.animate().setDuration(300).alpha(1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (overlay.getVisibility() != View.VISIBLE)
							overlay.setVisibility(View.VISIBLE);
						swiping = 0;
						animRunning = false;
						RoundedScrollVIew scroll = (RoundedScrollVIew) frame.findViewById(R.id.scroll_card);
						scroll.holdY = -1;
					}
				});

		// Detaching the listener stops the swiped card from receiving further touches.
		frame.setOnTouchListener(null);
		
		// The listener gets the direction and the userId view's text, either at once or after 500
		// ms to match the shrink animation.
		if (!shrinkToTop) {
				flingListen.cardSwiped(dir,
						((TextView) frame.findViewById(R.id.userId))
								.getText().toString());
		} else {
			final Runnable r = new Runnable() {
				int mDir;
				{
					this.mDir = dir;
				}

				public void run() {
					flingListen.cardSwiped(mDir,
							((TextView) frame.findViewById(R.id.userId))
									.getText().toString());
				}
			};

			new Handler().postDelayed(r, 500);
		}
	}

	/**
	 * draggingCard fires when a slide starts (enableBackCardAnims false) and on snap-back (true,
	 * with duration). animateNextCard fires on every move with the progress, and cardSwiped fires
	 * once the card leaves.
	 */
	protected interface FlingListen {

		void cardSwiped(int dir, String userId);
		public void draggingCard(boolean enableBackCardAnims, boolean right, int duration, boolean next);
		public void animateNextCard(float percent, int direction, float aPosX);
	}
}
