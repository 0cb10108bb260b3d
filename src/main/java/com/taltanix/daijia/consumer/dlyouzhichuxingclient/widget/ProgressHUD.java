/*
 * A title-less Dialog showing a message over the progress_hud layout. show() builds, configures
 * and displays it in one call, and returns it so the caller can dismiss it later.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.R;

/**
 * Description：带转圈和提示文字的加载框
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // Must come before setContentView, which makes a later requestWindowFeature call throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        TextView text = dialog.findViewById(R.id.message);
        text.setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
