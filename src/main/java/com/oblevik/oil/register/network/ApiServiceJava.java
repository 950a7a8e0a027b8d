/*
 * Retrofit declarations for the backend calls: one GET fetches IoT board link settings by board
 * number, and three POSTs send a caller-built OkHttp RequestBody and parse the reply into Sweep or
 * Code. Each method returns an unexecuted Call that the caller must execute or enqueue.
 */
package com.oblevik.oil.register.network;

import com.oblevik.oil.register.http.data.Code;
import com.oblevik.oil.register.http.dateq.Sweep;
import com.oblevik.oil.register.server.LinkDataInfoData;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiServiceJava {

    // 获取物联板连接配置信息
    @GET("deviceIot/deviceIot/getDeviceIotInfo")
    Call<LinkDataInfoData> getIotInfo(@Query("boardNumber") String boardNumber);

    // 获取打扫信息
    @POST("selfService/registerMachine/getCleanOrder")
    Call<Sweep> getSweepInfo(@Body RequestBody ride);

    // 获取打扫信息
    @POST("selfService/registerMachine/getCommonCleanOrder")
    Call<Sweep> getSweepInfos(@Body RequestBody ride);


    // 获取人脸判断权限信息
    @POST("selfService/registerMachine/openDoor")
    Call<Code> getFaceInfo(@Body RequestBody ride);
}
