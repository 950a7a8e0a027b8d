/*
 * Runs the server lookup for one MAC for HomeCodeActivity. Code 200 stores id, houseNumber,
 * modalId_dictText and deposit in Hawk, opens MainCodeActivity and finishes the caller, with no
 * face license step; any other code shows the server message in tv_tips and a QR code of the MAC.
 */
package com.oblevik.oil.register

import android.content.Intent
import android.widget.TextView
import com.oblevik.oil.register.http.ApiService
import com.oblevik.oil.register.http.HttpPredicate
import com.orhanobut.hawk.Hawk

internal class HomeCodeActivityCreateInfoPredicate(
    private val mac: String,
    val activity: HomeCodeActivity
) :
    HttpPredicate {
    override suspend fun execute(service: ApiService) {
        val response = service.getCreateInfo(mac)
        if (response.code == 200) {
            Hawk.put("id", response.result.id)
            Hawk.put("houseNumber", response.result.houseNumber)
            Hawk.put("modalId_dictText", response.result.modalId_dictText)
            Hawk.put("deposit", response.result.deposit)
            val intent = Intent(activity.context, MainCodeActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        } else {
            val tv_tips: TextView = activity.findViewById(R.id.tv_tips)
            tv_tips.text = response.message
            //未注册展示二维码
            activity.showBoardCode(mac)
        }
    }

}
