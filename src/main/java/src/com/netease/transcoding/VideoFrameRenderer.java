package com.netease.transcoding;

public class VideoFrameRenderer {

    public void unInit() {
        // TODO
    }
}
