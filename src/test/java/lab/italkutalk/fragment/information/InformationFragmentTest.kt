package lab.italkutalk.fragment.information

import android.os.Looper
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.user.NotifyListReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class InformationFragmentTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl

    @Before
    fun start() {
        server = StubServer.start(0)
        dataManager.serverUrl = server.baseUrl()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        dataManager.deleteObservers()
        dataManager.closeDatabase()
        server.stop()
        dataManager.serverUrl = defaultServer
    }

    @Test
    fun notificationMarkedReadStaysRead() {
        val me = register("me", "Amy", 2)
        val other = register("other", "Ben", 1)
        post("partner/match", signedIn(other).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val fragment = InformationFragment()
        Method.switchTo(main, fragment)
        idle()
        dataManager.doNotifyList(NotifyListReq(0))
        waitFor { fragment.list.size == 1 }
        assertEquals(false, fragment.list[0].isRead)

        fragment.requireView().findViewById<TextView>(R.id.tv_read_all).performClick()
        assertTrue(fragment.list[0].isRead)
        waitFor { post("user/unread/notify", signedIn(me)).get("notify").asInt == 0 }

        fragment.list.clear()
        dataManager.doNotifyList(NotifyListReq(0))
        waitFor { fragment.list.size == 1 }
        assertTrue(fragment.list[0].isRead)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        idle()
        assertTrue("condition not met in time", condition())
    }

    private fun register(uid: String, name: String, gender: Int): JsonObject {
        val guest = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
            .execute().body()!!.string()).asJsonObject.get("guestKey").asString
        val user = post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", uid) })
        post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("gender", gender) })
        return user
    }

    private fun id(user: JsonObject) = user.get("userID").asString

    private fun signedIn(user: JsonObject) = JsonObject().apply {
        addProperty("userID", id(user))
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
