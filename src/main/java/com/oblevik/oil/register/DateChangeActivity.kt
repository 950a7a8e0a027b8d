/*
 * Shows a calendar range picker and forwards the chosen range to TimeActivity. For intent type 3
 * it builds a DateBean from the departureTime of the Result stored under "xuzhu" and saves it
 * under "dateBean" before the layout is inflated. Every other type stores null under that key. The
 * selection callback records the raw dates and the day count. The confirm button forwards them
 * only when the count is non-zero.
 */
package com.oblevik.oil.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.time.CalendarList
import com.oblevik.oil.register.time.DateBean
import com.orhanobut.hawk.Hawk
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * 日历页面activity
 */
class DateChangeActivity : Activity() {
    /**
     * Read from the intent extra "type". Only 3 changes behaviour here. Any other value is
     * forwarded to TimeActivity as 2.
     */
    var type = 0
    var change = 0
    var days: Long = 0
    @SuppressLint("SimpleDateFormat")
    var formatter = SimpleDateFormat("yyyy-MM-dd")
    @SuppressLint("SimpleDateFormat")
    var formatterUp = SimpleDateFormat("MM月dd日")
    var startDateTime: String = ""
    var endDateTime: String = ""
    var startUp: String = ""
    var endUp: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", 0)
        if (3 == type) {
            val result = Hawk.get<Result>("xuzhu")
            val date = formatter.parse(result.departureTime)
            val format = formatter.format(date)
            val formats = format.split("-")
            val item = DateBean()
            item.date = date
            item.itemState = DateBean.ITEM_STATE_NORMAL
            // monthStr takes the year and month parts of the yyyy-MM-dd string, giving a "yyyy-MM"
            // value.
            item.monthStr = formats[0] + "-" + formats[1]
            // Drops a leading zero from the day, so "05" becomes "5" while "15" stays "15".
            if ("0" == formats[2].substring(0, 1)) {
                item.day = formats[2].substring(1, formats[2].length)
            } else {
                item.day = formats[2]
            }
            Hawk.put("dateBean", item)
        } else {
            Hawk.put("dateBean", null)
        }
        setContentView(R.layout.activity_date_change)
        val calendarList = findViewById<CalendarList>(R.id.calendarList)
        calendarList.setOnDateSelected { startDate, endDate ->
            try {
                startUp = startDate
                endUp = endDate
                val start = formatter.parse(startDate)
                val end = formatter.parse(endDate)
                // Divides the millisecond gap by 86,400,000 with integer division, so 259,200,000
                // ms gives 3. If parsing fails, the catch leaves all fields holding their earlier
                // values.
                days = (end.time - start.time) / (1000 * 60 * 60 * 24)
                startDateTime = formatterUp.format(end)
                endDateTime = formatterUp.format(start)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_yes).setOnClickListener {
            // A count of 0 means no range was chosen, or both ends are the same day. In that case
            // the user is asked to pick dates and nothing is forwarded.
            if (0 != days.toInt()) {
                val intent = Intent(this@DateChangeActivity, TimeActivity::class.java)
                intent.putExtra("day", days)
                intent.putExtra("start", endDateTime)
                intent.putExtra("end", startDateTime)
                intent.putExtra("startUp", startUp)
                intent.putExtra("endUp", endUp)
                if (3 == type) {
                    intent.putExtra("type", 3)
                    // The phone extra is passed through only in the type 3 flow.
                    intent.putExtra("phone", this@DateChangeActivity.intent.getStringExtra("phone"))
                } else {
                    intent.putExtra("type", 2)
                }
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(applicationContext, "请选择预约日期", Toast.LENGTH_LONG).show()
            }
        }
        if (3 == type) {
            findViewById<TextView>(R.id.tv_title).text = "续住"
        }
    }
}
