/*
 * Two Robolectric tests that print what they observe and assert nothing, so they fail only by
 * throwing. videoCall starts VideoCallActivity with call extras and lets the main looper run. It
 * then prints the activity's countdown text and fields of the AVChatManager singleton. transcoding
 * builds a TranscodePara with one input path and one output path, then prints what
 * TranscodingImpl.init and VODProcess return.
 */
package com.callerix.kuaijia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.callerix.kuaijia.ui.VideoCallActivity;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.transcoding.TranscodingAPI;
import com.netease.transcoding.TranscodingImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the call screen in its host, Robolectric, as the app's web page does, and tries the
 * transcoding SDK. Run one with: mvn -q test -Dtest=Examples#videoCall (or #transcoding).
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {

    @Test
    public void videoCall() {
        // Every extra is a String except jscallWaittime, which putExtra stores as an int, so it
        // can only be read back with getIntExtra. In WaterMarkPos's 00-04 coding, "04" is
        // RIGHT_BOTTOM.
        Intent intent = new Intent().putExtra("accid", "caller01").putExtra("token", "token01")
                .putExtra("callAccid", "agent01").putExtra("freeMak", "mark01").putExtra("jscallId", "call-2026-001")
                .putExtra("jscallWaittime", 60).putExtra("waterMarkType", "2").putExtra("waterMarkPos", "04")
                .putExtra("recPos", "00").putExtra("AVChatVideoQuality", "6").putExtra("strategy", "1");
        // setup() runs create, start, postCreate, resume and visible, so the activity's startup
        // code has finished before get() returns it.
        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        // Moves the paused main looper's clock forward three seconds and runs each task posted
        // with a delay up to that point, so the reads below see its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AVChatManager chat = AVChatManager.getInstance();
        System.out.println("countdown: " + ((TextView) activity.findViewById(R.id.tvWaittime)).getText());
        System.out.println("called: " + chat.callAccount + " (" + chat.callType + "), chat id " + chat.callData.getChatId());
        System.out.println("parameters: " + chat.parameters.getRawParameters());
        System.out.println("strategy: " + chat.videoQualityStrategy + ", notify: " + chat.notifyOption.extendMessage);
    }

    @Test
    public void transcoding() {
        TranscodingImpl transcoding = new TranscodingImpl();
        boolean verified = transcoding.init(RuntimeEnvironment.getApplication(), "made-up-key-0000");
        TranscodingAPI.TranscodePara para = new TranscodingAPI.TranscodePara();
        TranscodingAPI.TranSource source = new TranscodingAPI.TranSource();
        source.setFilePaths(new String[]{"/sdcard/in.mp4"});
        para.setSource(source);
        TranscodingAPI.TranOut out = new TranscodingAPI.TranOut();
        out.setFilePath("/sdcard/out.mp4");
        para.setOut(out);
        System.out.println("init: " + verified);
        System.out.println("VODProcess: " + transcoding.VODProcess(para));
    }
}
