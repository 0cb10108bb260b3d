/*
 * An activity that inherits everything from BaseActivity.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class MessageNotifiActionActivity extends BaseActivity {
}
