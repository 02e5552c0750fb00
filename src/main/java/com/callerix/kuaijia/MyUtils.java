package com.callerix.kuaijia;

import android.content.Context;
import android.graphics.Bitmap;

import com.callerix.kuaijia.videoprocess.WaterMarkPos;

import java.util.List;

public class MyUtils {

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

    public static LocationInf getLocation(Context context) {
        return new LocationInf(); // TODO
    }

    public static String timeStr(long time) {
        return ""; // TODO
    }

    public static StringWaterConfig initStringWaterConfig(Context context, List<String> lines, int size, int fontSize) {
        return new StringWaterConfig(); // TODO
    }

    public static Bitmap createBitmap(Context context, StringWaterConfig config, WaterMarkPos pos) {
        return null; // TODO
    }

    public static void saveBitmap(Bitmap bitmap) {
        // TODO
    }
}
