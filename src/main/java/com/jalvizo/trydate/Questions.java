/*
 * Lets the user review and set yes/no answers for a set of stored questions, kept between at least
 * 6 and at most 10 answered. onCreate reads a JSON object of question id to answer code from
 * tbl_info and then loads the text and icon ratio of those questions from tbl_questions into
 * all_quest. all_quest is the one source the list rows and context menu read by position. Choosing
 * a menu item updates both all_quest and myanswers. On back, a changed set is sent through
 * AppDelegate, written back to tbl_info and returned in the result intent.
 */
package com.jalvizo.trydate;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questions extends AppCompatActivity {
    /**
     * answerAmt counts questions whose stored code is not "0", that is, the ones with a Yes or No
     * answer.
     */
    int lastBgImg=0, answerAmt;
	int screenW, screenH;
    /**
     * myanswers maps each question id to "1", "-1" or "0". Each all_quest entry is [id, text,
     * answer label, width/height ratio], in list-position order.
     */
    JSONObject myanswers;
	JSONArray all_quest;
    ArrayAdapter<String> adapter;
    float density, dpSize;
    /**
     * updateNeeded marks an unsaved change for onBackPressed. alertOnVisible keeps the onResume
     * reminder to one showing per activity instance.
     */
    boolean updateNeeded, alertOnVisible=false;
    /**
     * A tap stores its row here before opening the menu; -1 tells onCreateContextMenu that the
     * menu came from a long press instead.
     */
    int tempClickPos=-1;

    @Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questions);
		final AppDelegate del=(AppDelegate)getApplication();
		del.restartAppInitialize(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Questions");
        }
        ActionBar act=getSupportActionBar();
        if (act!=null) act.setDisplayHomeAsUpEnabled(true);
        lastBgImg=((AppDelegate)getApplication()).getRandomBgImg(lastBgImg);
		del.setBackgroundImg(getWindow(), null, lastBgImg, false);
        DisplayMetrics size=getResources().getDisplayMetrics();
        screenH=size.heightPixels; screenW=size.widthPixels; density=size.density;
        dpSize=del.getDpSize(); updateNeeded=false;
        ArrayList<String> amount=new ArrayList<>();
        final ListView list=(ListView)findViewById(R.id.listView);
        DBManager dbManager=new DBManager();
        String query, id; Cursor c;
        query="select questions from tbl_info";
        c=dbManager.select(query, null);
        // With no tbl_info row the answers start empty, and names() on an empty JSONObject returns
        // null, so the catch below leaves all_quest empty.
        if (c.getCount()>0) {
            c.moveToFirst();
            try {
                myanswers =new JSONObject(c.getString(0));
            } catch (JSONException e) {
                myanswers =new JSONObject();
                Log.e("error", "quest json:"+e);
                e.printStackTrace();
            }
            c.close();
        } else myanswers =new JSONObject();
        all_quest=new JSONArray(); answerAmt=0;
        try {
            // names() serialises as a JSON array such as ["3","7"]; stripping the brackets leaves
            // "3","7" for the SQL IN list.
            query=myanswers.names().toString();
            query=query.substring(1,query.length()-1); //remove [ and ]
            query="select quest_id,questTxt,wh_ratio from tbl_questions where quest_id in("+query+")";
            c=dbManager.select(query, null); JSONObject translate;
            // Turns stored codes into the labels shown and compared elsewhere: "1" becomes Yes,
            // "-1" becomes No and "0" becomes an empty string.
            translate=new JSONObject("{'1':'Yes','-1':'No','0':''}");
            if (c.getCount()>0) {
                c.moveToFirst();
                String curr; JSONArray questInfo;
                do {
                    id=c.getString(0);
                    // Rows follow the cursor's order, not myanswers, so list positions match the
                    // order tbl_questions returns.
                    curr=myanswers.getString(id);
                    if (!curr.equals("0")){
                            answerAmt++;
                    }
                    questInfo = new JSONArray();
                    questInfo.put(id); //questId
                    questInfo.put(c.getString(1)); //questText
                    questInfo.put(translate.getString(curr)); //answer
                    questInfo.put(c.getDouble(2)); //width-height ratio
                    all_quest.put(questInfo);
                    // The adapter's strings only set the row count; getView reads the real content
                    // from all_quest at the same position.
                    amount.add("a"); //empty item to hold space for ListView row
                } while (c.moveToNext());
                c.close();
            }
        } catch (Exception e) {
            Log.e("error", "quest json(2):"+e);
            e.printStackTrace();
        }
        adapter=new MyListAdapter(amount); list.setAdapter(adapter);
        registerForContextMenu(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tempClickPos=position;
                // Going through openContextMenu with tempClickPos set makes the menu header show
                // the question text instead of the generic title.
                openContextMenu(list);
            }
        });
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            int pos;
            boolean questAsTitle=false;
            // Clearing tempClickPos here means the next long press falls back to the adapter's
            // menu info.
            if (tempClickPos!=-1) {
                pos = tempClickPos;
                tempClickPos=-1; questAsTitle=true;
            } else {
                menu.setHeaderTitle("Choose an Answer");
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                pos = info.position;
            }
            // Every item gets the row position as its id, so onContextItemSelected can find the
            // row. The choices offered are the answers other than the current one: Yes gives No
            // and Remove, No gives Yes and Remove, and blank gives Yes and No.
            JSONArray info=all_quest.getJSONArray(pos);
            String curr;
            if (questAsTitle) menu.setHeaderTitle(info.getString(1));
            curr=info.getString(2);
            if (curr.equals("Yes")) {
                menu.add(0, pos, 0, "No");
                menu.add(0, pos, 0, "Remove");
                return;
            }
            menu.add(0, pos, 0, "Yes");
            if (curr.equals("No")) {
                menu.add(0, pos, 0, "Remove");
                return;
            }
            menu.add(0, pos, 0, "No");
        } catch (JSONException e) {
            Log.e("error", "quest onCreateContextMenu:"+e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu.
        final int pos=item.getItemId();
        JSONArray info;
        try {
            info = all_quest.getJSONArray(pos);
            Object curr=info.get(0); //questId
            CharSequence acTitle=item.getTitle();
            boolean isChanged=true;
            String prevAnswer=all_quest.getJSONArray(pos).getString(2);
            if (acTitle=="Yes") {
                // The cap only blocks filling a blank question once 10 are answered; switching an
                // existing answer keeps the count the same and is still allowed.
                if (answerAmt>=10 && prevAnswer.equals("")) {
                    isChanged=false;
                    showAlert("Alert", "You may not answer more than 10 questions.");
                }
                else if (!curr.equals(acTitle.toString())){
                    // The count rises only when the question was blank before.
                    if (prevAnswer.equals("")) answerAmt++;
                    all_quest.getJSONArray(pos).put(2,"Yes");
                    myanswers.put(all_quest.getJSONArray(pos).getString(0),"1");
                }
            } else if (acTitle=="No") {
                if (answerAmt>=10 && prevAnswer.equals("")) {
                    isChanged=false;
                    showAlert("Alert", "You may not answer more than 10 questions.");
                }
                else if (!curr.equals(acTitle.toString())){
                    if (prevAnswer.equals("")) answerAmt++;
                    all_quest.getJSONArray(pos).put(2,"No");
                    myanswers.put(all_quest.getJSONArray(pos).getString(0),"-1");
                }
            } else if (acTitle=="Remove") {
                // Removing needs more than 6 answers, so a removal never brings the count below 6:
                // 7 drops to 6, but at 6 the alert is shown.
                if (answerAmt>6) {
                    all_quest.getJSONArray(pos).put(2,"");
                    myanswers.put(all_quest.getJSONArray(pos).getString(0),"0");
                    answerAmt--;
                } else {
                    showAlert("Alert", "Please answer at least 6 questions.");
                    isChanged=false;
                }
            }
            if (isChanged) {
                adapter.notifyDataSetChanged();
                updateNeeded = true;
            }
        } catch (JSONException e) {
            Log.e("error", "chatview actionsheet error:" + e);
            e.printStackTrace();
        }
        return false;
    }

    void showAlert(String title, String msg) {
        try {
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("Okay", null).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	@Override
	public void onBackPressed() {
        // Leaving is blocked with fewer than 6 answers unless no questions loaded at all, so an
        // empty screen can still be closed.
        if (answerAmt<6 && all_quest.length()>0) {
            showAlert("Alert", "Please answer at least 6 questions.");
            return;
        }
        // The launching intent is reused as the result, so the caller only gets the page and
        // updated extras when something changed.
        Intent intent=getIntent();
        if (updateNeeded) {
            updateNeeded=false;
            intent.putExtra("page", "questions");
            intent.putExtra("updated", myanswers.toString());
            try {
                AppDelegate del = (AppDelegate) getApplication();
                String infoId = getSharedPreferences("info", MODE_PRIVATE).getString("i", "");
                // Yields something like [['<id>'],['infoUpdate',{},'quest',{"3":"1"}]]; the
                // answers object is spliced in as JSON text.
                JSONArray content = new JSONArray("[['" + infoId + "'],['infoUpdate',{},'quest'," + myanswers + "]]");
                del.send(0, content, true);
            } catch (Exception e) {
                Log.e("error", "quest - convert json:" + e);
                e.printStackTrace();
            }
            // The store to tbl_info runs even if sending failed, because the catch above only
            // logs.
            ContentValues cv = new ContentValues();
            cv.put("questions", myanswers.toString());
            DBManager dbManager = new DBManager();
            dbManager.update("tbl_info", cv, "");
        }
        setResult(RESULT_OK, intent);
        finish();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id=item.getItemId();
        // The Up button takes the same path as back, including the minimum-answer check.
        if (id==android.R.id.home) this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onResume() {
		super.onResume();
	    ((AppDelegate)getApplication()).activityStartEnd(true, this);
        // The flag is set even when no questions loaded, so the reminder is tried only once
        // however often the activity resumes.
        if (answerAmt<6 && !alertOnVisible) {
            alertOnVisible=true;
            if (all_quest!=null && all_quest.length()>0)
                showAlert("Alert","Please answer at least 6 questions.");
        }
    }

    @Override
	protected void onPause(){
		super.onPause();
		((AppDelegate)getApplication()).activityStartEnd(false,null);
	}

    private class MyListAdapter extends ArrayAdapter<String> {
        public MyListAdapter(ArrayList<String> amount) {
            super(Questions.this, R.layout.question_item, amount);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView questTv, ansTv;
            if (convertView==null) {
                convertView = getLayoutInflater().inflate(R.layout.question_item, parent, false);
                questTv=(TextView)convertView.findViewById(R.id.quest);
                // The minimum height is (28+dpSize) dp in pixels; for example dpSize 16 at density
                // 2 gives 88 px.
                questTv.setMinHeight((int)((28+dpSize)*density));
                ansTv=(TextView)convertView.findViewById(R.id.answerTxt);
                questTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
                ansTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize-1);
                ansTv.setTextColor(0xffff7373);
                ansTv.setLayoutParams(new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                ));
                ansTv.setVisibility(View.VISIBLE);
            } else {
                questTv = (TextView) convertView.findViewById(R.id.quest);
                ansTv = (TextView) convertView.findViewById(R.id.answerTxt);
            }
            // quest_id stays null if the entry can't be read, which skips the icon load further
            // down.
            double wh_ratio; String quest_id=null;
            try {
                JSONArray info = all_quest.getJSONArray(position);
                quest_id = info.getString(0); //questId
                questTv.setText(info.getString(1)); //questText
                ansTv.setText(info.getString(2)); //answer
                wh_ratio=info.getDouble(3);
            } catch (JSONException e) {
                Log.e("error", "quest json(3):" + e);
                questTv.setText("N/A"); ansTv.setText("N/A");
                wh_ratio=1;
                e.printStackTrace();
            }
            RecyclingImageView iv=null; int cellH; double imgW, imgH;

            // Measures the text wrapped at 70% of the screen width. The row height is the larger
            // of that and 8.2% of the screen height, for example 157 px on a 1920 px tall screen.
            questTv.measure(View.MeasureSpec.makeMeasureSpec((int)(screenW*0.7), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            cellH=questTv.getMeasuredHeight();
            cellH=Math.max(cellH, (int)((double)screenH*0.082));

            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            // The icon is 7.25% of the screen width, with height from the stored ratio. For
            // example, 1080 px wide with ratio 0.5 gives 78.3 by 156.6. In a 157 px row at density
            // 3, 12+156.6 exceeds 157, so it scales to 72.5 by 145 with the ratio kept.
            imgW=(double)screenW*0.0725;
            imgH=imgW/wh_ratio;
            iv=(RecyclingImageView)convertView.findViewById(R.id.icon);
            // shrink the icon so it fits in the row with a small margin
            if (4*density+imgH>cellH) {
                imgW=(cellH-4*density)*imgW/imgH;
                imgH=cellH-4*density;
            }
            iv.setLayoutParams(new RelativeLayout.LayoutParams((int)imgW, (int)imgH));
            dimensions.inJustDecodeBounds = false;
            if (quest_id!=null)
                ((AppDelegate)getApplication()).setQuestImg(quest_id, iv,
                        new DisplayImageOptions.Builder().showImageOnLoading(null)
                                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(false).cacheOnDisk(false)
                                .bitmapConfig(Bitmap.Config.RGB_565), null, 0);
            convertView.setBackgroundColor(0x99ffffff);
            // The row is at least 2.6 times dpSize in dp; for example 16 at density 2 gives 83 px.
            convertView.getLayoutParams().height= Math.max(convertView.getLayoutParams().height,
                    (int)(dpSize*2.6*density));
            return convertView;
        }
    }
}
