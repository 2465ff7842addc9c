package com.jalvizo.trydate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    String viewOnly;
    boolean is17SDK;
    boolean allowFullScreen;
    JSONArray all_imgs;
    BaseAdapter bAdapt;
    int rowHeight;
    int fromAccount;
    boolean callRejectAlert;
    String smartPhotoVal;
    JSONArray queuedImgThumbsUpload;
    Handler imgQueUpdate;
    int maxImgsPerThumb;
    ArrayList<Integer> sections2Upload;
    /**
     * Static, so every Profile instance shares the same set of downloads in progress.
     */
    static JSONObject imgsBusyDownloading=new JSONObject();
    /**
     * draggedId and longHeldId are -1 when unset. lastLocation counts moves and is -1 right after
     * a held drop.
     */
    int locX,locY,draggedId,lastLocation,longHeldId;
    int maxPics;
    private BroadcastReceiver profileCallback;

    public void loadProfileView(){

        setContentView(R.layout.activity_profile_gallery);

        final GridView gridView = (GridView) findViewById(R.id.gridview);

        if (viewOnly.equals("")){

            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int x = (int) event.getX();
                    int y = (int) event.getY();
                    boolean performActionUp=false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            locX = x;
                            locY = y;
                            // Returning false lets the grid still see the press for its click and
                            // long-click handling.
                            return false;

                        case MotionEvent.ACTION_UP:
                            break;

                        case MotionEvent.ACTION_MOVE:

                            if (draggedId!=-1) {
                                performActionUp = true;
                                try {
                                    RecyclingImageView imgV = (RecyclingImageView) findViewById(R.id.two);
                                    // Centers the floating copy (rowHeight square plus 5 px) under
                                    // the finger.
                                    imgV.setX(x - (rowHeight / 2 + 5));
                                    imgV.setY(y - (rowHeight / 2 + 5));

                                    if (Math.abs(x - locX) + Math.abs(y - locY) > 10) {//wait for 1000mil when moves more than 10 pixel
                                        locX = x;
                                        locY = y;
                                        lastLocation++;
                                        final int prevX = x, prevY = y;
                                        final int currentLastLocation = lastLocation;
                                        new Handler().postDelayed(new Runnable() { //hold at same place
                                            public void run() {
                                                // Any later move of more than 10 pixels bumps
                                                // lastLocation, so an older pending runnable sees a
                                                // mismatch and does nothing.
                                                if (lastLocation == currentLastLocation) {
                                                    final long t = SystemClock.uptimeMillis();
                                                    lastLocation = -1;
                                                    // Holding still for one second after the last move
                                                    // of more than 10 pixels fakes an ACTION_UP at that
                                                    // spot. lastLocation is set to -1 first so the drop
                                                    // code can tell this held drop from a real lift.
                                                    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, prevX, prevY, 0));

                                                }
                                            }
                                        }, 1000);
                                    }
                                    return true;
                                } catch (Exception ignored) {
                                }
                            }
                            // If moving the floating image threw, the move is handled as a drop.
                            if (performActionUp) break;
                            return false;

                        default:
                            return false;
                    }

                    if (draggedId!=-1) {//user has started drag
                        // Adds the scroll offset to y so rows are counted from the top of the
                        // content. The grid has four columns, so first visible position / 4 is the
                        // first visible row.
                        int rowPos = gridView.getFirstVisiblePosition() / 4;
                        rowPos *= rowHeight;
                        rowPos += Math.abs(gridView.getChildAt(0).getTop());

                        y += rowPos;
                        int rowNum = y / rowHeight;
                        // Columns are found by rounding, not truncating. For example, rowHeight
                        // 200 and x 250 give round(1.25) = 1.
                        int colNum = (int) Math.round((double) x / (double) rowHeight);

                        int position = (rowNum * 4) + colNum;

                        // Positions 0, 1, 5, and 4 reached from row 1 all collapse to 0. Position
                        // 4 from row 0 (x rounded up to column 4 at the right edge) is kept.
                        if (position < 6) //only allows 0,2,3 at highlighted area can drop.
                            if (position != 2 && position != 3) {
                                if (rowNum == 0 && position == 4) ;
                                else position = 0;
                            }

                        int originalFromSection = -1, toSection = -1;
                        int checkDragPosition;
                        // Dragging forward removes the item before the target, so the real
                        // destination is position - 1. Dragging backward keeps position.
                        if (draggedId >= position) {
                            checkDragPosition = position;
                            if (draggedId != position) {

                                // Marks every thumb section between source and destination for
                                // upload, without duplicates. For example, maxImgsPerThumb 4 and a
                                // drag from 5 to 12 give checkDragPosition 11 and sections (5-3)/4
                                // = 0 through (11-3)/4 = 2. When draggedId equals position nothing
                                // is marked.
                                originalFromSection = (checkDragPosition - 3) / maxImgsPerThumb;
                                toSection = (draggedId - 3) / maxImgsPerThumb;
                            }
                        }
                        else {
                            checkDragPosition = position - 1;

                            originalFromSection = (draggedId - 3) / maxImgsPerThumb;
                            toSection = (checkDragPosition - 3) / maxImgsPerThumb;
                        }
                        if (originalFromSection != -1) {
                            final AppDelegate del = (AppDelegate)getApplication();
                            do {
                                if (!sections2Upload.contains(originalFromSection)) {
                                    sections2Upload.add(originalFromSection);

                                    if (del.indexOfObj(queuedImgThumbsUpload, originalFromSection + "")==-1)
                                        queuedImgThumbsUpload.put(originalFromSection + "");
                                }

                                originalFromSection++;
                            } while (originalFromSection <= toSection);
                        }

                        // A held drop past the last entry is ignored and the drag goes on:
                        // lastLocation is reset and the event is consumed.
                        if (position > all_imgs.length() - 1 && lastLocation == -1) {
                            lastLocation = 0;
                            return true;
                        }

                        // A second drop on the slot already taken by a held drop shows the hidden
                        // cell again and ends the drag.
                        if (longHeldId != -1 && longHeldId == checkDragPosition) {
                            gridView.findViewById(longHeldId).setVisibility(View.VISIBLE);
                            if (longHeldId == 0) gridView.findViewById(5 - 1).setVisibility(View.VISIBLE);
                            longHeldId = -1;
                        }
                        else {
                            //-1 position holder
                            if (lastLocation == -1) longHeldId = checkDragPosition;
                            else longHeldId = -1;

                            lastLocation = 0;

                            gridView.findViewById(draggedId).setVisibility(View.VISIBLE);
                            if (draggedId == 0) {
                                gridView.findViewById(5 - 1).setVisibility(View.VISIBLE);
                                gridView.findViewById(0).setVisibility(View.VISIBLE);
                            }

                            int allImgS = all_imgs.length();
                            try {
                                // With an "add" entry at index 2 (under 7 entries), or at index 3
                                // when dropping past 3, nothing is reordered and the drag ends.
                                // JSONArray.get throws on an out-of-range index, which lands in
                                // the catch below.
                                if ((allImgS < 7 && all_imgs.get(2).equals("add")) || (position > 3 && all_imgs.get(3).equals("add"))) {
                                    longHeldId = -1;
                                }
                                else {
                                    if (position < allImgS) {
                                        if (draggedId != position) {
                                            all_imgs = removeAtIndexsReplace(all_imgs, 1, 4, 5, position, draggedId);
                                            all_imgs = arrangeImgArray(all_imgs);
                                            gridView.invalidateViews();


                                            createpOrderTimer("0",0,true);
                                            // updateQueuedImgs is only started when no
                                            // imgQueUpdate handler exists yet.
                                            if (imgQueUpdate == null) {
                                                updateQueuedImgs();
                                            }
                                        }
                                        // After a held drop the dragged item now sits at
                                        // checkDragPosition. Returning here keeps the floating
                                        // image attached so the finger can go on dragging.
                                        if (longHeldId != -1) { //assign the new change to draggedId and continue ACTION_MOVE
                                            draggedId = checkDragPosition;
                                            return false;
                                        }
                                    }
                                    else longHeldId = -1;
                                }
                            } catch (Exception e) {
                                Log.e("error", "error json at pro :" + e);
                                e.printStackTrace();
                            }
                        }
                        ((RelativeLayout) findViewById(R.id.relParent)).removeView(findViewById(R.id.two));
                        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        // draggedId is cleared only after the grid has laid out
                                        // again. This stops a new long-click from starting a drag
                                        // on stale cells.
                                        if (draggedId!=-1){//allow drag again if long hold succeed
                                            draggedId=-1;
                                        }
                                        // removeOnGlobalLayoutListener exists only from API 16, so
                                        // older devices use the earlier name. The listener runs
                                        // once.
                                        if (Build.VERSION.SDK_INT < 16) {
                                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }

                                });
                        return false;
                    }
                    else return false;
                }

            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                    // Returning true consumes the long-click so no drag starts.
                    if (!checkIfAllowedEdit()){
                        return true;
                    }

                    int allImgS=all_imgs.length();

                    // With more than 6 entries the last one cannot be dragged, and neither can
                    // "add" or "-2" entries.
                    if (allImgS>6 && i==allImgS-1){
                        return false;
                    }
                    else {
                        try {
                            if (all_imgs.get(i).equals("add")||all_imgs.get(i).equals("-2")){
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RecyclingImageView imgV = new RecyclingImageView(Profile.this);
                        imgV.setX(locX - (rowHeight / 2 + 5));
                        imgV.setY(locY - (rowHeight / 2 + 5));

                        // Grid cells 0, 1, 4 and 5 show one main image drawn by views 0 and 4.
                        // Both are hidden, and the drag always starts from index 0.
                        if (i < 6 && i!=2 && i!=3){
                            if (i != 4) {
                                parent.findViewById(5 - 1).setVisibility(View.INVISIBLE);
                            }
                            else view.setVisibility(View.INVISIBLE);

                            if (i!=0){
                                view=parent.findViewById(0);
                                i=0;
                            }
                            view.setVisibility(View.INVISIBLE);
                        }
                        else view.setVisibility(View.INVISIBLE);

                        draggedId = i;
                        imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imgV.setImageDrawable(((RecyclingImageView) view.findViewById(R.id.picture)).getDrawable());
                        imgV.setId(R.id.two);

                        imgV.setLayoutParams(new android.view.ViewGroup.LayoutParams(rowHeight, rowHeight));
                        ((RelativeLayout) findViewById(R.id.relParent)).addView(imgV);
                        // Pops the lifted copy to 1.15x in 80 ms, then settles it at 1.1x.
                        imgV.animate().setDuration(80).scaleX(1.15f).scaleY(1.15f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imgV.animate().setDuration(80).scaleX(1.1f).scaleY(1.1f);
                            }
                        });

                        return false;
                    }
                }

            });
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {


                try {
                    if (all_imgs.get(i).equals("add")){
                        // Asks for at most 10 images. For example, maxPics 20 and 9 entries give
                        // min(10, 20 - 9 - 4) = 7.
                        showGallery(Math.min(10, maxPics - all_imgs.length() - 4));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!allowFullScreen){
                    // A tap on any cell of the main tile edits the subtitle of both view 0 and
                    // view 4.
                    if (i<6 && i!=2 && i!=3){
                        View view2=view;
                        if (i!=0)view2=gridView.getChildAt(0);
                        editSubtitle(view2.findViewById(R.id.overlay),0);

                        if (i!=4)view=gridView.getChildAt(4);
                        i=4;
                    }

                    if (view!=null)try{
                        editSubtitle(view.findViewById(R.id.overlay),i);
                    }catch(Exception e){}
                }
                else if (draggedId==-1) {
                    Context ctx = Profile.this;
                    final RecyclingImageView imgV = new RecyclingImageView(ctx);
                    imgV.setX(0);
                    imgV.setY(0);
                    imgV.setId(R.id.three);

                    imgV.setLayoutParams(new ViewGroup.LayoutParams(rowHeight + 10, rowHeight + 10));
                    ((RelativeLayout) findViewById(R.id.relParent)).addView(imgV);

                    // Turns a grid position into an image index: main tile cells give 0, 2 and 3
                    // give 1 and 2, and 6 and up lose 3 (6 gives 3).
                    if (i < 6 && i != 2 && i != 3) {
                        i = 0;
                    }
                    if (i == 2 || i == 3) i--;
                    else {
                        if (i > 4) i -= 3;
                    }


                    Intent intent = new Intent(Profile.this, FullScreen.class);
                    intent.putExtra("pos", i);
                    // userId 0 marks the own profile and 1 another user's. Only the own profile
                    // registers profileCallback and passes the busy downloads.
                    if (viewOnly.equals(""))intent.putExtra("userId", 0);
                    else intent.putExtra("userId", 1);
                    intent.putExtra("aws_id", viewOnly);
                    intent.putExtra("all_imgs", all_imgs.toString());

                    if (viewOnly.equals("")) {
                        LocalBroadcastManager.getInstance(ctx).registerReceiver(profileCallback, new IntentFilter("profileCallback"));
                        intent.putExtra("imgsBusyDownloading", imgsBusyDownloading.toString());
                    }
                    startActivityForResult(intent, 1);
                }
            }

        });

        bAdapt = new ImageAdapter(this);
        gridView.setAdapter(bAdapt);

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Refreshes the adapter once, after the first layout of the grid.
                        bAdapt.notifyDataSetChanged();
                        if (Build.VERSION.SDK_INT < 16) {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });


        if (viewOnly.equals("")) {

            DisplayMetrics size = getResources().getDisplayMetrics();
            int screenW = size.widthPixels, screenH = size.heightPixels;

            int txtFHeight =(int)(screenH*0.0734);


            float density=size.density;

            int xstart = (int) (screenW * 0.072);
            // Keeps the last rows clear of the bottom bar. For example, screenH 1920 gives 140 +
            // 15 = 155 px.
            gridView.setPadding(0, 0, 0, txtFHeight + (int) (screenH * 0.008));

            if (fromAccount != 0) {
                Button btn = startTryDateBtn(screenW,screenH,xstart,txtFHeight,0);
                ((LinearLayout) findViewById(R.id.linearLay)).addView(btn);

            } else {
                Switch swActive = new Switch(this);
                try {
                    SharedPreferences prefs = getSharedPreferences("info", 0);
                    // A missing "autoProf" counts as on.
                    smartPhotoVal = prefs.getString("autoProf", "1");
                    try {
                        swActive.setChecked(smartPhotoVal.equals("1"));
                    } catch (Exception e) {
                        swActive.setChecked(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                swActive.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // measure(0, 0) measures unconstrained, so the switch size is known before layout.
                swActive.measure(0, 0);       //must call measure!
                final int switchW = swActive.getMeasuredWidth();
                // The bar is at least 40 dp tall.
                int toolsH = Math.max(swActive.getMeasuredHeight(), (int) (40 * density));
                int halfH = toolsH / 2;
                LinearLayout.LayoutParams swActiveP = (LinearLayout.LayoutParams) swActive.getLayoutParams();

                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The negative top margin lays the bar over the bottom of the content above it.
                layoutP.topMargin = -toolsH;
                layout.setLayoutParams(layoutP);

                LinearLayout layout2 = new LinearLayout(this); //bottom layout
                layout2.setBackgroundColor(0xC8FFFFFF);
                layout2.setGravity(Gravity.CENTER_VERTICAL);
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layout2P = new LinearLayout.LayoutParams(screenW, LinearLayout.LayoutParams.WRAP_CONTENT);

                RecyclingImageView i_icon = new RecyclingImageView(this);
                i_icon.setImageResource(R.drawable.i_icon_red);
                i_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayiPop("\nSmart Gallery - Smart Gallery will auto select your profile image based on users' reactions.", R.drawable.ialert,1);

                    }
                });

                int margin=(int) (8 * density);

                i_icon.setPadding(margin,margin,margin,margin);
                layout2.addView(i_icon, new LinearLayout.LayoutParams(margin*2+halfH, margin*2+halfH));




                TextView title = new TextView(this);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setText("Smart Gallery");
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                title.setTextColor(0xFF000000);
                title.measure(0, 0);


                swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            sendAutoProf("1");
                        } else { //confirm user to disable auto profile
                            new AlertDialog.Builder(Profile.this)
                                    .setTitle("Alert")
                                    .setMessage("Are you sure you want to turn off Smart Gallery?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendAutoProf("0");
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Re-checking fires the listener with true, and
                                            // sendAutoProf("1") then does nothing because
                                            // smartPhotoVal is still "1".
                                            buttonView.setChecked(true);
                                        }
                                    })
                                    .create()
                                    .show();

                        }
                    }
                });


                //Bottom layout here
                if (is17SDK){
                    // setMarginStart exists only from API 17.
                    swActiveP.setMarginStart(margin);
                }
                else {
                    swActiveP.leftMargin = margin;
                }


                // The title takes what the icon (halfH + 2 margins), the switch and its margin
                // leave. For example, 1080 wide, density 3, toolsH 120 and switchW 150 give 1080 -
                // 60 - 120 - 150 = 750.
                LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(screenW-halfH-margin*5-switchW, toolsH);
                layout2.addView(title, titleP);
                layout2.addView(swActive, swActiveP);


                layout.addView(layout2, layout2P);
                ((LinearLayout) findViewById(R.id.linearLay)).addView(layout);

                try {
                    SharedPreferences prefs = getSharedPreferences("info", 0);

                    try{
                        String pRejectMsg=prefs.getString("pRejectMsg","");
                        // Any non-empty pRejectMsg sets callRejectAlert.
                        callRejectAlert=!pRejectMsg.equals("");
                    }
                    catch(Exception e){
                        callRejectAlert=false;
                    }


                    if (prefs.getBoolean("rqst_pImg",false)){
                        loadProfileUpload();
                    }
                } catch (Exception e) {
                    callRejectAlert=false;
                }
            }
        }


    }


    void sendAutoProf(String autoProf){
        // Does nothing when the value is unchanged, so re-applying the current state sends
        // nothing.
        if (!smartPhotoVal.equals(autoProf)) {
            DBManager dbManager=new DBManager();
            JSONArray dbVals=new JSONArray();
            Cursor c=dbManager.select("select allow_direct,match_note,prof_note,note_sound,lread,vib_note from tbl_info",null);
            // With no row in tbl_info, dbVals stays empty, dbVals.get(0) throws below and nothing
            // is sent. The preference has already been saved by then.
            if (c.getCount()>0) {
                c.moveToFirst();
                dbVals.put(c.getInt(0));
                dbVals.put(c.getInt(1));
                dbVals.put(c.getInt(2));
                dbVals.put(c.getInt(3));
                dbVals.put(c.getInt(4));
                dbVals.put(c.getInt(5));
            }
            c.close();

            SharedPreferences prefs = getSharedPreferences("info", 0);
            try {
                prefs.edit().putString("autoProf", autoProf).apply();
                smartPhotoVal=autoProf;
            }
            catch(Exception ex){
                Log.e("error","prof -failed to set prefs val:"+ex);
            }

            try {
                // org.json accepts single-quoted strings. The message becomes [[i], ["infoUpdate",
                // {}, "note", {six note settings, auto_profile}]].
                JSONArray infoSend=new JSONArray("['infoUpdate',{},'note']");

                infoSend.put(new JSONObject("{"+
                        "'allow_direct':"+dbVals.get(0)+","+
                        "'match_note':"+dbVals.get(1)+","+
                        "'prof_note':"+dbVals.get(2)+","+
                        "'note_sound':"+dbVals.get(3)+","+
                        "'lread':"+dbVals.get(4)+","+
                        "'vib_note':"+dbVals.get(5)+","+
                        "'auto_profile':'"+autoProf+"'}")
                );

                AppDelegate del=(AppDelegate)getApplication();
                del.send(0,new JSONArray("[['"+prefs.getString("i","")+"'],"+infoSend+"]"),true);

            } catch (Exception e) {
                Log.e("error", "note -failed to convert json:" + e);
                e.printStackTrace();
            }
        }
    }


}
