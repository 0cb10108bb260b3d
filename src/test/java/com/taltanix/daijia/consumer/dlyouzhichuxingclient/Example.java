/*
 * Runs the app's push handling once from the command line under Robolectric, with system
 * properties describing the situation, and prints what happened. It seeds the login and agreement
 * flags and fakes the process importance and top task for the chosen screen. It then hands
 * PushReceiver either a payload file (action 10001) or a client id (action 10002). Finally it
 * prints the em preferences, any notification with id 1 and where a tap on it leads. If an
 * AlertDialog is showing over the screen, it presses OK and reports what was started, finished or
 * reloaded.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.receiver.PushReceiver;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.TreeMap;

/**
 * The app's start here: Robolectric plays Android, and this plays the host and the push service.
 * mvn -q test -Dtest=Example -Dpush=FILE | -Dclientid=ID [-Dscreen=NAME] [-Dlogin=true] [-Dagreed=true] [-Dserver.url=URL]
 * Without -Dscreen the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String VIEW = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("em", Context.MODE_PRIVATE);
        // Boolean.getBoolean reads a system property and is true only for the text "true", so
        // leaving out -Dlogin or -Dagreed stores false.
        sp.edit().putBoolean("login", Boolean.getBoolean("login")).putBoolean("isAgreed", Boolean.getBoolean("agreed")).apply();

        // The host's state: which screen is on top, and whether the app is in the foreground
        String screen = System.getProperty("screen");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // With no screen the importance is IMPORTANCE_CACHED, which Utils.isRunningInBackground
        // reports as background; naming a screen gives IMPORTANCE_FOREGROUND.
        process.importance = screen == null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityController<? extends BaseActivity> controller = null;
        if (screen != null) {
            // The name is resolved inside the view package and must name a BaseActivity subclass,
            // otherwise forName or asSubclass throws; for example, -Dscreen=MyOrderActivity loads
            // view.MyOrderActivity.
            Class<? extends BaseActivity> screenClass = Class.forName(VIEW + screen).asSubclass(BaseActivity.class);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Makes the screen the top task's activity, whose class name
            // Utils.getCurrentActivityName then returns.
            task.topActivity = new ComponentName(app, screenClass);
            shadowOf(am).setTasks(Collections.singletonList(task));
            // setup() takes the activity through create, start and resume, so it is on screen when
            // the push arrives.
            controller = Robolectric.buildActivity(screenClass).setup();
        }

        // The push service hands PushReceiver its intent
        Intent intent = new Intent();
        if (System.getProperty("push") != null) {
            intent.putExtra("action", 10001);
            // The file's bytes are passed unchanged as the payload extra.
            intent.putExtra("payload", Files.readAllBytes(Paths.get(System.getProperty("push"))));
        } else {
            intent.putExtra("action", 10002);
            intent.putExtra("clientid", System.getProperty("clientid"));
        }
        new PushReceiver().onReceive(app, intent);
        // Runs whatever the receiver posted to the main looper before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Applies only to a client id. It polls every 100 ms, at most 50 times (about five
        // seconds), until bindDevice becomes true, draining the main looper each time so that
        // callbacks from background work can run.
        for (int i = 0; i < 50 && intent.hasExtra("clientid") && !sp.getBoolean("bindDevice", false); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Copying into a TreeMap prints the preferences in key order.
        System.out.println("em preferences: " + new TreeMap<>(sp.getAll()));
        // Only the notification with id 1 is examined.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (notification != null) {
            System.out.println("notification: ticker=" + notification.tickerText
                    + ", title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("its tap opens " + describe(shadowOf(notification.contentIntent).getSavedIntent()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps returning the most recent dialog even after it has closed, hence the
        // isShowing check.
        if (controller != null && dialog instanceof AlertDialog && dialog.isShowing()) {
            BaseActivity activity = controller.get();
            System.out.println("dialog: title=" + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText()
                    + ", message=" + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Draining after the click lets its effects, such as starting a screen or finishing
            // this one, happen before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // If controller.get() now returns a different object, the activity was recreated,
            // which is reported as reloaded.
            System.out.println("after OK: " + (started == null ? "no screen started" : "started " + describe(started))
                    + (activity.isFinishing() ? "; " + screen + " finished" : "")
                    + (controller.get() != activity ? "; " + screen + " reloaded" : ""));
        }
    }

    /**
     * Formats an intent as its component's short class name followed by its extras in key order;
     * an intent without extras shows {}.
     */
    private static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        TreeMap<String, Object> values = new TreeMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
        }
        return intent.getComponent().getShortClassName() + " " + values;
    }
}
