/*
 * Covers the chat room's side screens and jobs against a StandInServer. These are forwarding
 * messages to a picked room or friend, filtering rooms by title, keeping an unsent draft, saving a
 * sticker's phrase, sending a cropped photo, and the long-press menu of received messages. Setup
 * only registers and signs in me. friendNamed adds each named friend linked to me, and roomOf
 * looks up their shared room before a screen opens. Results are checked in the fragments' lists,
 * in the dialog from DialogManager, and in what the server returns to the friend.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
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

@RunWith(RobolectricTestRunner::class)
class ChatRoomJobsTest {
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun forwardedMessagesArriveInThePickedRoomOnly() {
        val aiko = friendNamed("Aiko")
        val bruno = friendNamed("Bruno")
        val fragment = show(ChatRoomTransitTagFragment(), Bundle().apply {
            // Two messages to forward, paired by index with sendType: the text as type 1 and the
            // sticker URL as type 6.
            putStringArrayList("transitMessage", arrayListOf("See you at eight", "https://cdn.example/Sticker/Sticker_en01_01.png"))
            putIntegerArrayList("sendType", arrayListOf(1, 6))
        })
        // The list of the chats tab; it shows one room for each friend, so 2 rows here.
        val rooms = tab(fragment, ChatRoomSelectFragment.ListType.ChatRoom)
        waitFor { rooms.adapter != null && rooms.adapter.count == 2 }
        // Row order is not assumed; the row titled Bruno is found by its text.
        val row = (0 until 2).map { rooms.adapter.getView(it, null, rooms) }.first { it.findViewById<TextView>(R.id.tv_title).text == "Bruno" }
        row.findViewById<View>(R.id.cl_title).performClick()
        // Clicking cl_title selects the row, and btn_ok sends the forwarded messages to the
        // selection.
        fragment.requireView().findViewById<View>(R.id.btn_ok).performClick()

        waitFor { messagesOf(bruno).size == 2 }
        // Sorted, so the check holds in whichever order the two messages arrive.
        assertEquals(listOf(1, 6), messagesOf(bruno).map { it.get("type").asInt }.sorted())
        // Aiko's room stays empty, showing that only the picked room received the messages.
        assertTrue(messagesOf(aiko).isEmpty())
    }

    @Test
    fun sharedTextGoesToTheFriendPickedInTheFriendsTab() {
        val aiko = friendNamed("Aiko")
        val fragment = show(ChatRoomTransitTagFragment(), Bundle().apply {
            // HasItem, ItemData and ItemType describe a single shared text of type 1.
            putBoolean("HasItem", true); putString("ItemData", "Look at this"); putInt("ItemType", 1)
        })
        val friends = tab(fragment, ChatRoomSelectFragment.ListType.Friend)
        // Only Aiko exists as a friend, so the friends tab shows one row.
        waitFor { friends.adapter != null && friends.adapter.count == 1 }
        friends.adapter.getView(0, null, friends).findViewById<View>(R.id.cl_title).performClick()
        fragment.requireView().findViewById<View>(R.id.btn_ok).performClick()

        waitFor { messagesOf(aiko).any { it.get("text").asString == "Look at this" && it.get("sendID").asString == id(me) } }
    }

    @Test
    fun roomSearchKeepsTheRoomsWhoseTitleMatches() {
        friendNamed("Aiko")
        friendNamed("Bruno")
        val fragment = show(ChatRoomSearchFragment())
        waitFor { fragment.list.size == 2 }
        // Typing ai keeps only Aiko with no search tap. Aiko starts with a capital A, so the title
        // match ignores case.
        fragment.requireView().findViewById<EditText>(R.id.ed_name).setText("ai")
        assertEquals(listOf("Aiko"), fragment.list.map { it.info.roomTitle })
        fragment.requireView().findViewById<EditText>(R.id.ed_name).setText("")
        // Clearing the text brings back both rooms.
        assertEquals(2, fragment.list.size)
    }

    @Test
    fun textLeftInARoomIsThereWhenTheRoomIsOpenedAgain() {
        val aiko = friendNamed("Aiko")
        val roomID = roomOf(aiko)
        val first = Robolectric.buildActivity(HostActivity::class.java).setup()
        val room = openRoom(first.get(), roomID)
        room.requireView().findViewById<EditText>(R.id.ed_message).setText("half a thought")
        // The first host is paused and stopped with the draft still typed. The second opening of
        // the same room must show it again.
        first.pause().stop()

        val again = openRoom(Robolectric.buildActivity(HostActivity::class.java).setup().get(), roomID)
        val field = again.requireView().findViewById<EditText>(R.id.ed_message)
        // The draft comes back asynchronously, so the field is polled.
        waitFor { field.text.toString() == "half a thought" }
    }

    @Test
    fun tappedStickerOpensItsPhraseAndTheStarSavesIt() {
        val aiko = friendNamed("Aiko")
        val roomID = roomOf(aiko)
        stand.post("chatRoom/msg/send", signedIn(aiko).apply {
            // Aiko sends a sticker URL as type 6, the only type 6 message in the room.
            addProperty("roomID", roomID); addProperty("message", "https://cdn.example/Sticker/Sticker_en01_01.png")
            addProperty("hash", "1700000000000"); addProperty("type", 6)
        })
        val room = openRoom(Robolectric.buildActivity(HostActivity::class.java).setup().get(), roomID)
        waitFor { room.getMsgList.any { it.type == 6 } }
        room.adapter.getView(room.getMsgList.indexOfFirst { it.type == 6 }, null, room.requireView().findViewById(R.id.listView))
            .findViewById<View>(R.id.img_other_photo).performClick()

        val dialog = DialogManager.instance.dialog!!
        val phrase = dialog.findViewById<TextView>(R.id.tv_sticker_top).text.toString()
        assertTrue(phrase.isNotEmpty())
        val star = dialog.findViewById<android.widget.ImageView>(R.id.img_star)
        settle() // the server's answer whether the phrase is collected sets the star first
        star.performClick()
        dialog.dismiss()
        waitFor {
            // The phrase counts as saved once study/collection/check answers isAdded for it, under
            // the language index of en.
            stand.post("study/collection/check", signedIn(me).apply { addProperty("language", Method.getLanguageIndex("en")); addProperty("vocabulary", phrase) })
                .get("isAdded").asBoolean
        }
    }

    @Test
    fun croppedPhotoIsUploadedAndSentAsAnImageMessage() {
        val aiko = friendNamed("Aiko")
        val room = openRoom(Robolectric.buildActivity(HostActivity::class.java).setup().get(), roomOf(aiko))
        val empty = java.io.File.createTempFile("empty", ".jpg")
        room.onActivityResult(6, android.app.Activity.RESULT_OK, cropped(empty))
        // An empty temp file is answered with the file_oversize toast.
        assertEquals(room.getString(R.string.file_oversize), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        // 2048 bytes of data are accepted, and the upload appears as a type 2 message whose text
        // contains picture/.
        val photo = java.io.File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        room.onActivityResult(6, android.app.Activity.RESULT_OK, cropped(photo))
        waitFor { room.getMsgList.any { it.type == 2 } }
        assertTrue(messagesOf(aiko).any { it.get("type").asInt == 2 && it.get("text").asString.contains("picture/") })
    }

    // What the cropper hands back for a cropped file.
    private fun cropped(file: java.io.File) = android.content.Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", android.net.Uri.fromFile(file))

    @Test
    fun longPressMenuDependsOnSenderAndType() {
        val aiko = friendNamed("Aiko")
        val roomID = roomOf(aiko)
        val sticker = "https://cdn.example/Sticker/Sticker_en01_02.png"
        // Aiko sends a text as type 1 and a sticker as type 6. forEachIndexed gives each message
        // its own hash by appending its index.
        listOf("Hi from Aiko" to 1, sticker to 6).forEachIndexed { i, (text, type) ->
            stand.post("chatRoom/msg/send", signedIn(aiko).apply {
                addProperty("roomID", roomID); addProperty("message", text); addProperty("hash", "170000000000$i"); addProperty("type", type)
            })
        }
        val room = openRoom(Robolectric.buildActivity(HostActivity::class.java).setup().get(), roomID)
        waitFor { room.getMsgList.size == 2 }
        // Long-presses the given bubble view on the row holding text and returns the items of the
        // menu that opens.
        fun menuOf(text: String, bubble: Int): List<Any> {
            room.adapter.getView(room.getMsgList.indexOfFirst { it.text == text }, null, room.requireView().findViewById(R.id.listView))
                .findViewById<View>(bubble).performLongClick()
            val menu = DialogManager.instance.dialog!!.findViewById<ListView>(R.id.listView)
            return (0 until menu.adapter.count).map { menu.adapter.getItem(it) }
        }
        // A received text offers copy, delete and transmit, with no withdraw. A received sticker
        // offers delete only.
        assertEquals(listOf(R.string.copy, R.string.delete, R.string.transmit).map { room.getString(it) }, menuOf("Hi from Aiko", R.id.tv_other_text))
        assertEquals(listOf(room.getString(R.string.delete)), menuOf(sticker, R.id.img_other_photo))
    }

    // The list in the forward screen's tab for this kind of row (tabs: chats, friends, partners).
    private fun tab(fragment: Fragment, type: ChatRoomSelectFragment.ListType): ListView {
        // Waits until all three tabs are attached. Tabs are indexed by ordinal, so the order of
        // ListType must match the tab order.
        waitFor { fragment.childFragmentManager.fragments.size == 3 }
        return fragment.childFragmentManager.fragments[type.ordinal].requireView().findViewById(R.id.lv_transit_select)
    }

    /**
     * Attaches the fragment with its args to a new host and commits at once, so its view exists on
     * return.
     */
    private fun show(fragment: Fragment, args: Bundle? = null): Fragment {
        fragment.arguments = args
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Unchecked cast back to T, so callers keep the fragment's own type.
     */
    private fun <T : Fragment> show(fragment: T): T = show(fragment as Fragment, null) as T

    private fun openRoom(activity: BaseActivity, roomID: String): ChatRoomFragment {
        val fragment = ChatRoomFragment()
        fragment.arguments = Bundle().apply { putString("RoomID", roomID); putInt("RoomType", 1) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Waits only for the resumed state; tests that need messages wait on getMsgList
        // themselves.
        waitFor { fragment.isResumed }
        return fragment
    }

    private fun friendNamed(name: String): JsonObject {
        // The registered name is the lowercase form of the display name, for example aiko for
        // Aiko.
        val friend = stand.register(name.toLowerCase())
        stand.post("register/supplyinfo", signedIn(friend).apply { addProperty("name", name) })
        // Links me to the friend with social/user/edit mode 8 before any room lookup is made.
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        return friend
    }

    private fun roomOf(friend: JsonObject) = stand.post("chatRoom/search", signedIn(me).apply {
        addProperty("targetID", id(friend)); addProperty("mode", 1)
    }).get("roomID").asString

    private fun messagesOf(user: JsonObject) = stand.post("chatRoom/msg", signedIn(user).apply {
        // The room is looked up again on each call. roomOf searches as me for the given user, so
        // this is the room between me and that user.
        addProperty("roomID", roomOf(user)); addProperty("type", 1); addProperty("mode", 0); addProperty("limit", 20)
    }).getAsJsonArray("message").map { it.asJsonObject }
}
