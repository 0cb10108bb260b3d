/*
 * Keeps one process-wide stack of activities behind a lazily created singleton. Callers push an
 * activity with addActivity and later drop it with removeActivity. The stack is static, so every
 * instance shares it.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * Description：打开的界面栈
 */
public class AppManager {
    private static Stack<Activity> activityStack = new Stack<>();
    private static AppManager instance;

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
