/*
 * Applies in-place pixel edits to an I420 buffer. When filtering is on, it adjusts brightness and
 * contrast on Y, rotates U/V by hue scaled by saturation, then optionally sharpens Y. After that
 * it draws each static watermark whose time window covers the frame and one bitmap of the cycling
 * dynamic watermark. Filter values arrive through setFilterParams, while the watermark fields are
 * assigned directly by the owning wrapper.
 */
package com.netease.transcoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 在 I420 帧上用 Java 绘制：滤镜（亮度 -1~1 加到 Y，对比度绕中灰，饱和度和色相（度）作用于 U/V，
 * 锐度为 Y 上的 3x3 反锐化），然后是时间窗口内的水印和动态水印（逐帧轮换），都贴在左上角.
 */
public class VideoFrameRenderer {

    /** 红色在 copyPixelsToBuffer 像素中的位置：设备上为 R,G,B,A（0），有的主机上为 B,G,R,A（2）. */
    private static final int RED = redOffset();

    private final int width;
    private final int height;
    private final boolean useFilter;
    private float brightness;
    /**
     * The defaults (brightness 0, contrast 1, saturation 1, hue 0, sharpness 0) leave every byte
     * exactly as it was, even with useFilter on.
     */
    private float contrast = 1;
    private float saturation = 1;
    private float hue;
    private float sharpness;
    TranscodingAPI.TranWaterMark[] waterMarks;
    TranscodingAPI.TranDynamicWater dynamicWater;
    /**
     * Counts frames drawn inside the dynamic watermark window, and its remainder picks the bitmap.
     * It is only ever incremented, so the cycle continues across windows.
     */
    private int dynamicIndex;

    VideoFrameRenderer(int width, int height, boolean useFilter) {
        this.width = width;
        this.height = height;
        this.useFilter = useFilter;
    }

    void setFilterParams(float brightness, float contrast, float saturation, float hue, float sharpness) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        this.sharpness = sharpness;
    }

    public void unInit() {
        waterMarks = null;
        dynamicWater = null;
    }

    void draw(byte[] f, long timeMs) {
        // The U plane starts at n and the V plane at n + c; for example 640x360 gives n = 230400
        // and c = 57600.
        int n = width * height;
        int c = chroma();
        if (useFilter) {
            for (int i = 0; i < n; i++) {
                // Example: y=100, brightness 0.1, contrast 1.5 gives (100+25.5-128)*1.5+128 =
                // 124.25, stored as 124. clip rounds and clamps to 0..255.
                f[i] = clip(((f[i] & 255) + brightness * 255 - 128) * contrast + 128);
            }
            // Rotation and saturation are applied in one step. Saturation 0 collapses every chroma
            // byte to 128, which is grey.
            double cos = Math.cos(Math.toRadians(hue)) * saturation;
            double sin = Math.sin(Math.toRadians(hue)) * saturation;
            for (int i = n; i < n + c; i++) {
                int u = (f[i] & 255) - 128;
                int v = (f[i + c] & 255) - 128;
                f[i] = clip((float) (u * cos - v * sin + 128));
                f[i + c] = clip((float) (u * sin + v * cos + 128));
            }
            if (sharpness != 0) {
                // Neighbours are read from this unsharpened copy, so pixels already updated do not
                // feed into later ones. The one-pixel border is never touched.
                byte[] y = Arrays.copyOf(f, n);
                for (int r = 1; r < height - 1; r++) {
                    for (int i = r * width + 1; i < (r + 1) * width - 1; i++) {
                        int sum = 0;
                        for (int d = -width; d <= width; d += width) {
                            sum += (y[i + d - 1] & 255) + (y[i + d] & 255) + (y[i + d + 1] & 255);
                        }
                        // Adds sharpness times the difference from the 3x3 mean. In a flat area
                        // sum/9 equals the centre, so nothing changes; a negative sharpness pulls
                        // pixels toward the mean.
                        f[i] = clip((y[i] & 255) + sharpness * ((y[i] & 255) - sum / 9f));
                    }
                }
            }
        }
        if (waterMarks != null) {
            for (TranscodingAPI.TranWaterMark mark : waterMarks) {
                // The window includes its start and excludes its end: start 1000 and duration 2000
                // draw for 1000 <= timeMs < 3000. Marks with a null buffer are skipped.
                if (mark.bitmapBuffer != null && timeMs >= mark.getStart() && timeMs < mark.getStart() + mark.getDuration()) {
                    blend(f, mark.bitmapBuffer, mark.getBitmap());
                }
            }
        }
        // Read once, so the null checks, the index and the blend all use the same object.
        TranscodingAPI.TranDynamicWater dw = dynamicWater;
        if (dw != null && dw.bufferArray != null && timeMs >= dw.getStart() && timeMs < dw.getStart() + dw.getDuration()) {
            // Because of the post-increment, the first in-window frame shows bitmap 0, the next
            // bitmap 1, and so on modulo the list size.
            int k = dynamicIndex++ % dw.bufferArray.size();
            blend(f, dw.bufferArray.get(k), dw.getBitmapArray()[k]);
        }
    }

    private static int redOffset() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        bitmap.copyPixelsToBuffer(buffer);
        bitmap.recycle();
        // copyPixelsToBuffer writes red 0xFF as byte -1. When that is not the first byte, red is
        // taken to sit at offset 2, with blue at 0.
        return buffer.get(0) == -1 ? 0 : 2;
    }

    private int chroma() {
        // Odd sizes round up, so a 5x3 frame has 3*2 = 6 bytes per chroma plane.
        return (width + 1) / 2 * ((height + 1) / 2);
    }

    /**
     * 按 alpha 把 copyPixelsToBuffer 的（预乘）像素混合到帧的左上角，BT.601.
     */
    private void blend(byte[] f, byte[] px, Bitmap bitmap) {
        int bw = bitmap.getWidth();
        int cw = (width + 1) / 2;
        // Limits rendering to the frame, so a bitmap larger than the frame is cropped, while px is
        // still indexed with the bitmap width as stride.
        for (int r = 0; r < Math.min(bitmap.getHeight(), height); r++) {
            for (int x = 0; x < Math.min(bw, width); x++) {
                int p = (r * bw + x) * 4;
                int R = px[p + RED] & 255, G = px[p + 1] & 255, B = px[p + 2 - RED] & 255, a = px[p + 3] & 255;
                int i = r * width + x;
                // Source pixels are premultiplied, so mix scales the offset by alpha too. Opaque
                // white gives (220*255+128)>>8 = 219 plus 16 = 235, and alpha 0 keeps dst
                // unchanged.
                f[i] = mix(f[i], (66 * R + 129 * G + 25 * B + 128) >> 8, 16, a);
                // Chroma is written once per 2x2 block, taken from the block's top-left pixel.
                if (((r | x) & 1) == 0) {
                    int j = width * height + r / 2 * cw + x / 2;
                    f[j] = mix(f[j], (-38 * R - 74 * G + 112 * B + 128) >> 8, 128, a);
                    j += chroma();
                    f[j] = mix(f[j], (112 * R - 94 * G - 18 * B + 128) >> 8, 128, a);
                }
            }
        }
    }

    private static byte mix(byte dst, int src, int offset, int alpha) {
        return clip(src + (offset * alpha + (dst & 255) * (255 - alpha)) / 255f);
    }

    private static byte clip(float v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }
}
