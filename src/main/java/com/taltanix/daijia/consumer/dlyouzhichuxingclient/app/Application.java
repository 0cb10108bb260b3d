/*
 * Stores the running Application in a static field during onCreate, so getContext returns null
 * before that and the application afterwards.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.app;

import android.content.Context;

/**
 * Description：应用的Application，供各处取全局Context
 */
public class Application extends android.app.Application {
    private static Application context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
