/*
 * Places an outgoing video call through AVChatManager and reports how it ended to MainActivity, as
 * a javascript: URL stored in MainActivity.LOAD_URL. createCompleted reads the Intent extras,
 * starts the shared clock thread, places the call and starts a countdown. The ack, hang-up and
 * state observers are registered only after call2 succeeds. Each outgoing video frame passes
 * through onVideoFrameFilter, which stamps a time and/or address watermark taken from the shared
 * clock and a cached address. Every exit path ends in closeRtc, whose teardown runs once per
 * activity because destroyRTC guards it, and onDestroy stops the clock thread.
 */
package com.callerix.kuaijia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callerix.kuaijia.KcdConstants;
import com.callerix.kuaijia.MyService;
import com.callerix.kuaijia.MyUtils;
import com.callerix.kuaijia.OkhttpUtil;
import com.callerix.kuaijia.R;
import com.callerix.kuaijia.StringWaterConfig;
import com.callerix.kuaijia.videoprocess.WaterMarkPos;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatTextureViewRenderer;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 网易云-视频相关
 */
public class VideoCallActivity extends BaseBackActivity implements View.OnClickListener {

    //视频
    private AVChatParameters avChatParameters;
    /**
     * Built at the end of outGoingCalling, after call2 has been issued. It is registered in
     * call2's onSuccess and unregistered in closeRtc.
     */
    private AVChatStateObserver avchatStateObserver;
    /**
     * Cleared in createCompleted and set at the end of closeRtc. While it is true, closeRtc
     * returns at once, so the hang-up, the unregistering and the release request each happen once.
     */
    private boolean destroyRTC;

    /**
     * These are static and shared with the clock thread from getNetTime; onDestroy sets RUN_TIME
     * to false to end that loop, and getNetTime sets it true again for the next call. A clock
     * thread also stops after its tick once a newer one has started.
     */
    private static volatile boolean RUN_TIME = true;
    /**
     * Each getNetTime call increments this. Each clock thread keeps its own number and exits after
     * the tick on which the two no longer match.
     */
    private static volatile int clockCount = 0;
    /**
     * Epoch milliseconds shown in the time watermark. Because it is static, a positive value left
     * by an earlier call is kept and only advanced, so the network time is fetched only while this
     * is 0 or below.
     */
    private static volatile Long currentTime = 0l;
    //视频
    AVChatTextureViewRenderer renderLocal;
    AVChatTextureViewRenderer renderRemove;
    private LinearLayout llWait;
    private TextView tvWaittime;
    private TextView tvSwitchCamera;
    private TextView tvCancelCall;
    private String waterMarkType;
    private String waterMarkPos;
    private String recPos;
    /**
     * String code read from the extras with default "6". outGoingCalling maps it to the SDK video
     * quality value.
     */
    private String AVChatVideoQuality;
    private String strategy;

    AVChatData avChatData;
    AVChatCameraCapturer mVideoCapturer;
    Observer<AVChatCalleeAckEvent> callAckObserver;
    Observer<AVChatCommonEvent> callHangupObserver;

    CountDownTimer timer;
    private String accid;
    private String token;
    private String callerAccid;
    private String freeMark;
    private String requestId;
    /**
     * Seconds left to wait for an answer, default 120. Each onTick overwrites it with the
     * remaining whole seconds.
     */
    private Integer waittime;

    /**
     * These two values are passed as the last argument of getBackUrl. BUSINESS_CODE (0) marks
     * outcomes decided by the callee or by this screen. SDK_CODE (1) marks call2 failures, where
     * the status is the SDK error code or -100.
     */
    final Integer BUSINESS_CODE = 0;
    final Integer SDK_CODE = 1;
    /**
     * Status reported when the user hangs up. It starts at 4 and becomes 2 once the callee agrees,
     * which also switches the reported content from 挂断 to 成功.
     */
    private Integer callStatusCode = 4;

    private final String TAG = VideoCallActivity.class.getSimpleName();

    @Override
    public void initView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_video_call);
    }

    @Override
    public void createCompleted(Bundle savedInstanceState) {
        // Started before the call so the clock is already running when the first frame needs a
        // time watermark.
        getNetTime();

        // A busy callee reports status 5 and a rejection reports status 6 with a toast; both then
        // hang up and finish. Agreement only records status 2 for a later manual hang-up, and
        // other ack events are ignored.
        callAckObserver = new Observer<AVChatCalleeAckEvent>() {
            @Override
            public void onEvent(AVChatCalleeAckEvent ackInfo) {
                if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
                    Log.e(TAG, "========================== 坐席正在忙");
                    MainActivity.LOAD_URL = getBackUrl(5, BUSINESS_CODE, "坐席正在忙");
                    closeRtc();
                } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
                    Log.e(TAG, "==========================对方拒绝接听");
                    Toast.makeText(VideoCallActivity.this, "坐席拒绝接听，请稍后重试！", Toast.LENGTH_LONG).show();
                    MainActivity.LOAD_URL = getBackUrl(6, BUSINESS_CODE, "坐席拒绝接听");
                    closeRtc();
                } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
                    Log.e(TAG, "==========================坐席同意接听");
                    callStatusCode = 2;
                }
            }
        };
        // Any hang-up from the callee is reported as status 1 with 成功, whether or not the call had
        // been answered.
        callHangupObserver = new Observer<AVChatCommonEvent>() {
            @Override
            public void onEvent(AVChatCommonEvent avChatCommonEvent) {
                MainActivity.LOAD_URL = getBackUrl(1, BUSINESS_CODE, "成功");
                closeRtc();
            }
        };
        // The launching Intent must carry a Bundle of extras, because getExtras returns null when
        // there are none. Note that freeMark is read from the key freeMak.
        Bundle bundle = getIntent().getExtras();
        accid = bundle.getString("accid");
        token = bundle.getString("token");
        callerAccid = bundle.getString("callAccid");
        freeMark = bundle.getString("freeMak");
        // A missing id becomes an empty string, and a missing wait defaults to 120 seconds.
        requestId = bundle.getString("jscallId", "");
        waittime = bundle.getInt("jscallWaittime", 120);

        waterMarkType = bundle.getString("waterMarkType", "2"); //0-时间水印；1-位置水印；2-时间和位置水印；999-无水印；
        waterMarkPos = bundle.getString("waterMarkPos", "00");  //00-左上角；01-中心；02-左下角；03-右上角；04-右下角；
        // recPos is a two-character code. outGoingCalling reads its first character for the server
        // record mode and its last character for whether the speaker is recorded.
        recPos = bundle.getString("recPos", "00");
        // With the defaults, quality "6" maps to SDK quality 5 and strategy "1" maps to strategy
        // 1.
        AVChatVideoQuality = bundle.getString("AVChatVideoQuality", "6");
        strategy = bundle.getString("strategy", "1");
        if (KcdConstants.DEBUG) Log.e("kcdlog", "waterMarkType:" + waterMarkType + ";waterMarkPos:" + waterMarkPos + ";recPos:" + recPos
                + ";AVChatVideoQuality:" + AVChatVideoQuality + ";strategy:" + strategy);

        tvWaittime = findViewById(R.id.tvWaittime);
        // Shows the full wait before the first tick arrives.
        tvWaittime.setText(waittime + "");
        llWait = findViewById(R.id.llWait);
        renderLocal = findViewById(R.id.renderLocal);
        renderRemove = findViewById(R.id.renderRemove);
        tvSwitchCamera = findViewById(R.id.tvSwitchCamera);
        tvSwitchCamera.setOnClickListener(this);
        tvCancelCall = findViewById(R.id.tvCancelCall);
        tvCancelCall.setOnClickListener(this);
        // Reset so that closeRtc acts for this call.
        destroyRTC = false;
        // Must come after the findViewById calls, because outGoingCalling binds renderLocal for
        // the local preview.
        outGoingCalling(callerAccid);
        // The countdown starts after the call is placed, so it covers the ringing time.
        waitTime();
    }

    private void waitTime() {
        // Ticks once per second for waittime seconds, e.g. a wait of 120 gives a 120000 ms timer.
        timer = new CountDownTimer(waittime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the value, so a tick at 119999 ms shows 119.
                waittime = (int) (millisUntilFinished / 1000);
                tvWaittime.setText((millisUntilFinished / 1000) + "");
            }

            @Override
            public void onFinish() {
                // No answer arrived in time: this opens VideoRecordActivity with the same
                // jscallId, then hangs up and finishes. LOAD_URL is not changed here.
                tvWaittime.setText("0");
                Intent intent = new Intent(VideoCallActivity.this, VideoRecordActivity.class);
                intent.putExtra("jscallId", requestId);
                startActivity(intent);
                closeRtc(true);
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSwitchCamera) {
            // Taps before the capturer exists are ignored.
            if (mVideoCapturer != null) {
                mVideoCapturer.switchCamera();
            }
        } else if (v.getId() == R.id.tvCancelCall) {
            Log.e(TAG, "手动挂断");
            // The negative button, labelled 确定, confirms the hang-up; 取消 only dismisses the
            // dialog.
            new AlertDialog.Builder(VideoCallActivity.this).setTitle("挂断提示").setMessage("正在进行视频通话，是否挂断？")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the callee agreed this gives getBackUrl(2, 0, "成功"); before
                            // that it gives getBackUrl(4, 0, "挂断").
                            MainActivity.LOAD_URL = getBackUrl(callStatusCode, BUSINESS_CODE, callStatusCode == 2 ? "成功" : "挂断");
                            closeRtc();
                        }
                    })
                    .setNeutralButton("取消", null).show();
        }
    }

    /**
     * Double quotes in content become single quotes so they cannot end the JS string literal. For
     * example, getBackUrl(5, 0, "坐席正在忙") gives javascript:sdksure(5,"call","2","坐席正在忙",0). A null
     * content is written as empty.
     */
    private String getBackUrl(Integer status, Integer type, String content) {
        return "javascript:sdksure(" + status + ",\"call\",\"2\",\"" + (content == null ? "" : content.replace("\"", "'")) + "\"," + type + ")";
    }

    /**
     * 呼叫对方
     */
    public void outGoingCalling(String account) {
        final AVChatNotifyOption notifyOption = new AVChatNotifyOption();
        // Location is read once here and sent to the callee in extendMessage as id, latitude,
        // longitude and address. A JSON error is only printed, and whatever fields were already
        // added are still sent.
        MyUtils.LocationInf locationInf = MyUtils.getLocation(VideoCallActivity.this);
        JSONObject json = new JSONObject();
        try {
            json.put("id", requestId);
            json.put("latitude", locationInf.getLatitude());
            json.put("longitude", locationInf.getLongitude());
            json.put("address", locationInf.getAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyOption.extendMessage = json.toString();
        notifyOption.forceKeepCalling = true;
        // RTC must be enabled before parameters, video, the capturer and call2 are set up;
        // closeRtc disables it again.
        AVChatManager.getInstance().enableRtc();
        avChatParameters = new AVChatParameters();
        // Server-side audio and video recording are both turned on for every call.
        avChatParameters.setBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD, true);
        avChatParameters.setBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD, true);
        //视频质量
        Integer videoquality = 0;
        // Codes "1" to "4" pass through unchanged, "5" becomes 6, "6" becomes 5, and anything
        // else, such as "0" or "7", becomes 7.
        if (AVChatVideoQuality.equals("1")) {
            videoquality = 1;
        } else if (AVChatVideoQuality.equals("2")) {
            videoquality = 2;
        } else if (AVChatVideoQuality.equals("3")) {
            videoquality = 3;
        } else if (AVChatVideoQuality.equals("4")) {
            videoquality = 4;
        } else if (AVChatVideoQuality.equals("5")) {
            videoquality = 6;
        } else if (AVChatVideoQuality.equals("6")) {
            videoquality = 5;
        } else {
            videoquality = 7;
        }
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_QUALITY, videoquality);
        // First character of recPos: "0" gives mode 1, "1" gives mode 0, "2" gives mode 2, and
        // anything else, including an empty string, gives mode 1. For example, "21" gives mode 2.
        if (recPos.startsWith("0")) {
            avChatParameters.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 1);
        } else if (recPos.startsWith("1")) {
            avChatParameters.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 0);
        } else if (recPos.startsWith("2")) {
            avChatParameters.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 2);
        } else {
            avChatParameters.setInteger(AVChatParameters.KEY_SERVER_RECORD_MODE, 1);
        }
        // A last character of "1" turns speaker recording off; any other last character leaves it
        // on. So "21" gives mode 2 with speaker recording off, and the default "00" gives mode 1
        // with it on.
        if (recPos.endsWith("0")) {
            avChatParameters.setBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER, true);
        } else if (recPos.endsWith("1")) {
            avChatParameters.setBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER, false);
        } else {
            avChatParameters.setBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER, true);
        }
        avChatParameters.setBoolean(AVChatParameters.KEY_VIDEO_DEFAULT_FRONT_CAMERA, true);
        // Only type "999" leaves the frame filter off; every other value, recognised or not, turns
        // it on.
        if (!waterMarkType.equals("999")) {
            avChatParameters.setBoolean(AVChatParameters.KEY_VIDEO_FRAME_FILTER, true);//水印
        }
        if (KcdConstants.DEBUG) Log.e("kcdlog", avChatParameters.getRawParameters().toString());
        // Parameters are applied before enableVideo and call2 so the call starts with them.
        AVChatManager.getInstance().setParameters(avChatParameters);
        AVChatManager.getInstance().setChannelProfile(1);
        // Strategies "1", "2" and "3" pass through unchanged; any other value falls back to 1.
        if (strategy.equals("1")) {
            AVChatManager.getInstance().setVideoQualityStrategy(1);
        } else if (strategy.equals("2")) {
            AVChatManager.getInstance().setVideoQualityStrategy(2);
        } else if (strategy.equals("3")) {
            AVChatManager.getInstance().setVideoQualityStrategy(3);
        } else {
            AVChatManager.getInstance().setVideoQualityStrategy(1);
        }
        AVChatManager.getInstance().enableVideo();
        // The capturer is created once and kept, so the camera-switch button can reuse it.
        if (mVideoCapturer == null) {
            mVideoCapturer = AVChatVideoCapturerFactory.createCameraCapturer();
            AVChatManager.getInstance().setupVideoCapturer(mVideoCapturer);
        }
        AVChatManager.getInstance().setupLocalVideoRender(renderLocal, false, 2);

        AVChatManager.getInstance().startVideoPreview();
        // call2 reports its result asynchronously, and its callbacks read fields that are assigned
        // further down in this method.
        AVChatManager.getInstance().call2(account, AVChatType.VIDEO, notifyOption, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData data) {
                // Stored so that closeRtc can hang up by chat id; until it is set, closeRtc skips
                // hangUp2.
                avChatData = data;
                Log.e(TAG, "=================================发起会话成功:");
                // These observers are registered only after success. On the failure paths nothing
                // was registered, and closeRtc's unregister calls still run.
                AVChatManager.getInstance().observeCalleeAckNotification(callAckObserver, true);//观察对方的响应（接听、拒绝、忙）
                AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, true);//监听被叫方的挂断
                AVChatManager.getInstance().observeAVChatState(avchatStateObserver, true);//注册监听音视频链接建立结果和过程的通知
            }

            @Override
            public void onFailed(int code) {
                Log.e(TAG, "=================================onFailed:" + code);
                Toast.makeText(VideoCallActivity.this, "失败[" + code + "]，请稍后重试", Toast.LENGTH_LONG).show();
                Log.e(TAG, "呼叫失败");
                // For an SDK error code c, the result is
                // javascript:sdksure(c,"call","2","呼叫失败",1).
                MainActivity.LOAD_URL = getBackUrl(code, SDK_CODE, "呼叫失败");
                closeRtc();
            }

            @Override
            public void onException(Throwable exception) {
                Log.e(TAG, "=================================onException", exception);
                Toast.makeText(VideoCallActivity.this, exception.getMessage() == null ? "呼叫异常" : exception.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "呼叫异常");
                // Exceptions are reported with status -100 and the exception message as content; one
                // without a message shows 呼叫异常 and reports empty content.
                MainActivity.LOAD_URL = getBackUrl(-100, SDK_CODE, exception.getMessage());
                closeRtc();
            }
        });
        // Of this observer's methods, only onUserJoined and the two frame filters do any work; the
        // rest are empty.
        avchatStateObserver = new AVChatStateObserver() {
            @Override
            public void onTakeSnapshotResult(String account, boolean success, String file) {

            }

            @Override
            public void onAudioRecordingCompletion(String filePath) {

            }

            @Override
            public void onAVRecordingCompletion(String account, String filePath) {

            }

            @Override
            public void onLowStorageSpaceWarning(long availableSize) {

            }

            @Override
            public void onFirstVideoFrameAvailable(String account) {

            }

            @Override
            public void onVideoFpsReported(String account, int fps) {

            }

            @Override
            public void onJoinedChannel(int code, String audioFile, String videoFile, int i2) {

            }

            @Override
            public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {
            }

            @Override
            public void onSessionStats(AVChatSessionStats sessionStats) {
            }

            @Override
            public void onLiveEvent(int event) {

            }

            @Override
            public void onFirstVideoFrameRendered(String userAccount) {
            }

            @Override
            public void onUserJoined(String account) {
                Log.e(TAG, "==========================onUserJoined");

                // The callee has joined: the wait panel is hidden and the countdown is cancelled
                // so onFinish cannot fire. MyService is then stopped and callerAccid's video is
                // bound to renderRemove.
                llWait.setVisibility(View.GONE);
                timer.cancel();

                Intent intent = new Intent(VideoCallActivity.this, MyService.class);
                stopService(intent);
                AVChatManager.getInstance().setupRemoteVideoRender(callerAccid, renderRemove, false, 2);//设置对方视频的渲染
            }

            @Override
            public void onCallEstablished() {
                Log.e(TAG, "==========================通话建立结果回调");
            }

            @Override
            public void onDeviceEvent(int code, String desc) {
            }

            @Override
            public void onConnectionTypeChanged(int netType) {

            }

            @Override
            public void onAudioMixingEvent(int event) {

            }

            @Override
            public void onAudioDeviceChanged(int device) {
            }

            @Override
            public void onDisconnectServer(int code) {
            }

            @Override
            public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {
            }

            @Override
            public void onLeaveChannel() {

            }

            @Override
            public void onAudioMixingProgressUpdated(long current, long total) {

            }

            @Override
            public void onProtocolIncompatible(int status) {

            }

            @Override
            public boolean onVideoFrameFilter(final AVChatVideoFrame frame, final boolean maybeDualInput) {
                if (frame != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The effect engine is created and initialised on the first filtered frame and
                    // then reused for later frames.
                    if (mVideoEffect == null) {
                        mVideoEffect = VideoEffectFactory.getVCloudEffect();
                        mVideoEffect.init(VideoCallActivity.this, true, false);
                    }

                    //合成水印和位置
                    StringWaterConfig waterConfig = new StringWaterConfig();
                    //把时间变量赋上去
                    if (waterMarkType.equals("0") || waterMarkType.equals("2")) {
                        // The time text is rebuilt on every frame from currentTime, so the
                        // watermark follows the clock thread. The size argument scales the frame
                        // height to the screen width, e.g. a 640x480 frame on a 1080 px wide
                        // screen gives 480 * 1080 / 640 = 810.
                        List<String> listWaterMarkTimes = new ArrayList<>();
                        listWaterMarkTimes.add(MyUtils.timeStr(currentTime));
                        StringWaterConfig waterConfig1 = MyUtils.initStringWaterConfig(VideoCallActivity.this, listWaterMarkTimes,
                                (frame.height * getResources().getDisplayMetrics().widthPixels / frame.width), KcdConstants.WaterMark.FONT_SIZE);
                        // The combined config grows to the largest width and height of its parts,
                        // and their contents are appended in order: time first, then address.
                        if (waterConfig.getWidth() < waterConfig1.getWidth()) waterConfig.setWidth(waterConfig1.getWidth());
                        if (waterConfig.getHeight() < waterConfig1.getHeight()) waterConfig.setHeight(waterConfig1.getHeight());
                        waterConfig.addContent(waterConfig1.getContent());
                    }
                    //把地址变量赋上去
                    if (waterMarkType.equals("1") || waterMarkType.equals("2")) {
                        // The address is resolved once and cached. If the lookup gives nothing, it
                        // is logged and tried again on the next frame, and the watermark meanwhile
                        // has no address line.
                        if (waterConfigAddress == null) {
                            String address = MyUtils.getLocation(VideoCallActivity.this).getAddress();//得到地址
                            if (address != null && address.length() > 0) {
                                List<String> listWaterMarkAddress = new ArrayList<>();
                                listWaterMarkAddress.add(address);
                                waterConfigAddress = MyUtils.initStringWaterConfig(VideoCallActivity.this, listWaterMarkAddress,
                                        (frame.height * getResources().getDisplayMetrics().widthPixels / frame.width), KcdConstants.WaterMark.FONT_SIZE);
                            } else {
                                Log.e("kcdlog", "未获取到地址");
                            }
                        }
                        if (waterConfigAddress != null) {
                            if (waterConfig.getWidth() < waterConfigAddress.getWidth()) waterConfig.setWidth(waterConfigAddress.getWidth());
                            if (waterConfig.getHeight() < waterConfigAddress.getHeight()) waterConfig.setHeight(waterConfigAddress.getHeight());
                            waterConfig.addContent(waterConfigAddress.getContent());
                        }
                    }

                    // waterMarkPos "01" to "04" select centre, left bottom, right top and right
                    // bottom; any other value keeps left top. The bitmap position and the effect's
                    // rectangle are always set as a matching pair.
                    WaterMarkPos waterPos = WaterMarkPos.LEFT_TOP;
                    VideoEffect.Rect videoPos = VideoEffect.Rect.leftTop;
                    if (waterMarkPos.equals("01")) {
                        waterPos = WaterMarkPos.CENTER;
                        videoPos = VideoEffect.Rect.center;
                    } else if (waterMarkPos.equals("02")) {
                        waterPos = WaterMarkPos.LEFT_BOTTOM;
                        videoPos = VideoEffect.Rect.leftBottom;
                    } else if (waterMarkPos.equals("03")) {
                        waterPos = WaterMarkPos.RIGHT_TOP;
                        videoPos = VideoEffect.Rect.rightTop;
                    } else if (waterMarkPos.equals("04")) {
                        waterPos = WaterMarkPos.RIGHT_BOTTOM;
                        videoPos = VideoEffect.Rect.rightBottom;
                    } else {
                        waterPos = WaterMarkPos.LEFT_TOP;
                        videoPos = VideoEffect.Rect.leftTop;
                    }
                    if (KcdConstants.DEBUG) Log.e("kcdlog", "waterConfig-w:" + waterConfig.getWidth() + ";waterConfig-h:" + waterConfig.getHeight());
                    if (KcdConstants.DEBUG) Log.e("kcdlog", "waterPos:" + waterPos.getValue() + ";videoPos:" + videoPos.name());

                    // The watermark bitmap is redrawn for every frame because the time text
                    // changes.
                    Bitmap bitmap = MyUtils.createBitmap(VideoCallActivity.this, waterConfig, waterPos);//水印图

                    // In debug builds, only the first bitmap is saved; isSave then stays false.
                    if (KcdConstants.DEBUG && isSave) {
                        MyUtils.saveBitmap(bitmap);
                        isSave = false;
                    }
                    mVideoEffect.addWaterMark(bitmap, videoPos, 0, 0);

                    // Frame format 1 is treated as YUV420, and every other format as NV21.
                    VideoEffect.DataFormat dataFormat = (frame.format == 1) ? VideoEffect.DataFormat.YUV420 : VideoEffect.DataFormat.NV21;
                    // The frame goes to RGBA with the watermark drawn in, then back to YUV420 with
                    // the frame's rotation applied. The output width and height can therefore
                    // differ from the input.
                    byte[] byteRGB = mVideoEffect.filterBufferToRGBA(dataFormat, frame.data, frame.width, frame.height);
                    VideoEffect.YUVData[] yuvDatas = mVideoEffect.TOYUV420(byteRGB, VideoEffect.DataFormat.RGBA, frame.width, frame.height, frame.rotation,
                            90, frame.width, frame.height, maybeDualInput, true);
                    // The result is copied back into the frame's own buffers. Rotation is set to 0
                    // and format to 1 because the output is already rotated and is YUV420. The
                    // mirror buffer is filled only when dual input is used.
                    System.arraycopy(yuvDatas[0].data, 0, frame.data, 0, yuvDatas[0].data.length);
                    frame.width = yuvDatas[0].width;
                    frame.height = yuvDatas[0].height;
                    frame.dataLen = yuvDatas[0].data.length;
                    frame.rotation = 0;
                    if (maybeDualInput) {
                        System.arraycopy(yuvDatas[1].data, 0, frame.dataMirror, 0, yuvDatas[1].data.length);
                    }
                    frame.dualInput = maybeDualInput;
                    frame.format = 1;
                    if (KcdConstants.DEBUG) Log.e("kcdlog", "水印完成");
                    return true;
                } else {
                    return true;
                }
            }

            @Override
            public boolean onAudioFrameFilter(AVChatAudioFrame avChatAudioFrame) {
                // Audio frames are not changed.
                return false;
            }
        };
    }

    /**
     * Debug-only flag that limits watermark bitmap saving to one image.
     */
    boolean isSave = true;
    VideoEffect mVideoEffect;
    /**
     * Cache for the address watermark, filled by the first frame whose address lookup succeeds.
     */
    private StringWaterConfig waterConfigAddress;

    @Override
    public void onBack(View view) {
        // Shows the same confirmation dialog as the hang-up button. It sets LOAD_URL and then
        // calls the base onBack instead of closeRtc, so teardown is left to onDestroy's
        // closeRtc(false) if it has not already run.
        new AlertDialog.Builder(VideoCallActivity.this).setTitle("挂断提示").setMessage("正在进行视频通话，是否挂断？")
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.LOAD_URL = getBackUrl(callStatusCode, BUSINESS_CODE, callStatusCode == 2 ? "成功" : "挂断");
                        VideoCallActivity.super.onBack(view);
                    }
                })
                .setNeutralButton("取消", null).show();
    }

    @Override
    protected void onDestroy() {
        // The clock thread is told to stop and the timer is cancelled, so onFinish cannot open
        // VideoRecordActivity after destruction. closeRtc is called with false because the
        // activity is already ending.
        RUN_TIME = false;
        super.onDestroy();
        if (timer != null) timer.cancel();
        if (!destroyRTC) closeRtc(false);
    }

    /**
     * Teardown order: stop video and preview, hang up if a chat exists, unregister the three
     * observers, disable RTC, post the release form, optionally finish, then set destroyRTC.
     */
    public void closeRtc(final Boolean isFinish) {
        if (destroyRTC) return;
        AVChatManager.getInstance().disableVideo();
        AVChatManager.getInstance().stopVideoPreview();
        if (avChatData != null) {
            // The hang-up result is only logged; teardown continues without waiting for it.
            AVChatManager.getInstance().hangUp2(avChatData.getChatId(), new AVChatCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.e(TAG, "挂断========================== onSuccess");
                }

                @Override
                public void onFailed(int code) {
                    Log.e(TAG, "挂断========================== onFailed");
                }

                @Override
                public void onException(Throwable exception) {
                    Log.e(TAG, "挂断========================== onException");
                }
            });
        }
        AVChatManager.getInstance().observeCalleeAckNotification(callAckObserver, false);
        AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, false);
        AVChatManager.getInstance().observeAVChatState(avchatStateObserver, false);
        AVChatManager.getInstance().disableRtc();
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("mark", freeMark);
        // Posts the form field mark=freeMark on every teardown, whether or not the call connected.
        // The response and any failure are ignored.
        OkhttpUtil.postForm("http://apitest.company.example/yx/free.do", stringMap, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
        if (isFinish) finish();
        destroyRTC = true;
    }

    /**
     * Default path used by the observers, call failures and the dialog; it always finishes the
     * activity.
     */
    public void closeRtc() {
        closeRtc(true);
    }

    private static void getNetTime() {
        // Re-arms the flag that a previous onDestroy cleared; an older thread still exits because
        // its clock number no longer matches.
        RUN_TIME = true;
        // Gives this thread its own number, e.g. a second call makes clockCount 2, and the first
        // thread stops after its next tick.
        final int clock = ++clockCount;
        new Thread() {
            @Override
            public void run() {
                // The network time comes from the HTTP Date header, and only when no earlier value
                // is kept. Any exception falls back to the device clock.
                if (currentTime <= 0) {
                    try {
                        URL url = new URL("http://a.company.example/assess/manager/index.php?from=app&nav=0&os=android&oem=");
                        URLConnection uc = url.openConnection();
                        // Both connect and read are limited to 5000 ms, which bounds the delay
                        // before the clock starts ticking.
                        uc.setReadTimeout(5000);
                        uc.setConnectTimeout(5000);
                        uc.connect();
                        currentTime = uc.getDate();
                        ((HttpURLConnection) uc).disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
                // The do-while advances the clock at least once, then 1000 ms per second until
                // RUN_TIME is false or a newer clock thread has started.
                do {
                    try {
                        Thread.sleep(1000);
                        currentTime += 1000;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (RUN_TIME && clock == clockCount);
            }
        }.start();
    }
}
