package com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils;

import android.content.SharedPreferences;

public class ApiAdapterFactory {
    private static final ApiAdapter API_ADAPTER = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return API_ADAPTER;
    }

    public static class ApiAdapter {
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
