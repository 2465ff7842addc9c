/*
 * Lets the user pick device photos through a two-level grid: first a list of albums built from one
 * grouped MediaStore query, then the pictures of the album that was tapped. setDisplay fills imgs
 * for the current type, resetAdapter puts a fresh ImageAdapter over that list, and each cell's
 * click either opens an album or calls editSubtitle to toggle a selection. Selections live in
 * imgOrder and imgsToUpload and survive moving between albums. closeGallery returns them to the
 * caller as intent extras, with RESULT_OK, or with RESULT_CANCELED when nothing was chosen. Images
 * listed in prevImgs get a red overlay and cannot be toggled.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows either the album list (type 0) or the pictures of one album (type 1). Selected pictures
 * are keyed by albumIdx, "_" and the position, e.g. album 2, position 15 gives "2_15".
 */
public class CustomGallery extends AppCompatActivity {
    /**
     * type is 0 while albums are listed and 1 inside an album. albumIdx is the 1-based position of
     * the open album, or -1 after going back. max is the selection limit, where -1 allows one pick
     * but gives a profile picture message instead of a limit message.
     */
    int type, albumIdx, max, page;
    ActionMode mActionMode;
    /**
     * Target cell width in pixels: the screen width divided by the column count. The bitmap
     * post-processor scales images down to it.
     */
    double imgH;
    String albumName;
    /**
     * One row per grid cell. In album mode a row is [sample image path, "name(count)" label,
     * bucket name]; in picture mode it is [image path].
     */
    ArrayList<ArrayList> imgs;
    /**
     * Selection keys in the order they were picked; closeGallery sends this order back to the
     * caller.
     */
    ArrayList<String> imgOrder;
    DisplayImageOptions options;
    /**
     * imgsToUpload maps each selected key to its stored array string. prevImgs holds the keys of
     * images chosen before this screen opened.
     */
    JSONObject imgsToUpload, prevImgs;

    /**
     * Contextual action bar shown while pictures are being selected; its upload item ends the
     * screen with the current selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.gallery, menu);
            return true;
        }

        // Called each time the action mode is shown, after onCreateActionMode
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // No changes with the Action Bar for the potential lifetime of this Action Mode
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.uploadBtn) {
                mode.finish(); // Action picked, so close the CAB
                CustomGallery.this.closeGallery(true);
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that the next selection tap in editSubtitle starts a new action mode.
            mActionMode = null;
        }
    };

    /**
     * Rebuilds imgs for the current type with one MediaStore query and sets the grid's columns,
     * cell width and stacking to match. Callers follow it with resetAdapter so the grid shows the
     * new list.
     */
    private void setDisplay() {

        final GridView gridView = (GridView) findViewById(R.id.gridview);

        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur;
        String[] projection;
        String selection;
        ActionBar actionBar;

        this.imgs = new ArrayList<ArrayList>();

        actionBar = getSupportActionBar();
        assert actionBar != null;

        if (this.type == 0) { // gallery (album) display mode
            actionBar.setTitle("Gallery");

            // Besides a sample DATA path, each album row carries its image count under the alias
            // imgC.
            projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,"COUNT(" +
                    MediaStore.Images.ImageColumns._ID + ") as imgC",MediaStore.Images.ImageColumns.DATA};
            // The provider puts the selection inside parentheses in the WHERE clause, so this text
            // becomes WHERE (1) GROUP BY 1,(1). That groups on the first projected column, the
            // bucket name, giving one row per album.
            selection = "1) GROUP BY 1,(1";

            gridView.setNumColumns(2);
            // For example, a 1080 px wide screen gives 540 px cells here and 360 px in picture
            // mode.
            this.imgH = getResources().getDisplayMetrics().widthPixels / 2f; // max img width for grid

            gridView.setStackFromBottom(false);
        } else { // picture display mode
            projection = new String[]{MediaStore.Images.ImageColumns.DATA};
            // Single quotes in the album name are doubled so the name stays one SQL string
            // literal; Kid's becomes 'Kid''s'.
            selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "='" +
                    this.albumName.replace("'","''") + "'";
            actionBar.setTitle(this.albumName);

            gridView.setNumColumns(3);
            this.imgH = getResources().getDisplayMetrics().widthPixels / 3f;

            // Pictures fill from the bottom, so the grid opens at its end, where the rows with the
            // highest _ID sit under the _ID ordering below.
            gridView.setStackFromBottom(true);
        }

        cur = getContentResolver().query(images, projection, selection, null,
                MediaStore.Images.Media._ID);

        // A null cursor or an empty result leaves imgs empty, so the grid shows no cells.
        if (cur != null) {
            ArrayList<String> info;

            if (cur.getCount() > 0 && cur.moveToFirst()) {
                do {
                    info = new ArrayList<String>();
                    info.add(cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));

                    if (this.type == 0) {
                        String bucket = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                        // Gives a label such as Camera(42) for the album cell; the bare bucket
                        // name is stored third and is used as the filter when the album is opened.
                        info.add(bucket + "(" + cur.getString(cur.getColumnIndex("imgC")) + ")");
                        info.add(bucket);
                    }

                    this.imgs.add(info);
                } while (cur.moveToNext());
            }

            cur.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        this.type = 0;
        // Defaults to one selection when the caller sets no max; editSubtitle treats -1 as a limit
        // of one.
        this.max = intent.getIntExtra("max",1); // limit
        this.page = intent.getIntExtra("page",0);

        ((AppDelegate) this.getApplication()).restartAppInitialize(this);

        this.imgsToUpload = new JSONObject();
        this.imgOrder = new ArrayList<String>();
        // Caching is off and bitmaps decode as RGB_565, which uses two bytes per pixel instead of
        // four for ARGB_8888, keeping many thumbnails small in memory.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.gallery_loader)
                .showImageForEmptyUri(R.drawable.no_image)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.no_image)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        // Only bitmaps taller than imgH go to bmsize, with width imgH and a height
                        // that keeps the ratio. With imgH 360, a 1000x1500 bitmap is passed as 360
                        // by 540.
                        int h = bmp.getHeight();

                        return (imgH < h)
                                ? ((AppDelegate) getApplication()).bmsize(bmp,(int) imgH,(int)
                                (imgH * h / bmp.getWidth())) : bmp;
                    }
                })
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // If the prevImgs extra is malformed JSON, it falls back to an empty object, so no image
        // is marked as previously chosen.
        try {
            this.prevImgs = new JSONObject(intent.getStringExtra("prevImgs"));
        } catch (JSONException e) {
            this.prevImgs = new JSONObject();
            e.printStackTrace();
        }

        setContentView(R.layout.activity_custom_gallery);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;

        actionBar.setDisplayHomeAsUpEnabled(true);

        // setDisplay needs type set above and the layout inflated first, since it looks up the
        // grid view.
        this.setDisplay();
        this.resetAdapter();
    }

    /**
     * Installs a new ImageAdapter over the current imgs and refreshes it once after the grid's
     * next layout pass.
     */
    private void resetAdapter() {
        final GridView gridView = (GridView) findViewById(R.id.gridview);
        final BaseAdapter bAdapt = new ImageAdapter(this);

        gridView.setAdapter(bAdapt);

        ViewTreeObserver vto = gridView.getViewTreeObserver();

        // The listener removes itself after the first call so the refresh does not repeat on later
        // layouts; devices older than Jelly Bean use the older method name.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bAdapt.notifyDataSetChanged();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Toggles selection of picture i. The tag on v stays 0 until ImageLoader finishes loading, so
     * taps on unloaded cells are ignored and the bitmap read below always comes from a loaded
     * image.
     */
    public void editSubtitle(ImageView overlay, int i, View v) {
        if (Integer.parseInt(v.getTag().toString()) == 0) {
            return;
        }

        // amt starts as the count before this tap and ends as the count after it, for the
        // subtitle.
        int amt = this.imgOrder.size();
        String idx = this.albumIdx + "_" + i;

        if (mActionMode == null) {
            // Start the CAB using the ActionMode.Callback defined above
            mActionMode = this.startActionMode(mActionModeCallback);
            mActionMode.setTitle(this.getSupportActionBar().getTitle());
        }

        // 4 is View.INVISIBLE, meaning the picture is not yet selected.
        if (overlay.getVisibility() == 4) {
            int currMax = this.max == -1 ? 1 : this.max;

            // With max 5 and five pictures already chosen, amt becomes 6, so the tap is refused
            // with a toast and nothing changes.
            if (++amt > currMax) {
                String msg;

                if (this.max == -1) {
                    msg = "Please upload your profile picture before creating a gallery.";

                    // If the preference cannot be read, the first message is kept.
                    try {
                        if (getSharedPreferences("info",Context.MODE_PRIVATE)
                                .getBoolean("rqst_pImg",false)) {
                            msg = "Please upload your profile picture before modifying your gallery.";
                        }
                    }
                    catch (Exception e) {}
                } else if (currMax < 10) {
                    msg = "Gallery upload limit has been reached.";
                } else {
                    msg = "You can only select " + currMax + " images at a time.";
                }

                Toast.makeText(CustomGallery.this,msg, Toast.LENGTH_SHORT).show();
                return;
            } else {
                overlay.setVisibility(View.VISIBLE);
                this.imgOrder.add(idx);
                // The ratio is taken from the bitmap currently shown in the cell.
                Bitmap img = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();

                try {
                    // Stored as the array string ["path","ratio"] with ratio width/height, e.g.
                    // 800x600 gives 1.333….
                    this.imgsToUpload.put(idx,new JSONArray().put(this.imgs.get(i).get(0).toString()).put("" +
                            (img.getWidth() / (double) img.getHeight())).toString());
                } catch (Exception e) {
                    Log.e("error","custom gal -- unable to add to imgstoupload");
                    e.printStackTrace();
                }
            }
        } else {
            // Deselecting removes the key from both collections so they stay in step.
            overlay.setVisibility(View.INVISIBLE);
            this.imgOrder.remove(idx);
            this.imgsToUpload.remove(idx);
            amt--;
        }

        this.mActionMode.setSubtitle(amt + " items selected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    /**
     * When isDone is true and at least one picture is selected, returns RESULT_OK (-1) with the
     * order and upload map added to the launching intent. Otherwise returns RESULT_CANCELED (0)
     * without adding extras.
     */
    public void closeGallery(boolean isDone) {
        int rslt = 0;
        Intent intent = this.getIntent();

        if (isDone && this.imgOrder.size() != 0) {
            rslt = -1;

            intent.putExtra("page","gallery");
            intent.putExtra("imgOrder",this.imgOrder.toArray(new String[this.imgOrder.size()]));
            intent.putExtra("imgsToUpload",this.imgsToUpload.toString());
        }

        this.setResult(rslt,intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Inside an album, back returns to the album list; selections are kept because imgOrder
        // and imgsToUpload are not cleared.
        if (this.type == 1) {
            this.type = 0;
            this.albumName = null;
            this.albumIdx = -1;

            this.setDisplay();
            this.resetAdapter();
        } else {
            this.closeGallery(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.uploadBtn) {
            closeGallery(true);
        } else {
            // The Up arrow behaves like the back key.
            if (id == android.R.id.home) {
                this.onBackPressed();
            }

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) this.getApplication()).activityStartEnd(true,this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) this.getApplication()).activityStartEnd(false,null);
    }

    /**
     * Binds imgs to grid cells, reusing views through ViewHolder. The cell layout is chosen by
     * type when a view is first inflated.
     */
    public class ImageAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return CustomGallery.this.imgs.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int i, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            String idx;

            if (convertView == null) {
                holder = new ViewHolder();

                if (CustomGallery.this.type == 1) { // if picture display
                    convertView = mInflater.inflate(R.layout.custom_gallery_item, parent, false);
                } else { // if gallery display
                    convertView = mInflater.inflate(R.layout.custom_gallery_album_item, parent, false);
                    holder.txt = (TextView)convertView.findViewById(R.id.text);
                }

                holder.pic = (ImageView) convertView.findViewById(R.id.picture);

                int max = 80; // 80 px is the max for image dimensions

                holder.pic.setMaxHeight(max);
                holder.pic.setMaxWidth(max);
                holder.overlay = (ImageView) convertView.findViewById(R.id.overlay);

                // Album cells show the overlay only while pressed, as touch feedback. Returning
                // false lets the event still reach the click listener.
                if (CustomGallery.this.type == 0) {
                    final View fView = convertView;

                    holder.pic.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                fView.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                                fView.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                            }

                            return false;
                        }
                    });
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (CustomGallery.this.type == 1) {
                // Uses the same key format as editSubtitle, so a reused cell redraws the right
                // selection state.
                idx = CustomGallery.this.albumIdx + "_" + i;

                if (CustomGallery.this.imgOrder.contains(idx)) {
                    holder.overlay.setVisibility(View.VISIBLE);
                } else {
                    holder.overlay.setVisibility(View.INVISIBLE);
                }

                boolean isPrev = false;

                // overlay views from current pics
                try {
                    // JSONObject.get throws for a missing key, so ordinary pictures end in the
                    // catch and keep isPrev false.
                    if (CustomGallery.this.prevImgs.get(idx) != null) {
                        holder.overlay.setVisibility(View.VISIBLE);
                        holder.overlay.setBackgroundColor(Color.parseColor("#FF0000"));
                        isPrev = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listeners are set or cleared on every bind because a reused view may still carry
                // those of another position.
                if (!isPrev) {
                    holder.overlay.setBackgroundColor(Color.parseColor("#82CAFF"));

                    holder.pic.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            editSubtitle(holder.overlay, i, view);
                            return true;
                        }
                    });

                    holder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editSubtitle(holder.overlay, i, view);
                        }
                    });
                } else {
                    holder.pic.setOnLongClickListener(null);
                    holder.pic.setOnClickListener(null);
                }
            } else {
                holder.txt.setText(CustomGallery.this.imgs.get(i).get(1).toString());

                holder.pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomGallery.this.type = 1;
                        CustomGallery.this.albumName = CustomGallery.this.imgs.get(i).get(2).toString();
                        // Albums are numbered from 1, so keys from different albums differ; going
                        // back resets it to -1.
                        CustomGallery.this.albumIdx = i + 1;

                        CustomGallery.this.setDisplay();
                        CustomGallery.this.resetAdapter();
                    }
                });
            }

            // Tag 0 marks the image as not yet loaded; the listener sets it to 1 on completion,
            // and editSubtitle checks it.
            holder.pic.setTag(0);

            try {

                // Loading is asynchronous, and the file path from the query is turned into a file
                // URI.
                ImageLoader.getInstance().displayImage("file://" +
                        CustomGallery.this.imgs.get(i).get(0).toString(), holder.pic,
                        CustomGallery.this.options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.pic.setTag(1);
                    }
                });
            } catch (Exception e) {
                // If displayImage throws, the no_image drawable is shown, and any failure while
                // doing so is ignored.
                try {
                    holder.pic.setImageResource(R.drawable.no_image);
                } catch (Exception | OutOfMemoryError e1) {}
            }

            return convertView;
        }
    }

    class ViewHolder {
        ImageView pic,overlay;
        TextView txt;
    }
}
