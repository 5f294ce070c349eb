/*
 * Exercises FriendFragment's partner and friend lists and the search screen it leads to, all
 * inside MainActivity with "me" signed in as Mei. named creates users with display names and, when
 * asked, relates them to me. openList builds a new MainActivity and stores it in main, and every
 * later Method.getCurrentFragment(main) call reads that instance, so openList must run first.
 * Actions go through the person dialog held by DialogManager, and outcomes are checked both in the
 * rows and in the server's lists.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.personal.HomePageFragment
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PartnerAndFriendListTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * Set by openList; it is lateinit, so reading it before openList throws.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        stand = StandInServer()
        me = stand.register("me")
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun partnerListShowsPartnersOnlyAndItsChatOpensTheClassmateRoom() {
        // Aiko is only a friend, so she must not appear in the partner list.
        named("Aiko", friend = true)
        val ken = named("Ken", friend = false)
        // Ken asks me to match with a message; my own match call back replies with the room we
        // share.
        stand.post("partner/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        // This roomID is what the chat button must open.
        val roomID = stand.post("partner/match", signedIn(me).apply { addProperty("partnerID", id(ken)); addProperty("mode", 1) }).get("roomID").asString
        // Mode 0 opens FriendFragment on the partner list.
        val list = openList(FriendFragment(), 0)
        waitFor { list.adapter.count == 1 }
        assertEquals("Ken", nameAt(list, 0))

        // performItemClick with a null view still runs the list's item click listener, which opens
        // the person dialog.
        list.performItemClick(null, 0, 0)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_chat).performClick()

        val room = openedRoom()
        assertEquals(roomID, room.requireArguments().getString("RoomID"))
        // The partner chat is expected with room type 4, while the friend chat in the search test
        // expects 1.
        assertEquals(4, room.requireArguments().getInt("RoomType"))
    }

    @Test
    fun nicknameGivenInThePersonDialogIsKeptForThatFriend() {
        val aiko = named("Aiko", friend = true)
        // Mode 1 opens the friend list.
        val list = openList(FriendFragment(), 1)
        waitFor { list.adapter.count == 1 }

        list.performItemClick(null, 0, 0)
        // cl_setName replaces the person dialog with the nickname dialog, so DialogManager is read
        // again for it.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.cl_setName).performClick()
        val nickname = DialogManager.instance.dialog!!
        nickname.findViewById<EditText>(R.id.ed_setNickName).setText("Ai")
        nickname.findViewById<View>(R.id.btn_save).performClick()

        // The dialog must close and the row must show "Ai" before the server's copy is checked.
        waitFor { !nickname.isShowing && nameAt(list, 0) == "Ai" }
        val friends = stand.post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list")
        // single throws unless exactly one entry matches aiko; her userName in my list must be the
        // nickname.
        assertEquals("Ai", friends.single { it.asJsonObject.get("userID").asString == id(aiko) }.asJsonObject.get("userName").asString)
    }

    @Test
    fun searchInTheFriendListNarrowsByNameAndOpensThatChat() {
        named("Aiko", friend = true)
        val bruno = named("Bruno", friend = true)
        val friends = openList(FriendFragment(), 1)
        waitFor { friends.adapter.count == 2 }
        // img_1 is looked up on whatever fragment is current, and tapping it leads to
        // SocialListFragment.
        val search = Method.getCurrentFragment(main)!!.requireView().findViewById<View>(R.id.img_1)
        search.performClick()
        waitFor { Method.getCurrentFragment(main) is SocialListFragment }
        val view = Method.getCurrentFragment(main)!!.requireView()
        val list = view.findViewById<ListView>(R.id.listView)
        // The search screen starts with both friends listed before any text is typed.
        assertEquals(2, list.adapter.count)

        // The count is asserted right after setText with no wait, so filtering applies
        // synchronously, and "BR" matching "Bruno" shows it ignores case.
        view.findViewById<EditText>(R.id.ed_name).setText("BR")
        assertEquals(1, list.adapter.count)
        assertEquals("Bruno", nameAt(list, 0))
        list.performItemClick(null, 0, 0)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_chat).performClick()

        val room = openedRoom()
        // Bruno's room is fetched with chatRoom/search mode 1 to compare with the RoomID the chat
        // got.
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(bruno)); addProperty("mode", 1) }).get("roomID").asString
        assertEquals(roomID, room.requireArguments().getString("RoomID"))
        assertEquals(1, room.requireArguments().getInt("RoomType"))
    }

    @Test
    fun friendsHomePageFromTheSearchHasNoPartnerMenu() {
        named("Bruno", friend = true)
        val friends = openList(FriendFragment(), 1)
        waitFor { friends.adapter.count == 1 }
        Method.getCurrentFragment(main)!!.requireView().findViewById<View>(R.id.img_1).performClick()
        waitFor { Method.getCurrentFragment(main) is SocialListFragment }
        Method.getCurrentFragment(main)!!.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        // tv_home in the person dialog opens that user's HomePageFragment.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_home).performClick()
        // The safe casts keep this false until a HomePageFragment is current and its action bar
        // shows Bruno's name.
        waitFor { (Method.getCurrentFragment(main) as? HomePageFragment)?.view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.title == "Bruno" }
        // A friend's page (Mode 2): no menu to dismiss a partner.
        assertEquals(View.GONE, Method.getCurrentFragment(main)!!.requireView().findViewById<View>(R.id.img_1).visibility)
    }

    private fun named(name: String, friend: Boolean): JsonObject {
        // The uid is the lower-cased name, so names must differ within a test.
        val user = stand.register(name.toLowerCase())
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name) })
        // Only friends get the mode 8 edit from me; the others stay unrelated unless the test
        // links them.
        if (friend) stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(user)); addProperty("mode", 8) })
        return user
    }

    // Opens the list screen in MainActivity as the chat list's shortcuts do.
    private fun openList(fragment: Fragment, mode: Int): ListView {
        // Replaces main with a fresh activity on each call; the "Mode" bundle becomes the
        // fragment's arguments.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Method.switchTo(main, fragment, Bundle().apply { putInt("Mode", mode) })
        waitFor { fragment.isResumed }
        return fragment.requireView().findViewById(R.id.listView)
    }

    /**
     * Inflates a new row for the position and reads the name the adapter binds to it.
     */
    private fun nameAt(list: ListView, position: Int) =
        list.adapter.getView(position, null, list).findViewById<TextView>(R.id.tv_name).text.toString()

    /**
     * Waits for a chat room to become current and returns it.
     */
    private fun openedRoom(): ChatRoomFragment {
        waitFor { Method.getCurrentFragment(main) is ChatRoomFragment }
        return Method.getCurrentFragment(main) as ChatRoomFragment
    }
}
