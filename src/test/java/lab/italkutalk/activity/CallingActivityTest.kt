package lab.italkutalk.activity

import android.content.Intent
import android.widget.TextView
import io.socket.client.IO
import io.socket.client.Socket
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.SocketManager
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CallingActivityTest {
    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var caller: Socket

    @Before
    fun start() {
        stand = StandInServer()
        dataManager.sp?.userID = "me"
        // forceNew gives the caller its own connection rather than one shared with the app's
        // socket to the same server.
        caller = IO.socket(stand.server.baseUrl(), IO.Options().apply { forceNew = true }).connect()
        // The ringtone plays through MediaPlayer, which needs to know the length of raw/call here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun stop() {
        caller.disconnect()
        SocketManager.callInstance.disconnect()
        stand.stop()
    }

    @Test
    fun acceptedCallStartsTheSessionOnBothSides() {
        var started = false
        caller.on("start") { started = true }
        caller.emit("create", JSONObject(mapOf("roomID" to "room1", "userID" to "ken", "targetID" to "me", "DialType" to 1)))
        val intent = Intent(RuntimeEnvironment.getApplication(), CallingActivity::class.java)
            .putExtra("isHost", false).putExtra("targetID", "ken").putExtra("RoomID", "room1").putExtra("DialType", 1).putExtra("Name", "Ken")
        val activity = Robolectric.buildActivity(CallingActivity::class.java, intent).setup().get()
        val name = activity.findViewById<TextView>(R.id.tv_name)
        // Polls with the main looper idled until the caller's name from the extras is shown, so
        // the accept tap lands on a screen that has set itself up.
        waitFor { name.text.toString() == "Ken" }

        activity.findViewById<TextView>(R.id.tv_ok).performClick()

        var session: Intent? = null
        // The started activity and the caller's start event come on different threads, so both are
        // polled in one condition.
        waitFor {
            session = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            session != null && started
        }
        assertEquals(RTCActivity::class.java.name, session!!.component!!.className)
        assertEquals("room1", session!!.getStringExtra("RoomID"))
        assertTrue(activity.isFinishing)
    }
}
