/*
 * Declares the server's endpoints as Retrofit suspend functions, with paths relative to the
 * client's base URL. Each endpoint returns this package's Response wrapper, whose result type
 * depends on the call. The endpoints cover several tasks: verifying a stay period and its price,
 * listing orders by ID number, and checking out. Others check whether an order has timed out,
 * record when cleaning starts and ends, check a door code for a board number, and fetch device or
 * booking info by board number. Callers reach these methods through HttpRequest.executeAsync,
 * which passes in RetrofitClient.apiService.
 */
package com.oblevik.oil.register.http

import com.oblevik.oil.register.http.data.ChaoShi
import com.oblevik.oil.register.http.data.Code
import com.oblevik.oil.register.http.data.CreateInfoTest
import com.oblevik.oil.register.http.data.EditResult
import com.oblevik.oil.register.http.data.LinkDataInfo
import com.oblevik.oil.register.http.data.MoneyInfo
import com.oblevik.oil.register.http.data.OrderList
import com.oblevik.oil.register.http.data.SweepInfo
import com.oblevik.oil.register.http.dateq.EditQ
import com.oblevik.oil.register.http.dateq.VerificationTimeBo

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    //验证时间
    @POST("selfService/registerMachine/verificationTime")
    suspend fun getMoneyInfo(@Body createDate: VerificationTimeBo): Response<MoneyInfo>

    //获取下单后的开门密码以及一些信息
    @GET("selfService/registerMachine/subscribeList")
    suspend fun subscribeList(@Query(value = "idNumber", encoded = true) name: String): Response<OrderList>

    //换证
    @POST("selfService/registerMachine/checkOut")
    suspend fun editHome(@Body editQ: EditQ): Response<String>

    //查看订单是否开始退房
    @GET("selfService/registerMachine/verificationTimeout")
    suspend fun verificationTimeout(@Query(value = "id", encoded = true) id: String): Response<ChaoShi>

    //开启打扫开始
    @POST("selfService/registerMachine/addCleanRecord")
    suspend fun sweepStart(@Body sweepInfo: SweepInfo): Response<EditResult>

    //打扫结束
    @GET("selfService/registerMachine/finishCleanOrder")
    suspend fun sweepEnd(@Query(value = "houseId", encoded = true) houseId: String): Response<EditResult>

    //打开门
    @GET("house/houseCodeOpen/checkByBoardNumber")
    suspend fun openDoor(
        @Query(value = "boardNumber", encoded = true) boardNumber: String,
        @Query(value = "code", encoded = true) code: String
    ): Response<Code>

    //打扫开开门
    @GET("house/houseUserCodeOpen/checkOpenCode")
    suspend fun openCodeDoor(
        @Query(value = "boardNumber", encoded = true) boardNumber: String,
        @Query(value = "code", encoded = true) code: String
    ): Response<Code>

    //根据物联信息
    @GET("deviceIot/deviceIot/getDeviceIotInfo")
    suspend fun getIotInfo(@Query(value = "boardNumber", encoded = true) boardNumber: String): Response<LinkDataInfo>

    //根据sn
    @GET("selfService/registerMachine/queryByBoard")
    suspend fun getCreateInfo(@Query(value = "boardNumber", encoded = true) boardNumber: String): Response<CreateInfoTest>

}
