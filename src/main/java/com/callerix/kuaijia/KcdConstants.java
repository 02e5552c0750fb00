/*
 * Holds app-wide constants: a debug flag and the base watermark font size.
 */
package com.callerix.kuaijia;

public class KcdConstants {

    public static final boolean DEBUG = false;

    public static class WaterMark {
        /** 水印字号，按 1080 像素宽的屏幕计 */
        public static final int FONT_SIZE = 40;
    }
}
