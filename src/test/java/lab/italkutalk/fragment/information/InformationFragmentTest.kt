/*
 * Checks InformationFragment, the notification page in MainActivity: that read state survives a
 * reload, that its layout gives room and its rows take taps, and where each kind of notice row
 * leads. Tests seed notices through partner, eternal-invitation and video-message posts, sign in,
 * build the activity and reach the fragment. They then call doNotifyList and wait on
 * fragment.list. idle runs the main looper's pending tasks, and settle waits out requests still in
 * flight so a late reply can't overwrite state a test has just set.
 */
package lab.italkutalk.fragment.information

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.user.NotifyListReq
import lab.italkutalk.fragment.chat.social.EternalInviteFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InformationFragmentTest {
    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance

    @Before
    fun start() {
        stand = StandInServer()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun notificationMarkedReadStaysRead() {
        val me = register("me", "Amy", 2)
        val other = register("other", "Ben", 1)
        // Ben's partner request is the one notice me receives.
        stand.post("partner/match", signedIn(other).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        stand.signIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle lets MainActivity finish its queued startup work before the tab button is tapped.
        idle()
        main.findViewById<ViewGroup>(R.id.ll_btn).getChildAt(3).performClick() // tab 3
        idle()
        // single fails unless exactly one InformationFragment is attached.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<InformationFragment>().single()
        // The test asks for the list itself so it does not depend on when the tab asks.
        dataManager.doNotifyList(NotifyListReq(0))
        waitFor { fragment.list.size == 1 }
        settle() // the tab's own list request too: a reply that came after the reload below would undo it
        assertEquals(false, fragment.list[0].isRead)

        fragment.requireView().findViewById<TextView>(R.id.tv_read_all).performClick()
        // Marking all read updates the local list at once, before any reply.
        assertTrue(fragment.list[0].isRead)
        // The server's unread notify count reaching 0 shows the change was sent.
        waitFor { stand.post("user/unread/notify", signedIn(me)).get("notify").asInt == 0 }

        // Clearing first means the wait below passes only once the reloaded list arrives, and that
        // list must still be read.
        fragment.list.clear()
        dataManager.doNotifyList(NotifyListReq(0))
        waitFor { fragment.list.size == 1 }
        assertTrue(fragment.list[0].isRead)

        // The header leaves room for the menu rows and the list, and a tap on a row opens its dialog.
        val page = fragment.requireView()
        // Both heights are above zero only if layout left space for the list and the contact row
        // under the header.
        assertTrue(page.findViewById<View>(R.id.listView).height > 0 && page.findViewById<View>(R.id.ll_contact).height > 0)
        val row = page.findViewById<View>(R.id.ll_system)
        // The row's window position; the touch lands on its center.
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down then an up through the decor view tests hit-testing in the laid-out page, not
            // only the row's click listener.
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + row.width / 2f, at[1] + row.height / 2f, 0))
        idle()
        // The row's dialog is recognised by its gv_language grid.
        assertTrue(DialogManager.instance.dialog?.findViewById<View>(R.id.gv_language) != null)
    }

    @Test
    fun noticeRowsOpenThePartnerTabTheEternalInvitationAndTheVideo() {
        val me = register("me", "Amy", 2)
        val other = register("other", "Ben", 1)
        val ken = register("ken", "Ken", 1)
        // Posts a video message as the given user; an empty parent starts a thread, and the
        // returned uid serves as the parent for replies.
        fun say(user: JsonObject, parent: String) = stand.post("video/send/message", signedIn(user).apply {
            addProperty("videoID", "v1"); addProperty("parent_uid", parent); addProperty("message", "Hi"); addProperty("timeTag", 0)
        })
        val thread = say(me, "").get("uid").asString
        say(other, thread)
        stand.post("partner/match", signedIn(other).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        stand.post("partner/eternal/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("type", 0); addProperty("message", "Hi") })
        stand.signIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val fragment = InformationFragment()
        Method.switchTo(main, fragment)
        idle()
        dataManager.doNotifyList(NotifyListReq(0))
        // Three notices are expected: the reply, the partner request and the eternal invitation.
        waitFor { fragment.list.size == 3 }
        settle()
        val rows = fragment.requireView().findViewById<ListView>(R.id.listView)
        // Newest first: the eternal invitation (701), the partner request (501), then the video reply (302).
        rows.performItemClick(null, 3, 0)
        // generateSequence drains every started intent and keeps the last, the one this click
        // started.
        val video = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals(YouTubeActivity::class.java.name, video.component?.className)
        // The extras carry the video id, the thread uid the reply belongs to, and the title the
        // server holds for v1.
        assertEquals(listOf("v1", thread, "Morning at the market"), listOf("VideoID", "MsgUID", "VideoTitle").map { video.getStringExtra(it) })
        rows.performItemClick(null, 2, 0)
        // The partner request moves MainActivity's pager to position 1 instead of opening a
        // screen.
        assertEquals(1, main.viewPagerPosition)
        rows.performItemClick(null, 1, 0)
        // idle lets the fragment switch finish before the current fragment is read.
        idle()
        assertEquals(id(ken), (Method.getCurrentFragment(main) as EternalInviteFragment).requireArguments().getString("UserID"))
    }

    /**
     * Runs every task queued on Robolectric's paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun register(uid: String, name: String, gender: Int): JsonObject {
        val user = stand.register(uid)
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("gender", gender) })
        return user
    }
}
