/*
 * Samples frames from a video with MediaMetadataRetriever, scales each one and hands it to a
 * SnapshotPara.CallBack with its time in milliseconds. The retriever is released both on the
 * failed-open path and on the normal path.
 */
package com.netease.transcoding;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * 按时间间隔截取视频帧，时间单位毫秒.
 */
public class ThumbnailExtractor {

    /**
     * 从 start 起每隔 interval 截一帧，直到 start + duration（含），缩放为 outWidth x outHeight 后回调；
     * interval 为 0 时只截 start 一帧.
     *
     * @return 至少回调了一帧时为 true
     */
    public boolean extract(String file, long start, long interval, long duration, int outWidth, int outHeight,
                           boolean sdk_record, TranscodingAPI.SnapshotPara.CallBack callBack) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
        } catch (RuntimeException e) {
            // 不是可解析的视频文件
            release(retriever);
            return false;
        }
        boolean got = false;
        // The end is inclusive: start 1000, interval 500, duration 1000 asks for 1000, 1500 and
        // 2000. With an interval of 0 or less, the break below stops after the first time.
        for (long time = start; time <= start + duration; time += interval) {
            // Milliseconds × 1000 gives the microseconds the retriever takes. A null frame is
            // skipped and not counted.
            Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame != null) {
                Bitmap bitmap = Bitmap.createScaledBitmap(frame, outWidth, outHeight, true);
                // createScaledBitmap can return the source itself when the sizes already match;
                // recycling it then would hand a recycled bitmap to the callback.
                if (bitmap != frame) {
                    frame.recycle();
                }
                callBack.onSnapshot(bitmap, time);
                got = true;
            }
            if (interval <= 0) {
                break;
            }
        }
        release(retriever);
        return got;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
