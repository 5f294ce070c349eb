/*
 * Hosts DictionaryFragment in an empty BaseActivity whose content is a frame with id fl_fragment,
 * against a StandInServer where learning and translated language are set to 2 locally and on the
 * server. The tests check that a search shows, collects and copies the word and lists related
 * sentences from the seeded video and from YouGlish, and that the first one plays. They also check
 * that the translation follows the chosen language, that a word already collected is not collected
 * again and its icon removes it, and that text picked in the sample dialog is collected once that
 * dialog is cancelled. search() builds the host only when it is given no view.
 */
package lab.italkutalk.fragment.video.study

import android.content.ClipboardManager
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictionaryFragmentTest {
    /**
     * The empty subclass gives the fragment a host with BaseActivity's behaviour.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * JUnit creates a new test-class instance for each test, so each test gets a fresh fragment.
     */
    private val fragment = DictionaryFragment()

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        DataManager.instance.sp?.learningLanguage = 2
        DataManager.instance.sp?.translatedLanguage = 2
        // The server language matches the local settings; collected() also asks with language 2.
        stand.post("study/vocabulary/language", signedIn(me).apply { addProperty("language", 2) })
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun searchedWordIsShownCollectedAndItsRelatedSentencesPlayedAndCollected() {
        val view = search("oranges")
        assertEquals("oranges", text(view, R.id.tv_result))
        // A word not yet collected is collected by the search.
        waitFor { view.findViewById<View>(R.id.tv_edit).visibility == View.VISIBLE }
        // The search itself collected the word, so the list holds it alone.
        assertEquals(listOf("oranges"), collected())

        view.findViewById<View>(R.id.img_copy_result).performClick()
        // The copy icon is expected to put the result on the system clipboard.
        val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("oranges", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The seeded video's caption, then the same line from YouGlish.
        waitFor { view.findViewById<View>(R.id.group_sample).visibility == View.VISIBLE }
        assertEquals("How much are the oranges?", text(view, R.id.tv_sample))
        assertEquals("1/2", text(view, R.id.tv_position))
        view.findViewById<View>(R.id.img_play).performClick()
        // Playing the first sample is expected to start the player at 15,000 ms or later.
        assertTrue(fragment.player!!.isPlaying && fragment.player!!.currentTimeMillis >= 15_000)
        view.findViewById<View>(R.id.img_next).performClick()
        assertEquals("2/2", text(view, R.id.tv_position))

        view.findViewById<View>(R.id.img_collection_sample).performClick()
        waitFor { collected().size == 2 }
        // Compared as a set, since the order of the list is not asserted.
        assertEquals(setOf("oranges", "How much are the oranges?"), collected().toSet())
    }

    @Test
    fun searchedWordIsTranslatedIntoTheChosenLanguage() {
        // Server language 3 is Japanese; the translate stand-in tags its answer with the target.
        DataManager.instance.sp?.translatedLanguage = 3
        stand.post("study/vocabulary/language", signedIn(me).apply { addProperty("language", 3) })
        val view = search("oranges")
        // The result is polled, because the translation arrives after the search.
        waitFor { text(view, R.id.tv_result) == "[ja] oranges" }
    }

    @Test
    fun collectedWordIsNotCollectedAgainAndItsIconRemovesIt() {
        // "apples" is collected before the search, so the search must not collect it a second
        // time.
        stand.collect(me, "apples", "")
        val view = search("apples")
        waitFor { view.findViewById<View>(R.id.tv_edit).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.img_collection_source).performClick()
        // The source icon removes the word, which hides tv_edit and leaves the server list empty.
        waitFor { view.findViewById<View>(R.id.tv_edit).visibility == View.GONE }
        assertEquals(emptyList<String>(), collected())

        // A word no caption holds gets the no-data hint.
        search("zebra", view)
        // The view of the first search is reused, and the hint is expected to name the missing
        // word.
        waitFor { text(view, R.id.tv_sample_hint).contains("zebra") }
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_sample).visibility)
    }

    @Test
    fun wordPickedFromTheSampleIsLookedUpAndCollectedWhenTheDialogCloses() {
        val view = search("oranges")
        waitFor { view.findViewById<View>(R.id.group_sample).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.img_dictionary).performClick()
        val dialog = DialogManager.instance.dialog!!
        // Selects characters 0 up to 8, exclusive, of the sample: "How much" is 8 characters long.
        Selection.setSelection(dialog.findViewById<TextView>(R.id.ed_input).text as Spannable, 0, 8)
        dialog.findViewById<View>(R.id.tv_edit).performClick()
        assertEquals("How much", dialog.findViewById<TextView>(R.id.tv_done).text.toString())
        // Cancelling the dialog, not a button, is what collects the picked text.
        dialog.cancel()
        waitFor { collected().contains("How much") }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun collected() = stand.post("study/vocabulary/list", signedIn(me).apply {
        addProperty("sort", 0); addProperty("language", 2); addProperty("keyword", "")
    }).getAsJsonArray("list").map { it.asJsonObject.get("vocabulary").asString }

    /** Types [word] in the dictionary (opened in the app's fragment frame unless [open] is given) and queries it. */
    private fun search(word: String, open: View? = null): View {
        // A given view is reused; otherwise a host is built and the fragment is shown in it.
        val view = open ?: fragment.let { fragment ->
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            // The content is replaced by a frame with id fl_fragment, so the view that switchTo
            // targets exists.
            activity.setContentView(FrameLayout(activity).apply { id = R.id.fl_fragment })
            Method.switchTo(activity, fragment)
            // Waits for the fragment's player, which the play check in the first test uses.
            waitFor { fragment.player != null }
            fragment.requireView()
        }
        view.findViewById<EditText>(R.id.ed_input).setText(word)
        view.findViewById<View>(R.id.tv_query).performClick()
        return view
    }
}
