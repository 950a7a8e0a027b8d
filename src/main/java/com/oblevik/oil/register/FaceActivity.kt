/*
 * Checks the guest in front of the camera against the ID card photo whose path comes in the
 * "photo" extra. onCreate extracts that photo's feature, and the parent class passes each preview
 * frame to onFace for comparison. After the first match, later frames are ignored, the photo is
 * stored in Hawk, and the screen chosen by the "type" extra is opened. Type 1 instead lists the
 * guest's orders and waits for an "order" event carrying a Result on the EventBus, then goes to
 * PhoneActivity.
 */
package com.oblevik.oil.register

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblevik.oil.register.http.data.OrderList
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.http.view.MyAdapter
import com.oblevik.oil.register.managers.FaceSDKManager
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.server.LocalDataParameters
import com.oblevik.oil.register.utils.EventBusCarrier
import com.orhanobut.hawk.Hawk
import com.velbevo.android.IDCard

import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Compares the faces in the camera with the ID card photo; on a match keeps the photo and goes on
 * by type.
 */
class FaceActivity : FaceCameraActivity() {
    private var type = 0
    private var photo: Bitmap? = null
    private var cardFeature: FloatArray? = null
    private var matched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so upData gets events only while this
        // screen exists.
        EventBus.getDefault().register(this)
        type = intent.getIntExtra("type", 0)
        // When the file cannot be decoded, photo stays null, cardFeature stays null too, and
        // onFace never compares.
        photo = BitmapFactory.decodeFile(intent.getStringExtra("photo"))
        cardFeature = photo?.let { FaceSDKManager.getInstance().feature(it) }
    }

    override fun onFace(nv21: ByteArray, width: Int, height: Int) {
        val card = cardFeature
        // matched stops a second match from storing the photo again and starting another screen
        // while frames keep arriving.
        if (matched || card == null) {
            return
        }
        if (!FaceSDKManager.getInstance().isSameFace(card, FaceSDKManager.getInstance().feature(nv21, width, height))) {
            tip("人证不符，请正对摄像头")
            return
        }
        matched = true
        tip("人证核验通过")
        // Types 6 to 8 keep the photo under ID_INFO_Two_PHOTO; every other type keeps it under
        // ID_INFO_ONE_PHOTO.
        val key = if (type in 6..8) LocalDataParameters.ID_INFO_Two_PHOTO else LocalDataParameters.ID_INFO_ONE_PHOTO
        // photo is non-null here because cardFeature, checked above, is only ever set from it.
        Hawk.put(key, toBase64(photo!!))
        // A type outside 1 to 8 stores the photo but opens nothing, and the screen stays on the
        // camera.
        when (type) {
            // Type 1 does not finish: the screen stays open to show the order list and wait for a
            // pick.
            1 -> listOrders()
            2 -> next(Intent(this, DateChangeActivity::class.java).putExtra("type", 2))
            3 -> next(Intent(this, PhoneActivity::class.java).putExtra("type", 3))
            4 -> next(Intent(this, InvoiceActivity::class.java))
            5 -> next(Intent(this, EditHomeActivity::class.java))
            6 -> next(Intent(this, PaymentActivity::class.java).putExtra("type", 6)
                .putExtra("result", intent.getSerializableExtra("result")))
            // Types 7 and 8 pass on the stay details this screen received, with ff defaulting to
            // 0.
            7, 8 -> next(Intent(this, PaymentActivity::class.java).putExtra("type", type)
                .putExtra("date", intent.getStringExtra("date"))
                .putExtra("ff", intent.getIntExtra("ff", 0))
                .putExtra("endDate", intent.getStringExtra("endDate"))
                .putExtra("houseId", intent.getStringExtra("houseId"))
                .putExtra("phone", intent.getStringExtra("phone")))
        }
    }

    /** The guest's booked orders for this house. */
    private fun listOrders() {
        // Uses the ID card stored earlier under ID_INFO_ONE for the guest's ID number.
        val idCard = Hawk.get<IDCard>(LocalDataParameters.ID_INFO_ONE)
        RetrofitB.create(Retrofit::class.java).subscribeList(idCard.idNum, Hawk.get("id"), "1")
            .enqueue(object : Callback<OrderList> {
                override fun onResponse(call: Call<OrderList>, response: Response<OrderList>) {
                    // A missing body or result becomes an empty list, so the tip shows and the
                    // list view is still filled, empty.
                    val orders = response.body()?.result.orEmpty()
                    if (orders.isEmpty()) {
                        tip("没有找到订单")
                    }
                    val list = findViewById<RecyclerView>(R.id.rv_list)
                    list.layoutManager = LinearLayoutManager(this@FaceActivity)
                    list.adapter = MyAdapter(this@FaceActivity, orders)
                }

                override fun onFailure(call: Call<OrderList>, t: Throwable) {
                    // A failure is only logged, and the screen shows no tip.
                    t.message?.let { Log.e("aaa", it) }
                }
            })
    }

    @Subscriber
    fun upData(eventBusCarrier: EventBusCarrier) {
        // Other event types are ignored, and the cast expects an "order" event to carry a Result.
        if ("order" == eventBusCarrier.eventType) {
            next(Intent(this, PhoneActivity::class.java).putExtra("type", 1)
                .putExtra("result", eventBusCarrier.`object` as Result))
        }
    }

    private fun next(intent: Intent) {
        // Each onward screen replaces this one, so going back does not return to the face check.
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
