/*
 * Tests run the bundled ffmpeg binary to make real clips, then register each clip's track formats
 * with ShadowMediaExtractor, so the code under test reads its metadata from the shadow while
 * ffmpeg reads the file. After VODProcess, the output is checked with ffprobe for size and
 * duration, and with raw one-pixel dumps for colour. The output always goes to o.mp4 in the
 * temporary folder, so each check reads the last run. The fps field sets the frame rate registered
 * by reg, so a test must change it before it makes the clip.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;

import com.netease.transcoding.TranscodingAPI.*;
import com.netease.transcoding.license.LicenseVerifier;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * VODProcess, stopVODProcess and getMediaInfo through TranscodingImpl, on small clips made with ffmpeg and
 * registered with the host's MediaExtractor.
 */
@RunWith(RobolectricTestRunner.class)
public class VodProcessTest {

    /**
     * FF is the path of the ffmpeg executable that Loader extracts. SRC and GRAY are lavfi sources
     * at 15 fps; clip appends the size and duration to them.
     */
    private static final String FF = Loader.load(ffmpeg.class), SRC = "testsrc2=r=15", GRAY = "color=c=gray:r=15";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final TranscodingImpl impl = new TranscodingImpl();
    private String dir;
    private String out;
    /**
     * Read by reg when it registers a video track; changed at 332 before the 4K clip is made.
     */
    private int fps = 15;

    @Before
    public void setUp() {
        // The order matters: init clears the verified flag when it refuses a key, so the flag is
        // forced true only after it.
        impl.init(RuntimeEnvironment.getApplication(), "x");
        LicenseVerifier.Holder.INSTANCE.verified = true;
        dir = tmp.getRoot().getPath();
        out = dir + "/o.mp4";
    }

    @After
    public void tearDown() {
        LicenseVerifier.Holder.INSTANCE.verified = false;
    }

    @Test
    public void singleSourceWithCropScaleCutSpeedFadeAndVolume() throws Exception {
        TranscodePara p = para(clip("a", SRC, 320, 240, 4000, true));
        p.setCrop(new TranCrop());
        p.getCrop().setX(10);
        p.getCrop().setWidth(300);
        p.getCrop().setHeight(200);
        p.setScale(new TranScale());
        p.getScale().setRatio(0.8f);
        p.setTimeCut(new TranTimeCut());
        p.getTimeCut().setStart(1000);
        p.getTimeCut().setDuration(2000);
        p.setChangeSpeed(new TranSpeedRate());
        p.getChangeSpeed().setSpeedRate(2);
        p.getSource().setVideoFadeDuration(1000);
        p.getSource().setAudioVolume(0.5f);
        assertEquals(0, impl.VODProcess(p));
        // 4 s at speed 2 last 2 s, cut from 1 s; the fade-in starts black
        assertOut(240, 160, 1);
        byte[] first = pixels(160, 120);
        // Pixel (160, 120) of the first frame: an RGB sum under 30 is near black, so the fade-in
        // starts dark.
        assertTrue((first[0] & 255) + (first[1] & 255) + (first[2] & 255) < 30);
        // a 4K source at 30 fps, kept at its size
        fps = 30;
        // A 200 ms 4K clip with no scale keeps 3840x2160 and lasts 0.2 s.
        assertEquals(0, impl.VODProcess(para(clip("u", "testsrc2=r=30", 3840, 2160, 200, true))));
        assertOut(3840, 2160, 0.2);
    }

    @Test
    public void sourcesOfOtherSizesAreMerged() throws Exception {
        String a = clip("a", SRC, 320, 240, 2000, true), b = clip("b", SRC, 352, 240, 2000, true);
        String c = clip("c", SRC, 240, 320, 2000, true);
        // Sources of 320x240, 352x240 and 240x320 come out at the first one's size, 320x240, with
        // their 2 s each adding up to 6 s.
        assertEquals(0, impl.VODProcess(para(a, b, c)));
        assertOut(320, 240, 6);
        TranscodePara p = para(a, b, c);
        // Per-source speeds give 2/2 + 2/0.5 + 2/1 = 1 + 4 + 2 = 7 s, and ratio 0.75 turns 320x240
        // into 240x180.
        p.getSource().setChangeSpeedRates(new float[]{2, 0.5f, 1});
        p.setScale(new TranScale());
        p.getScale().setRatio(0.75f);
        assertEquals(0, impl.VODProcess(p));
        assertOut(240, 180, 7);
    }

    @Test
    public void musicIsMixedInAndLooped() throws Exception {
        TranscodePara p = para(clip("a", SRC, 320, 240, 3000, true));
        // The source's own audio is muted, so any sound in the output comes from the music.
        p.getSource().setAudioVolume(0);
        p.setMixAudio(new TranMixAudio());
        // A null video source gives a 2 s tone with no video, registered with no video track.
        p.getMixAudio().setFilePath(clip("m", null, 0, 0, 2000, true));
        p.getMixAudio().setFadeDuration(1000);
        p.getMixAudio().setMixVolume(1.5f);
        assertEquals(0, impl.VODProcess(p));
        assertOut(320, 240, 3);
        // the music's second loop plays after the first ends at 2 s
        byte[] pcm = run(FF, "-v", "error", "-ss", "2.3", "-t", "0.4", "-i", out, "-f", "s16le", "-");
        // Samples are s16le: byte i is the low byte and byte i + 1 the signed high byte; the peak
        // is the largest absolute value in the 0.4 s from 2.3 s.
        int peak = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)));
        }
        // A peak above 300 at 2.3 s, after the 2 s music ended, shows it plays again, since the
        // source itself is silent.
        assertTrue("peak " + peak, peak > 300);
        // a fade longer than the music is dropped
        p.getMixAudio().setFilePath(clip("m1", null, 0, 0, 1000, true));
        p.getMixAudio().setFadeDuration(2000);
        // Only success is asserted for the fade that is too long.
        assertEquals(0, impl.VODProcess(p));
    }

    @Test
    public void filterAndWaterMarksShowInTheirWindows() throws Exception {
        TranscodePara p = bright(3000);
        TranWaterMark mark = new TranWaterMark();
        // A red mark over the first 1000 ms, and green and blue marks taking turns from 1000 to
        // 2000 ms.
        mark.setBitmap(bitmap(Color.RED));
        mark.setDuration(1000);
        p.setWaterMarks(new TranWaterMark[]{mark});
        p.setDynamicWater(new TranDynamicWater());
        p.getDynamicWater().setBitmapArray(new Bitmap[]{bitmap(Color.GREEN), bitmap(Color.BLUE)});
        p.getDynamicWater().setStart(1000);
        p.getDynamicWater().setDuration(1000);
        assertEquals(0, impl.VODProcess(p));
        // (16, 16) lies where the 32x32 marks cover the frame; (160, 120) is the frame centre,
        // outside them.
        byte[] corner = pixels(16, 16), middle = pixels(160, 120);
        // frames at 15 fps: 7 at 0.47 s red, 22 and 23 at 1.5 s green and blue in turn, 37 at 2.47 s grey
        assertEquals(1, rgb(corner, 7));
        // Green gives 2 and blue 4, so a sum of 6 holds whichever of frames 22 and 23 shows which
        // colour.
        assertEquals(6, rgb(corner, 22) + rgb(corner, 23));
        assertEquals(7, rgb(corner, 37));
        // Both points read 7 once the marks end, so the brightness filter covers the whole frame.
        assertEquals(7, rgb(middle, 37));
    }

    @Test
    public void afterUnInitFramesPassUnchanged() throws Exception {
        // After unInit the brightness filter has no effect: the grey stays at 128, which rgb reads
        // as 0.
        impl.unInit();
        assertEquals(0, impl.VODProcess(bright(1000)));
        assertEquals(0, rgb(pixels(160, 120), 0));
    }

    @Test
    public void progressReachesTheEndAndASecondCallAnswers7() throws Exception {
        TranscodePara p = para(clip("a", SRC, 320, 240, 2000, true));
        List<Integer> got = new ArrayList<>();
        // On the first progress report a second VODProcess is started while the first is still
        // running; its answer is stored before any percent.
        p.getOut().setCallBack(percent -> {
            if (got.isEmpty()) {
                got.add(impl.VODProcess(para(p.getSource().getFilePaths())));
            }
            got.add(percent);
        });
        assertEquals(0, impl.VODProcess(p));
        assertEquals(7, (int) got.get(0));
        assertEquals(100, (int) got.get(got.size() - 1));
    }

    @Test
    public void stopFromAnotherThreadAnswers11AndLeavesNoOutput() throws Exception {
        // the source is a pipe left open, so the run waits for more until it is stopped
        String clip = clip("a", SRC, 320, 240, 1000, true), fifo = reg(dir + "/fifo.mp4", 320, 240, 1000, true);
        run("mkfifo", fifo);
        // The writer copies the clip and then keeps the pipe open for 60 s, so ffmpeg sees no end
        // of input and waits.
        Thread writer = new Thread(() -> {
            try (OutputStream o = new FileOutputStream(fifo)) {
                Files.copy(Paths.get(clip), o);
                Thread.sleep(60000);
            } catch (Exception ignored) {
            }
        });
        writer.start();
        TranscodePara p = para(fifo);
        // VODProcess blocks this thread, so each progress report starts stopVODProcess on a new
        // thread.
        p.getOut().setCallBack(percent -> new Thread(impl::stopVODProcess).start());
        assertEquals(11, impl.VODProcess(p));
        // Ends the writer's sleep, which closes the pipe.
        writer.interrupt();
        assertFalse(new File(out).exists());
    }

    @Test
    public void errorCodes() throws Exception {
        String a = clip("a", SRC, 320, 240, 1000, true);
        // 8 for a source that is not registered, 9 for a source with no audio, 10 for music that
        // is not registered.
        assertEquals(8, impl.VODProcess(para(dir + "/none.mp4")));
        assertEquals(9, impl.VODProcess(para(clip("v", SRC, 320, 240, 1000, false))));
        TranscodePara p = para(a);
        p.setMixAudio(new TranMixAudio());
        p.getMixAudio().setFilePath(dir + "/none.m4a");
        assertEquals(10, impl.VODProcess(p));
        p = para(a);
        p.setScale(new TranScale());
        p.getScale().setRatio(0.5f);
        assertEquals(11, impl.VODProcess(p));
        // registered, but ffmpeg can't read it
        assertEquals(11, impl.VODProcess(para(reg(tmp.newFile().getPath(), 320, 240, 1000, true))));
        // A failed run leaves no output file behind.
        assertFalse(new File(out).exists());
    }

    @Test
    public void mediaInfoAnswersRegisteredFacts() {
        // Registers only a 2500 ms audio track; the video track added next says 2000 ms, yet the
        // reported duration is 2500.
        String path = reg(dir + "/r.mp4", 0, 0, 2500, true);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
        assertEquals("MetaData{hasAudio=true, hasVideo=true, duration=2500, originDuration=2500, fps=15, width=320, "
                + "height=240, rotation=90}", impl.getMediaInfo(path).toString());
        // A path with no registered tracks gives null.
        assertNull(impl.getMediaInfo(dir + "/none.mp4"));
    }

    private TranscodePara para(String... paths) {
        TranscodePara p = new TranscodePara();
        p.setSource(new TranSource());
        p.getSource().setFilePaths(paths);
        p.setOut(new TranOut());
        p.getOut().setFilePath(out);
        return p;
    }

    /** A grey clip, brightened by the colour filter. */
    private TranscodePara bright(int ms) throws Exception {
        TranscodePara p = para(clip("g", GRAY, 320, 240, ms, true));
        p.setFilter(new TranFilter());
        p.getFilter().setBrightness(0.2f);
        return p;
    }

    /** Makes a clip (video from lavfi source v unless null, a tone if audio) and registers its tracks. */
    private String clip(String name, String v, int w, int h, int ms, boolean audio) throws Exception {
        // The duration is given in seconds, for example 2000 ms becomes "d=2.0".
        String path = dir + "/" + name + ".mp4", d = "d=" + ms / 1000.0;
        List<String> cmd = new ArrayList<>(Arrays.asList(FF, "-v", "error"));
        if (v != null) {
            // For example "testsrc2=r=15:s=320x240:d=2.0".
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", v + ":s=" + w + "x" + h + ":" + d));
        }
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=" + d));
        }
        // The video is encoded with libopenh264, and faststart puts the index at the front of the
        // file.
        cmd.addAll(Arrays.asList("-c:v", "libopenh264", "-movflags", "+faststart", path));
        run(cmd.toArray(new String[0]));
        // An audio-only clip is registered with width 0, so reg adds no video track for it.
        return reg(path, v == null ? 0 : w, h, ms, audio);
    }

    /** Registers a video track at fps (unless w is 0) and an audio track (if audio) for the path. */
    private String reg(String path, int w, int h, int ms, boolean audio) {
        List<MediaFormat> formats = new ArrayList<>();
        if (w > 0) {
            formats.add(MediaFormat.createVideoFormat("video/avc", w, h));
            formats.get(0).setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        }
        if (audio) {
            formats.add(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        }
        for (MediaFormat f : formats) {
            // Durations are in microseconds; the 1000L keeps the product a long, for example 3000
            // ms gives 3,000,000.
            f.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
            // The samples are empty: only the formats are read from the shadow.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[0]);
        }
        return path;
    }

    private static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).start();
        byte[] stdout = p.getInputStream().readAllBytes();
        // Fails on a non-zero exit and shows ffmpeg's stderr as the message.
        assertEquals(new String(p.getErrorStream().readAllBytes()), 0, p.waitFor());
        return stdout;
    }

    private void assertOut(int w, int h, double seconds) throws Exception {
        String s = new String(run(Loader.load(ffprobe.class), "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration", "-of", "default=nw=1", out));
        // Expects the video stream listed right before the audio stream, in ffprobe's key=value
        // output with no section headers.
        assertTrue(s, s.contains("codec_type=video\nwidth=" + w + "\nheight=" + h + "\ncodec_type=audio"));
        Matcher m = Pattern.compile("duration=([\\d.]+)").matcher(s);
        assertTrue(s, m.find());
        // The duration may be off by up to 0.3 s.
        assertEquals(s, seconds, Double.parseDouble(m.group(1)), 0.3);
    }

    /** The output's pixel (x, y) in every frame, as RGB. */
    private byte[] pixels(int x, int y) throws Exception {
        // A 1x1 crop in rgb24 gives 3 bytes per frame, so frame n starts at byte 3n.
        return run(FF, "-v", "error", "-i", out, "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-");
    }

    /** Which of the frame's R, G, B (bits 1, 2, 4) are above 150: grey 128 gives 0, brightened grey 7. */
    private static int rgb(byte[] pixels, int frame) {
        int bits = 0;
        for (int c = 0; c < 3; c++) {
            bits |= (pixels[frame * 3 + c] & 255) > 150 ? 1 << c : 0;
        }
        return bits;
    }

    private static Bitmap bitmap(int colour) {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }
}
