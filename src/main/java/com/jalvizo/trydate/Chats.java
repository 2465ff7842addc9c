/*
 * Lists the partner conversations stored in the local tbl_con table for one of two tabs, newest
 * update first. onCreateView picks the tab from "pos" and the layout direction, builds the
 * adapter, registers the reload receiver and does the first load. loadRows refills the shared rows
 * list, which the adapter and the click handler both read by position. It runs again on resume and
 * on the accepted broadcasts. When a row's photo file is missing, getView calls fetchImg, which
 * downloads the partner's first photo once per aws_id, saves it (plus a blurred copy before the
 * reveal) and refreshes the list.
 */
package com.jalvizo.trydate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The Matches (tbl_con.type != 2) and Revealed (type == 2) tabs. The pager passes its raw position
 * as "pos": 1 is Matches and 2 Revealed in left-to-right order, the other way round otherwise.
 */
public class Chats extends Fragment {
    /**
     * Set once in onCreateView before the first loadRows; it picks the SQL filter, the empty-list
     * text and so every row shown.
     */
    boolean revealed;
    // each row: user_id, nm, aws_id, timeLeft, unread, type, first photo
    ArrayList<String[]> rows = new ArrayList<>();
    /**
     * aws_ids whose photo download has been started; entries are never removed, so each id is
     * requested at most once while this fragment lives.
     */
    final HashSet<String> fetching = new HashSet<>();
    ChatsAdapter adapter;
    TextView emptyTxt;
    DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chats, container, false);
        int pos = (getArguments() != null) ? getArguments().getInt("pos", 1) : 1;
        boolean isLTR = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_LTR;
        // Example: in a left-to-right locale pos 2 gives the revealed tab and pos 1 Matches; in a
        // right-to-left locale pos 1 gives the revealed tab instead.
        revealed = isLTR ? pos == 2 : pos == 1;
        // Photos are read from local files, so only a memory cache is used; a missing or
        // unreadable file shows no_image.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).build();

        emptyTxt = (TextView) root.findViewById(R.id.emptyTxt);
        emptyTxt.setText(revealed ? "Profiles you reveal to each other will show here." : "Your matches will show here. Like someone who likes you back to start a chat.");
        ListView list = (ListView) root.findViewById(R.id.listView);
        adapter = new ChatsAdapter();
        list.setAdapter(adapter);
        list.setEmptyView(emptyTxt);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChatViewActivity.class);
                // List positions equal indexes into rows, since the adapter maps them one to one;
                // element 0 is the partner's user_id.
                intent.putExtra("toId", rows.get(position)[0]);
                startActivity(intent);
            }
        });

        IntentFilter filter = new IntentFilter("chatviewCallback");
        filter.addAction("unmatchCallback");
        // The matching unregister is in onDestroyView, so registration follows the view's life
        // rather than the fragment's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reload, filter);
        loadRows();
        return root;
    }

    /**
     * Refills rows from tbl_con and refreshes the list; runs on view creation, on every resume and
     * on the broadcasts reload accepts.
     */
    void loadRows() {
        rows.clear();
        try {
            // ifnull puts rows with a NULL type in Matches; a plain type<>2 test is not true for
            // NULL in SQL and would drop them.
            Cursor c = new DBManager().select("select user_id,nm,aws_id,timeLeft,unread,type,pOrder from tbl_con where "
                    + (revealed ? "type=2" : "ifnull(type,0)<>2") + " order by last_update desc", null);
            while (c.moveToNext()) {
                // Numbers are kept as strings for the adapter; the last element is the first entry
                // of the pOrder JSON array, or "" when that array is empty.
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), "" + c.getInt(3), "" + c.getInt(4), "" + c.getInt(5), new JSONArray(c.getString(6)).optString(0, "")});
            }
            c.close();
        } catch (Exception e) {
            // An exception, such as a pOrder that is not a JSON array, ends the loop, so rows
            // keeps only the entries read before it.
            Log.e("error", "Chats - failed to read tbl_con:" + e);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    // a chat was closed or a message, match, name or unmatch came in: the list may have changed
    private BroadcastReceiver reload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Every unmatchCallback reloads; a chatviewCallback reloads only when its "action"
            // extra is one of the listed values.
            String action = intent.getStringExtra("action");
            if (intent.getAction().equals("unmatchCallback") || (action != null && (action.equals("receivedMsg") || action.equals("newMatch") || action.equals("forceReload")
                    || action.equals("unmatchUser") || action.equals("updateConName") || action.equals("sent")))) {
                loadRows();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        loadRows();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reload);
        super.onDestroyView();
    }

    class ChatsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; name, progress, badge and photo are all set below, so
            // nothing from the previous row stays.
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chats_item, parent, false);
            String[] row = rows.get(position);
            ((TextView) view.findViewById(R.id.chatNm)).setText(row[1]);

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.chatProgress);
            // Revealed rows (type 2) have no progress bar; the others show timeLeft capped at 100,
            // so a timeLeft of 130 shows as 100.
            if (row[5].equals("2")) {
                progress.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(Math.min(100, Integer.parseInt(row[3])));
            }

            TextView unread = (TextView) view.findViewById(R.id.chatUnread);
            int amt = Integer.parseInt(row[4]);
            if (amt > 0) {
                unread.setText("" + amt);
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }

            // the clear photo once revealed, the blurred one before
            File img = new File(parent.getContext().getFilesDir(), (row[5].equals("2") ? "pImg/" : "pBlur/") + row[2] + ".jpeg");
            // A missing file starts a download; the display call below still runs and shows
            // no_image until fetchImg saves the file and refreshes the list.
            if (!img.exists())
                fetchImg(parent.getContext(), row);
            ImageLoader.getInstance().displayImage("file://" + img, (ImageView) view.findViewById(R.id.chatImg), options);
            return view;
        }
    }

    // The partner's first photo, stored as ProfileView stores it (pImg, pImgT) and, before the
    // reveal, blurred as ChatViewActivity.getCircularBlurImg stores it (pBlur, pBlurT).
    void fetchImg(final Context ctx, final String[] row) {
        // Skips rows without a photo name, and ids already in fetching, since add returns false
        // for a duplicate.
        if (row[6].equals("") || !fetching.add(row[2]))
            return;
        // The row array is captured, so the file names and timeLeft used below are those of the
        // moment the download began.
        ImageLoader.getInstance().loadImage(AppDelegate.imgBaseUrl() + "pImg/" + row[2] + "/" + row[6], new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap img) {
                AppDelegate del = (AppDelegate) ctx.getApplicationContext();
                File home = ctx.getFilesDir();
                del.compressConImgResave(new File(home, "pImg/" + row[2] + ".jpeg"), new File(home, "pImgT/" + row[2] + ".jpeg"), row[2], img);
                // Only rows not yet revealed also get a blurred copy in pBlur and pBlurT.
                if (!row[5].equals("2")) {
                    int timeLeft = Integer.parseInt(row[3]);
                    // Example with timeLeft 10: the first value is max(0.1, (100-10-67)/66) ≈ 0.35
                    // and the second min(max(0.01, 10/3), 10) ≈ 3.33; with timeLeft 50 they clamp
                    // to 0.1 and 10.
                    img = del.blur(ctx, img, Math.max(0.1f, (100 - (float) timeLeft - 67) / 66f), Math.min(Math.max(0.01f, timeLeft / 3f), 10f));
                    del.compressConImgResave(new File(home, "pBlur/" + row[2] + ".jpeg"), new File(home, "pBlurT/" + row[2] + ".jpeg"), row[2], img);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
