/*
 * Checks the long-press menu on a room in ChatRoomListFragment against a StandInServer. One friend
 * linked to me gives one room. The menu's item 0 turns that room's notice off on the server. The
 * list is then fetched again and offers the open-notice menu, whose item 1 removes the room from
 * both the list and the server's chatRoom/list.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.widget.ListView
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DialogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRoomListTest {
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer

    @Before
    fun start() {
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun longPressOnARoomTurnsItsNoticeOffThenHidesIt() {
        val me = stand.register("me")
        val aiko = stand.register("aiko")
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(aiko)); addProperty("mode", 8) })
        stand.signIn(me)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = ChatRoomListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.setData()
        val rooms = fragment.requireView().findViewById<ListView>(R.id.listView)
        waitFor { rooms.adapter.count == 1 }
        fun serverRooms() = stand.post("chatRoom/list", signedIn(me)).getAsJsonArray("friend")

        var menu = longPress(rooms)
        // While the notice is on, the menu shows the chat_room_list items.
        assertEquals(fragment.resources.getStringArray(R.array.chat_room_list).toList(), items(menu))
        menu.performItemClick(null, 0, 0)
        // Polls the server until the room's hasNotice becomes false.
        waitFor { !serverRooms()[0].asJsonObject.get("hasNotice").asBoolean }

        // The list is fetched again, so the next menu offers to turn the notice back on.
        waitFor { items(longPress(rooms)) == fragment.resources.getStringArray(R.array.chat_room_list_open_notice).toList() }
        // The menu from the last long press inside the waitFor above.
        menu = DialogManager.instance.dialog!!.findViewById(R.id.listView)
        // Item 1 of the open-notice menu hides the room.
        menu.performItemClick(null, 1, 1)
        waitFor { rooms.adapter.count == 0 }
        // The server's friend array is now empty as well.
        assertEquals(0, serverRooms().size())
    }

    private fun longPress(rooms: ListView): ListView {
        // Earlier dialogs are dismissed, so the dialog read below is the one this long press
        // opens.
        DialogManager.instance.dismissAll()
        // Calls the long-click listener directly for position 0 with a null view.
        rooms.onItemLongClickListener.onItemLongClick(rooms, null, 0, 0)
        return DialogManager.instance.dialog!!.findViewById(R.id.listView)
    }

    private fun items(menu: ListView) = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
}
