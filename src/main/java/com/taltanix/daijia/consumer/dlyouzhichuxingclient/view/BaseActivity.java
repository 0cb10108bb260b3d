/*
 * Base screen that the app's other activities extend. On create it registers itself with
 * AppManager and installs a CrashHandler. Between onStart and onStop it listens for seven
 * permission-guarded broadcasts about notices, activities and order status. Each broadcast is
 * turned into an AlertDialog whose confirm button routes the user by login and agreement flags, or
 * by which activity is currently on top. The alertDialog field is shared by four of the order
 * receivers so a newer order dialog replaces an older one, and the ProgressHUD is created once and
 * reused by showLoading and hideLoading. It also offers a permission check that shows a rationale,
 * a first-time request, or a jump to app settings, and reports success through PermissionCallback.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.R;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.adapter.AppManager;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.app.Api;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.app.App;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.app.Application;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.data.ShenBuOrder;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.snackbar.SnackBar;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.Utils;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Description：基Activity
 */

public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener {
    //--Loading Dialog
    ProgressHUD dialog;
    /**
     * Set in onCreate by casting Application.getContext(), so subclasses can rely on it only after
     * calling super.onCreate.
     */
    protected Application mApp;
    /**
     * Filled only by findOne's success callback; the order type is written afterwards because it
     * comes from the caller, not from the response.
     */
    private ShenBuOrder mOrder;
    /**
     * Each receiver's IntentFilter matches one of these action strings exactly, so a sender must
     * use the same string and hold BROADCAST_PERMISSION for delivery.
     */
    public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.NEW_NOTICE_ARRIVED";
    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.NEW_ACTIVITY_ARRIVED";

    /**
     * The order receivers read the extras title, message, orderId (long, default 0) and orderType
     * (int, default 0). The cancel receiver reads serviceType instead of the order extras.
     */
    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ORDER_ACCEPT";
    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ORDER_ARRIVE";
    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ORDER_CONFIRM";
    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ORDER_CANCEL";
    /**
     * 订单支付完成
     */
    public static final String ORDER_FINISHED = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ORDER_FINISHED";
    /**
     * 只接收持有本应用签名权限的发送者的广播
     */
    public static final String BROADCAST_PERMISSION = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.permission.BROADCAST";


    /**
     * Each receiver field holds the exact instance registered in onStart, so onStop can unregister
     * that same object. A fresh instance is created on every onStart.
     */
    protected NewNoticeBroadcastReceiver newNoticeReceiver;

    protected NewActivityBroadcastReceiver newActivityReceiver;

    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;

    protected OrderArriveBroadcastReceiver orderArriveReceiver;

    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;

    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    protected OrderPayCompleteReceiver orderPayCompleteReceiver;

    /**
     * Last dialog shown by the accept, arrive, confirm and pay-complete receivers. The next of
     * these dismisses it first, so only one order dialog is visible. The notice, activity and
     * cancel dialogs are never stored here.
     */
    AlertDialog alertDialog;
    /**
     * Reference to the most recent SnackBar, so onMessageClick can clear and hide it.
     */
    SnackBar snackBar;
    String message = "";

    /**
     * Builds a new SnackBar on every call and overwrites snackBar. This activity is the click
     * listener, so a tap lands in onMessageClick.
     */
    public void snackBarShow(String message) {
        snackBar = new SnackBar.Builder(this)
                .withOnClickListener(this)
                .withMessage(message)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withDuration((short) 2000)
                .show();
    }

    /**
     * Must run after setContentView, because it reads the first child of the content frame. Below
     * Lollipop it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStateBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //设置透明状态栏,这样才能让 ContentView 向上
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The translucent flag lets content draw under the status bar. Marking the root child
            // as fitting system windows then pads it back below the bar. If the layout has no
            // child yet, only the flag is applied.
            ViewGroup mContentView = findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
    }


    /**
     * The activity joins AppManager's list here and leaves it in onDestroy, so the two calls must
     * stay paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        mApp = (Application) Application.getContext();
        // A CrashHandler is constructed on every onCreate. The reference is not kept.
        new CrashHandler(mApp);


    }

    /**
     * Receivers are registered on every start and unregistered on every stop, so a dialog can only
     * appear while this activity is visible.
     */
    @Override
    protected void onStart() {

        super.onStart();
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        IntentFilter newNoticeFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
        // Passing BROADCAST_PERMISSION delivers only broadcasts from senders holding that
        // permission. The null scheduler makes onReceive run on the main thread, which is required
        // for building dialogs.
        registerReceiver(newNoticeReceiver, newNoticeFilter, BROADCAST_PERMISSION, null);

        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newActivityFilter = new IntentFilter(NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newActivityFilter, BROADCAST_PERMISSION, null);

        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFilter = new IntentFilter(ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFilter, BROADCAST_PERMISSION, null);

        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter orderArriveFilter = new IntentFilter(ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, orderArriveFilter, BROADCAST_PERMISSION, null);

        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFilter = new IntentFilter(ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFilter, BROADCAST_PERMISSION, null);

        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFilter = new IntentFilter(ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFilter, BROADCAST_PERMISSION, null);

        orderPayCompleteReceiver = new OrderPayCompleteReceiver();
        IntentFilter orderPayFilter = new IntentFilter(ORDER_FINISHED);
        registerReceiver(orderPayCompleteReceiver, orderPayFilter, BROADCAST_PERMISSION, null);


    }

    /**
     * Shows the notice title and message. On confirm it checks the "em" preferences: without
     * "isAgreed" it opens AgreementActivity; if agreed but "login" is false it opens
     * LoginActivity; with both set it opens MessageNotifiActionActivity with extra message=true.
     * For example, isAgreed=true and login=false goes to LoginActivity.
     */
    class NewNoticeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent noticeIntent = new Intent();
                            noticeIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            noticeIntent.putExtra("message", true);
                            startActivity(noticeIntent);

                        } else {
                            Intent loginIntent = new Intent();
                            loginIntent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * Same routing as the notice receiver, but it passes message=false, so
     * MessageNotifiActionActivity can tell this source from the notice one.
     */
    class NewActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent noticeIntent = new Intent();
                            noticeIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            noticeIntent.putExtra("message", false);
                            startActivity(noticeIntent);

                        } else {
                            Intent loginIntent = new Intent();
                            loginIntent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }


    /**
     * Dismisses any earlier order dialog, then shows the accept message. On confirm it opens
     * OrderDetailRunning for the given order and type.
     */
    class OrderAcceptBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // Missing extras default to order 0 and type 0, and these defaults are passed on
            // unchanged.
            final Long orderID = intent.getLongExtra("orderId", 0L);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Compared against the full class name of the activity on top, so moving or
                    // renaming OrderDetailRunning would make this test always miss.
                    String currentName = Utils.getCurrentActivityName(context);
                    if (!currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        BaseActivity.this.finish();
                        startActivity(orderAcceptIntent);
                    }

                }
            });
            // Stored so the next order dialog can dismiss this one.
            alertDialog = builder.show();

        }
    }

    /**
     * Behaves exactly like the accept receiver: it replaces any earlier order dialog and opens or
     * reopens OrderDetailRunning for the order.
     */
    class OrderArriveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            final Long orderID = intent.getLongExtra("orderId", 0L);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    if (!currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        BaseActivity.this.finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();

        }
    }

    /**
     * Non-cancelable, so the user must choose a button. Confirm opens PostPaid unless PostPaid is
     * already on top. Either button then finishes this activity when OrderDetailRunning is on top.
     * For example, from the running screen, pressing ensure starts PostPaid and closes the running
     * screen.
     */
    class OrderConfirmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final long orderId = intent.getLongExtra("orderId", 0L);
            final int orderType = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The top-activity name is read once, before PostPaid is started, so the later
                    // OrderDetailRunning check still sees the screen that was showing when the
                    // button was pressed.
                    String currentName = Utils.getCurrentActivityName(context);
                    if (!currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.PostPaid")) {
                        Intent postPaidIntent = new Intent(context, PostPaid.class);//到支付界面
                        postPaidIntent.putExtra("orderId", orderId);
                        postPaidIntent.putExtra("orderType", orderType);
                        startActivity(postPaidIntent);
                    }
                    if (currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    if (currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            alertDialog = builder.show();

        }
    }

    /**
     * This dialog is not stored in alertDialog, so it neither dismisses nor gets dismissed by the
     * other order dialogs.
     */
    class OrderCancelBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final String serviceType = intent.getStringExtra("serviceType");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Captured before any new activity is started, so the later OrderDetailRunning
                    // check reflects the screen at click time.
                    String currentName = Utils.getCurrentActivityName(context);
                    // The test is on this activity's own type, not the top-activity name. If this
                    // is already MyOrderActivity the list refreshes in place; otherwise
                    // MyOrderActivity is opened with the serviceType extra.
                    if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent cancelIntent = new Intent(context, MyOrderActivity.class);
                        cancelIntent.putExtra("serviceType", serviceType);
                        BaseActivity.this.startActivity(cancelIntent);
                    } else {
                        MyOrderActivity activity = (MyOrderActivity) BaseActivity.this;
                        activity.onRefresh();
                    }


                    // Leaving the running-order screen after a cancel keeps the user from staying
                    // on a detail view of a cancelled order.
                    if (currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Replaces any earlier order dialog. On confirm it opens OrderDetailReview unless
     * OrderDetailReview or PostPaid is already on top, so the flow that is already handling
     * payment or review is not duplicated.
     */
    class OrderPayCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            final Long orderID = intent.getLongExtra("orderId", 0L);

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);

                    if (!currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailReview") && !currentName.equals("com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.PostPaid")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailReview.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }


    /**
     * Picks a lookup endpoint from the order type: 0, 1 and 3 use findOne-style paths, and 2 uses
     * a find-by-order-id path. Any other type sends no request.
     */
    private void findOnOrder(long orderID, int type) {
        if (type == 0) {
            String urlHost = "http://wx.orders.example/api/daijia/findOne?";
            findOne(urlHost, orderID, type);
        } else if (type == 1) {
            String urlHost = "http://wx.orders.example/api/zhuanche/findOne?";
            findOne(urlHost, orderID, type);
        } else if (type == 2) {
            String urlHost = "http://wx.orders.example/api/freight/findByOrderId?";
            findOne(urlHost, orderID, type);
        } else if (type == 3) {
            String urlHost = "http://wx.orders.example/api/errand/v2/orders/findOne?";
            findOne(urlHost, orderID, type);
        }
    }

    /**
     * Shows the loading dialog before the request is sent. On success the JSON is mapped into
     * ShenBuOrder with Gson, and the caller's type is set on it.
     */
    private void findOne(String urlHost, long orderId, final int type) {
        showLoading(BaseActivity.this);
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                Gson gson = new Gson();
                mOrder = gson.fromJson(data, ShenBuOrder.class);
                mOrder.setType(type);
            }

            @Override
            public void doError(String message) {
                // The error and connection-failure callbacks build a Message with what=15,
                // carrying either the server text or the connection-error string.
                Message msg = new Message();
                msg.what = 15;
                msg.obj = message;
            }

            @Override
            public void connErr() {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = getResources().getString(R.string.conn_error);
            }
        });

    }

    /**
     * Private preference file "em". The notice and activity receivers read its "login" and
     * "isAgreed" booleans, both defaulting to false.
     */
    public SharedPreferences getMyPreferences() {
        return getSharedPreferences("em", MODE_PRIVATE);
    }

    /**
     * Returns a new Editor on each call, so the caller must apply or commit on that same editor
     * for changes to persist.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor() {
        return getMyPreferences().edit();
    }

    /**
     * Does nothing once the activity is finishing, so no window is attached to a dying activity.
     * The ProgressHUD is created on the first call and reused after that, so the context argument
     * matters only on that first call.
     */
    @Override
    public void showLoading(Context context) {
        if (!this.isFinishing()) {
            if (dialog == null) {
                dialog = ProgressHUD.show(context, getResources().getString(R.string.please_wait), false, true, null);
            } else {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing while the activity is alive. The instance is kept
     * for reuse by showLoading.
     */
    @Override
    public void hideLoading(Context context) {
        if (dialog != null && dialog.isShowing()) {
            if (!this.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void showMessage(Context context, String msg) {
        // Delegates to ToastUtil with the given context.
        ToastUtil.showMessage(context, msg);
    }

    @Override
    public void finishActivity() {
        finish();
    }


    /**
     * The token is ignored; any SnackBar tap clears and hides the current bar.
     */
    @Override
    public void onMessageClick(Parcelable token) {
        if (snackBar != null) {
            snackBar.clear();
            snackBar.hide();
        }
    }

    /**
     * Must mirror onStart one-to-one, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that was not registered. Any receiver added in onStart needs a matching call
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
        unregisterReceiver(orderPayCompleteReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removed from AppManager before the framework teardown, matching the add done in
        // onCreate.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Takes a View so layouts can bind it through an onClick attribute; the view itself is unused.
     */
    public void backAction(View view) {
        finish();
    }

    /**
     * 权限校验
     *
     * @param permissions    需要申请的权限
     * @param shouldShowStr  合适显示提示信息
     * @param refuseStr      拒绝权限后显示的信息
     * @param requestCode    请求码
     * @param rootView       需要显示SnackBar的layout
     * @param callback       处理权限处理后的回调
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr
            , String refuseStr, final int requestCode, View rootView, PermissionCallback callback) {
        // All permissions must be granted for canNext to stay true, because each check is ANDed
        // into it. For example, camera granted but location denied gives false. An empty array
        // leaves canNext true and calls perAccept immediately.
        int[] permissionInt = new int[permissions.length];
        boolean canNext = true;
        for (int i = 0; i < permissions.length; i++) {
            permissionInt[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            canNext &= permissionInt[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (canNext) {
            callback.perAccept();
        } else {
            // The rationale decision looks only at the first permission in the array.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            Log.e("shouldShow", shouldShow + "");
            if (shouldShow) {
                // When a rationale is due, the request is made only if the user taps the SnackBar
                // action.
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                    }
                }).show();
            } else {
                // 首次直接申请权限，之后引导到应用设置页
                SharedPreferences preferences = App.me().getSharedPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                boolean notFirstShow = preferences.getBoolean("notFirstLocPer" + requestCode, false);
                // No rationale on a later attempt is treated as a permanent denial, so the user is
                // sent to this app's system settings page instead of being asked again.
                if (notFirstShow) {
                    Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PackageManager packageManager = BaseActivity.this.getPackageManager();
                            String packageName = "";
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(BaseActivity.this.getPackageName(), 0);
                                packageName = packageInfo.packageName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // A "package:" URI tells the application-details settings screen which
                            // app to show.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // The first attempt asks directly and records the flag. perAccept is not
                    // called on this path; the outcome arrives through the activity's
                    // permission-result callback.
                    requestPermissions(permissions, requestCode);
                    editor.putBoolean("notFirstLocPer" + requestCode, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 权限请求后的回调
     */
    public interface PermissionCallback {
        /**
         * Called only when every requested permission was already granted at check time.
         */
        void perAccept();
    }
}
