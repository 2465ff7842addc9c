package com.jalvizo.trydate.VideoTrimmer.interfaces;

import android.net.Uri;

/**
 * This interface class provides methods related to the action result of the finished action trimming the video
 */

public interface OnTrimVideoListener {
    /**
     * Called with the Uri of the trimming result.
     */
    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);

    void onTrimStarted();
}
