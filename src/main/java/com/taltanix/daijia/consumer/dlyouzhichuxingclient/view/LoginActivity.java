/*
 * An activity with no behaviour of its own beyond BaseActivity.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class LoginActivity extends BaseActivity {
}
