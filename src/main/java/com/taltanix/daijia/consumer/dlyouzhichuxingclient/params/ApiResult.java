/*
 * Carries the integer code of a server reply as a public field.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.params;

public class ApiResult {
    public int code;
}
