package com.jalvizo.trydate.VideoTrimmer.interfaces;

/**
 * This interfaces class provide methods for tracking the progress of
 * video trimming thumb and show result timeline
 */

public interface OnProgressVideoListener {

    /**
     * Reports the current time out of max, with a scale factor.
     */
    void updateProgress(int time, int max, float scale);
}
