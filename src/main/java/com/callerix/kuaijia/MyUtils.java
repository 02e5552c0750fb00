/*
 * Helpers for location, timestamps and text watermarks. initStringWaterConfig measures the lines
 * at a screen-scaled font size and stores them, with a width and height, in a StringWaterConfig.
 * createBitmap reads that config back, derives the row height and font size from its height, and
 * draws the lines placed by a WaterMarkPos. saveBitmap writes such a bitmap out as a PNG.
 */
package com.callerix.kuaijia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;

import com.callerix.kuaijia.videoprocess.WaterMarkPos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyUtils {

    /** 行高与字号之比 */
    private static final float LINE = 1.3f;

    public static class LocationInf {
        private double latitude;
        private double longitude;
        private String address = "";

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * 最近一次定位（GPS，否则网络）及其地址；无权限或无定位时坐标为 0、地址为空。
     */
    public static LocationInf getLocation(Context context) {
        LocationInf inf = new LocationInf();
        // Only the coarse-location permission is checked; without it the coordinates stay 0 and
        // the address stays empty.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return inf;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Uses cached last-known fixes only, GPS first and network as the fallback; no new
        // location request is made.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) return inf;
        inf.latitude = location.getLatitude();
        inf.longitude = location.getLongitude();
        try {
            // Asks for at most one address. On IOException the coordinates already found are still
            // returned, with an empty address.
            List<Address> list = new Geocoder(context).getFromLocation(inf.latitude, inf.longitude, 1);
            String line = list == null || list.isEmpty() ? null : list.get(0).getAddressLine(0);
            if (line != null) inf.address = line;
        } catch (IOException e) {
            Log.e("kcdlog", "geocoder", e);
        }
        return inf;
    }

    public static String timeStr(long time) {
        // Makes a new formatter on each call because SimpleDateFormat is not thread-safe. Output
        // uses the default time zone, so 0 gives 1970-01-01 00:00:00 on a UTC device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * 字号 = fontSize * size / 屏幕宽，水印在画面中的占比在各设备上相同。
     * 宽取最宽一行加边距；高总留两行，活动按较大宽高合并时间和地址两份配置后仍放得下两行。
     */
    public static StringWaterConfig initStringWaterConfig(Context context, List<String> lines, int size, int fontSize) {
        // The int product fontSize × size is computed before the float division. For example,
        // fontSize 40 and size 720 on a 1080-pixel-wide screen give 40 × 720 / 1080 ≈ 26.7 px.
        float textSize = fontSize * size / (float) context.getResources().getDisplayMetrics().widthPixels;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        float width = 0;
        for (String line : lines) width = Math.max(width, paint.measureText(line));
        StringWaterConfig config = new StringWaterConfig();
        config.addContent(lines);
        // Adding textSize / 2 leaves room for createBitmap's textSize / 4 padding on each side.
        // For example, a widest line of 300 px at 26.7 px gives ceil(313.3) = 314.
        config.setWidth((int) Math.ceil(width + textSize / 2));
        config.setHeight((int) Math.ceil(Math.max(2, lines.size()) * LINE * textSize));
        return config;
    }

    /**
     * 透明底白字（带暗影）的水印图，文字贴向 pos 所指的一边。
     */
    public static Bitmap createBitmap(Context context, StringWaterConfig config, WaterMarkPos pos) {
        List<String> lines = config.getContent();
        // 无内容时（地址未取到）宽高为 0，给一个透明的 1x1 图
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, config.getWidth()), Math.max(1, config.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Divides by at least two rows to match the sizing. Height 156 (one line at 60 px: 2 × 1.3
        // × 60) gives rows of 78 and a font of 78 / 1.3 = 60.
        float line = config.getHeight() / (float) Math.max(2, lines.size());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(line / LINE);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float top = 0;
        // The top positions keep top at 0; CENTER centers the block and the bottom positions push
        // it down. For example, one 78-px row in 156 px starts at 39 (center) or 78 (bottom).
        if (pos == WaterMarkPos.CENTER) {
            top = (bitmap.getHeight() - lines.size() * line) / 2;
        } else if (pos == WaterMarkPos.LEFT_BOTTOM || pos == WaterMarkPos.RIGHT_BOTTOM) {
            top = bitmap.getHeight() - lines.size() * line;
        }
        float pad = paint.getTextSize() / 4;
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            float x = pad;
            if (pos == WaterMarkPos.CENTER) {
                x = (bitmap.getWidth() - paint.measureText(text)) / 2;
            } else if (pos == WaterMarkPos.RIGHT_TOP || pos == WaterMarkPos.RIGHT_BOTTOM) {
                x = bitmap.getWidth() - pad - paint.measureText(text);
            }
            // ascent is negative, so (line - descent - ascent) / 2 puts the baseline where the
            // glyph box is vertically centered in its row.
            canvas.drawText(text, x, top + i * line + (line - paint.descent() - paint.ascent()) / 2, paint);
        }
        return bitmap;
    }

    /** 把水印图存成 PNG，调试用。 */
    public static void saveBitmap(Bitmap bitmap) {
        // Uses a millisecond-stamped name in the external storage root; a failed write is logged,
        // not thrown.
        File file = new File(Environment.getExternalStorageDirectory(), "watermark_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("kcdlog", "saveBitmap", e);
        }
    }
}
