/*
 * Declares the transcoding operations as abstract methods, together with the parameter holders
 * they take. TranscodePara bundles one optional holder per step: source files, output, mixed
 * audio, speed, crop, scale, time cut, filter, and static and dynamic watermarks. Any part left
 * unset stays null. SnapshotPara and VideoReversePara carry their own callback interfaces, and
 * every holder overrides toString.
 */
package com.netease.transcoding;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

/**
 * 转码SDK接口，通过 new TranscodingImpl() 获得实现.
 */
public abstract class TranscodingAPI {

    /**
     * Only signatures are fixed here: init answers a boolean, and VODProcess, snapShot and
     * videoReverse answer ints.
     */
    public abstract boolean init(Context context, String license);

    public abstract void unInit();

    /**
     * Takes the whole TranscodePara; the examples set only source and out, leaving every other
     * part null.
     */
    public abstract int VODProcess(TranscodePara transcodePara);

    /**
     * Answers the MetaData type that MediaMetadata.parse builds, which parse returns as null for
     * unreadable files or files without audio or video.
     */
    public abstract MediaMetadata.MetaData getMediaInfo(String filePath);

    public abstract void stopVODProcess();

    /**
     * SnapshotPara's fields match ThumbnailExtractor.extract's parameters one for one, from file
     * through callBack.
     */
    public abstract int snapShot(SnapshotPara snapshotPara);

    /**
     * Takes the input path, output path and progress callback held in a VideoReversePara.
     */
    public abstract int videoReverse(VideoReversePara videoReversePara);

    /**
     * 转码参数
     */
    public static class TranscodePara {
        /**
         * Each part is null until its setter runs. Setters keep the object they are given, so
         * later changes to it show through here.
         */
        private TranSource source;
        private TranOut out;
        private TranMixAudio mixAudio;
        private TranSpeedRate changeSpeed;
        private TranCrop crop;
        private TranScale scale;
        private TranTimeCut timeCut;
        private TranFilter filter;
        /**
         * setWaterMarks keeps the caller's array itself, so editing that array afterwards changes
         * this parameter too.
         */
        private TranWaterMark[] waterMarks;
        private TranDynamicWater dynamicWater;

        public TranSource getSource() {
            return source;
        }

        public void setSource(TranSource source) {
            this.source = source;
        }

        public TranOut getOut() {
            return out;
        }

        public void setOut(TranOut out) {
            this.out = out;
        }

        public TranMixAudio getMixAudio() {
            return mixAudio;
        }

        public void setMixAudio(TranMixAudio mixAudio) {
            this.mixAudio = mixAudio;
        }

        public TranSpeedRate getChangeSpeed() {
            return changeSpeed;
        }

        public void setChangeSpeed(TranSpeedRate changeSpeed) {
            this.changeSpeed = changeSpeed;
        }

        public TranCrop getCrop() {
            return crop;
        }

        public void setCrop(TranCrop crop) {
            this.crop = crop;
        }

        public TranScale getScale() {
            return scale;
        }

        public void setScale(TranScale scale) {
            this.scale = scale;
        }

        public TranTimeCut getTimeCut() {
            return timeCut;
        }

        public void setTimeCut(TranTimeCut timeCut) {
            this.timeCut = timeCut;
        }

        public TranFilter getFilter() {
            return filter;
        }

        public void setFilter(TranFilter filter) {
            this.filter = filter;
        }

        public TranWaterMark[] getWaterMarks() {
            return waterMarks;
        }

        public void setWaterMarks(TranWaterMark[] waterMarks) {
            this.waterMarks = waterMarks;
        }

        public TranDynamicWater getDynamicWater() {
            return dynamicWater;
        }

        public void setDynamicWater(TranDynamicWater dynamicWater) {
            this.dynamicWater = dynamicWater;
        }

        @Override
        public String toString() {
            // Arrays.toString prints each watermark through its own toString, and null parts print
            // as null.
            return "TranscodePara{source=" + source + ", out=" + out + ", mixAudio=" + mixAudio + ", changeSpeed=" + changeSpeed
                    + ", crop=" + crop + ", scale=" + scale + ", timeCut=" + timeCut + ", filter=" + filter
                    + ", waterMarks=" + Arrays.toString(waterMarks) + ", dynamicWater=" + dynamicWater + "}";
        }
    }

    /**
     * 源文件：一个或多个（多个时拼接），时间单位毫秒
     */
    public static class TranSource {
        /**
         * Only audioVolume has a non-zero default (1.0f); the other numbers start at 0 and the
         * arrays at null.
         */
        private String[] filePaths;
        private int videoFadeDuration;
        private float[] changeSpeedRates;
        /**
         * Both merge sizes start at 0, and their setters do no range check.
         */
        private int mergeWidth;
        private int mergeHeight;
        private float audioVolume = 1.0f;

        /**
         * Returns the stored array itself, so changes made by a caller alter this source.
         */
        public String[] getFilePaths() {
            return filePaths;
        }

        public void setFilePaths(String[] filePaths) {
            this.filePaths = filePaths;
        }

        public int getVideoFadeDuration() {
            return videoFadeDuration;
        }

        public void setVideoFadeDuration(int videoFadeDuration) {
            this.videoFadeDuration = videoFadeDuration;
        }

        public float[] getChangeSpeedRates() {
            return changeSpeedRates;
        }

        public void setChangeSpeedRates(float[] changeSpeedRates) {
            this.changeSpeedRates = changeSpeedRates;
        }

        public int getMergeWidth() {
            return mergeWidth;
        }

        public void setMergeWidth(int mergeWidth) {
            this.mergeWidth = mergeWidth;
        }

        public int getMergeHeight() {
            return mergeHeight;
        }

        public void setMergeHeight(int mergeHeight) {
            this.mergeHeight = mergeHeight;
        }

        public float getAudioVolume() {
            return audioVolume;
        }

        public void setAudioVolume(float audioVolume) {
            this.audioVolume = audioVolume;
        }

        @Override
        public String toString() {
            return "TranSource{filePaths=" + Arrays.toString(filePaths) + ", videoFadeDuration=" + videoFadeDuration
                    + ", changeSpeedRates=" + Arrays.toString(changeSpeedRates) + ", mergeWidth=" + mergeWidth
                    + ", mergeHeight=" + mergeHeight + ", audioVolume=" + audioVolume + "}";
        }
    }

    /**
     * 输出文件和进度回调
     */
    public static class TranOut {
        private String filePath;
        private TranscodingNative.NativeCallBack callBack;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public TranscodingNative.NativeCallBack getCallBack() {
            return callBack;
        }

        public void setCallBack(TranscodingNative.NativeCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            // Prints the callback's own toString, or null when none was set.
            return "TranOut{filePath=" + filePath + ", callBack=" + callBack + "}";
        }
    }

    /**
     * 背景音乐
     */
    public static class TranMixAudio {
        private String filePath;
        /**
         * Starts at 1.0f; fadeDuration starts at 0 and filePath at null.
         */
        private float mixVolume = 1.0f;
        private int fadeDuration;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public float getMixVolume() {
            return mixVolume;
        }

        public void setMixVolume(float mixVolume) {
            this.mixVolume = mixVolume;
        }

        public int getFadeDuration() {
            return fadeDuration;
        }

        public void setFadeDuration(int fadeDuration) {
            this.fadeDuration = fadeDuration;
        }

        @Override
        public String toString() {
            return "TranMixAudio{filePath=" + filePath + ", mixVolume=" + mixVolume + ", fadeDuration=" + fadeDuration + "}";
        }
    }

    /**
     * 变速，0.5 - 2.0
     */
    public static class TranSpeedRate {
        /**
         * Starts at 1.0f. The setter accepts any float, so the 0.5-2.0 range is not enforced here.
         */
        private float speedRate = 1.0f;

        public float getSpeedRate() {
            return speedRate;
        }

        public void setSpeedRate(float speedRate) {
            this.speedRate = speedRate;
        }

        @Override
        public String toString() {
            return "TranSpeedRate{speedRate=" + speedRate + "}";
        }
    }

    /**
     * 裁剪区域
     */
    public static class TranCrop {
        /**
         * All four start at 0, and the setters accept any value, including negatives or sizes
         * larger than the frame.
         */
        private int x;
        private int y;
        private int width;
        private int height;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            return "TranCrop{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
        }
    }

    /**
     * 缩放比例，0 - 1；width、height 由SDK计算
     */
    public static class TranScale {
        /**
         * ratio has accessors, while width and height are public fields with no setters; all three
         * start at 0.
         */
        private float ratio;
        public int width;
        public int height;

        public float getRatio() {
            return ratio;
        }

        public void setRatio(float ratio) {
            // Stores any float; the 0-1 range is not checked here.
            this.ratio = ratio;
        }

        @Override
        public String toString() {
            // width and height print as 0 until something assigns them.
            return "TranScale{ratio=" + ratio + ", width=" + width + ", height=" + height + "}";
        }
    }

    /**
     * 时间裁剪，毫秒
     */
    public static class TranTimeCut {
        /**
         * Plain int milliseconds, so the largest start or duration is 2,147,483,647 ms, about 24.8
         * days.
         */
        private int start;
        private int duration;

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "TranTimeCut{start=" + start + ", duration=" + duration + "}";
        }
    }

    /**
     * 画面亮度、对比度、色相、饱和度和锐度，默认值不改变画面
     */
    public static class TranFilter {
        /**
         * Defaults are 0 for brightness, hue and sharpenness and 1 for contrast and saturation;
         * the setters do not check ranges.
         */
        private float brightness = 0.0f;
        private float contrast = 1.0f;
        private float hue = 0.0f;
        private float saturation = 1.0f;
        private float sharpenness = 0.0f;

        public float getBrightness() {
            return brightness;
        }

        public void setBrightness(float brightness) {
            this.brightness = brightness;
        }

        public float getContrast() {
            return contrast;
        }

        public void setContrast(float contrast) {
            this.contrast = contrast;
        }

        public float getHue() {
            return hue;
        }

        public void setHue(float hue) {
            this.hue = hue;
        }

        public float getSaturation() {
            return saturation;
        }

        public void setSaturation(float saturation) {
            this.saturation = saturation;
        }

        public float getSharpenness() {
            return sharpenness;
        }

        public void setSharpenness(float sharpenness) {
            this.sharpenness = sharpenness;
        }

        @Override
        public String toString() {
            return "TranFilter{brightness=" + brightness + ", contrast=" + contrast + ", hue=" + hue
                    + ", saturation=" + saturation + ", sharpenness=" + sharpenness + "}";
        }
    }

    /**
     * 静态水印，start、duration 毫秒
     */
    public static class TranWaterMark {
        /**
         * The Bitmap has accessors. bitmapBuffer is a public field with none; it starts null and
         * is left out of toString.
         */
        private Bitmap bitmap;
        private int start;
        private int duration;
        public byte[] bitmapBuffer;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "TranWaterMark{bitmap=" + bitmap + ", start=" + start + ", duration=" + duration + "}";
        }
    }

    /**
     * 动态水印：逐帧轮换的图片，start、duration 毫秒
     */
    public static class TranDynamicWater {
        /**
         * bufferArray is a public List with no accessors; it starts null and is not printed.
         */
        private Bitmap[] bitmapArray;
        private int start;
        private int duration;
        public List<byte[]> bufferArray;

        public Bitmap[] getBitmapArray() {
            return bitmapArray;
        }

        public void setBitmapArray(Bitmap[] bitmapArray) {
            // Keeps the caller's array itself rather than a copy.
            this.bitmapArray = bitmapArray;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public String toString() {
            // Prints only the array's length, not the bitmaps, and 0 when bitmapArray is null.
            return "TranDynamicWater{bitmaps=" + (bitmapArray == null ? 0 : bitmapArray.length) + ", start=" + start
                    + ", duration=" + duration + "}";
        }
    }

    /**
     * 截图参数，时间单位毫秒
     */
    public static class SnapshotPara {
        /**
         * Times here are long milliseconds, unlike the int milliseconds of TranTimeCut and the
         * watermarks.
         */
        private String file;
        private long start;
        private long interval;
        private long duration;
        private int outWidth;
        private int outHeight;
        private boolean sdk_record;
        private CallBack callBack;

        /**
         * 每截到一帧回调一次
         */
        public interface CallBack {
            /**
             * ThumbnailExtractor.extract calls this with each frame already scaled to outWidth ×
             * outHeight and the frame's time in milliseconds.
             */
            void onSnapshot(Bitmap bitmap, long time);
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            // An interval of 0 or less makes ThumbnailExtractor.extract take a single frame at
            // start; the setter itself does no check.
            this.interval = interval;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            // ThumbnailExtractor.extract treats start + duration as inclusive, so start 0,
            // interval 1000, duration 3000 asks for four frames.
            this.duration = duration;
        }

        public int getOutWidth() {
            return outWidth;
        }

        public void setOutWidth(int outWidth) {
            // ThumbnailExtractor.extract scales frames to exactly outWidth × outHeight, ignoring
            // the source aspect ratio. Both must be positive there, because createScaledBitmap
            // rejects 0.
            this.outWidth = outWidth;
        }

        public int getOutHeight() {
            return outHeight;
        }

        public void setOutHeight(int outHeight) {
            this.outHeight = outHeight;
        }

        public boolean isSdk_record() {
            return sdk_record;
        }

        public void setSdk_record(boolean sdk_record) {
            this.sdk_record = sdk_record;
        }

        public CallBack getCallBack() {
            return callBack;
        }

        public void setCallBack(CallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            // callBack is left out of this output.
            return "SnapshotPara{file=" + file + ", start=" + start + ", interval=" + interval + ", duration=" + duration
                    + ", outWidth=" + outWidth + ", outHeight=" + outHeight + ", sdk_record=" + sdk_record + "}";
        }
    }

    /**
     * 倒放参数
     */
    public static class VideoReversePara {
        private String fileInPath;
        private String fileOutPath;
        private CallBack callBack;

        /**
         * 倒放进度，0 - 100
         */
        public interface CallBack {
            void onProgress(int percent);
        }

        public String getFileInPath() {
            return fileInPath;
        }

        public void setFileInPath(String fileInPath) {
            this.fileInPath = fileInPath;
        }

        public String getFileOutPath() {
            return fileOutPath;
        }

        public void setFileOutPath(String fileOutPath) {
            this.fileOutPath = fileOutPath;
        }

        public CallBack getCallBack() {
            return callBack;
        }

        public void setCallBack(CallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            // callBack is not printed.
            return "VideoReversePara{fileInPath=" + fileInPath + ", fileOutPath=" + fileOutPath + "}";
        }
    }
}
