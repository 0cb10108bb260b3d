/*
 * Plain holder for a push message's fields; data is kept as a raw JsonElement so it can be
 * interpreted according to type.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.params;

import com.google.gson.JsonElement;

/**
 * Description：推送消息 {"type":..,"title":..,"description":..,"data":..}
 */
public class PushMessage {
    public String type;
    public String title;
    public String description;
    public JsonElement data;
}
