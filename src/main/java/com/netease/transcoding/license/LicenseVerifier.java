/*
 * Checks a licence string offline as an ECDSA signature over the app's package name, using an
 * embedded public key, and records the outcome in verified. init must run before verify so that
 * the package name is known.
 */
package com.netease.transcoding.license;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 离线校验License Key：Key 是厂商对应用包名的签名（Base64, SHA256withECDSA, P-256）.
 */
public class LicenseVerifier {

    //厂商公钥（X.509, Base64），私钥不在任何地方保存
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEzGK0fByPrTghdeQMUOP4tH89Ehsq7PIURNqrC1uDBe3HuMYFURmTLjGoH2AKS0XZ253SSmDrryIG9VUDmnbqOA==";

    public static class Holder {
        /**
         * Created when Holder is first touched, giving one shared instance.
         */
        public static final LicenseVerifier INSTANCE = new LicenseVerifier();
    }

    /**
     * Volatile, so a result written by verify is visible to other threads that read it.
     */
    public volatile boolean verified;

    private String packageName;

    public void init(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * @return true 签名与包名相符；结果同时写入 verified
     */
    public boolean verify(String license) {
        boolean ok;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            // Without a prior init, packageName is null. The resulting exception is caught below
            // and verify returns false.
            signature.update(packageName.getBytes(StandardCharsets.UTF_8));
            ok = signature.verify(Base64.decode(license, Base64.DEFAULT));
        } catch (Exception e) {
            //空、乱码或格式错误的Key
            ok = false;
        }
        verified = ok;
        return ok;
    }
}
