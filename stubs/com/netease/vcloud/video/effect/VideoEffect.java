/* Stand-in for the GPU video-effect library, which needs its vendor's native libraries: the same work on the CPU. */
package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * YUV and RGBA use full-range BT.601, as camera frames do; the watermark last added is blended,
 * upright, into every frame that TOYUV420 has turned, at the corner (or centre) it was added for.
 */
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

    private Bitmap mark;
    private Rect markRect;

    public void init(Context context, boolean a, boolean b) {
    }

    public void addWaterMark(Bitmap bitmap, Rect rect, int x, int y) {
        mark = bitmap;
        markRect = rect;
    }

    /** NV21 or YUV420 (I420) to RGBA. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        int size = width * height;
        byte[] rgba = new byte[size * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u, v;
                if (format == DataFormat.NV21) {
                    int c = size + y / 2 * width + (x & ~1);
                    v = data[c] & 0xff;
                    u = data[c + 1] & 0xff;
                } else {
                    int c = size + y / 2 * (width / 2) + x / 2;
                    u = data[c] & 0xff;
                    v = data[c + size / 4] & 0xff;
                }
                int l = data[y * width + x] & 0xff, i = (y * width + x) * 4;
                u -= 128;
                v -= 128;
                rgba[i] = clamp(l + ((359 * v + 128) >> 8));
                rgba[i + 1] = clamp(l + ((-88 * u - 183 * v + 128) >> 8));
                rgba[i + 2] = clamp(l + ((454 * u + 128) >> 8));
                rgba[i + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    private void blend(int[] frame, int width, int height) {
        int w = mark.getWidth(), h = mark.getHeight(), ox = 0, oy = 0;
        int[] pixels = new int[w * h];
        mark.getPixels(pixels, 0, w, 0, 0, w, h);
        if (markRect == Rect.center) {
            ox = (width - w) / 2;
            oy = (height - h) / 2;
        }
        if (markRect == Rect.rightTop || markRect == Rect.rightBottom) ox = width - w;
        if (markRect == Rect.leftBottom || markRect == Rect.rightBottom) oy = height - h;
        for (int y = Math.max(0, -oy); y < Math.min(h, height - oy); y++) {
            for (int x = Math.max(0, -ox); x < Math.min(w, width - ox); x++) {
                int c = pixels[y * w + x], a = c >>> 24, i = (oy + y) * width + ox + x, blended = 0;
                for (int k = 16; k >= 0; k -= 8) {
                    int s = c >> k & 0xff;
                    blended |= (s * a + (frame[i] >> k & 0xff) * (255 - a) + 127) / 255 << k;
                }
                frame[i] = blended;
            }
        }
    }

    /**
     * RGBA to I420, turned clockwise by rotation (90 and 270 swap width and height), then marked;
     * with mirror a horizontally flipped copy of the marked frame follows.
     */
    public YUVData[] TOYUV420(byte[] rgba, DataFormat format, int width, int height, int rotation, int angle,
                              int outWidth, int outHeight, boolean mirror, boolean b) {
        boolean swap = rotation == 90 || rotation == 270;
        int w = swap ? height : width, h = swap ? width : height;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x, sy = y;
                if (rotation == 90) {
                    sx = y;
                    sy = height - 1 - x;
                } else if (rotation == 180) {
                    sx = width - 1 - x;
                    sy = height - 1 - y;
                } else if (rotation == 270) {
                    sx = width - 1 - y;
                    sy = x;
                }
                int i = (sy * width + sx) * 4;
                pixels[y * w + x] = (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8 | rgba[i + 2] & 0xff;
            }
        }
        if (mark != null) blend(pixels, w, h);
        YUVData yuv = toI420(pixels, w, h);
        if (!mirror) return new YUVData[]{yuv};
        int[] flipped = new int[w * h];
        for (int i = 0; i < w * h; i++) flipped[i / w * w + w - 1 - i % w] = pixels[i];
        return new YUVData[]{yuv, toI420(flipped, w, h)};
    }

    private static YUVData toI420(int[] pixels, int w, int h) {
        YUVData yuv = new YUVData();
        yuv.width = w;
        yuv.height = h;
        byte[] d = yuv.data = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int c = pixels[i];
            d[i] = (byte) ((77 * (c >> 16 & 0xff) + 150 * (c >> 8 & 0xff) + 29 * (c & 0xff) + 128) >> 8);
        }
        // 色度取 2x2 四点之和，系数再除以 4
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                int r = 0, g = 0, bl = 0;
                for (int k = 0; k < 4; k++) {
                    int c = pixels[(2 * y + k / 2) * w + 2 * x + k % 2];
                    r += c >> 16 & 0xff;
                    g += c >> 8 & 0xff;
                    bl += c & 0xff;
                }
                int j = w * h + y * (w / 2) + x;
                d[j] = clamp(((-43 * r - 85 * g + 128 * bl + 512) >> 10) + 128);
                d[j + w * h / 4] = clamp(((128 * r - 107 * g - 21 * bl + 512) >> 10) + 128);
            }
        }
        return yuv;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
