/*
 * Shows a room's charge summary and, when one of two payment buttons is tapped, builds a Live
 * record from intent extras, values stored in Hawk and scanned ID cards, then posts it with
 * checkIn or checkOut. onCreate reads the int extra "type" once, and that value decides what fills
 * the labels, how many guests go in the list, which amounts go into ConsumptionInfo and Live, and
 * which endpoint is called. Both click listeners share the mutable fields guestInfoList,
 * guestInfo, live and consumptionInfo and rebuild them on every tap. A 200 reply opens
 * CodeActivity with the returned url, the amount and a button marker, then closes this screen.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.content.Intent

import com.velbevo.android.IDCard
import com.oblevik.oil.register.http.data.MoneyCode
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.http.dateq.ConsumptionInfo
import com.oblevik.oil.register.http.dateq.GuestInfo
import com.oblevik.oil.register.http.dateq.Live
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.orhanobut.hawk.Hawk

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_payment.*

import java.io.ByteArrayOutputStream
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentActivity : Activity() {
    /**
     * One service instance is built when the activity object is created, and every tap reuses it.
     */
    val retrofit = RetrofitB.create(Retrofit::class.java)
    var live: Live? = null
    var consumptionInfo: ConsumptionInfo? = null
    /**
     * Rebuilt on each tap: cleared first, then filled with one guest, or two for types 6, 7 and 8.
     */
    var guestInfoList: MutableList<GuestInfo>? = mutableListOf()
    var guestInfo: GuestInfo? = null
    var guestInfoTwo: GuestInfo? = null
    /**
     * Set once in onCreate from the intent. Types pair up as 1/6, 2/7 and 3/8: each pair shares
     * the label and amount logic, and the higher number of each pair adds a second ID card.
     */
    var type: Int = 0
    /**
     * Int extra "ff" for types 2, 3, 7 and 8, default 0; it is added to yj for 2/7 and used alone
     * for 3/8.
     */
    var ff: Int = 0
    var date: String = ""
    var endDate: String = ""
    var houseId: String = ""
    var phone: String = ""
    /**
     * Read from Hawk key "deposit" (default 0) for types 2, 3, 7 and 8; it stays 0 for types 1 and
     * 6.
     */
    var yj: Int = 0
    var fjh:String = ""
    var fx:String = ""
    /**
     * Each button overwrites this before ConsumptionInfo is built, so the initial value is never
     * the one sent.
     */
    var typeMoney:String = "weChar"
    /**
     * Set only for types 1 and 6, from the serializable extra "result"; the click code
     * dereferences it with !! on that path.
     */
    var result: Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // A missing extra defaults to 1, which then needs the "result" extra; the cast throws if
        // that extra is absent.
        type = intent.getIntExtra("type",1)
        if(type == 1 || type == 6) {
            result = intent.getSerializableExtra("result") as Result
            tv_fx.text = result!!.modalIdDictText
            tv_fjh.text = result!!.houseNumber
            tv_ldrq.text = "${result!!.checkInTime}\n${result!!.departureTime}"
            tv_yj.text = result!!.deposit
        } else if(type == 2 || type == 7) {
            // Types 2 and 7 show deposit plus room charge: yj 200 and ff 150 give the label "350".
            // Each getStringExtra!! throws if the caller did not put that extra.
            ff = intent.getIntExtra("ff",0)
            date = intent.getStringExtra("date")!!
            endDate = intent.getStringExtra("endDate")!!
            houseId = intent.getStringExtra("houseId")!!
            phone = intent.getStringExtra("phone")!!
            yj = Hawk.get("deposit",0)
            fjh = Hawk.get("houseNumber")
            fx = Hawk.get("modalId_dictText")
            tv_fx.text = fx
            tv_fjh.text = fjh
            // endDate goes on the first line and date on the second, the same order as checkInTime
            // then departureTime for types 1 and 6.
            tv_ldrq.text = "$endDate\n$date"
            tv_yj.text = "${yj+ff}"
            tv_yjs.text = "房费 押金"
        } else if(type == 3 || type == 8) {
            // Types 3 and 8 read the same extras as 2 and 7 but display only ff.
            ff = intent.getIntExtra("ff",0)
            date = intent.getStringExtra("date")!!
            endDate = intent.getStringExtra("endDate")!!
            houseId = intent.getStringExtra("houseId")!!
            phone = intent.getStringExtra("phone")!!
            yj = Hawk.get("deposit",0)
            fjh = Hawk.get("houseNumber")
            fx = Hawk.get("modalId_dictText")
            tv_fx.text = fx
            tv_fjh.text = fjh
            tv_ldrq.text = "$endDate\n$date"
            tv_yj.text = "${ff}"
            tv_yjs.text = "房费"
        }
        // This listener sends typeMoney "ali" and passes type 1 to CodeActivity; the ll_wx
        // listener below repeats the same steps with "weChat" and type 2.
        ll_zfb.setOnClickListener {
            typeMoney = "ali"
            // Disabling the button keeps a second tap from sending a second request; the list
            // is cleared so that each request sends the guests once.
            ll_zfb.isEnabled = false
            guestInfoList!!.clear()
            // type must be 1, 2, 3, 6, 7 or 8; any other value leaves guestInfo null, and
            // guestInfo!! below throws.
            if(type == 2 || type == 1 || type == 3) {
                // Hawk holds the first scanned card and its photo string under fixed keys. The
                // last GuestInfo argument is "1" when idSex equals "男" and "0" otherwise. phone
                // keeps its initial value for types 1 and 6, because only the other types read it.
                val one: IDCard = Hawk.get("id_info_one")
                val bitmap: String = Hawk.get("id_info_one_photo")
                guestInfo = if("男" == one.idSex) {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "1")
                } else {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "0")
                }
            } else if(type == 7 || type == 6 || type == 8) {
                val one: IDCard = Hawk.get("id_info_one")
                val bitmap: String = Hawk.get("id_info_one_photo")
                guestInfo = if("男" == one.idSex) {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "1")
                } else {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "0")
                }
                // The second card is used for types 6, 7 and 8. It is added to the list before the
                // first guest, so the list order is second card, then first.
                val two: IDCard = Hawk.get("id_info_two")
                val bitmaptwo: String = Hawk.get("id_info_two_photo")
                guestInfoTwo = if("男" == two.idSex) {
                    GuestInfo(two.idName,bitmaptwo,two.idNum,phone,two.idNation, "1")
                } else {
                    GuestInfo(two.idName,bitmaptwo,two.idNum,phone,two.idNation, "0")
                }
                guestInfoList!!.add(guestInfoTwo!!)
            }
            guestInfoList!!.add(guestInfo!!)
            if(type == 2 || type == 7) {
                // The amount charged is yj+ff, the same sum shown in tv_yj. The empty string fills
                // the slot that carries result.id for types 1 and 6.
                consumptionInfo = ConsumptionInfo(yj+ff,"1","2",typeMoney)
                live = Live(endDate,consumptionInfo!!,date,yj,guestInfoList!!,
                    ff,houseId, fjh,fx,"",Hawk.get("day"))
            } else if(type == 1 || type == 6) {
                consumptionInfo = ConsumptionInfo(result?.deposit!!.toDouble().toInt(),"1","2",typeMoney)
                live = Live(result?.checkInTime!!,consumptionInfo!!,result?.departureTime!!,result?.deposit!!.toDouble().toInt(),guestInfoList!!,
                    result?.houseCharge!!.toInt(),result?.houseId!!, result?.houseNumber!!,result?.modalIdDictText!!,result?.id!!,result?.nightOrMinuteNumber!!)
            } else if(type == 3 || type == 8) {
                // Only the room charge is paid here. The Live deposit argument is 0, and the id
                // slot takes Hawk "xzid"; Hawk "day" supplies the last argument for types 2, 3, 7
                // and 8.
                consumptionInfo = ConsumptionInfo(ff,"1","2",typeMoney)
                live = Live(endDate,consumptionInfo!!,date,0,guestInfoList!!,
                    ff,houseId, fjh,fx,Hawk.get("xzid"),Hawk.get("day"))
            }
            // Types 3 and 8 go to checkOut and all others to checkIn; both send the same Live and
            // handle the reply the same way.
            if(type == 3 || type == 8) {
                retrofit.checkOut(live!!).enqueue(object : Callback<MoneyCode> {
                    override fun onResponse(call: Call<MoneyCode>, response: Response<MoneyCode>) {
                        // Retrofit gives a null body for a non-2xx HTTP status, which shows a
                        // generic error and returns. code.code is the server's own status, checked
                        // separately.
                        val code: MoneyCode = response.body() ?: return Toasty.error(this@PaymentActivity, "请求异常").show()
                        if(200 == code.code) {
                            val intent = Intent(this@PaymentActivity, CodeActivity::class.java)
                            // On this call path type is 3 or 8, so the money extra is ff as a
                            // string, for example "150".
                            if(type == 2 || type == 7) {
                                intent.putExtra("money",(yj+ff).toString())
                            } else if(type == 1 || type == 6) {
                                intent.putExtra("money",result!!.deposit)
                            } else if(type == 3 || type == 8) {
                                intent.putExtra("money",ff.toString())
                            }
                            intent.putExtra("type",1)
                            intent.putExtra("url",code.result)
                            startActivity(intent)
                            // finish() drops this activity from the back stack, so pressing back
                            // in CodeActivity skips it.
                            finish()
                        } else {
                            Toasty.error(this@PaymentActivity,code.message).show()
                        }
                    }

                    // Network and conversion failures land here. In this listener, this is the
                    // only place the button is enabled again for a retry.
                    override fun onFailure(call: Call<MoneyCode>, t: Throwable) {
                        t.message?.let { Log.e("aaa", it) }
                        Toasty.error(this@PaymentActivity, "请求异常，请检查网络").show()
                        ll_zfb.isEnabled = true
                    }
                })
            } else {
                // Types 1, 2, 6 and 7 register through checkIn.
                retrofit.checkIn(live!!).enqueue(object : Callback<MoneyCode> {
                    override fun onResponse(call: Call<MoneyCode>, response: Response<MoneyCode>) {
                        val code: MoneyCode = response.body() ?: return Toasty.error(this@PaymentActivity, "请求异常").show()
                        if(200 == code.code) {
                            val intent = Intent(this@PaymentActivity, CodeActivity::class.java)
                            // money is yj+ff for types 2 and 7, and the deposit string as received
                            // for types 1 and 6, for example "300.00".
                            if(type == 2 || type == 7) {
                                intent.putExtra("money",(yj+ff).toString())
                            } else if(type == 1 || type == 6) {
                                intent.putExtra("money",result!!.deposit)
                            } else if(type == 3 || type == 8) {
                                intent.putExtra("money",ff.toString())
                            }
                            intent.putExtra("type",1)
                            intent.putExtra("url",code.result)
                            startActivity(intent)
                            finish()
                        } else {
                            Toasty.error(this@PaymentActivity,code.message).show()
                        }
                    }

                    override fun onFailure(call: Call<MoneyCode>, t: Throwable) {
                        t.message?.let { Log.e("aaa", it) }
                        Toasty.error(this@PaymentActivity, "请求异常，请检查网络").show()
                        ll_zfb.isEnabled = true
                    }
                })
            }
        }
        // Same flow as the ll_zfb listener. It differs in typeMoney "weChat", the button it
        // disables and re-enables, and type 2 passed to CodeActivity.
        ll_wx.setOnClickListener {
            typeMoney = "weChat"
            // Only this button is disabled; ll_zfb keeps its own enabled state.
            ll_wx.isEnabled = false
            guestInfoList!!.clear()
            if(type == 2 || type == 1 || type == 3) {
                val one: IDCard = Hawk.get("id_info_one")
                val bitmap: String = Hawk.get("id_info_one_photo")
                guestInfo = if("男" == one.idSex) {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "1")
                } else {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "0")
                }
            } else if(type == 7 || type == 6 || type == 8) {
                val one: IDCard = Hawk.get("id_info_one")
                val bitmap: String = Hawk.get("id_info_one_photo")
                guestInfo = if("男" == one.idSex) {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "1")
                } else {
                    GuestInfo(one.idName,bitmap,one.idNum,phone,one.idNation, "0")
                }
                val two: IDCard = Hawk.get("id_info_two")
                val bitmaptwo: String = Hawk.get("id_info_two_photo")
                guestInfoTwo = if("男" == two.idSex) {
                    GuestInfo(two.idName,bitmaptwo,two.idNum,phone,two.idNation, "1")
                } else {
                    GuestInfo(two.idName,bitmaptwo,two.idNum,phone,two.idNation, "0")
                }
                guestInfoList!!.add(guestInfoTwo!!)
            }
            guestInfoList!!.add(guestInfo!!)
            if(type == 2 || type == 7) {
                consumptionInfo = ConsumptionInfo(yj+ff,"1","2",typeMoney)
                live = Live(endDate,consumptionInfo!!,date,yj,guestInfoList!!,
                    ff,houseId, fjh,fx,"",Hawk.get("day"))
            } else if(type == 1 || type == 6) {
                consumptionInfo = ConsumptionInfo(result?.deposit!!.toDouble().toInt(),"1","2",typeMoney)
                live = Live(result?.checkInTime!!,consumptionInfo!!,result?.departureTime!!,result?.deposit!!.toDouble().toInt(),guestInfoList!!,
                    result?.houseCharge!!.toInt(),result?.houseId!!, result?.houseNumber!!,result?.modalIdDictText!!,result?.id!!,result?.nightOrMinuteNumber!!)
            } else if(type == 3 || type == 8) {
                consumptionInfo = ConsumptionInfo(ff,"1","2",typeMoney)
                live = Live(endDate,consumptionInfo!!,date,0,guestInfoList!!,
                    ff,houseId, fjh,fx,Hawk.get("xzid"),Hawk.get("day"))
            }
            // As in the ll_zfb listener, types 3 and 8 call checkOut and the others call checkIn.
            if(type == 3 || type == 8) {
                retrofit.checkOut(live!!).enqueue(object : Callback<MoneyCode> {
                    override fun onResponse(call: Call<MoneyCode>, response: Response<MoneyCode>) {
                        val code: MoneyCode = response.body() ?: return Toasty.error(this@PaymentActivity, "请求异常").show()
                        if(200 == code.code) {
                            val intent = Intent(this@PaymentActivity, CodeActivity::class.java)
                            if(type == 2 || type == 7) {
                                intent.putExtra("money",(yj+ff).toString())
                            } else if(type == 1 || type == 6) {
                                intent.putExtra("money",result!!.deposit)
                            } else if(type == 3 || type == 8) {
                                intent.putExtra("money",ff.toString())
                            }
                            // Type 2 marks this button for CodeActivity, against 1 from the ll_zfb
                            // listener.
                            intent.putExtra("type",2)
                            intent.putExtra("url",code.result)
                            startActivity(intent)
                            finish()
                        } else {
                            Toasty.error(this@PaymentActivity,code.message).show()
                        }
                    }

                    override fun onFailure(call: Call<MoneyCode>, t: Throwable) {
                        t.message?.let { Log.e("aaa", it) }
                        Toasty.error(this@PaymentActivity, "请求异常，请检查网络").show()
                        ll_wx.isEnabled = true
                    }
                })
            } else {
                retrofit.checkIn(live!!).enqueue(object : Callback<MoneyCode> {
                    override fun onResponse(call: Call<MoneyCode>, response: Response<MoneyCode>) {
                        val code: MoneyCode = response.body() ?: return Toasty.error(this@PaymentActivity, "请求异常").show()
                        if(200 == code.code) {
                            val intent = Intent(this@PaymentActivity, CodeActivity::class.java)
                            if(type == 2 || type == 7) {
                                intent.putExtra("money",(yj+ff).toString())
                            } else if(type == 1 || type == 6) {
                                intent.putExtra("money",result!!.deposit)
                            } else if(type == 3 || type == 8) {
                                intent.putExtra("money",ff.toString())
                            }
                            // The order of extras does not matter, since CodeActivity reads them
                            // by key.
                            intent.putExtra("url",code.result)
                            intent.putExtra("type",2)
                            startActivity(intent)
                            finish()
                        } else {
                            Toasty.error(this@PaymentActivity,code.message).show()
                        }
                    }

                    override fun onFailure(call: Call<MoneyCode>, t: Throwable) {
                        t.message?.let { Log.e("aaa", it) }
                        Toasty.error(this@PaymentActivity, "请求异常，请检查网络").show()
                        ll_wx.isEnabled = true
                    }
                })
            }
        }
        // Closes the screen without sending anything. A request that is already enqueued is not
        // cancelled here.
        back.setOnClickListener {
            finish()
        }
    }

    // 将Bitmap转换成Base64字符串
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // A null bitmap skips the try body, so the method returns null. Otherwise the bitmap is
        // encoded as JPEG at quality 100, then as Base64.DEFAULT, which wraps lines every 76
        // characters.
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()
                // toByteArray still returns the data after close, because closing a
                // ByteArrayOutputStream has no effect; the same holds for the second flush and
                // close in finally.
                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            // On IOException only the stack trace is printed, and result stays null.
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }
}
