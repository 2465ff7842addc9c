/*
 * Builds a trimming view in code from a VideoView, a RangeSeekBarView timeline, a time label and
 * two buttons. The timeline's thumb values are percentages of durationMs, and readRange turns them
 * into startMs and endMs. Those two fields bound preview playback, through the playbackWatcher
 * loop, and the part that is saved. Callers set the URI, maximum duration, destination and
 * listener. Save runs trim on a worker thread, which copies samples with MediaExtractor and
 * MediaMuxer, and the outcome is posted back to the main thread and passed through trimListener to
 * ActionListen.
 */
package com.jalvizo.trydate;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalvizo.trydate.VideoTrimmer.interfaces.OnRangeSeekBarListener;
import com.jalvizo.trydate.VideoTrimmer.interfaces.OnTrimVideoListener;
import com.jalvizo.trydate.VideoTrimmer.view.RangeSeekBarView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video trimming screen content: a preview (tap to play the selected part), a timeline whose two
 * thumbs choose the part (never longer than the maximum duration), the selected times, and
 * Cancel/Save. Save copies the selected part, without re-encoding, to the destination path.
 */
public class K4LVideoTrimmer extends FrameLayout {

    /**
     * Called on the main thread: progressStartEnd when a trim begins, onSaveClick(true) after
     * success, onSaveClick(false) on any failure including a missing source or destination,
     * onCancelClick after Cancel.
     */
    public interface ActionListen {
        void onCancelClick();

        void progressStartEnd();

        void onSaveClick(boolean saved);
    }

    private final VideoView videoView;
    private final RangeSeekBarView timeline;
    private final TextView timeText;
    /**
     * Bound to the main looper so the worker thread in startTrim can post its outcome back, and so
     * playbackWatcher runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri src;
    private String destinationPath;
    /**
     * Times in ms; durationMs 0 means unknown, and endMs Integer.MAX_VALUE means no end limit.
     */
    private int maxDurationMs, durationMs, startMs, endMs;
    private ActionListen actionListen;

    // Maps the trim steps to the screen's ActionListen.
    private final OnTrimVideoListener trimListener = new OnTrimVideoListener() {
        @Override
        public void getResult(Uri uri) {
            if (actionListen != null) actionListen.onSaveClick(true);
        }

        @Override
        public void cancelAction() {
            videoView.stopPlayback();
            if (actionListen != null) actionListen.onCancelClick();
        }

        @Override
        public void onError(String message) {
            Log.e("error", "trim video:" + message);
            if (actionListen != null) actionListen.onSaveClick(false);
        }

        @Override
        public void onTrimStarted() {
            if (actionListen != null) actionListen.progressStartEnd();
        }
    };

    /**
     * Polls every 100 ms while the video plays, moving the timeline's progress; at endMs it pauses
     * and rewinds to startMs. It reposts itself only while playing, so a pause ends the loop.
     */
    private final Runnable playbackWatcher = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            timeline.updateProgress(position, durationMs, 0);
            if (position >= endMs) {
                videoView.pause();
                videoView.seekTo(startMs);
            } else if (videoView.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp; the timeline is 48 dp tall, for example 96 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoFrame = new FrameLayout(context);
        videoView = new VideoView(context);
        videoFrame.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 lets the video take whatever height the timeline, text and
        // buttons leave.
        column.addView(videoFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        timeline = new RangeSeekBarView(context);
        column.addView(timeline, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));
        timeText = new TextView(context);
        timeText.setGravity(Gravity.CENTER);
        column.addView(timeText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        Button save = new Button(context);
        save.setText("Save");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trimListener.cancelAction();
            }
        });
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrim();
            }
        });
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift toggles playback; returning true consumes every touch, so the
                // VideoView does not handle them itself.
                if (event.getAction() == MotionEvent.ACTION_UP) togglePlay();
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player's duration is used only when metadata gave none.
                if (durationMs <= 0) {
                    durationMs = mp.getDuration();
                    applyMaxDuration();
                }
                videoView.seekTo(startMs);
            }
        });
        timeline.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
                readRange();
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                readRange();
                // Shows the frame at whichever thumb moves: index 0 is the start thumb, any other
                // the end.
                videoView.seekTo(index == 0 ? startMs : endMs);
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // Stops playback and its watcher while a thumb is dragged.
                handler.removeCallbacks(playbackWatcher);
                videoView.pause();
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                readRange();
                videoView.seekTo(startMs);
            }
        });
    }

    public void setVideoURI(Uri uri) {
        src = uri;
        // Reads the duration from metadata before the player prepares, so the timeline span can be
        // set right away.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration gives 0; on an exception durationMs keeps its previous value.
            durationMs = duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            Log.e("error", "trimmer duration:" + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        videoView.setVideoURI(uri);
        applyMaxDuration();
    }

    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000;
        applyMaxDuration();
    }

    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setActionListen(ActionListen listen) {
        actionListen = listen;
    }

    private void applyMaxDuration() {
        // The span is a percentage of the video: a 15 s maximum on a 60 s video gives 25. Without
        // both values only the range and its text are refreshed.
        if (durationMs > 0 && maxDurationMs > 0) timeline.setMaxSpan(maxDurationMs * 100f / durationMs);
        else readRange();
    }

    // Start and end in ms from the thumbs; without a known duration the first maxDuration is kept.
    private void readRange() {
        if (durationMs > 0) {
            // Thumb values are percentages: 25 on a 60000 ms video gives 15000 ms.
            startMs = (int) (timeline.getThumbValue(0) * durationMs / 100f);
            endMs = (int) (timeline.getThumbValue(1) * durationMs / 100f);
        } else {
            startMs = 0;
            // Integer.MAX_VALUE marks an open end; startTrim turns it into Long.MAX_VALUE and the
            // label leaves the end time blank.
            endMs = maxDurationMs > 0 ? maxDurationMs : Integer.MAX_VALUE;
        }
        // The length is rounded to the nearest second: 14600 ms gives (14600+500)/1000 = 15.
        timeText.setText(formatTime(startMs) + " - " + (endMs == Integer.MAX_VALUE ? "" : formatTime(endMs))
                + (durationMs > 0 ? "  (" + ((endMs - startMs + 500) / 1000) + "s)" : ""));
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes and zero-padded seconds: 65000 ms gives "1:05".
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(playbackWatcher);
        } else {
            int position = videoView.getCurrentPosition();
            // Outside the range, play restarts from startMs; inside it, play resumes where it
            // stopped.
            if (position < startMs || position >= endMs) videoView.seekTo(startMs);
            videoView.start();
            handler.post(playbackWatcher);
        }
    }

    private void startTrim() {
        if (src == null || destinationPath == null) {
            trimListener.onError("no video or destination");
            return;
        }
        videoView.pause();
        handler.removeCallbacks(playbackWatcher);
        trimListener.onTrimStarted();
        // The URI's path is given to MediaExtractor as a file path.
        final String srcPath = src.getPath();
        // Multiplying by 1000L keeps the math in long; in int, 3,000,000 ms would overflow.
        final long startUs = startMs * 1000L, endUs = endMs == Integer.MAX_VALUE ? Long.MAX_VALUE : endMs * 1000L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trim(srcPath, destinationPath, startUs, endUs);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trimListener.getResult(Uri.fromFile(new File(destinationPath)));
                        }
                    });
                } catch (final Exception e) {
                    // The partial output is deleted before the error is reported.
                    new File(destinationPath).delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trimListener.onError(String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }

    // Copies the audio and video samples between startUs and endUs into a new MP4, starting at 0.
    private static void trim(String srcPath, String dstPath, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            // Any old file at the destination is removed before the muxer creates it.
            new File(dstPath).delete();
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each extractor track to its muxer track, or -1 for tracks that are neither
            // audio nor video and so are never selected.
            int[] trackMap = new int[extractor.getTrackCount()];
            // The sample buffer holds at least 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE
            // of the copied tracks.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackMap.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    if (format.containsKey(MediaFormat.KEY_ROTATION))
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
            }
            // MediaMuxer needs every track added before start, so this follows the track loop.
            muxer.start();
            // Starting at the previous sync sample lets the copy begin on a key frame, so it may
            // start slightly before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Time of the first copied sample; every timestamp is shifted by it so the output
            // starts at 0.
            long firstUs = -1;
            while (true) {
                int track = extractor.getSampleTrackIndex();
                // A negative index means no selected track has samples left.
                if (track < 0) break;
                long time = extractor.getSampleTime();
                if (time > endUs) {
                    // This track is done; the others may still have samples up to endUs.
                    extractor.unselectTrack(track);
                    continue;
                }
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;
                if (firstUs < 0) firstUs = time;
                // A sample earlier than firstUs, possible across interleaved tracks, is clamped to
                // 0 rather than given a negative time.
                info.presentationTimeUs = Math.max(0, time - firstUs);
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Samples come only from selected tracks, so the mapped index here is never -1.
                muxer.writeSampleData(trackMap[track], buffer, info);
                extractor.advance();
            }
            // stop writes out the file; if anything throws before it, startTrim deletes the
            // output.
            muxer.stop();
        } finally {
            // The extractor and muxer are released on every path; a failing muxer release is
            // logged, not thrown.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    Log.e("error", "trim muxer release:" + e);
                }
            }
        }
    }
}
