/*
 * An activity that adds nothing to BaseActivity's behaviour.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.view;

public class OrderDetailReview extends BaseActivity {
}
