/*
 * Walks the rejection flow of the partner card deck. Three applicants are registered on a
 * StandInServer, and the signed-in one opens PartnerFragment in MainActivity. That applicant picks
 * the male deck and rejects each card until the finished state shows. The test then reads the
 * locally cached PartnerDetailRes through a DataManager observer to check that both rejected cards
 * are gone from it. reject() taps the no button and confirms the dialog, so each call moves the
 * deck on by one card.
 */
package lab.italkutalk.fragment.partner

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
class EternalSelectTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        stand = StandInServer()
        // Gender 2 for the signed-in user and 1 for the other two, who make up the male deck
        // tapped below.
        me = applied("me", "Amy", 2)
        applied("ben", "Ben", 1)
        applied("cal", "Cal", 1)
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun rejectedCardsMoveOnUntilTheDeckIsDone() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dashboard = PartnerFragment()
        Method.switchTo(main, dashboard)
        waitFor { dashboard.isResumed }
        // The detail is requested once the dashboard is resumed; the wait below checks that its
        // not-passed block is hidden.
        DataManager.instance.doPartnerDetail()
        waitFor { dashboard.view?.findViewById<View>(R.id.cl_not_pass)?.visibility == View.GONE }
        dashboard.requireView().findViewById<View>(R.id.ll_male).performClick()
        waitFor { (shown(main) as? EternalSelectFragment)?.partnerDetail != null }
        val deck = shown(main).requireView()
        assertEquals("Ben", deck.findViewById<TextView>(R.id.tv_name).text.toString())

        reject(deck)
        assertEquals("Cal", deck.findViewById<TextView>(R.id.tv_name).text.toString())
        // tv_schedule reads 2 while the second of the two cards shows.
        assertEquals("2", deck.findViewById<TextView>(R.id.tv_schedule).text.toString())
        reject(deck)
        // After the last card, the choice panel hides and the finished group shows.
        assertEquals(View.GONE, deck.findViewById<View>(R.id.cl_choose).visibility)
        assertEquals(View.VISIBLE, deck.findViewById<View>(R.id.gp_finish).visibility)

        // The cached dashboard no longer offers the handled cards.
        var cached: PartnerDetailRes? = null
        // Registered before the read so the answer is not missed; it keeps only a PartnerDetailRes
        // from a LocalData argument.
        DataManager.instance.addObserver(Observer { _, arg -> ((arg as? LocalData)?.res as? PartnerDetailRes)?.let { cached = it } })
        // Reads the cache entry keyed by the signed-in user's ID; the answer arrives through the
        // observer above.
        DataManager.instance.getLocalDataByID(PartnerDetailRes::class.java, id(me))
        waitFor { cached != null }
        // Both rejected cards are removed from the cached male list, leaving it empty.
        assertEquals(0, cached!!.result.eternalMale.size)
    }

    private fun reject(deck: View) {
        deck.findViewById<View>(R.id.img_no).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_confirm).performClick()
    }

    private fun shown(main: MainActivity): Fragment = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)!!

    private fun applied(uid: String, name: String, gender: Int): JsonObject {
        val user = stand.register(uid)
        // Gives the user a name, gender and nationality before applying, then applies with native
        // language 1 and learning language 2.
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("gender", gender); addProperty("nationality", 1) })
        stand.post("partner/apply", signedIn(user).apply { addProperty("gender", gender); addProperty("nativeLanguage", 1); addProperty("learningLanguage", 2) })
        return user
    }
}
