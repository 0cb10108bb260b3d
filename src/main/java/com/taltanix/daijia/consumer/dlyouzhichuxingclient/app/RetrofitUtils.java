/*
 * Builds a Retrofit RestAdapter on each call and returns an implementation of the given service
 * interface. The endpoint is the server.url system property when it is set, otherwise HOST. The
 * property is read on every call, so a change affects only services created afterwards.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.app;

import retrofit.RestAdapter;

public class RetrofitUtils {
    /**
     * 服务器地址取系统属性 server.url
     */
    private static final String HOST = "http://wx.orders.example";

    public static <T> T create(Class<T> service) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("server.url", HOST))
                .build();
        return restAdapter.create(service);
    }
}
