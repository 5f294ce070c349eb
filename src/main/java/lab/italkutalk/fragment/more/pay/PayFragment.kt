/*
 * Shows the subscription plans and runs their purchase through Google Play Billing, answering each
 * server reply that arrives through the observer `update` method. `onActivityCreated` asks for
 * membership status. A non-member reply requests the goods list, and the goods reply builds the
 * plan list and opens the billing connection, which loads the SKU details. A plan click launches
 * the billing flow, and each completed purchase becomes an order-create request. Its reply is
 * acknowledged with Play and then verified, and the verification reply leads to the finish or
 * order screen. State shared across these steps: `goodsAllList`/`goodsList`, `skuDetailsList`, the
 * validated discount in `codeCheck`/`code`, and the countdown `counter` that decides when the user
 * may leave.
 */
package lab.italkutalk.fragment.more.pay

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Observable
import java.util.Timer
import java.util.TimerTask

import lab.italkutalk.R
import lab.italkutalk.adapter.InAppPayAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.inAppPay.InAppPayDiscountCheckReq
import lab.italkutalk.data.inAppPay.InAppPayDiscountCheckRes
import lab.italkutalk.data.inAppPay.InAppPayGoodsRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.other.PayOrderTabFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.SpacesItemDecoration

/**
 * Relies on `ObserverFragment` to deliver server and local results to `update` and to supply
 * `mActivity`; every view lookup uses `requireView()`, so these handlers assume the view still
 * exists when they run.
 */
class PayFragment : ObserverFragment() {

    /**
     * Created in `initInAppPayRecyclerView` when the goods reply arrives; the discount-check
     * branches and the SKU query callback call `notifyDataSetChanged` on it, so they assume the
     * goods reply came first.
     */
    lateinit var inAppPayAdapter: InAppPayAdapter
    /**
     * Built in `checkAppBilling`, which only runs after the goods reply, so members never get a
     * client; `onDestroyView` checks `isInitialized` for that reason.
     */
    lateinit var billingClient: BillingClient

    /**
     * Taken from the goods reply; in the free layout it decides whether the trial product is
     * offered or a dialog pointing to the yearly plan is shown.
     */
    var isBought =false
    /**
     * Set both from the locally stored membership result and from the network one; purchase clicks
     * and the free-layout button check it before launching any billing flow.
     */
    var isMember =false

    /**
     * Used only by the banner branch (mode 0) of `setAdMob`.
     */
    private lateinit var  adv : AdView
    /**
     * Set to true only by the interstitial and rewarded load listeners.
     */
    private var admobIsReady = false
    /**
     * Increased by each failed interstitial or rewarded load.
     */
    private var admobErrorCounter = 0

    private lateinit var rewardedAd: RewardedAd
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var adCallback: RewardedAdCallback

    /**
     * The same list instance is handed to the adapter, so SKU details appended in `loadAllSku`
     * show up after a notify; `launchBillingFlow` and `handlePurchase` look up prices and flows in
     * it by SKU.
     */
    private val skuDetailsList = arrayListOf<SkuDetails>()
    /**
     * Together with `skuDetailConnect`, tells the `tv_error` retry tap which step to repeat: the
     * connection first, then the SKU query.
     */
    private var billingConnect = false
    private var skuDetailConnect = false
    /**
     * True once a native ad has been delivered; `isLeave` then destroys it and `loadNativeAd`
     * skips reloading; cleared when navigating to another pay screen.
     */
    private var adLoaded = false

    /**
     * `goodsAllList` holds every product from the server, while `goodsList` holds the displayed
     * subset. `goodsList` is the adapter's own list, so every branch clears and refills it in
     * place rather than reassigning it.
     */
    val goodsAllList = arrayListOf<InAppPayGoodsRes.Goods>()
    val goodsList = arrayListOf<InAppPayGoodsRes.Goods>()

    /**
     * Records the product of the latest purchase attempt.
     */
    var goodID = "test1_100"

    /**
     * Replaced by the server rate in the goods reply before the adapter is built, since the
     * adapter receives this value only at construction.
     */
    var rateUS = 0.0035

    /**
     * Last code confirmed by the server together with its discount factor; it starts at factor
     * 1.0, the same factor the full-price filter uses, so a full-price selection copies whatever
     * code this holds.
     */
    var codeCheck = CodeDiscount("", 1.0)
    /**
     * Code attached to the next order; it is sent with the order-create request and the local
     * order, and reset once the order-create reply is handled.
     */
    var code = ""

    /**
     * Whether ads apply to this user, from the membership reply; while false, `isLeave` lets the
     * user leave at once.
     */
    private var isAD =true

    private lateinit var adLoader: AdLoader
    /**
     * Membership period text in the form "yyyy/MM/dd ~ yyyy/MM/dd", passed to the order tab
     * screen.
     */
    private var duration = ""

    /**
     * Seconds left in the free-layout countdown; `setData` sets 5 in mode 0 and 0 otherwise, and
     * leaving is allowed once it reaches 0.
     */
    var counter = 5

    /**
     * `mode`, `adCount` and `totalCount` come from the fragment arguments; `adCount` stays -1 when
     * no arguments exist, which hides the ad-count banner.
     */
    private var mode = 0
    private var adCount = -1
    private var totalCount = 0

    /**
     * Leaving is allowed when the countdown is done, the user is a member, or ads are off.
     * Example: in mode 1 the counter starts at 0, so a non-member leaves at once; in mode 0 a
     * non-member with ads gets false, and the cancel button opens the free layout instead. When
     * leaving after the countdown with a native ad shown, the ad is destroyed first.
     */
    fun isLeave(): Boolean {
        if (counter == 0 && !isMember && isAD && adLoaded) {
            requireView().findViewById<TemplateView>(R.id.nativeTemplateView).destroyNativeAd()
        }
        return counter == 0 || isMember || !isAD
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pay_new, container, false)
    }

    /**
     * Arguments are read first because `setData` depends on `mode` and `setAdCount` on the counts.
     * The membership requests are sent before the view setup, but their results only arrive later
     * through `update`.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.let {
            adCount = it.getInt("AdCount")
            totalCount = it.getInt("TotalCount")
            mode = it.getInt("Mode")
        }

        // The `LocalData` branch of `update` handles a stored `InAppPayMemberRes`, updating only
        // `isMember`.
        DataManager.instance.getLocalData2(InAppPayMemberRes::class.java)
        DataManager.instance.doInAppPayMember(InAppPayMemberReq(false))

        setData()
        setListener()
        setAdCount(adCount, totalCount)
    }

    override fun onDestroyView() {

        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }

        super.onDestroyView()
    }

    /**
     * Dispatches on the type of `arg`. Member, goods and order-create replies act only on status
     * 0; the discount check handles 0, 70 and 88; the order check handles 0 and 72; other statuses
     * are ignored. View work is wrapped in `runOnUiThread` so it runs on the main thread whatever
     * thread notified.
     */
    override fun update(o: Observable?, arg: Any?) {

        if (arg is InAppPayMemberRes) {

            if (arg.status == 0) {

                mActivity.runOnUiThread {

                    isMember = arg.result.isMember
                    isAD = arg.result.isAD

                    // Goods are requested only for non-members, so for members no plan list,
                    // adapter or billing client is ever created.
                    if (!isMember) {
                        DataManager.instance.doInAppPayGoods()
                    }

                    // The member group and the plan list are toggled oppositely, so only one of
                    // them is visible.
                    requireView().findViewById<Group>(R.id.gp_isMember)?.visibility = if (isMember) View.VISIBLE else View.GONE

                    requireView().findViewById<RecyclerView>(R.id.rv_pay)?.visibility = if (arg.result.isMember) View.GONE else View.VISIBLE

                    if (arg.result.isMember) {

                        // Start and end times arrive as epoch milliseconds; they are formatted
                        // with the device default locale and time zone, and the same text is kept
                        // in `duration` for the order screen.
                        val start = Calendar.getInstance()
                        val end = Calendar.getInstance()

                        start.timeInMillis = arg.result.startTime
                        end.timeInMillis = arg.result.endTime

                        requireView().findViewById<TextView>(R.id.tv_member)?.text = getString(R.string.pay_already_member)

                        val tvStart = SimpleDateFormat("yyyy/MM/dd").format(start.time)
                        val tvEnd = SimpleDateFormat("yyyy/MM/dd").format(end.time)

                        duration = "$tvStart ~ $tvEnd"

                        requireView().findViewById<TextView>(R.id.tv_duration)?.text = getString(R.string.pay_member_duration) + ": $tvStart ~ $tvEnd"

                    }
                }
            }
        } else if (arg is InAppPayGoodsRes) {

            if (arg.status == 0) {

                mActivity.runOnUiThread {

                    isBought = arg.result.isBought

                    // The lists are rebuilt from scratch on each goods reply. The shown list keeps
                    // only full-price items (discount exactly 1.0) whose ID lacks "free", sorted
                    // by ascending duration. Example: items with durations 12, 1 and 3 at 1.0 show
                    // as 1, 3, 12; an item at 0.8, or one whose ID contains "free", is left out.
                    goodsAllList.clear()
                    goodsList.clear()
                    goodsAllList.addAll(arg.result.goods)

                    goodsList.addAll(goodsAllList.filter { (it.discount == 1.0) && !it.goodsID.contains("free") }.sortedBy { it.duration })

                    rateUS = arg.result.rate

                    // The adapter must exist before billing starts, because the SKU query callback
                    // notifies it; the query also needs `goodsAllList` filled, which happened just
                    // above.
                    initInAppPayRecyclerView()
                    checkAppBilling()

                    //輸入的優惠代碼都變大寫
                    requireView().findViewById<EditText>(R.id.ed_discount)?.addTextChangedListener(object : TextWatcher {

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            requireView().findViewById<EditText>(R.id.ed_discount)?.removeTextChangedListener(this)
                            requireView().findViewById<EditText>(R.id.ed_discount)?.setText(s.toString().toUpperCase())
                            requireView().findViewById<EditText>(R.id.ed_discount)?.setSelection(start + count)
                            requireView().findViewById<EditText>(R.id.ed_discount)?.addTextChangedListener(this)
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                    })

                    // A non-empty code shows a loading GIF and sends it to the server; the result
                    // comes back as `InAppPayDiscountCheckRes`. An empty field restores the
                    // full-price plan list and hides the status views.
                    requireView().findViewById<TextView>(R.id.tv_send)?.setOnClickListener {

                        Method.hideKeyBoard(mActivity, requireView().findViewById(R.id.ed_discount))

                        val text = requireView().findViewById<EditText>(R.id.ed_discount).text.toString()

                        if (text.isNotEmpty()) {

                            requireView().findViewById<ImageView>(R.id.img_discount_status)?.visibility = View.VISIBLE

                            requireView().findViewById<TextView>(R.id.tv_discount_status)?.visibility = View.GONE

                            requireView().findViewById<ImageView>(R.id.img_discount_status)?.let {
                                // The GIF is scaled to the status image's current measured width
                                // and height.
                                Glide.with(this).asGif().load(R.raw.loading).override(requireView().findViewById<ImageView>(R.id.img_discount_status).width, requireView().findViewById<ImageView>(R.id.img_discount_status).height).into(it)
                            }

                            DataManager.instance.doInAppPayDiscountCheck(InAppPayDiscountCheckReq(text))

                        } else {

                            goodsList.clear()
                            goodsList.addAll(goodsAllList.filter { (it.discount == 1.0) && !it.goodsID.contains("free") }.sortedBy { it.duration })
                            inAppPayAdapter.notifyDataSetChanged()

                            requireView().findViewById<ImageView>(R.id.img_discount_status)?.visibility = View.GONE

                            requireView().findViewById<TextView>(R.id.tv_discount_status)?.visibility = View.GONE
                        }
                    }
                }
            }
        } else if (arg is InAppPayDiscountCheckRes) {

            when(arg.status) {

                // On a valid code, only items whose discount equals the returned factor are shown.
                // Example: factor 0.8 keeps only goods with discount 0.8, excluding those with
                // "free" in the ID. The code and factor are stored in `codeCheck` so a later plan
                // click can attach the code.
                0 -> mActivity.runOnUiThread {

                    val discount = arg.result.discount

                    val start = Calendar.getInstance()
                    val end = Calendar.getInstance()

                    Method.hideKeyBoard(mActivity as AppCompatActivity)

                    start.timeInMillis = arg.result.startTime
                    end.timeInMillis = arg.result.endTime

                    goodsList.clear()
                    goodsList.addAll(goodsAllList.filter { (it.discount == discount) && !it.goodsID.contains("free") }.sortedBy { it.duration })
                    inAppPayAdapter.notifyDataSetChanged()

                    codeCheck = CodeDiscount(arg.result.code, arg.result.discount)

                    requireView().findViewById<ImageView>(R.id.img_discount_status)?.visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.visibility = View.VISIBLE

                    requireView().findViewById<ImageView>(R.id.img_discount_status)?.setImageResource(R.drawable.tick_green)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.text = getString(R.string.pay_discount_valid)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.setTextColor(Color.parseColor("#5BBCAA"))

                }

                // Status 70 marks the code invalid and status 88 marks it expired. Both put the
                // full-price list back and differ only in the message shown.
                70 -> mActivity.runOnUiThread {

                    requireView().findViewById<ImageView>(R.id.img_discount_status)?.visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.visibility = View.VISIBLE

                    goodsList.clear()
                    goodsList.addAll(goodsAllList.filter { (it.discount == 1.0) && !it.goodsID.contains("free") }.sortedBy { it.duration })
                    inAppPayAdapter.notifyDataSetChanged()

                    requireView().findViewById<ImageView>(R.id.img_discount_status)?.setImageResource(R.drawable.cross_red)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.text = getString(R.string.pay_discount_invalid)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.setTextColor(Color.parseColor("#F97ABD"))
                }

                88 -> mActivity.runOnUiThread {

                    requireView().findViewById<ImageView>(R.id.img_discount_status).visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.tv_discount_status).visibility = View.VISIBLE

                    goodsList.clear()
                    goodsList.addAll(goodsAllList.filter { (it.discount == 1.0) && !it.goodsID.contains("free") }.sortedBy { it.duration })
                    inAppPayAdapter.notifyDataSetChanged()

                    requireView().findViewById<ImageView>(R.id.img_discount_status)?.setImageResource(R.drawable.cross_red)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.text = getString(R.string.pay_discount_expired)
                    requireView().findViewById<TextView>(R.id.tv_discount_status)?.setTextColor(Color.parseColor("#F97ABD"))
                }
            }
        } else if (arg is InAppPayOrderCreateRes) {

            // The stored order for this token is updated first. The purchase is then acknowledged
            // with Play, and only an OK acknowledgement triggers the server order check. `code` is
            // reset right after the acknowledgement is requested, without waiting for its result.
            if (arg.status == 0) {

                mActivity.runOnUiThread {

                    DataManager.instance.updateOrder(true, arg.result.goodsID, arg.result.androidParams.purchaseToken)

                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(arg.result.androidParams.purchaseToken).build()

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) {

                        if (it.responseCode == BillingClient.BillingResponseCode.OK) {

                            DataManager.instance.doInAppPayOrderCheck(InAppPayOrderCheckReq(arg.result.androidParams.purchaseToken))
                        }
                    }

                    code = ""
                }
            }
        } else if (arg is InAppPayOrderCheckRes) {

            // After a successful check, the stored order is removed and the loading shown by
            // `handlePurchase` is dismissed. The finish screen then opens with the plan duration
            // and period times.
            if (arg.status == 0) {

                mActivity.runOnUiThread {

                    DataManager.instance.deleteOrder(arg.result.goodsID, arg.result.purchaseToken)

                    DialogManager.instance.cancelLoading()

                    adLoaded = false

                    val bundle = Bundle()
                    bundle.putInt("Duration", arg.result.duration)
                    bundle.putLong("StartTime", arg.result.startTime)
                    bundle.putLong("EndTime", arg.result.endTime)
                    Method.hideKeyBoard(mActivity, requireView().findViewById(R.id.ed_discount))
                    Method.switchTo(mActivity as AppCompatActivity, PayFinishFragment(), bundle)
                }

            } else if (arg.status == 72) {

                // Status 72 also dismisses the loading, then opens the order tab in check mode
                // with the current membership and period text.
                mActivity.runOnUiThread {

                    DialogManager.instance.cancelLoading()

                    adLoaded = false

                    Toast.makeText(mActivity, getString(R.string.pay_fail_check_order), Toast.LENGTH_SHORT).show()

                    val bundle = Bundle()
                    bundle.putBoolean("IsCheck", true)
                    bundle.putBoolean("IsMember", isMember)
                    bundle.putString("Duration", duration)
                    Method.switchTo(mActivity as AppCompatActivity, PayOrderTabFragment(), bundle)

                }
            }
        } else if (arg is LocalData) {

            // Only `isMember` is taken from the stored result; `isAD`, the visibility changes and
            // the goods request wait for the network reply.
            if (arg.res is InAppPayMemberRes) {

                if (arg.res.status == 0) {

                    mActivity.runOnUiThread {

                        isMember = arg.res.result.isMember
                    }
                }
            }
        }
    }

    //----------init---------------------------------------------------------------------------------------
    internal fun initInAppPayRecyclerView() {

        // Plans scroll horizontally.
        val layoutManager = LinearLayoutManager(mActivity).apply { orientation = LinearLayoutManager.HORIZONTAL }
        // The adapter receives the same list instances, so later in-place changes to `goodsList`
        // and `skuDetailsList` appear after `notifyDataSetChanged`.
        inAppPayAdapter = InAppPayAdapter(goodsList, skuDetailsList, rateUS)

        inAppPayAdapter.setInAppPayAdapterListener(object : InAppPayAdapter.InAppPayAdapterListener {

            // Members only get a message and no purchase starts. Otherwise the flow is launched,
            // and the validated code is attached only if the plan's discount equals
            // `codeCheck.discount`. Example: after a 0.8 code, picking a 0.8 plan attaches it,
            // while picking a 1.0 plan clears `code`. The billing result arrives later through the
            // purchases listener, by which time `code` is set.
            override fun onInAppPayClick(position: Int, goodsID: String) {

                if(isMember){
                    DialogManager.instance.showMessage(mActivity, "您已經是會員，如要購買其他方案請取消訂閱，並等候此次訂閱過期", false)
                }

                else {
                    launchBillingFlow(goodsList[position].goodsID)

                    code = if (goodsList[position].discount == codeCheck.discount) codeCheck.code else ""

                    goodID = goodsID
                }
            }

        })

        requireView().findViewById<RecyclerView>(R.id.rv_pay).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_pay).adapter = inAppPayAdapter
        // Spacing of 8 is applied between the `goodsList.size` items.
        requireView().findViewById<RecyclerView>(R.id.rv_pay).addItemDecoration(SpacesItemDecoration(goodsList.size, 8, false))
    }

    /**
     * Each call builds a new client with the purchases listener and replaces the earlier
     * reference; `enablePendingPurchases` is required by the Billing library before `build`. A
     * successful setup marks `billingConnect` and queries SKUs. A failed setup or a disconnect
     * shows `tv_error`, whose tap retries.
     */
    internal fun checkAppBilling() {

        val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
            val responseCode = billingResult.responseCode
            when {

                // Only an OK result with a non-null list is turned into orders; every other result
                // is only logged.
                responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {

                    Method.logE("pay", "purchaseUpdateListener ok")

                    for (it in purchases) {

                        handlePurchase(it)
                    }
                }

                responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {

                    Method.logE("pay", "purchaseUpdateListener ITEM_ALREADY_OWNED")
                }

                responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {

                    Method.logE("pay", "purchaseUpdateListener USER_CANCELED")
                }

                else -> {

                    Method.logE("pay", "purchaseUpdateListener error: $responseCode")
                }
            }
        }

        billingClient = BillingClient.newBuilder(mActivity).setListener(purchaseUpdateListener).enablePendingPurchases().build()

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {

                    requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.VISIBLE

                } else {

                    requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.GONE

                    billingConnect = true

                    loadAllSku()
                }
            }

            override fun onBillingServiceDisconnected() {

                requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Language index 1 centres the rule text. Mode 0 loads a native ad and starts the 5-second
     * countdown value, while mode 1 swaps in the alternate title and rules and allows leaving at
     * once.
     */
    private fun setData() {

        val language = DataManager.instance.sp?.language ?: "en"

        if (Method.getLanguageIndex(language) == 1) {
            requireView().findViewById<TextView>(R.id.tv_content).gravity = Gravity.CENTER
        }

        if (mode == 0) {
            setAdMob(3)
        }

        requireView().findViewById<TextView>(R.id.tv_title).text = getString(if (mode == 1) R.string.pay_itut_member3 else R.string.pay_itut_member2)
        requireView().findViewById<TextView>(R.id.tv_content).text = getString(if (mode == 1) R.string.pay_rule2 else R.string.pay_rule)

        counter = if (mode == 0) 5 else 0
    }

    private fun setListener() {

        // The cancel button closes the activity only when `isLeave` allows it; otherwise it
        // switches to the free layout with its countdown.
        requireView().findViewById<ImageView>(R.id.img_cancel).setOnClickListener {

            Method.hideKeyBoard(mActivity, requireView().findViewById(R.id.ed_discount))

            if (isLeave())
                mActivity.finish()
            else
                setFreeLayout()
        }

        requireView().findViewById<TextView>(R.id.tv_error).setOnClickListener {

            // Retries whichever step failed, the connection first; once connected,
            // `checkAppBilling` itself queries SKUs again.
            if (!billingConnect) checkAppBilling()
            else if (!skuDetailConnect) loadAllSku()
        }

        requireView().findViewById<ImageView>(R.id.img_order).setOnClickListener {

            adLoaded = false

            val bundle = Bundle()
            bundle.putBoolean("IsCheck", false)
            bundle.putBoolean("IsMember", isMember)
            bundle.putString("Duration", duration)
            Method.switchTo(mActivity as AppCompatActivity, PayOrderTabFragment(), bundle)

        }
    }

    //----------billing client--------------------------------------------------------------------
    private fun loadAllSku() {

        // Does nothing while the client is not ready. The query asks for the Play test SKU IDs
        // plus every server product ID, free ones included, as subscriptions, so the free-trial
        // product can be found later by `launchBillingFlow`.
        if (billingClient.isReady) {

            val skuList = arrayListOf<String>()

            val testList = listOf("android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable")

            skuList.addAll(testList)

            for (goods in goodsAllList) {
                skuList.add(goods.goodsID)
            }

            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()

            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->

                // Process the result.
                when (billingResult.responseCode) {

                    BillingClient.BillingResponseCode.OK -> {

                        // A null list leaves the flags and lists unchanged; returned details are
                        // appended to `skuDetailsList`.
                        if (skuDetails == null) return@querySkuDetailsAsync

                        requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.GONE

                        skuDetailConnect = true

                        skuDetailsList.addAll(skuDetails)

                        inAppPayAdapter.notifyDataSetChanged()
                    }

                    else -> {

                        requireView().findViewById<TextView>(R.id.tv_error)?.visibility = View.VISIBLE
                    }
                }

            }

        }
    }

    /**
     * Nothing happens if the SKU's details were not loaded, for example while the query is still
     * pending or failed.
     */
    internal fun launchBillingFlow(sku: String) {

        val skuDetails = skuDetailsList.find { it.sku == sku }

        if (skuDetails != null) {

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

            billingClient.launchBillingFlow(mActivity, flowParams)
        }
    }

    /**
     * Returns early only when the order ID lacks "GPA" and its length is not 19, so either
     * condition is enough to continue. The price is converted from micros, so 1990000 becomes
     * 1.99; a SKU without loaded details gives 0.0. The order is saved locally before the server
     * request, and the loading shown here is dismissed by the order-check reply.
     */
    private fun handlePurchase(purchase: Purchase) {

        if (!purchase.orderId.contains("GPA") && purchase.orderId.length != 19) return

        val skuDetail = skuDetailsList.find { it.sku == purchase.sku }

        val priceAmountMic7 = skuDetail?.priceAmountMicros ?: 0L
        val price: Double = priceAmountMic7.toDouble() / 1e6
        val priceCurrency = skuDetail?.priceCurrencyCode ?: ""

        val androidParams = InAppPayOrderCreateReq.AndroidParams(purchase.purchaseToken, purchase.purchaseTime, purchase.orderId, purchase.sku)
        val req = InAppPayOrderCreateReq(purchase.sku, code, price, priceCurrency, androidParams)

        // 購買完成後，新增訂單
        DataManager.instance.addOrder(purchase.sku, purchase.purchaseToken, purchase.purchaseTime, purchase.orderId, purchase.sku, price, priceCurrency, code)

        DialogManager.instance.showLoading(mActivity)
        DataManager.instance.doInAppPayOrderCreate(req)
    }

    private fun showToast(msg: String) {

        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Selects the ad format: 0 banner, 1 interstitial, 2 rewarded, 3 native. Within this class
     * only `setData` calls it, with 3.
     */
    private fun setAdMob(mode: Int) {
        when (mode) {

            0 -> {

                MobileAds.initialize(mActivity)

                val adRequest = AdRequest.Builder().build()

                adv = requireView().findViewById(R.id.adView)

                adv.loadAd(adRequest)

                adv.adListener = object : AdListener() {

                    override fun onAdLoaded() {}

                    override fun onAdFailedToLoad(p0: LoadAdError) {}

                    override fun onAdOpened() {}

                    override fun onAdClicked() {}

                    override fun onAdLeftApplication() {}

                    override fun onAdClosed() {}
                }
            }

            // The interstitial listener records readiness on load and counts failed loads.
            1 -> {
                mInterstitialAd = InterstitialAd(mActivity).apply {
                    adUnitId = "<INTERSTITIAL_AD_UNIT_ID>"
                    loadAd(AdRequest.Builder().build())
                }

                mInterstitialAd.adListener = object : AdListener() {

                    override fun onAdLoaded() {
                        admobIsReady = true
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        admobErrorCounter++
                    }

                    override fun onAdOpened() {}

                    override fun onAdLeftApplication() {}

                    override fun onAdClosed() {}

                    override fun onAdClicked() {}
                }
            }

            // The rewarded ad records readiness on load; a failed load is counted and its message
            // is shown as a toast. `adCallback` is built here, but `showAwardAds` passes its own
            // callback to `show`.
            2 -> {
                rewardedAd = RewardedAd(mActivity, "<REWARDED_AD_UNIT_ID>")

                rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {

                    override fun onRewardedAdLoaded() {

                        admobIsReady = true
                    }

                    override fun onRewardedAdFailedToLoad(adError: LoadAdError) {

                        admobErrorCounter++

                        Toast.makeText(mActivity, adError.message.toString(), Toast.LENGTH_SHORT).show()
                    }

                })

                adCallback = object : RewardedAdCallback() {

                    override fun onRewardedAdOpened() {
                        Method.logE("onRewardedAdOpened", "1")
                    }

                    override fun onRewardedAdClosed() {
                        Method.logE("onRewardedAdClosed", "2")
                    }

                    override fun onUserEarnedReward(p0: RewardItem) {
                        Method.logE("onUserEarnedReward", "3")
                    }

                    override fun onRewardedAdFailedToShow(adError: AdError) {
                        Method.logE("onRewardedAdFailedToShow", "4")
                    }
                }
            }

            // When the native ad arrives, it is styled, placed in the template and shown, and
            // `adLoaded` is set; the template calls use `?.` so a missing view is skipped.
            3 -> {
                MobileAds.initialize(mActivity)

                adLoader = AdLoader.Builder(mActivity, "<NATIVE_AD_UNIT_ID>").forUnifiedNativeAd { ad: UnifiedNativeAd? ->

                    val styles = NativeTemplateStyle.Builder().build()
                    requireView().findViewById<TemplateView>(R.id.nativeTemplateView)?.setStyles(styles)
                    requireView().findViewById<TemplateView>(R.id.nativeTemplateView)?.setNativeAd(ad)
                    requireView().findViewById<TemplateView>(R.id.nativeTemplateView)?.visibility = View.VISIBLE

                    adLoaded = true

                    Method.logE("Native", "Native Ad is loaded")

                }.build()

                adLoader.loadAd(AdRequest.Builder().build())
            }

        }
    }

    /**
     * `adLoader` is always initialized here. The free layout only opens when `counter` is above 0,
     * which happens only in mode 0, where `setData` already ran `setAdMob(3)`.
     */
    private fun loadNativeAd(){

        if (!adLoaded) adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * `isLooked` becomes true only if the reward is earned before the ad closes; `finish` receives
     * it on the UI thread after closing.
     */
    private fun showAwardAds(finish: (Boolean) -> Unit) {

        var isLooked = false

        rewardedAd.show(mActivity, object : RewardedAdCallback() {

            override fun onRewardedAdOpened() {
                Method.logE("onRewardedAdOpened", "1")
            }

            override fun onRewardedAdClosed() {
                Method.logE("onRewardedAdClosed", "2")
                UiThreadUtil.runOnUiThread {
                    finish(isLooked)
                }
            }

            override fun onUserEarnedReward(p0: RewardItem) {
                Method.logE("onUserEarnedReward", "3")
                isLooked = true
            }

            override fun onRewardedAdFailedToShow(adError: AdError) {
                Method.logE("onRewardedAdFailedToShow", "4")
            }
        })
    }

    /**
     * Swaps the plan chooser for the free-offer panel and starts a 1-second countdown on the
     * cancel text. Trace from counter 5: ticks show 5, 4, 3, 2 and 1 while decrementing; the sixth
     * tick sees 0, greys the button, cancels the timer and lets it close the activity. From then
     * on, `isLeave` also allows the top cancel button to leave.
     */
    private fun setFreeLayout(){

        loadNativeAd()

        requireView().findViewById<ConstraintLayout>(R.id.cl_free).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.sv_choose).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_cancel).text = getString(R.string.pay_free_cancel) + "(5)"

        Timer("downCount", false).schedule(object : TimerTask() {

            override fun run() {

                UiThreadUtil.runOnUiThread {

                    if (counter == 0){

                        requireView().findViewById<TextView>(R.id.tv_cancel)?.setTextColor(ContextCompat.getColor(mActivity,R.color.white))
                        requireView().findViewById<TextView>(R.id.tv_cancel)?.setBackgroundResource(R.drawable.bg_gray6)
                        requireView().findViewById<TextView>(R.id.tv_cancel)?.text = getString(R.string.pay_free_cancel)

                        cancel()

                        requireView().findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener {
                            mActivity.finish()
                        }

                    }else{
                        requireView().findViewById<TextView>(R.id.tv_cancel)?.text = getString(R.string.pay_free_cancel) + "($counter)"
                        counter--
                    }
                }
            }
        },0,1000)

        // Only non-members act. If the trial was already used, a dialog offers the yearly plan;
        // otherwise the free-trial product is launched. The code is attached only when the
        // validated discount is 1.0.
        requireView().findViewById<TextView>(R.id.tv_get_free).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                if(!isMember){

                    if(isBought){
                        DialogManager.instance.showMessage(mActivity as Activity,getString(R.string.pay_already_try),true)?.setOnClickListener {
                            DialogManager.instance.cancelDialog()
                            launchBillingFlow("sub12.100")

                            code = if (1.0 == codeCheck.discount) codeCheck.code else ""
                            goodID = "sub12.100"
                        }
                    }
                    else{
                        launchBillingFlow("free3d_100")

                        code = if (1.0 == codeCheck.discount) codeCheck.code else ""

                        goodID = "free3d_100"
                    }
                }
            }

        })

        // The member-styled button reuses the same handler by simulating a click.
        requireView().findViewById<TextView>(R.id.tv_get_free_member).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tv_get_free).performClick()
        }

    }

    /**
     * The ad-count banner is hidden when `count` is -1. The text shows a 1-based position, so
     * count 0 with total 3 displays "1" and "3"; a total of 0 leaves the text unchanged.
     */
    private fun setAdCount(count: Int, total: Int) {

        requireView().findViewById<ConstraintLayout>(R.id.cl_adCount).visibility = if (count == -1) View.GONE else View.VISIBLE

        if (count != -1 && total != 0) {
            requireView().findViewById<TextView>(R.id.tv_adCount).text = String.format(getString(R.string.pay_ad_count), (count + 1).toString(), total.toString())
        }
    }

    /**
     * Pairs a server-confirmed code with the discount factor that plan discounts are compared
     * against.
     */
    class CodeDiscount(
            var code: String,
            var discount: Double
    )
}
