/*
 * Declares the Retrofit call that binds a phone and a push client id to this device. It is a
 * form-encoded POST whose six string arguments become named form fields, and the ApiResult is
 * delivered to the callback asynchronously.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.app;

import com.taltanix.daijia.consumer.dlyouzhichuxingclient.params.ApiResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {

    /**
     * 绑定用户设备
     */
    @FormUrlEncoded
    @POST("/api/member/bindDevice")
    void bindDevice(@Field("phone") String phone, @Field("deviceType") String deviceType, @Field("cid") String cid,
                    @Field("appKey") String appKey, @Field("timestamp") String timestamp, @Field("token") String token,
                    Callback<ApiResult> callback);
}
