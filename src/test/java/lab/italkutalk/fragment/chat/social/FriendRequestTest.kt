/*
 * Runs the friend screens in an empty Robolectric host activity and checks that their taps reach
 * the server. Each test seeds users and relations through stand.post, signs in as "me", attaches a
 * fragment with commitNow, and waits for its list or button to show the server's data. It then
 * clicks and reads the result back through social/list. waitFor polls until its condition holds,
 * so asynchronous replies arrive before each assertion.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendRequestTest {
    /**
     * An empty BaseActivity subclass, used only to host the fragment under test.
     */
    class HostActivity : BaseActivity()

    /**
     * A new instance per test, made in start and stopped in stop.
     */
    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance

    @Before
    fun start() {
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun acceptedFriendRequestMakesFriendsAndLeavesTheList() {
        val me = stand.register("me")
        val asker = stand.register("asker")
        // The asker sends the request, not me, so it arrives in my list; signIn comes after so the
        // app then acts as me.
        stand.post("social/user/edit", signedIn(asker).apply { addProperty("targetID", id(me)); addProperty("mode", 1) })
        stand.signIn(me)

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = AddFriendFragment()
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // has a view.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val listView = fragment.requireView().findViewById<ExpandableListView>(R.id.listView)
        // Group 0 holds the received request; the wait ends once the reply fills it with exactly
        // one child.
        waitFor { listView.expandableListAdapter.getChildrenCount(0) == 1 }

        // getChildView builds a fresh row for that request, and tv_ok on it is the accept action
        // under test.
        listView.expandableListAdapter.getChildView(0, 0, false, null, listView).findViewById<TextView>(R.id.tv_ok).performClick()

        // An empty group shows the accepted request left the list.
        waitFor { listView.expandableListAdapter.getChildrenCount(0) == 0 }
        val friends = stand.post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list")
        // The friendship is checked on the server: my mode 1 list must hold the asker with type 1.
        assertTrue(friends.any { it.asJsonObject.get("userID").asString == id(asker) && it.asJsonObject.get("type").asInt == 1 })
    }

    @Test
    fun foundPersonGetsAFriendRequest() {
        val me = stand.register("me")
        val stranger = stand.register("stranger")
        stand.signIn(me)

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = SearchPersonFragment()
        // The "TargetID" argument is set before the commit so it is present when the fragment
        // loads.
        fragment.arguments = Bundle().apply { putString("TargetID", id(stranger)) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val invite = fragment.requireView().findViewById<TextView>(R.id.tv_invite)
        // The text becomes add_friend only after the lookup reply arrives, so the click below acts
        // on loaded data.
        waitFor { invite.text.toString() == fragment.getString(R.string.add_friend) }

        invite.performClick()

        // The switch to cancel_invite shows the request is pending; the server check follows.
        waitFor { invite.text.toString() == fragment.getString(R.string.cancel_invite) }
        val requests = stand.post("social/list", signedIn(stranger).apply { addProperty("mode", 2) }).getAsJsonArray("list")
        // Seen from the stranger's side, their mode 2 list must carry me with type 3.
        assertTrue(requests.any { it.asJsonObject.get("userID").asString == id(me) && it.asJsonObject.get("type").asInt == 3 })
    }

    @Test
    fun friendListShowsEachFriendByName() {
        val me = stand.register("me")
        val friend = stand.register("friend")
        // The friend gets a display name so the row can be checked for "Aiko" rather than for the
        // uid.
        stand.post("register/supplyinfo", signedIn(friend).apply { addProperty("name", "Aiko") })
        // This mode 8 edit sent by me is what this test relies on to give FriendFragment one
        // entry.
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        stand.signIn(me)

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = FriendFragment()
        // "Mode" 1 selects which list FriendFragment shows; the partner list in
        // PartnerAndFriendListTest passes 0.
        fragment.arguments = Bundle().apply { putInt("Mode", 1) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        waitFor { listView.adapter.count == 1 }
        // getView with a null convertView inflates a new row, so the name is what the adapter
        // binds for position 0.
        assertEquals("Aiko", listView.adapter.getView(0, null, listView).findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
