/*
 * Posts URL-encoded forms asynchronously through one shared OkHttpClient, so every call reuses its
 * connection pool and dispatcher.
 */
package com.callerix.kuaijia;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkhttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 异步提交表单，结果交给 callback。
     */
    public static void postForm(String url, Map<String, String> form, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // Entries whose value is null are left out of the body.
            if (entry.getValue() != null) body.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // enqueue returns at once; the callback runs later on an OkHttp worker thread, not the
        // main thread.
        CLIENT.newCall(request).enqueue(callback);
    }
}
