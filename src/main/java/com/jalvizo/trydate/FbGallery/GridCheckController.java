/*
 * Controls multi-select on a PagingGridView and keeps the chosen photos in sync. Each check or
 * uncheck first gets tested against the image limit. An accepted check records the photo's uid in
 * imgOrder. It also puts an entry in imgsToUpload holding the thumbnail URL, width/height ratio
 * and full URL. When the contextual menu's upload button is pressed, both collections go to the
 * listener. Plain taps are turned into check toggles so they follow the same path.
 */
package com.jalvizo.trydate.FbGallery;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalvizo.trydate.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multiple choice listener for Gridview.
 */
public class GridCheckController implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

    private Activity mActivity;

    private PagingGridView mPagingGridView;
    private IListener mListener;
    public interface IListener {
        void mcmlOnAction(ArrayList<String> imgOrder, JSONObject imgsToUpload);
    }

    /**
     * Limit on checked items; -1 is counted as a limit of 1.
     */
    int maxImages;
    /**
     * Photo uids in the order they were checked.
     */
    ArrayList<String> imgOrder;
    JSONObject imgsToUpload;

    /**
     * Registers itself as both the multi-choice and the click listener, so every check change on
     * the grid reaches this class.
     */
    public GridCheckController(Activity activity, int maxImagesAmt, PagingGridView pagingGridView) {
        mActivity = activity;
        mPagingGridView = pagingGridView;
        maxImages = maxImagesAmt;
        imgOrder = new ArrayList<>();
        imgsToUpload = new JSONObject();


        mPagingGridView.setMultiChoiceModeListener(this);
        mPagingGridView.setOnItemClickListener(this);
    }
    public GridCheckController(Activity activity, int maxImagesAmt, PagingGridView pagingGridView, IListener listener)
    {
        this(activity, maxImagesAmt, pagingGridView);
        maxImages = maxImagesAmt;
        setListener(listener, maxImagesAmt);
    }

    /**
     * The second argument replaces maxImages, so calling this also changes the selection limit.
     */
    public void setListener(IListener listener, int numImagesUploaded)
    {
        mListener = listener;
        maxImages = numImagesUploaded;
    }

        @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // inflate the menu for CAB
        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.gallery, menu);

        int selectCount = mPagingGridView.getCheckedItemCount();
        mode.setTitle("Facebook Gallery");
        mode.setSubtitle(selectCount + " images selected.");
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // respond to menu item selection

        switch(item.getItemId()) {
            // The listener gets the live list and JSON object, not snapshots.
            case R.id.uploadBtn:
                if(mListener != null)
                {
                    mListener.mcmlOnAction(imgOrder, imgsToUpload);
                }
                break;
            default:

                break;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {

        //number of checked photos
        int selectCount = mPagingGridView.getCheckedItemCount();
        // Example: maxImages -1 gives currMax 1, so only one photo can be checked.
        int currMax = maxImages;
        if(currMax == -1)
        {
            currMax = 1;
        }

        // selectCount already includes the new check. With currMax 3, checking a fourth item gives
        // 4 > 3, and the check is undone. On the library's modal grid, that uncheck calls back
        // into this method with checked false.
        if ((selectCount > (currMax)) && checked) {
            mPagingGridView.setItemChecked(position, false);
            String msg;
            // With maxImages -1, currMax is 1 but maxImages is not 1, so the "limit has been
            // reached" message is shown.
            if(maxImages == 1)
                msg = "Please upload your profile picture before creating a gallery.";
            else if(currMax < 10)
                msg = "Gallery upload limit has been reached.";
            else
                msg = "You can only select " + currMax + " images at a time.";
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
        else {

            mode.setTitle("Facebook Gallery");
            mode.setSubtitle(selectCount + " images selected.");


            // The grid's original adapter must be a PhotoAdaptor, or this cast throws.
            PhotoAdaptor adaptor = ((PhotoAdaptor) mPagingGridView.getOriginalAdapter());
            adaptor.notifyDataSetChanged();
            if(adaptor.getCount() >= 1)
            {
                Photo tempPhoto = ((PhotoAdaptor) mPagingGridView.getOriginalAdapter()).getItem(position);

                //if item was checked on, else checked off
                if(checked) {
                    //add image scale and uid to the upload list
                    SquareImageView imgV = (SquareImageView) mPagingGridView.findViewById(position);
                    Drawable mDrawable = imgV.getDrawable();
                    // Without a loaded drawable the check is undone, as nothing can be uploaded
                    // for it yet.
                    if (mDrawable == null) mPagingGridView.setItemChecked(position, false);
                    else {

                        int imgWidth = mDrawable.getIntrinsicWidth();
                        int imgHeight = mDrawable.getIntrinsicHeight();

                        //imageId, filewidth/fileheight, url
                        try {
                            // Stores a string, not a JSON array. A 640x480 image gives a ratio of
                            // 1.3333333333333333 between the two URLs, and putting the same uid
                            // again overwrites its entry.
                            imgsToUpload.put(tempPhoto.uid, "['" + tempPhoto. mThumbnailURL + "','" + imgWidth / (double)imgHeight + "','" + tempPhoto.mFullURL + "']");
                            imgOrder.add(tempPhoto.uid);
                        }
                        catch(JSONException e)
                        {
                            Log.e("error", "custom gallery -- unable to add to imgstoupload");
                            e.printStackTrace();
                        }

                    }
                }
                else
                {
                    // JSONObject.remove ignores a missing key. ArrayList.remove(Object) deletes
                    // only the first matching uid.
                    imgsToUpload.remove(tempPhoto.uid);
                    imgOrder.remove(tempPhoto.uid);
                }
            }
        }

    }

    /* Clicking to check and uncheck.*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Flipping the check state through setItemChecked fires the multi-choice callback, so a
        // tap runs the same limit and bookkeeping logic as a long-press selection.
        boolean check = mPagingGridView.isItemChecked(position);
        mPagingGridView.setItemChecked(position, !check);


    }


}
