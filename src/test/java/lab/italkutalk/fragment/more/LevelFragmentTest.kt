package lab.italkutalk.fragment.more

import android.os.Looper
import android.view.View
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
class LevelFragmentTest {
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
    fun ownLevelShowsWithTheCorrectlySpokenSentencesOfTheLearningLanguage() {
        val guest = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
            .execute().body()!!.string()).asJsonObject.get("guestKey").asString
        val me = post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", "me") })
        dataManager.sp?.userID = me.get("userID").asString
        dataManager.sp?.accessKey = me.get("accessKey").asString
        dataManager.sp?.learningLanguage = 2
        // Two sentences of an English video spoken, one of them right.
        listOf(1, 2).forEach { mode ->
            post("study/vocabulary/speech/record", JsonObject().apply {
                addProperty("userID", me.get("userID").asString); addProperty("accessKey", me.get("accessKey").asString)
                addProperty("vocabularyID", ""); addProperty("mode", mode); addProperty("videoID", "v1")
                addProperty("caption", "Good morning, everyone."); addProperty("correctRate", if (mode == 1) 92 else 40)
            })
        }

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = LevelFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val card = fragment.requireView().findViewById<View>(R.id.content_my_level)
        waitFor { card.findViewById<TextView>(R.id.tv_level).text.isNotEmpty() }

        assertEquals("Lv. 01", card.findViewById<TextView>(R.id.tv_level).text.toString())
        assertEquals("ELEM.", card.findViewById<TextView>(R.id.tv_rank).text.toString())
        assertTrue(card.findViewById<TextView>(R.id.tv_msg).text.startsWith(fragment.getString(R.string.level_correct_pronunciation) + " 1\n"))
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

    private fun post(path: String, body: JsonObject): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + "api/" + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        val reply = JsonParser.parseString(http.newCall(request).execute().body()!!.string()).asJsonObject
        assertEquals(reply.toString(), 0, reply.get("status").asInt)
        return if (reply.has("result") && reply.get("result").isJsonObject) reply.getAsJsonObject("result") else JsonObject()
    }
}
