package com.netease.transcoding.util;

import java.io.File;

public class FileUtil {

    /**
     * 创建输出文件的父目录.
     *
     * @param dir  path 的相对目录，可为 null
     * @param path 输出文件路径
     * @return 文件能否写在该位置（路径中某级是文件时为 false）
     */
    public static boolean createFilePath(String dir, String path) {
        File file = new File(dir, path).getAbsoluteFile();
        File parent = file.getParentFile();
        return parent != null && (parent.mkdirs() || parent.isDirectory()) && parent.canWrite()
                && !file.isDirectory();
    }
}
