/*
 * Lays out in-app purchase plans as a RecyclerView list, one card per goods entry, combining a
 * computed USD price from the plan's duration, discount and rateUS with the store price from the
 * matching SkuDetails. onBindViewHolder derives the numbers, fills the text, then calls setColor
 * and getTitle, which pick colors and a title from the same duration cases (1, 6, 12). A click on
 * a card is passed to the listener set through setInAppPayAdapterListener, if one has been set.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import lab.italkutalk.R
import lab.italkutalk.data.inAppPay.InAppPayGoodsRes
import lab.italkutalk.helper.NumType
import lab.italkutalk.helper.format

class InAppPayAdapter(
    private val list: List<InAppPayGoodsRes.Goods>,
    private val skuDetailsList:ArrayList<SkuDetails>,
    private val rateUS: Double
) :
    RecyclerView.Adapter<InAppPayAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val cl_group = v.findViewById<ConstraintLayout>(R.id.cl_group)!!
        val tv_title = v.findViewById<TextView>(R.id.tv_title)!!
        val tv_duration = v.findViewById<TextView>(R.id.tv_duration)!!
        val tv_price_dollar = v.findViewById<TextView>(R.id.tv_price_dollar)!!
        val tv_price_usd = v.findViewById<TextView>(R.id.tv_price_usd)!!
        val tv_avg_month_dollar = v.findViewById<TextView>(R.id.tv_avg_month_dollar)!!
        val tv_avg_month_usd = v.findViewById<TextView>(R.id.tv_avg_month_usd)!!
        val tv_avg_day_dollar = v.findViewById<TextView>(R.id.tv_avg_day_dollar)!!
        val tv_avg_day_usd = v.findViewById<TextView>(R.id.tv_avg_day_usd)!!
        val tv_discount = v.findViewById<TextView>(R.id.tv_discount)!!
        val cl_bg_top = v.findViewById<View>(R.id.cl_bg_top)!!
        val gp_discount = v.findViewById<Group>(R.id.gp_discount)!!
    }

    /**
     * Set from outside; until it is, clicks are ignored because onClick checks isInitialized
     * first.
     */
    private lateinit var listener: InAppPayAdapterListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_in_app_pay, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // With no store details at all, every card is hidden, not only unmatched ones.
        if(skuDetailsList.isEmpty()){
            holder.cl_group.visibility = View.GONE // do not show invalid goods
            return
        }

        val context = holder.tv_title.context!!
        val goods = list[position]

        val duration = goods.duration
        val discountPrice = goods.discount

        // list price in USD for the plan, after discount
        val dollar = when (duration) {
            1 -> 300 * rateUS * discountPrice
            6 -> 600 * rateUS * discountPrice
            12 -> 900 * rateUS * discountPrice
            else -> return
        }.format(NumType.TwoPointNoZero)!!.toDouble()

        // Averages use 30 days per month, so a 12-month plan divides the total by 12 and by 360.
        val monthDollar = (dollar / duration).format(NumType.TwoPointNoZero)
        val dayDollar = (dollar / (duration * 30)).format(NumType.TwoPointNoZero)

        if (discountPrice == 1.0) {
            holder.gp_discount.visibility = View.GONE
        } else {
            holder.gp_discount.visibility = View.VISIBLE
            // A discount of 0.8 shows as 100 - 80 = "-20%"; toInt truncates any fraction.
            holder.tv_discount.text = "-${(100 - (100 * discountPrice)).toInt()}%"
        }

        setColor(holder, duration)
        holder.tv_title.text = getTitle(context, duration)
        holder.tv_duration.text =
            String.format(context.getString(R.string.unit_month_int), duration)

        holder.tv_price_usd.text = "(" + String.format(
            context.getString(R.string.unit_dollar_usd_int),
            dollar.toString()
        ) + ")"
        holder.tv_avg_month_usd.text = "(" + String.format(
            context.getString(R.string.unit_dollar_usd_month_str),
            monthDollar
        ) + ")"
        holder.tv_avg_day_usd.text = "(" + String.format(
            context.getString(R.string.unit_dollar_usd_day_str),
            dayDollar
        ) + ")"

        // Cards with no SKU matching goodsID keep only the computed USD lines and whatever
        // store-price text the recycled views already held.
        skuDetailsList.find { s -> s.sku == goods.goodsID }?.let {
            val priceCurrencyCode = it.priceCurrencyCode
            // When the store already prices in USD, the parenthesised computed lines are made
            // INVISIBLE rather than GONE, so they still take up layout space.
            holder.tv_price_usd.visibility = if(priceCurrencyCode.contains("USD")) View.INVISIBLE else View.VISIBLE
            holder.tv_avg_month_usd.visibility = if(priceCurrencyCode.contains("USD")) View.INVISIBLE else View.VISIBLE
            holder.tv_avg_day_usd.visibility = if(priceCurrencyCode.contains("USD")) View.INVISIBLE else View.VISIBLE

            // Store prices come in micros, e.g. 4990000 becomes 4.99. This local dollar shadows
            // the computed one above.
            val dollar = (it.priceAmountMicros / 1000000.0)
                .format(NumType.TwoPointNoZero)!!
            val monthDollar = (dollar.toDouble() / duration).format(NumType.TwoPointNoZero)
            val dayDollar = (dollar.toDouble() / (duration * 30)).format(NumType.TwoPointNoZero)

            holder.tv_price_dollar.text = "$dollar $priceCurrencyCode"
            holder.tv_avg_month_dollar.text = "$monthDollar $priceCurrencyCode" + "/" + context.getString(R.string.month)
            holder.tv_avg_day_dollar.text = "$dayDollar $priceCurrencyCode" + "/" + context.getString(R.string.day)
        }

        // The position captured here is the one at bind time.
        holder.cl_group.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (this@InAppPayAdapter::listener.isInitialized)
                    listener.onInAppPayClick(position, goods.goodsID)
            }
        })

        // Needed because a recycled holder may still be GONE from an earlier bind with an empty
        // store list.
        holder.cl_group.visibility = View.VISIBLE
    }

    interface InAppPayAdapterListener {
        fun onInAppPayClick(position: Int, goodsID: String)
    }

    fun setInAppPayAdapterListener(l: InAppPayAdapterListener) {
        listener = l
    }

    /**
     * Applies the duration's text color to the title, duration and computed USD lines, and its
     * background color to the top area; unknown durations fall back to the short-plan colors.
     */
    private fun setColor(holder: ViewHolder, duration: Int) {
        val context = holder.tv_title.context!!

        var tint =
            when (duration) {
                1 -> context.getColor(R.color.pay_scheme_short_text)
                6 -> context.getColor(R.color.pay_scheme_normal_text)
                12 -> context.getColor(R.color.pay_scheme_long_text)
                else -> context.getColor(R.color.pay_scheme_short_text)
            }
        holder.tv_title.setTextColor(tint)
        holder.tv_duration.setTextColor(tint)
        holder.tv_price_usd.setTextColor(tint)
        holder.tv_avg_month_usd.setTextColor(tint)
        holder.tv_avg_day_usd.setTextColor(tint)

        tint =
            when (duration) {
                1 -> context.getColor(R.color.pay_scheme_short_bg)
                6 -> context.getColor(R.color.pay_scheme_normal_bg)
                12 -> context.getColor(R.color.pay_scheme_long_bg)
                else -> context.getColor(R.color.pay_scheme_short_bg)
            }
        // From Android Q on, a BlendModeColorFilter is set; older versions use the PorterDuff
        // overload, both with SRC_ATOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            holder.cl_bg_top.background.colorFilter =
                BlendModeColorFilter(tint, BlendMode.SRC_ATOP)
        else
            holder.cl_bg_top.background.setColorFilter(
                tint,
                PorterDuff.Mode.SRC_ATOP
            )
    }

    /**
     * Returns an empty title for durations other than 1, 6 or 12.
     */
    private fun getTitle(context: Context, duration: Int): String {
        return when (duration) {
            1 -> context.getString(R.string.pay_first_exp)
            6 -> context.getString(R.string.pay_most_popular)
            12 -> context.getString(R.string.pay_best_price)
            else -> {
                ""
            }
        }
    }

}
