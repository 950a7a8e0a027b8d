/*
 * Shows InvoiceResutlnfo records as rows of R.layout.adapter_invoice_view, with the collected
 * amount next to the room fields and the check-in and departure pair. Tapping a row's ll_bl area
 * posts that row's record on the default EventBus with event type "invoice", so subscribers can
 * tell it apart from the "order" events posted for Result rows. One carrier instance is reused for
 * every tap.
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
import com.oblevik.oil.register.http.data.InvoiceResutlnfo
import com.oblevik.oil.register.utils.EventBusCarrier

import org.simple.eventbus.EventBus

class MyInvoiceAdapter(var context: Context?, var dataList:  List<InvoiceResutlnfo>):
    RecyclerView.Adapter<MyInvoiceAdapter.MyViewHolder>(),View.OnClickListener{


    /**
     * Shared by all rows: each tap overwrites eventType and object on this one instance before
     * posting it.
     */
    var eventBusCarrier = EventBusCarrier()


    // 把View视图对象赋予给ViewHolder里面的View对象
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_invoice_view,parent,false)
        view.setOnClickListener(this)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
       return  dataList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tv_fx?.setText(dataList.get(position).modalIdDictText)
        holder.tv_fjh?.setText(dataList.get(position).houseNumber)
        // Converting collectMoney to text first means setText always receives a CharSequence,
        // whatever the field's type.
        holder.tv_je?.setText(dataList.get(position).collectMoney.toString())
        holder.tv_rl?.setText(dataList.get(position).checkInTime +"\n"+dataList.get(position).departureTime)
        // Set on every bind, so a tap posts the item most recently bound to this holder.
        holder.ll_bl!!.setOnClickListener(){
            eventBusCarrier.eventType = "invoice"
            eventBusCarrier.`object` = dataList.get(position)
            EventBus.getDefault().post(eventBusCarrier)
        }
    }

    override fun onClick(v: View?) {
        TODO("Not yet implemented")
    }
    /**
     * Does the same lookups as the order row, plus tv_je for the amount. A missing id leaves its
     * field null, and only ll_bl is dereferenced with !!.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var tv_fx: TextView? = itemView.findViewById(R.id.tv_fx)
        var tv_fjh: TextView? = itemView.findViewById(R.id.tv_fjh)
        var tv_rl: TextView? = itemView.findViewById(R.id.tv_rl)
        var ll_bl: LinearLayout? = itemView.findViewById(R.id.ll_bl)
        var tv_je: TextView? = itemView.findViewById(R.id.tv_je)

    }
}
