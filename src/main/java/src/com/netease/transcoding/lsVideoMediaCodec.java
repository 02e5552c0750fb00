package com.netease.transcoding;

import android.content.Context;

import java.io.Closeable;

public class lsVideoMediaCodec {

    public VideoFrameRenderer renderer;
    public Closeable sourceReader;
    public Closeable targetWriter;

    public void init(Context context, int width, int height, boolean useFilter) {
        // TODO
    }

    public void setFilterParams(float brightness, float contrast, float saturation, float hue, float sharpness) {
        // TODO
    }

    public void setWaterMarks(TranscodingAPI.TranWaterMark[] waterMarks) {
        // TODO
    }

    public void setDynamicWater(TranscodingAPI.TranDynamicWater dynamicWater) {
        // TODO
    }
}
