/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
    private final long chatId;

    public AVChatData(long chatId) {
        this.chatId = chatId;
    }

    public long getChatId() {
        return chatId;
    }
}
