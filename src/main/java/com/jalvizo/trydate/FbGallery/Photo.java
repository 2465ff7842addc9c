package com.jalvizo.trydate.FbGallery;

/**
 * One Facebook photo: its id and the URLs of its thumbnail and full-size image.
 */
public class Photo {
    String uid, mThumbnailURL, mFullURL;

    public Photo(String uid, String thumbnailURL, String fullURL) {
        this.uid = uid;
        this.mThumbnailURL = thumbnailURL;
        this.mFullURL = fullURL;
    }
}
