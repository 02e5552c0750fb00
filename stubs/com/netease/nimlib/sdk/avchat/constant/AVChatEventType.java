/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CALLEE_ACK_AGREE, CALLEE_ACK_REJECT, CALLEE_ACK_BUSY
}
