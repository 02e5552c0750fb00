/*
 * Five watermark placements with int values 0-4; MyUtils.createBitmap compares against these
 * constants to align the text.
 */
package com.callerix.kuaijia.videoprocess;

/**
 * 水印位置，值与 waterMarkPos 的编码 00-04 对应。
 */
public enum WaterMarkPos {
    LEFT_TOP(0), CENTER(1), LEFT_BOTTOM(2), RIGHT_TOP(3), RIGHT_BOTTOM(4);

    private final int value;

    WaterMarkPos(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
