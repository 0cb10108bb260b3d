/*
 * An activity with no members beyond those inherited from BaseActivity.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class OrderDetailRunning extends BaseActivity {
}
