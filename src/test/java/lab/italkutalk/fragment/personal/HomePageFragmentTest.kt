/*
 * Hosts HomePageFragment in a bare BaseActivity subclass, without MainActivity. It checks that a
 * friend's mood message stored through StandInServer reaches the mood text, and that an early tap
 * on the level badge is harmless.
 */
package lab.italkutalk.fragment.personal

import android.os.Bundle
import android.view.View
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePageFragmentTest {
    /**
     * Nested Kotlin classes are static in Java terms, so buildActivity can construct this one
     * without an outer instance.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance

    @Before
    fun start() {
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun homePageShowsTheFriendsMoodMessage() {
        val me = stand.register("me")
        val friend = stand.register("friend")
        // The friend's mood is set before sign-in, so it is already on the server when the page
        // asks.
        stand.post("user/mood/edit", signedIn(friend).apply { addProperty("moodMessage", "Learning Japanese this year") })
        stand.signIn(me)

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = HomePageFragment()
        fragment.arguments = Bundle().apply {
            putString("UserID", id(friend))
            putInt("Mode", 2)
        }
        // commitNow attaches the fragment synchronously, so its view exists for the tap that
        // follows.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The level badge tapped before the friend's info has arrived does nothing.
        fragment.requireView().findViewById<View>(R.id.img_level).performClick()
        val mood = fragment.requireView().findViewById<TextView>(R.id.tv_mood_message)
        waitFor { mood.text.toString() == "Learning Japanese this year" }
    }
}
