/*
 * Drives the phone button of ChatRoomFragment, item 0 of its grid panel, against a StandInServer
 * and checks when a call screen is started. Setup registers two users, gives ken the name Ken and
 * signs in as me. Each test then makes a room, opens the fragment in a bare BaseActivity host and
 * waits until the room's members can be read. In the friend room the first tap only asks for
 * microphone and camera, and CallingActivity starts once both are granted. In the partner room the
 * call is refused with a toast while the partner's learn status is mode 2, and it goes through
 * after mode 1.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.GridView
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.activity.CallingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class ChatRoomCallTest {
    /**
     * An empty subclass, so Robolectric can build a real BaseActivity to host the fragment.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    private lateinit var ken: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        ken = stand.register("ken")
        // The name set here is the one later checked as the call intent's Name extra.
        stand.post("register/supplyinfo", signedIn(ken).apply { addProperty("name", "Ken") })
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun phoneInAFriendRoomRingsTheFriendOnceMicAndCameraAreAllowed() {
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(ken)); addProperty("mode", 8) })
        // chatRoom/search with ken's ID answers with the shared room's roomID. That ID goes into
        // the fragment's arguments and is later checked as the RoomID extra.
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(ken)); addProperty("mode", 1) })
            .get("roomID").asString
        val (activity, fragment) = openRoom(roomID, 1)

        tapPhone(fragment)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Only the permission prompt was started.
        assertNull(shadowOf(activity).nextStartedActivityForResult.intent.component)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // With both permissions granted, the same tap goes past the prompt and starts the call
        // screen.
        tapPhone(fragment)
        val call = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CallingActivity::class.java.name, call.intent.component!!.className)
        assertTrue(call.intent.getBooleanExtra("isHost", false))
        assertEquals(id(ken), call.intent.getStringExtra("targetID"))
        assertEquals(roomID, call.intent.getStringExtra("RoomID"))
        assertEquals("Ken", call.intent.getStringExtra("Name"))
    }

    @Test
    fun partnerIsCalledOnlyWhileAvailableForLearning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Both users post partner/match naming each other with mode 1. The roomID is read from the
        // second answer.
        stand.post("partner/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        val roomID = stand.post("partner/match", signedIn(me).apply { addProperty("partnerID", id(ken)); addProperty("mode", 1) })
            .get("roomID").asString
        stand.post("partner/learn/status", signedIn(ken).apply { addProperty("mode", 2) })
        val (activity, fragment) = openRoom(roomID, 4)

        tapPhone(fragment)
        waitFor { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.partner_learn_status_not_learn) }
        // The refusal produces no started activity, only the toast.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        stand.post("partner/learn/status", signedIn(ken).apply { addProperty("mode", 1) })
        tapPhone(fragment)
        var call: Intent? = null
        // nextStartedActivityForResult removes the entry it returns. The intent is therefore kept
        // in call as soon as it appears, instead of being read a second time.
        waitFor {
            call = shadowOf(activity).nextStartedActivityForResult?.intent
            call != null
        }
        assertEquals(id(ken), call!!.getStringExtra("targetID"))
        assertEquals(roomID, call!!.getStringExtra("RoomID"))
    }

    private fun openRoom(roomID: String, roomType: Int): Pair<BaseActivity, ChatRoomFragment> {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = ChatRoomFragment()
        fragment.arguments = Bundle().apply { putString("RoomID", roomID); putInt("RoomType", roomType) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The phone does nothing until the room's members have come from the server.
        waitFor { runCatching { fragment.members }.isSuccess }
        return Pair(activity, fragment)
    }

    private fun tapPhone(fragment: ChatRoomFragment) {
        val panel = fragment.requireView().findViewById<GridView>(R.id.gridView)
        // A null view is passed; performItemClick still reaches the grid's item click listener at
        // position 0.
        panel.performItemClick(null, 0, 0)
    }
}
