/*
 * Binds in-app purchase orders to recycled list rows, reusing a tag-stored ViewHolder. Each row
 * shows the order id, the pay date, the plan, the per-unit price cost/discount and the total cost,
 * both with the order's currency. Which extra controls appear depends on the OrderType given at
 * construction. Taps on copy-id and check report only the row position to an OrderListener
 * attached through setOrderListener; taps before a listener is set do nothing.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.Calendar

import lab.italkutalk.R
import lab.italkutalk.data.inAppPay.InAppPayOrderRes
import lab.italkutalk.fragment.more.pay.PayOrderFragment
import lab.italkutalk.helper.format
import lab.italkutalk.helper.NumType

class OrderAdapter(context: Context, list: List<InAppPayOrderRes.OrderList>, private val type: PayOrderFragment.OrderType) :
    ArrayAdapter<InAppPayOrderRes.OrderList>(context, R.layout.item_order, list) {

    /**
     * Stays uninitialized until setOrderListener is called, and the click handlers test
     * isInitialized before using it.
     */
    private lateinit var listener: OrderListener

    override fun getView(position: Int, v: View?, viewGroup: ViewGroup): View {
        var view = v
        val holder: ViewHolder
        // Tests the incoming convertView v; view only differs from v when a new row is inflated
        // here.
        if (v == null) {
            view = View.inflate(context, R.layout.item_order, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = v.tag as ViewHolder
        }

        getItem(position)?.run {
            val start = Calendar.getInstance().apply { timeInMillis = startTime }
            val end = Calendar.getInstance().apply { timeInMillis = endTime }
            val payDate = Calendar.getInstance().apply { timeInMillis = payTime }

            val costText = cost.format(NumType.TwoPointNoZero)
            // Price per unit is cost divided by discount, so a cost of 300 with a discount of 3
            // gives 100 before TwoPointNoZero formatting.
            val per = (cost / discount).format(NumType.TwoPointNoZero)

            holder.tv_id.text = orderId
            // The pay timestamp is rendered with the pattern "yyyy / MM / dd".
            holder.tv_pay_time.text = payDate.format("yyyy / MM / dd").toString()

            // Status 5 shows the free-plan label; any other status puts duration into the
            // unit_month_int format string.
            val scheme = if (status == 5) context.getString(R.string.pay_free) else String.format(context.getString(R.string.unit_month_int), duration)
            holder.tv_scheme.text = scheme

            holder.tv_price.text = "$per $currency"
            holder.tv_cost.text = "$costText $currency"

            // Finish hides both the check button and the message. Cancel shows the cancellation
            // text. Doing shows the check button with the in-progress text.
            when (type) {
                PayOrderFragment.OrderType.Finish -> {
                    holder.tv_check.visibility = View.GONE
                    holder.tv_message.visibility = View.GONE
                }
                PayOrderFragment.OrderType.Cancel -> {
                    holder.tv_message.visibility = View.VISIBLE
                    holder.tv_message.text = context.getString(R.string.pay_order_cancel_content)
                }
                PayOrderFragment.OrderType.Doing -> {
                    holder.tv_check.visibility = View.VISIBLE
                    holder.tv_message.visibility = View.VISIBLE
                    holder.tv_message.text = context.getString(R.string.pay_order_doing_content)
                }
                else -> {
                }
            }

            // The listener gets the position, not the order, so the receiver must look the item up
            // again.
            holder.img_copy_id.setOnClickListener {
                if (::listener.isInitialized) listener.onCopyId(position)
            }

            holder.tv_check.setOnClickListener {
                if (::listener.isInitialized) listener.onCheck(position)
            }

        }
        return view!!
    }

    fun setOrderListener(l: OrderListener) {
        this.listener = l
    }

    interface OrderListener {
        fun onCopyId(position: Int)
        fun onCheck(position: Int)
    }

    /**
     * Holds the row's child views so that findViewById runs only when a row is inflated.
     */
    private class ViewHolder(v: View) {
        val tv_id: TextView = v.findViewById(R.id.tv_id)
        val img_copy_id: ImageView = v.findViewById(R.id.img_copy_id)
        val tv_pay_time: TextView = v.findViewById(R.id.tv_pay_time)
        val tv_scheme: TextView = v.findViewById(R.id.tv_scheme)
        val tv_price: TextView = v.findViewById(R.id.tv_price)
        val tv_cost: TextView = v.findViewById(R.id.tv_cost)
        val tv_check: TextView = v.findViewById(R.id.tv_check)
        val tv_message: TextView = v.findViewById(R.id.tv_message)
    }

}
