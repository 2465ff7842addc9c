package com.jalvizo.trydate.FbGallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Facebook photo: its id and the URLs of its thumbnail and full-size image.
 */
public class Photo implements Parcelable {
    String uid, mThumbnailURL, mFullURL;

    public Photo(String uid, String thumbnailURL, String fullURL) {
        this.uid = uid;
        this.mThumbnailURL = thumbnailURL;
        this.mFullURL = fullURL;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(mThumbnailURL);
        dest.writeString(mFullURL);
    }
}
