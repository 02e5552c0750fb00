package com.netease.transcoding.codec.reverse;

import com.netease.transcoding.TranscodingAPI;

public class VideoReverser {

    public boolean init(String inPath, String outPath, TranscodingAPI.VideoReversePara.CallBack callBack) {
        return false; // TODO
    }

    public void reverse() {
        // TODO
    }

    public void release() {
        // TODO
    }
}
