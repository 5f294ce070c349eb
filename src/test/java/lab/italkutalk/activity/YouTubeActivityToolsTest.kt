/*
 * Tests three tools of YouTubeActivity: the save button in the action bar, checked against the
 * server's video study log; the speech-rate dialog, kept in the local settings and on the user's
 * server info; and the long-press word lookup, which translates a selected word and adds it to the
 * vocabulary list. start() registers and signs in "me" on a new StandInServer. open() makes the
 * default Firebase app if there is none, launches the activity with fixed video extras and waits
 * for six captions and more than one list row.
 */
package lab.italkutalk.activity

import android.content.Intent
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YouTubeActivityToolsTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun saveButtonSavesAndUnsavesTheVideo() {
        val activity = open()
        val save = activity.findViewById<CustomActionBar>(R.id.CustomActionBar).findViewById<View>(R.id.img_3)
        // The first click saves and the second unsaves; each waits for isCollection to change, and
        // the server log must agree.
        save.performClick()
        waitFor { activity.isCollection }
        assertEquals(listOf("v1"), saved())
        // The toast is the collection string, a space, then the video string.
        assertEquals(activity.getString(R.string.collection) + " " + activity.getString(R.string.video), ShadowToast.getTextOfLatestToast())

        save.performClick()
        waitFor { !activity.isCollection }
        assertEquals(emptyList<String>(), saved())
    }

    @Test
    fun speechRateIsStoredInTenthsAndSent() {
        // The user gets a name on the server before the activity opens.
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        val activity = open()
        activity.findViewById<CustomActionBar>(R.id.CustomActionBar).findViewById<View>(R.id.img_1).performClick()
        val dialog = DialogManager.instance.dialog!!
        // Progress 57 must show "0.5", and that same value is saved in sp and on the server.
        dialog.findViewById<SeekBar>(R.id.sb_rate).progress = 57
        assertEquals("0.5", dialog.findViewById<TextView>(R.id.tv_rate).text.toString())
        dialog.findViewById<View>(R.id.tv_ok).performClick()

        assertEquals(0.5f, DataManager.instance.sp!!.speakRate)
        // The server copy is written asynchronously, so user/info is polled.
        waitFor { stand.post("user/info", signedIn(me)).get("speakRate").asDouble == 0.5 }
    }

    @Test
    fun wordSelectedInACaptionIsTranslatedAndCollected() {
        // Server language 3 is Japanese; the translate stand-in tags its answer with the target.
        stand.post("study/vocabulary/language", signedIn(me).apply { addProperty("language", 3) })
        val activity = open()
        val captions = activity.findViewById<ListView>(R.id.captionListView)
        // A long press on the main text of row 1 opens the caption dialog; the child index is
        // adjusted by the first visible row.
        captions.getChildAt(1 - captions.firstVisiblePosition).findViewById<View>(R.id.tv_main).performLongClick()
        val dialog = DialogManager.instance.dialog!!
        val caption = dialog.findViewById<TextView>(R.id.tv_caption)
        assertEquals("The market opens at seven.", caption.text.toString())
        // Characters 4 up to 10 of "The market opens at seven." are "market".
        Selection.setSelection(caption.text as Spannable, 4, 10)
        dialog.findViewById<View>(R.id.tv_query).performClick()

        // The answer is tagged with the target language the server was given.
        waitFor { dialog.findViewById<TextView>(R.id.tv_result).text.toString() == "[ja] market" }
        waitFor {
            // The vocabulary list for language 2 must hold exactly the one word "market".
            stand.post("study/vocabulary/list", signedIn(me).apply { addProperty("sort", 0); addProperty("language", 2) })
                .getAsJsonArray("list").map { it.asJsonObject.get("vocabulary").asString } == listOf("market")
        }
    }

    private fun open(): YouTubeActivity {
        val app = RuntimeEnvironment.getApplication()
        // The default Firebase app is made only if none exists, because initializing it twice
        // throws.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        val intent = Intent(app, YouTubeActivity::class.java)
            .putExtra("VideoID", "v1").putExtra("VideoURL", "https://www.youtube.com/watch?v=stubVideo01")
            .putExtra("VideoTitle", "Morning at the market").putExtra("Thumbnails", "")
        val activity = Robolectric.buildActivity(YouTubeActivity::class.java, intent).setup().get()
        waitFor { activity.mainCaptionList.size == 6 && activity.findViewById<ListView>(R.id.captionListView).childCount > 1 }
        return activity
    }

    /**
     * IDs of the saved videos, read from the study log with mode 1 for language 2.
     */
    private fun saved() = stand.post("video/study/log", signedIn(me).apply { addProperty("mode", 1); addProperty("language", 2) })
        .getAsJsonArray("list").map { it.asJsonObject.get("videoID").asString }
}
