/*
 * Exercises ChatRoomFragment and ChatRoomListFragment through their widgets against a
 * StandInServer. Most outcomes are checked twice: in the fragment's own message lists, and in what
 * friend reads back from chatRoom/msg. Setup registers me and friend, posts social/user/edit with
 * mode 8 between them, and looks up their room with chatRoom/search. Only then does it sign in as
 * me, so the room exists before any fragment opens. Each test opens a fresh host activity, acts on
 * views or on the dialog from DialogManager.instance.dialog, and waits until the asynchronous
 * result shows.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRoomFragmentTest {
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var me: JsonObject
    private lateinit var friend: JsonObject
    /**
     * The room between me and friend; openRoom opens it and messagesOf reads it.
     */
    private lateinit var roomID: String

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        friend = stand.register("friend")
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 1) })
            .get("roomID").asString
        // The posts above already carry me's credentials through signedIn. Signing in is done
        // last, for the fragments opened afterwards.
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun sentMessageReachesTheOtherMemberAndStaysInTheList() {
        val fragment = openRoom()
        fragment.requireView().findViewById<EditText>(R.id.ed_message).setText("Hello there")
        fragment.requireView().findViewById<TextView>(R.id.btn_send).performClick()

        // getMsgList holds the sent message. An empty resendMsg and a cleared input show that
        // nothing is left waiting for a retry.
        waitFor { fragment.getMsgList.any { it.text == "Hello there" } }
        assertTrue(fragment.resendMsg.isEmpty())
        assertEquals("", fragment.requireView().findViewById<EditText>(R.id.ed_message).text.toString())
        // Reading as friend confirms that the server stored the text with me as sendID.
        assertTrue(messagesOf(friend).any { it.get("text").asString == "Hello there" && it.get("sendID").asString == id(me) })
    }

    @Test
    fun messageThatCannotBeSentIsMarkedAndResentFromItsRow() {
        val fragment = openRoom()
        // Kept so the real URL can be put back before the retry.
        val live = dataManager.serverUrl
        // With this URL the send fails. The message then shows in newGetMsgList with isResend set,
        // is queued in resendMsg, and stays out of getMsgList.
        dataManager.serverUrl = "http://localhost:1/"
        fragment.requireView().findViewById<EditText>(R.id.ed_message).setText("Are you there?")
        fragment.requireView().findViewById<TextView>(R.id.btn_send).performClick()

        waitFor { fragment.newGetMsgList.any { it.list.text == "Are you there?" && it.isResend } }
        assertTrue(fragment.resendMsg.any { it.list.text == "Are you there?" })
        assertTrue(fragment.getMsgList.none { it.text == "Are you there?" })

        dataManager.serverUrl = live
        // Tapping the row's resend icon opens a menu, and its item 0 retries the send against the
        // restored URL.
        rowOf(fragment, fragment.newGetMsgList.indexOfFirst { it.list.text == "Are you there?" }).findViewById<View>(R.id.img_resend).performClick()
        DialogManager.instance.dialog!!.findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        // A successful retry moves the message into getMsgList and empties the resend queue.
        waitFor { fragment.getMsgList.any { it.text == "Are you there?" } && fragment.resendMsg.isEmpty() }
        assertTrue(messagesOf(friend).any { it.get("text").asString == "Are you there?" })
    }

    @Test
    fun ownTextMessageMenuWithdrawsItForEveryone() {
        val fragment = openRoom()
        send(fragment, "Oops, wrong room")
        val menu = openMenuOf(fragment, "Oops, wrong room")
        // An own text message offers copy, delete, withdraw and transmit in that order, so index 2
        // below is withdraw.
        assertEquals(listOf(R.string.copy, R.string.delete, R.string.withdraw, R.string.transmit).map { fragment.getString(it) },
            (0 until menu.adapter.count).map { menu.adapter.getItem(it) })
        menu.performItemClick(null, 2, 0)
        // tv_yes confirms the dialog that the withdraw item opens.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()

        // The withdrawn message stays as a row with empty text, and that row shows the
        // withdraw_success notice.
        waitFor { fragment.getMsgList.any { it.text.isEmpty() } }
        val row = rowOf(fragment, fragment.getMsgList.indexOfFirst { it.text.isEmpty() })
        assertEquals(fragment.getString(R.string.withdraw_success), row.findViewById<TextView>(R.id.tv_notice).text.toString())
        // Withdrawal also removes the text from what friend reads.
        assertTrue(messagesOf(friend).none { it.get("text").asString == "Oops, wrong room" })
    }

    @Test
    fun deletedMessageLeavesOnlyTheDeletersList() {
        val fragment = openRoom()
        send(fragment, "Note to self")
        val menu = openMenuOf(fragment, "Note to self")
        // Index 1 is delete in the same four-item menu.
        menu.performItemClick(null, 1, 0)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()

        waitFor { fragment.getMsgList.none { it.text == "Note to self" } }
        // Delete removes the message only from my list; friend still reads it.
        assertTrue(messagesOf(friend).any { it.get("text").asString == "Note to self" })
    }

    @Test
    fun chatListShowsTheRoomWithItsLastMessageAndUnreadCount() {
        stand.post("chatRoom/msg/send", signedIn(friend).apply {
            // friend sends to me, so my room list should show this text as the last message with
            // one unread.
            addProperty("roomID", roomID); addProperty("message", "See you at eight"); addProperty("hash", "1700000000000"); addProperty("type", 1)
        })
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = ChatRoomListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // setData is called directly once the fragment is attached, to load the rooms.
        fragment.setData()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        waitFor { listView.adapter.count == 1 }

        val row = listView.adapter.getView(0, null, listView)
        assertEquals("See you at eight", row.findViewById<TextView>(R.id.tv_subtitle).text.toString())
        // The single message from friend counts as one unread.
        assertEquals("1", row.findViewById<TextView>(R.id.tv_unread).text.toString())
    }

    @Test
    fun searchInTheRoomFindsTheMessageAndGoesBackToIt() {
        val fragment = openRoom()
        send(fragment, "Meet at the library")
        send(fragment, "Bring the book")
        val view = fragment.requireView()
        // Of the two sent texts, only the first contains library, so exactly one result is
        // expected.
        view.findViewById<EditText>(R.id.ed_message_search).setText("library")
        view.findViewById<View>(R.id.img_search_msg).performClick()

        val results = view.findViewById<ListView>(R.id.lv_list)
        waitFor { results.adapter != null }
        assertEquals(1, results.adapter.count)
        // The count label is unit_message formatted with the number of hits, here 1.
        assertEquals(String.format(fragment.getString(R.string.unit_message), 1), view.findViewById<TextView>(R.id.tv_message_count).text.toString())
        results.performItemClick(null, 0, 0)
        // Picking a result hides the search panel and sets roomStatus back to 0.
        assertEquals(View.GONE, view.findViewById<View>(R.id.cl_msg_search).visibility)
        assertEquals(0, fragment.roomStatus)
    }

    @Test
    fun stickerFromThePanelIsSentAndKeptAsRecent() {
        val fragment = openRoom()
        val view = fragment.requireView()
        view.findViewById<View>(R.id.img_texture).performClick()
        // Opens the texture panel and then the tv_sticker_0 tab; the first cell of its grid is the
        // sticker that gets sent.
        view.findViewById<View>(R.id.tv_sticker_0).performClick()
        val grid = view.findViewById<GridView>(R.id.gv_texture)
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.img_texture).performClick()

        // The expected text of the sent sticker, which should also be the only entry in
        // recentlyUsedStickers.
        val url = "https://cdn.example/Sticker/Sticker_en01_01.png"
        // The sticker goes out as a type 6 message, both in the local list and in friend's copy.
        waitFor { fragment.getMsgList.any { it.text == url && it.type == 6 } }
        assertEquals(listOf(url), fragment.recentlyUsedStickers)
        assertTrue(messagesOf(friend).any { it.get("text").asString == url && it.get("type").asInt == 6 })
        val row = rowOf(fragment, fragment.getMsgList.indexOfFirst { it.text == url })
        // The own-side image view shows the sticker.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_my_photo).visibility)
    }

    @Test
    fun stickerOfANonMemberWhereAdsAreAllowedOnlyOffersMembership() {
        // Set before the room opens. The test then waits for isAllow, so the fragment has taken up
        // the setting before the sticker is tapped.
        DataManager.instance.sp?.adAllow = true
        val fragment = openRoom()
        val view = fragment.requireView()
        waitFor { fragment.isAllow }
        view.findViewById<View>(R.id.img_texture).performClick()
        view.findViewById<View>(R.id.tv_sticker_0).performClick()
        val grid = view.findViewById<GridView>(R.id.gv_texture)
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.img_texture).performClick()

        // tv_subscribe in the dialog opened by the sticker tap starts InAppPayActivity. Neither
        // side then holds a type 6 message.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_subscribe).performClick()
        val pay = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(InAppPayActivity::class.java.name, pay.component!!.className)
        assertTrue(fragment.getMsgList.none { it.type == 6 })
        assertTrue(messagesOf(friend).none { it.get("type").asInt == 6 })
    }

    @Test
    fun nicknameSavedFromTheMembersDialogReachesTheServerAndTheTitle() {
        stand.post("chatRoom/msg/send", signedIn(friend).apply {
            addProperty("roomID", roomID); addProperty("message", "Hi"); addProperty("hash", "1700000000000"); addProperty("type", 1)
        })
        val fragment = openRoom()
        // Waits both for friend's message and for friendID, so the head icon on friend's row has a
        // member to act on.
        waitFor { fragment.getMsgList.any { it.text == "Hi" } && fragment.friendID == id(friend) }
        rowOf(fragment, fragment.getMsgList.indexOfFirst { it.text == "Hi" }).findViewById<View>(R.id.img_head).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.img_change).performClick()
        DialogManager.instance.dialog!!.findViewById<EditText>(R.id.ed_setNickName).setText("Buddy")
        // After saving, the nickname must reach both the action bar title and the server's member
        // record.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.btn_save).performClick()

        val title = fragment.requireView().findViewById<View>(R.id.CustomActionBar).findViewById<TextView>(R.id.tv_title)
        waitFor { title.text.toString() == "Buddy" }
        // chatRoom/detail lists the room's members, and friend's entry carries the saved nickname.
        assertEquals("Buddy", stand.post("chatRoom/detail", signedIn(me).apply { addProperty("roomID", roomID); addProperty("roomType", 1) })
            .getAsJsonArray("members").map { it.asJsonObject }.first { it.get("userID").asString == id(friend) }.get("nickname").asString)
    }

    private fun send(fragment: ChatRoomFragment, text: String) {
        fragment.requireView().findViewById<EditText>(R.id.ed_message).setText(text)
        fragment.requireView().findViewById<TextView>(R.id.btn_send).performClick()
        // Waits until the message is sent and not just drawn, so later menus act on a sent
        // message.
        waitFor { fragment.getMsgList.any { it.text == text } && fragment.resendMsg.isEmpty() }
    }

    // Long-presses the message's bubble and returns the menu list it opens.
    private fun openMenuOf(fragment: ChatRoomFragment, text: String): ListView {
        rowOf(fragment, fragment.getMsgList.indexOfFirst { it.text == text }).findViewById<View>(R.id.tv_my_text).performLongClick()
        return DialogManager.instance.dialog!!.findViewById(R.id.listView)
    }

    /**
     * Builds the row for a position straight from the fragment's adapter, so it works whether or
     * not the ListView has laid that row out.
     */
    private fun rowOf(fragment: ChatRoomFragment, position: Int): View =
        fragment.adapter.getView(position, null, fragment.requireView().findViewById(R.id.listView))

    /**
     * Reads the room's messages as the given user, with limit 20, through chatRoom/msg.
     */
    private fun messagesOf(user: JsonObject) = stand.post("chatRoom/msg", signedIn(user).apply {
        addProperty("roomID", roomID); addProperty("type", 1); addProperty("mode", 0); addProperty("limit", 20)
    }).getAsJsonArray("message").map { it.asJsonObject }

    private fun openRoom(): ChatRoomFragment {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = ChatRoomFragment()
        fragment.arguments = Bundle().apply {
            putString("RoomID", roomID)
            putInt("RoomType", 1)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.adapter.count >= 0 && fragment.isResumed }
        return fragment
    }
}
