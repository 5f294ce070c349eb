/*
 * Lists in-app payment orders of one kind and lets the user copy an order id or ask the server to
 * check an order. A check request starts at onCheck, and the answer comes back through update from
 * DataManager, which this fragment observes through its parent class. On success it replaces
 * itself with PayFinishFragment, and the plan length and times from the result are passed in the
 * bundle keys that fragment reads.
 */
package lab.italkutalk.fragment.more.pay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.OrderAdapter
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckRes
import lab.italkutalk.data.inAppPay.InAppPayOrderRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

class PayOrderFragment : ObserverFragment() {
    /**
     * Passed straight to OrderAdapter along with the list.
     */
    enum class OrderType {
        Finish, Cancel, Doing
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pay_order, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.img_bg).visibility = View.VISIBLE
    }

    /**
     * Called by DataManager for every notification it sends. Only InAppPayOrderCheckRes is handled
     * here, and all UI work is moved onto the main thread with runOnUiThread. Any status other
     * than 0 or 72 leaves the loading dialog shown and the screen unchanged.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is InAppPayOrderCheckRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    DialogManager.getInstance().cancelLoading()
                    Method.popBack(mActivity as AppCompatActivity)
                    // The key names and value types must match what PayFinishFragment reads: an
                    // Int for Duration and Longs for StartTime and EndTime.
                    Method.switchTo(mActivity as AppCompatActivity, PayFinishFragment(), bundleOf("Duration" to arg.result.duration, "StartTime" to arg.result.startTime, "EndTime" to arg.result.endTime))
                }
            } else if (arg.status == 72) {
                mActivity.runOnUiThread {
                    DialogManager.getInstance().cancelLoading()
                    Toast.makeText(mActivity, getString(R.string.pay_fail_check_order), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Must be called after the view is created, since requireView throws before then. Each call
     * builds a new adapter over the given list. The empty-record label is shown only when the list
     * has no items.
     */
    fun setOrder(type: OrderType, list: List<InAppPayOrderRes.OrderList>) {
        val adapter = OrderAdapter(mActivity, list, type)
        requireView().findViewById<ListView>(R.id.listView)?.adapter = adapter
        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE

        adapter.setOrderListener(object : OrderAdapter.OrderListener {
            override fun onCopyId(position: Int) {
                val clipboard = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The adapter's position indexes this same list, so the copied id is the order
                // shown at that row.
                val clip = ClipData.newPlainText("copiedText", list[position].orderId)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(mActivity, getString(R.string.copied), Toast.LENGTH_SHORT).show()
            }

            override fun onCheck(position: Int) {
                InAppPayOrderCheckReq(list[position].purchaseToken).apply {
                    // The loading dialog is shown before the request, so the cancelLoading in
                    // update has a dialog to close whether the answer is status 0 or 72.
                    DialogManager.getInstance().showLoading(mActivity)
                    DataManager.getInstance().doInAppPayOrderCheck(this)
                }
            }
        })
    }

}
