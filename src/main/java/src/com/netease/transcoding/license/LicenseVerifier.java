package com.netease.transcoding.license;

import android.content.Context;

public class LicenseVerifier {

    public static class Holder {
        public static final LicenseVerifier INSTANCE = new LicenseVerifier();
    }

    public volatile boolean verified;

    public void init(Context context) {
        // TODO
    }

    public boolean verify(String license) {
        return false; // TODO
    }
}
