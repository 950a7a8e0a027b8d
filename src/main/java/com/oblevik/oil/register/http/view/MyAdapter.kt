/*
 * Binds a list of Result records into rows of R.layout.adapter_view for a RecyclerView, showing
 * modalIdDictText, houseNumber, and the check-in and departure times on two lines. Tapping a row's
 * ll_bl area publishes that row's record on the default EventBus under event type "order". The
 * same carrier object is reused for every tap.
 */
package com.oblevik.oil.register.http.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevik.oil.register.R
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.utils.EventBusCarrier

import org.simple.eventbus.EventBus

class MyAdapter(var context: Context?,var dataList:  List<Result>):
    RecyclerView.Adapter<MyAdapter.MyViewHolder>(),View.OnClickListener{

    /**
     * Finds the row's views once, when the holder is created, so binding only sets text. Each
     * field is null if the inflated layout has no view with that id.
     */
    class MyViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView){
        var tv_fx:TextView? = itemView.findViewById(R.id.tv_fx)
        var tv_fjh:TextView? = itemView.findViewById(R.id.tv_fjh)
        var tv_rl:TextView? = itemView.findViewById(R.id.tv_rl)
        var ll_bl:LinearLayout? = itemView.findViewById(R.id.ll_bl)

    }
    /**
     * One carrier is shared by every row's listener. Each tap overwrites eventType and object
     * before posting, so a subscriber that keeps the reference sees whatever the latest tap set.
     */
    var eventBusCarrier = EventBusCarrier()


    // 把View视图对象赋予给ViewHolder里面的View对象
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false so the row gets the parent's layout params, while RecyclerView
        // itself adds the row to the parent.
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_view,parent,false)
        view.setOnClickListener(this)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
       // The row count follows dataList directly, and an empty list shows no rows.
       return  dataList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tv_fx?.setText(dataList.get(position).modalIdDictText)
        holder.tv_fjh?.setText(dataList.get(position).houseNumber)
        // The two times share one view, with check-in on the first line and departure on the
        // second.
        holder.tv_rl?.setText(dataList.get(position).checkInTime +"\n"+dataList.get(position).departureTime)
        // ll_bl is asserted non-null, so binding throws if the layout has no R.id.ll_bl. The
        // listener is set again on each bind and replaces the one a recycled holder had.
        holder.ll_bl!!.setOnClickListener(){
            eventBusCarrier.eventType = "order"
            eventBusCarrier.`object` = dataList.get(position)
            EventBus.getDefault().post(eventBusCarrier)
        }
    }

    override fun onClick(v: View?) {
        TODO("Not yet implemented")
    }


}
