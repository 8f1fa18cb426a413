/* Stand-in for the Qiniu storage SDK's UploadManager (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): a real multipart form upload (token, key, file) to the zone's host on this machine, answered on the main thread. */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each put runs one multipart POST with OkHttp on its own thread and posts the result to the main
 * looper. Unlike the Qiniu SDK, it makes a single attempt with no retry and checks the
 * cancellation signal only once, before sending. It also calls the progress handler just once,
 * with 1.0, after the reply body is read, whereas the SDK reports progress as bytes go out.
 */
public final class UploadManager {
    private static String LogTag = "FS=====UploadManager=====";
    private final Configuration config;
    private final OkHttpClient client = new OkHttpClient();

    public UploadManager(Configuration config) {
        this.config = config;
    }

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                if (data == null || token == null) {
                    info = new ResponseInfo(ResponseInfo.InvalidArgument, data == null ? "no data" : "no token", null);
                } else if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                    info = new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user", null);
                } else {
                    info = send(data, key, token, options);
                    try {
                        response = info.body == null ? null : new JSONObject(info.body);
                    } catch (JSONException e) {
                        response = null;
                    }
                }
                Log.d(LogTag, key + " " + info);
                final ResponseInfo done = info;
                final JSONObject body = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, done, body);
                    }
                });
            }
        }, "qiniu-put").start();
    }

    private ResponseInfo send(byte[] data, String key, String token, UploadOptions options) {
        String mime = options != null && options.mimeType != null ? options.mimeType : "application/octet-stream";
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null) {
            form.addFormDataPart("key", key);
        }
        if (options != null && options.params != null) {
            for (Map.Entry<String, String> e : options.params.entrySet()) {
                form.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        form.addFormDataPart("file", key == null ? "file" : key, RequestBody.create(MediaType.parse(mime), data));
        Request request = new Request.Builder().url(config.zone.upHost() + "/").post(form.build()).build();
        try {
            Response reply = client.newCall(request).execute();
            String body = reply.body().string();
            if (options != null && options.progressHandler != null) {
                options.progressHandler.progress(key, 1.0);
            }
            return new ResponseInfo(reply.code(), reply.isSuccessful() ? null : body, body);
        } catch (IOException e) {
            return new ResponseInfo(ResponseInfo.NetworkError, e.toString(), null);
        }
    }
}
