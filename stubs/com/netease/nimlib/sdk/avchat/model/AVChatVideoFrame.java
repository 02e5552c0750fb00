/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
    public byte[] data;
    public byte[] dataMirror;
    public int dataLen;
    public int width;
    public int height;
    public int rotation;
    public int format;
    public boolean dualInput;
}
