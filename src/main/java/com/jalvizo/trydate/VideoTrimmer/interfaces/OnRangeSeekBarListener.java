package com.jalvizo.trydate.VideoTrimmer.interfaces;

import com.jalvizo.trydate.VideoTrimmer.view.RangeSeekBarView;

/**
 * This interface class provides methods for handling events from the Range SeekBar video trimming
 */


public interface OnRangeSeekBarListener {

    /**
     * Each callback passes the bar, an index and a value, so one listener can serve several bars.
     */
    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);

}
