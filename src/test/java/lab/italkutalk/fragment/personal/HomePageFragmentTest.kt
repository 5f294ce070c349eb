package lab.italkutalk.fragment.personal

import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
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
class HomePageFragmentTest {
    class HostActivity : BaseActivity()

    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl

    @Before
    fun start() {
        server = StubServer.start(0)
        dataManager.serverUrl = server.baseUrl()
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
    fun homePageShowsTheFriendsMoodMessage() {
        val me = register("me")
        val friend = register("friend")
        post("user/mood/edit", signedIn(friend).apply { addProperty("moodMessage", "Learning Japanese this year") })
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = HomePageFragment()
        fragment.arguments = Bundle().apply {
            putString("UserID", id(friend))
            putInt("Mode", 2)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val mood = fragment.requireView().findViewById<TextView>(R.id.tv_mood_message)
        waitFor { mood.text.toString() == "Learning Japanese this year" }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in time", condition())
    }

    private fun register(uid: String): JsonObject {
        val guest = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
            .execute().body()!!.string()).asJsonObject.get("guestKey").asString
        return post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", uid) })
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
