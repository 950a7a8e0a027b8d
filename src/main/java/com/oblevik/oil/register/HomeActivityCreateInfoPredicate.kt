/*
 * Runs the server lookup for one MAC and applies the answer to HomeActivity. On code 200 it stores
 * four result fields in Hawk under fixed keys and hands faceSerializable to CreateFace as the
 * license ID; otherwise it shows the server message and a QR code of the MAC.
 */
package com.oblevik.oil.register

import android.widget.TextView
import com.oblevik.oil.register.http.ApiService
import com.oblevik.oil.register.http.HttpPredicate
import com.oblevik.oil.register.http.data.CreateInfoTest
import com.orhanobut.hawk.Hawk

internal class HomeActivityCreateInfoPredicate(
    private val mac: String,
    val activity: HomeActivity
) :
    HttpPredicate {
    override suspend fun execute(service: ApiService) {
        val response = service.getCreateInfo(mac)
        if (response.code == 200) {
            Hawk.put("id", response.result.id)
            Hawk.put("houseNumber", response.result.houseNumber)
            Hawk.put("modalId_dictText", response.result.modalId_dictText)
            Hawk.put("deposit", response.result.deposit)
            // The cast throws ClassCastException if result is not a CreateInfoTest.
            activity.CreateFace((response.result as CreateInfoTest).faceSerializable)
        } else {
            val tv_tips: TextView = activity.findViewById(R.id.tv_tips)
            tv_tips.text = response.message
            //未注册展示二维码
            activity.showBoardCode(mac)
        }
    }

}
