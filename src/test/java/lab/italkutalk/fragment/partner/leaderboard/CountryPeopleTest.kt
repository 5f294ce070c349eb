/*
 * Checks that CountryPeopleFragment lists one row per nationality with its head count taken from
 * StandInServer. Three users in two nationalities are registered, the activity opens as one of
 * them, and the two rows are read back as a country-to-count map.
 */
package lab.italkutalk.fragment.partner.leaderboard

import android.widget.ListView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CountryPeopleTest {
    private lateinit var stand: StandInServer

    @Before
    fun start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun peoplePerCountryFromTheServerAreListed() {
        val me = stand.register("me")
        // Two users share nationality 1 and one has 3, so the list should hold two rows, with
        // counts 2 and 1.
        listOf(me, stand.register("ann")).forEach { stand.post("register/supplyinfo", signedIn(it).apply { addProperty("nationality", 1) }) }
        stand.post("register/supplyinfo", signedIn(stand.register("ken")).apply { addProperty("nationality", 3) })
        stand.signIn(me)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = CountryPeopleFragment()
        Method.switchTo(main, fragment)
        // A lambda, so each poll rereads the adapter; both the view and the adapter are null until
        // the fragment has been created and loaded.
        val list = { fragment.view?.findViewById<ListView>(R.id.listView)?.adapter }
        waitFor { list()?.count == 2 }

        // Rows are built with getView and no recycled view. Keying by country text makes the
        // comparison independent of row order, and a duplicated country would collapse into one
        // key and fail the equality.
        val rows = (0 until 2).associate { i ->
            val row = list()!!.getView(i, null, fragment.requireView().findViewById(R.id.listView))
            row.findViewById<TextView>(R.id.tv_country).text.toString() to row.findViewById<TextView>(R.id.tv_people_count).text.toString()
        }
        assertEquals(mapOf("Taiwan" to main.getString(R.string.of_people, 2), "Japan" to main.getString(R.string.of_people, 1)), rows)
    }
}
