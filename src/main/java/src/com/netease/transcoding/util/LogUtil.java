package com.netease.transcoding.util;

import android.content.Context;

public class LogUtil {

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    private static final LogUtil INSTANCE = new LogUtil();

    public static LogUtil instance() {
        return INSTANCE;
    }

    public void initLogFile(Context context, LogLevel level) {
        // TODO
    }

    public void i(String tag, String msg) {
        // TODO
    }

    public void w(String tag, String msg) {
        // TODO
    }

    public void e(String tag, String msg) {
        // TODO
    }
}
