/*
 * Tests snapShot and videoReverse on Robolectric shadows instead of real media. Frames are
 * registered with ShadowMediaMetadataRetriever, track samples with ShadowMediaExtractor, and
 * pass-through codecs with ShadowMediaCodec. The license flag is forced true before each test and
 * reset after it, so the guarded calls run. The tests cover which frames a snapshot hands on and
 * at what size, the snapshot answer codes 2, 3 and 4, the reversed frame order and progress of
 * videoReverse, and its answer 8 when there is no video.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;

import com.netease.transcoding.TranscodingAPI.SnapshotPara;
import com.netease.transcoding.TranscodingAPI.VideoReversePara;
import com.netease.transcoding.license.LicenseVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnapshotReverseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TranscodingImpl impl = new TranscodingImpl();

    @Before
    public void setUp() {
        // Forces the shared license flag so that snapShot and videoReverse get past the guard that
        // answers 1.
        LicenseVerifier.Holder.INSTANCE.verified = true;
    }

    @After
    public void tearDown() {
        LicenseVerifier.Holder.INSTANCE.verified = false;
    }

    @Test
    public void snapShotHandsOnScaledFramesFromStartEveryIntervalUntilDuration() throws Exception {
        String path = tmp.newFile("in.mp4").getPath();
        // Five frames at 500 to 2500 ms, registered in microseconds; the red channel encodes the
        // time, for example 1000 ms gives red 100, so each callback can tell which frame it got.
        for (long ms = 500; ms <= 2500; ms += 500) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb((int) (ms / 10), 0, 0));
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), ms * 1000, frame);
        }
        List<Long> times = new ArrayList<>();
        SnapshotPara para = snapshot(path, (bitmap, time) -> {
            // The 40x20 source frames come back scaled to the 20x10 output size set in the
            // snapshot helper.
            assertEquals(20, bitmap.getWidth());
            assertEquals(10, bitmap.getHeight());
            // The callback's time is in milliseconds, so time / 10 must match the red the frame
            // was given.
            assertEquals(Color.rgb((int) (time / 10), 0, 0), bitmap.getPixel(5, 5));
            times.add(time);
        });
        para.setStart(1000);
        para.setInterval(500);
        // Start 1000, interval 500 and duration 1000 give 1000, 1500 and 2000, so the frame at
        // start plus duration is included.
        para.setDuration(1000);
        assertEquals(0, impl.snapShot(para));
        assertEquals(Arrays.asList(1000L, 1500L, 2000L), times);

        // interval 0: the frame at start only
        times.clear();
        para.setInterval(0);
        assertEquals(0, impl.snapShot(para));
        assertEquals(Arrays.asList(1000L), times);
    }

    @Test
    public void snapShotCodes() throws Exception {
        // Code 2 for a null para and for one without a file.
        assertEquals(2, impl.snapShot(null));
        assertEquals(2, impl.snapShot(new SnapshotPara()));
        // Code 3 for a path that does not exist; the failing callback proves that no frame is
        // handed on.
        assertEquals(3, impl.snapShot(snapshot(tmp.getRoot() + "/missing.mp4", (b, t) -> fail())));
        // an existing file that gives no frame, or that cannot be read at all
        String path = tmp.newFile("empty.mp4").getPath();
        assertEquals(4, impl.snapShot(snapshot(path, (b, t) -> fail())));
        // The shadow now throws when this path is opened; the answer is still 4, so the exception
        // does not leave snapShot.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertEquals(4, impl.snapShot(snapshot(path, (b, t) -> fail())));
    }

    @Test
    public void videoReverseWritesFramesLastFirst() throws Exception {
        // Input and output buffers of 4 bytes, with each input copied straight to the output, so
        // every 4-byte sample passes both codecs unchanged.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(4, 4, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        String in = tmp.getRoot() + "/in.mp4";
        // the extractor hands out samples of the decoder's input size: three frames of 4 bytes
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createVideoFormat("video/avc", 16, 16),
                new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3});
        File out = new File(tmp.getRoot(), "out.mp4");
        List<Integer> progress = new ArrayList<>();

        assertEquals(0, impl.videoReverse(reverse(in, out.getPath(), progress::add)));
        // With these shadows the written file holds just the samples, so its bytes show the frame
        // order: the third sample first.
        assertArrayEquals(new byte[] {3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1}, Files.readAllBytes(out.toPath()));
        // Progress after each of the three frames, in integer percent: 100 * 1 / 3 = 33, 200 / 3 =
        // 66, then 100.
        assertEquals(Arrays.asList(33, 66, 100), progress);
    }

    @Test
    public void videoReverseAnswers8WithoutVideoAndStaysReady() {
        String audio = tmp.getRoot() + "/audio.m4a";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4]);
        String out = tmp.getRoot() + "/out.mp4";
        // A missing input gives 8, the same code as an input without a video track.
        assertEquals(8, impl.videoReverse(reverse(tmp.getRoot() + "/missing.mp4", out, p -> fail())));
        // the busy flag was cleared: the next call runs instead of answering 7
        assertEquals(8, impl.videoReverse(reverse(audio, out, p -> fail())));
    }

    private static SnapshotPara snapshot(String file, SnapshotPara.CallBack callBack) {
        SnapshotPara para = new SnapshotPara();
        para.setFile(file);
        para.setOutWidth(20);
        para.setOutHeight(10);
        para.setCallBack(callBack);
        return para;
    }

    /**
     * Builds a reverse para; the callback receives the progress percentages.
     */
    private static VideoReversePara reverse(String in, String out, VideoReversePara.CallBack callBack) {
        VideoReversePara para = new VideoReversePara();
        para.setFileInPath(in);
        para.setFileOutPath(out);
        para.setCallBack(callBack);
        return para;
    }
}
