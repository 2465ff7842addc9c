package com.jalvizo.trydate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import java.io.File;
import java.text.Bidi;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    public static String convoId;
    /**
     * This static map is shared by every instance and maps image ids to paths of files still
     * downloading.
     */
    static JSONObject imgsBusyDownloading = new JSONObject();
    int endTimestamp;
    int last_read, myUserId;
    String originalTitle;
    JSONArray dict;
    JSONArray queuedChatImgDownloads;
    String savedConvoId;
    List<String> amount;
    int isLocked;
    boolean is17SDK;
    private class MyListAdapter extends ArrayAdapter<String> {
        public MyListAdapter() {
            // Rows come from amount, and getView inflates its own layouts, so the layout passed
            // here is never used for rows.
            super(ChatViewActivity.this, R.layout.left_bubble, amount);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = null;
            final String currAmountVal = amount.get(position);
            try {
                int subAmt;
                try {
                    subAmt = Integer.parseInt(currAmountVal);
                } catch (NumberFormatException e) {
                    itemView = getLayoutInflater().inflate(R.layout.row_group_header, parent, false);
                    TextView txt = (TextView) itemView.findViewById(R.id.groupTitle);
                    txt.setBackgroundResource(R.drawable.rounded_section);
                    txt.setText(currAmountVal);
                    return (itemView);
                }
                DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
                float dp=displaymetrics.density;
                int paddingR= (int) (8*dp);
                // Each numeric entry in amount is an offset subtracted from the list position to
                // find the message row in dict, so header rows take list positions without using
                // dict rows. For example, position 5 with value 2 reads dict row 3.
                final JSONArray info = dict.getJSONArray(position-subAmt);
                // saved encodes the row form used below. -2 is a prompt with buttons, -1 is a
                // prompt, 0 is another user's bubble, 1 is a removed message, 2 is an own bubble,
                // and 3 is an own bubble with qType 2 or 3. Columns used: 1 sender, 2 image id, 3
                // text, 4 send time, 5 width/height ratio, 6 qType, 7 edited flag, 8 last edit
                // time.
                int saved = 0, qType = info.getInt(6);
                Double msgBubbleSpaces;
                boolean showRemoved = false;
                if (info.getInt(1)==myUserId) {
                    msgBubbleSpaces = 0.75625;
                    if (qType == 6){
                        saved = -1;
                        itemView = getLayoutInflater().inflate(R.layout.prompt, parent, false);
                    } else if (qType == 2 || qType == 3) {
                        itemView = getLayoutInflater().inflate(R.layout.right_bubble, parent, false);
                        saved = 3;
                    } else {
                        itemView = getLayoutInflater().inflate(R.layout.right_bubble, parent, false);
                        saved = 2;
                    }
                } else {
                    msgBubbleSpaces = 0.7875;
                    if (qType == 5 || qType == 6){
                        saved = -1;
                        itemView = getLayoutInflater().inflate(R.layout.prompt, parent, false);
                        // The accept/decline buttons are added only for qType 6 from the other
                        // user, when endTimestamp is positive or isLocked is not -1, and isLocked
                        // is at most 0. In that case saved becomes -2, which skips the blue prompt
                        // background below.
                        if (qType != 5 && (endTimestamp > 0 || isLocked!=-1) && isLocked <=0) { //prompt to exchange profile
                            saved = -2;
                            ((TextView) itemView.findViewById(R.id.bubbleMsg)).setTextColor(0xffff6666);
                            View.OnTouchListener imgbtnhighlight = ((AppDelegate) getApplication()).getImgBtnHighlight();
                            Context ctx=ChatViewActivity.this;
                            LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                            linlay.setBackgroundColor(0x66FFFFFF);
                            LinearLayout btnslayout = new LinearLayout(ctx);
                            btnslayout.setOrientation(LinearLayout.HORIZONTAL);
                            btnslayout.setGravity(Gravity.CENTER_HORIZONTAL);

                            int w = (int)(displaymetrics.widthPixels*0.31), h=(int)(40*dp);
                            Button notNow = new Button(ctx);//Not Now - Accept
                            LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(w, h);
                            // is17SDK selects relative start/end margins, which exist from API 17.
                            // Otherwise plain left/right margins are used.
                            if (is17SDK) {
                                btnparams.setMarginEnd((int)(10*dp));
                            } else {
                                btnparams.rightMargin= (int) (10*dp);
                            }
                            notNow.setLayoutParams(btnparams);
                            notNow.setText("Not Now");
                            notNow.setTextColor(Color.WHITE);
                            // Text size is 40% of the button height, converted back to dp: 40dp
                            // high gives 16dp text. The corner radius h*.125 gives 5dp.
                            notNow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)((h*0.4)/dp));
                            notNow.setOnTouchListener(imgbtnhighlight);
                            roundedCss(0xff808080, (int)(h * .125), notNow);
                            notNow.setTypeface(null, Typeface.BOLD);
                            notNow.setPadding(0,0,0,0);
                            notNow.setOnClickListener(new View.OnClickListener() { //not now
                                public void onClick(View v) {
                                    deleteAct(info, subAmt, position);
                                }
                            });
                            btnslayout.addView(notNow);
                            Button ok = new Button(ctx);//ok
                            ok.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                            ok.setText("Accept");
                            ok.setTextColor(Color.WHITE);
                            ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)((h*0.4)/dp));
                            roundedCss(0xFFE65959, (int)(h*.125), ok);
                            ok.setTypeface(null, Typeface.BOLD);
                            ok.setPadding(0,0,0,0);
                            ok.setOnTouchListener(imgbtnhighlight);
                            ok.setOnClickListener(new View.OnClickListener() { //ok
                                public void onClick(View v) {
                                    // Both buttons remove this prompt row. Accept also calls
                                    // revealProfile.
                                    deleteAct(info, subAmt, position);
                                    revealProfile("0");
                                }
                            });
                            btnslayout.addView(ok);

                            LinearLayout.LayoutParams buttonslayoutparams = new LinearLayout.LayoutParams(displaymetrics.widthPixels, h);
                            buttonslayoutparams.bottomMargin= (int) (5*dp);
                            btnslayout.setLayoutParams(buttonslayoutparams);
                            linlay.addView(btnslayout);

                        }
                    } else {
                        itemView = getLayoutInflater().inflate(R.layout.left_bubble, parent, false);
                        // Removed messages lose their bubble background and are later drawn as
                        // small grey text with no time.
                        if (qType == 4){ //removed message
                            showRemoved = true;
                            saved=1;
                            int sdk_ver = Build.VERSION.SDK_INT;
                            if (sdk_ver < 16) {
                                itemView.findViewById(R.id.bubbleMsg).setBackgroundDrawable(null);
                            } else {
                                itemView.findViewById(R.id.bubbleMsg).setBackground(null);
                            }
                        }
                    }

                }

                TextView makeText = (TextView) itemView.findViewById(R.id.bubbleMsg);
                itemView.setPadding(0,0,0, (int) (2*dp));

                String txt = info.getString(3);
                long time_sent = info.getLong(4);
                Spanned timeString;
                // Empty text marks an image row, handled in the else branch.
                if (!txt.equals("")) {
                    boolean edited = false;
                    if (saved < 0){
                        if (saved == -1) {
                            GradientDrawable buttonCssUpload = new GradientDrawable();
                            buttonCssUpload.setColor(0xFFC7E3F1);
                            buttonCssUpload.setCornerRadius(5 * displaymetrics.density);
                            // setBackground exists from API 16, so older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < 16) {
                                makeText.setBackgroundDrawable(buttonCssUpload);
                            } else {
                                makeText.setBackground(buttonCssUpload);
                            }
                        }

                        // Prompt text starting with "*" has that character replaced by
                        // originalTitle. txt is non-empty here, so substring(0,1) is within range.
                        if (txt.substring(0,1).equals("*")){
                            txt = originalTitle+txt.substring(1);
                        }
                        try {
                            // time_sent is in seconds, and Date needs milliseconds.
                            timeString = Html.fromHtml("<small>" + DateFormat.getTimeInstance(DateFormat.SHORT)
                                    .format(new Date(time_sent * 1000)) + "</small>");
                        } catch (Exception e){
                            timeString=null;
                        }
                    } else {
                        if (!showRemoved) {
                            timeString = Html.fromHtml("<small>" + DateFormat.getTimeInstance(DateFormat.SHORT)
                                    .format(new Date(time_sent * 1000)) + "</small>");
                        } else {
                            if (Build.VERSION.SDK_INT < 23) {
                                // The setTextAppearance(int) overload exists from API 23.
                                makeText.setTextAppearance(ChatViewActivity.this, android.R.style.TextAppearance_Small);
                            } else {
                                makeText.setTextAppearance(android.R.style.TextAppearance_Small);
                            }
                            timeString = null;
                            makeText.setTextColor(Color.GRAY);
                        }

                        // Own rows (saved 2 or 3) get a delivery-status icon. Other people's
                        // normal rows get the edited icon only when column 7 is 1.
                        if (saved > 1 || (saved == 0 && info.getInt(7) == 1)) {
                            int msgstatuswidth = (int) (13 * dp), msgstatusheightorig = (int) (msgstatuswidth / 1.333);
                            LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                            Context ctx = ChatViewActivity.this;
                            LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(msgstatuswidth, msgstatusheightorig);
                            // A negative top margin equal to the icon height plus 5dp pulls the
                            // icon up into the bottom of the bubble instead of below it.
                            layparams.topMargin = (int) (layparams.topMargin - (msgstatusheightorig + 5 * dp));
                            RecyclingImageView msgstatus = new RecyclingImageView(ctx);
                            msgstatus.setId(R.id.twelve);
                            if (saved > 1) {
                                if (is17SDK) {
                                    layparams.setMarginEnd((int) (6 * dp)+paddingR);
                                } else {
                                    layparams.rightMargin= (int) (6 * dp)+paddingR;
                                }
                                layparams.gravity = Gravity.BOTTOM | Gravity.END;
                                int last_edited = info.getInt(8);
                                if (qType == 1 || qType == 3) {
                                    msgstatus.setImageResource(R.drawable.queued);
                                } else if (saved == 3) {
                                    msgstatus.setImageResource(R.drawable.unsent_icon);
                                } else if ((last_edited == 0 && time_sent > last_read) || last_edited > last_read) {
                                    msgstatus.setImageResource(R.drawable.sent);
                                } else {
                                    msgstatus.setImageResource(R.drawable.read);
                                }
                            } else {
                                edited = true;
                                layparams.gravity = Gravity.BOTTOM;
                                msgstatus.setImageResource(R.drawable.edited);
                            }
                            linlay.addView(msgstatus, layparams);
                        }
                    }
                    // qType 1 and 3 are drawn at half opacity, and qType 2 at 80%.
                    if (qType == 1 || qType == 3){
                        makeText.setAlpha(0.5f);
                    } else if (qType == 2) {
                        makeText.setAlpha(0.8f);
                    }
                    else {
                        makeText.setAlpha(1);
                    }
                    if (timeString != null) {
                        // keep the time on the same line only for left-to-right text
                        Bidi bidi = new Bidi(txt,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                        // Base level 0 means left-to-right. The time is appended on the same line
                        // only when the whole text and its last character are left-to-right. If
                        // the text ends in a non-letter, the last letter found scanning backwards
                        // must not be right-to-left (level 1).
                        if (bidi.getBaseLevel()==0){
                            makeText.setText(TextUtils.concat(txt, "  ", timeString));
                            Bidi bidi1 = new Bidi(""+txt.charAt(txt.length()-1),Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                            if (bidi1.getBaseLevel()==0){
                                boolean justifytime=true;
                                if (! (Character.isLetter((txt.charAt(txt.length() - 1))))) {
                                    for (int i = (txt.length() - 1); i > -1; i--) {
                                        if (Character.isLetter(txt.charAt(i))) {
                                            Bidi bidi2 = new Bidi("" + txt.charAt(i), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                            if (bidi2.getBaseLevel() == 1) {
                                                justifytime = false;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (justifytime) {
                                    // The measure is taken at the widest a bubble may be: 75.625%
                                    // of the screen for own rows and 78.75% for others. On a 1080
                                    // px screen that is 816 px or 850 px.
                                    makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    if (makeText.getLineCount() == 1) {
                                        if (edited) {
                                            if (is17SDK) {
                                                LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                                                // The edited marker's start margin is the measured
                                                // text width plus 8dp, so it sits just past the end
                                                // of the text.
                                                layparams.setMarginStart(makeText.getMeasuredWidth()+ (int) (8*dp));
                                            } else {
                                                LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                                                layparams.leftMargin = (makeText.getMeasuredWidth()+ (int) (8*dp));
                                            }
                                        }
                                        // Text and time fit on one line, so the view is complete.
                                        // Returning here skips the "\n" layout and the
                                        // edited-marker block below, which is why the edited
                                        // marker is placed just above.
                                        return (itemView);
                                    }
                                }
                            }
                        }
                        makeText.setText(TextUtils.concat(txt, "\n", timeString));
                    } else {
                        makeText.setText(txt);
                    }

                    if (edited) {
                        makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        if (is17SDK) {
                            LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                            layparams.setMarginStart(makeText.getMeasuredWidth()+ (int) (8*dp));
                        } else {
                            LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.twelve).getLayoutParams();
                            layparams.leftMargin = (makeText.getMeasuredWidth()+ (int) (8*dp));
                        }
                    }

                } else {
                    AppDelegate del=(AppDelegate) getApplication();
                    Context ctx = ChatViewActivity.this;
                    int height = (int) (displaymetrics.heightPixels * .36);
                    double WH_ratio = info.getDouble(5);
                    // Height is 36% of the screen height, and width follows the stored
                    // width/height ratio capped at 70% of the screen width. For example, 1920 px
                    // gives height 691, and ratio 1.5 wants 1036 but is capped at 756 on a 1080 px
                    // screen. dpDiff is about 12 px there.
                    int width = Math.min((int) (height * WH_ratio), (int) (displaymetrics.widthPixels*0.7));
                    int dpDiff = (int) (displaymetrics.widthPixels*0.01175);
                    final String img_id = info.getString(2);
                    LinearLayout.LayoutParams layparams = (LinearLayout.LayoutParams) makeText.getLayoutParams();
                    layparams.height = height+dpDiff/2;
                    layparams.width = width;
                    // The negative bottom margin equal to the image height cancels the empty text
                    // view's space, so the image added below lines up with the bubble.
                    layparams.bottomMargin = -height;
                    makeText.setLayoutParams(layparams);
                    // The tag holds the image id, so the row can be matched to its image by tag.
                    itemView.setTag(img_id);
                    File imgpath;
                    String pathtofile;
                    boolean flipit = false, checkFlipped = false;
                    // A file already queued for download gets a spinner rather than the download
                    // button below.
                    boolean isDownloading = (del.indexOfObj(queuedChatImgDownloads, img_id+".jpeg") != -1) ? true : false;
                    RecyclingImageView img = new RecyclingImageView(ctx);
                    // The view id records which file is shown. one means the full image or one
                    // still downloading, four means the thumbnail, and five means no file.
                    if (imgsBusyDownloading.has(img_id)) {
                        pathtofile = imgsBusyDownloading.getString(img_id);
                        checkFlipped = true;
                        img.setId(R.id.one);
                    } else {
                        imgpath = new File(getFilesDir(), "chatImg/" + convoId + "/" + img_id + ".jpeg");
                        if (!imgpath.exists()) {
                            imgpath = new File(getFilesDir(), "chatThumb/" + convoId + "/" + img_id + ".jpeg");
                            if (!imgpath.exists()) {
                                img.setId(R.id.five); //means no img
                            } else { //thumb
                                img.setId(R.id.four);
                            }
                            // flipit is set whenever the full image is missing. Such images load
                            // directly without the thumbnail-first chain and get the dimmed
                            // overlay with a spinner or download button.
                            flipit = true;
                        } else {
                            img.setId(R.id.one);
                        }
                        pathtofile = imgpath.getAbsolutePath();
                    }

                    TextView timestamp = new TextView(ctx);
                    timestamp.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(time_sent*1000)));
                    timestamp.setGravity(Gravity.CENTER_HORIZONTAL);
                    timestamp.setId(R.id.thirteen);
                    GradientDrawable buttonCssUpload=new GradientDrawable();
                    int timeLabelColor=0x99424242;
                    buttonCssUpload.setColor(timeLabelColor);
                    buttonCssUpload.setCornerRadius(20);
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        timestamp.setBackgroundDrawable(buttonCssUpload);
                    }
                    else
                    {
                        timestamp.setBackground(buttonCssUpload);
                    }
                    if (Build.VERSION.SDK_INT < 23) {
                        timestamp.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
                    } else {
                        timestamp.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    timestamp.setTextColor(Color.parseColor("#FFFFFF"));
                    timestamp.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    int timewidth = timestamp.getMeasuredWidth(),timeheight = timestamp.getMeasuredHeight();
                    LinearLayout.LayoutParams timelayparams = new LinearLayout.LayoutParams((int) (timewidth+ 8 * dp), timeheight);
                    timelayparams.bottomMargin = dpDiff;
                    timestamp.setLayoutParams(timelayparams);

                    RecyclingImageView msgstatus = null;

                    LinearLayout.LayoutParams imgparams;
                    if (info.getInt(1)==myUserId) { //my msg
                        int rightMargin = layparams.rightMargin;
                        imgparams = new LinearLayout.LayoutParams(width, height-dpDiff);
                        imgparams.gravity=Gravity.END;
                        timelayparams.gravity=Gravity.END;
                        if (is17SDK) {
                            imgparams.setMarginEnd((int) (dpDiff*1.4));
                            timelayparams.setMarginEnd(dpDiff*2+paddingR);
                        } else {
                            imgparams.rightMargin= (int) (dpDiff*1.4);
                            timelayparams.rightMargin= dpDiff*2+paddingR;
                        }
                        if (is17SDK) {
                            timestamp.setPaddingRelative(0, 0, (int)(16*dp), 0);
                        } else {
                            timestamp.setPadding(0, 0, (int)(16*dp), 0);
                        }
                        int msgstatuswidth = (int) (13 * dp), msgstatusheightorig = (int) (msgstatuswidth / 1.333);
                        LinearLayout.LayoutParams msgstatusparams = new LinearLayout.LayoutParams(msgstatuswidth, msgstatusheightorig);
                        msgstatusparams.gravity = Gravity.END;
                        // The status icon is pulled up onto the timestamp pill and centred on it:
                        // minus its own height, plus 4dp, plus half the height difference between
                        // the two.
                        msgstatusparams.topMargin = (int) (msgstatusparams.topMargin - (msgstatusheightorig + 4 * dp+(timeheight-msgstatusheightorig)/2));
                        if (is17SDK) {
                            msgstatusparams.setMarginEnd(dpDiff*3+paddingR + (int) (4*dp));
                        } else {
                            msgstatusparams.rightMargin= dpDiff*3+paddingR + (int) (4*dp);
                        }
                        msgstatus = new RecyclingImageView(ctx);
                        msgstatus.setId(R.id.twelve);
                        if (qType == 1 || qType == 3) {
                            msgstatus.setImageResource(R.drawable.queued);
                        } else if (saved == 3) {
                            msgstatus.setImageResource(R.drawable.unsent_icon);
                        } else if (time_sent > last_read) {
                            msgstatus.setImageResource(R.drawable.sent);
                        } else {
                            msgstatus.setImageResource(R.drawable.read);
                        }
                        msgstatus.setLayoutParams(msgstatusparams);
                    } else {
                        int leftMargin = makeText.getPaddingLeft();
                        imgparams = new LinearLayout.LayoutParams(width-dpDiff, height);
                        if (is17SDK) {
                            imgparams.setMarginStart(dpDiff/2);
                            // The start margin of width minus the time width minus 2.5 dpDiff
                            // places the time pill at the image's right edge.
                            timelayparams.setMarginStart(width-timewidth-(int)(dpDiff*2.5));
                        } else {
                            imgparams.leftMargin= dpDiff/2;
                            timelayparams.leftMargin= width-timewidth-(int)(dpDiff*2.5);
                        }
                    }
                    // The negative bottom margin lets the timestamp drawn next overlap the bottom
                    // of the image.
                    imgparams.bottomMargin=-timestamp.getMeasuredHeight()-dpDiff;
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setPadding(0,0,0,(int)(dpDiff/2));

                    img.setLayoutParams(imgparams);
                    final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(false)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .showImageOnFail(R.drawable.ic_launcher)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565);
                    if (flipit==false) {
                        final String filepath = pathtofile;
                        final boolean z = checkFlipped;
                        // The builder is shared and changed in place. This build runs before the
                        // loading placeholders are added below, so the full-image load has no
                        // placeholder and does not reset the view, and the thumbnail stays visible
                        // until the full image arrives. The thumbnail options built later also
                        // carry this post-processor.
                        DisplayImageOptions originalOpt =
                                options.postProcessor(new BitmapProcessor() {
                                    @Override
                                    public Bitmap process(Bitmap bmp) {
                                        // Bitmaps are scaled to half the row height with the
                                        // stored aspect ratio. For example, height 691 gives ht
                                        // 345 and a 517 x 345 bitmap at ratio 1.5. Images taken
                                        // from imgsBusyDownloading are also passed through
                                        // getCorrectOrientation with their file path.
                                        int ht = (int) (height*0.5);
                                        if (z==false) {
                                            return del.bmsize(bmp,
                                                    (int) (ht*WH_ratio), ht);
                                        } else {
                                            return del.getCorrectOrientation(
                                                    del.bmsize(bmp,
                                                            (int) (ht*WH_ratio), ht), filepath);
                                        }

                                    }
                                }).build();

                        // show the thumbnail first, then the full image
                        ImageLoader.getInstance().displayImage("file://" + pathtofile.replace("tImg", "tThumb"), img,
                                options.showImageOnLoading(R.drawable.img_loader).showImageForEmptyUri(R.drawable.img_loader).build(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        ImageLoader.getInstance().displayImage("file://" + filepath, img, originalOpt);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        ImageLoader.getInstance().displayImage("file://" + filepath, img, originalOpt);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                    } else {
                        ImageLoader.getInstance().displayImage("file://" + pathtofile, img, options.build());
                    }
                    RelativeLayout rellay = new RelativeLayout(ctx);
                    rellay.setLayoutParams(imgparams);
                    LinearLayout linlay = (LinearLayout) itemView.findViewById(R.id.linlay);
                    rellay.addView(img);
                    linlay.addView(rellay);
                    linlay.addView(timestamp);
                    if (msgstatus != null) {
                        linlay.addView(msgstatus);
                    }

                    // Rows still queued, or without a full image, are dimmed and get a white 40%
                    // overlay on the image.
                    if (qType == 1 || flipit==true) {
                        makeText.setAlpha(0.5f);
                        img.setAlpha(0.6f);
                        RecyclingImageView overlay = new RecyclingImageView(ctx);
                        overlay.setLayoutParams(imgparams);
                        overlay.setPadding(0,0,0,(int)(dpDiff));
                        overlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        overlay.setImageResource(R.drawable.white);
                        overlay.setAlpha(0.4f);
                        overlay.setId(R.id.two);

                        ProgressBar spin = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
                        LinearLayout.LayoutParams spinlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        spin.measure(View.MeasureSpec.makeMeasureSpec((int) (displaymetrics.widthPixels*msgBubbleSpaces), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        // The negative top margin lifts the spinner back over the image and
                        // centres it vertically. For own rows the image is end-aligned, so the
                        // horizontal centre is shifted by the free width on the left.
                        spinlay.topMargin = -(height/2)-spin.getMeasuredHeight()/2-dpDiff;
                        int leftM = width / 2 - spin.getMeasuredWidth() / 2;
                        if (info.getInt(1)==myUserId){
                            leftM = leftM+(displaymetrics.widthPixels-width);
                        }
                        if (is17SDK) {
                            spinlay.setMarginStart(leftM);
                        } else {
                            spinlay.leftMargin= leftM;
                        }
                        spin.setId(R.id.three);
                        spin.setLayoutParams(spinlay);
                        // The download button is offered only for the other user's images that are
                        // not already queued. Own images always show the spinner.
                        if (info.getInt(1)!=myUserId && isDownloading==false) {
                            ImageButton redownimg = new ImageButton(ctx);
                            int btnwidth = (int) (displaymetrics.heightPixels * .088);
                            LinearLayout.LayoutParams redownbtnparams = new LinearLayout.LayoutParams(btnwidth, btnwidth);
                            redownbtnparams.topMargin = -(height / 2) - btnwidth / 2 - dpDiff;
                            if (is17SDK) {
                                redownbtnparams.setMarginStart(width / 2 - btnwidth / 2);
                            } else {
                                redownbtnparams.leftMargin = width / 2 - btnwidth / 2;
                            }
                            redownimg.setLayoutParams(redownbtnparams);
                            redownimg.setImageResource(R.drawable.download_btn);
                            redownimg.setScaleType(ImageView.ScaleType.FIT_XY);
                            redownimg.setBackgroundColor(Color.TRANSPARENT);
                            final String myimgId = img_id;
                            redownimg.setOnClickListener(new View.OnClickListener() { //download again
                                public void onClick(View v) {
                                    String imgJPEG = myimgId + ".jpeg";
                                    // Paths here are built from savedConvoId, while display paths
                                    // above use convoId.
                                    String mypath = savedConvoId + "/" + imgJPEG;
                                    File filesDir = getFilesDir();
                                    File finalI = new File(filesDir, "chatImg/" + mypath);
                                    File finalT = new File(filesDir, "chatThumb/" + mypath);
                                    SharedPreferences prefs = getSharedPreferences("info",Context.MODE_PRIVATE);
                                    // The thumbnail is requested only if it is absent. The full
                                    // image is always requested, and the file is recorded in
                                    // queuedChatImgDownloads so a redraw shows a spinner instead
                                    // of the button.
                                    if (!finalT.exists()) {
                                        addImgToQueue(imgJPEG, "chatT", prefs);
                                        try {
                                            del.getImg(new JSONArray("['" + filesDir + "',5,['" + imgJPEG + "'],'" + savedConvoId + "']"));
                                        } catch (JSONException e) {
                                            Log.e("error", "cv error - redown img failed to convert:" + e);
                                            e.printStackTrace();
                                        }
                                    }
                                    addImgToQueue(imgJPEG, "chatI", prefs);
                                    try {
                                        del.getImg(new JSONArray("['" + filesDir + "',6,['" + imgJPEG + "'],'" + savedConvoId + "']"));
                                    } catch (JSONException e) {
                                        Log.e("error", "cv error - redown img failed to convert:" + e);
                                        e.printStackTrace();
                                    }
                                    queuedChatImgDownloads.put(imgJPEG);
                                    linlay.removeView(redownimg);
                                    linlay.addView(spin);
                                }
                            });

                            rellay.addView(overlay);
                            linlay.addView(redownimg);
                        } else {
                            rellay.addView(overlay);
                            linlay.addView(spin);
                        }

                    }
                }
            } catch (Exception e){
                // a view must still be returned to the list
                Log.e("debug", "cv - getview error :"+e);
                e.printStackTrace();
                // The list needs a non-null view. A row that failed partway returns whatever was
                // already inflated.
                if (itemView == null) itemView=new View(ChatViewActivity.this);
            }

            return(itemView);
        }
    }
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear interpolation between from and to. For example, 20 to 80 at time 0.5 sets 50,
            // truncated to an int.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
