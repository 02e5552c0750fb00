/* Stand-in for the SDK's native FFmpeg library: the same work through the ffmpeg program. */
package com.netease.transcoding;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranscodingNative {

    /**
     * 转码进度
     */
    public interface NativeCallBack {
        void onProgress(int percent);
    }

    private static volatile NativeCallBack callBack;
    private static Process process;
    private static boolean stopped;

    public static void FfmpegTranscodingInit(NativeCallBack callBack) {
        TranscodingNative.callBack = callBack;
    }

    public static synchronized void FfmpegUninitTranscoding() {
        callBack = null;
        stopped = false;
    }

    /**
     * Ends the run under way (from another thread); the run then answers non-zero.
     */
    public static synchronized void FfmpegTranscodingInterrupt() {
        stopped = true;
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /**
     * Runs ffmpeg on the inputs with the graph, the maps, the time cut and the encoder as given. With a
     * frame codec, a first run writes the graph's frames (raw I420) and audio to temp files, the codec
     * edits every frame, and a second run encodes them. Progress is counted against totalDuration (s).
     *
     * @return 0 on success, otherwise ffmpeg's code (or -1)
     */
    public static int FfmpegShortVideoProcess(boolean singleFile, String sourceFile, boolean multiFile, String[] filePaths,
                                              int fileCount, boolean reserved1, String reserved2, boolean reserved3,
                                              String reserved4, int reserved5, boolean hasAudio, boolean useAudioMerge,
                                              String audioSource, int loopCount, String outPath, String inputArg,
                                              String formatArg, String overwriteArg, String filterComplexArg,
                                              String filterGraph, String mapArg, String videoOutLabel,
                                              String audioOutLabel, String codecArg, String encoder, String pixFmtArg,
                                              String pixFmt, String bitrateArg, String bitrate, boolean useTimeCut,
                                              String seekArg, String timeArg, String durationArg, String durationValue,
                                              int totalDuration, boolean needTranscode, boolean useHwEnc,
                                              boolean useColourAdjust, boolean hasAudioOut, lsVideoMediaCodec codec) {
        List<String> args = new ArrayList<>();
        String[] inputs = singleFile ? new String[]{sourceFile} : filePaths;
        for (String path : inputs) {
            Collections.addAll(args, inputArg, path);
        }
        for (int i = 0; useAudioMerge && i < loopCount; i++) {
            Collections.addAll(args, inputArg, audioSource);
        }
        Collections.addAll(args, overwriteArg, filterComplexArg, filterGraph, mapArg, videoOutLabel);
        List<String> cut = useTimeCut ? Arrays.asList(seekArg, timeArg, durationArg, durationValue) : Collections.emptyList();
        List<String> enc = Arrays.asList(codecArg, encoder, pixFmtArg, pixFmt, bitrateArg, bitrate, outPath);
        File dir = null;
        try {
            if (codec == null) {
                Collections.addAll(args, mapArg, audioOutLabel);
                args.addAll(cut);
                args.addAll(enc);
                return run(args, totalDuration, 0, 100);
            }
            // frames at the sources' highest rate (as the bitrate counts them), since the graph's setpts drops it
            int fps = 0;
            for (String path : inputs) {
                fps = Math.max(fps, new MediaMetadata().parse(path).fps);
            }
            dir = Files.createTempDirectory("vod").toFile();
            String frames = dir + "/v.y4m", audio = dir + "/a.wav";
            args.addAll(cut);
            Collections.addAll(args, "-r", "" + (fps > 0 ? fps : 30), "-pix_fmt", "yuv420p", frames, mapArg, audioOutLabel);
            args.addAll(cut);
            args.add(audio);
            int ret = run(args, totalDuration, 0, 50);
            if (ret != 0) {
                return ret;
            }
            edit(frames, codec);
            args = new ArrayList<>(Arrays.asList(overwriteArg, inputArg, frames, inputArg, audio));
            args.addAll(enc);
            return run(args, totalDuration, 50, 50);
        } catch (Exception e) {
            System.err.println(e);
            return -1;
        } finally {
            if (dir != null) {
                for (File file : dir.listFiles()) {
                    file.delete();
                }
                dir.delete();
            }
        }
    }

    /**
     * Runs ffmpeg, reporting progress from base to base + span percent.
     */
    private static int run(List<String> args, int total, int base, int span) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Loader.load(ffmpeg.class), "-nostdin", "-v", "error",
                "-nostats", "-progress", "pipe:1"));
        cmd.addAll(args);
        Process p;
        synchronized (TranscodingNative.class) {
            if (stopped) {
                return -1;
            }
            p = process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            NativeCallBack cb = callBack;
            if (line.matches("out_time_us=\\d+")) {
                if (cb != null) {
                    cb.onProgress(base + (int) Math.min(span, Long.parseLong(line.substring(12)) * span / 1e6 / total));
                }
            } else if (!line.matches("\\w+=.*")) {
                System.err.println(line);
            }
        }
        int ret = p.waitFor();
        NativeCallBack cb = callBack;
        if (ret == 0 && cb != null) {
            cb.onProgress(base + span);
        }
        return ret;
    }

    /**
     * Passes every frame of a yuv4mpeg file through the codec, in place.
     */
    private static void edit(String frames, lsVideoMediaCodec codec) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(frames, "rw")) {
            codec.sourceReader = codec.targetWriter = file;
            Matcher m = Pattern.compile("W(\\d+) H(\\d+) F(\\d+):(\\d+)").matcher(file.readLine());
            m.find();
            int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
            byte[] frame = new byte[w * h + (w + 1) / 2 * ((h + 1) / 2) * 2];
            for (long n = 0; file.readLine() != null; n++) {
                long pos = file.getFilePointer();
                file.readFully(frame);
                codec.onFrame(frame, n * 1000 * Long.parseLong(m.group(4)) / Long.parseLong(m.group(3)));
                file.seek(pos);
                file.write(frame);
            }
        }
    }
}
