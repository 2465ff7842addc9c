/*
 * Callback with one method, signalling that a video has been prepared.
 */
package com.jalvizo.trydate.VideoTrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();
}
