/*
 * Shrinks a video file and writes it to a new MP4. changeResolution reads the first video and
 * first audio track with one MediaExtractor and feeds the video samples through a decoder.
 * scaleInto copies each decoded YUV image into an encoder input image, and drainEncoder passes the
 * encoded output to a MediaMuxer. The muxer can only start once the encoder reports its output
 * format, so drainEncoder adds both tracks at that point. copyAudio runs after the video has ended
 * and reuses the same extractor; the fields carry this state between the three methods.
 */
package com.jalvizo.trydate.Other;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes a clip as H.264 with its longer side at most 640 px and a lower bit rate: the video
 * is decoded, each frame scaled into the encoder's input image, and encoded again; the audio is
 * copied as it is. Throws when any step fails (the caller then keeps the original clip).
 */
public class VideoResolutionChanger {
    /**
     * MAX_SIDE caps the longer side in pixels, BIT_RATE is in bits per second, and FRAME_RATE is
     * the rate given to the encoder.
     */
    private static final int MAX_SIDE = 640, BIT_RATE = 1200000, FRAME_RATE = 30;
    /**
     * Ten milliseconds of waiting for each codec buffer request.
     */
    private static final long TIMEOUT_US = 10000;
    private static final String OUTPUT_MIME = "video/avc";

    private MediaExtractor extractor;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Extractor index of the audio track, and the muxer's indexes for both tracks; -1 means absent
     * or not added yet.
     */
    private int audioTrack = -1, muxerVideoTrack = -1, muxerAudioTrack = -1;
    /**
     * Set by drainEncoder when the encoder emits its end-of-stream buffer; it ends the main loop.
     */
    private boolean encodeDone;

    public void changeResolution(File input, String outputPath) throws IOException {
        MediaCodec decoder = null;
        boolean success = false;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input.getAbsolutePath());
            int videoTrack = -1;
            // Only the first video and the first audio track are used; any others are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                else if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            if (videoTrack < 0) throw new IOException("no video track in " + input);

            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            int inWidth = inFormat.getInteger(MediaFormat.KEY_WIDTH), inHeight = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // The scale only ever shrinks: a 1920x1080 clip gets 1/3 and becomes 640x360, while
            // 480x320 keeps a scale of 1.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(inWidth, inHeight));
            // Even sizes, as YUV 4:2:0 needs.
            int outWidth = Math.max(2, (int) (inWidth * scale) & ~1), outHeight = Math.max(2, (int) (inHeight * scale) & ~1);

            MediaFormat outFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, outWidth, outHeight);
            // Flexible YUV lets getInputImage hand out an Image whose planes scaleInto fills.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            // No surface is given, so frames travel through buffers and Image objects.
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // Asking the decoder for flexible YUV as well lets getOutputImage return its frames as
            // Images.
            inFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, null, null, 0);

            // Removes any file left at the output path before the muxer creates it.
            new File(outputPath).delete();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only the rotation tag is copied. The frames are not turned, so players rotate them
            // on playback.
            if (inFormat.containsKey(MediaFormat.KEY_ROTATION))
                muxer.setOrientationHint(inFormat.getInteger(MediaFormat.KEY_ROTATION));

            encoder.start();
            decoder.start();
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, decodeDone = false;
            // Each pass feeds at most one sample to the decoder and moves at most one decoded
            // frame to the encoder. It then drains whatever the encoder has ready.
            while (!encodeDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means the extractor has run out of samples; an empty
                        // buffer flagged end-of-stream tells the decoder.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out >= 0) {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        int encIn;
                        while ((encIn = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) drainEncoder();
                        int size = 0;
                        // An empty decoder buffer, such as a bare end-of-stream one, is passed on
                        // with size 0 so only its flag reaches the encoder.
                        if (info.size > 0) {
                            Image frame = decoder.getOutputImage(out);
                            Image target = encoder.getInputImage(encIn);
                            if (frame == null || target == null) throw new IOException("no YUV image from codec");
                            scaleInto(frame, target);
                            // The byte size of a 4:2:0 frame: 640x360 gives 230400 luma plus
                            // 115200 chroma bytes, 345600 in all.
                            size = outWidth * outHeight * 3 / 2;
                        }
                        // The decoded timestamp is kept, so output timing follows the source.
                        encoder.queueInputBuffer(encIn, 0, size, info.presentationTimeUs, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        decoder.releaseOutputBuffer(out, false);
                        decodeDone = end;
                    }
                }
                drainEncoder();
            }
            // The muxer is already running here, started when the encoder reported its format.
            copyAudio();
            muxer.stop();
            success = true;
        } finally {
            extractor.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (muxer != null) {
                // A failure in release is swallowed so it cannot replace an exception already
                // thrown in the try block.
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }
            }
            // A partly written file is deleted when any step failed.
            if (!success) new File(outputPath).delete();
        }
    }

    // Writes the encoded frames; the muxer starts once the encoder has told its output format.
    private void drainEncoder() {
        // With a zero timeout the loop returns as soon as the encoder has nothing ready.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!encodeDone) {
            int out = encoder.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // All tracks must be added before start, so the audio track is added here with the
                // extractor's format, although its samples are written later.
                muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioTrack >= 0) muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                muxer.start();
            } else if (out < 0) {
                // Any other negative value, such as no output yet, ends this drain.
                return;
            } else {
                // Codec config data is not written as a sample; the muxer takes it from the output
                // format added above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0) muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(out), info);
                encoder.releaseOutputBuffer(out, false);
                // Once end-of-stream arrives, the while condition stops further draining.
                encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    private void copyAudio() {
        // Skipped when there is no audio or the muxer never got an audio track.
        if (muxerAudioTrack < 0) return;
        extractor.selectTrack(audioTrack);
        // The video track is unselected as well, so the extractor returns only audio samples.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (i != audioTrack) extractor.unselectTrack(i);
        }
        // Starts again from the beginning, because the video pass has read the extractor to its
        // end.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Each audio sample must fit in 256 KiB, and readSampleData fills the buffer from offset 0
        // every time.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // readSampleData returns -1 after the last sample, which ends the copy.
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // Extractor sync samples are marked as key frames for the muxer.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(muxerAudioTrack, buffer, info);
            extractor.advance();
        }
    }

    // Nearest-neighbour scaling of each YUV 4:2:0 plane of frame into target.
    private static void scaleInto(Image frame, Image target) {
        Rect crop = frame.getCropRect();
        for (int p = 0; p < 3; p++) {
            // Plane 0 is luma at full size, and planes 1 and 2 are chroma at half width and
            // height, so div halves every size and offset.
            int div = p == 0 ? 1 : 2;
            Image.Plane from = frame.getPlanes()[p], to = target.getPlanes()[p];
            ByteBuffer src = from.getBuffer(), dst = to.getBuffer();
            // Source sizes come from the crop rectangle, so any padding rows or columns in the
            // decoded image are skipped.
            int srcW = crop.width() / div, srcH = crop.height() / div, srcLeft = crop.left / div, srcTop = crop.top / div;
            int dstW = target.getWidth() / div, dstH = target.getHeight() / div;
            for (int y = 0; y < dstH; y++) {
                // Multiplying before dividing picks the nearest lower source row: scaling 1080
                // rows to 360, output row 10 reads source row 30.
                int srcRow = (srcTop + y * srcH / dstH) * from.getRowStride();
                int dstRow = y * to.getRowStride();
                for (int x = 0; x < dstW; x++) {
                    // Row and pixel strides let the same code handle planar and interleaved chroma
                    // layouts; absolute get and put leave the buffer positions alone.
                    dst.put(dstRow + x * to.getPixelStride(), src.get(srcRow + (srcLeft + x * srcW / dstW) * from.getPixelStride()));
                }
            }
        }
    }
}
