/*
 * An activity that inherits all of its behaviour from BaseActivity.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class PostPaid extends BaseActivity {
}
