/*
 * Checks that LevelFragment's level card shows the level, the rank and the count of correctly
 * spoken sentences for the learning language. The fragment is hosted in a bare BaseActivity
 * subclass. The test registers and signs in a user on a StandInServer, sets the learning language,
 * records two speech attempts on one video, then adds the fragment. It polls until the card's
 * level text fills in before asserting on it.
 */
package lab.italkutalk.fragment.more

import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelFragmentTest {
    /**
     * Gives Robolectric a concrete activity class to build as the fragment's host; it adds nothing
     * to BaseActivity.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance

    @Before
    fun start() {
        // A fresh server for each test, so no speech records carry over from another test; stop()
        // shuts it down afterwards.
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun ownLevelShowsWithTheCorrectlySpokenSentencesOfTheLearningLanguage() {
        val guest = stand.guestKey()
        val me = stand.post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", "me") })
        stand.signIn(me)
        // Set before the fragment is added, so the fragment sees this learning language when it
        // loads.
        dataManager.sp?.learningLanguage = 2
        // Two sentences of an English video spoken, one of them right.
        listOf(1, 2).forEach { mode ->
            stand.post("study/vocabulary/speech/record", JsonObject().apply {
                addProperty("userID", me.get("userID").asString); addProperty("accessKey", me.get("accessKey").asString)
                addProperty("vocabularyID", ""); addProperty("mode", mode); addProperty("videoID", "v1")
                // Mode 1 is sent with rate 92 and mode 2 with rate 40; the message asserted below
                // counts 1, so only one of the two records is expected to count as correct.
                addProperty("caption", "Good morning, everyone."); addProperty("correctRate", if (mode == 1) 92 else 40)
            })
        }

        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = LevelFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val card = fragment.requireView().findViewById<View>(R.id.content_my_level)
        // The card fills only after an asynchronous reply, so the test polls the level text
        // instead of asserting straight after commitNow.
        waitFor { card.findViewById<TextView>(R.id.tv_level).text.isNotEmpty() }

        assertEquals("Lv. 01", card.findViewById<TextView>(R.id.tv_level).text.toString())
        assertEquals("ELEM.", card.findViewById<TextView>(R.id.tv_rank).text.toString())
        // Only the start of the message is checked: the correct-pronunciation label, a space, the
        // count 1, then a line break.
        assertTrue(card.findViewById<TextView>(R.id.tv_msg).text.startsWith(fragment.getString(R.string.level_correct_pronunciation) + " 1\n"))
    }
}
