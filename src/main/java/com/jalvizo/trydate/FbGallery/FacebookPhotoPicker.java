/*
 * Gives callers two static helpers around the Facebook photo picker: one starts the picker
 * activity from a fragment for a result, and the other reads the chosen photos back out of the
 * returned intent, using the extra key defined here.
 */
package com.jalvizo.trydate.FbGallery;

import android.app.Fragment;
import android.content.Intent;
import android.os.Parcelable;

public class FacebookPhotoPicker {
   private static final String LOG_TAG = "FacebookPhotoPicker";

   /**
    * Key under which the result intent carries the selected photos as a Parcelable array.
    */
   public static final String EXTRA_SELECTED_PHOTOS = "ly.kite.facebookphotopicker.EXTRA_SELECTED_PHOTOS";


  // Public static methods

  /*****************************************************************
   ** Starts a photo picker activity from a fragment.
   *****************************************************************/
   public static void startPhotoPickerForResult(Fragment fragment, int activityRequestCode) {
      // The request code comes back to the fragment's onActivityResult, where getResultPhotos can
      // unpack the data.
      FacebookPhotoPickerActivity.startForResult(fragment, activityRequestCode);
   }



  /*****************************************************************
   ** Returns the selected photos in the returned intent.
   *****************************************************************/
   public static Photo[] getResultPhotos(Intent data) {
      Parcelable[] parcelables     = data.getParcelableArrayExtra(EXTRA_SELECTED_PHOTOS);
      Photo[] selectedPhotos = new Photo[parcelables.length];

      // The arraycopy into a Photo array only works if every element really is a Photo; otherwise
      // it throws ArrayStoreException.
      System.arraycopy(parcelables, 0, selectedPhotos, 0, parcelables.length);

      return selectedPhotos;
   }

}
