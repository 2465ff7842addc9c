package com.jalvizo.trydate.FbGallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Facebook photos as square thumbnails. Each cell's id is its position, which
 * GridCheckController uses to find it. Photos picked before (keys of prevImgs) are shown red and
 * cannot be picked again.
 */
public class PhotoAdaptor extends BaseAdapter {
    private final Context context;
    private final ArrayList<Photo> photos;
    private final JSONObject prevImgs;
    private final DisplayImageOptions options;

    public PhotoAdaptor(Context context, ArrayList<Photo> photos, JSONObject prevImgs) {
        this.context = context;
        this.photos = photos;
        this.prevImgs = prevImgs;
        // No loading image: the cell's drawable stays null until the thumbnail is there, so
        // GridCheckController reads the photo's own width/height.
        this.options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Photo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !prevImgs.has(photos.get(position).uid);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SquareImageView img;
        if (convertView == null) {
            img = new SquareImageView(context);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            img = (SquareImageView) convertView;
        }
        img.setId(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isEnabled(position)) {
                // the grid marks checked cells as activated
                StateListDrawable checkedOverlay = new StateListDrawable();
                checkedOverlay.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0x8082CAFF));
                img.setForeground(checkedOverlay);
            } else {
                img.setForeground(new ColorDrawable(0x80FF0000));
            }
        }
        ImageLoader.getInstance().displayImage(photos.get(position).mThumbnailURL, img, options);
        return img;
    }
}
