/*
 * Collects a six-character door code from six single-character fields and sends it, with the
 * stored MAC, to the server's openDoor call. Each field's watcher either moves focus to the next
 * field if that one is empty or calls getInfo. getInfo sends nothing unless all six fields hold
 * text. It joins them in field order and runs the request through HttpRequest.executeAsync. A
 * response code of 200 triggers a serial-port write, a success toast and finish(); any other code
 * shows the response message and leaves the fields as they are.
 */
package com.oblevik.oil.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.http.ApiService
import com.oblevik.oil.register.http.HttpPredicate
import com.oblevik.oil.register.http.HttpRequest
import com.oblevik.oil.register.http.Response
import com.oblevik.oil.register.http.data.Code
import com.oblevik.oil.register.server.LocalDataParameters
import com.orhanobut.hawk.Hawk
import es.dmoral.toasty.Toasty

class CodeDoorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_door_code)
        init()
    }

    /**
     * Focus starts on et_one so typing begins at the first field. Each watcher acts only when its
     * field's length is exactly 1, so deleting a character (length 0) or pasting several
     * characters (length above 1) neither moves focus nor sends.
     */
    private fun init() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
        findViewById<EditText>(R.id.et_one).requestFocus()
        findViewById<EditText>(R.id.et_one).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                // Example: typing into et_one while et_two is empty moves focus to et_two. If
                // et_two already has text, for example after going back to correct a digit,
                // getInfo runs instead and sends only if all six fields are filled.
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_two).text.length == 0) {
                        findViewById<EditText>(R.id.et_two).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_two).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_three).text.length == 0) {
                        findViewById<EditText>(R.id.et_three).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_three).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_four).text.length == 0) {
                        findViewById<EditText>(R.id.et_four).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_four).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                if (1 == s.length) {
                    // et_fire is the fifth field in this chain, between et_four and et_six, and is
                    // also checked fifth in getInfo.
                    if (findViewById<EditText>(R.id.et_fire).text.length == 0) {
                        findViewById<EditText>(R.id.et_fire).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_fire).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_six).text.length == 0) {
                        findViewById<EditText>(R.id.et_six).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_six).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Log.e("CodeDoorActivity", s!!.length.toString())
                // The last field has no successor, so one character here always goes straight to
                // getInfo.
                if (1 == s.length) {
                    getInfo()
                }
            }
        })
    }

    /**
     * Each nested check needs one field to be non-empty. If any field is empty the method returns
     * without a request or a message. Every call that passes all six checks starts a new request.
     */
    private fun getInfo() {
        if (findViewById<EditText>(R.id.et_one).text.length > 0) {
            if (findViewById<EditText>(R.id.et_two).text.length > 0) {
                if (findViewById<EditText>(R.id.et_three).text.length > 0) {
                    if (findViewById<EditText>(R.id.et_four).text.length > 0) {
                        if (findViewById<EditText>(R.id.et_fire).text.length > 0) {
                            if (findViewById<EditText>(R.id.et_six).text.length > 0) {
                                // The MAC comes from Hawk with null as the default and is passed
                                // to openDoor unchanged.
                                val mac = Hawk.get<String>(LocalDataParameters.MAC, null)
                                // The leading empty string makes this String concatenation of the
                                // six Editables in field order. For example, fields holding 1, 2,
                                // 3, 4, 5, 6 give "123456".
                                val code = "" + findViewById<EditText>(R.id.et_one).text + findViewById<EditText>(R.id.et_two).text + findViewById<EditText>(R.id.et_three).text + findViewById<EditText>(R.id.et_four).text + findViewById<EditText>(R.id.et_fire).text + findViewById<EditText>(R.id.et_six).text
                                HttpRequest.executeAsync(object : HttpPredicate {
                                    override suspend fun execute(service: ApiService) {
                                        var resultPage: Response<Code> = service.openDoor(mac, code)
                                        // Success is judged only by the code field of the returned
                                        // Response.
                                        if (200 == resultPage.code) {
                                            // Uses the app-wide serial port helper, which must
                                            // already be set on MyApp, or the !! throws.
                                            MyApp.serialPortUtils!!.sendData(0x0a, 0x02,0x08,1)
                                            Toasty.success(this@CodeDoorActivity, "门已开启").show()
                                            finish()
                                        } else {
                                            Toasty.error(this@CodeDoorActivity, resultPage.message).show()
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
