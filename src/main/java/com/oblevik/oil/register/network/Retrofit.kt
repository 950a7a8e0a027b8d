/*
 * Declares the HTTP endpoints that Retrofit turns into Call objects at runtime through
 * RetrofitB.create. The selfService/registerMachine endpoints send a request object as the JSON
 * body, or pass values as query parameters. They get back typed results decoded by the Gson
 * converter that RetrofitB installs. The remaining methods take query maps, form fields, multipart
 * parts or a token header. Nothing is sent until a returned Call is executed or enqueued.
 */
package com.oblevik.oil.register.network

import com.oblevik.oil.register.http.dateq.EditQ
import com.oblevik.oil.register.http.dateq.Invoice
import com.oblevik.oil.register.http.dateq.Live
import com.oblevik.oil.register.http.dateq.VerificationTimeBo

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface Retrofit {
    /**
     * Each map entry becomes a query parameter, and the token header carries the value passed in
     * on every call.
     */
    @GET("bbb/bbb") //string 接收
    fun getRetrofit(
        @QueryMap map:Map<String,String>,
        @Header("token") token: String
    ): Call<String>

    @FormUrlEncoded
    @POST("ddd/ddd") //实体类接收
    fun <T> postMore(@FieldMap map: Map<String, String>, clazz: Class<T>): Call<T>

    /**
     * Each map entry becomes its own part, sent alongside the file part.
     */
    @Multipart
    @POST("fff/fff")
    fun post(@PartMap map: Map<String, String>, @Part file: MultipartBody.Part): Call<String>

    /**
     * encoded = true puts name into the URL as given, so the caller must escape any reserved
     * characters.
     */
    @GET("aaa/aaa")
    fun testRetrofit(
        @Query(value = "name", encoded = true) name: String
    ): Call<String>
    //入住
    @POST("selfService/registerMachine/checkIn")
    fun checkIn(
        @Body live: Live
    ): Call<com.oblevik.oil.register.http.data.MoneyCode>
    //房间修改
    @POST("selfService/registerMachine/checkOut")
    fun editHome(
        @Body editQ: EditQ
    ): Call<com.oblevik.oil.register.http.data.EditResult>
    /**
     * Posts a Live body to the houseStay path, the same request type checkIn sends, and decodes
     * the same MoneyCode result.
     */
    @POST("selfService/registerMachine/houseStay")
    fun checkOut(
        @Body live: Live
    ): Call<com.oblevik.oil.register.http.data.MoneyCode>
    //入住后计算价格
    @POST("selfService/registerMachine/verificationTime")
    fun getMoneyInfo(
        @Body createDate: VerificationTimeBo
    ): Call<com.oblevik.oil.register.http.data.MoneyInfo>
    /**
     * Posts an Invoice body and decodes the reply as InvoiceInfo.
     */
    @POST("selfService/registerMachine/getInvoiceOrderList")
    fun getInvoiceInfo(
        @Body createDate: Invoice
    ): Call<com.oblevik.oil.register.http.data.InvoiceInfo>
    /**
     * JvmSuppressWildcards keeps the map's value type as plain RequestBody in the Java signature
     * that Retrofit reads. Otherwise Kotlin would expose it as a wildcard type.
     */
    @Multipart
    @POST("eee/eee")
    fun testPost(
        @Part("openId") openId: String,
        @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<Boolean>
    /**
     * Both values go into the query unescaped because encoded is true, and the reply is decoded as
     * Code.
     */
    @GET("house/houseUserCodeOpen/checkOpenCode")
    //获取是否有键盘密码过来
    fun openCodeDoor(@Query(value = "boardNumber", encoded = true)boardNumber: String ,@Query(value = "code", encoded = true)  code: String): Call<com.oblevik.oil.register.http.data.Code>
    //关闭保洁
    @GET("selfService/registerMachine/finishCleanOrder")
    fun sweepEnd(@Query(value = "houseId", encoded = true) houseId: String): Call<com.oblevik.oil.register.http.data.EditResult>
    /**
     * idNumber is sent as the card's text, check character X included; all three values skip
     * percent-encoding.
     */
    @GET("selfService/registerMachine/subscribeList")
    fun subscribeList(@Query(value = "idNumber", encoded = true) name: String, @Query(value = "houseId", encoded = true) houseId: String ,@Query(value = "orderStatus", encoded = true) orderStatus: String): Call<com.oblevik.oil.register.http.data.OrderList>
    //     打开保洁
    @POST("selfService/registerMachine/addCleanRecord")
    fun sweepStart(@Body sweepInfo: com.oblevik.oil.register.http.data.SweepInfo): Call<com.oblevik.oil.register.http.data.EditResult>

}
