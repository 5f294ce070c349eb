/*
 * Drives MyVideoFragment inside an empty host activity against a StandInServer. start() signs a
 * user in, collects only v2, then records a detail view of v1 and afterwards of v2. The
 * saved-videos test (mode 1) checks that only the collected video is listed and that tapping its
 * row starts YouTubeActivity for a result. The history test (mode 2) checks the default order, the
 * order after a sort pick, and an empty list with its hint after a language pick. The helpers read
 * titles straight from the list adapter and click rows in whatever dialog DialogManager holds at
 * that moment.
 */
package lab.italkutalk.fragment.video

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.manager.DialogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyVideoFragmentTest {
    /**
     * The empty subclass gives the fragment a host with BaseActivity's behaviour; show() builds
     * one per call.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    private val market = "Morning at the market"
    private val directions = "Asking for directions"

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        // Collecting only v2 is why the mode-1 list expects the directions title alone.
        stand.post("video/collection", signedIn(me).apply { addProperty("videoID", "v2"); addProperty("mode", 1) })
        for (id in listOf("v1", "v2")) {
            stand.post("video/detail", signedIn(me).apply { addProperty("videoID", id); addProperty("mode", 1) })
            // The pause gives the two detail views distinct times, so v2 is viewed last; the
            // history's default order of directions then market depends on this.
            Thread.sleep(5)
        }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun savedVideosAreListedAndOpenTheVideo() {
        val saved = show(1)
        waitFor { titles(saved) == listOf(directions) }
        // Row 0 is the pull-to-refresh header, not a video: a tap on it opens nothing.
        saved.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        // Position 1 is the first video because the header holds position 0; the assertions below
        // show that this row opens v2 in mode 1.
        saved.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, 1, 0)

        val started = shadowOf(saved.requireActivity()).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(YouTubeActivity::class.java.name, started.intent.component!!.className)
        assertEquals("v2", started.intent.getStringExtra("VideoID"))
        assertEquals(1, started.intent.getIntExtra("Mode", 0))
    }

    @Test
    fun historySortsByLastSeenAndFollowsTheLanguage() {
        val history = show(2)
        waitFor { titles(history) == listOf(directions, market) }
        history.requireView().findViewById<View>(R.id.ll_sort).performClick()
        // Row 1 of the sort list puts market before directions, the reverse of the default order;
        // the assertion right after expects the new order with no wait.
        row(R.id.ls, 1)
        assertEquals(listOf(market, directions), titles(history))

        // Chinese (first row): nothing watched there.
        history.requireView().findViewById<View>(R.id.ll_language).performClick()
        row(R.id.ls, 0)
        waitFor { titles(history).isEmpty() }
        assertEquals(View.VISIBLE, history.requireView().findViewById<View>(R.id.tv_notrecord).visibility)
    }

    private fun show(mode: Int): MyVideoFragment {
        // The mode is passed under the "Mode" key of the fragment's arguments.
        val fragment = MyVideoFragment().apply { arguments = Bundle().apply { putInt("Mode", mode) } }
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun row(listId: Int, row: Int) {
        // Reads the list from the dialog DialogManager currently holds, so it must be called after
        // the click that opens that dialog; getView builds a fresh row whose tv_item is clicked.
        val rows = DialogManager.instance.dialog!!.findViewById<ListView>(listId)
        rows.adapter.getView(row, null, rows).findViewById<View>(R.id.tv_item).performClick()
    }

    private fun titles(fragment: MyVideoFragment): List<String> {
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        // mapNotNull drops rows that have no tv_title, such as the header; with a header and two
        // videos, count is 3 but two titles come back.
        return (0 until listView.adapter.count).mapNotNull { listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.tv_title)?.text?.toString() }
    }
}
