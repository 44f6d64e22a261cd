/*
 * Sends one POST per instance through a process-wide OkHttp client. Set the headers and body
 * first, then call doRequest once. The response, or the reason there is none, is handed back
 * through CustomCallback.
 */
package com.draremex.http.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous JSON POST for the REST API (/taxi/api/v2/...). Both callbacks run on the main
 * thread: a 2xx reply goes to onSucess with the body, anything else (other status, network
 * error) to onFailure with a short error text.
 */
public class OkAsyncPost {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created lazily and shared by all instances, so every request uses one connection pool and
     * dispatcher.
     */
    private static OkHttpClient sClient;

    private final Context context;
    private final String url;
    /**
     * set replaces any earlier value under the same name, so only the last value for a header is
     * sent.
     */
    private final Headers.Builder headers = new Headers.Builder();
    /**
     * Without addBodyString the request posts an empty JSON-typed body.
     */
    private String body = "";

    public interface CustomCallback {
        void onSucess(String value);

        void onFailure(String value);
    }

    public OkAsyncPost(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.set(name, value == null ? "" : value);
    }

    public void addBodyString(String body) {
        this.body = body == null ? "" : body;
    }

    public void doRequest(final CustomCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .headers(headers.build())
                    .post(RequestBody.create(JSON, body))
                    .build();
        } catch (final IllegalArgumentException e) {
            // malformed URL, e.g. no server address yet
            main.post(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null message into the text "null".
                    if (callback != null) callback.onFailure(String.valueOf(e.getMessage()));
                }
            });
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread. When the exception has no message, toString
                // supplies one.
                deliver(main, callback, false, e.getMessage() == null ? e.toString() : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                boolean ok = response.isSuccessful();
                // Try-with-resources closes the body, which releases the connection even when
                // reading fails.
                try (ResponseBody rb = response.body()) {
                    text = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    // A failed body read turns even a 2xx reply into a failure.
                    ok = false;
                    text = String.valueOf(e.getMessage());
                }
                // Failure text includes the status, e.g. a 404 with body "not found" gives "HTTP
                // 404 not found".
                deliver(main, callback, ok, ok ? text : "HTTP " + response.code() + " " + text);
            }
        });
    }

    private static void deliver(Handler main, final CustomCallback callback, final boolean ok, final String value) {
        // With no callback the result is discarded.
        if (callback == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (ok) callback.onSucess(value);
                else callback.onFailure(value);
            }
        });
    }

    /**
     * Synchronized so that concurrent first requests build only one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
