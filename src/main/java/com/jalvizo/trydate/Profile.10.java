package com.jalvizo.trydate;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvizo.trydate.RecycleIV.RecyclingImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    /**
     * Static, so it is shared by all Profile instances. It maps picture names to local file paths.
     */
    static JSONObject imgsBusyDownloading = new JSONObject();
    String viewOnly;
    JSONObject queuedImgsUpload;
    JSONArray  all_imgs;
    int rowHeight;
    DisplayImageOptions.Builder opt;
    ArrayList<String> imageSelected;
    int longHeldId;

    class BgData{
        String action;
        Bitmap img;
        JSONArray jsonA;
        File home;
        int section;
    }

    class ViewHolder {
        String extendedUrl;
        TextView imgNumber;
        RelativeLayout loadOverlay;
        int original;
        RecyclingImageView overlay;
        TextView percent;
        RecyclingImageView pic;
        RecyclingImageView playBtn;
        ProgressBar spin;
        TextView uploading;
    }

    public class background extends AsyncTask<BgData, Void, Void> {
        protected Void doInBackground(BgData...p) {
            BgData info = p[0];

            switch(info.action){
                // Only "setImgs" is handled; any other action does nothing. The passed bitmap is
                // used if present, otherwise home/0.jpeg is decoded, and a failed decode skips
                // displayThumbs.
                case "setImgs":
                    Bitmap img;
                    if(info.img != null)
                        img = info.img;
                    else
                        img = BitmapFactory.decodeFile(info.home +"/0.jpeg");
                    if(img != null)
                        displayThumbs(img, info.jsonA, info.section);
                    break;
            }
            return null;
        }
    }

    public class ImageAdapter extends BaseAdapter{
        private final LayoutInflater mInflater;
        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return all_imgs.length();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(final int i, View view, ViewGroup parent) {
            ViewHolder holder;
            AppDelegate del = (AppDelegate)getApplication();
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.profile_item, parent, false);
                holder.pic = (RecyclingImageView) view.findViewById(R.id.picture);
                holder.overlay = (RecyclingImageView)view.findViewById(R.id.overlay);
                holder.imgNumber = (TextView)view.findViewById(R.id.imgNumber);
                holder.loadOverlay = (RelativeLayout)view.findViewById(R.id.loadOverlay);
                holder.spin = (ProgressBar)view.findViewById(R.id.spin);
                holder.uploading = (TextView)view.findViewById(R.id.upload);
                holder.percent = (TextView)view.findViewById(R.id.percent);
                holder.playBtn = (RecyclingImageView)view.findViewById(R.id.playBtn);
                // Percent text is set 4 dp smaller than the app-wide size.
                holder.percent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, del.getDpSize()-4);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            view.setId(i);
            // When longHeldId is 0, both position 0 and position 4 are hidden, not only position
            // 0.
            if(longHeldId == i || (longHeldId == 0 && i == 4))
                view.setVisibility(View.INVISIBLE);
            else
                view.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Bottom gap under each cell. With rowHeight 300 this is 6 (6.192 truncated). Wide
            // cells add it to their width: 2 * 300 + 6 = 606.
            int padding = (int)(rowHeight * 0.02064);
            if(i != 0 && i != 4){
                view.setLayoutParams(new AbsListView.LayoutParams(rowHeight, rowHeight));
                view.setPadding(0, 0, 0, padding);
                params.setMargins(0, 0, 0, 0);
                holder.uploading.setVisibility(View.INVISIBLE);
                holder.spin.setVisibility(View.VISIBLE);
                holder.percent.setVisibility(View.VISIBLE);
            }else{
                // Positions 0 and 4 are two columns wide plus one padding; every other cell is a
                // rowHeight square.
                view.setLayoutParams(new AbsListView.LayoutParams((rowHeight*2)+padding, rowHeight));
                if(i==0){
                    params.setMargins(0, 0, 0, 0);
                    view.setPadding(0, 0, 0, 0);
                    holder.uploading.setVisibility(View.INVISIBLE);
                }
                else{
                    // The picture at position 4 is pulled up by a full rowHeight, so it overlaps
                    // the row above; its play button and sizing assume this offset.
                    params.setMargins(0, -rowHeight, 0, 0);
                    view.setPadding(0, 0, 0, padding);
                    holder.uploading.setVisibility(View.VISIBLE);
                }

                holder.spin.setVisibility(View.INVISIBLE);
                holder.percent.setVisibility(View.INVISIBLE);
            }

            holder.pic.setLayoutParams(params);

            if(imageSelected.contains(""+i))
                holder.overlay.setVisibility(View.VISIBLE);
            else
                holder.overlay.setVisibility(View.INVISIBLE);
            holder.pic.setVisibility(View.VISIBLE);
            try{
                final String picName = all_imgs.get(i).toString();
                // Positions 1 and 5 are always blanked, like any entry named "-2", beside the
                // double-width cells at 0 and 4.
                if(i == 1 || i == 5 || picName.equals("-2")){ //Invisible views
                    holder.overlay.setVisibility(View.INVISIBLE);
                    holder.loadOverlay.setVisibility(View.INVISIBLE);
                    holder.pic.setVisibility(View.INVISIBLE);
                    holder.imgNumber.setVisibility(View.INVISIBLE);
                    holder.playBtn.setVisibility(View.GONE);
                }else if(picName.equals("add")){
                    ImageLoader.getInstance().displayImage("drawable://2130837588", holder.pic);
                    holder.imgNumber.setVisibility(View.INVISIBLE);
                    holder.loadOverlay.setVisibility(View.INVISIBLE);
                    holder.playBtn.setVisibility(View.GONE);
                }else{

                    if(picName.contains("vv.jpeg")){
                        // Play button placement: the raised wide cell at 4 centres it on its top
                        // edge, the cell at 0 centres it on its bottom edge, and other cells
                        // centre it.
                        if(i == 4){
                            holder.playBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams playParam = (FrameLayout.LayoutParams)holder.playBtn.getLayoutParams();
                            playParam.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                            // Shifts the button up by half its height so it straddles the edge.
                            playParam.topMargin = -playParam.height / 2;
                            holder.playBtn.setLayoutParams(playParam);
                        }else{
                            holder.playBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams playParam = (FrameLayout.LayoutParams)holder.playBtn.getLayoutParams();
                            if(i == 0){
                                playParam.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                                playParam.bottomMargin = -playParam.height / 2;
                            }else
                                playParam.gravity = Gravity.CENTER;
                            holder.playBtn.setLayoutParams(playParam);
                        }
                    }else{
                        holder.playBtn.setVisibility(View.GONE);
                    }

                    if(i != 0){
                        String num;
                        // Label mapping: 2 and 3 keep their index, 4 shows "1", and from 5 on the
                        // label is i - 2, so position 6 shows "4". Position 0 gets no label.
                        if(i < 5) num = i == 4 ? "1" : i + "";
                        else num = (i - 2) + "";
                        holder.imgNumber.setText(num);
                        holder.imgNumber.measure(rowHeight, rowHeight);

                        GradientDrawable buttonCssUpload = new GradientDrawable();
                        buttonCssUpload.setColor(0x994D4D4D);
                        // The label is made square on its larger measured side, and a radius of
                        // half that side turns its background into a circle.
                        int smallSize = Math.max(holder.imgNumber.getMeasuredWidth(), holder.imgNumber.getMeasuredHeight());
                        ViewGroup.LayoutParams parames = holder.imgNumber.getLayoutParams();
                        parames.height = smallSize;
                        parames.width = smallSize;
                        holder.imgNumber.setLayoutParams(parames);

                        buttonCssUpload.setCornerRadius(smallSize / 2);

                        // setBackground only exists from Jelly Bean on; older devices need
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            holder.imgNumber.setBackgroundDrawable(buttonCssUpload);
                        else
                            holder.imgNumber.setBackground(buttonCssUpload);
                        if(!viewOnly.equals(""))
                            holder.imgNumber.setVisibility(View.INVISIBLE);
                        else
                            holder.imgNumber.setVisibility(View.VISIBLE);
                    }else{
                        holder.imgNumber.setVisibility(View.INVISIBLE);
                    }

                    if(viewOnly.equals("")){
                        // The loading overlay covers the picture while the name is queued for
                        // upload or is still downloading.
                        if(queuedImgsUpload.has(picName) || imgsBusyDownloading.has(picName)){
                            holder.loadOverlay.setLayoutParams(params);
                            holder.loadOverlay.setVisibility(View.VISIBLE);
                            holder.loadOverlay.setAlpha(1.0f);
                        }else{
                            holder.loadOverlay.setVisibility(View.INVISIBLE);
                        }

                        opt.showImageOnLoading(R.drawable.img_loader);
                        opt.cacheOnDisk(false);
                        String path;
                        if(imgsBusyDownloading.has(picName)){
                            opt.cacheInMemory(false);
                            // For an entry in imgsBusyDownloading, the stored value is the local
                            // file path to show.
                            path = "file://"+imgsBusyDownloading.getString(picName);
                            opt.postProcessor(new BitmapProcessor() {
                                public Bitmap process(Bitmap bmp) {
                                    // Scales to the wide cell's width and keeps the aspect ratio.
                                    // With rowHeight 300 and padding 6, widthImg is 606, so a
                                    // 1000x800 bitmap becomes 606x484.
                                    double widthImg = (rowHeight * 2) + padding;
                                    return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                }
                            });
                        }else{
                            opt.cacheInMemory(true);
                            opt.postProcessor(null);
                            // Own thumbnails come from the cache folder named by the "i"
                            // preference. A missing file falls back to the full file in the
                            // private "p" dir.
                            File sd = new File(getCacheDir(), "pThumb/"+getSharedPreferences("info", MODE_PRIVATE).getString("i", ""));
                            String tg = sd.getAbsolutePath() + "/" + picName;
                            File curFile = new File(tg);
                            if(!curFile.exists())
                                tg = getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName;
                            path = "file://" + tg;
                        }
                        // A final copy is kept so the listener can reach the holder.
                        final ViewHolder holder1 = holder;

                        ImageLoader.getInstance().displayImage(path, holder.pic, opt.build(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                                holder1.pic.setImageBitmap(loadedImage);
                                if((i==0 || i==4) && !imgsBusyDownloading.has(picName)){
                                    Drawable drawable = new BitmapDrawable(getResources(), loadedImage);

                                    // Reloads the full file from the "p" dir for the wide cells,
                                    // using the thumbnail just shown as the loading, empty and
                                    // fail image, so the cell never falls back to the loader
                                    // graphic during the swap.
                                    ImageLoader.getInstance().displayImage("file://" + getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName, holder1.pic, opt.showImageOnLoading(drawable)
                                            .showImageForEmptyUri(drawable).showImageOnFail(drawable).cacheInMemory(false).cacheOnDisk(false).build());
                                }
                            }
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Retries from the "p" dir with no_image as fallback, but not
                                // while the entry is still listed as downloading.
                                if(!imgsBusyDownloading.has(picName))
                                    ImageLoader.getInstance().displayImage("file://" + getDir("p", MODE_PRIVATE).getAbsolutePath() + "/" + picName, holder1.pic, opt.showImageOnLoading(R.drawable.img_loader).cacheInMemory(false).cacheOnDisk(false)
                                        .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).postProcessor(new BitmapProcessor(){
                                        public Bitmap process(Bitmap bmp) {
                                            double widthImg = (rowHeight * 2) + padding;
                                            return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                        }
                                    }).build());
                            }
                        });
                    }else{
                        File sd;
                        // For the wide cells, that profile's 0.jpeg is preferred when it exists.
                        if((i==0 || i==4) && (sd = new File(getCacheDir(),"pThumb/"+ viewOnly+"/0.jpeg")).exists()){
                            final File mCur = sd;
                            final ViewHolder holder1 = holder;
                            ImageLoader.getInstance().displayImage("file://"+sd.getAbsolutePath(), holder.pic, opt.showImageOnLoading(R.drawable.img_loader).cacheInMemory(false).cacheOnDisk(false).postProcessor(new BitmapProcessor() {
                                public Bitmap process(Bitmap bmp) {
                                    double widthImg = (rowHeight * 2) + padding;
                                    return del.bmsize(bmp, (int) widthImg, (int) ((bmp.getHeight() * widthImg) / bmp.getWidth()));
                                }
                            }).build() , new SimpleImageLoadingListener(){
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
                                    bmpOpt.inJustDecodeBounds = true;
                                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
                                    bmpOpt.inPreferredConfig = Bitmap.Config.RGB_565;
                                    bmpOpt.inDither = false;
                                    // First pass with inJustDecodeBounds only reads the size, so
                                    // calculateInSampleSize can pick a sample factor before any
                                    // pixels are allocated.
                                    BitmapFactory.decodeFile(mCur.toString(), bmpOpt);
                                    bmpOpt.inSampleSize = del.calculateInSampleSize(bmpOpt, getResources().getConfiguration().screenHeightDp);
                                    bmpOpt.inJustDecodeBounds = false;
                                    Bitmap b;
                                    try{
                                        b = BitmapFactory.decodeFile(mCur.toString(), bmpOpt);
                                    } catch(OutOfMemoryError e){
                                        try{
                                            bmpOpt.inSampleSize = del.calculateInSampleSize(bmpOpt, getResources().getConfiguration().screenHeightDp/3);
                                            b = BitmapFactory.decodeFile(mCur.toString(), bmpOpt);
                                        }catch(Exception | OutOfMemoryError ex){
                                            b = null;
                                        }
                                    }

                                    double widthImg = (rowHeight * 2) + padding;
                                    if(b!=null) holder1.pic.setImageBitmap(del.bmsize(b, (int) widthImg, (int) ((b.getHeight() * widthImg) / b.getWidth())));
                                }
                            });
                        }else{
                            // When viewing another profile, pictures come only from that profile's
                            // pThumb folder. If the file is missing, the loader image stays.
                            File thumb = new File(getCacheDir(),"pThumb/"+ viewOnly +"/" + picName);
                            if (thumb.exists()){
                                final File mCur = thumb;
                                final ViewHolder holder1 = holder;
                                ImageLoader.getInstance().displayImage("file://"+thumb.getAbsolutePath(), holder.pic, opt.showImageOnLoading(R.drawable.img_loader)
                                        .showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image).cacheInMemory(false).cacheOnDisk(false).build(), new SimpleImageLoadingListener() {
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        holder1.pic.setImageBitmap(BitmapFactory.decodeFile(mCur.getAbsolutePath()));
                                    }
                                });
                            }else{
                                holder.pic.setImageResource(R.drawable.img_loader);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException here, for example a missing index, leaves the view with only the
                // layout and visibility set above.
                e.printStackTrace();
            }
            // For a non-empty viewOnly, this runs last and overrides every overlay, spinner and
            // upload visibility set above, so it must stay after them.
            if(!viewOnly.equals("")){
                holder.loadOverlay.setVisibility(View.GONE);
                holder.spin.setVisibility(View.GONE);
                holder.uploading.setVisibility(View.GONE);
                holder.percent.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
