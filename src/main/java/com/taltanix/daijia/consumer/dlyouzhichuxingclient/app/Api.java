/*
 * Fetches one order as JSON on a new background thread and reports the outcome through
 * ApiCallbackJson1 on the main thread. findOne builds the request URL, reads the body as UTF-8 and
 * parses it into a JsonObject. It then posts exactly one callback: connErr on an I/O failure,
 * otherwise doSuccess or doError, chosen by the response's code field.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Api {
    private static Api instance;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * 查询一个订单：在后台线程 GET urlHost + "orderId=" + orderId，结果回到主线程
     */
    public void findOne(final String urlHost, final long orderId, final ApiCallbackJson1 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonObject result;
                try {
                    // The query text is appended straight after urlHost with no separator, so
                    // urlHost must already end with one; for a urlHost ending in "?" and orderId
                    // 42 the query becomes "orderId=42".
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlHost + "orderId=" + orderId).openConnection();
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        result = JsonParser.parseReader(reader).getAsJsonObject();
                    } finally {
                        // Runs whether reading succeeds or throws, so the connection is released
                        // before any callback is posted.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.connErr();
                        }
                    });
                    // Stops the thread here because result was never assigned, so the success
                    // callback is never posted after connErr.
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 hands the data element to doSuccess; any other code passes the
                        // message string to doError.
                        if (result.get("code").getAsInt() == 0) {
                            callback.doSuccess(result.get("data"));
                        } else {
                            callback.doError(result.get("message").getAsString());
                        }
                    }
                });
            }
        }).start();
    }

    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }
}
