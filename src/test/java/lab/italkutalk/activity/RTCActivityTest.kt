package lab.italkutalk.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.socket.client.IO
import io.socket.client.Socket
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.SocketManager
import org.jitsi.meet.sdk.JitsiMeetView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RTCActivityTest {
    private lateinit var stand: StandInServer
    private lateinit var ken: Socket
    /**
     * Written from socket threads and read from the test thread, so each access holds its lock.
     */
    private val kenHeard = mutableListOf<String>()

    // Ken calls "me"; the app answers on its call socket as the ringing screen does, and both get "start".
    @Before
    fun start() {
        stand = StandInServer()
        DataManager.instance.sp?.userID = "me"
        DataManager.instance.sp?.name = "Mei"
        // Ken's phone has a connection of its own (socket.io would otherwise share the app's).
        ken = IO.socket(stand.server.baseUrl(), IO.Options().apply { forceNew = true }).connect()
        for (event in listOf("start", "finish", "forceFinish")) ken.on(event) { synchronized(kenHeard) { kenHeard.add(event) } }
        ken.emit("create", JSONObject(mapOf("roomID" to "room1", "userID" to "ken", "targetID" to "me", "DialType" to 1)))
        SocketManager.callInstance.connect()
        // Joined again until the server has Ken's call (the two sockets connect side by side).
        waitFor {
            SocketManager.callInstance.emit(SocketManager.CallEmitType.Join, "room1")
            heard("start")
        }
    }

    @After
    fun stop() {
        ken.disconnect()
        SocketManager.callInstance.disconnect()
        stand.stop()
    }

    @Test
    fun sessionJoinsTheRoomAndHangingUpEndsItForTheOtherSide() {
        val controller = open()
        val activity = controller.get()
        val meet = activity.findViewById<FrameLayout>(R.id.fl_meet)
        // The meeting view is added after setup returns; one child in fl_meet means it has been
        // added.
        waitFor { meet.childCount == 1 }
        assertTrue(meet.getChildAt(0) is JitsiMeetView)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_hint).visibility)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // The rest of the lifecycle runs before finish is awaited, so Ken may hear it from back,
        // pause, stop or destroy.
        controller.pause().stop().destroy()

        waitFor { heard("finish") }
    }

    @Test
    fun otherSideHangingUpEndsTheSession() {
        val controller = open()
        val activity = controller.get()
        waitFor { activity.findViewById<FrameLayout>(R.id.fl_meet).childCount == 1 }

        // Ken hangs up. The screen must hide the meeting, show the finished hint and close.
        ken.emit("finish", JSONObject(mapOf("roomID" to "room1", "userID" to "ken")))

        waitFor { activity.isFinishing }
        val hint = activity.findViewById<TextView>(R.id.tv_hint)
        assertEquals(activity.getString(R.string.video_learn_finish), hint.text.toString())
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.fl_meet).visibility)
    }

    private fun open(): ActivityController<RTCActivity> = Robolectric.buildActivity(RTCActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RTCActivity::class.java).putExtra("RoomID", "room1").putExtra("DialType", 1)).setup()

    /**
     * Reads under the same lock the socket handlers add under.
     */
    private fun heard(event: String) = synchronized(kenHeard) { event in kenHeard }
}
