/*
 * Shows a five-page full-screen image tour in a ViewPager and ends when the user finishes it.
 * ImageAdapter builds each page as a tappable image wrapped in a LinearLayout. Tapping advances
 * one page, and reaching the last page adds a "Got it" button at the bottom through displayBtn.
 * prevPage is shared by the tap handler and the page listener to track the current page.
 * maxFirstPageTimer leaves the first page after ten seconds unless a swipe, drag or tap cancels it
 * first, and takeToHome ends the tour either as a back press or by returning RESULT_OK.
 */
package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;

public class Description extends AppCompatActivity {

    /**
     * prevPage holds the last page handled (0 to imageAmt-1, or imageAmt once a tap passes the
     * last page); imageAmt is the page count; isShowDesc comes from the launching intent and
     * decides how takeToHome and back end the activity.
     */
    int prevPage = 0, imageAmt = 5, screenHeight, screenWidth, isShowDesc = 0;
    /**
     * Non-null only while the ten-second auto-advance is pending; every path that cancels it also
     * sets it to null so later checks skip it.
     */
    Handler maxFirstPageTimer;
    /**
     * isBtnVisible is set when displayBtn adds the button, and it tells the scroll-state listener
     * there may be a button to fade or remove.
     */
    boolean isTablet, isBtnVisible;
    float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);
        final AppDelegate del = (AppDelegate) getApplication();
        del.restartAppInitialize(this);
        isBtnVisible = false;

        final ImageViewPager viewPager = (ImageViewPager) findViewById(R.id.view_pager);
        try {
            // The extra defaults to 0 when absent; the values 1 and 2 change how takeToHome and
            // onBackPressed end the activity.
            isShowDesc = getIntent().getIntExtra("isShowDesc", 0);
        } catch (Exception e) {
            isShowDesc = 0;
        }

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);

        DisplayMetrics size = new DisplayMetrics();
        isTablet = del.isTablet(size);
        getWindowManager().getDefaultDisplay().getMetrics(size);
        screenWidth = size.widthPixels; screenHeight = size.heightPixels; density = size.density;
        // Makes the root layout 20 dp wider than the screen, e.g. 1080 + 60 = 1140 px at density
        // 3.
        layout.getLayoutParams().width = screenWidth + (int) (density * 20);

        ImageAdapter adapter = new ImageAdapter();
        viewPager.setAdapter(adapter);
        // Posted so it runs once the pager is attached; with prevPage still 0 this asks for item
        // -1, which ViewPager clamps to the first page, without animation.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(prevPage - 1, false);
            }
        });


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        //hide actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }

        //move on from the first page after 10 seconds
        try {
            maxFirstPageTimer = new Handler();
            // Moves to the second page after 10000 ms and clears the field so nothing tries to
            // cancel it again.
            maxFirstPageTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        viewPager.setCurrentItem(1, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    maxFirstPageTimer = null;
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int page) {
                // A tap sets prevPage to the new page before calling setCurrentItem, so this
                // branch is skipped for taps; that is why the tap handler does its own button and
                // timer work.
                if (prevPage != page) {
                    // With imageAmt 5, selecting page 4 (the last) shows the button; displayBtn
                    // ignores repeat calls.
                    if (page>=imageAmt-1) {
                        displayBtn(layout);
                    } else {
                        // The fade-out runs only when prevPage equals imageAmt; the button's
                        // container is removed after the 200 ms fade.
                        if (prevPage==imageAmt) {
                            final View layBtn = layout.findViewById(R.id.one);
                            if (layBtn!=null) {
                                layBtn.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layout.removeView(layBtn);
                                        isBtnVisible = false;
                                    }
                                });
                            }
                        }
                    }
                    prevPage = page;
                    if (maxFirstPageTimer!=null) {
                        maxFirstPageTimer.removeCallbacksAndMessages(null);
                        maxFirstPageTimer = null;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // DRAGGING falls through to IDLE, so both states cancel the auto-advance and
                // adjust the button; SETTLING does nothing.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (maxFirstPageTimer!=null) {
                            maxFirstPageTimer.removeCallbacksAndMessages(null);
                            maxFirstPageTimer = null;
                        }
                        if (isBtnVisible) {
                            final View layBtn = layout.findViewById(R.id.one);
                            if (layBtn!=null) {
                                // On the last page the button fades out while dragging and back in
                                // when the drag ends there; on any other page it is removed at
                                // once.
                                if (prevPage == imageAmt-1) {
                                    layBtn.animate().setDuration(200).alpha(state==ViewPager.SCROLL_STATE_DRAGGING ? 0 : 1);
                                } else {
                                    layout.removeView(layBtn);
                                }
                            }
                        }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless isShowDesc is 2, which takeToHome sets before calling this when
        // the tour was opened with 1.
        if (isShowDesc==2) {
            super.onBackPressed();
        }
    }

    /**
     * Supplies imageAmt pages; each page's key object is its LinearLayout wrapper, which
     * isViewFromObject compares by identity and destroyItem removes.
     */
    public class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageAmt;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final RecyclingImageView imageView = new RecyclingImageView(Description.this);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));


            int img;
            // Positions 0 to 4 each pick a tablet or phone drawable; any other position falls back
            // to the failed image.
            switch(position) {
                case 0:
                    img = isTablet ? R.drawable.info0t : R.drawable.info0p;
                    break;
                case 1:
                    img = isTablet ? R.drawable.info1t : R.drawable.info1p;
                    break;
                case 2:
                    img = isTablet ? R.drawable.info2t : R.drawable.info2p;
                    break;
                case 3:
                    img = isTablet ? R.drawable.info3t : R.drawable.info3p;
                    break;
                case 4:
                    img = isTablet ? R.drawable.info4t : R.drawable.info4p;
                    break;
                default:
                    img = R.drawable.failed;
                    break;
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // If the full-size resource runs out of memory, a downsampled bitmap is decoded with a
            // fifth of the screen height as the target size; if that also fails the tour ends
            // through takeToHome.
            try {
                imageView.setImageResource(img);
            } catch(OutOfMemoryError e) {
                try {
                    DisplayMetrics size = Description.this.getResources().getDisplayMetrics();
                    imageView.setImageBitmap(((AppDelegate) getApplication()).decodeSampledBitmapFromResource(getResources(), img, size.heightPixels/5));
                } catch (OutOfMemoryError | Exception e1) {
                    takeToHome();
                }
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (maxFirstPageTimer!=null) {
                        maxFirstPageTimer.removeCallbacksAndMessages(null);
                        maxFirstPageTimer = null;
                    }
                    // Increments first, so the pager listener already sees prevPage equal to the
                    // page: from page 3, prevPage becomes 4, the pager animates there and the
                    // button is shown here; a tap on page 4 makes prevPage 5 and ends the tour.
                    if (++prevPage < imageAmt) {
                        ((ImageViewPager) findViewById(R.id.view_pager)).setCurrentItem(prevPage, true);
                        if (prevPage==imageAmt-1) {
                            displayBtn((RelativeLayout) findViewById(R.id.layout));
                        }
                    } else {
                        takeToHome();
                    }
                }
            });

            final LinearLayout layLin = new LinearLayout(Description.this);
            layLin.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
            layLin.addView(imageView);
            container.addView(layLin, 0);

            return layLin;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be destroyed and recreated whenever the adapter's
            // data set changes.
            return POSITION_NONE;
        }
    }

    void displayBtn(RelativeLayout layout) {
        // The container carries id R.id.one, so a second call while it is attached adds nothing.
        if (findViewById(R.id.one)==null) {
            GradientDrawable buttonCss = new GradientDrawable();
            buttonCss.setColor(0xFFFF8C8C);
            buttonCss.setCornerRadius(5 * density);
            Button btn = new Button(Description.this);
            btn.setText("Got it");
            btn.setTextColor(Color.WHITE);
            // Text size is 4% of the screen width in dp: 1080 px at density 3 is 360 dp, giving
            // 14.4 dp.
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, screenWidth / density * 0.04f);
            btn.measure(0, 0);
            btn.setOnTouchListener(((AppDelegate) getApplication()).getImgBtnHighlight());
            final int margin = (int) (screenWidth * 0.06);
            final int padding = (int) (screenHeight * 0.05);
            // The larger of 7.7% of the screen height and the measured button height, e.g. 147 px
            // on a 1920 px screen; measure(0, 0) above supplies the measured value.
            final int tryDateBtnH = Math.max((int) (screenHeight * 0.077), btn.getMeasuredHeight());
            // Leaves a 6% margin on each side, e.g. 1080 - 2 × 64 = 952 px wide, with a bottom
            // margin of 5% of the height.
            LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(screenWidth - margin * 2, tryDateBtnH);
            btnP.bottomMargin = padding;
            btn.setLayoutParams(btnP);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeToHome();
                }
            });
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackgroundDrawable(buttonCss);
            } else {
                btn.setBackground(buttonCss);
            }
            btn.setAlpha(0);

            isBtnVisible = true;
            LinearLayout layBtn = new LinearLayout(Description.this);
            // The container is full width, tall enough for the button plus its bottom margin, and
            // pinned to the parent's bottom.
            RelativeLayout.LayoutParams layP = new RelativeLayout.LayoutParams(screenWidth, tryDateBtnH + padding);
            layP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layBtn.setLayoutParams(layP);
            layBtn.setGravity(Gravity.CENTER_HORIZONTAL);
            layBtn.setId(R.id.one);
            layBtn.addView(btn);
            layout.addView(layBtn);

            // The button starts transparent and fades in over 200 ms after a 200 ms delay.
            btn.animate().setStartDelay(200).setDuration(200).alpha(1);
        }
    }

    void takeToHome() {
        try {
            // When opened with isShowDesc 1, setting 2 first lets onBackPressed pass through to
            // the default back behavior.
            if (isShowDesc == 1) {
                isShowDesc = 2;
                onBackPressed();
            } else {
                if (maxFirstPageTimer!=null) {
                    maxFirstPageTimer.removeCallbacksAndMessages(null);
                    maxFirstPageTimer = null;
                }
                // Otherwise "fromSignUp" is stored as "start" in the private "info" preferences
                // and the launching intent is returned with RESULT_OK.
                getSharedPreferences("info", MODE_PRIVATE).edit().putString("fromSignUp", "start").apply();
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            // Any exception here is only logged, and the activity stays open.
            Log.e("error", "take home exception");
        }
    }

    @Override
    protected void onResume() {
        // Reports resume to AppDelegate.activityStartEnd with true and this activity; onPause
        // passes false and null.
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
