package lab.italkutalk

import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CountDownLatch

/**
 * Shared test set-up: starts the stand-in server on a free port, points the app's one server setting at it and opens the
 * app's store; register/post talk to the server directly, the way another user's phone would.
 */
class StandInServer {
    val server: StubServer = StubServer.start(0)
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl

    init {
        dataManager.serverUrl = server.baseUrl()
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
    }

    fun stop() {
        // Dialogs left open would stay in the shared DialogManager for later tests.
        DialogManager.instance.dismissAll()
        dataManager.deleteObservers()
        // A reply still writing to the store when it closes leaves its transaction open; the writes
        // after it would then wait for that store forever, and later tests' settle() with them.
        val end = System.currentTimeMillis() + 10_000
        while (appClient().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        dataManager.closeDatabase()
        server.stop()
        dataManager.serverUrl = defaultServer
    }

    fun guestKey(): String = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
        .execute().body()!!.string()).asJsonObject.get("guestKey").asString

    fun register(uid: String): JsonObject =
        post("register/verify", JsonObject().apply { addProperty("guestKey", guestKey()); addProperty("kind", 1); addProperty("uid", uid) })

    /** Signs the app in as [user]. */
    fun signIn(user: JsonObject) {
        dataManager.sp?.userID = id(user)
        dataManager.sp?.accessKey = user.get("accessKey").asString
    }

    /** Collects [caption] of [videoID] in [language] (2 is English) for [user], as the caption panels do. */
    fun collect(user: JsonObject, caption: String, videoID: String = "v1", language: Int = 2) =
        post("video/caption/collection", signedIn(user).apply {
            addProperty("mode", 1)
            add("info", JsonArray().apply { add(JsonObject().apply {
                addProperty("vocabularyID", ""); addProperty("videoID", videoID)
                addProperty("caption", caption); addProperty("language", language)
            }) })
        })

    /** Posts [body] to api/[path], expects status 0 and returns the result object. */
    fun post(path: String, body: JsonObject): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + "api/" + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        val reply = JsonParser.parseString(http.newCall(request).execute().body()!!.string()).asJsonObject
        assertEquals(reply.toString(), 0, reply.get("status").asInt)
        return if (reply.has("result") && reply.get("result").isJsonObject) reply.getAsJsonObject("result") else JsonObject()
    }

    companion object {
        fun id(user: JsonObject): String = user.get("userID").asString

        /** Ids of the visible rows of the shown dialog that stand beside [row] (under one parent), in order. */
        fun shownRowsBeside(row: Int): List<Int> = (DialogManager.instance.dialog!!.findViewById<View>(row).parent as ViewGroup)
            .let { d -> (0 until d.childCount).map { d.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.id } }

        fun signedIn(user: JsonObject) = JsonObject().apply {
            addProperty("userID", id(user))
            addProperty("accessKey", user.get("accessKey").asString)
        }

        private fun appClient() =
            DataManager::class.java.getDeclaredField("client").apply { isAccessible = true }.get(DataManager.instance) as OkHttpClient

        /** Waits until the app has no server call or store read in flight and their replies are shown, before a test leaves the screen. */
        fun settle() {
            val client = appClient()
            // Twice, for a reply that asks the store or a store answer that asks the server.
            repeat(2) {
                val storeDone = CountDownLatch(1)
                AsyncTask.execute { storeDone.countDown() } // after the store reads handed on before it
                waitFor { storeDone.count == 0L && client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0 }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Idles the main looper until [condition] holds (server replies come on OkHttp's threads). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("condition not met in time", condition())
        }
    }
}
