package com.netease.transcoding;

public class MediaMetadata {

    public static class MetaData {
        public boolean hasAudio;
        public boolean hasVideo;
        public int duration;
        public int originDuration;
        public int fps;
        public int width;
        public int height;
        public int rotation;
    }

    public MetaData parse(String path) {
        return null; // TODO
    }
}
