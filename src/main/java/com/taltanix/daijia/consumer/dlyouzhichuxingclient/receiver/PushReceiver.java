/*
 * Handles push broadcasts. A JSON payload is decoded into a PushMessage and routed by its type
 * string, and a client id is registered with the server through bindDevice. Each routed type
 * either updates flags in the "em" SharedPreferences or tells the user about an order or notice.
 * When Utils.isRunningInBackground reports the app in the background it posts a system
 * notification; in the foreground it sends an in-app broadcast to BaseActivity listeners. The "em"
 * file is the state these methods share: login and isAgreed decide what happens, while
 * haveNewNotice, notiMessage, memberInBlackList and bindDevice are written here. Every
 * notification uses id 1 and PendingIntent request code 0, so a new one replaces whatever is
 * showing.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.SharedPreferencesCompat;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.R;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.app.ApiService;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.params.ApiResult;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.params.PushMessage;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.LogUtil;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils.Utils;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.BaseActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.LoginActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.PostPaid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lint's commit warning is turned off for the class. The bindDevice editor is applied through
 * SharedPreferencesCompat rather than committed in place, so lint cannot see the apply.
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTIVCE_MESSAGE = "com.taltanix.daijia.consumer.dlyouzhichuxingclient.view.activity.ACTIVCE_MESSAGE";

    /**
     * Runs for each push broadcast. The int "action" extra picks the work: 10001 carries a JSON
     * payload that is parsed and routed through handlePushMessage, and 10002 carries a client id
     * passed to bindDevice. Any other value is ignored, including the 0 that getInt returns when
     * the extra is absent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent with no extras is dropped without any logging.
        if (bundle != null) {
            int action = bundle.getInt("action");
            switch (action) {
                // Message payload arrived
                case 10001:
                    // The payload bytes hold the JSON text of one push message; a missing array is
                    // only logged and nothing else happens.
                    byte[] payload = bundle.getByteArray("payload");
                    if (payload != null) {
                        // The String(byte[]) constructor decodes with the platform default
                        // charset, which is UTF-8 on Android, so the sender must encode the JSON
                        // the same way.
                        String msg = new String(payload);
                        Gson gson = new Gson();
                        // Gson fills the PushMessage fields from the JSON by name. The type string
                        // it yields is what handlePushMessage compares against, so a type the
                        // chain does not list causes no action at all.
                        PushMessage pushMessage = gson.fromJson(msg, PushMessage.class);
                        LogUtil.e("datadata", "推送数据:" + pushMessage.type);
                        handlePushMessage(context, pushMessage);
                    } else {
                        LogUtil.e("datadata", "推送数据:" + "为空");
                    }
                    break;
                // Client id received
                case 10002:
                    // A null client id skips binding. Whether a network call happens at all is
                    // decided inside bindDevice by the stored bindDevice flag.
                    String clientId = bundle.getString("clientid");
                    if (clientId != null) {
                        bindDevice(context, clientId);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Routes one parsed push through a single if-else chain on its type, so at most one branch
     * runs and an unknown type does nothing. Most branches follow one pattern: read an order id
     * from data, then call a show*Notify method when the app is in the background, or send a
     * broadcast with title, message, orderId and orderType extras when it is in the foreground.
     * For example, ORDER_ACCEPT_ZHUANCHE with data 57 in the background posts a notification that
     * opens OrderDetailRunning with orderId 57 and orderType 1.
     */
    private void handlePushMessage(Context context, PushMessage pushMessage) {


        // Every push type, BLACK_LIST and NEW_NOTICE included, is dropped while the stored login
        // flag is false or missing.
        SharedPreferences mSp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean mIsLogin = mSp.getBoolean("login", false);
        if (!mIsLogin) {
            return;
        }

        // BLACK_LIST stores data as the memberInBlackList flag. When reading data as a boolean
        // throws, the catch writes false, so a malformed value clears the flag instead of keeping
        // the old one.
        if ("BLACK_LIST".equals(pushMessage.type)) {
            SharedPreferences.Editor editor = context.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
            try {
                boolean black = pushMessage.data.getAsBoolean();
                editor.putBoolean("memberInBlackList", black);
                // apply queues the disk write asynchronously. Readers in this process see the new
                // value at once through the same SharedPreferences instance.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
                editor.putBoolean("memberInBlackList", false);
                editor.apply();
            }
        } else if ("NEW_NOTICE".equals(pushMessage.type)) {
            //New notice
            SharedPreferences.Editor editor = context.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
            // The flag and the notice text are saved before the foreground check, so both are
            // stored whether the push ends up as a notification or as a broadcast.
            editor.putBoolean("haveNewNotice", true);
            editor.putString("notiMessage", pushMessage.description);
            editor.apply();
            // In the background the notification text comes from string resources rather than from
            // the push. showNewMessageNotify chooses its tap target from the isAgreed and login
            // flags.
            if (Utils.isRunningInBackground(context)) {
                showNewMessageNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.new_msg), R.mipmap.lg_launcher);
            } else {
                // In the foreground, screens listening for BaseActivity.NEW_NOTICE_ARRIVED receive
                // the push title and description instead of a notification.
                Intent intentmsg = new Intent(BaseActivity.NEW_NOTICE_ARRIVED);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                context.sendBroadcast(intentmsg);
            }
        } else if ("ORDER_ACCEPT".equals(pushMessage.type)) {
            //Acceptance of business
            Long orderID = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {

                if (Utils.isRunningInBackground(context)) {
                    // orderType 0 here. The same code set is used throughout this method: 0 for
                    // daijia, 1 for zhuanche, 2 for freight, 3 for errand and 4 for zhuanxian,
                    // matching the prefix table in the ORDER_FINISHED branch. The notification and
                    // the broadcast carry the same code so either path opens the order the same
                    // way.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.driver_accept), R.mipmap.lg_launcher, orderID, 0);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 0);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("ORDER_ACCEPT_ZHUANXIAN".equals(pushMessage.type)) {
            //Acceptance of business
            Long orderID = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {

                if (Utils.isRunningInBackground(context)) {
                    // Handled like ORDER_ACCEPT but with orderType 4, so both the notification and
                    // the ORDER_ACCEPT broadcast point at a zhuanxian order.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.driver_accept), R.mipmap.lg_launcher, orderID, 4);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 4);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("ARRIVE_PLACE".equals(pushMessage.type)) {
            //The driver has arrived at the scene
            Long orderID = pushMessage.data.getAsLong();

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // ARRIVE_PLACE uses the driver_arrived text and the separate ORDER_ARRIVE
                    // broadcast action, with orderType 0.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.driver_arrived), R.mipmap.lg_launcher, orderID, 0);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ARRIVE);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 0);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("WAIT_ORDER_FREIGHT".equals(pushMessage.type)) {
            //The driver has arrived at the scene
            Long orderID = pushMessage.data.getAsLong();

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // WAIT_ORDER_FREIGHT is handled like ARRIVE_PLACE but with orderType 2.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.driver_arrived), R.mipmap.lg_launcher, orderID, 2);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ARRIVE);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 2);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("WAIT_ORDER_ZHUANXIAN".equals(pushMessage.type) || "RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)) {
            //The driver has arrived, or the service has begun
            Long orderID = pushMessage.data.getAsLong();

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    String contentStr;
                    // The two zhuanxian types share one branch, and only the background
                    // notification text differs: service_begin for RUN_ORDER_ZHUANXIAN and
                    // driver_arrived for WAIT_ORDER_ZHUANXIAN. The foreground path sends
                    // ORDER_ARRIVE with orderType 4 for both, so listeners tell them apart only by
                    // the title and message extras.
                    if ("RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)) {
                        contentStr = context.getResources().getString(R.string.service_begin);
                    } else
                        contentStr = context.getResources().getString(R.string.driver_arrived);
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), contentStr, R.mipmap.lg_launcher, orderID, 4);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ARRIVE);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 4);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("ORDER_ACCEPT_FREIGHT".equals(pushMessage.type)) {

            //Acceptance of business
            Long orderID = pushMessage.data.getAsLong();

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // Accepted freight orders show the look_driver text instead of driver_accept,
                    // with orderType 2 on both paths.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.look_driver), R.mipmap.lg_launcher, orderID, 2);
                } else {

                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 2);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("NEW_ACTIVITY".equals(pushMessage.type)) {
            //New activity
            SharedPreferences.Editor editor = context.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
            // NEW_ACTIVITY raises the same haveNewNotice flag as NEW_NOTICE but does not touch
            // notiMessage, so any previously saved notice text stays in place.
            editor.putBoolean("haveNewNotice", true);
            editor.apply();
            // showActiveNotify chooses the background tap target. The foreground path uses the
            // NEW_ACTIVITY_ARRIVED action with the push title and description.
            if (Utils.isRunningInBackground(context)) {
                showActiveNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.new_active_msg), R.mipmap.lg_launcher);
            } else {
                Intent intentmsg = new Intent(BaseActivity.NEW_ACTIVITY_ARRIVED);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                context.sendBroadcast(intentmsg);
            }
        } else if ("ORDER_CONFIRM_ZHUAN".equals(pushMessage.type)) {
            // Call the payment interface.
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);

            // The payment-request branches differ only in this type: 0 for ORDER_CONFIRM, 1 for
            // ORDER_CONFIRM_ZHUAN, 2 for ORDER_CONFIRM_FREIGHT, 3 for ORDER_CONFIRM_ERRAND and 4
            // for ORDER_CONFIRM_ZHUANXIAN. Unlike the acceptance branches, they do not read the
            // login flag again and rely on the check at the top of the method.
            int type = 1;
            if (Utils.isRunningInBackground(context)) {
                // In the background the notification opens PostPaid for the order. In the
                // foreground the ORDER_CONFIRM broadcast carries the same orderId and orderType.
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.go_pay), R.mipmap.lg_launcher, orderId, type);
            } else {
                Intent intent1 = new Intent(BaseActivity.ORDER_CONFIRM);
                intent1.putExtra("title", pushMessage.title);
                intent1.putExtra("message", pushMessage.description);
                intent1.putExtra("orderId", orderId);
                intent1.putExtra("orderType", type);
                context.sendBroadcast(intent1);
            }
        } else if ("ORDER_FINISHED".equals(pushMessage.type)) {
            // Order fulfillment
            String cType = pushMessage.data.getAsString();
            // ORDER_FINISHED carries data as a string of the form prefix_id rather than as a
            // number. For example, "freight_42" splits into freight and 42, giving orderType 2 and
            // orderId 42. A string with no underscore or more than one, such as "freight" or
            // "a_b_c", fails the length check. A prefix not in the list leaves orderType at -1.
            // Both cases are dropped without logging.
            if (cType != null) {
                String[] types = cType.split("_");
                if (types.length == 2) {
                    int orderType = -1;
                    if ("daijia".equals(types[0])) {
                        orderType = 0;
                    } else if ("zhuanche".equals(types[0])) {
                        orderType = 1;
                    } else if ("errand".equals(types[0])) {
                        orderType = 3;
                    } else if ("freight".equals(types[0])) {
                        orderType = 2;
                    } else if ("zhuanxian".equals(types[0])) {
                        orderType = 4;
                    }
                    if (orderType != -1) {
                        // Long.parseLong throws NumberFormatException when the part after the
                        // underscore is not a decimal number, for example "freight_x"; nothing in
                        // this method catches it.
                        long orderId = Long.parseLong(types[1]);
                        if (Utils.isRunningInBackground(context)) {
                            // Finished orders open OrderDetailReview with the pay_complete text.
                            // The foreground path uses the ORDER_FINISHED action with the same
                            // orderId and orderType.
                            showReviewNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.pay_complete), R.mipmap.lg_launcher, orderId, orderType);
                        } else {
                            //Otherwise, notify the foreground app by broadcast
                            Intent intent2 = new Intent(BaseActivity.ORDER_FINISHED);
                            intent2.putExtra("title", pushMessage.title);
                            intent2.putExtra("message", pushMessage.description);
                            intent2.putExtra("orderId", orderId);
                            intent2.putExtra("orderType", orderType);
                            context.sendBroadcast(intent2);
                        }
                    }
                }
            }
        } else if ("ORDER_CONFIRM_ZHUANXIAN".equals(pushMessage.type)) {
            // Call the payment interface.
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);

            // Same handling as ORDER_CONFIRM_ZHUAN with type 4 for zhuanxian payment.
            int type = 4;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.go_pay), R.mipmap.lg_launcher, orderId, type);
            } else {
                Intent intent1 = new Intent(BaseActivity.ORDER_CONFIRM);
                intent1.putExtra("title", pushMessage.title);
                intent1.putExtra("message", pushMessage.description);
                intent1.putExtra("orderId", orderId);
                intent1.putExtra("orderType", type);
                context.sendBroadcast(intent1);
            }
        } else if ("ORDER_CONFIRM_FREIGHT".equals(pushMessage.type)) {
            // Call the payment interface.
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);

            // Type 2 marks a freight payment request for PostPaid and for ORDER_CONFIRM listeners.
            int type = 2;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.go_pay), R.mipmap.lg_launcher, orderId, type);
            } else {
                Intent intent1 = new Intent(BaseActivity.ORDER_CONFIRM);
                intent1.putExtra("title", pushMessage.title);
                intent1.putExtra("message", pushMessage.description);
                intent1.putExtra("orderId", orderId);
                intent1.putExtra("orderType", type);
                context.sendBroadcast(intent1);
            }
        } else if ("ORDER_CONFIRM_ERRAND".equals(pushMessage.type)) {
            // Call the payment interface.
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            // Type 3 marks an errand payment request.
            int type = 3;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.go_pay), R.mipmap.lg_launcher, orderId, type);
            } else {
                Intent intent1 = new Intent(BaseActivity.ORDER_CONFIRM);
                intent1.putExtra("title", pushMessage.title);
                intent1.putExtra("message", pushMessage.description);
                intent1.putExtra("orderId", orderId);
                intent1.putExtra("orderType", type);
                context.sendBroadcast(intent1);
            }
        } else if ("ORDER_CONFIRM".equals(pushMessage.type)) {
            // Call the payment interface.
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);

            // Type 0 marks a daijia payment request.
            int type = 0;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.go_pay), R.mipmap.lg_launcher, orderId, type);
            } else {
                Intent intent1 = new Intent(BaseActivity.ORDER_CONFIRM);
                intent1.putExtra("title", pushMessage.title);
                intent1.putExtra("message", pushMessage.description);
                intent1.putExtra("orderId", orderId);
                intent1.putExtra("orderType", type);
                context.sendBroadcast(intent1);
            }
        } else if ("CANCEL_ORDER".equals(pushMessage.type)) {
            //Notice of Order Cancellation
            Long orderId = pushMessage.data.getAsLong();
            // The cancellation branches log the order id, and the notification opens
            // MyOrderActivity with only a serviceType label. The ORDER_CANCEL broadcast carries
            // title, message and serviceType but no orderId.
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.cancel_daijia), R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.daijia));
            } else {
                Intent intentmsg = new Intent(BaseActivity.ORDER_CANCEL);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                // serviceType is the localized daijia resource string, not a numeric code, so
                // listeners that compare it must read the same resource to match.
                intentmsg.putExtra("serviceType", context.getResources().getString(R.string.daijia));
                context.sendBroadcast(intentmsg);
            }
        } else if ("CANCEL_ORDER_ZHUANCHE".equals(pushMessage.type)) {
            //Notice of Order Cancellation
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                // Same handling as CANCEL_ORDER with the cancel_zhuance text and the zhuance
                // label.
                showCancelNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.cancel_zhuance), R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.zhuance));
            } else {
                Intent intentmsg = new Intent(BaseActivity.ORDER_CANCEL);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                intentmsg.putExtra("serviceType", context.getResources().getString(R.string.zhuance));
                context.sendBroadcast(intentmsg);
            }
        } else if ("CANCEL_ORDER_FREIGHT".equals(pushMessage.type)) {
            //Notice of Order Cancellation
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                // Same handling with the cancel_huoyun text and the huoyun label.
                showCancelNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.cancel_huoyun), R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.huoyun));
            } else {
                Intent intentmsg = new Intent(BaseActivity.ORDER_CANCEL);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                intentmsg.putExtra("serviceType", context.getResources().getString(R.string.huoyun));
                context.sendBroadcast(intentmsg);
            }
        } else if ("CANCEL_ORDER_ZHUANXIAN".equals(pushMessage.type)) {
            //Notice of Order Cancellation
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                // Same handling with the cancel_zhuanxian text and the special_line label.
                showCancelNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.cancel_zhuanxian), R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.special_line));
            } else {
                Intent intentmsg = new Intent(BaseActivity.ORDER_CANCEL);
                intentmsg.putExtra("title", pushMessage.title);
                intentmsg.putExtra("message", pushMessage.description);
                intentmsg.putExtra("serviceType", context.getResources().getString(R.string.special_line));
                context.sendBroadcast(intentmsg);
            }
        } else if ("ORDER_ACCEPT_ZHUANCHE".equals(pushMessage.type)) {
            //Acceptance of business
            Long orderID = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {

                if (Utils.isRunningInBackground(context)) {
                    // orderType 1 for zhuanche acceptance on both paths.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.driver_accept), R.mipmap.lg_launcher, orderID, 1);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 1);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("ORDER_ACCEPT_ERRAND".equals(pushMessage.type)) {
            //Acceptance of business
            Long orderID = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {

                if (Utils.isRunningInBackground(context)) {
                    // Errand acceptance uses the service_accept text rather than driver_accept,
                    // with orderType 3.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.service_accept), R.mipmap.lg_launcher, orderID, 3);
                } else {
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", 3);
                    context.sendBroadcast(intentmsg);
                }
            }
        } else if ("RUN_ORDER_ERRAND".equals(pushMessage.type) || "RUN_ORDER_ZHUAN".equals(pushMessage.type) || "RUN_ORDER".equals(pushMessage.type)) {
            //The service has begun
            Long orderID = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                int mOrderType;
                // The three RUN types map, in the order tested, to orderType 3 for errand, 1 for
                // zhuan and 0 for plain RUN_ORDER.
                if ("RUN_ORDER_ERRAND".equals(pushMessage.type)) {
                    mOrderType = 3;
                } else if ("RUN_ORDER_ZHUAN".equals(pushMessage.type)) {
                    mOrderType = 1;
                } else if ("RUN_ORDER".equals(pushMessage.type)) {
                    mOrderType = 0;
                } else {
                    return;
                }
                if (Utils.isRunningInBackground(context)) {
                    // Service-start notifications open OrderDetailRunning like acceptance ones,
                    // with the service_begin text.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify), context.getResources().getString(R.string.tips1), context.getResources().getString(R.string.service_begin), R.mipmap.lg_launcher, orderID, mOrderType);
                } else {
                    // The foreground path reuses the ORDER_ACCEPT action rather than a separate
                    // one, so listeners receive a started service as an acceptance with the
                    // matching orderType.
                    Intent intentmsg = new Intent(BaseActivity.ORDER_ACCEPT);
                    intentmsg.putExtra("title", pushMessage.title);
                    intentmsg.putExtra("message", pushMessage.description);
                    intentmsg.putExtra("orderId", orderID);
                    intentmsg.putExtra("orderType", mOrderType);
                    context.sendBroadcast(intentmsg);
                }
            }
        }
    }

    /**
     * Display order change notifications
     */
    private void showOrderNotify(Context context, String tips, String title, String content, int smallicon, long orderId, int orderType) {
        // Posts a notification that opens OrderDetailRunning for the given order. tips becomes the
        // ticker, and title and content fill the notification body.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        Intent notificationIntent = new Intent(context, OrderDetailRunning.class);
        notificationIntent.putExtra("orderId", orderId);
        notificationIntent.putExtra("orderType", orderType);
        LogUtil.e("showOrderNotify", "orderType-->" + orderType);
        // With FLAG_ACTIVITY_CLEAR_TOP, if an OrderDetailRunning instance is already in the task,
        // the activities above it are finished, so the tap returns to that screen instead of
        // stacking another copy on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PendingIntents are matched by component, action and data but not by extras. A second
        // order notification for the same screen therefore reuses this PendingIntent, and
        // FLAG_UPDATE_CURRENT overwrites its orderId and orderType with the newest values.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The status-bar icon is set from R.mipmap.bar_icon, and the large icon is decoded from
        // lg_launcher on every call.
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        // setColor sets the notification accent from the title_bg colour resource. It takes effect
        // on Android 5.0 and later.
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        // The notification is stamped with the current time in milliseconds, so it sorts as the
        // newest one.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every notify call in this class uses id 1, so any new push notification replaces the one
        // already shown and only the latest is visible.
        mNotificationManager.notify(1, notification);

    }

    /**
     * Built the same way as showOrderNotify, but the tap opens PostPaid for the order with orderId
     * and orderType extras.
     */
    private void showPostPaidNotify(Context context, String tips, String title, String content, int smallicon, long orderId, int orderType) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent = new Intent(context, PostPaid.class);
        notificationIntent.putExtra("orderId", orderId);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This shares request code 0 with the other builders. Because the target class differs,
        // this PendingIntent is separate from the OrderDetailRunning one even though both share
        // notification id 1.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);

    }

    /**
     * Built the same way again. The tap opens OrderDetailReview for a finished order, with
     * orderType taken from the ORDER_FINISHED prefix table.
     */
    private void showReviewNotify(Context context, String tips, String title, String content, int smallicon, long orderId, int orderType) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent = new Intent(context, OrderDetailReview.class);
        notificationIntent.putExtra("orderId", orderId);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);

    }

    /**
     * The tap opens MyOrderActivity with only the serviceType label as an extra, so that screen
     * receives no order id from here.
     */
    private void showCancelNotify(Context context, String tips, String title, String content, int smallicon, long orderId, String serviceType) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent = new Intent(context, MyOrderActivity.class);
        notificationIntent.putExtra("serviceType", serviceType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);

    }

    /**
     * @param tips  :Information displayed in the status bar
     * @param title : Title displayed on the main interface
     */
    private void showNewMessageNotify(Context context, String tips, String title, String content, int smallicon) {

        // Picks the tap target from two stored flags. Without isAgreed it opens AgreementActivity.
        // With isAgreed but no login it opens LoginActivity. With both it opens
        // MessageNotifiActionActivity with message set to true.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent;
        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                // This method sets message to true, and showActiveNotify sets false for the same
                // screen, so the extra tells the two notification kinds apart.
                notificationIntent.putExtra("message", true);

            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }

        // CLEAR_TOP is added to whichever target was chosen above.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);

    }

    /**
     * Uses the same flag checks as showNewMessageNotify, but the logged-in target gets message
     * false. Without isAgreed, the tap opens MessageNotifiActionActivity with no message extra
     * rather than AgreementActivity.
     */
    private void showActiveNotify(Context context, String tips, String title, String content, int smallicon) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        Intent notificationIntent;
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                notificationIntent.putExtra("message", false);

            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared with showNewMessageNotify. When both pick
        // MessageNotifiActionActivity they resolve to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT leaves it holding whichever message value was set last.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //设置状态栏的通知图标
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting with id 1 replaces any order, payment or notice notification still on screen.
        mNotificationManager.notify(1, notification);

    }

    //Binding user equipment
    private void bindDevice(Context context, String cid) {
        // Registers the push client id with the server. The stored bindDevice flag guards the
        // call, and only a reply with code 0 sets it. Until then every client-id broadcast, and
        // every transport failure, leads to another request.
        final SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        String phone = sp.getString("phone", "");
        String appKey = "YOUR_APP_KEY";
        // The timestamp is taken in milliseconds on each call, so every attempt, retries included,
        // signs a new parameter set.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String deviceType = "ANDROID";
        // Once the flag is true this method returns without doing anything, even when a different
        // client id arrives.
        boolean bindDevice = sp.getBoolean("bindDevice", false);

        if (!bindDevice) {

            ApiService apiService = RetrofitUtils.create(ApiService.class);

            // The map holds the same five values that are passed to the request one by one.
            // SecurityUtils.getToken derives the token from this map, so a parameter added or
            // renamed in the call must change here too, or the token will be computed over a
            // different set than the one sent.
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("deviceType", deviceType);
            params.put("cid", cid);
            params.put("appKey", appKey);
            params.put("timestamp", timestamp);
            String token = SecurityUtils.getToken(params);

            // Retrofit 1 runs this request asynchronously, so bindDevice returns before any reply
            // arrives.
            apiService.bindDevice(phone, deviceType, cid, appKey, timestamp, token, new Callback<ApiResult>() {
                @Override
                public void success(ApiResult apiResult, Response response) {
                    // A null body or a non-zero code leaves the flag false, so the next client-id
                    // broadcast repeats the request.
                    if (apiResult != null) {
                        if (apiResult.code == 0) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("bindDevice", true);
                            // The editor is handed to SharedPreferencesCompat to apply instead of
                            // being applied here.
                            SharedPreferencesCompat.EditorCompat.getInstance()
                                    .apply(editor);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // After a transport failure a worker thread waits one second, off the main
                    // thread that runs this callback, and then re-enters bindDevice. That builds a
                    // fresh timestamp and token and tries again, with no retry limit. A reply that
                    // arrives but carries a non-zero code is not retried.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An interrupt during the wait is only logged; the retry still
                                // runs.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The retry re-enters the whole method, including the stored-flag
                            // check, so it stops once another attempt has succeeded in the
                            // meantime.
                            bindDevice(context, cid);
                        }
                    }).start();
                }
            });
        }
    }
}
