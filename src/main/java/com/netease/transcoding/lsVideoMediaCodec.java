/*
 * Wraps a VideoFrameRenderer so the transcoder can run each output frame through filters and
 * watermarks in place. init creates the renderer, and the three setters write straight into it, so
 * they must follow init. onFrame alone tolerates a missing renderer and then leaves the frame
 * unchanged.
 */
package com.netease.transcoding;

import android.content.Context;

import java.io.Closeable;

/**
 * 帧处理：转码器把每一帧（输出尺寸的 I420）交给它，由 renderer 画上滤镜和水印后再编码.
 * 未 init（无 context）时没有 renderer，帧原样通过.
 */
public class lsVideoMediaCodec {

    public VideoFrameRenderer renderer;
    public Closeable sourceReader;
    public Closeable targetWriter;

    public void init(Context context, int width, int height, boolean useFilter) {
        renderer = new VideoFrameRenderer(width, height, useFilter);
    }

    public void setFilterParams(float brightness, float contrast, float saturation, float hue, float sharpness) {
        renderer.setFilterParams(brightness, contrast, saturation, hue, sharpness);
    }

    public void setWaterMarks(TranscodingAPI.TranWaterMark[] waterMarks) {
        renderer.waterMarks = waterMarks;
    }

    public void setDynamicWater(TranscodingAPI.TranDynamicWater dynamicWater) {
        renderer.dynamicWater = dynamicWater;
    }

    /**
     * 处理一帧，原地修改.
     *
     * @param i420   输出尺寸的 I420 帧
     * @param timeMs 帧在输出中的时间，毫秒
     */
    public void onFrame(byte[] i420, long timeMs) {
        if (renderer != null) {
            renderer.draw(i420, timeMs);
        }
    }
}
