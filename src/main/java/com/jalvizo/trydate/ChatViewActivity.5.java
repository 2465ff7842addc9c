package com.jalvizo.trydate;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.Other.EditTextCV;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import java.text.Bidi;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {

    int amtDisplay;
    JSONArray dict; //holds all the messages currently loaded into the view
    List<String> amount;
    ArrayAdapter<String> adapter; //listview adapter
    int last_read;
    JSONArray queuedChatImgDownloads;
    boolean directMsgCardView;
    String savedConvoId;
    int permissionType;
    int endTimestamp;
    int isLocked;
    SoundPool sp;
    int revealSound, deleteSound, editSound;

    Menu savedMenu;
    int revealPos;
    boolean firstMatchDisplay;

    JSONArray editedInfoArray; //holds edited information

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
            // Linear between from and to. For example, 20 to 60 at time 0.5 gives 40, truncated to
            // int for the bar.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }

    void updateQueue(int q, JSONArray msgIds, int originalCompare, JSONObject dictExtra, String serverTime) {
        if(directMsgCardView){

        }else {
            int dictS = dict.length(); //decremented before first use because index starts from 0
            AppDelegate del = (AppDelegate) getApplication();
            int idx;
            boolean reload = false;
            ListView list = (ListView) findViewById(R.id.listView);
            int min = list.getFirstVisiblePosition();
            int max = list.getLastVisiblePosition();
            // Walks from the last message to the first, so removing row dictS never shifts a row
            // still to be visited. With an empty dict the counter goes from 0 straight to -1 and
            // the loop body never runs.
            while (--dictS != -1) { //from last to first
                if(msgIds.length()==0){//no messages to modify - so get out
                    break;
                }
                try {

                    JSONArray changedArr = dict.getJSONArray(dictS);
                    int compareNum = -1;
                    if (originalCompare == 0) {
                        compareNum = changedArr.getInt(0);
                    }

                    // originalCompare 0 matches on the number in slot 0 of a row. Any other value
                    // matches on the string in slot 2.
                    if (originalCompare == 0 && (idx = del.indexOfInt(msgIds, compareNum)) != -1) {
                        // Each matched id is dropped from msgIds, so an id updates at most one
                        // row. The loop stops early once every id has been matched.
                        msgIds = del.removeAtIdx(msgIds, idx);
                    } else if (originalCompare != 0 && (idx = del.indexOfObj(msgIds, changedArr.getString(2))) != -1) {
                        msgIds = del.removeAtIdx(msgIds, idx);
                    } else {
                        continue;
                    }

                    if (originalCompare >= 2) {
                        if (originalCompare == 2) {
                            // With no replacement data the row is marked removed. Status becomes
                            // 4, the text is replaced and slots 7 and 8 are zeroed.
                            if (dictExtra == null) {//message is unsent
                                String mynewtxt = "Message was removed";
                                changedArr.put(6, 4);
                                changedArr.put(3, mynewtxt);
                                changedArr.put(7, 0);
                                changedArr.put(8, 0);
                            } else {
                                // The new text is looked up in dictExtra by the row's slot 2 id,
                                // so every id passed in must be a key there.
                                String mynewtxt = dictExtra.getJSONObject(changedArr.getString(2)).getString("txt");
                                String msg_id = changedArr.getString(4);
                                changedArr.put(6, 0);
                                changedArr.put(7, 1);
                                changedArr.put(3, mynewtxt);
                            }

                            dict.put(dictS, changedArr); //replace the modified version where it was before
                            if (!reload) {
                                reload = true;
                            }

                        } else {
                            // Removes the row from dict and its display entry from amount, and
                            // lowers amtDisplay, so the three stay in step. The index comes from
                            // dictS before dict shrinks.
                            dict = del.removeAtIdx(dict, dictS); //delete
                            amtDisplay -= 1;
                            amount.remove(getIdxOfAmount(dictS));//delete
                            if (!reload) {
                                reload = true;
                            }
                        }
                        continue;
                    }

                    View tempcell = null;
                    // Only rows between the first and last visible positions have a child view.
                    // Rows off screen are redrawn by the reload after the loop.
                    if(dictS >= min && dictS <= max) {
                        int midx = getIdxOfAmount(dictS);
                        tempcell = list.getChildAt(midx - min); //the row you want to modify
                    }
                    // q -4 copies the text in slot 3 of editedInfoArray into every matched row.
                    if (q == -4) {
                        String newTxtEdited = editedInfoArray.getString(3);
                        changedArr.put(3, newTxtEdited);
                        changedArr.put(6, 1);
                        changedArr.put(7, 1);
                        if (serverTime != null) {
                            changedArr.put(8, serverTime);
                        }

                        dict.put(dictS, changedArr); //replace the modified version where it was before
                        if (!reload) {
                            reload = true;
                        }

                        continue;
                    }

                    if (q == 0) {
                        changedArr.put(6, 0);
                    } else {
                        changedArr.put(6, 2);
                    }

                    changedArr.put(8, 0);
                    if (serverTime != null) {
                        // Slot 7 must be read before it is cleared below. While it is 0 the server
                        // time goes into slot 4; otherwise it goes into slot 8.
                        if (changedArr.getInt(7) == 0) {
                            changedArr.put(4, serverTime);
                        } else {
                            changedArr.put(8, serverTime);
                        }
                    }

                    changedArr.put(7, 0);
                    dict.put(dictS, changedArr); //replace the modified version where it was before

                    if (!changedArr.getString(3).equals("")) { //message has text
                        // A row is patched in place only if no full reload is pending and it is on
                        // screen. Once one row needs a reload, every later row takes the reload
                        // too.
                        if (reload || tempcell == null) {
                            reload = true;
                        } else {
                            final int myq = q;
                            final View cell = tempcell;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView makeText = (TextView) cell.findViewById(R.id.bubbleMsg);
                                    if (myq == 0 || myq == 2) {
                                        try {
                                            if (changedArr.getInt(6) == 2 && myq == 2) {
                                                makeText.setAlpha(0.8f);
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.unsent_icon);
                                            } else {
                                                makeText.setAlpha(1.0f);
                                                if (changedArr.getInt(6) == 0 && (changedArr.getInt(7) == 0 && changedArr.getInt(4) > last_read || changedArr.getInt(8) > last_read)) {
                                                    ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);
                                                } else { //read
                                                    ((ImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.read);
                                                }
                                            }
                                        } catch (Exception err) {
                                            Log.e("error", "cv - failed to get (1):" + err);
                                            err.printStackTrace();
                                        }
                                        try {
                                            if (serverTime != null) { //if was sent to server
                                                if (changedArr.getInt(8) == 0) {
                                                    boolean appendTime = true; //add time to end of string

                                                    // serverTime is in seconds and is multiplied by 1000
                                                    // for milliseconds. For example, 1700000000 becomes
                                                    // 1700000000000.
                                                    Spanned timeString = Html.fromHtml("<small>" + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(Long.valueOf(Integer.parseInt(serverTime)) * 1000l) + "</small>");
                                                    String txt = changedArr.getString(3);
                                                    Bidi bidi = new Bidi(txt, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                    if (bidi.getBaseLevel() == 0) { //LTR
                                                        makeText.setText(TextUtils.concat(txt, "  ", timeString));
                                                        // txt is never empty here, because of the text check
                                                        // above, so reading its last character is in range.
                                                        bidi = new Bidi("" + txt.charAt(txt.length() - 1), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                        if (bidi.getBaseLevel() == 0) { //last character is LTR

                                                            if (!Character.isLetter(txt.charAt(txt.length() - 1))) {
                                                                // Trailing digits or punctuation carry no direction
                                                                // of their own. The scan goes back to the last
                                                                // letter, and if that letter is right-to-left the
                                                                // time goes on its own line.
                                                                for (int i = txt.length() - 1; i > -1; i--) { //go from back to first letter to see if it's ltr
                                                                    if (Character.isLetter(txt.charAt(i))) {
                                                                        bidi = new Bidi("" + txt.charAt(i), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                                                                        if (bidi.getBaseLevel() == 1) {
                                                                            appendTime = false; //RTL - so we must add in newline
                                                                        }
                                                                        break; //break loop
                                                                    }
                                                                }
                                                            }

                                                            if (appendTime) {
                                                                // Measures the bubble at most 75.625% of the screen
                                                                // width. On a 1080 px screen that is 816 px. If the
                                                                // text plus time wraps past one line, the time moves
                                                                // to the next line.
                                                                makeText.measure(View.MeasureSpec.makeMeasureSpec((int) (getResources().getDisplayMetrics().widthPixels * 0.75625), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                                if (makeText.getLineCount() != 1) {
                                                                    appendTime = false;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (!appendTime) { //add it on next line instead
                                                        makeText.setText(TextUtils.concat(txt, "\n", timeString));
                                                    }

                                                }
                                            }
                                        } catch (JSONException err) {
                                            err.printStackTrace();
                                            Log.e("error", "cv conversion error:" + err);
                                        }
                                    } else {
                                        makeText.setAlpha(0.8f);
                                    }

                                }
                        });
                    }

                    } else {
                        // A message with no text and q other than 0 always forces a full list
                        // reload.
                        if (q != 0) {
                            if (reload) {
                                continue;
                            } else {
                                reload = true; //reload the whole list
                                continue;
                            }
                        }


                        if (reload || tempcell == null) {
                            reload = true;
                        } else {
                            final View cell = tempcell;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    TextView makeText = (TextView) cell.findViewById(R.id.bubbleMsg);
                                    try {
                                        if (changedArr.getInt(6) == 2) {
                                            makeText.setAlpha(0.8f);
                                            ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.unsent_icon);
                                        } else {
                                            makeText.setAlpha(1.0f);
                                            if (changedArr.getInt(4) > last_read) { //not read yet
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);
                                            } else { //read
                                                ((RecyclingImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.read);
                                            }
                                        }
                                    } catch (Exception err) {
                                        Log.e("error", "cv - failed to get :" + err);
                                        err.printStackTrace();
                                    }


                                    ((ImageView) cell.findViewById(R.id.twelve)).setImageResource(R.drawable.sent);

                                    try {
                                        if (serverTime != null) { //if was sent to server
                                            if (changedArr.getInt(7) == 0) { //if message was not seen
                                                ((TextView) cell.findViewById(R.id.thirteen)).setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(Long.valueOf(Integer.parseInt(serverTime)) * 1000l));
                                            }
                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                        Log.e("error", "Chatview error [7]:" + err);
                                    }

                                    RecyclingImageView imageView = (RecyclingImageView) cell.findViewById(R.id.one);
                                    if (imageView != null) { //if picture is being diplayed at the time of clicking send
                                        imageView.setAlpha(1.0f);
                                    }

                                    RecyclingImageView vi = (RecyclingImageView) cell.findViewById(R.id.two);
                                    ((ViewGroup) vi.getParent()).removeView(vi);

                                    ProgressBar spin = (ProgressBar) cell.findViewById(R.id.three);
                                    ((ViewGroup) spin.getParent()).removeView(spin);
                                }
                            });
                        }
                    }
                } catch (JSONException err){
                    Log.e("error", "cv error converting json:" + err);
                    err.printStackTrace();
                }
            }
            // The adapter is notified once, after every row has been processed, rather than once
            // per row.
            if (reload) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            //edited messages that were not found in dict are handled as received messages
            if (originalCompare == 2 && dictExtra != null && msgIds.length() != 0) {
                // Ids still in msgIds matched no loaded row, so their replacement data is passed
                // on as newly received messages.
                JSONArray nmsgs = new JSONArray();
                int sizeI = msgIds.length();
                for (int i = 0; i < sizeI; i++) {
                    try {
                        nmsgs.put(dictExtra.get(msgIds.getString(i)));
                    }catch (JSONException err){
                        Log.e("error", "cv (2) error converting json:" + err);
                        err.printStackTrace();
                    }
                }

                    try {
                        // handleReceivedMsg gets a placeholder at index 0 and the unmatched edited
                        // messages as an array at index 1.
                        handleReceivedMsg(new JSONArray("[''," + nmsgs + "]"));
                    }catch (JSONException err){
                        Log.e("error", "cv rec error converting json:" + err);
                        err.printStackTrace();
                    }

            }
        }
    }

    /**
     * Reads slots 1 to 5 of obj. A missing or mistyped slot becomes empty, and its step is
     * skipped.
     */
    void updateunsendResend(JSONArray obj) {

        JSONArray unsendForVIew, idsToUpdateQue, deletedForView, idsToDeleteb4Insert;
        JSONObject replacementForView;

        try {
            unsendForVIew = obj.getJSONArray(1);
        }catch (Exception err){
            unsendForVIew = new JSONArray();
            err.printStackTrace();
        }

        try {
            deletedForView = obj.getJSONArray(2);
        }catch (Exception err){
            deletedForView = new JSONArray();
            err.printStackTrace();
        }

        try {
            idsToUpdateQue = obj.getJSONArray(3);
        }catch (JSONException err){
            idsToUpdateQue = new JSONArray();
            err.printStackTrace();
        }
        try {
            idsToDeleteb4Insert = obj.getJSONArray(4);
        }catch (JSONException err){
            idsToDeleteb4Insert = new JSONArray();
            err.printStackTrace();
        }
        try {
            replacementForView = obj.getJSONObject(5);
        }catch (JSONException err){
            replacementForView = new JSONObject();
            err.printStackTrace();
        }


        // The steps run in a fixed order on the same dict. Rows removed by an earlier step cannot
        // be matched by a later one.
        if (unsendForVIew.length() > 0) {
            sp.stop(deleteSound);
            sp.play(deleteSound, 1, 1, 0, 0, 1);
            updateQueue(2, unsendForVIew, 1, null, null); //indicates that message was unsent
        }

        if (deletedForView.length() > 0) {
            sp.stop(deleteSound);
            sp.play(deleteSound, 1, 1, 0, 0, 1);
            // originalCompare 2 without replacement data marks the rows as removed rather than
            // deleting them.
            updateQueue(4, deletedForView, 2, null, null); //indicates that message was deleted
        }

        if (idsToUpdateQue.length() > 0) {
            updateQueue(0, idsToUpdateQue, 1, null, null);
        }

        if (idsToDeleteb4Insert.length() > 0) {
            // originalCompare 3 takes the delete branch and drops these rows from the list.
            updateQueue(0, idsToDeleteb4Insert, 3, null, null);
        }

        if (replacementForView.length() > 0) {
            sp.stop(editSound);
            sp.play(editSound, 1, 1, 0, 0, 1);
            JSONArray allkeys = new JSONArray();
            for (Iterator<String> iter = replacementForView.keys(); iter.hasNext(); ) {
                allkeys.put(iter.next());
            }
            // The keys of replacementForView are the slot 2 ids to match. Each key's object
            // supplies the new text.
            updateQueue(0, allkeys, 2, replacementForView, null);

            runOnUiThread(new Runnable() {
                public void run() {
                    new bgProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sendLastReadIfNeeded"); //if needed
                }
            });
        }


    }

    /**
     * Builds queuedChatImgDownloads from the delegate's image list plus this conversation's
     * entries under the "chatT" and "chatI" preferences. Any failure keeps whatever was gathered
     * so far.
     */
    void setQueuedImgs(AppDelegate del) {
        //collect the image downloads queued for this conversation
        SharedPreferences prefs;

        try {
            prefs = getSharedPreferences("info", MODE_PRIVATE);
            String chatTStr = prefs.getString("chatT", null);
            String chatIStr = prefs.getString("chatI", null);

            //get all images that are being downloaded to load
            queuedChatImgDownloads = del.imagesK;
            if (queuedChatImgDownloads == null) {
                queuedChatImgDownloads = new JSONArray();
            }

            JSONObject chatT;
            JSONArray convoA;
            if ((chatTStr != null)) {
                try {
                    chatT = new JSONObject(chatTStr);
                    if (chatT.has(savedConvoId)) { //there are queued entries for this Convo
                        convoA = chatT.getJSONArray(savedConvoId);
                        if (queuedChatImgDownloads.length() > 0) {
                            if (convoA.length() > 0) {
                                queuedChatImgDownloads = new JSONArray(del.concatJson(queuedChatImgDownloads.toString(), convoA.toString()));
                            }
                        } else {
                            // With nothing gathered yet, the conversation's array is used as it is
                            // instead of being merged.
                            queuedChatImgDownloads = convoA;
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("error", "cv - failed to convert :" + err);
                }

            }
            if ((chatIStr != null)) {
                try {
                    chatT = new JSONObject(chatIStr);
                    if (chatT.has(savedConvoId)) { //there are queued entries for this Convo
                        convoA = chatT.getJSONArray(savedConvoId);
                        if (queuedChatImgDownloads.length() > 0) {
                            if (convoA.length() > 0) {
                                queuedChatImgDownloads = new JSONArray(del.concatJson(queuedChatImgDownloads.toString(), convoA.toString()));
                            }
                        } else {
                            queuedChatImgDownloads = convoA;
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("error", "cv - failed to convert (2):" + err);
                }


            }
        } catch (Exception err) {

        }


    }


    /**
     * endTimestamp runs from 100 down to 0. The progress fraction is 1 - endTimestamp/100, so 30
     * gives 0.7. At exactly 100 nothing is drawn.
     */
    void animateTime(int prevPos, boolean sound) {
        int currentPos;
        double currentPercent;
        try {

            if(endTimestamp==100){
                return;
            }
            DisplayMetrics size = getResources().getDisplayMetrics();
            float density = size.density;
            int screenW = size.widthPixels;
            int screenH = size.heightPixels;


            // The bottom photo is 7% of screen height, capped at 80 dp. On a 1920 px, density 3
            // screen: min(134.4, 240) gives 134, the animated image is 99 and the background is
            // 113.
            int myPhotoSize = (int) Math.min(screenH * 0.07/*BOTTOM SIZE % OF SCREEN*/, 80 * density);

            // Standby is entered when time has run out and isLocked is -1, when isLocked is
            // positive, or when time has run out, isLocked is 0 and permissionType is not 2. The
            // progress UI is still updated afterwards.
            if (((endTimestamp <= 0) && isLocked == -1)||(isLocked>0)||((permissionType!=2)&&(endTimestamp <= 0)&&(isLocked==0)))
            {
                convoStandBy(screenW, screenH, density, (AppDelegate) getApplication(), (ListView) findViewById(R.id.listView));
            }


            currentPercent = 1.0 - (endTimestamp / (double)100); //0 AND MAX 100%

            int animatedImgH = (int) (myPhotoSize * 0.74);
            int bgDim = (int) (animatedImgH*1.15);



            ProgressBar progressPercent = null;
            try {
                progressPercent = (ProgressBar) findViewById(R.id.sixteen);
            }catch (Exception err){

            }

            RelativeLayout relImg = null;
            try {
                relImg = (RelativeLayout) findViewById(R.id.seventeen);
            }catch (Exception err){

            }

            try {
                //set the image on top of the bottom layer to simulate bar beginning
                RecyclingImageView vi = (RecyclingImageView) findViewById(R.id.eighteen);
                // Each step is 8.375% of progress, with a minimum of 1. Step 8 is reached at 67%;
                // for example, 0.7 / 0.08375 is about 8.36, which gives 8.
                currentPos = Math.max((int) Math.floor(currentPercent / 0.08375), 1); //progress step, at least 1

                try { //reveal logic handled here
                    TextView badge = (TextView) findViewById(R.id.twenty);
                    if(revealPos<8 && revealPos<currentPos) {
                        if(badge!=null) {
                            // The badge counts the steps reached but not yet revealed, counting at
                            // most 8. With currentPos 5 and revealPos 2 it shows 3.
                            String newTxt = "" + (Math.min(currentPos, 8) - revealPos);

                            // The sound plays only when the count changes and the step is between
                            // 2 and 8. Repeated calls at the same step stay silent.
                            if (sound&&(!badge.getText().toString().equals(newTxt))) { //if previous text doesn't match new text
                                if ((currentPos > 1) && (currentPos <= 8)){
                                    sp.play(revealSound, 1, 1, 0, 0, 1);
                                }
                            }

                            badge.setText(newTxt);
                            badge.setVisibility(View.VISIBLE);
                        }
                    }else{//hide the badge
                        if(badge!=null) {
                            badge.setVisibility(View.INVISIBLE);
                        }
                    }

                }catch (Exception err){

                }

                // From step 8 on, the full round image replaces the stepped progress image. Its
                // padding and background are cleared.
                if(currentPos>=8) {
                    vi.setPadding(0,0,0,0);
                    vi.setBackground(null);

                    try {
                        vi.setImageBitmap(getCircularBlurImg(currentPos,(AppDelegate) getApplication(),animatedImgH));
                    }
                    catch (Exception err) {
                        try {
                            vi.setImageResource(R.drawable.no_image);
                        }catch (Exception err2){

                        }
                    }

                    try{
                        setRightView(savedMenu,true);
                    }catch (Exception err){

                    }

                    //if proper permission check that attachment icon is showable
                    try {
                        // allowImgMsgs defaults to true when the preference has never been
                        // written.
                        if (getSharedPreferences("info", MODE_PRIVATE).getBoolean("allowImgMsgs", true)) { //has permission to attach image

                            View cam = findViewById(R.id.cam);
                                // Checking for INVISIBLE makes the resize below run only once.
                                if (cam.getVisibility()==View.INVISIBLE){
                                       cam.setVisibility(View.VISIBLE);

                                        int w1 = 0, w2 = 0;
                                        EditText msg = (EditText) findViewById(R.id.msgText);

                                        w1 = (int) (size.widthPixels * 0.08) + (int)(7*density);
                                        cam.getLayoutParams().height = w1+(int)(7*density);
                                        cam.getLayoutParams().width = w1;

                                        w2 = (int) (size.widthPixels *0.1) + (int)(14*density);

                                        // On a 1080 px, density 3 screen: the camera is 86+21=107
                                        // wide and 128 high, w2 is 108+42=150, and the message box
                                        // gets 1080-107-150=823.
                                        msg.getLayoutParams().width = size.widthPixels - (w1) - (w2);

                                        cam.requestLayout();
                                        msg.requestLayout();



                                }
                        }
                    }catch (Exception err){

                    }
                }


            }catch (Exception err){

            }

            try {
                int animationTime = 900;
                if (progressPercent != null) {
                    int fromPer = progressPercent.getProgress();
                    // The duration is 10 ms per percent moved, at least 300 ms. Going from 40 to
                    // 90 takes 500 ms. Moving backwards or by less than 30 points takes 300 ms.
                    animationTime = Math.max(300,(((int)(currentPercent*100))-fromPer)*10);
                    ProgressBarAnimation anim = new ProgressBarAnimation(progressPercent, fromPer, (int) (currentPercent * 100));
                    anim.setDuration(animationTime);
                    progressPercent.startAnimation(anim);
                }

                try {

                    RelativeLayout progressDisplay = (RelativeLayout)findViewById(R.id.progressLay);
                    if(progressDisplay!=null) {
                        if(progressDisplay.getVisibility() == View.INVISIBLE){
                            progressDisplay.setVisibility(View.VISIBLE);
                            progressDisplay.setAlpha(0);
                            progressDisplay.animate().setDuration(animationTime).alpha(1.0f);
                        }
                    }
                }catch (Exception err){
                    Log.e("error", "chatv animatetime failed(3):" + err);
                }

                currentPos = Math.max((int) Math.floor(currentPercent / 0.08375), 1);

                // The stepped image is redrawn only when the step differs from prevPos, and only
                // below step 8.
                if (currentPos < 8 && prevPos != currentPos) {
                    try {
                        RecyclingImageView vi = (RecyclingImageView) findViewById(R.id.eighteen);
                        if (vi != null) {
                            setImgProgress((int) (Math.max(1, Math.floor((currentPercent / 0.08375)))), (AppDelegate) getApplication(), vi, null);
                        }
                    } catch (Exception err) {
                        Log.e("debug", "chatv failed to set setImgProgress:" + err);
                    }

                }

                if(relImg!=null) {
                    // Centres the marker on the progress point and clamps it to [0, screenW -
                    // bgDim]. At 1080 px, bgDim 113 and 50% progress, x is 483.5.
                    relImg.animate().setDuration(animationTime).x(Math.max((float) Math.min((screenW * currentPercent) - (bgDim / 2), screenW - bgDim), 0));
                }
            }catch (Exception err){
                Log.e("error", "chatv animatetime failed(2):" + err);
            }
        }catch (Exception err){
            Log.e("error", "chatv animatetime failed(1):" + err);
        }

    }

    void iWasUnmatched(){
        DisplayMetrics size = getResources().getDisplayMetrics();
        float density = size.density;
        int screenW = size.widthPixels;
        int screenH = size.heightPixels;

        // isLocked must be set before convoStandBy. Later animateTime calls then also take the
        // standby path.
        isLocked = 1;
        convoStandBy(screenW, screenH, density, (AppDelegate) getApplication(), (ListView) findViewById(R.id.listView));

    }

    void checkIsFirstMsgMatch(){
      if(firstMatchDisplay) {
          // The flag is cleared first, so the overlay removal runs at most once per activity
          // instance.
          firstMatchDisplay = false;

          final RelativeLayout relParent = (RelativeLayout) findViewById(R.id.relParent);
          final View matchDis = relParent.findViewById(R.id.fourteen);
          final View spinnerOverlay = relParent.findViewById(R.id.fifteen);


          if (matchDis != null) { //may be null
              relParent.removeView(matchDis);

              // Once the match overlay is gone, the message box's layout link and touch listener
              // are detached.
              EditTextCV msg = (EditTextCV) findViewById(R.id.msgText);
              msg.setLay(null);
              msg.setOnTouchListener(null);
          }
          if (spinnerOverlay != null) {
              relParent.removeView(spinnerOverlay);
          }
      }
    }


}
