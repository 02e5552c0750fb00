/*
 * Opens a media file with MediaExtractor and walks every track to fill a MetaData. It records
 * whether audio and video are present, the video's size, frame rate and rotation, and the longest
 * track duration in milliseconds, which is also copied into originDuration. The extractor is
 * released in finally on every path. A read failure and a file with no audio or video track both
 * yield null.
 */
package com.netease.transcoding;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * 读取媒体文件信息（经 MediaExtractor）.
 */
public class MediaMetadata {

    public static class MetaData {
        public boolean hasAudio;
        public boolean hasVideo;
        public int duration;
        public int originDuration;
        public int fps;
        public int width;
        public int height;
        public int rotation;

        @Override
        public String toString() {
            return "MetaData{hasAudio=" + hasAudio + ", hasVideo=" + hasVideo + ", duration=" + duration
                    + ", originDuration=" + originDuration + ", fps=" + fps + ", width=" + width
                    + ", height=" + height + ", rotation=" + rotation + "}";
        }
    }

    /**
     * 时长取最长的轨道，毫秒.
     *
     * @return 文件信息，文件不可读（无音视频轨道）时为 null
     */
    public MetaData parse(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MetaData data = new MetaData();
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    data.hasVideo = true;
                    // With several video tracks the last one's size wins. fps and rotation keep 0,
                    // or an earlier track's value, when a track lacks the key.
                    data.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    data.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        data.fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        data.rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    }
                } else if (mime.startsWith("audio/")) {
                    data.hasAudio = true;
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds: 12,345,678 µs becomes 12,345 ms, and it is
                    // kept only if longer than what earlier tracks gave.
                    data.duration = Math.max(data.duration, (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000));
                }
            }
            data.originDuration = data.duration;
            return data.hasVideo || data.hasAudio ? data : null;
        } catch (IOException e) {
            return null;
        } finally {
            extractor.release();
        }
    }
}
