/*
 * An activity whose onRefresh calls recreate(), which destroys this instance and builds a new one.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class MyOrderActivity extends BaseActivity {

    /**
     * 重新加载订单列表
     */
    public void onRefresh() {
        recreate();
    }
}
