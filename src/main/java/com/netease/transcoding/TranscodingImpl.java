/*
 * Implements the SDK's transcoding operations on top of native calls. init verifies a license
 * through LicenseVerifier, and VODProcess, stopVODProcess, snapShot and videoReverse all refuse to
 * act until that verification has passed. VODProcess checks its parameters and resets a large set
 * of StringBuilder fields that hold command-line tokens and filter-graph fragments. It then hands
 * off to shortVideoProcess, which parses each input's metadata, normalises the crop, scale,
 * time-cut, speed, watermark and audio-mix options, assembles one filter_complex string and calls
 * TranscodingNative.FfmpegShortVideoProcess. Those builders, the stage counters, outputPath and
 * videoCodec are instance state reused by every call, so the transcoding flag turns away a second
 * VODProcess while one is running, and stopVODProcess relies on outputPath to delete a
 * half-written file.
 */
package com.netease.transcoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.netease.transcoding.codec.reverse.VideoReverser;
import com.netease.transcoding.license.LicenseVerifier;
import com.netease.transcoding.util.FileUtil;
import com.netease.transcoding.util.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SDK实现接口.
 */
public final class TranscodingImpl extends TranscodingAPI {

    /**
     * Frame-processing object for the colour filter and watermarks. It is created only when one of
     * them is requested, passed to the native call, and closed and set back to null by release at
     * the end of each VODProcess that reaches the transcode step, so every run starts without one.
     */
    private lsVideoMediaCodec videoCodec;
    private final String logTag = "TranscodingImpl";

    //转码中
    private volatile boolean transcoding = false;

    //用于读取视频或音频文件帧数据的标签开始
    private StringBuilder inputArgs = new StringBuilder();
    //为需要的音频和视频设定格式
    private StringBuilder formatArgs = new StringBuilder();
    //是否覆盖相同的输出文件名
    private StringBuilder overwriteArgs = new StringBuilder();
    //用于多个媒体文件并联滤波
    private StringBuilder filterComplexArg = new StringBuilder();
    //链接标签
    private StringBuilder mapArgs = new StringBuilder();
    //视频输出标签
    private StringBuilder videoOutLabel = new StringBuilder();
    //音频输出标签
    private StringBuilder audioLabel = new StringBuilder();
    //视频叠加滤镜名称
    private StringBuilder overlayName = new StringBuilder();
    //视频裁剪名称
    private StringBuilder cropName = new StringBuilder();
    //视频变速名称
    private StringBuilder setptsName = new StringBuilder();
    //音频变速名称
    private StringBuilder atempoName = new StringBuilder();
    //开始解码开始时间
    private StringBuilder seekArgs = new StringBuilder();
    //开始解码开始时间
    private StringBuilder timeArgs = new StringBuilder();
    //持续时间
    private StringBuilder durationArgs = new StringBuilder();
    //持续时间
    private StringBuilder durationValue = new StringBuilder();
    //设置缩放大小
    private StringBuilder scaleFilterName = new StringBuilder();
    //设置裁剪大小
    private StringBuilder cropFilterName = new StringBuilder();
    //设置填充大小
    private StringBuilder padFilterName = new StringBuilder();
    //编码器参数
    private StringBuilder codecArgs = new StringBuilder();
    //编码器成分
    private StringBuilder encoderName = new StringBuilder();
    //像素格式参数
    private StringBuilder pixFmtArgs = new StringBuilder();
    //像素格式
    private StringBuilder pixFmtValue = new StringBuilder();
    //比特率
    private StringBuilder bitrateArgs = new StringBuilder();
    /**
     * Decimal bitrate text placed after the -b:v token; shortVideoProcess fills it from the final
     * output size and frame rate.
     */
    private StringBuilder bitrateValue = new StringBuilder();
    //滤镜视频图形
    private StringBuilder videoFilterGraph = new StringBuilder();
    //滤镜音频图形
    private StringBuilder audioFilterGraph = new StringBuilder();
    //所有音频视频
    private StringBuilder filterGraph = new StringBuilder();
    //音频循环
    private StringBuilder loopLabel = new StringBuilder();
    //音频输出
    private StringBuilder audioOutLabel = new StringBuilder();
    //多文件视频滤镜图形
    private StringBuilder videoFadeGraph = new StringBuilder();
    //音频消退图形
    private StringBuilder audioFadeGraph = new StringBuilder();
    //变化率图形
    private StringBuilder atempoGraph = new StringBuilder();
    //视频连接图形
    private StringBuilder videoConcatGraph = new StringBuilder();
    //音频连接图形
    private StringBuilder audioConcatGraph = new StringBuilder();

    /**
     * Set by init and cleared by unInit; videoCodec is set up for output only while this is
     * non-null.
     */
    private Context context;
    /**
     * Keeps videoReverse from running twice at once. It is raised before the reverser starts and
     * lowered on both the failed-init path and the finished path; otherwise every later call would
     * keep returning 7.
     */
    private boolean reversing = false;

    /**
     * 构造函数
     */
    public TranscodingImpl() {

    }

    /**
     * 初始化Sdk，验证key合法性.
     *
     * @param context 传入applicationContext
     * @param license 注册获得的LicenseAPI Key
     * @return true 验证通过
     */
    @Override
    public boolean init(Context context, final String license) {
        // Log file setup comes first, so the rest of init and every later call can write to it at
        // INFO level.
        LogUtil.instance().initLogFile(context, LogUtil.LogLevel.INFO);
        LogUtil.instance().i(logTag, "---------------   init   ------------------ ");
        // The verifier receives the context before verify checks the key; the verified flag it
        // sets is what the other entry points read.
        LicenseVerifier.Holder.INSTANCE.init(context);
        this.context = context;
        return LicenseVerifier.Holder.INSTANCE.verify(license);
    }

    /**
     * 取消初始化
     */
    @Override
    public void unInit() {
        LogUtil.instance().i(logTag, "---------------   unInit   ------------------ ");
        // Only the context is dropped and the license state stays, so VODProcess can still run
        // afterwards but no longer calls videoCodec.init.
        context = null;
    }

    /**
     * 开启转码.
     * 返回值：
     * 0 成功
     * 1 license not verify
     * 5 input file param error
     * 6 out file path param error
     * 7 transcoding is running
     * 8 source file not parse
     * 9 source file not video or not audio
     * 10 mix audio file not parse
     * 11 transcode fail
     *
     * @param transcodePara 设置转码参数,不可为空
     * @return 0 成功，其他为错误码
     */
    @Override
    public int VODProcess(TranscodePara transcodePara) {
        LogUtil.instance().i(logTag, "---------------   VODProcess   ------------------ ");
        // Error 1: nothing is checked or changed until the license has been verified.
        if (!LicenseVerifier.Holder.INSTANCE.verified) {
            LogUtil.instance().e(logTag, "VODProcess but not verify : ");
            return 1;
        }
        // Error 5 covers a missing parameter object, source, path list, empty path list, output or
        // output path. These checks come before the busy check, so bad input never touches shared
        // state.
        if (transcodePara == null || transcodePara.getSource() == null || transcodePara.getSource().getFilePaths() == null || transcodePara.getSource().getFilePaths().length == 0
                || transcodePara.getOut() == null || transcodePara.getOut().getFilePath() == null) {
            LogUtil.instance().e(logTag, "VODProcess transcodePara == null or source file == null or out file == null ");
            return 5;
        }
        // Error 7: the builders below are shared fields, so a call made while another transcode is
        // running is turned away instead of clearing them mid-run.
        if (transcoding) {
            LogUtil.instance().e(logTag, "VODProcess request cancel,transcoding now ");
            return 7;
        }
        LogUtil.instance().i(logTag, transcodePara.toString());

        //初始化数据
        inputArgs.delete(0, inputArgs.length());
        // The builders are emptied before reuse because the graph code only appends to them;
        // without this, fragments from the previous run would stay at the front of the new
        // command.
        formatArgs.delete(0, formatArgs.length());
        overwriteArgs.delete(0, overwriteArgs.length());
        filterComplexArg.delete(0, filterComplexArg.length());
        mapArgs.delete(0, mapArgs.length());
        videoOutLabel.delete(0, videoOutLabel.length());
        audioLabel.delete(0, audioLabel.length());
        overlayName.delete(0, overlayName.length());
        cropName.delete(0, cropName.length());
        setptsName.delete(0, setptsName.length());
        atempoName.delete(0, atempoName.length());
        seekArgs.delete(0, seekArgs.length());
        timeArgs.delete(0, timeArgs.length());
        durationArgs.delete(0, durationArgs.length());
        durationValue.delete(0, durationValue.length());
        scaleFilterName.delete(0, scaleFilterName.length());
        cropFilterName.delete(0, cropFilterName.length());
        padFilterName.delete(0, padFilterName.length());
        videoFilterGraph.delete(0, videoFilterGraph.length());
        audioFilterGraph.delete(0, audioFilterGraph.length());
        filterGraph.delete(0, filterGraph.length());
        loopLabel.delete(0, loopLabel.length());
        audioOutLabel.delete(0, audioOutLabel.length());
        videoFadeGraph.delete(0, videoFadeGraph.length());
        audioFadeGraph.delete(0, audioFadeGraph.length());
        atempoGraph.delete(0, atempoGraph.length());
        videoConcatGraph.delete(0, videoConcatGraph.length());
        audioConcatGraph.delete(0, audioConcatGraph.length());
        codecArgs.delete(0, codecArgs.length());
        encoderName.delete(0, encoderName.length());
        pixFmtArgs.delete(0, pixFmtArgs.length());
        pixFmtValue.delete(0, pixFmtValue.length());
        bitrateArgs.delete(0, bitrateArgs.length());
        bitrateValue.delete(0, bitrateValue.length());

        // Refill the fixed tokens and filter names; each builder is later passed as its own string
        // argument. timeArgs, durationValue, bitrateValue and the graph builders stay empty here
        // and are filled by shortVideoProcess, the time values only when a time cut is used.
        inputArgs.append("-i");
        formatArgs.append("-f");
        overwriteArgs.append("-y");
        filterComplexArg.append("-filter_complex");
        mapArgs.append("-map");
        videoOutLabel.append("[v]");
        audioLabel.append("[a]");
        overlayName.append("overlay");
        cropName.append("crop");
        setptsName.append("setpts=");
        atempoName.append("atempo=");
        seekArgs.append("-ss");
        durationArgs.append("-t");
        scaleFilterName.append("scale=");
        cropFilterName.append("crop=");
        padFilterName.append("pad=");
        loopLabel.append("[aloop]");
        audioOutLabel.append("[aout]");
        codecArgs.append("-c:v");
        encoderName.append("libopenh264");
        pixFmtArgs.append("-pix_fmt");
        pixFmtValue.append("yuv420p");
        bitrateArgs.append("-b:v");

        // Stage counters restart at zero; shortVideoProcess adds one for each filter stage it
        // plans and uses the totals to decide which stage writes the final output label.
        videoFilterCount = audioFilterCount = 0;

        String out_path = transcodePara.getOut().getFilePath();

        // FileUtil prepares the output path; a failure gives error 6 before the busy flag is
        // raised.
        if (!FileUtil.createFilePath(null, out_path)) {
            LogUtil.instance().e(logTag, "VODProcess create out file path failed : " + out_path);
            return 6;
        }

        // The flag is raised only after every early return, so none of those returns can leave it
        // set.
        transcoding = true;

        // Holds 0 on success or one of the codes 8 to 11 from shortVideoProcess.
        int ret = shortVideoProcess(transcodePara);

        // outputPath is cleared first, so a stopVODProcess that arrives after this point no longer
        // deletes the finished file.
        this.outputPath = null;
        LogUtil.instance().i(logTag, "FfmpegUninitTranscoding");
        // Native teardown runs whatever the result and whether or not a callback was registered.
        TranscodingNative.FfmpegUninitTranscoding();

        // Codec resources are released before the busy flag drops, so the next call starts with
        // videoCodec null.
        release();

        transcoding = false;

        return ret;
    }

    /**
     * Number of planned stages in the main video chain. A stage whose index is below this count
     * minus one writes [vN], and the last stage writes the bare [v] that matches videoOutLabel.
     * Example: a single file with crop and scale gives 3, producing [v0], [v1] and [v].
     */
    private int videoFilterCount = 0; //视频滤镜数量
    /**
     * Same scheme for audio, where the last stage writes [aout] to match audioOutLabel. A single
     * file that keeps its original volume gives 2: volume writes [a0], then atempo writes [aout].
     */
    private int audioFilterCount = 0; //音频滤镜数量
    /**
     * Output file of the running transcode, set just before the native call. stopVODProcess
     * deletes it on interrupt, and the failure handling deletes it on a non-zero result.
     */
    private String outputPath;

    //滤镜转码 参数处理， 进行转码，ret 0 代表成功，其他代表失败
    /*负责判断参数可行性、合法性*/
    private int shortVideoProcess(TranscodePara transcodePara) {
        //原视频文件
        TranSource tranSource = transcodePara.getSource();
        // More than one path means every file is normalised to a common size and then
        // concatenated; a single path means one chain that starts at input 0.
        boolean isMultiFile = (tranSource.getFilePaths().length > 1); //是否是多个文件合成

        // A negative fade is treated as no fade.
        if (tranSource.getVideoFadeDuration() < 0) {
            tranSource.setVideoFadeDuration(0);
        }

        boolean useAudioMerge = false; //是否开启音频合并
        TranMixAudio tranMixAudio = transcodePara.getMixAudio(); //音频合并参数对象
        // Mixing is switched on only if the mix path is non-empty, parses (otherwise error 10),
        // has an audio stream and has a positive volume; a zero volume or a silent file turns it
        // off without an error.
        if (null != tranMixAudio) { //如果参数设置了音频合并
            String audioPath = tranMixAudio.getFilePath(); //获取音频源地址
            if (!TextUtils.isEmpty(audioPath)) { //如果地址不为空

                MediaMetadata mediaMetadata = new MediaMetadata();//构造source_file多媒体信息
                MediaMetadata.MetaData audioMetaData = mediaMetadata.parse(audioPath);//获取source_file多媒体信息
                if (audioMetaData == null) {
                    LogUtil.instance().e(logTag, "doShortVideoProcess tranMixAudio source file : " + audioPath + "  parse error");
                    //原声音文件解析失败
                    return 10;
                }
                if (tranMixAudio.getMixVolume() > 0.0f && audioMetaData.hasAudio) {
                    LogUtil.instance().i(logTag, "doShortVideoProcess useAudioMerge ");
                    useAudioMerge = true;
                }
            }
        }

        // A global speed rate outside 0.5 to 2.0 is reset to 1.0 rather than rejected; for
        // example, 3.0 becomes 1.0 and the output keeps its original speed.
        TranSpeedRate tranSpeedRate = transcodePara.getChangeSpeed();
        if (tranSpeedRate != null) {
            float rate = tranSpeedRate.getSpeedRate();
            if (rate < 0.5 || rate > 2) {
                LogUtil.instance().w(logTag, "speed rate: " + rate + " < 0.5 or  > 2.0   so cancel tranSpeedRate");
                tranSpeedRate.setSpeedRate(1.0f);
            }
        } else {
            // With no speed given, a fresh TranSpeedRate is used so the setpts and atempo stages
            // below can read a rate without null checks.
            tranSpeedRate = new TranSpeedRate();
        }

        // Duration in milliseconds, as the later divisions by 1000 for seconds show. It is summed
        // over the files, then narrowed by a time cut and rescaled by the speed rate.
        int duration = 0; //   视频时长
        int fps = 0; //  视频帧率
        int inWidth = 0; //  输入视频的宽
        int inHeight = 0; //   输入视频的高
        int outWidth = 0; //    输出 视频的宽
        int outHeight = 0; //   输出 视频的高
        // Next ffmpeg input index. The single source is input 0, and in multi-file mode the files
        // are inputs 0 to n-1, so the mix-audio inputs start where this ends (1 or n).
        int inputIndex = 0; //  输入流序号
        boolean has_audio = false; //  原声音文件  有音频文件
        boolean useVideoFade = false; //视频淡入淡出过滤器
        boolean useTimeCut = false;// 原声音文件     有timecut 过滤器
        List<MediaMetadata.MetaData> metaDataList = new ArrayList<>(); //多媒体信息，原声音文件 列表
        /*解析多媒体信息*/
        if (isMultiFile) {

            // Each file must parse (error 8) and contain both video and audio (error 9); one bad
            // file stops the whole run.
            for (int i = 0; i < tranSource.getFilePaths().length; i++) {

                String filePath = tranSource.getFilePaths()[i];
                MediaMetadata mediaMetadata = new MediaMetadata();
                MediaMetadata.MetaData metaData = mediaMetadata.parse(filePath);
                if (metaData == null) {
                    LogUtil.instance().e(logTag, "doShortVideoProcess multiFile file : " + filePath + "  parse error");
                    //原声音文件解析失败
                    return 8;
                }
                LogUtil.instance().i(logTag, "parse multiFile " + i + " file: " + filePath);
                LogUtil.instance().i(logTag, metaData.toString());
                if (!metaData.hasVideo || !metaData.hasAudio) {
                    LogUtil.instance().e(logTag, "doShortVideoProcess multiFile " + i + " no video or audio" + filePath);
                    return 9;
                }

                // A valid per-file rate rescales that file's duration; for example, 10000 ms at
                // 2.0 becomes 5000 ms. originDuration keeps the unscaled length for the per-file
                // fade. An out-of-range rate is only logged.
                if (tranSource.getChangeSpeedRates() != null) {
                    float speedRate = tranSource.getChangeSpeedRates()[i];
                    if (speedRate >= 0.5 && speedRate <= 2) {
                        metaData.duration = (int) (metaData.duration * 1.0 / speedRate);
                        LogUtil.instance().w(logTag, "change speed rate " + speedRate + " so reset duration: " + metaData.duration + " originDuration is: " + metaData.originDuration);
                    } else {
                        LogUtil.instance().w(logTag, "change speed rate " + i + " is error: " + speedRate);
                    }
                }

                // The total length is the sum of the rate-adjusted durations, and the frame rate
                // is the highest found among the files.
                duration += metaData.duration;
                if (metaData.fps > fps) {
                    fps = metaData.fps; //找最大的帧率
                }
                // Width and height are swapped for 90 or 270 degree rotation, so later size maths
                // uses the displayed orientation; the swap is written into the metadata object
                // itself.
                if (metaData.rotation == 90 || metaData.rotation == 270) {
                    LogUtil.instance().w(logTag, "metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                    int temp = metaData.width;
                    metaData.width = metaData.height;
                    metaData.height = temp;
                }
                metaDataList.add(metaData);
            }

            // Without a positive merge size, the first file's already-rotated size becomes the
            // target for all files.
            if (!(tranSource.getMergeWidth() > 0 && tranSource.getMergeHeight() > 0)) {
                tranSource.setMergeWidth(metaDataList.get(0).width);
                tranSource.setMergeHeight(metaDataList.get(0).height);
            }

            outWidth = tranSource.getMergeWidth();
            outHeight = tranSource.getMergeHeight();

        } else {

            // Single source: the same parse and stream checks as in the multi-file loop, with
            // codes 8 and 9.
            MediaMetadata mediaMetadata = new MediaMetadata();
            String sourceFile = tranSource.getFilePaths()[0];
            MediaMetadata.MetaData metaData = mediaMetadata.parse(sourceFile);
            if (metaData == null) {
                LogUtil.instance().e(logTag, "doShortVideoProcess single source file : " + sourceFile + "  parse error");
                //原声音文件解析失败
                return 8;
            } else {
                LogUtil.instance().i(logTag, "parse source file: " + sourceFile);
                LogUtil.instance().i(logTag, metaData.toString());
                if (!(metaData.hasVideo && metaData.hasAudio)) {
                    LogUtil.instance().e(logTag, "doShortVideoProcess single source file no video or audio " + sourceFile);
                    return 9;
                }
                duration = metaData.duration;
                fps = metaData.fps;
                inWidth = metaData.width;
                inHeight = metaData.height;
                outWidth = inWidth;
                outHeight = inHeight;
                // Rotation swap for the single file; the output size starts out equal to the
                // displayed input size.
                if (metaData.rotation == 90 || metaData.rotation == 270) {
                    LogUtil.instance().w(logTag, "metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                    int temp = inWidth;
                    inWidth = inHeight;
                    outWidth = inWidth;
                    inHeight = temp;
                    outHeight = inHeight;
                }
                // The original-volume stage is planned only for a non-negative volume and only
                // when mixing is off; the mix block builds its own volume step.
                if (metaData.hasAudio && tranSource.getAudioVolume() >= 0 && !useAudioMerge) { //判断是原声音过滤器还是混合过滤器
                    has_audio = true; //有音频
                }
                // The first stage of the single-file video chain reads input 0 directly. Later
                // stages are appended with a leading semicolon, so this label has to come first.
                videoFilterGraph.append("[0:v]");
                //淡入淡出滤镜参数设置
                if (tranSource.getVideoFadeDuration() > 0 && tranSource.getVideoFadeDuration() < duration) {
                    // A fade needs a positive length shorter than the clip; otherwise the clip is
                    // left unfaded.
                    useVideoFade = true;
                }
                // The single source occupies input 0, so the mix audio becomes input 1.
                inputIndex = 1;
            }

        }

        // A crop is accepted only when it is positive and smaller than the current output in both
        // dimensions. A crop that is too large is logged and dropped, and a zero or negative one
        // is dropped without a log.
        boolean useCrop = false; //是否裁减
        TranCrop tranCrop = transcodePara.getCrop();
        if (tranCrop != null) {
            // Negative offsets are pulled to 0.
            if (tranCrop.getX() < 0) {
                tranCrop.setX(0);
            }
            if (tranCrop.getY() < 0) {
                tranCrop.setY(0);
            }

            if (tranCrop.getWidth() >= outWidth || tranCrop.getHeight() >= outHeight) {
                LogUtil.instance().e(logTag, "tranCrop width: " + tranCrop.getWidth() + " >= outWidth: " + outWidth +
                        " or tranCrop height: " + tranCrop.getHeight() + " >= outHeight: " + outHeight + "  so cancel tranCrop");
            } else if (tranCrop.getWidth() <= 0 || tranCrop.getHeight() <= 0) {

            } else {
                // An origin that would push the crop past the frame is moved back to fit. Example:
                // outWidth 1280, crop width 720 and x 800 give x 560.
                if (tranCrop.getWidth() + tranCrop.getX() > outWidth) {
                    tranCrop.setX(outWidth - tranCrop.getWidth());
                }
                if (tranCrop.getHeight() + tranCrop.getY() > outHeight) {
                    tranCrop.setY(outHeight - tranCrop.getHeight());
                }
                useCrop = true;
                LogUtil.instance().i(logTag, "doShortVideoProcess useCrop  " + tranCrop.toString());
            }

        }

        // Scale is on by default and turned off for a missing object or for a ratio outside the
        // open range 0 to 1, so it can only shrink the picture.
        boolean useScale = true;
        //缩放处理
        TranScale tranScale = transcodePara.getScale();
        if (tranScale != null) {
            float ratio = tranScale.getRatio();
            if (ratio <= 0 || ratio >= 1) {
                useScale = false;
                LogUtil.instance().w(logTag, "tranScale ratio = " + tranScale.getRatio() + " so cancel tranScale");
            } else {
                // The ratio applies to the cropped size when a crop is active. Example: crop
                // 1000x600 at ratio 0.5 gives 500x300; the int cast truncates, so 0.3 of 1001
                // gives 300.
                if (useCrop) {
                    outWidth = tranCrop.getWidth();
                    outHeight = tranCrop.getHeight();
                }
                tranScale.width = (int) (outWidth * ratio);
                tranScale.height = (int) (outHeight * ratio);
                LogUtil.instance().i(logTag, "tranScale ratio = " + tranScale.getRatio() + " so set width = "
                        + tranScale.width + " height = " + tranScale.height);
            }
        } else {
            useScale = false;
        }

        // Time-cut values are clamped against the current duration: an out-of-range start becomes
        // 0, an out-of-range length becomes 0, and a cut that runs past the end is shortened.
        TranTimeCut tranTimeCut = transcodePara.getTimeCut();
        if (tranTimeCut != null) {

            if (tranTimeCut.getStart() < 0 || tranTimeCut.getStart() > duration) {
                tranTimeCut.setStart(0);
            }
            if (tranTimeCut.getDuration() < 0 || tranTimeCut.getDuration() > duration) {
                tranTimeCut.setDuration(0);
            }
            // Example: duration 10000, start 8000 and length 5000 pass the range checks, but 13000
            // exceeds 10000, so the length becomes 2000.
            if (tranTimeCut.getStart() + tranTimeCut.getDuration() > duration) {
                tranTimeCut.setDuration(duration - tranTimeCut.getStart());
            }

            // The cut is used only if some length remains. The duration then becomes the cut
            // length, which feeds the fade timing and the total passed to the native call.
            if (tranTimeCut.getStart() >= 0 && tranTimeCut.getDuration() > 0) {
                useTimeCut = true;
                duration = tranTimeCut.getDuration();
                LogUtil.instance().i(logTag, "doShortVideoProcess useTimeCut  " + tranTimeCut.toString());
            }

        }
        //设置画面亮度、对比度、饱和度、色相和锐度。
        boolean useFilter = false; //是否使用过滤器
        TranFilter tranFilter = transcodePara.getFilter();
        if (tranFilter != null) {
            // The colour filter is enabled only when at least one value differs from brightness 0,
            // contrast 1, hue 0, saturation 1 or sharpness 0.
            if (tranFilter.getBrightness() != 0.0f ||
                    tranFilter.getContrast() != 1.0f ||
                    tranFilter.getHue() != 0.0f ||
                    tranFilter.getSaturation() != 1.0f ||
                    tranFilter.getSharpenness() != 0.0f) {
                useFilter = true;
                LogUtil.instance().i(logTag, "doShortVideoProcess useFilter  " + tranFilter.toString());
            }
        }

        // Final output size: scale takes priority over crop, since the scaled size was already
        // derived from the crop size.
        if (useScale) { //判断输出文件，高宽
            outWidth = tranScale.width;
            outHeight = tranScale.height;
        } else if (useCrop) {
            outWidth = tranCrop.getWidth();
            outHeight = tranCrop.getHeight();
        }
        LogUtil.instance().i(logTag, "finally outWidth = " + outWidth +
                " outHeight = " + outHeight);
        // Outputs whose area is below 176x144 (25344 pixels) are refused with error 11. Only the
        // area is checked, so 300x90 (27000) passes.
        if (outWidth * outHeight < 176 * 144) {
            LogUtil.instance().e(logTag, "outWidth * outHeight < 176*144 so cancel transcode");
            return 11;
        }
        boolean useWaterMark = false;
        //水印过滤器  直接在 所有需要输出的 文件 上 覆盖水印
        TranWaterMark[] tranWaterMarks = transcodePara.getWaterMarks();
        // Still watermarks are checked in order. The first one with no bitmap, a negative start or
        // a non-positive duration ends the loop, so marks after it get no pixel buffer.
        if (tranWaterMarks != null && tranWaterMarks.length > 0) {
            for (TranWaterMark mark : tranWaterMarks) {
                //获取水印的图片bitmap
                Bitmap bitmap = mark.getBitmap();
                if (bitmap == null || mark.getStart() < 0 || mark.getDuration() <= 0) {
                    LogUtil.instance().e(logTag, "WaterMark para error bitmap:" + bitmap + " start: " + mark.getStart() +
                            " duration: " + mark.getDuration());
                    break;
                }
                //说明水印比 原视频的大，直接进行缩放
                if (bitmap.getWidth() > outWidth || bitmap.getHeight() > outHeight) {
                    // An oversized mark is rescaled to half the output width with its aspect kept,
                    // using integer maths: a 640-wide output and an 800x400 bitmap give 320x160.
                    // The scaled bitmap replaces the one in the mark.
                    LogUtil.instance().w(logTag, "WaterMark size is bigger than video size so scale WaterMark");
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            outWidth / 2,
                            bitmap.getHeight() * (outWidth / 2) / bitmap.getWidth(),
                            false
                    );
                    mark.setBitmap(bitmap);
                }
                // Raw pixels are copied into a heap buffer sized by getByteCount and kept on the
                // mark as a byte array.
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                //将位图的像素复制到指定的缓冲区
                bitmap.copyPixelsToBuffer(byteBuffer);
                mark.bitmapBuffer = byteBuffer.array();
                //获取水印
                useWaterMark = true;
            }
        }

        boolean useDynamicWater = false; //是否使用动态水印
        //动态水印
        TranDynamicWater dynamicWater = transcodePara.getDynamicWater();
        // Animated watermark frames are used only with a non-empty frame array, a non-negative
        // start and a positive duration; every frame then gets a pixel buffer, in array order.
        if (dynamicWater != null && dynamicWater.getBitmapArray() != null && dynamicWater.getBitmapArray().length > 0
                && dynamicWater.getStart() >= 0 && dynamicWater.getDuration() > 0) {
            useDynamicWater = true;
            dynamicWater.bufferArray = new ArrayList<>(dynamicWater.getBitmapArray().length);
            for (int i = 0; i < dynamicWater.getBitmapArray().length; i++) {
                Bitmap bitmap = dynamicWater.getBitmapArray()[i];
                // Oversized frames are scaled to half the output width and half the output height,
                // so their aspect is not kept; for a 1280x720 output, every oversized frame
                // becomes 640x360.
                if (bitmap.getWidth() > outWidth || bitmap.getHeight() > outHeight) {
                    LogUtil.instance().w(logTag, "TranDynamicWater size is bigger than video size so scale TranDynamicWater");
                    bitmap = Bitmap.createScaledBitmap(bitmap, outWidth / 2, outHeight / 2, false);
                    dynamicWater.getBitmapArray()[i] = bitmap;
                    LogUtil.instance().w(logTag, "TranDynamicWater reset size width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(byteBuffer);
                dynamicWater.bufferArray.add(byteBuffer.array());
            }
        }

        // A codec object is created only for the colour filter or either kind of watermark;
        // otherwise videoCodec stays null and the native call receives false for that flag.
        if (useFilter || useWaterMark || useDynamicWater) {
            if (videoCodec == null) {
                videoCodec = new lsVideoMediaCodec();
            }
        }
        // Set-up needs the final output size, so it runs after all size adjustments; it happens
        // only while a context is held.
        if (videoCodec != null && this.context != null) {
            videoCodec.init(context, outWidth, outHeight, useFilter);
            if (useFilter) {
                videoCodec.setFilterParams(tranFilter.getBrightness(), tranFilter.getContrast(), tranFilter.getSaturation(), tranFilter.getHue(), tranFilter.getSharpenness());
            }
            if (useWaterMark) {
                videoCodec.setWaterMarks(tranWaterMarks);
            }
            if (useDynamicWater) {
                videoCodec.setDynamicWater(dynamicWater);
            }
        }

        // Stage counting: multi-file mode adds a concat stage to both chains.
        if (isMultiFile) {
            videoFilterCount += 1; //视频滤镜实例
            audioFilterCount += 1; //音频滤镜实例
        }

        if (useCrop) {
            videoFilterCount += 1;
        }
        // The setpts speed stage is always emitted, so videoFilterCount is never below 1.
        videoFilterCount += 1; //又加1
        if (useScale) {
            videoFilterCount += 1;
        }

        if (useVideoFade) {
            videoFilterCount += 1;
        }

        // Mixing replaces the separate volume stage, so has_audio is cleared here and the mix
        // block applies the original volume instead.
        if (useAudioMerge) {
            audioFilterCount += 1;
            has_audio = false;
        }
        if (has_audio) {
            audioFilterCount += 1;
        }
        // The atempo stage is always emitted, so audioFilterCount is at least 1.
        audioFilterCount += 1; //音频一个

        // Position of the next stage in each main chain: a stage reads [v(N-1)] or [a(N-1)] and,
        // unless it is the last one, writes [vN] or [aN].
        int videoIndex = 0;
        int audioIndex = 0;

        if (isMultiFile) {
            // Per-file speed applies only when an array is present; its entries are read by file
            // index for every file.
            boolean hasSpeedRate = tranSource.getChangeSpeedRates() != null && tranSource.getChangeSpeedRates().length > 0;
            //每个文件先缩放、裁剪、填充到合成尺寸，再拼接
            for (int i = 0; i < tranSource.getFilePaths().length; i++) {
                // Per-file plan: fit the file inside the merge size with its aspect kept, trim it
                // when needed so the scaled size is whole, then pad it with black to the exact
                // merge size.
                int widthInner = tranSource.getMergeWidth();
                int heightInner = tranSource.getMergeHeight();
                boolean needScale = false;
                boolean needPad = false;
                boolean needCrop = false;
                int tempWidth = widthInner;
                int tempHeight = heightInner;
                int cropWidth = 0;
                int cropHeight = 0;
                int cropX = 0;
                int cropY = 0;

                MediaMetadata.MetaData metaData = metaDataList.get(i);
                int sourceWidth = metaData.width;
                int sourceHeight = metaData.height;
                // Aspect comparison: a source wider than the target is fitted to the target width,
                // and a taller one to the target height.
                double ratio_out = widthInner * 1.0 / heightInner;
                double ratio = sourceWidth * 1.0 / sourceHeight;
                if (ratio > ratio_out) {

                    // Fitting the width gives height = h * W / w, which must be a whole number. If
                    // it is not, the smallest delta that makes (W + delta) * h divisible by w is
                    // found; the file is scaled that much wider, then cropped back to W, centred.
                    // Example: merge 100x100, source 300x200: delta 2, scale=102x68,
                    // crop=100:68:1:0, pad=100:100:0:16.
                    if (metaData.height * widthInner % metaData.width != 0) {
                        int delta = 0;
                        while (((widthInner + delta) * metaData.height) % metaData.width != 0) {
                            delta += 1;
                        }
                        tempWidth = widthInner + delta;
                        tempHeight = (widthInner + delta) * metaData.height / metaData.width;
                        cropWidth = widthInner;
                        cropHeight = tempHeight;
                        cropX = delta / 2;
                        needCrop = true;
                    } else {
                        // Exact case, for example 1920x1080 into 720x1280: the height is 405, so
                        // the chain is scale=720x405, then pad=720:1280:0:437.
                        tempHeight = metaData.height * widthInner / metaData.width;
                    }

                    // Scaling is skipped only when the fitted width already equals the source
                    // width.
                    if (tempWidth != metaData.width) {
                        needScale = true;
                    }

                    // A pad always follows in this branch, because the fitted height is below the
                    // merge height.
                    needPad = true;

                } else if (ratio < ratio_out) {

                    // Mirror of the wider case for taller sources: the height is fitted, a delta
                    // is added to it until the width is whole, and the extra is cropped equally
                    // from top and bottom (cropY = delta / 2).
                    if (metaData.width * heightInner % metaData.height != 0) {
                        int delta = 0;
                        while ((metaData.width * (heightInner + delta)) % metaData.height != 0) {
                            delta += 1;
                        }
                        tempWidth = metaData.width * (heightInner + delta) / metaData.height;
                        tempHeight = heightInner + delta;
                        cropWidth = tempWidth;
                        cropHeight = heightInner;
                        cropY = delta / 2;
                        needCrop = true;
                    } else {
                        tempWidth = metaData.width * heightInner / metaData.height;

                    }

                    if (tempHeight != metaData.height) {
                        needScale = true;
                    }

                    needPad = true;

                } else {

                    // Equal aspect, checked again with integer cross-multiplication: a scale to
                    // the merge size is needed only when the widths differ, and no pad or crop is
                    // planned.
                    if (metaData.width * heightInner == metaData.height * widthInner) {
                        //如果 原视频 和 需要转码的视频，长宽比是一致的
                        if (metaData.width == widthInner) {
                            //如果原视频和希望转换的视频是一样的不需要对视频进行缩放
                        } else {
                            needScale = true;
                        }
                    }

                }

                // A fade as long as this file resets the shared fade setting to 0, which also
                // turns fading off for every later file.
                if (tranSource.getVideoFadeDuration() >= metaData.duration) {
                    LogUtil.instance().w(logTag, "VideoFadeDuration >= source file duration so reset 0");
                    tranSource.setVideoFadeDuration(0);
                }
                //视频分辨率过滤器
                int videoFilterNum = tranSource.getVideoFadeDuration() > 0 ? 1 : 0;
                // videoFilterNum counts this file's stages, so the last one emitted writes [vout
                // i] and the earlier ones write [vinner i_k].
                if (needScale) videoFilterNum += 1;
                if (needCrop) videoFilterNum += 1;
                if (needPad) videoFilterNum += 1;
                if (hasSpeedRate) videoFilterNum += 1;

                // Position within this file's chain: a stage at 0 reads the raw [i:v], and any
                // later stage reads the previous [vinner i_(index-1)].
                int index = 0;
                //淡入淡出处理
                if (tranSource.getVideoFadeDuration() > 0) {
                    // The per-file fade runs before the speed stage, so its fade-out start is
                    // taken from originDuration, the unscaled length, converted to seconds.
                    videoFadeGraph.append("[");
                    //输入的视频
                    videoFadeGraph.append(inputIndex);
                    videoFadeGraph.append(":v]");
                    videoFadeGraph.append("fade=t=in:st=0:d=");
                    videoFadeGraph.append(tranSource.getVideoFadeDuration() / 1000);
                    videoFadeGraph.append(":alpha=0");
                    videoFadeGraph.append(",");
                    videoFadeGraph.append("fade=t=out:st=");
                    videoFadeGraph.append((metaData.originDuration - tranSource.getVideoFadeDuration()) / 1000);
                    videoFadeGraph.append(":d=");
                    videoFadeGraph.append(tranSource.getVideoFadeDuration() / 1000);
                    videoFadeGraph.append(":alpha=0");
                    // The fade writes [vout i] only when it is the only stage for this file.
                    if (videoFilterNum - 1 > 0) {
                        videoFadeGraph.append("[vinner" + i + "_" + index);
                    } else {
                        videoFadeGraph.append("[vout" + i);
                    }
                    videoFadeGraph.append("];");
                    index += 1;
                }
                // Scale to the fitted size, which can exceed the merge size by delta before the
                // crop.
                if (needScale) {
                    if (index == 0) {
                        videoFadeGraph.append("[");
                        videoFadeGraph.append(inputIndex);
                        videoFadeGraph.append(":v]");
                    } else {
                        videoFadeGraph.append("[vinner" + i + "_" + (index - 1) + "]");
                    }

                    videoFadeGraph.append(scaleFilterName);
                    videoFadeGraph.append(tempWidth);
                    videoFadeGraph.append("x");
                    videoFadeGraph.append(tempHeight);

                    if (index < videoFilterNum - 1) {
                        videoFadeGraph.append("[vinner" + i + "_" + index);
                    } else {
                        videoFadeGraph.append("[vout" + i);
                    }
                    videoFadeGraph.append("];");
                    index += 1;
                }
                if (needCrop) {
                    if (index == 0) {
                        videoFadeGraph.append("[");
                        videoFadeGraph.append(inputIndex);
                        videoFadeGraph.append(":v]");
                    } else {
                        videoFadeGraph.append("[vinner" + i + "_" + (index - 1) + "]");
                    }

                    videoFadeGraph.append(cropFilterName);
                    videoFadeGraph.append(cropWidth);
                    videoFadeGraph.append(":");
                    videoFadeGraph.append(cropHeight);
                    videoFadeGraph.append(":");
                    videoFadeGraph.append(cropX);
                    videoFadeGraph.append(":");
                    videoFadeGraph.append(cropY);

                    if (index < videoFilterNum - 1) {
                        videoFadeGraph.append("[vinner" + i + "_" + index);
                    } else {
                        videoFadeGraph.append("[vout" + i);
                    }
                    videoFadeGraph.append("];");
                    index += 1;
                }
                if (needPad) {
                    if (index == 0) {
                        videoFadeGraph.append("[");
                        videoFadeGraph.append(inputIndex);
                        videoFadeGraph.append(":v]");
                    } else {
                        videoFadeGraph.append("[vinner" + i + "_" + (index - 1) + "]");
                    }

                    videoFadeGraph.append(padFilterName);
                    videoFadeGraph.append(tranSource.getMergeWidth());
                    videoFadeGraph.append(":");
                    videoFadeGraph.append(tranSource.getMergeHeight());
                    videoFadeGraph.append(":");
                    // Pad offsets centre the picture; they are measured from the cropped size when
                    // a crop ran, otherwise from the fitted size.
                    if (needCrop) {
                        videoFadeGraph.append((tranSource.getMergeWidth() - cropWidth) / 2);
                        videoFadeGraph.append(":");
                        videoFadeGraph.append((tranSource.getMergeHeight() - cropHeight) / 2);
                    } else {
                        videoFadeGraph.append((tranSource.getMergeWidth() - tempWidth) / 2);
                        videoFadeGraph.append(":");
                        videoFadeGraph.append((tranSource.getMergeHeight() - tempHeight) / 2);
                    }

                    videoFadeGraph.append(":black");
                    if (index < videoFilterNum - 1) {
                        videoFadeGraph.append("[vinner" + i + "_" + index);
                    } else {
                        videoFadeGraph.append("[vout" + i);
                    }
                    videoFadeGraph.append("];");
                    index += 1;
                }
                if (hasSpeedRate) {
                    if (index == 0) {
                        videoFadeGraph.append("[");
                        videoFadeGraph.append(inputIndex);
                        videoFadeGraph.append(":v]");
                    } else {
                        videoFadeGraph.append("[vinner" + i + "_" + (index - 1) + "]");
                    }
                    videoFadeGraph.append(setptsName);
                    // The setpts factor is the inverse of the rate, so 2.0 gives 0.5*PTS and plays
                    // twice as fast; the audio side uses atempo with the rate itself.
                    videoFadeGraph.append(1.0f / tranSource.getChangeSpeedRates()[i]);
                    videoFadeGraph.append("*PTS");
                    // The pre-decrement compares against the position of the last stage. Speed is
                    // always the last stage, so index equals that position here and the label is
                    // always [vout i].
                    if (index < --videoFilterNum) {
                        videoFadeGraph.append("[vinner" + i + "_" + index);
                    } else {
                        videoFadeGraph.append("[vout" + i);
                    }

                    videoFadeGraph.append("];");
                }

                // Concat takes [vout i] when any stage ran; needCrop is not tested because it is
                // only ever set together with needPad.
                if (tranSource.getVideoFadeDuration() > 0 || needScale || needPad || hasSpeedRate) {
                    videoConcatGraph.append("[vout");
                    videoConcatGraph.append(inputIndex);
                    videoConcatGraph.append("]");
                } else {
                    videoConcatGraph.append("[");
                    videoConcatGraph.append(inputIndex);
                    videoConcatGraph.append(":v]");
                }

                // Without per-file speed, the raw audio streams feed concat directly; with it, the
                // atempo outputs [aout i] are listed further down instead.
                if (!hasSpeedRate) {
                    audioConcatGraph.append("[");
                    audioConcatGraph.append(i);
                    audioConcatGraph.append(":a]");
                }

                inputIndex += 1;
            }

            // The video concat joins n streams into one. Its output is [v0] because multi-file
            // mode always plans the concat plus the speed stage, and the stages after it read that
            // label.
            videoConcatGraph.append("concat=");
            videoConcatGraph.append("n=");
            videoConcatGraph.append(tranSource.getFilePaths().length);
            videoFilterGraph.append(videoFadeGraph);
            videoFilterGraph.append(videoConcatGraph);
            videoFilterGraph.append(":v=1:a=0[v");
            if (videoFilterCount - 1 > 0) {
                videoFilterGraph.append(0);
            }
            videoFilterGraph.append("]");

            // The audio concat trailer comes right after the raw labels when no per-file speed is
            // used, or after the [aout i] labels below when it is.
            if (!hasSpeedRate) {
                audioConcatGraph.append("concat=");
                audioConcatGraph.append("n=");
                audioConcatGraph.append(tranSource.getFilePaths().length);
            }

            // Per-file audio speed: [i:a]atempo=rate[aout i], with each output then listed as a
            // concat input.
            for (int i = 0; i < tranSource.getFilePaths().length; i++) {

                if (hasSpeedRate) {
                    float speedRate = tranSource.getChangeSpeedRates()[i];
                    atempoGraph.append("[");
                    atempoGraph.append(i);
                    atempoGraph.append(":a]");
                    atempoGraph.append("atempo=");
                    atempoGraph.append(speedRate);
                    atempoGraph.append("[aout");
                    atempoGraph.append(i);
                    atempoGraph.append("];");
                    audioConcatGraph.append("[aout");
                    audioConcatGraph.append(i);
                    audioConcatGraph.append("]");
                }
            }

            // The leading semicolon separates the audio graph from the video graph it is appended
            // to; atempoGraph is empty without per-file speed.
            audioFilterGraph.append(";").append(atempoGraph);

            if (hasSpeedRate) {
                audioConcatGraph.append("concat=");
                audioConcatGraph.append("n=");
                audioConcatGraph.append(tranSource.getFilePaths().length);
            }

            audioFilterGraph.append(audioConcatGraph);
            audioFilterGraph.append(":v=0:a=1[a");
            // audioFilterCount is at least 2 here (the concat plus the final atempo), so the
            // concat output is [a0].
            if (audioFilterCount - 1 > 0) {
                audioFilterGraph.append(0);
                audioFilterGraph.append("]");
            } else {
                audioFilterGraph.append("out]");
            }

            // The main-chain stages that follow read [v0] and [a0], the concat outputs.
            videoIndex = 1;
            audioIndex = 1;
        }

        // Whole-output crop. In single-file mode it is the first stage, so it follows [0:v]
        // directly, with no separator.
        if (useCrop) {
            if (videoIndex > 0)
                videoFilterGraph.append(";[v" + (videoIndex - 1) + "]");
            videoFilterGraph.append(cropName);
            videoFilterGraph.append("=");
            videoFilterGraph.append(tranCrop.getWidth());
            videoFilterGraph.append(":");
            videoFilterGraph.append(tranCrop.getHeight());
            videoFilterGraph.append(":");
            videoFilterGraph.append(tranCrop.getX());
            videoFilterGraph.append(":");
            videoFilterGraph.append(tranCrop.getY());
            videoFilterGraph.append("[v");
            if (videoIndex < videoFilterCount - 1) {
                videoFilterGraph.append(videoIndex);
            }
            videoFilterGraph.append("]");
            videoIndex += 1;
        }

        // Global speed stage, emitted on every run; a rate of 1.0 gives 1.0*PTS.
        if (videoIndex > 0)
            videoFilterGraph.append(";[v" + (videoIndex - 1) + "]");
        videoFilterGraph.append(setptsName);
        videoFilterGraph.append(1.0 / tranSpeedRate.getSpeedRate());
        videoFilterGraph.append("*PTS");
        videoFilterGraph.append("[v");
        if (videoIndex < videoFilterCount - 1) {
            videoFilterGraph.append(videoIndex);
        }
        videoFilterGraph.append("]");
        videoIndex += 1;
        // Duration is rescaled to the new timeline: 10000 ms at rate 2.0 becomes 5000 ms.
        duration = (int) (duration * 1.0 / tranSpeedRate.getSpeedRate());

        // Scale to the size computed earlier from the crop size and the ratio.
        if (useScale) {
            if (videoIndex > 0)
                videoFilterGraph.append(";[v" + (videoIndex - 1) + "]");
            videoFilterGraph.append(scaleFilterName);
            videoFilterGraph.append(tranScale.width);
            videoFilterGraph.append("x");
            videoFilterGraph.append(tranScale.height);
            videoFilterGraph.append("[v");
            if (videoIndex < videoFilterCount - 1) {
                videoFilterGraph.append(videoIndex);
            }
            videoFilterGraph.append("]");
            videoIndex += 1;
        }

        //淡入淡出器，使得输出流从黑色逐渐淡出或淡入到黑色
        if (useVideoFade) {
            // Single-file fade. With a time cut, the fade-in starts at the cut start and the
            // fade-out at start + duration - fade. Without one, 10000 ms and a 2000 ms fade give a
            // fade-in from 0 to 2 s and a fade-out starting at 8 s. The duration used here has
            // already been divided by the speed rate.
            if (videoIndex > 0)
                videoFilterGraph.append(";[v" + (videoIndex - 1) + "]");
            videoFilterGraph.append("fade=t=in:st=");
            if (useTimeCut) {
                videoFilterGraph.append(tranTimeCut.getStart() / 1000);
            } else {
                videoFilterGraph.append("0");
            }
            videoFilterGraph.append(":d=");
            videoFilterGraph.append(tranSource.getVideoFadeDuration() / 1000);
            videoFilterGraph.append(",");
            videoFilterGraph.append("fade=t=out:st=");
            if (useTimeCut)
                videoFilterGraph.append((tranTimeCut.getStart() + duration - tranSource.getVideoFadeDuration()) / 1000);
            else
                videoFilterGraph.append((duration - tranSource.getVideoFadeDuration()) / 1000);
            videoFilterGraph.append(":d=");
            videoFilterGraph.append(tranSource.getVideoFadeDuration() / 1000);
            videoFilterGraph.append("[v");
            if (videoIndex < videoFilterCount - 1) {
                videoFilterGraph.append(videoIndex);
            }
            videoFilterGraph.append("]");
        }

        // Because the speed stage is always counted, the else branch runs: it sets useFilter, so
        // the video chain is always part of filterGraph and the native call is told to filter.
        if (videoFilterCount == 0) {
            videoFilterGraph.append("concat=n=1:v=1:a=0[v]");
        } else {
            useFilter = true;
        }

        if (has_audio) {
            //原音量过滤器音量必须是0-2
            if (tranSource.getAudioVolume() < 0 || tranSource.getAudioVolume() > 2) {
                // A volume above 2 falls back to 1.0 (3.0 becomes 1.0); a negative one never gets
                // here, since has_audio required a non-negative volume.
                tranSource.setAudioVolume(1.0f);
            }
            // The volume stage reads the concat output [a(N-1)] when one exists, otherwise the raw
            // [0:a].
            if (audioIndex > 0) {
                audioFilterGraph.append(";[a" + (audioIndex - 1) + "]");
            } else {
                audioFilterGraph.append(";[0:a]");
            }
            audioFilterGraph.append("volume=");
            audioFilterGraph.append(tranSource.getAudioVolume());
            audioFilterGraph.append("[a");
            if (audioIndex < audioFilterCount - 1) {
                audioFilterGraph.append(audioIndex);
                audioFilterGraph.append("]");
            } else {
                audioFilterGraph.append("out]");
            }
            audioIndex += 1;
        }

        // The global atempo stage reads the previous audio stage or [0:a]. It writes [aout] when
        // it is the last planned stage, which is always the case when mixing is off.
        if (audioIndex > 0) {
            audioFilterGraph.append(";[a" + (audioIndex - 1) + "]");
        } else {
            audioFilterGraph.append(";[0:a]");
        }
        audioFilterGraph.append(atempoName);
        audioFilterGraph.append(tranSpeedRate.getSpeedRate());
        audioFilterGraph.append("[a");
        if (audioIndex < audioFilterCount - 1) {
            audioFilterGraph.append(audioIndex);
            audioFilterGraph.append("]");
        } else {
            audioFilterGraph.append("out]");
        }

        audioIndex += 1;

        // Number of times the mix audio is repeated in the graph; it stays 0 when mixing is off
        // and is passed to the native call along with the mix path.
        int loopCount = 0;
        if (useAudioMerge) {

            // Both volumes fall back to 1.0 when they lie outside 0 to 2.
            if (tranSource.getAudioVolume() < 0 || tranSource.getAudioVolume() > 2) {
                tranSource.setAudioVolume(1.0f);
            }
            if (tranMixAudio.getMixVolume() < 0 || tranMixAudio.getMixVolume() > 2) {
                tranMixAudio.setMixVolume(1.0f);
            }

            if (audioIndex > 0) {
                audioFilterGraph.append(";[a" + (audioIndex - 1) + "]");
            } else {
                audioFilterGraph.append(";[0:a]");
            }
            // The main track, already speed-adjusted, is resampled to 44100 Hz and set to the
            // source volume, which makes it [ainner0], the first amix input.
            audioFilterGraph.append("aformat=sample_rates=44100,");
            audioFilterGraph.append("volume=");
            audioFilterGraph.append(tranSource.getAudioVolume());
            audioFilterGraph.append("[ainner0];");

            // A mix fade that is negative or longer than the final output is dropped.
            if (tranMixAudio.getFadeDuration() < 0 || tranMixAudio.getFadeDuration() > duration) {
                tranMixAudio.setFadeDuration(0);
            }

            boolean useAudioLoop = false;

            MediaMetadata mediaMetadata = new MediaMetadata();
            MediaMetadata.MetaData metaData = mediaMetadata.parse(tranMixAudio.getFilePath());
            // A mix fade longer than the mix file is dropped too, so its fade-out never starts before 0.
            if (tranMixAudio.getFadeDuration() > metaData.duration) tranMixAudio.setFadeDuration(0);
            // A mix shorter than the output is repeated with loopCount = duration / mixDuration +
            // 1; for example, 25000 ms over a 10000 ms mix gives 3 copies. Each copy reads its own
            // input index, counting up from inputIndex, and amix later trims the surplus.
            if (duration > metaData.duration) {
                //如果音频文件长度小于视频文件长度，进行for循环=视频文件长度/音频文件长度+1
                loopCount = duration / metaData.duration + 1;
                // Every copy gets the same chain: a fade-in and a fade-out within the mix file's
                // own length, resampling to 44100 Hz, then the mix volume.
                if (tranMixAudio.getFadeDuration() >= 0) {
                    audioFadeGraph.append("afade=t=in:st=0:d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration() / 1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("afade=t=out:st=");
                    audioFadeGraph.append((metaData.duration - tranMixAudio.getFadeDuration()) / 1000);
                    audioFadeGraph.append(":d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration() / 1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("aformat=sample_rates=44100,");
                    audioFadeGraph.append("volume=");
                    audioFadeGraph.append(tranMixAudio.getMixVolume());
                } else {
                    tranMixAudio.setFadeDuration(0);
                }

                StringBuilder mixStrB = new StringBuilder();
                // Each copy reads [inputIndex+i:a] and writes [ainner i+1], and the labels are
                // collected in order for the concat that yields [aloop]. With 3 copies and
                // inputIndex 1, that means inputs 1, 2 and 3 and labels [ainner1] to [ainner3].
                for (int i = 0; i < loopCount; i++) {
                    useAudioLoop = true;
                    StringBuilder innerStr = new StringBuilder();
                    innerStr.append("[ainner").append((i + 1) + "]");
                    mixStrB.append(innerStr).append(" ");
                    audioFilterGraph.append("[" + (inputIndex + i) + ":a]");
                    audioFilterGraph.append(" ");
                    audioFilterGraph.append(audioFadeGraph);
                    audioFilterGraph.append(innerStr);
                    audioFilterGraph.append(";");
                }
                audioFilterGraph.append(mixStrB);
                audioFilterGraph.append(" concat=n=").append(loopCount).append(":v=0:a=1").append(loopLabel);
            } else {
                // A mix at least as long as the output is used once: input [inputIndex:a] goes
                // through the same chain into [ainner1], then through a one-input concat to
                // [aloop].
                if (tranMixAudio.getFadeDuration() >= 0) {
                    audioFadeGraph.append("afade=t=in:st=0:d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration() / 1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("afade=t=out:st=");
                    audioFadeGraph.append((metaData.duration - tranMixAudio.getFadeDuration()) / 1000);
                    audioFadeGraph.append(":d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration() / 1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("aformat=sample_rates=44100,");
                    audioFadeGraph.append("volume=");
                    audioFadeGraph.append(tranMixAudio.getMixVolume());
                }
                loopCount = 1;
                StringBuilder mixStrB = new StringBuilder();
                StringBuilder innerStr = new StringBuilder();
                mixStrB.append("[" + inputIndex + ":a]");
                innerStr.append("[ainner").append(loopCount + "]");
                audioFilterGraph.append(mixStrB);
                audioFilterGraph.append(" ");
                audioFilterGraph.append(audioFadeGraph);
                audioFilterGraph.append(innerStr);
                audioFilterGraph.append(";");
                audioFilterGraph.append(innerStr).append(" ");
                audioFilterGraph.append(" concat=n=").append(loopCount).append(":v=0:a=1").append(loopLabel);
            }

            // Both branches give the same two amix inputs, [ainner0] and [aloop].
            if (useAudioLoop) {
                audioFilterGraph.append(";[ainner0]");
                audioFilterGraph.append(loopLabel);
            } else {
                audioFilterGraph.append(";[ainner0]");
                audioFilterGraph.append("[aloop]");
            }

            // duration=first makes the mix end with the main track, cutting off any surplus from
            // the repeated copies; dropout_transition sets, in seconds, how long amix takes to
            // renormalise the volume when an input ends.
            audioFilterGraph.append("amix=inputs=2:duration=first:dropout_transition=2");
            audioFilterGraph.append("[aout]");
        } else {
            if (audioIndex == 0) {
                audioFilterGraph.append(";[0:a]concat=n=").append("1:v=0:a=1[aout]");
            }
        }

        // useFilter is true by now, so the video chain always comes first and the audio graph,
        // which starts with a semicolon, follows it.
        if (useFilter) {
            filterGraph.append(videoFilterGraph);
        }

        filterGraph.append(audioFilterGraph);

        if (useTimeCut) {
            // ss_m holds the minutes within the hour and ss_s the remaining seconds, written as HH:MM:SS.
            // Example: start 75000 ms gives 00:01:15, and 3915000 ms gives 01:05:15.
            int ss_m = tranTimeCut.getStart() / 1000 / 60 % 60;
            int ss_s = tranTimeCut.getStart() / 1000 % 60;
            StringBuilder sb_m = new StringBuilder();
            StringBuilder sb_s = new StringBuilder();
            if (ss_m < 10)
                sb_m.append("0");
            sb_m.append(ss_m);
            if (ss_s < 10)
                sb_s.append("0");
            sb_s.append(ss_s);
            // The hour field is the whole number of hours in the start, printed with two digits.
            timeArgs.append(String.format(Locale.US, "%02d", tranTimeCut.getStart() / 3600000));
            timeArgs.append(":");
            timeArgs.append(sb_m);
            timeArgs.append(":");
            timeArgs.append(sb_s);

            // The -t value is the cut length in whole seconds; for example, 2500 ms becomes 2.
            durationValue.append(tranTimeCut.getDuration() / 1000);
        }

        // A frame rate of 0 or below from the metadata falls back to 30, since it feeds the
        // bitrate.
        if (fps <= 0) {
            //默认30帧
            fps = 30;
        }
        // The bitrate is 0.11 bits per pixel per frame, computed in long so the product cannot
        // overflow an int. It uses the final output size after crop and scale: 1280x720 at 30 fps
        // gives 3041280.
        int bitrate = (int) ((long) outWidth * outHeight * fps * 11 / 100);
        LogUtil.instance().i(logTag, "outWidth = " + outWidth +
                " outHeight = " + outHeight + "  set bitrate = " + bitrate);
        bitrateValue.append(bitrate);

        // In multi-file mode no single source path is passed; the path array carries the inputs.
        String sourceFile = null;
        if (!isMultiFile) {
            sourceFile = tranSource.getFilePaths()[0];
        }
        // The mix path is passed even when mixing was turned off; useAudioMerge is passed
        // alongside it.
        String audioSource = tranMixAudio == null ? null : tranMixAudio.getFilePath();

        // The native progress callback is registered only when the caller supplied one, and it is
        // cleared from the parameters after the run.
        TranscodingNative.NativeCallBack nativeCallBack = transcodePara.getOut().getCallBack();
        if (null != nativeCallBack) {
            TranscodingNative.FfmpegTranscodingInit(nativeCallBack);
        }
        // Set before the native call, so an interrupt from stopVODProcess can remove the partial
        // output.
        this.outputPath = transcodePara.getOut().getFilePath();
        LogUtil.instance().i(logTag, String.format(Locale.getDefault(), "FfmpegShortVideoProcess \n" +
                        "single file = %b \n" +
                        "file name = %s \n" +
                        "multiFile = %b \n" +
                        "multiFile len = %d \n" +
                        "useAudioVolume = %b \n" +
                        "useAudioMerge = %b \n" +
                        "mixAudio path = %s \n" +
                        "loopCount = %d \n" +
                        "mOutFilePath = %s \n" +
                        "strArgNSStringI = %s \n" +
                        "strArgNSStringF = %s \n" +
                        "strArgNSStringY = %s \n" +
                        "strArgNSStringFilter = %s \n" +
                        "strArgFileterComplexTotalFile = %s \n" +
                        "strArgNSStringMAP = %s \n" +
                        "strArgNSStringBVB = %s \n" +
                        "strArgMergeAudioFileMapAout = %s \n" +
                        "strArgNSStringCV = %s \n" +
                        "strArgNSStringH264 = %s \n" +
                        "strArgNSStringPIXFMT = %s \n" +
                        "strArgNSStringI420 = %s \n" +
                        "strArgNSStringBV = %s \n" +
                        "strArgNSStringBitrate = %s\n" +
                        "useTimeCut = %b \n" +
                        "strArgNSStringSS = %s \n" +
                        "strArgNSStringBeginTS = %s \n" +
                        "strArgNSStringT = %s \n" +
                        "strArgNSStringDurationS = %s \n" +
                        "totalDuration = %d \n" +
                        "needTranscode = %b \n" +
                        "m_useHwEnc = %b \n" +
                        "m_useColourAdjust = %b \n" +
                        "has_audio = %b \n" +
                        "mYUVCallBack = %s",
                !isMultiFile, sourceFile, isMultiFile, tranSource.getFilePaths().length, has_audio,
                useAudioMerge, audioSource, loopCount, this.outputPath, inputArgs,
                formatArgs, overwriteArgs, filterComplexArg, filterGraph, mapArgs, videoOutLabel,
                audioOutLabel, codecArgs, encoderName, pixFmtArgs, pixFmtValue, bitrateArgs, bitrateValue, useTimeCut,
                seekArgs, timeArgs, durationArgs, durationValue, duration / 1000, useFilter,
                false, videoCodec != null, true, videoCodec));

        // Runs the transcode with the tokens, filter graph and flags built above; the duration
        // argument is the final duration in whole seconds. Any non-zero result is reported as 11
        // below.
        int ret = TranscodingNative.FfmpegShortVideoProcess(!isMultiFile, sourceFile, isMultiFile, tranSource.getFilePaths(),
                tranSource.getFilePaths().length, false, null, false, null, 0, has_audio, useAudioMerge, audioSource,
                loopCount, this.outputPath, inputArgs.toString(), formatArgs.toString(), overwriteArgs.toString(),
                filterComplexArg.toString(), filterGraph.toString(), mapArgs.toString(), videoOutLabel.toString(),
                audioOutLabel.toString(), codecArgs.toString(), encoderName.toString(), pixFmtArgs.toString(),
                pixFmtValue.toString(), bitrateArgs.toString(), bitrateValue.toString(), useTimeCut, seekArgs.toString(),
                timeArgs.toString(), durationArgs.toString(), durationValue.toString(), duration / 1000, useFilter,
                false, videoCodec != null, true, videoCodec);

        // The callback is removed from the output parameters, so running again with the same
        // object does not register it again unless it is set anew.
        if (null != nativeCallBack) {
            transcodePara.getOut().setCallBack(null);
        }

        //释放水印
        if (useWaterMark) {
            // Watermark bitmaps are recycled after the run, including the scaled replacements
            // stored on the marks, so the caller cannot draw them again; the pixel arrays are
            // dropped as well.
            for (TranWaterMark mark : tranWaterMarks) {
                Bitmap bitmap = mark.getBitmap();
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
                mark.bitmapBuffer = null;
            }
        }
        //释放动态水印
        if (useDynamicWater) {
            // Animated watermark frames in the caller's array are recycled the same way, and their
            // buffers are dropped.
            for (Bitmap bitmap : dynamicWater.getBitmapArray()) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
            dynamicWater.bufferArray = null;
        }

        // On failure the partial output is deleted and every native error is reported as 11; a
        // failed delete is only logged.
        if (ret != 0) {
            File file = new File(outputPath);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.instance().w(logTag, "delete " + outputPath + " failed");
                }
            }
            LogUtil.instance().i(logTag, "doShortVideoProcess failed ret = " + ret);
            return 11;
        }
        LogUtil.instance().i(logTag, "doShortVideoProcess success");
        return 0;
    }

    /*获取多媒体数据信息*/
    @Override
    public MediaMetadata.MetaData getMediaInfo(String filePath) {
        // Parses without a license check and returns the parser's result, which the checks above
        // treat as null when parsing fails.
        return new MediaMetadata().parse(filePath);
    }

    @Override
    public void stopVODProcess() {
        LogUtil.instance().i(logTag, "---------------   stopVODProcess   ------------------ ");
        if (!LicenseVerifier.Holder.INSTANCE.verified) {
            LogUtil.instance().e(logTag, "stopVODProcess but not verify : ");
            return;
        }
        // Acts only while a transcode is running: it requests the native interrupt, then deletes
        // the output file if its path is still set. Before verification it does nothing.
        if (transcoding) {
            LogUtil.instance().i(logTag, "FfmpegTranscodingInterrupt");
            TranscodingNative.FfmpegTranscodingInterrupt();
            if (outputPath != null) {
                File file = new File(outputPath);
                if (!file.delete()) {
                    LogUtil.instance().w(logTag, "delete " + outputPath + " failed");
                }
            }
        }


    }

    /**
     * 截取视频封面，也可以用于图片视频合成
     *
     * @param snapshotPara 截取视频封面参数
     * @return 0 ok else error
     */
    @Override
    public int snapShot(SnapshotPara snapshotPara) {
        LogUtil.instance().i(logTag, "---------------   snapShot   ------------------ ");
        if (!LicenseVerifier.Holder.INSTANCE.verified) {
            LogUtil.instance().e(logTag, "snapShot but not verify : ");
            return 1;
        }
        // Returns 1 without a license, 2 for missing parameters or a missing path, 3 when the file
        // does not exist, 4 when extraction fails, and 0 on success.
        if (snapshotPara == null || snapshotPara.getFile() == null) {
            return 2;
        }
        File file = new File(snapshotPara.getFile());
        if (!file.exists()) {
            return 3;
        }

        LogUtil.instance().i(logTag, snapshotPara.toString());

        ThumbnailExtractor thumbnailExtractor = new ThumbnailExtractor();

        // Extraction receives the start, interval, duration, output size and recording flag
        // exactly as given; its boolean result is reduced to 0 or 4.
        boolean flag = thumbnailExtractor.extract(
                snapshotPara.getFile(),
                snapshotPara.getStart(),
                snapshotPara.getInterval(),
                snapshotPara.getDuration(),
                snapshotPara.getOutWidth(),
                snapshotPara.getOutHeight(),
                snapshotPara.isSdk_record(),
                snapshotPara.getCallBack()
        );

        if (flag) {
            return 0;
        } else {
            return 4;
        }

    }

    /**
     * Tears down videoCodec after a transcode. The renderer is uninitialised only on API levels
     * above KITKAT_WATCH, then the reader and writer are closed; any exception is printed, and the
     * codec is still set to null.
     */
    private void release() {
        if (videoCodec != null) {
            if (videoCodec.renderer != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    videoCodec.renderer.unInit();
                }
                videoCodec.renderer = null;
            }
            try {
                if (videoCodec.sourceReader != null) {
                    videoCodec.sourceReader.close();
                    videoCodec.sourceReader = null;
                }
                if (videoCodec.targetWriter != null) {
                    videoCodec.targetWriter.close();
                    videoCodec.targetWriter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoCodec = null;
        }
    }

    @Override
    public int videoReverse(VideoReversePara videoReversePara) {
        LogUtil.instance().i(logTag, "---------------   videoReverse   ------------------ ");
        if (!LicenseVerifier.Holder.INSTANCE.verified) {
            LogUtil.instance().e(logTag, "videoReverse but not verify : ");
            return 1;
        }
        // Returns 1 without a license, 5 for missing parameters, 7 while another reverse is
        // running, 6 if the output path cannot be prepared, 8 if the reverser fails to initialise,
        // and 0 after reversing.
        if (videoReversePara == null || videoReversePara.getFileInPath() == null || videoReversePara.getFileOutPath() == null) {
            LogUtil.instance().e(logTag, "videoReverse videoReversePara == null or source file == null or out file == null ");
            return 5;
        }
        if (reversing) {
            LogUtil.instance().e(logTag, "videoReverse request cancel,videoReverse now ");
            return 7;
        }
        LogUtil.instance().i(logTag, videoReversePara.toString());

        String out_path = videoReversePara.getFileOutPath();

        if (!FileUtil.createFilePath(null, out_path)) {
            LogUtil.instance().e(logTag, "videoReverse create out file path failed : " + out_path);
            return 6;
        }
        // Raised only after all argument checks, so those early returns leave it false.
        reversing = true;
        VideoReverser videoReverser = new VideoReverser();
        boolean flag = videoReverser.init(
                videoReversePara.getFileInPath(),
                out_path,
                videoReversePara.getCallBack()
        );
        if (!flag) {
            LogUtil.instance().e(logTag, "videoReverse ExtractorAndDecode init failed");
            reversing = false;
            return 8;
        } else {
            // Reverse and release run in that order before the flag is lowered, and completion is
            // reported as 0.
            videoReverser.reverse();
            videoReverser.release();
            reversing = false;
            LogUtil.instance().i(logTag, "videoReverse finished");
            return 0;
        }
    }
}
