/*
 * Runs the whole MainActivity against a StandInServer with a signed-in user and exercises the one
 * VideoListFragment it shows: keyword search, level, sort and language filters, load more, and
 * taps that open a video, a study panel or, for a guest, the login screen. start() initialises
 * Firebase at most once per application, builds the activity, adds a DataManager observer that
 * holds back list answers, and waits for the seeded order of market then directions. Each filter
 * helper opens its dialog with a click on the fragment and then works on the dialog DialogManager
 * holds, so every step depends on the dialog opened just before it.
 */
package lab.italkutalk.fragment.video

import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.video.VideoListRes
import lab.italkutalk.fragment.login.LoginFragment
import lab.italkutalk.fragment.video.study.VocabularyListFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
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
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoListFragmentTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    private lateinit var main: MainActivity
    private lateinit var list: VideoListFragment
    private val market = "Morning at the market"
    private val directions = "Asking for directions"

    @Before
    fun start() {
        stand = StandInServer()
        val app = RuntimeEnvironment.getApplication()
        // Initialising the default Firebase app a second time in the same application fails, so it
        // is only done when no app exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        me = stand.register("me")
        stand.signIn(me)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() fails the setup if the activity holds no VideoListFragment or more than one.
        list = main.supportFragmentManager.fragments.filterIsInstance<VideoListFragment>().single()
        // A refresh asks the store and the server at once, and a stored list that comes last replaces the rows. As on a
        // phone, the store answers first: a server list waits until the store reads asked before it have been handed to
        // the screen (observers are told newest first; store work runs in order).
        DataManager.instance.addObserver { _, arg ->
            if (arg is VideoListRes) CountDownLatch(1).also { read -> AsyncTask.execute { read.countDown() } }.await(10, TimeUnit.SECONDS)
        }
        // The seeded list must be on screen before any test starts filtering.
        waitFor { titles() == listOf(market, directions) }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun keywordNarrowsTheSeededList() {
        // This click opens the keyword dialog; its text box and confirm button are then taken from
        // DialogManager's dialog.
        click(R.id.ll_type)
        DialogManager.instance.dialog!!.findViewById<EditText>(R.id.ed_search).setText("market")
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_confirm).performClick()

        waitFor { titles() == listOf(market) }
    }

    @Test
    fun levelSortAndLanguageFiltersReloadTheList() {
        // Only "Normal": the video labelled Normal (level 1).
        level(R.id.tv_easy, R.id.tv_hard)
        waitFor { titles() == listOf(market) }
        // Leaving no level ticked is refused and keeps the current levels.
        level(R.id.tv_normal)
        // Unticking Normal after only Normal is left would leave no level, so the toast with
        // please_select_level is expected.
        assertEquals(main.getString(R.string.please_select_level), ShadowToast.getTextOfLatestToast())
        // levelArray still holds the single value from the previous pick, which shows the refused
        // change was not applied.
        assertEquals(listOf(2), list.levelArray)
        // Closing the refused dialog makes sure the next level() opens a fresh dialog, which
        // dialog!! then refers to.
        DialogManager.instance.dismissAll()
        // Clicking Easy and Hard again ticks them back, so all three levels are on and both videos
        // return.
        level(R.id.tv_easy, R.id.tv_hard)
        waitFor { titles() == listOf(market, directions) }

        // Rows: most viewed (3), newest (0).
        stand.post("video/detail", signedIn(me).apply { addProperty("videoID", "v1"); addProperty("mode", 1) })
        // After one more detail view of v1, sort row 1 is expected to show directions first, and
        // row 0 restores market first.
        sort(1)
        waitFor { titles() == listOf(directions, market) }
        sort(0)
        waitFor { titles() == listOf(market, directions) }

        click(R.id.cl_language)
        // Grid item 0 is the language the asserts below see stored as learningLanguage 1 and
        // labelled Chinese.
        DialogManager.instance.dialog!!.findViewById<GridView>(R.id.gridView).performItemClick(null, 0, 0)
        // Chinese titles follow the stored zh-tw caption mode; none is stored, so the simplified ones show.
        waitFor { titles() == listOf("今天的天气", "在餐厅点菜") }
        assertEquals(1, DataManager.instance.sp!!.learningLanguage)
        assertEquals("Chinese", list.requireView().findViewById<TextView>(R.id.tv_language).text.toString())
    }

    @Test
    fun loadMoreContinuesAfterTheLastVideoWithoutRepeatingIt() {
        val pages = ArrayList<VideoListRes>()
        // The list is locked because the observer can be called from a thread other than the
        // test's; the setup observer runs work through AsyncTask.
        DataManager.instance.addObserver { _, arg -> if (arg is VideoListRes) synchronized(pages) { pages.add(arg) } }
        list.onLoadMore()
        // Waits for a page whose first video is v2, which is already on screen; after the looper
        // runs, the list must still hold v1 and v2 once each.
        waitFor { synchronized(pages) { pages.any { it.result?.list?.firstOrNull()?.videoID == "v2" } } }
        // Runs pending main-thread work so the page has been applied to list before the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("v1", "v2"), list.list.map { it.videoID })
    }

    @Test
    fun tappingAVideoOrAStudyPanelOpensItAndGuestsAreSentToLogin() {
        // ll_voc puts VocabularyListFragment into fl_fragment once the main looper has run.
        click(R.id.ll_voc)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fl_fragment) is VocabularyListFragment)
        settle()
        // Popping the panel returns to the list so its rows can be clicked.
        main.supportFragmentManager.popBackStackImmediate()
        val listView = list.requireView().findViewById<ListView>(R.id.listView)
        // Video positions start at 1 behind the header: 1 is v1 and 2 is v2, as the intent extras
        // below confirm.
        listView.performItemClick(null, 2, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(YouTubeActivity::class.java.name, started.intent.component!!.className)
        assertEquals("v2", started.intent.getStringExtra("VideoID"))
        assertEquals(directions, started.intent.getStringExtra("VideoTitle"))

        // An empty userID turns the user into a guest, so the row tap and the dictionary click
        // below are both expected to open LoginFragment instead.
        DataManager.instance.sp!!.userID = ""
        listView.performItemClick(null, 1, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fl_fragment) is LoginFragment)
        // The pop restores the list screen before the dictionary click, so the second
        // LoginFragment check is not left over from the first.
        main.supportFragmentManager.popBackStackImmediate()
        click(R.id.ll_dictionary)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fl_fragment) is LoginFragment)
    }

    private fun click(id: Int) = list.requireView().findViewById<View>(id).performClick()

    /**
     * Opens the level dialog, clicks each given label once, which toggles it, then confirms; from
     * all ticked, level(easy, hard) leaves only Normal.
     */
    private fun level(vararg ids: Int) {
        click(R.id.ll_level)
        ids.forEach { DialogManager.instance.dialog!!.findViewById<View>(it).performClick() }
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_confirm).performClick()
    }

    private fun sort(row: Int) {
        // ll_random opens the sort dialog; the given row's tv_item is then clicked as in a real
        // tap.
        click(R.id.ll_random)
        val rows = DialogManager.instance.dialog!!.findViewById<ListView>(R.id.listView)
        rows.adapter.getView(row, null, rows).findViewById<View>(R.id.tv_item).performClick()
    }

    private fun titles(): List<String> {
        val listView = list.requireView().findViewById<ListView>(R.id.listView)
        // As in the other list tests, rows with no tv_title are skipped, so only video titles are
        // returned.
        return (0 until listView.adapter.count).mapNotNull { listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.tv_title)?.text?.toString() }
    }
}
