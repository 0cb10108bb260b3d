/*
 * Runs a PostPaid screen under Robolectric and checks, from outside, the helpers it gets from
 * BaseActivity: the loading dialog, toasts, a snack bar added to the content frame, the
 * translucent status bar, the runtime-permission flow with its Snackbar prompts, and lifecycle
 * work (crash logging, broadcast receivers, AppManager's list of open screens). Each test takes
 * the activity from the controller field and calls setup(), which runs create, start and resume
 * before the screen is used. Posted or delayed work runs when a test idles the main looper, which
 * is how time passing is simulated here.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.R.id;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.R;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.adapter.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What BaseActivity offers every screen, on a real one. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * JUnit makes a new test object for every method, so each test gets its own controller;
     * buildActivity only constructs the activity, and the lifecycle runs when setup() is called.
     */
    private final ActivityController<PostPaid> controller = Robolectric.buildActivity(PostPaid.class);

    @Test
    public void loading() {
        BaseActivity screen = controller.setup().get();
        screen.showLoading(screen);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // The dialog's text comes from R.string.please_wait, shown in the view with id
        // R.id.message inside the dialog's layout.
        assertEquals(screen.getString(R.string.please_wait), ((TextView) hud.findViewById(R.id.message)).getText().toString());
        screen.hideLoading(screen);
        assertFalse(hud.isShowing());
        // Showing again must reuse the dialog hidden above; if a new dialog were built,
        // getLatestDialog would return that other instance and assertSame would fail.
        screen.showLoading(screen);
        assertSame(hud, ShadowDialog.getLatestDialog());
        assertTrue(hud.isShowing());
    }

    @Test
    public void message() {
        BaseActivity screen = controller.setup().get();
        screen.showMessage(screen, "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snackBar() {
        BaseActivity screen = controller.setup().get();
        screen.snackBarShow("hello");
        TextView bar = lastChild(screen);
        assertEquals("hello", bar.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.sb__snack_bkgnd), ((ColorDrawable) bar.getBackground()).getColor());
        // Advancing the main looper by 2000 ms must remove the bar on its own, so its automatic
        // dismissal is due within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(bar.getParent());

        screen.snackBarShow("again");
        bar = lastChild(screen);
        // A click dismisses the bar at once and clears its text, without waiting for the timeout.
        bar.performClick();
        assertNull(bar.getParent());
        assertEquals("", bar.getText().toString());
    }

    @Test
    public void stateBar() {
        BaseActivity screen = controller.setup().get();
        View child = new FrameLayout(screen);
        // The test sets its own content child so it knows which view setStateBar should mark as
        // fitting system windows.
        screen.setContentView(child);
        screen.setStateBar();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue(child.getFitsSystemWindows());
    }

    @Test
    public void permissions() {
        BaseActivity screen = controller.setup().get();
        View root = new FrameLayout(screen);
        screen.setContentView(root);
        String[] camera = {Manifest.permission.CAMERA};
        final List<String> accepted = new ArrayList<>();
        BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
            @Override
            public void perAccept() {
                accepted.add("yes");
            }
        };
        ShadowActivity shadow = shadowOf(screen);

        // first time: asked at once, and remembered
        screen.myCheckPermission(camera, "why", "refused", 7, root, callback);
        // With no rationale due and no stored flag, the permission is requested at once, and the
        // flag "notFirstLocPer" plus the request code is saved in the "em" preferences, so code 7
        // gives the key notFirstLocPer7.
        assertArrayEquals(camera, shadow.getLastRequestedPermission().requestedPermissions);
        assertTrue(screen.getSharedPreferences("em", Context.MODE_PRIVATE).getBoolean("notFirstLocPer7", false));

        // later: the Snackbar's OK opens the app's settings page
        screen.myCheckPermission(camera, "why", "refused", 7, root, callback);
        // The flag for code 7 is now set and no rationale is due, so a Snackbar with the refused
        // text appears instead of a request, and its action starts the app-details settings screen
        // for this package.
        clickSnackbarAction(screen, "refused");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.getData());

        // a rationale due: the Snackbar's OK asks again
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Once shouldShowRequestPermissionRationale is true, the Snackbar shows the rationale
        // text, and its action requests the permission again with the new code 8.
        screen.myCheckPermission(camera, "why", "refused", 8, root, callback);
        clickSnackbarAction(screen, "why");
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.myCheckPermission(camera, "why", "refused", 7, root, callback);
        // The callback fires only once the permission is granted; none of the earlier calls added
        // to accepted.
        assertEquals(1, accepted.size());
    }

    @Test
    public void screenLife() throws Exception {
        // The default handler is process-wide, so it is saved here and restored in finally to keep
        // later tests unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn.add(ex);
            }
        });
        try {
            BaseActivity screen = controller.setup().get();
            assertTrue(openScreens().contains(screen));
            IllegalStateException crash = new IllegalStateException("boom");
            // setup() replaced the recording handler with the screen's own; calling that handler
            // must append the message to crash.log in the files directory and then pass the same
            // throwable on to the handler that was default before setup.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String log = new String(Files.readAllBytes(new File(screen.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("boom"));
            assertEquals(crash, handedOn.get(0));

            String[] actions = {BaseActivity.NEW_NOTICE_ARRIVED, BaseActivity.NEW_ACTIVITY_ARRIVED, BaseActivity.ORDER_ACCEPT,
                    BaseActivity.ORDER_ARRIVE, BaseActivity.ORDER_CONFIRM, BaseActivity.ORDER_CANCEL, BaseActivity.ORDER_FINISHED};
            for (String action : actions) {
                assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
            }
            // Every receiver registered while resumed must be gone after pause and stop, so they
            // are unregistered no later than onStop.
            controller.pause().stop();
            for (String action : actions) {
                assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
            }
            screen.backAction(null);
            assertTrue(screen.isFinishing());
            controller.destroy();
            // Destroying the screen removes it from AppManager's list.
            assertFalse(openScreens().contains(screen));

            // A second BaseActivity subclass checks that finishActivity finishes whichever screen
            // calls it.
            BaseActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
            other.finishActivity();
            assertTrue(other.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Reads AppManager's private static activityStack field by reflection; get(null) works because
     * the field is static, and the cast assumes the field holds a List.
     */
    private static List<?> openScreens() throws ReflectiveOperationException {
        Field stack = AppManager.class.getDeclaredField("activityStack");
        stack.setAccessible(true);
        return (List<?>) stack.get(null);
    }

    private static void clickSnackbarAction(BaseActivity screen, String text) {
        // Idle first so the posted Snackbar show runs and its views exist; the ids come from the
        // design library's Snackbar layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ((TextView) screen.findViewById(id.snackbar_text)).getText().toString());
        screen.findViewById(id.snackbar_action).performClick();
        // Idle again so work that the click posts runs before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView lastChild(BaseActivity screen) {
        // Assumes snackBarShow adds its TextView as the last child of the android content frame;
        // if anything else were added after it, the cast would throw ClassCastException.
        ViewGroup content = screen.findViewById(Window.ID_ANDROID_CONTENT);
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }
}
