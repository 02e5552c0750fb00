/*
 * Robolectric tests of VideoCallActivity's call flow: placing the call, mapping intent codes to
 * settings, and reacting to agent answers and hang-ups. They also cover the wait countdown, manual
 * and back-button hang-up, and camera switching. Outcomes are read from state recorded on the
 * AVChatManager singleton and from MainActivity.LOAD_URL, the javascript result the activity
 * leaves for MainActivity. launch and tearDown share one controller, so a test that closes an
 * activity early either launches another into it or sets it to null to avoid a second destroy.
 */
package com.callerix.kuaijia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callerix.kuaijia.MyService;
import com.callerix.kuaijia.OkhttpUtil;
import com.callerix.kuaijia.R;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

    private final AVChatManager chat = AVChatManager.getInstance();
    private ActivityController<VideoCallActivity> controller;

    private VideoCallActivity launch(String account, String... extras) {
        Intent intent = new Intent().putExtra("accid", "me").putExtra("token", "t").putExtra("callAccid", account)
                .putExtra("freeMak", "m1").putExtra("jscallId", "req-7").putExtra("jscallWaittime", 30);
        // Extras come as key, value pairs and are added after the defaults, so they can override
        // them.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Cleared so that each check sees only the result written by this launch.
        MainActivity.LOAD_URL = null;
        controller = Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void confirm(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Yes maps to the negative button and no to the neutral one; idling then runs what the
        // click posted.
        dialog.getButton(yes ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String result(int status, String content, int type) {
        // Builds the expected result; for example, result(400, "x", 1) gives
        // javascript:sdksure(400,"call","2","x",1).
        return "javascript:sdksure(" + status + ",\"call\",\"2\",\"" + content + "\"," + type + ")";
    }

    @Test
    public void placesTheCallAndCountsDown() throws Exception {
        VideoCallActivity activity = launch("agent1");
        assertTrue(chat.previewStarted);
        assertEquals("agent1", chat.callAccount);
        // The settings used when no codes are passed, including the frame filter the watermark
        // needs.
        assertEquals(Map.of("server_audio_record", true, "server_video_record", true, "video_quality", 5,
                "server_record_mode", 1, "server_record_speaker", true, "video_default_front_camera", true,
                "video_frame_filter", true), chat.parameters.getRawParameters());
        assertEquals(1, chat.videoQualityStrategy);
        JSONObject ext = new JSONObject(chat.notifyOption.extendMessage);
        assertEquals("req-7", ext.getString("id"));
        assertTrue(ext.has("latitude") && ext.has("longitude") && ext.has("address"));
        TextView wait = activity.findViewById(R.id.tvWaittime);
        // A 30 second wait shows 29 right after setup and 24 after five more seconds of looper
        // time.
        assertEquals("29", wait.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("24", wait.getText().toString());
    }

    @Test
    public void extrasCodesPickTheSettings() {
        // Each row holds the quality, recPos and strategy extras, then the expected video_quality,
        // server_record_mode, server_record_speaker and strategy. The last row shows the fallbacks
        // for unrecognised codes: 7, 1, true and 1.
        String[][] cases = {{"1", "10", "2", "1", "0", "true", "2"}, {"5", "21", "3", "6", "2", "false", "3"},
                {"x", "9x", "9", "7", "1", "true", "1"}};
        for (String[] c : cases) {
            launch("agent1", "AVChatVideoQuality", c[0], "recPos", c[1], "strategy", c[2]);
            Map<String, Object> raw = chat.parameters.getRawParameters();
            assertEquals(Integer.valueOf(c[3]), raw.get("video_quality"));
            assertEquals(Integer.valueOf(c[4]), raw.get("server_record_mode"));
            assertEquals(Boolean.valueOf(c[5]), raw.get("server_record_speaker"));
            assertEquals(Integer.parseInt(c[6]), chat.videoQualityStrategy);
            // Closed per case because launch replaces the controller; it is nulled afterwards so
            // the @After method does not destroy the last activity twice.
            tearDown();
        }
        controller = null;
    }

    @Test
    public void agentBusyOrRejecting() {
        VideoCallActivity activity = launch("agent1");
        // A busy agent ends with status 5: the activity finishes, RTC is disabled and the same
        // chat that was placed is hung up.
        chat.ackObserver.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY));
        assertEquals(result(5, "坐席正在忙", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        assertFalse(chat.rtcEnabled);
        assertEquals(chat.callData.getChatId(), (long) chat.hungUpChatId);
        // Closes the first activity so the next launch owns the controller that @After tears down.
        tearDown();

        activity = launch("agent1");
        // A rejection shows a toast and reports status 6.
        chat.ackObserver.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_REJECT));
        assertEquals("坐席拒绝接听，请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(result(6, "坐席拒绝接听", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agentAgreesJoinsThenManualHangUpReportsSuccess() {
        VideoCallActivity activity = launch("agent1");
        chat.ackObserver.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_AGREE));
        chat.stateObserver.onUserJoined("agent1");
        assertEquals(View.GONE, activity.findViewById(R.id.llWait).getVisibility());
        TextView wait = activity.findViewById(R.id.tvWaittime);
        // Once the agent has joined, the countdown is frozen: three seconds later it still reads
        // 29.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("29", wait.getText().toString());
        // Joining stops MyService and binds the remote view to the agent's account.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("agent1", chat.remoteAccount);
        assertEquals(activity.findViewById(R.id.renderRemove), chat.remoteRender);

        activity.findViewById(R.id.tvCancelCall).performClick();
        confirm(true);
        // Hanging up after the agent joined reports status 2, unlike status 4 when nobody has
        // joined.
        assertEquals(result(2, "成功", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agentHangsUp() {
        VideoCallActivity activity = launch("agent1");
        chat.hangUpObserver.onEvent(new AVChatCommonEvent());
        assertEquals(result(1, "成功", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        // the closed call's observers are no longer registered
        assertNull(chat.ackObserver);
        assertNull(chat.hangUpObserver);
        assertNull(chat.stateObserver);
    }

    @Test
    public void manualHangUpAsksFirst() {
        VideoCallActivity activity = launch("agent1");
        activity.findViewById(R.id.tvCancelCall).performClick();
        // Declining keeps the call open, with no result and RTC still running.
        confirm(false);
        assertNull(MainActivity.LOAD_URL);
        assertFalse(activity.isFinishing());
        assertTrue(chat.rtcEnabled);

        activity.findViewById(R.id.tvCancelCall).performClick();
        confirm(true);
        assertEquals(result(4, "挂断", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        // Confirming hangs up exactly once.
        assertEquals(1, chat.hangUpCount);
    }

    @Test
    public void backConfirmsThenDestroyClosesTheCallOnce() {
        VideoCallActivity activity = launch("agent1");
        activity.onBackPressed();
        confirm(true);
        assertEquals(result(4, "挂断", 0), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        // Back plus confirm reports status 4 and finishes the activity, but RTC is switched off
        // only when the activity is destroyed.
        assertTrue(chat.rtcEnabled);
        tearDown();
        controller = null;
        assertFalse(chat.rtcEnabled);
        assertEquals(1, chat.hangUpCount);
        // A second closeRtc after destroy must not hang up again.
        activity.closeRtc();
        assertEquals(1, chat.hangUpCount);
    }

    @Test
    public void switchesCamera() {
        VideoCallActivity activity = launch("agent1");
        activity.findViewById(R.id.tvSwitchCamera).performClick();
        // One click switches from the default front camera to the back one.
        assertFalse(chat.capturer.front);
    }

    @Test
    public void countdownRunsOutToRecording() {
        VideoCallActivity activity = launch("agent1");
        // Letting the 30 second wait run out hangs up once and opens VideoRecordActivity with the
        // same call id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("req-7", next.getStringExtra("jscallId"));
        assertEquals(1, chat.hangUpCount);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callFailsOrThrows() {
        // An empty account makes the call fail with code 400, a toast and result type 1.
        VideoCallActivity activity = launch("");
        assertEquals("失败[400]，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(result(400, "呼叫失败", 1), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        tearDown();

        activity = launch("agent1");
        chat.callCallback.onException(new IllegalStateException("no \"network\""));
        // The exception message becomes the result content, with double quotes replaced by single
        // ones so the javascript string stays intact.
        assertEquals(result(-100, "no 'network'", 1), MainActivity.LOAD_URL);
        assertTrue(activity.isFinishing());
        tearDown();

        launch("agent1");
        chat.callCallback.onException(new IllegalStateException());
        assertEquals("呼叫异常", ShadowToast.getTextOfLatestToast());
        // A null message gives empty content and a generic toast.
        assertEquals(result(-100, "", 1), MainActivity.LOAD_URL);
    }

    @Test
    public void secondCallClockAdvances() throws Exception {
        launch("agent1");
        tearDown();
        launch("agent1");
        java.lang.reflect.Field time = VideoCallActivity.class.getDeclaredField("currentTime");
        time.setAccessible(true);
        Thread.sleep(1200); // older clocks have made their last tick
        long before = (Long) time.get(null);
        Thread.sleep(3000);
        long after = (Long) time.get(null);
        // With one clock ticking, three seconds should move the time by about 3000 ms. The 2000 to
        // 4000 window allows for tick timing but fails if a leftover clock from the first activity
        // still adds time.
        assertTrue(before + " " + after, after >= before + 2000 && after <= before + 4000);
    }

    @Test
    public void mainActivityLoadsTheResultOnce() {
        MainActivity.LOAD_URL = result(1, "成功", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(result(1, "成功", 0), shadowOf(main.get().webView).getLastLoadedUrl());
        // The result is consumed on the first load, so pause and resume do not load it again over
        // later pages.
        assertNull(MainActivity.LOAD_URL);
        main.get().webView.loadUrl("about:blank");
        main.pause().resume();
        assertEquals("about:blank", shadowOf(main.get().webView).getLastLoadedUrl());
    }

    @Test
    public void postFormSendsTheFields() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.start();
        OkhttpUtil.postForm(server.url("/yx/free.do").toString(), Collections.singletonMap("mark", "m 1"), new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
        // Waits up to five seconds for the request and returns null if none arrived.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // Form encoding turns the space in "m 1" into %20.
        assertEquals("mark=m%201", request.getBody().readUtf8());
        server.shutdown();
    }
}
