package lab.italkutalk.fragment.chat.social

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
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
class SocialJobsTest {
    class HostActivity : BaseActivity()

    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl
    private lateinit var me: JsonObject

    @Before
    fun start() {
        server = StubServer.start(0)
        dataManager.serverUrl = server.baseUrl()
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
        me = register("me")
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString
    }

    @After
    fun stop() {
        // Menus left open here would stay in the shared DialogManager for later tests.
        DialogManager.instance.dismissAll()
        dataManager.deleteObservers()
        dataManager.closeDatabase()
        server.stop()
        dataManager.serverUrl = defaultServer
    }

    @Test
    fun acceptedEternalInviteMakesEternalPartners() {
        val ken = register("ken")
        post("register/supplyinfo", signedIn(ken).apply { addProperty("name", "Ken") })
        post("partner/eternal/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("type", 0) })
        val fragment = show(EternalInviteFragment(), Bundle().apply { putString("UserID", id(ken)) })
        val name = fragment.requireView().findViewById<TextView>(R.id.tv_name)
        waitFor { name.text.toString() == "Ken" }

        fragment.requireView().findViewById<android.view.View>(R.id.img_ok).performClick()
        DialogManager.instance.dialog!!.findViewById<android.view.View>(R.id.tv_send).performClick()

        waitFor {
            post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list")
                .any { it.asJsonObject.get("userID").asString == id(ken) && it.asJsonObject.get("type").asInt == 6 }
        }
    }

    @Test
    fun qrCodeIsSharedAsItsAddress() {
        post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        val fragment = show(QrCodeFragment(), null)
        dataManager.doUserInfo(UserInfoReq())
        val qrCode = post("user/info", signedIn(me)).get("qrCode").asString
        val share = fragment.requireView().findViewById<TextView>(R.id.tv_share)
        var chooser: Intent? = null
        waitFor {
            share.performClick()
            chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
            chooser != null
        }
        assertEquals(qrCode, chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun show(fragment: Fragment, args: Bundle?): Fragment {
        fragment.arguments = args
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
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
