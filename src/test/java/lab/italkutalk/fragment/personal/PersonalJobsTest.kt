/*
 * Covers the personal screens inside MainActivity. These are the hub's tabs and exit dialog with
 * its ad entry and logout, the study log's ranks and counts, and the personal settings for video
 * speed, dictionary language, basic info and partner profile. Setup registers and signs in Mei
 * before the activity is built. show switches a fragment in and idles the main looper, top reads
 * what fl_fragment holds, and sp reaches the preferences object through DataManager. Outcomes are
 * checked in the UI, in toasts and started activities, and on StandInServer through user/info.
 */
package lab.italkutalk.fragment.personal

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TabWidget
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.shownRowsBeside
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.PermissionActivity
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardTagFragment
import lab.italkutalk.manager.DataManager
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonalJobsTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    private lateinit var main: MainActivity
    /**
     * A getter, so each read fetches the current sp from DataManager; the !! fails the test if it
     * is unset.
     */
    private val sp get() = DataManager.instance.sp!!

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.post("register/supplyinfo", signedIn(me).apply {
            addProperty("name", "Mei"); addProperty("gender", 2); addProperty("nationality", 1); addProperty("primaryLanguage", 2)
        })
        stand.signIn(me)
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun personalHubOpensOnTheGivenTabAndLogsOut() {
        // Mode 2 in the arguments selects pager page 2.
        val hub = show(PersonalTagFragment(), Bundle().apply { putInt("Mode", 2) })
        assertEquals(2, hub.requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        // The hub hides and shields the tab page below it, and its first label turns the pager back.
        assertTrue(hub.requireView().isClickable && (hub.requireView().background as ColorDrawable).alpha == 255)
        hub.requireView().findViewById<TabWidget>(android.R.id.tabs).getChildTabViewAt(0).performClick()
        assertEquals(0, hub.requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        val exit = hub.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1

        // The ad entry stays behind the ad setting.
        exit.performClick()
        // Only the rows this screen binds show, and the logout row has its label.
        assertEquals(listOf(R.id.ll_ad, R.id.ll_direct, R.id.ll_logout), shownRowsBeside(R.id.ll_logout))
        assertEquals(main.getString(R.string.logout), DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_logout).text.toString())
        // With ads off the entry only shows a toast; with ads on it starts InAppPayActivity.
        sp.adAllow = false
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_ad).performClick()
        assertEquals(main.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast())
        sp.adAllow = true
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_ad).performClick()
        assertEquals(InAppPayActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // Reopens the dialog to reach the logout row.
        exit.performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_logout).performClick()
        // Logout finishes MainActivity, clears the stored user id to an empty string, and restarts
        // through PermissionActivity with Restart set to true.
        waitFor { main.isFinishing }
        assertEquals("", sp.userID)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra("Restart", false))
    }

    @Test
    fun studyLogShowsRanksAndCountsAndOpensTheBoards() {
        // One record gives the correct count of 1 checked below. The ranks are taken from the
        // server's own user/info/study reply rather than worked out here.
        stand.post("study/vocabulary/speech/record", signedIn(me).apply {
            addProperty("vocabularyID", ""); addProperty("mode", 1); addProperty("videoID", "v1")
            addProperty("caption", "Good morning, everyone."); addProperty("correctRate", 92)
        })
        val study = stand.post("user/info/study", signedIn(me))
        val log = show(StudyLogFragment(), null)
        val view = log.requireView()
        waitFor { view.findViewById<TextView>(R.id.tv_week).text.isNotEmpty() && view.findViewById<TextView>(R.id.tv_total).text.isNotEmpty() }
        assertEquals(study.get("weekRank").asString, view.findViewById<TextView>(R.id.tv_week).text.toString())
        assertEquals(study.get("totalRank").asString, view.findViewById<TextView>(R.id.tv_total).text.toString())
        // The count label is the resource text, a space, then the count.
        assertEquals(log.getString(R.string.level_correct_pronunciation) + " 1", view.findViewById<TextView>(R.id.tv_correct_count).text.toString())

        // No favourites yet: a toast instead of an empty page.
        view.findViewById<View>(R.id.cl_favorite).performClick()
        assertEquals(log.getString(R.string.no_record), ShadowToast.getTextOfLatestToast())
        // The toast replaces navigation, so the log stays on top.
        assertTrue(top() is StudyLogFragment)
        view.findViewById<View>(R.id.cl_total).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The total card opens the leaderboard hub with Mode 0, the same value LeaderBoardTest
        // uses to open on the first board.
        assertEquals(0, (top() as LeaderBoardTagFragment).requireArguments().getInt("Mode"))
    }

    @Test
    fun personalSettingsSaveSpeedAndDictionaryLanguageAndOpenBasicInfo() {
        val settings = show(PersonalSettingFragment(), null)
        val view = settings.requireView()
        // Once the member label reads the no string, the settings have loaded for a non-member.
        waitFor { view.findViewById<TextView>(R.id.tv_member).text == settings.getString(R.string.no) }

        view.findViewById<View>(R.id.cl_video).performClick()
        // Progress 57 must come out as a speed of 0.5, both on the label and in the server's
        // speakRate.
        DialogManager.instance.dialog!!.findViewById<SeekBar>(R.id.sb_rate).progress = 57
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("0.5", view.findViewById<TextView>(R.id.tv_video).text.toString())
        waitFor { stand.post("user/info", signedIn(me)).get("speakRate")?.asDouble == 0.5 }

        view.findViewById<View>(R.id.cl_dictionary).performClick()
        val spinner = DialogManager.instance.dialog!!.findViewById<Spinner>(R.id.sp_language)
        // Takes the next position and wraps to 0 after the last, so the choice differs from the
        // current one whenever the spinner has more than one entry.
        val choice = (spinner.selectedItemPosition + 1) % spinner.count
        spinner.setSelection(choice)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_confirm).performClick()
        // The stored value must equal what changeLanguageToServerList returns for the chosen
        // position.
        waitFor { sp.translatedLanguage == Method.changeLanguageToServerList(choice) }
        assertEquals(spinner.getItemAtPosition(choice), view.findViewById<TextView>(R.id.tv_dictionary).text.toString())

        // The tap is repeated on every poll until SettingFragment is on top.
        waitFor {
            view.findViewById<View>(R.id.cl_info).performClick()
            top() is SettingFragment
        }

        // An unverified partner profile leads to the partner tab instead of its editor.
        main.supportFragmentManager.popBackStackImmediate()
        waitFor {
            view.findViewById<View>(R.id.cl_partner).performClick()
            // Page 1 of MainActivity's pager; afterwards the back stack must be empty as well.
            main.viewPagerPosition == 1
        }
        waitFor { main.supportFragmentManager.backStackEntryCount == 0 }
    }

    /**
     * Returns the fragment passed in, after the switch and a full idle.
     */
    private fun show(fragment: Fragment, args: Bundle?): Fragment {
        Method.switchTo(main, fragment, args)
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /**
     * Null when fl_fragment is empty.
     */
    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)
}
