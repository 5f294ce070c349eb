/*
 * Drives the partner screens inside a real MainActivity against StandInServer. The test posts to
 * it as either user to set up server state, then taps views or reads partner/detail to check the
 * outcome. Setup registers two users, lets Ben apply for a partner, and signs in as Amy before the
 * activity is built, so every screen loads as Amy. Tests reach a screen through openDashboard or
 * Method.switchTo, then poll with waitFor because server replies land asynchronously. idle drains
 * the paused main looper where a step must settle before the next tap.
 */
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
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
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

@RunWith(RobolectricTestRunner::class)
class PartnerTest {
    private lateinit var stand: StandInServer
    /**
     * Shared singleton; doPartnerDetail on it is called after server state changes so the
     * dashboard reloads its partner detail.
     */
    private val dataManager = DataManager.instance
    private lateinit var main: MainActivity
    private lateinit var me: JsonObject
    private lateinit var other: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        me = register("me", "Amy", 2)
        other = register("other", "Ben", 1)
        // Only Ben applies here, so Amy's dashboard starts in the not-yet-applied state that the
        // first test checks.
        stand.post("partner/apply", signedIn(other).apply { addProperty("gender", 1) })
        // Signing in before the activity is built makes Amy the user every screen opens as.
        stand.signIn(me)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun sentApplicationShowsOnTheDashboard() {
        // Before Amy applies, the apply button is enabled with its default label and the pass
        // panel is hidden.
        val dashboard = openDashboard()
        val apply = dashboard.requireView().findViewById<TextView>(R.id.tv_apply)
        assertEquals(main.getString(R.string.partner_apply), apply.text.toString())
        assertTrue(apply.isEnabled)
        assertEquals(View.GONE, dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_pass).visibility)

        // Once Amy's own application is on the server, a fresh detail fetch must show the pass
        // panel and keep the not-pass panel hidden.
        stand.post("partner/apply", signedIn(me).apply { addProperty("gender", 2); addProperty("skill", "Hi") })
        dataManager.doPartnerDetail()
        val pass = dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_pass)
        waitFor { pass.visibility == View.VISIBLE }
        assertEquals(View.GONE, dashboard.requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass).visibility)
    }

    @Test
    fun recommendedPartnerAgreedBecomesAMatch() {
        stand.post("partner/match", signedIn(other).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        // single() fails the test unless Ben's request left exactly one person in Amy's detail;
        // that JSON person is turned into the object PartnerInfoFragment expects under Info.
        val person = stand.post("partner/detail", signedIn(me)).getAsJsonArray("person").single()
        Method.switchTo(main, PartnerInfoFragment(), Bundle().apply {
            putSerializable("Info", Gson().fromJson(person, PartnerDetailRes.Person::class.java))
            putInt("MyRegion", 1) // as PartnerFragment passes mine: the agreement turns the person into a partner
        })
        waitFor { shown() is PartnerInfoFragment }
        // Accepting opens a message dialog.
        shown().requireView().findViewById<ImageView>(R.id.img_ok).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        assertTrue(dialog.isShowing) // an empty message is refused
        dialog.findViewById<EditText>(R.id.ed_msg).setText("Nice to meet you")
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()

        // Polls the server rather than the UI: the match counts once Amy's partner list holds
        // exactly one entry, and that entry must be Ben.
        waitFor { stand.post("partner/detail", signedIn(me)).getAsJsonArray("partner").size() == 1 }
        assertEquals(id(other), stand.post("partner/detail", signedIn(me)).getAsJsonArray("partner")[0].asJsonObject.get("partnerID").asString)
    }

    @Test
    fun acceptingAnEternalPartnerWithoutMembershipOpensThePayScreen() {
        val dashboard = openDashboard()
        // Picking the male option leads to EternalSelectFragment; the idle lets its content settle
        // before the accept tap.
        dashboard.requireView().findViewById<LinearLayout>(R.id.ll_male).performClick()
        waitFor { shown() is EternalSelectFragment }
        idle()
        shown().requireView().findViewById<ImageView>(R.id.img_ok).performClick()
        // Amy has no membership, so accepting offers a purchase. Tapping buy must start
        // InAppPayActivity and send nothing, which the empty person list on Ben's side confirms.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_buy).performClick()

        assertEquals(InAppPayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(0, stand.post("partner/detail", signedIn(other)).getAsJsonArray("person").size())
    }

    private fun openDashboard(): Fragment {
        Method.switchTo(main, PartnerFragment())
        idle()
        dataManager.doPartnerDetail()
        // The safe cast and null-safe calls keep the condition false, instead of throwing, while
        // another fragment is shown or the view is not built yet.
        waitFor { (shown() as? PartnerFragment)?.requireView()?.findViewById<View>(R.id.cl_pass)?.visibility == View.GONE }
        return shown()
    }

    /**
     * The fragment currently in fl_fragment; the !! fails the test if the container is empty.
     */
    private fun shown(): Fragment = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)!!

    /**
     * Runs every task queued on the paused main looper, so posted UI work finishes before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers uid and supplies its name and gender. Returns the registration object, which is
     * what signedIn and id take.
     */
    private fun register(uid: String, name: String, gender: Int): JsonObject {
        val user = stand.register(uid)
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("gender", gender) })
        return user
    }
}
