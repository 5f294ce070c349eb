/*
 * Exercises the leaderboard pages: LeaderBoardTagFragment hosts a pager of three
 * LeaderBoardFragment children told apart by mode. The tests seed StandInServer with users whose
 * correct-pronunciation records set their scores. ageRecords pushes one user's records out of the
 * current week, open builds a fresh MainActivity and waits for all three children, and board and
 * names read one child's rows. The checks cover ranking order per board, the empty friend board
 * and its tabs, the avatar upload started from my own rank row, and the invite link shared from
 * the action bar.
 */
package lab.italkutalk.fragment.partner.leaderboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TabWidget
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LeaderBoardTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        stand = StandInServer()
        // Mia has one correct record and is the signed-in user in every test.
        me = user("me", "Mia", 1, 1)
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun boardsFollowTotalWeekAndFriendScores() {
        val ann = user("ann", "Ann", 2, 3)
        // Ann keeps her three records for the total board but has none left inside this week's
        // window.
        ageRecords(ann, 10) // Ann practised before this week
        val bob = user("bob", "Bob", 3, 2)
        // The friend board later lists only Bob and Mia, so this edit is what puts Bob on it.
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(bob)); addProperty("mode", 8) })

        val tags = open(Bundle().apply { putInt("Mode", 0) })
        assertEquals(0, tags.requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        // Total board, all records: Ann 3, Bob 2, Mia 1. Week board without Ann's aged records:
        // Bob 2, Mia 1, Ann 0. Friend board: only Mia and Bob.
        waitFor { names(board(tags, 0)) == listOf("Ann", "Bob", "Mia") }
        waitFor { names(board(tags, 1)) == listOf("Bob", "Mia", "Ann") }
        waitFor { names(board(tags, 2)) == listOf("Bob", "Mia") }
        assertEquals("2", board(tags, 1).requireView().findViewById<TextView>(R.id.tv_rank2).text.toString())

        // Once another page replaces the boards, their countdown ticks leave the gone views alone.
        Method.switchTo(tags.requireActivity() as MainActivity, Fragment())
        shadowOf(Looper.getMainLooper()).idle()
        // The replaced board has lost its view, yet its fragment is still reachable through
        // childFragmentManager.
        assertTrue(board(tags, 0).view == null)
        // No assertion follows: the test passes as long as the sleep and the second idle raise
        // nothing from the boards' pending work.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutFriendsTheFriendBoardOffersAnInvite() {
        val tags = open(null)
        assertEquals(1, tags.requireView().findViewById<ViewPager>(R.id.pager).currentItem) // week tab by default
        // Mia has records but no friends, so the friend board shows the invite panel, no cover and
        // an empty list.
        val friends = board(tags, 2).requireView()
        waitFor { friends.findViewById<View>(R.id.cl_no_friend).visibility == View.VISIBLE }
        assertEquals(View.GONE, friends.findViewById<View>(R.id.tv_cover).visibility)
        assertEquals(0, friends.findViewById<ListView>(R.id.listView).adapter.count)

        // The three labels sit side by side; a tap on one turns the pager and marks that label.
        val labels = tags.requireView().findViewById<TabWidget>(android.R.id.tabs)
        assertEquals(3, labels.tabCount)
        // The first label has a width and ends no later than the second begins, so the labels do
        // not overlap.
        assertTrue(labels.getChildTabViewAt(0).width > 0 && labels.getChildTabViewAt(0).right <= labels.getChildTabViewAt(1).left)
        labels.getChildTabViewAt(2).performClick()
        assertEquals(2, tags.requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        assertTrue(labels.getChildTabViewAt(2).isSelected && !labels.getChildTabViewAt(1).isSelected)
    }

    @Test
    fun missingAvatarIsUploadedFromMyRank() {
        val board = board(open(null), 0)
        val myRank = board.requireView().findViewById<View>(R.id.cl_my_rank)
        // Waiting for rows ensures the board has loaded before my rank row is tapped.
        waitFor { names(board).isNotEmpty() }
        myRank.performClick()
        // After the prompt is confirmed, the test delivers the crop result itself through
        // onActivityResult.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        // 2048 bytes written to a temporary .jpg give the upload a non-empty file.
        val photo = File.createTempFile("avatar", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        board.onActivityResult(4, Activity.RESULT_OK, Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(photo)))
        // Done once Mia's stored photo points at the server's own base URL, which shows the file
        // went through the upload.
        waitFor { stand.post("user/info", signedIn(me)).get("userPhoto").asString.startsWith(stand.server.baseUrl()) }
    }

    @Test
    fun actionBarInviteSharesALinkToAddMe() {
        val tags = open(null)
        tags.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.performClick()
        var chooser: Intent? = null
        // also captures the started intent inside the polling lambda. It is a chooser that carries
        // the share intent under EXTRA_INTENT.
        waitFor { shadowOf(tags.requireActivity()).nextStartedActivity?.also { chooser = it } != null }
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link sits on the last line of the shared text; substringAfterLast returns the whole
        // text when there is no line break.
        val link = Uri.parse(text.substringAfterLast("\n")).getQueryParameter("link")
        assertEquals(tags.getString(R.string.Link_URL) + "/addFriend?userID=" + id(me), link)
    }

    /**
     * Each call builds a new MainActivity. The wait covers both the tag fragment's resume and the
     * creation of its three boards.
     */
    private fun open(args: Bundle?): LeaderBoardTagFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tags = LeaderBoardTagFragment()
        Method.switchTo(main, tags, args)
        waitFor { tags.isResumed && tags.childFragmentManager.fragments.size == 3 }
        return tags
    }

    /**
     * Every child must be a LeaderBoardFragment, or the cast fails, and exactly one may have the
     * given mode, or single fails.
     */
    private fun board(tags: LeaderBoardTagFragment, mode: Int) =
        tags.childFragmentManager.fragments.map { it as LeaderBoardFragment }.single { it.mode == mode }

    private fun names(board: LeaderBoardFragment): List<String> {
        // Returns an empty list when the board has no view, so waitFor polls stay quiet while a
        // page is not built.
        val list = board.view?.findViewById<ListView>(R.id.listView) ?: return listOf()
        return (0 until list.adapter.count).map {
            // Each row is inflated with no recycled view and its name is read off.
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tv_name).text.toString()
        }
    }

    /** A named user in region [region] with [correct] correct pronunciations recorded now. */
    private fun user(uid: String, name: String, region: Int, correct: Int): JsonObject {
        val user = stand.register(uid)
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("nationality", region) })
        // Each record gets its own caption from its index, 0 up to correct - 1.
        repeat(correct) {
            stand.post("study/vocabulary/speech/record", signedIn(user).apply {
                addProperty("mode", 1); addProperty("videoID", "v1"); addProperty("caption", "line $it")
            })
        }
        return user
    }

    /** Dates the stand-in's stored practice records of [user] [days] days back. */
    @Suppress("UNCHECKED_CAST")
    private fun ageRecords(user: JsonObject, days: Long) {
        // Reads the private api field of stand.server, and its records list, by reflection;
        // renaming either field makes this throw NoSuchFieldException.
        val api = stand.server.javaClass.getDeclaredField("api").apply { isAccessible = true }.get(stand.server)
        val records = api.javaClass.getDeclaredField("records").apply { isAccessible = true }.get(api) as List<JsonObject>
        // Records are edited in place while api's monitor is held. t becomes now minus days times
        // 86,400,000 ms, so 10 days sets it 864,000,000 ms back.
        synchronized(api) {
            records.filter { it.get("userID").asString == id(user) }
                .forEach { it.addProperty("t", System.currentTimeMillis() - days * 86_400_000L) }
        }
    }
}
