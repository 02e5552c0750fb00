/*
 * Reverses the frame order of a video. init opens the first video track, starts a decoder on it
 * and an encoder with the same MIME type and size, and creates an MP4 muxer. reverse decodes the
 * whole track into memory, then feeds the frames to the encoder last-first while reusing the
 * original timestamps in order. Calls must go init, then reverse (only if init returned true),
 * then release, because reverse leaves the codecs and extractor open.
 */
package com.netease.transcoding.codec.reverse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.transcoding.TranscodingAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频倒放：先解码出全部帧，再倒序编码写入输出文件，时间戳仍按原顺序递增.
 */
public class VideoReverser {

    /**
     * Each dequeue waits at most 10 ms, so both loops poll rather than block.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private TranscodingAPI.VideoReversePara.CallBack callBack;

    /**
     * 打开源文件的视频轨道及其解码器，并为输出准备编码器和 MediaMuxer.
     *
     * @return 源文件无法打开或没有视频轨道时为 false
     */
    public boolean init(String inPath, String outPath, TranscodingAPI.VideoReversePara.CallBack callBack) {
        this.callBack = callBack;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inPath);
            // Only the first track whose MIME starts with video/ is used; other tracks are not
            // written to the output.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }
                extractor.selectTrack(i);
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, null, null, 0);
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                MediaFormat outFormat = MediaFormat.createVideoFormat(mime, width, height);
                outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Bitrate scales with pixel count: 1280x720 gives 3,686,400 bits per second.
                outFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // One key frame per second of output.
                outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(mime);
                encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                decoder.start();
                encoder.start();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no video track exists or an IOException was thrown; release clears whatever
        // was partly created.
        release();
        return false;
    }

    /**
     * 解码全部帧后倒序编码，同步执行，并回调进度 0 - 100.
     */
    public void reverse() {
        List<byte[]> frames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    // A negative size means the extractor has no samples left, which triggers the
                    // end-of-stream input.
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out >= 0) {
                // Empty buffers, such as one carrying only the end-of-stream flag, are not stored
                // as frames.
                if (info.size > 0) {
                    byte[] frame = new byte[info.size];
                    decoder.getOutputBuffer(out).get(frame);
                    // Each decoded frame is copied out before its buffer is released, so the whole
                    // stream is held in memory. frames and times stay index-aligned in decoder
                    // output order.
                    frames.add(frame);
                    times.add(info.presentationTimeUs);
                }
                decoder.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }

        int count = frames.size();
        int next = 0;
        int track = -1;
        while (true) {
            // Allows count frame submissions plus one more for end of stream. With no frames, the
            // first submission is already the end-of-stream one, so the progress division never
            // runs.
            if (next <= count) {
                int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    if (next < count) {
                        // The frame is taken from the end but the timestamp from the start, so
                        // output timestamps keep rising. With times 0, 33 and 66 ms, the last
                        // decoded frame goes out at 0.
                        byte[] frame = frames.get(count - 1 - next);
                        encoder.getInputBuffer(in).put(frame);
                        encoder.queueInputBuffer(in, 0, frame.length, times.get(next), 0);
                        // Integer percentage: 3 frames report 33, 66, 100. The callBack given to
                        // init must be non-null.
                        callBack.onProgress((next + 1) * 100 / count);
                    } else {
                        encoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    next++;
                }
            }
            int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added from the encoder's actual output format, and the muxer is
                // started only at that point.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                // Codec-config buffers are skipped because that data already reaches the muxer
                // through the format added above.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(out), info);
                }
                encoder.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        // Finishes the MP4 file; the muxer object itself is freed only in release.
        muxer.stop();
    }

    /**
     * 释放解复用器、编解码器和 MediaMuxer，任一步失败后也可调用.
     */
    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
