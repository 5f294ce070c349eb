package lab.italkutalk.fragment.partner

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.partner.PartnerDetailRes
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PartnerTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl
    private lateinit var main: MainActivity
    private lateinit var me: JsonObject
    private lateinit var other: JsonObject

    @Before
    fun start() {
        server = StubServer.start(0)
        dataManager.serverUrl = server.baseUrl()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
        me = register("me", "Amy", 2)
        other = register("other", "Ben", 1)
        post("partner/apply", signedIn(other).apply { addProperty("gender", 1) })
        dataManager.sp?.userID = id(me)
        dataManager.sp?.accessKey = me.get("accessKey").asString
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun stop() {
        dataManager.deleteObservers()
        dataManager.closeDatabase()
        server.stop()
        dataManager.serverUrl = defaultServer
    }

    @Test
    fun sentApplicationShowsOnTheDashboard() {
        val dashboard = openDashboard()
        val apply = dashboard.requireView().findViewById<TextView>(R.id.tv_apply)
        assertEquals(main.getString(R.string.partner_apply), apply.text.toString())
        assertTrue(apply.isEnabled)
        assertEquals(View.GONE, dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_pass).visibility)

        post("partner/apply", signedIn(me).apply { addProperty("gender", 2); addProperty("skill", "Hi") })
        dataManager.doPartnerDetail()
        val pass = dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_pass)
        waitFor { pass.visibility == View.VISIBLE }
        assertEquals(View.GONE, dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass).visibility)
    }

    @Test
    fun recommendedPartnerAgreedBecomesAMatch() {
        post("partner/match", signedIn(other).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        val person = post("partner/detail", signedIn(me)).getAsJsonArray("person").single()
        Method.switchTo(main, PartnerInfoFragment(), Bundle().apply {
            putSerializable("Info", Gson().fromJson(person, PartnerDetailRes.Person::class.java))
        })
        waitFor { shown() is PartnerInfoFragment }
        shown().requireView().findViewById<ImageView>(R.id.img_ok).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        assertTrue(dialog.isShowing) // an empty message is refused
        dialog.findViewById<EditText>(R.id.ed_msg).setText("Nice to meet you")
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()

        waitFor { post("partner/detail", signedIn(me)).getAsJsonArray("partner").size() == 1 }
        assertEquals(id(other), post("partner/detail", signedIn(me)).getAsJsonArray("partner")[0].asJsonObject.get("partnerID").asString)
    }

    @Test
    fun acceptingAnEternalPartnerWithoutMembershipOpensThePayScreen() {
        val dashboard = openDashboard()
        dashboard.requireView().findViewById<LinearLayout>(R.id.ll_male).performClick()
        waitFor { shown() is EternalSelectFragment }
        idle()
        shown().requireView().findViewById<ImageView>(R.id.img_ok).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_buy).performClick()

        assertEquals(InAppPayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(0, post("partner/detail", signedIn(other)).getAsJsonArray("person").size())
    }

    private fun openDashboard(): Fragment {
        Method.switchTo(main, PartnerFragment())
        idle()
        dataManager.doPartnerDetail()
        waitFor { (shown() as? PartnerFragment)?.requireView()?.findViewById<View>(R.id.cl_pass)?.visibility == View.GONE }
        return shown()
    }

    private fun shown(): Fragment = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)!!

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
