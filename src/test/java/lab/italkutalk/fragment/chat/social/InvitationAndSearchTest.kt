/*
 * Drives the invitation list and the email person search inside MainActivity and checks each
 * action against the server. start sets up FirebaseApp when needed, creates the server and signs
 * in "me", so every test acts as that user. open goes through Method.switchTo and waits until the
 * fragment is resumed before its view is touched; invitations uses it on a fresh MainActivity.
 * relations reads my relation list for a mode straight from the server, so results are checked
 * where they are stored.
 */
package lab.italkutalk.fragment.chat.social

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InvitationAndSearchTest {
    private lateinit var stand: StandInServer
    /**
     * The signed-in user, kept so tests can post as me and compare ids.
     */
    private lateinit var me: JsonObject

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The default FirebaseApp is created only when none exists, since initializing the default
        // app twice throws.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun eternalInviteIsAcceptedFromTheInvitationListWithAMessage() {
        val ken = stand.register("ken")
        // Ken sends me an eternal partner invitation, which appears in group 1 of the invitation
        // list.
        stand.post("partner/eternal/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("type", 0) })
        val list = invitations()
        waitFor { list.expandableListAdapter.getChildrenCount(1) == 1 }

        list.expandableListAdapter.getChildView(1, 0, false, null, list).findViewById<TextView>(R.id.tv_ok).performClick()
        // The dialog comes from the DialogManager singleton; the !! fails the test here if the
        // click opened none.
        val dialog = DialogManager.instance.dialog!!
        dialog.findViewById<EditText>(R.id.ed_message).setText("Glad to")
        // tv_send completes the acceptance with the typed message.
        dialog.findViewById<TextView>(R.id.tv_send).performClick()

        waitFor { list.expandableListAdapter.getChildrenCount(1) == 0 }
        // After the row leaves group 1, my mode 1 list must hold ken with type 6.
        assertTrue(relations(1).map { it.asJsonObject }.any { it.get("userID").asString == id(ken) && it.get("type").asInt == 6 })
    }

    @Test
    fun receivedRequestIsIgnoredAndSentOneWithdrawn() {
        val asker = stand.register("asker")
        val asked = stand.register("asked")
        stand.post("social/user/edit", signedIn(asker).apply { addProperty("targetID", id(me)); addProperty("mode", 1) })
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(asked)); addProperty("mode", 1) })
        val list = invitations()
        waitFor { list.expandableListAdapter.getChildrenCount(0) == 2 }
        // The request sent shows only "cancel invite", the one received "ignore".
        fun button(id: Int) = (0 until list.expandableListAdapter.getChildrenCount(0))
            .map { list.expandableListAdapter.getChildView(0, it, false, null, list).findViewById<TextView>(id) }.single { it.visibility == View.VISIBLE }

        // single throws unless exactly one row shows that button, so each click hits the intended
        // request.
        button(R.id.tv_cancel_invite).performClick()
        // Withdrawing my request removes one row; the received one stays until it is ignored.
        waitFor { list.expandableListAdapter.getChildrenCount(0) == 1 }
        button(R.id.tv_cancel).performClick()
        waitFor { list.expandableListAdapter.getChildrenCount(0) == 0 }
        // Neither the mode 1 nor the mode 2 list keeps an entry once both requests are gone.
        assertTrue(relations(2).size() == 0 && relations(1).size() == 0)
    }

    @Test
    fun searchByEmailChecksTheAddressAndOpensTheChatWithAFriend() {
        // Aiko is created with an email through register/verify, so the search by address has
        // someone to find.
        val aiko = stand.post("register/verify", JsonObject().apply {
            addProperty("guestKey", stand.guestKey()); addProperty("kind", 1); addProperty("uid", "aiko"); addProperty("email", "aiko@mail.example")
        })
        // Mode 8 from me relates Aiko before the search, which later makes the button read chat.
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(aiko)); addProperty("mode", 8) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = open(main, SearchPersonFragment())
        val email = fragment.requireView().findViewById<EditText>(R.id.ed_email)
        val search = fragment.requireView().findViewById<View>(R.id.img_search)

        // The field asks for what the search takes: an email, not an ID.
        assertEquals("Email", email.hint.toString())
        // "aiko" has no @, so the format check fails and the toast is asserted at once, with no
        // wait.
        email.setText("aiko")
        search.performClick()
        assertEquals(fragment.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast())
        // A well-formed address that no one registered ends in the not_found toast after the
        // reply.
        email.setText("nobody@mail.example")
        search.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.not_found) }

        // Someone who asked me: "Add friend" accepts the request.
        val ben = stand.post("register/verify", JsonObject().apply {
            addProperty("guestKey", stand.guestKey()); addProperty("kind", 1); addProperty("uid", "ben"); addProperty("email", "ben@mail.example")
        })
        // Ben asks me first, so finding him shows add_friend, and here that button accepts his
        // request.
        stand.post("social/user/edit", signedIn(ben).apply { addProperty("targetID", id(me)); addProperty("mode", 1) })
        email.setText("ben@mail.example")
        search.performClick()
        // settle lets the search reply arrive before tv_invite is read.
        settle()
        val invite = fragment.requireView().findViewById<TextView>(R.id.tv_invite)
        assertEquals(fragment.getString(R.string.add_friend), invite.text.toString())
        invite.performClick()
        // The button turns to chat once the acceptance lands, and relations(1) then confirms ben.
        waitFor { invite.text.toString() == fragment.getString(R.string.chat) }
        assertTrue(relations(1).any { it.asJsonObject.get("userID").asString == id(ben) })

        email.setText("aiko@mail.example")
        search.performClick()
        settle()
        // The same tv_invite view is reused for Aiko; it must read chat because she is already
        // related.
        waitFor { invite.text.toString() == fragment.getString(R.string.chat) }
        invite.performClick()
        // Tapping chat switches MainActivity to a ChatRoomFragment.
        waitFor { Method.getCurrentFragment(main) is ChatRoomFragment }
        // The room for me and aiko comes from chatRoom/search, to compare with the RoomID the
        // fragment was opened with.
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(aiko)); addProperty("mode", 1) }).get("roomID").asString
        assertEquals(roomID, Method.getCurrentFragment(main)!!.requireArguments().getString("RoomID"))
    }

    /**
     * Shows the fragment in MainActivity and returns it once resumed, typed as given so callers
     * keep its concrete class.
     */
    private fun <T : Fragment> open(main: MainActivity, fragment: T): T {
        Method.switchTo(main, fragment)
        waitFor { fragment.isResumed }
        return fragment
    }

    /**
     * Builds a fresh MainActivity on each call, opens AddFriendFragment in it and returns its
     * expandable list.
     */
    private fun invitations(): ExpandableListView {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return open(main, AddFriendFragment()).requireView().findViewById(R.id.listView)
    }

    /**
     * My relation list for the given mode, read from the server rather than from the UI.
     */
    private fun relations(mode: Int) = stand.post("social/list", signedIn(me).apply { addProperty("mode", mode) }).getAsJsonArray("list")
}
