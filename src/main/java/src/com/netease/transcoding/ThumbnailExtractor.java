package com.netease.transcoding;

public class ThumbnailExtractor {

    public boolean extract(String file, long start, long interval, long duration, int outWidth, int outHeight,
                           boolean sdk_record, TranscodingAPI.SnapshotPara.CallBack callBack) {
        return false; // TODO
    }
}
