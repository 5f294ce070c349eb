/*
 * Shows a user's in-app payment orders in three tabs (finished, cancelled and in progress), each
 * backed by its own PayOrderFragment. onActivityCreated reads the fragment arguments, sets up the
 * title bar and the TabHost/ViewPager pair through TabsAdapter, then asks DataManager for the
 * orders. When update receives a successful InAppPayOrderRes, it splits the order list by status
 * and passes one filtered list to each tab fragment on the UI thread. The tab order, the
 * fragmentList order and the OrderType constant order must all match.
 */
package lab.italkutalk.fragment.other

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TabWidget
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.TabsAdapter
import lab.italkutalk.data.inAppPay.InAppPayOrderRes
import lab.italkutalk.fragment.more.pay.PayOrderFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

class PayOrderTabFragment : ObserverFragment() {
    private lateinit var adapter: TabsAdapter

    /**
     * Filled from the arguments in onActivityCreated. isCheck opens the in-progress tab first, and
     * isMember shows duration instead of the fixed title.
     */
    private var isCheck = false
    private var isMember = false
    private var duration = ""

    /**
     * Exactly three pages, one per tab. update pairs the i-th page with the i-th OrderType
     * constant, so this order must stay in step with the addTab calls below.
     */
    private val fragmentList = arrayOf<Fragment>(
        PayOrderFragment(),
        PayOrderFragment(), PayOrderFragment()
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabhost, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            isCheck = it.getBoolean("IsCheck")
            isMember = it.getBoolean("IsMember")
            duration = it.getString("Duration") ?: ""
        }

        view!!.findViewById<ConstraintLayout>(R.id.cl_actionbar).visibility = View.VISIBLE
        // Member mode shows the duration argument at 14sp, and other mode shows the order-log
        // string at 18sp.
        view!!.findViewById<TextView>(R.id.tv_title).text =
            if (isMember) duration else getString(R.string.pay_order_log)
        view!!.findViewById<TextView>(R.id.tv_title).textSize = if (isMember) 14f else 18f
        view!!.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        // A TabHost that is not hosted by a TabActivity must have setup() called before tabs can
        // be added.
        view!!.findViewById<TabHost>(android.R.id.tabhost).setup()

        val tw = view!!.findViewById<TabWidget>(android.R.id.tabs)
        val lp = tw.layoutParams
        // Stretches the tab strip to the full physical display width.
        lp.width = Resources.getSystem().displayMetrics.widthPixels

        // With three pages, a limit of 3 keeps every page retained whichever tab is selected.
        view!!.findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 3
        adapter = TabsAdapter(
            mActivity, this, view!!.findViewById(android.R.id.tabhost), view!!.findViewById(R.id.pager),
            fragmentList
        )
        adapter.addTab(
            view!!.findViewById<TabHost>(android.R.id.tabhost)
                .newTabSpec(getString(R.string.pay_order_finish))
        )
        adapter.addTab(
            view!!.findViewById<TabHost>(android.R.id.tabhost)
                .newTabSpec(getString(R.string.pay_order_cancel))
        )
        adapter.addTab(
            view!!.findViewById<TabHost>(android.R.id.tabhost)
                .newTabSpec(getString(R.string.pay_order_doing))
        )
        // Index 2 is the third tab added, the in-progress one.
        if (isCheck) adapter.onPageSelected(2)

        // Orders reach the tabs only through update, never directly here.
        DataManager.getInstance().doInAppPayOrder()

        setListener()
    }

    private fun setListener() {
        view!!.findViewById<ImageView>(R.id.img_back).setOnClickListener {
            Method.popBack(mActivity as AppCompatActivity)
        }
    }

    /**
     * Any other argument type, or a result whose status is not 0, is ignored and leaves the tabs
     * unchanged.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is InAppPayOrderRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    var i = 0
                    // Each tab gets the orders whose status belongs to its order type
                    fragmentList.forEach {
                        val fragment = it as PayOrderFragment
                        // The counter walks the enum constants in declaration order. The first
                        // page gets values()[0], the second values()[1], and so on.
                        val type = PayOrderFragment.OrderType.values()[i++]
                        Method.logE("type", "$type")
                        val list = when (type) {
                            PayOrderFragment.OrderType.Finish -> {
                                // An order goes into a tab only if its status matches that tab's
                                // numbers. Statuses 2, 5 and 7 go to Finish, 3 and 4 to Cancel,
                                // and 1 to Doing. An order with any other status appears in no
                                // tab.
                                arg.result.orderList.filter { s -> s.status == 2 || s.status == 5 || s.status == 7 }
                            }
                            PayOrderFragment.OrderType.Cancel -> {
                                arg.result.orderList.filter { s -> s.status == 3 || s.status == 4 }
                            }
                            PayOrderFragment.OrderType.Doing -> {
                                arg.result.orderList.filter { s -> s.status == 1 }
                            }
                        }
                        fragment.setOrder(type, list)
                    }
                }
            }
        }
    }
}
