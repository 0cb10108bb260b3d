/*
 * Drives PushReceiver with JSON push payloads and checks what the app does in two situations. In
 * the background a notification with id 1 is expected, and its tap intent is inspected. With a
 * screen in front an AlertDialog is expected, and pressing OK starts the next screen. Helpers fake
 * the process importance and top task through ActivityManager's shadow, build the front screen
 * with Robolectric, and read back the started intent's component, orderId and orderType.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.receiver.PushReceiver;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.BaseActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.LoginActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.PostPaid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** PushReceiver as the push service calls it, with the app in the background or a screen in front. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;
    private SharedPreferences sp;
    /**
     * The screen currently in front; foreground() pauses and stops it before building the next
     * one.
     */
    private ActivityController<? extends BaseActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("em", Context.MODE_PRIVATE);
        // Every test starts logged in and agreed; tests that need the agreement or login screen
        // switch these flags off themselves.
        sp.edit().putBoolean("login", true).putBoolean("isAgreed", true).apply();
    }

    @Test
    public void newNotice() {
        background();
        push("NEW_NOTICE", "\"x\"");
        assertTrue(sp.getBoolean("haveNewNotice", false));
        // notiMessage is expected to hold the push description, which push() always sets to "d".
        assertEquals("d", sp.getString("notiMessage", null));
        Notification notification = notification();
        assertEquals(app.getString(R.string.new_notify), notification.tickerText.toString());
        assertEquals(app.getString(R.string.tips1), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.new_msg), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.bar_icon, notification.getSmallIcon().getResId());
        // A notice's tap intent must carry message=true; newActivity expects the same extra to be
        // false.
        assertTrue(tap().getBooleanExtra("message", false));
        assertOpens(MessageNotifiActionActivity.class, tap());

        // Once any screen is in front, the expectation switches from a notification to a dialog
        // titled with the push title and showing its description.
        BaseActivity screen = foreground(OrderDetailReview.class);
        push("NEW_NOTICE", "\"x\"");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("t", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("d", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the dialog must open the same screen as the notification tap, with the same flag.
        Intent started = ok(screen);
        assertOpens(MessageNotifiActionActivity.class, started);
        assertTrue(started.getBooleanExtra("message", false));
    }

    @Test
    public void newActivity() {
        background();
        // A null data field is accepted for these message pushes.
        push("NEW_ACTIVITY", "null");
        assertTrue(sp.getBoolean("haveNewNotice", false));
        assertEquals(app.getString(R.string.new_active_msg), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(MessageNotifiActionActivity.class, tap());
        // The default is true, so this assertion fails unless the extra is present and false.
        assertFalse(tap().getBooleanExtra("message", true));

        BaseActivity screen = foreground(LoginActivity.class);
        push("NEW_ACTIVITY", "null");
        Intent started = ok(screen);
        assertOpens(MessageNotifiActionActivity.class, started);
        assertFalse(started.getBooleanExtra("message", true));
    }

    @Test
    public void blacklist() {
        // A bare true sets memberInBlackList; a later push whose data is the object {"black":true}
        // must set it back to false rather than read the object's field.
        push("BLACK_LIST", "true");
        assertTrue(sp.getBoolean("memberInBlackList", false));
        push("BLACK_LIST", "{\"black\":true}");
        assertFalse(sp.getBoolean("memberInBlackList", true));
    }

    @Test
    public void orderAccepted() {
        background();
        push("ORDER_ACCEPT_FREIGHT", "42");
        assertEquals(app.getString(R.string.look_driver), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The numeric data becomes orderId 42, and this push type is expected to give orderType 2.
        assertOrder(OrderDetailRunning.class, 42, 2, tap());

        BaseActivity screen = foreground(MyOrderActivity.class);
        push("RUN_ORDER_ZHUAN", "43");
        // A different push type for the same screen gives orderType 1, and the MyOrderActivity
        // behind stays open.
        assertOrder(OrderDetailRunning.class, 43, 1, ok(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void driverArrived() {
        background();
        push("ARRIVE_PLACE", "42");
        assertEquals(app.getString(R.string.driver_arrived), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // ARRIVE_PLACE expects orderType 0, while WAIT_ORDER_ZHUANXIAN below expects 4; both open
        // OrderDetailRunning.
        assertOrder(OrderDetailRunning.class, 42, 0, tap());

        BaseActivity screen = foreground(MyOrderActivity.class);
        push("WAIT_ORDER_ZHUANXIAN", "44");
        assertOrder(OrderDetailRunning.class, 44, 4, ok(screen));
    }

    @Test
    public void payForOrder() {
        background();
        push("ORDER_CONFIRM_FREIGHT", "42");
        assertEquals(app.getString(R.string.go_pay), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOrder(PostPaid.class, 42, 2, tap());

        BaseActivity screen = foreground(OrderDetailRunning.class);
        push("ORDER_CONFIRM_ZHUAN", "45");
        assertOrder(PostPaid.class, 45, 1, ok(screen));
        // Opening payment from OrderDetailRunning also finishes that screen, unlike the
        // MyOrderActivity case.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void orderPaid() {
        background();
        // Here the data is a string of the form "prefix_id": the number after the underscore is
        // the orderId and the prefix selects the orderType, freight giving 2 and errand giving 3.
        push("ORDER_FINISHED", "\"freight_123\"");
        assertEquals(app.getString(R.string.pay_complete), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOrder(OrderDetailReview.class, 123, 2, tap());

        BaseActivity screen = foreground(MyOrderActivity.class);
        push("ORDER_FINISHED", "\"errand_9\"");
        assertOrder(OrderDetailReview.class, 9, 3, ok(screen));
    }

    @Test
    public void orderCancelled() {
        background();
        push("CANCEL_ORDER_ZHUANCHE", "42");
        assertEquals(app.getString(R.string.cancel_zhuance), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(MyOrderActivity.class, tap());
        // Cancellation opens the order list with serviceType set from a string resource that
        // depends on the push type.
        assertEquals(app.getString(R.string.zhuance), tap().getStringExtra("serviceType"));

        BaseActivity screen = foreground(OrderDetailRunning.class);
        push("CANCEL_ORDER_FREIGHT", "42");
        Intent started = ok(screen);
        assertOpens(MyOrderActivity.class, started);
        assertEquals(app.getString(R.string.huoyun), started.getStringExtra("serviceType"));
        // The running-order screen is finished as the list opens.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noticeOpensAgreementOrLoginFirst() {
        // With the agreement off, a notice's tap leads to AgreementActivity, while NEW_ACTIVITY
        // still opens the message screen, though without a message extra.
        sp.edit().putBoolean("isAgreed", false).apply();
        background();
        push("NEW_NOTICE", "null");
        assertOpens(AgreementActivity.class, tap());
        push("NEW_ACTIVITY", "null");
        assertOpens(MessageNotifiActionActivity.class, tap());
        assertFalse(tap().hasExtra("message"));

        BaseActivity screen = foreground(MyOrderActivity.class);
        push("NEW_NOTICE", "null");
        assertOpens(AgreementActivity.class, ok(screen));
        sp.edit().putBoolean("isAgreed", true).apply();
        push("NEW_ACTIVITY", "null");
        // Login is cleared after the push but before OK is pressed, so the OK handler is expected
        // to check login at click time and open LoginActivity.
        sp.edit().putBoolean("login", false).apply();
        assertOpens(LoginActivity.class, ok(screen));
    }

    @Test
    public void droppedPushesDoNothing() throws Exception {
        background();
        // Action 10001 with no payload extra must be ignored without throwing.
        Intent noPayload = new Intent().putExtra("action", 10001);
        new PushReceiver().onReceive(app, noPayload);
        // Neither "a_b_7", which has two underscores, nor "taxi_7", which has another prefix, may
        // produce a notification.
        push("ORDER_FINISHED", "\"a_b_7\"");
        push("ORDER_FINISHED", "\"taxi_7\"");
        // When logged out, even a NEW_NOTICE is dropped: there is no notification and no
        // haveNewNotice key.
        sp.edit().putBoolean("login", false).apply();
        push("NEW_NOTICE", "null");
        assertNull(notification());
        assertFalse(sp.contains("haveNewNotice"));

        // another installed app sending the plain action opens no dialog
        foreground(OrderDetailReview.class);
        // Installing the package first lets createPackageContext return a context for it instead
        // of throwing NameNotFoundException.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BaseActivity.ORDER_ACCEPT).putExtra("title", "t"));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void screenAlreadyOpenIsReusedOrLeft() {
        BaseActivity running = foreground(OrderDetailRunning.class);
        push("ORDER_ACCEPT", "42");
        // When OrderDetailRunning is already in front, OK reopens it for the pushed order with
        // orderType 0 and finishes the old instance.
        assertOrder(OrderDetailRunning.class, 42, 0, ok(running));
        assertTrue(running.isFinishing());

        running = foreground(OrderDetailRunning.class);
        // This time the dialog's negative button is pressed: the running screen must still finish,
        // and no new screen may start.
        push("ORDER_CONFIRM", "42");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(running.isFinishing());
        assertNull(shadowOf(running).getNextStartedActivity());

        BaseActivity postPaid = foreground(PostPaid.class);
        push("ORDER_CONFIRM", "42");
        // On PostPaid, OK for ORDER_CONFIRM or ORDER_FINISHED starts nothing, so the open screen
        // is left as it is.
        assertNull(ok(postPaid));
        push("ORDER_FINISHED", "\"daijia_42\"");
        assertNull(ok(postPaid));

        BaseActivity review = foreground(OrderDetailReview.class);
        push("ORDER_FINISHED", "\"daijia_42\"");
        // OrderDetailReview likewise starts nothing for a finished order.
        assertNull(ok(review));

        BaseActivity myOrder = foreground(MyOrderActivity.class);
        push("CANCEL_ORDER", "42");
        assertNull(ok(myOrder));
        // Instead of starting a screen, cancelling on MyOrderActivity recreates it: the controller
        // now holds a new activity and the old one is destroyed.
        assertNotSame(myOrder, controller.get());
        assertTrue(myOrder.isDestroyed());
    }

    /**
     * Builds {"type":type,"title":"t","description":"d","data":data}. The data is inserted raw, so
     * it must already be valid JSON such as 42, "\"x\"" or null. The result is delivered as action
     * 10001 and the main looper is drained.
     */
    private void push(String type, String data) {
        String json = "{\"type\":\"" + type + "\",\"title\":\"t\",\"description\":\"d\",\"data\":" + data + "}";
        Intent intent = new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes(StandardCharsets.UTF_8));
        new PushReceiver().onReceive(app, intent);
        idle();
    }

    private void background() {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Marks the process as foreground, makes screen the top task's activity and builds a resumed
     * instance of it. The previous screen is paused and stopped first, so only one screen is
     * resumed at a time.
     */
    private BaseActivity foreground(Class<? extends BaseActivity> screen) {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        if (controller != null) {
            controller.pause().stop();
        }
        controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    private void importance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Returns null when no notification with id 1 was posted, which droppedPushesDoNothing relies
     * on.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private Intent tap() {
        // The Intent saved inside the notification's PendingIntent, that is, what tapping the
        // notification would start.
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    /**
     * Presses OK on the latest dialog and returns the next activity the given screen started, or
     * null if it started none.
     */
    private Intent ok(BaseActivity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity consumes the intent it returns, so a second ok() sees only
        // activities started later.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void idle() {
        // Runs every task queued on the main looper; this is how posted dialog, notification and
        // click work takes effect in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertOrder(Class<?> screen, long orderId, int orderType, Intent intent) {
        assertOpens(screen, intent);
        // The -1 defaults make a missing extra fail the comparison instead of matching.
        assertEquals(orderId, intent.getLongExtra("orderId", -1));
        assertEquals(orderType, intent.getIntExtra("orderType", -1));
    }
}
