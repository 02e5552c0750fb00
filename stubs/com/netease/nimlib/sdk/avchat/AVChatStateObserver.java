/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

public interface AVChatStateObserver {
    void onTakeSnapshotResult(String account, boolean success, String file);

    void onAudioRecordingCompletion(String filePath);

    void onAVRecordingCompletion(String account, String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFpsReported(String account, int fps);

    void onJoinedChannel(int code, String audioFile, String videoFile, int i2);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    void onSessionStats(AVChatSessionStats sessionStats);

    void onLiveEvent(int event);

    void onFirstVideoFrameRendered(String userAccount);

    void onUserJoined(String account);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onConnectionTypeChanged(int netType);

    void onAudioMixingEvent(int event);

    void onAudioDeviceChanged(int device);

    void onDisconnectServer(int code);

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onLeaveChannel();

    void onAudioMixingProgressUpdated(long current, long total);

    void onProtocolIncompatible(int status);

    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    boolean onAudioFrameFilter(AVChatAudioFrame audioFrame);
}
