package lab.italkutalk.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.manager.DataManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dm = DataManager.instance
    private val defaultServer = dm.serverUrl
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = StubServer.start(0)
        dm.serverUrl = server.baseUrl()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        dm.initDataStore(app)
    }

    @After
    fun stop() {
        dm.deleteObservers()
        dm.closeDatabase()
        server.stop()
        dm.serverUrl = defaultServer
    }

    @Test
    fun storedClassTimeIsScheduledAfterBootAndItsNotificationOpensTheRoom() {
        val roomID = signInWithRoom()
        val userID = dm.sp!!.userID
        val classTime = System.currentTimeMillis() + 3_600_000
        dm.setClassClock(userID, arrayListOf(classTime.toString()), arrayListOf(roomID))
        waitFor { stored(userID) == 1 }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(classTime - 600_000, alarm.triggerAtMs)

        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        waitFor { stored(userID) == 0 }
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(app.getString(R.string.class_notification), shadowOf(notification).contentTitle)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val room = main.supportFragmentManager.findFragmentById(R.id.fl_fragment) as ChatRoomFragment
        assertEquals(roomID, room.roomID)
        assertEquals(3, room.requireArguments().getInt("RoomType"))
    }

    @Test
    fun lostConnectionReachesTheOpenActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.getNetwork())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.getNetwork())
    }

    private fun stored(userID: String): Int {
        val count = java.util.concurrent.LinkedBlockingQueue<Int>()
        dm.getClassClock(userID) { clock, _ -> count.put(clock?.size ?: 0) }
        return count.take()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        assertTrue("condition not met in time", condition())
    }

    /** Signs a user in with a friend and returns their chat room. */
    private fun signInWithRoom(): String {
        val me = register("me")
        val friend = register("friend")
        post("social/user/edit", signedIn(me).apply { addProperty("targetID", friend.get("userID").asString); addProperty("mode", 8) })
        val roomID = post("chatRoom/search", signedIn(me).apply { addProperty("targetID", friend.get("userID").asString); addProperty("mode", 1) })
            .get("roomID").asString
        dm.sp?.userID = me.get("userID").asString
        dm.sp?.accessKey = me.get("accessKey").asString
        return roomID
    }

    private fun register(uid: String): JsonObject {
        val guest = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
            .execute().body()!!.string()).asJsonObject.get("guestKey").asString
        return post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", uid) })
    }

    private fun signedIn(user: JsonObject) = JsonObject().apply {
        addProperty("userID", user.get("userID").asString)
        addProperty("accessKey", user.get("accessKey").asString)
    }

    private fun post(path: String, body: JsonObject): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + "api/" + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        val reply = JsonParser.parseString(http.newCall(request).execute().body()!!.string()).asJsonObject
        assertEquals(reply.toString(), 0, reply.get("status").asInt)
        return if (reply.has("result") && reply.get("result").isJsonObject) reply.getAsJsonObject("result") else JsonObject()
    }
}
