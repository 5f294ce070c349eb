package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ListView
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
class FriendRequestTest {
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
    fun acceptedFriendRequestMakesFriendsAndLeavesTheList() {
        val me = register("me")
        val asker = register("asker")
        post("social/user/edit", signedIn(asker).apply { addProperty("targetID", id(me)); addProperty("mode", 1) })
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = AddFriendFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val listView = fragment.requireView().findViewById<ExpandableListView>(R.id.listView)
        waitFor { listView.expandableListAdapter.getChildrenCount(0) == 1 }

        listView.expandableListAdapter.getChildView(0, 0, false, null, listView).findViewById<TextView>(R.id.tv_ok).performClick()

        waitFor { listView.expandableListAdapter.getChildrenCount(0) == 0 }
        val friends = post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list")
        assertTrue(friends.any { it.asJsonObject.get("userID").asString == id(asker) && it.asJsonObject.get("type").asInt == 1 })
    }

    @Test
    fun foundPersonGetsAFriendRequest() {
        val me = register("me")
        val stranger = register("stranger")
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = SearchPersonFragment()
        fragment.arguments = Bundle().apply { putString("TargetID", id(stranger)) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val invite = fragment.requireView().findViewById<TextView>(R.id.tv_invite)
        waitFor { invite.text.toString() == fragment.getString(R.string.add_friend) }

        invite.performClick()

        waitFor { invite.text.toString() == fragment.getString(R.string.cancel_invite) }
        val requests = post("social/list", signedIn(stranger).apply { addProperty("mode", 2) }).getAsJsonArray("list")
        assertTrue(requests.any { it.asJsonObject.get("userID").asString == id(me) && it.asJsonObject.get("type").asInt == 3 })
    }

    @Test
    fun friendListShowsEachFriendByName() {
        val me = register("me")
        val friend = register("friend")
        post("register/supplyinfo", signedIn(friend).apply { addProperty("name", "Aiko") })
        post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = FriendFragment()
        fragment.arguments = Bundle().apply { putInt("Mode", 1) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        waitFor { listView.adapter.count == 1 }
        assertEquals("Aiko", listView.adapter.getView(0, null, listView).findViewById<TextView>(R.id.tv_name).text.toString())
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
