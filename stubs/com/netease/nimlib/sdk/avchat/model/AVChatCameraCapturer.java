/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCameraCapturer {
    /** true while the front camera is in use; switchCamera turns to the other one. */
    public boolean front = true;

    public void switchCamera() {
        front = !front;
    }
}
