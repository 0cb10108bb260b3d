/*
 * Holds an order's int type, which callers can only set.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.data;

public class ShenBuOrder {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
