/*
 * Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers.
 * It places no call: it keeps what the app asked for, where a test can read it, and a test plays
 * the other side by calling the observers that the app registered.
 */
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatTextureViewRenderer;

public class AVChatManager {
    /** The answer to a call placed to an empty account. */
    public static final int CODE_BAD_ACCOUNT = 400;

    private static final AVChatManager INSTANCE = new AVChatManager();
    private static long nextChatId = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean rtcEnabled;
    public boolean videoEnabled;
    public boolean previewStarted;
    public AVChatParameters parameters;
    public int channelProfile;
    public int videoQualityStrategy;
    public AVChatCameraCapturer capturer;
    public AVChatTextureViewRenderer localRender;
    public AVChatTextureViewRenderer remoteRender;
    public String remoteAccount;
    public String callAccount;
    public AVChatType callType;
    public AVChatNotifyOption notifyOption;
    public AVChatData callData;
    /** The app's answer for the call placed: a test may play the server failing with onException. */
    public AVChatCallback<AVChatData> callCallback;
    public Observer<AVChatCalleeAckEvent> ackObserver;
    public Observer<AVChatCommonEvent> hangUpObserver;
    public AVChatStateObserver stateObserver;
    public Long hungUpChatId;
    public int hangUpCount;

    public static AVChatManager getInstance() {
        return INSTANCE;
    }

    /** Starts a new session: what an earlier call left is forgotten, but not the observers registered. */
    public void enableRtc() {
        parameters = null;
        capturer = null;
        localRender = remoteRender = null;
        remoteAccount = callAccount = null;
        callType = null;
        notifyOption = null;
        callData = null;
        callCallback = null;
        hungUpChatId = null;
        hangUpCount = 0;
        channelProfile = videoQualityStrategy = 0;
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void startVideoPreview() {
        previewStarted = true;
    }

    public void stopVideoPreview() {
        previewStarted = false;
    }

    public void setParameters(AVChatParameters parameters) {
        this.parameters = parameters;
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setVideoQualityStrategy(int strategy) {
        videoQualityStrategy = strategy;
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
        this.capturer = capturer;
    }

    public void setupLocalVideoRender(AVChatTextureViewRenderer render, boolean mirror, int scalingType) {
        localRender = render;
    }

    public void setupRemoteVideoRender(String account, AVChatTextureViewRenderer render, boolean mirror, int scalingType) {
        remoteAccount = account;
        remoteRender = render;
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        if (register || ackObserver == observer) ackObserver = register ? observer : null;
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        if (register || hangUpObserver == observer) hangUpObserver = register ? observer : null;
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        if (register || stateObserver == observer) stateObserver = register ? observer : null;
    }

    /** Answers on the main looper after it returns, as the SDK does. */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback) {
        callAccount = account;
        callType = type;
        notifyOption = option;
        callCallback = callback;
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(account)) {
                callback.onFailed(CODE_BAD_ACCOUNT);
            } else {
                callData = new AVChatData(nextChatId++);
                callback.onSuccess(callData);
            }
        });
    }

    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        hungUpChatId = chatId;
        hangUpCount++;
        mainHandler.post(() -> callback.onSuccess(null));
    }
}
