/*
 * Lazily creates one App instance whose getSharedPreferences opens the private "em" preferences
 * through Application's global Context. It therefore works only after Application.onCreate has
 * run.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description：全局入口，给出应用共用的 "em" 配置
 */
public class App {
    private static App instance;

    public static App me() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return Application.getContext().getSharedPreferences("em", Context.MODE_PRIVATE);
    }
}
