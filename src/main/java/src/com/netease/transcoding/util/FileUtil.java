package com.netease.transcoding.util;

public class FileUtil {

    public static boolean createFilePath(String dir, String path) {
        return true; // TODO
    }
}
