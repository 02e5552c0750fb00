/*
 * Holds watermark text lines and a pixel size; MyUtils.initStringWaterConfig fills it and
 * MyUtils.createBitmap reads it.
 */
package com.callerix.kuaijia;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字水印：每行文字，以及水印图的宽高。
 */
public class StringWaterConfig {
    private final List<String> content = new ArrayList<>();
    private int width;
    private int height;

    public List<String> getContent() {
        // Returns the live list, so changes made by callers alter this config.
        return content;
    }

    public void addContent(List<String> lines) {
        // Appends, so a second call adds to the existing lines.
        content.addAll(lines);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
