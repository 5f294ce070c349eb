/*
 * Exercises YouTubeActivity under Robolectric for a signed-in user: captions loaded and
 * highlighted as the player moves, the caption-mode cycle and its stored value, a comment sent
 * with its time tag, a caption edit saved on the server, and the share chooser. start() gets a
 * guest key from the StandInServer, verifies it into a user and signs that user in. Every test
 * calls open(), which launches the activity with fixed video extras and waits until the player,
 * six main captions and more than one list row exist, so views can be touched right away.
 * Asynchronous replies are polled with waitFor.
 */
package lab.italkutalk.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import java.util.Observer
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.data.video.VideoSendMessageRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YouTubeActivityTest {
    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        val guest = stand.guestKey()
        // The verified user JSON carries userID and accessKey, which the caption-edit test sends
        // straight to video/detail.
        me = stand.post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", "me") })
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun captionsAreShownAndTheHighlightFollowsThePlayer() {
        val activity = open()
        val listView = activity.findViewById<ListView>(R.id.captionListView)
        // Main and sub captions line up by index; index 1 is the second line in each language.
        assertEquals("The market opens at seven.", activity.mainCaptionList[1].content)
        assertEquals("市場七點開門。", activity.subCaptionList[1].content)

        activity.player!!.seekToMillis(5_000)
        activity.player!!.play()
        val gray = activity.getColor(R.color.gray_light)
        // ListView children hold only the visible rows, so position 1 is child 1 -
        // firstVisiblePosition; with the first visible row at 0 that is child 1.
        waitFor { (listView.getChildAt(1 - listView.firstVisiblePosition)?.background as? ColorDrawable)?.color == gray }
        // Pausing stops the player before the next test's activity is built.
        activity.player!!.pause()
    }

    @Test
    fun captionModeCyclesMainBilingualSubAndIsStoredPerLanguage() {
        val activity = open()
        // Clicks three times and records the mode after each click.
        val seen = (1..3).map {
            activity.findViewById<View>(R.id.img_caption).performClick()
            activity.captionMode
        }
        // Three clicks must pass through all three modes, whatever the starting mode.
        assertEquals(seen.toSet(), setOf(YouTubeActivity.CaptionMode.Main, YouTubeActivity.CaptionMode.Bilingual, YouTubeActivity.CaptionMode.Sub))
        // The cycle order is Main, then Bilingual, then Sub, then back to Main.
        val next = mapOf(YouTubeActivity.CaptionMode.Main to YouTubeActivity.CaptionMode.Bilingual,
            YouTubeActivity.CaptionMode.Bilingual to YouTubeActivity.CaptionMode.Sub, YouTubeActivity.CaptionMode.Sub to YouTubeActivity.CaptionMode.Main)
        assertEquals(next[seen[0]], seen[1])
        assertEquals(next[seen[1]], seen[2])
        // The last mode is stored by ordinal under the main caption language; the -1 default would
        // fail this check if nothing was stored.
        assertEquals(seen[2].ordinal, dataManager.sp!!.getVideoCaptionMode(activity.mainCaptionLanguage, -1))
    }

    @Test
    fun commentIsSentWithItsTimeTag() {
        val activity = open()
        val replies = ArrayList<VideoSendMessageRes>()
        // The observer may run on another thread, so the list is only touched under its lock.
        dataManager.addObserver(Observer { _, arg -> if (arg is VideoSendMessageRes) synchronized(replies) { replies.add(arg) } })
        // 75 000 ms is 1 min 15 s, shown as "01:15" in the tag after play and pause.
        activity.player!!.seekToMillis(75_000)
        activity.player!!.play()
        activity.player!!.pause()
        waitFor { activity.findViewById<TextView>(R.id.tv_time_tag).visibility == View.VISIBLE }
        assertEquals("01:15 X", activity.findViewById<TextView>(R.id.tv_time_tag).text.toString())

        // The comments tab shows the comment box as the list's header.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // The box is the list header, so the test waits until it is shown and laid out with a
        // height before typing.
        waitFor { activity.findViewById<EditText>(R.id.ed_msg).isShown && activity.findViewById<EditText>(R.id.ed_msg).height > 0 }
        activity.findViewById<EditText>(R.id.ed_msg).setText("Nice market")
        activity.findViewById<View>(R.id.tv_send).performClick()
        // Waits for a reply with status 0; only then must the box be cleared and the time tag
        // hidden.
        waitFor { synchronized(replies) { replies.any { it.status == 0 } } }
        assertEquals("", activity.findViewById<EditText>(R.id.ed_msg).text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_time_tag).visibility)
    }

    @Test
    fun editedCaptionIsSentAndComesBackInTheDetail() {
        val activity = open()
        // The edit applies to the caption at the current position, so that is set to 1 first.
        activity.currentPositionOfCaptionList = 1
        activity.showUserEditDialog(activity.mainCaptionList[1].content, "", true)
        val dialog = DialogManager.instance.dialog!!
        dialog.findViewById<EditText>(R.id.ed_caption).setText("The market opens at eight.")
        dialog.findViewById<View>(R.id.tv_ok).performClick()

        // The edited text is set locally at once; the server's detail is polled until it contains
        // the same text.
        assertEquals("The market opens at eight.", activity.mainCaptionList[1].contentUserEdit)
        waitFor {
            stand.post("video/detail", JsonObject().apply {
                addProperty("userID", me.get("userID").asString); addProperty("accessKey", me.get("accessKey").asString)
                addProperty("videoID", "v1"); addProperty("type", 0)
            }).toString().contains("The market opens at eight.")
        }
    }

    @Test
    fun shareButtonOpensTheChooserWithTheVideoLink() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val activity = open()
        activity.findViewById<CustomActionBar>(R.id.CustomActionBar).findViewById<View>(R.id.img_2).performClick()
        var chooser: Intent? = null
        // The chooser is caught inside the lambda, because reading nextStartedActivity takes it
        // off the queue.
        waitFor { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        // The chooser wraps the send intent in EXTRA_INTENT; its text is a link whose query
        // carries the video ID and the video URL.
        val link = Uri.parse(chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("v1", link.getQueryParameter("id"))
        assertEquals("https://www.youtube.com/watch?v=stubVideo01", link.getQueryParameter("link"))
    }

    private fun open(): YouTubeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), YouTubeActivity::class.java)
            .putExtra("VideoID", "v1").putExtra("VideoURL", "https://www.youtube.com/watch?v=stubVideo01")
            .putExtra("VideoTitle", "Morning at the market").putExtra("Thumbnails", "")
        val activity = Robolectric.buildActivity(YouTubeActivity::class.java, intent).setup().get()
        // The six captions and the rendered rows come from the server, so open() waits for them.
        waitFor { activity.player != null && activity.mainCaptionList.size == 6 && activity.findViewById<ListView>(R.id.captionListView).childCount > 1 }
        return activity
    }
}
