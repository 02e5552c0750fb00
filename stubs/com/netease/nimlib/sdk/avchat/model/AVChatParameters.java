/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AVChatParameters {
    public static final String KEY_SERVER_AUDIO_RECORD = "server_audio_record";
    public static final String KEY_SERVER_VIDEO_RECORD = "server_video_record";
    public static final String KEY_SERVER_RECORD_MODE = "server_record_mode";
    public static final String KEY_SERVER_RECORD_SPEAKER = "server_record_speaker";
    public static final String KEY_VIDEO_QUALITY = "video_quality";
    public static final String KEY_VIDEO_DEFAULT_FRONT_CAMERA = "video_default_front_camera";
    public static final String KEY_VIDEO_FRAME_FILTER = "video_frame_filter";

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public void setBoolean(String key, boolean value) {
        parameters.put(key, value);
    }

    public void setInteger(String key, int value) {
        parameters.put(key, value);
    }

    public Map<String, Object> getRawParameters() {
        return parameters;
    }
}
