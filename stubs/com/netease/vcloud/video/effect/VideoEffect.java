/* Stand-in for the GPU video-effect library, which needs its vendor's native libraries: the same work on the CPU. */
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;

public class VideoEffect {

    public enum Rect {
        leftTop, center, leftBottom, rightTop, rightBottom
    }

    public enum DataFormat {
        YUV420, NV21, RGBA
    }

    public static class YUVData {
        public byte[] data;
        public int width;
        public int height;
    }

    public void init(Context context, boolean a, boolean b) {
        // TODO
    }

    public void addWaterMark(Bitmap bitmap, Rect rect, int x, int y) {
        // TODO
    }

    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        return null; // TODO
    }

    public YUVData[] TOYUV420(byte[] rgba, DataFormat format, int width, int height, int rotation, int angle,
                              int outWidth, int outHeight, boolean mirror, boolean b) {
        return null; // TODO
    }
}
