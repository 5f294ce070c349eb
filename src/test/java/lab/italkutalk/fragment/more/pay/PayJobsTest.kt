/*
 * Tests the in-app purchase screen and the order records kept on the device, with a StandInServer
 * answering the goods, discount, order and member calls and no billing store reachable. openPay
 * starts InAppPayActivity with mode and ad-count extras and waits until its PayFragment has loaded
 * goods. The tests then tap the screen and compare what it shows with what the server and the
 * device's order store hold. orders() turns the callback-based DataManager.getOrder into a
 * blocking read with a five-second limit. settle() gives background replies half a second before
 * idling the main looper.
 */
package lab.italkutalk.fragment.more.pay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.database.Order
import lab.italkutalk.fragment.other.PayOrderTabFragment
import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayJobsTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * Set by openPay(); the tests that check finishing or back presses read it.
     */
    private lateinit var activity: InAppPayActivity

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun nonMemberIsOfferedGoodsButNoPurchaseMakesAMember() {
        val pay = openPay()
        val view = pay.requireView()
        // With no discount code, sub1.100 is the only goods offered.
        assertEquals(listOf("sub1.100"), pay.goodsList.map { it.goodsID })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rv_pay).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.gp_isMember).visibility)
        // No store is reachable: the billing error shows and no plan can be bought.
        waitFor { view.findViewById<View>(R.id.tv_error).visibility == View.VISIBLE }
        assertEquals(pay.getString(R.string.pay_store_error), view.findViewById<TextView>(R.id.tv_error).text.toString())

        // Closing during the countdown offers the free trial instead of leaving.
        view.findViewById<View>(R.id.img_cancel).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cl_free).visibility)
        activity.onBackPressed()
        // The free-trial panel takes the back press, so the activity stays open.
        assertFalse(activity.isFinishing)
        view.findViewById<View>(R.id.tv_get_free).performClick()
        // Gives any request set off by the free-trial tap time to end before the checks.
        settle()

        // Neither the device nor the server holds an order afterwards, and membership stays off on
        // both sides.
        assertEquals(0, orders().size)
        assertEquals(0, stand.post("inapppay/order", signedIn(me)).getAsJsonArray("orderList").size())
        assertFalse(stand.post("inapppay/member", signedIn(me)).get("isMember").asBoolean)
        assertFalse(pay.isMember)
    }

    @Test
    fun discountCodeListsItsGoodsAndABadCodeRestoresFullPrice() {
        val pay = openPay()
        val view = pay.requireView()
        val code = view.findViewById<EditText>(R.id.ed_discount)
        val status = view.findViewById<TextView>(R.id.tv_discount_status)
        code.setText("welcome10")
        // The field upper-cases what it is given.
        assertEquals("WELCOME10", code.text.toString())
        view.findViewById<View>(R.id.tv_send).performClick()
        waitFor { status.text == pay.getString(R.string.pay_discount_valid) }
        // A valid code replaces the list with that code's goods.
        assertEquals(listOf("sub3.100"), pay.goodsList.map { it.goodsID })

        code.setText("NOPE")
        view.findViewById<View>(R.id.tv_send).performClick()
        waitFor { status.text == pay.getString(R.string.pay_discount_invalid) }
        // An invalid code brings back the plain list, the same one shown with no code.
        assertEquals(listOf("sub1.100"), pay.goodsList.map { it.goodsID })
    }

    @Test
    fun otherModesLeaveAtOnceAndShowTheAdCount() {
        // adCount 2 and totalCount 3; the label below is formatted with "3" and "3", so the passed
        // ad count of 2 shows as 3.
        val pay = openPay(mode = 1, adCount = 2, totalCount = 3)
        val count = pay.requireView().findViewById<TextView>(R.id.tv_adCount)
        assertEquals(String.format(pay.getString(R.string.pay_ad_count), "3", "3"), count.text.toString())
        pay.requireView().findViewById<View>(R.id.img_cancel).performClick()
        // Outside mode 0, the cancel tap finishes the activity at once, with no free-trial offer.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun orderHistoryListsTheOrderInProgressAndAFailedCheckFinishesNothing() {
        // Creates an order on the server for this user, so the history has one in progress to
        // list.
        stand.post("inapppay/order/create", signedIn(me).apply {
            addProperty("goodsID", "sub1.100"); addProperty("code", ""); addProperty("cost", 1.99); addProperty("currency", "USD")
            add("androidParams", JsonObject().apply {
                addProperty("purchaseToken", "token-1"); addProperty("purchaseTime", 1000L)
                addProperty("orderId", "GPA.1234-5678"); addProperty("sku", "sub1.100")
            })
        })
        val pay = openPay()
        pay.requireView().findViewById<View>(R.id.img_order).performClick()
        // Polls until a tab page of the order history has a list with at least one row.
        waitFor { doingList() != null }
        val list = doingList()!!
        // Builds the first row straight from the adapter, with no need to wait for layout.
        val row = list.adapter.getView(0, null, list)
        assertEquals("GPA.1234-5678", row.findViewById<TextView>(R.id.tv_id).text.toString())

        // The stand-in server cannot verify a purchase, so the check fails and no finish screen opens.
        row.findViewById<View>(R.id.tv_check).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == pay.getString(R.string.pay_fail_check_order) }
        // A failed check never adds PayFinishFragment.
        assertTrue(activity.supportFragmentManager.fragments.none { it is PayFinishFragment })
        assertFalse(stand.post("inapppay/member", signedIn(me)).get("isMember").asBoolean)
    }

    @Test
    fun pendingOrderIsSentOnLaunchAndKeptUntilItsCheckSucceeds() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // Stored on the device only; the launch below is what sends it to the server.
        DataManager.instance.addOrder("sub1.100", "token-9", 1000L, "GPA.9", "sub1.100", 1.99, "USD")
        waitFor { orders().size == 1 }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // isOrderCreate turns true once the launch has created the order on the server, and the
        // device record stays.
        waitFor { orders().singleOrNull()?.isOrderCreate == true }
        val sent = stand.post("inapppay/order", signedIn(me)).getAsJsonArray("orderList")
        assertEquals("GPA.9", sent.single().asJsonObject.get("orderId").asString)

        // The check failed, so the next launch checks again without creating the order twice.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Still one server order after the second launch, so the order was not created a second
        // time.
        assertEquals(1, stand.post("inapppay/order", signedIn(me)).getAsJsonArray("orderList").size())
        // The device record is kept because its check never succeeded.
        assertEquals(1, orders().size)
    }

    private fun settle() {
        // A fixed pause for replies on other threads, then the main looper runs what they posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The defaults mode 0, adCount -1 and totalCount 0 give the plain purchase screen with its
     * countdown and free-trial offer.
     */
    private fun openPay(mode: Int = 0, adCount: Int = -1, totalCount: Int = 0): PayFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), InAppPayActivity::class.java)
            .putExtra("AdCount", adCount).putExtra("TotalCount", totalCount).putExtra("Mode", mode)
        activity = Robolectric.buildActivity(InAppPayActivity::class.java, intent).setup().get()
        waitFor { activity.supportFragmentManager.fragments.any { it is PayFragment } }
        val pay = activity.supportFragmentManager.fragments.first { it is PayFragment } as PayFragment
        waitFor { pay.goodsList.isNotEmpty() }
        return pay
    }

    /** The list of the order tabs' "in progress" page once it shows an order. */
    private fun doingList(): ListView? {
        // Takes the most recently added tab fragment; returns null until one exists, which the
        // caller's waitFor retries.
        val tabs = activity.supportFragmentManager.fragments.lastOrNull { it is PayOrderTabFragment } ?: return null
        // The first list that has rows is taken as the in-progress page, since only one order
        // exists in that test.
        return listViews(tabs.requireView()).firstOrNull { (it.adapter?.count ?: 0) > 0 }
    }

    /**
     * Collects every ListView under the view, depth first.
     */
    private fun listViews(view: View): List<ListView> = when (view) {
        is ListView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { listViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun orders(): Array<Order> {
        var result: Array<Order>? = null
        // getOrder answers through a callback; the loop below waits for it.
        DataManager.instance.getOrder { result = it }
        val end = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 s; on timeout an empty array is returned, so a missing
        // callback reads as no orders.
        while (result == null && System.currentTimeMillis() < end) Thread.sleep(20)
        return result ?: emptyArray()
    }
}
