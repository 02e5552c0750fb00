/*
 * Process-wide logger. Each call goes to logcat and, after initLogFile, is also appended as a
 * timestamped line to transcoding.log in the app's files directory. Messages below the configured
 * level are dropped. The level starts at DEBUG, so everything passes until initLogFile changes it.
 */
package com.netease.transcoding.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK日志：写 logcat，initLogFile 之后同时追加到应用 files 目录下的日志文件.
 */
public class LogUtil {

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    private static final LogUtil INSTANCE = new LogUtil();

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized log method.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private File logFile;
    private LogLevel level = LogLevel.DEBUG;

    public static LogUtil instance() {
        return INSTANCE;
    }

    /**
     * 日志文件放在 context.getFilesDir()，低于 level 的日志丢弃.
     */
    public synchronized void initLogFile(Context context, LogLevel level) {
        logFile = new File(context.getFilesDir(), "transcoding.log");
        this.level = level;
    }

    public void i(String tag, String msg) {
        log(LogLevel.INFO, tag, msg);
    }

    public void w(String tag, String msg) {
        log(LogLevel.WARN, tag, msg);
    }

    public void e(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg);
    }

    private synchronized void log(LogLevel l, String tag, String msg) {
        // Enum order gives the ranking; for example, with level WARN an INFO message is dropped.
        if (l.compareTo(level) < 0) {
            return;
        }
        //Log.DEBUG..Log.ERROR 与 LogLevel 顺序一致
        Log.println(Log.DEBUG + l.ordinal(), tag, msg);
        if (logFile == null) {
            return;
        }
        // The file is opened in append mode for each message and closed straight after; a line
        // reads like "<time> W/Tag: message". A failed write is reported to logcat only and is not
        // retried.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(dateFormat.format(new Date()) + " " + l.name().charAt(0) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("LogUtil", "write log file failed", e);
        }
    }
}
