/* Stand-in for the SDK's native FFmpeg library: the same work through the ffmpeg program. */
package com.netease.transcoding;

public class TranscodingNative {

    /**
     * 转码进度
     */
    public interface NativeCallBack {
        void onProgress(int percent);
    }

    public static void FfmpegTranscodingInit(NativeCallBack callBack) {
        // TODO
    }

    public static void FfmpegUninitTranscoding() {
        // TODO
    }

    public static void FfmpegTranscodingInterrupt() {
        // TODO
    }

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
        return -1; // TODO
    }
}
