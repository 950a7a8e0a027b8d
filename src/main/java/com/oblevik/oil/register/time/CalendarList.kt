/*
 * Shows a scrolling grid of six months, a week per row, starting from the month of today or of the
 * fixed day Hawk holds as dateBean. Days before that first day are disabled. Tapping any other day
 * goes through choose, which sets a begin day and then a later end day and reports both to the
 * listener. paint then recolours every day from begin and end. Each day's DateBean is kept paired
 * with its TextView in days, so paint restyles them without rebuilding any views.
 */
package com.oblevik.oil.register.time

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.oblevik.oil.register.R
import com.orhanobut.hawk.Hawk

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The coming months, a week a row. The guest taps a first and a last day; both go to the listener
 * as yyyy-MM-dd. When Hawk holds a dateBean, that day is the fixed first day.
 */
class CalendarList(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    /**
     * Locale.US keeps the digits ASCII, so these zero-padded yyyy-MM-dd strings sort as text in
     * date order.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val days = mutableListOf<Pair<DateBean, TextView>>()
    private val fixedBegin: DateBean? = Hawk.get<DateBean>("dateBean")
    /**
     * With a fixed begin, begin never changes; without one, begin stays null until the first tap.
     */
    private var begin: DateBean? = fixedBegin
    private var end: DateBean? = null
    private var listener: ((String, String) -> Unit)? = null

    init {
        val months = LinearLayout(context)
        months.orientation = LinearLayout.VERTICAL
        addView(months)
        val first = Calendar.getInstance()
        // firstDay is taken before the calendar moves to the first of the month, so it is the
        // exact first selectable day.
        first.time = fixedBegin?.date ?: Date()
        val firstDay = format.format(first.time)
        // Example: a first day on the 15th builds that month and the next five, with the 1st to
        // the 14th of the first month disabled.
        first.set(Calendar.DAY_OF_MONTH, 1)
        repeat(MONTHS) {
            // Each month gets a clone because addMonth moves its calendar day by day.
            addMonth(months, first.clone() as Calendar, firstDay)
            first.add(Calendar.MONTH, 1)
        }
        paint()
    }

    fun setOnDateSelected(onDateSelected: (String, String) -> Unit) {
        listener = onDateSelected
    }

    private fun addMonth(months: LinearLayout, month: Calendar, firstDay: String) {
        val title = TextView(context)
        title.text = SimpleDateFormat("yyyy年MM月", Locale.US).format(month.time)
        months.addView(title)
        var week = newWeek(months)
        // Leading blanks pad the first week. DAY_OF_WEEK is 1 for Sunday, so a month starting on a
        // Wednesday (4) gets three empty cells, and rows run Sunday to Saturday.
        repeat(month.get(Calendar.DAY_OF_WEEK) - 1) { week.addView(cell("")) }
        val monthStr = SimpleDateFormat("yyyy-MM", Locale.US).format(month.time)
        val length = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (day in 1..length) {
            month.set(Calendar.DAY_OF_MONTH, day)
            // A new row starts once seven cells are filled, counting the leading blanks.
            if (week.childCount == 7) week = newWeek(months)
            val bean = DateBean()
            bean.date = month.time
            bean.monthStr = monthStr
            bean.day = day.toString()
            val view = cell(bean.day)
            view.tag = format.format(month.time)
            // Text order is date order here, so firstDay itself stays selectable.
            if (view.tag as String >= firstDay) {
                view.setOnClickListener { choose(bean) }
            } else {
                // Disabled days get no click listener, and paint leaves their state as it is.
                bean.itemState = DateBean.ITEM_STATE_DISABLED
            }
            week.addView(view)
            days.add(bean to view)
        }
    }

    private fun choose(bean: DateBean) {
        val start = begin
        // With no fixed begin: tap the 10th to set begin, tap the 14th to set end (reported), and
        // a tap on the 20th then starts over as the new begin. A tap on or before begin while no
        // end is set moves begin. With a fixed begin, each later tap moves the end and is reported
        // again, and taps on or before it change nothing.
        if (start != null && (end == null || fixedBegin != null) && bean.date!!.after(start.date)) {
            end = bean
            listener?.invoke(format.format(start.date!!), format.format(bean.date!!))
        } else if (fixedBegin == null) {
            begin = bean
            end = null
        }
        paint()
    }

    private fun paint() {
        for ((bean, view) in days) {
            if (bean.itemState != DateBean.ITEM_STATE_DISABLED) {
                bean.itemState = when {
                    // Begin and end come before the range test, and a day strictly between them is
                    // marked SELECTED only once an end exists.
                    bean.date == begin?.date -> DateBean.ITEM_STATE_BEGIN_DATE
                    bean.date == end?.date -> DateBean.ITEM_STATE_END_DATE
                    // begin is non-null whenever end is, because end is only ever set from a
                    // non-null begin.
                    end != null && bean.date!!.after(begin!!.date) && bean.date!!.before(end!!.date) -> DateBean.ITEM_STATE_SELECTED
                    else -> DateBean.ITEM_STATE_NORMAL
                }
            }
            val chosen = bean.itemState == DateBean.ITEM_STATE_BEGIN_DATE || bean.itemState == DateBean.ITEM_STATE_END_DATE
            view.setBackgroundColor(when {
                chosen -> context.getColor(R.color.lan)
                bean.itemState == DateBean.ITEM_STATE_SELECTED -> context.getColor(R.color.ff)
                else -> Color.TRANSPARENT
            })
            view.setTextColor(when {
                chosen -> context.getColor(R.color.white)
                bean.itemState == DateBean.ITEM_STATE_DISABLED -> context.getColor(R.color.C_999999)
                else -> context.getColor(R.color.black)
            })
        }
    }

    private fun newWeek(months: LinearLayout): LinearLayout {
        val week = LinearLayout(context)
        months.addView(week)
        return week
    }

    private fun cell(text: String): TextView {
        val view = TextView(context)
        view.text = text
        view.gravity = Gravity.CENTER
        view.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        return view
    }

    companion object {
        private const val MONTHS = 6
    }
}
