// Stand-in for the host's API client: posts a request's parameters as JSON to
// <base>/<service>/<api>/<version>, where the base address is the setting "thor.base.url" (a system
// property), and answers on the main thread.
package com.fenvolin.jalbelor.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.fenvolin.jalbelor.network.api.IRequestError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiExecManager {

    private static final ApiExecManager INSTANCE = new ApiExecManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ApiExecManager getInstance() {
        return INSTANCE;
    }

    public void asyncThorRequest(final String service, final String api, final String version,
                                 final Map<String, String> params, final Callback.CommonCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String failure = null;
                try {
                    body = post(service + "/" + api + "/" + version, JSON.toJSONString(params));
                } catch (IOException e) {
                    failure = e.toString();
                }
                final String result = body;
                final String reason = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            callback.onSuccess(result);
                        } else {
                            Log.w("ApiExecManager", service + "/" + api + " failed: " + reason);
                            callback.onFail(new IRequestError() {
                                @Override
                                public String getMessage() {
                                    return reason;
                                }
                            });
                        }
                        callback.onFinished();
                    }
                });
            }
        });
    }

    private static String post(String path, String json) throws IOException {
        String base = System.getProperty("thor.base.url");
        if (base == null || base.isEmpty()) {
            throw new IOException("no thor.base.url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
