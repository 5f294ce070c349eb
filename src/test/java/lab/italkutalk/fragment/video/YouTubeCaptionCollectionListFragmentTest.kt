/*
 * Opens YouTubeActivity on v1 and then its bottom sheet YouTubeCaptionCollectionListFragment of
 * collected words, against a StandInServer. start() collects "market" under v1 and "station" under
 * v2 and stores a translation for each. The tests check that only v1's word is listed with its
 * translation and spoken by the speaker, that an edit and an uncollect reach the server, and that
 * the related-sentence dialog lists one sentence from the app's videos and one from YouGlish, also
 * for typed search text. row() builds views straight from the sheet's adapter, and dialog views
 * come from DialogManager's dialog, the one opened by the click just before.
 */
package lab.italkutalk.fragment.video

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.StartJobsTest
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.manager.DialogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class YouTubeCaptionCollectionListFragmentTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        // Stored translations: the sheet's own batch translation needs the translate client's token
        // endpoint, which credentials.json fixes at port 8080.
        for ((video, word) in listOf("v1" to "market", "v2" to "station")) {
            // The new vocabularyID is read from the first entry of the collect response's info
            // array.
            val id = collect(video, word).getAsJsonArray("info")[0].asJsonObject.get("vocabularyID").asString
            // Both words get the same stored translation; only the v1 word's row is checked
            // against it.
            stand.post("study/vocabulary/translated", signedIn(me).apply {
                add("translatedList", JsonArray().apply { add(JsonObject().apply { addProperty("vocabularyID", id); addProperty("translated", "市場") }) })
            })
        }
    }

    @After
    fun stop() = stand.stop()

    @Test
    @Config(shadows = [StartJobsTest.VoiceShadow::class])
    fun onlyThisVideosCollectedWordsAreListedWithTheirTranslation() {
        val sheet = open()
        waitFor { sheet.collectionList.isNotEmpty() }
        // Exactly one row: station belongs to v2 and must not appear under v1.
        assertEquals(1, sheet.collectionList.size)
        assertEquals("market", row(sheet, 0).findViewById<TextView>(R.id.tv_caption).text.toString())
        assertEquals("市場", row(sheet, 0).findViewById<TextView>(R.id.tv_result).text.toString())

        // Record before any speech only asks for the microphone; the normal-speed speaker says the word.
        row(sheet, 0).findViewById<View>(R.id.img_record).performClick()
        // The US locale is marked available before the speaker is tapped, so the speech engine can
        // speak it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        row(sheet, 0).findViewById<View>(R.id.img_speaker).performClick()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init success is delivered by hand; the word is only spoken after onInit.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("market", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun editIsSentAndTheStarUncollectsAndSearchShowsRelatedSentences() {
        val sheet = open()
        row(sheet, 0).findViewById<View>(R.id.img_edit).performClick()
        DialogManager.instance.dialog!!.findViewById<EditText>(R.id.ed_voc).setText("Market")
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_save).performClick()
        // The server list is polled until the edited word shows up.
        waitFor { words().contains("Market") }
        // The row shows the edited word too, not only the server.
        assertEquals("Market", row(sheet, 0).findViewById<TextView>(R.id.tv_caption).text.toString())

        // The star removes the word; cancelList then records its position, 0.
        row(sheet, 0).findViewById<View>(R.id.img_collection).performClick()
        waitFor { !words().contains("Market") }
        assertEquals(listOf(0), sheet.cancelList)

        row(sheet, 0).findViewById<View>(R.id.img_video).performClick()
        // One sentence from this app's videos, then one from YouGlish.
        waitFor { DialogManager.instance.dialog?.findViewById<TextView>(R.id.tv_position)?.text?.toString() == "1/2" }
        // The sentence itself is shown once the web player in the dialog is ready, which needs a real WebView.
        assertEquals("The market opens at seven.", sheet.serverList.single().sentence)
        // A sentence from this app's videos is played in the video screen, not on YouTube.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.img_gotovideo).performClick()
        // For a sentence from the app's videos the dialog shows the pay_go_video text.
        assertEquals(sheet.getString(R.string.pay_go_video), DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_goto_video).text.toString())
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_save).performClick()
        StandInServer.settle()
        // Saving in that dialog is expected to close the sheet, so after settle it is no longer
        // added.
        assertEquals(false, sheet.isAdded)
    }

    @Test
    fun typedSearchTextIsLookedUpOnYouGlishToo() {
        val sheet = open()
        row(sheet, 0).findViewById<View>(R.id.img_video).performClick()
        waitFor { DialogManager.instance.dialog?.findViewById<TextView>(R.id.tv_position)?.text?.toString() == "1/2" }
        DialogManager.instance.dialog!!.findViewById<View>(R.id.img_seventh).performClick() // the search panel
        // The same word is written into both text views that the search panel has.
        for (id in listOf(R.id.tv_result, R.id.tv_thirteenth)) DialogManager.instance.dialog!!.findViewById<TextView>(id).text = "station"
        DialogManager.instance.dialog!!.findViewById<View>(R.id.img_search_play).performClick()
        // youglishList fills after an answer arrives, so it is polled before settle and the check
        // on the sentence.
        waitFor { sheet.youglishList.isNotEmpty() }
        StandInServer.settle()
        assertEquals(listOf("Excuse me, where is the train station?"), sheet.youglishList.map { it.sentence })
    }

    private fun open(): YouTubeCaptionCollectionListFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), YouTubeActivity::class.java)
            .putExtra("VideoID", "v1").putExtra("VideoURL", "https://www.youtube.com/watch?v=stubVideo01")
            .putExtra("VideoTitle", "Morning at the market").putExtra("Thumbnails", "")
        val activity = Robolectric.buildActivity(YouTubeActivity::class.java, intent).setup().get()
        // Waits until the captions and the collected words are both loaded, so the sheet opens
        // with rows.
        waitFor { activity.mainCaptionList.size == 6 && activity.collectionCaptionList.isNotEmpty() }
        activity.findViewById<View>(R.id.img_collection_list).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // single() fails if the click added no sheet or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<YouTubeCaptionCollectionListFragment>().single()
    }

    private fun row(sheet: YouTubeCaptionCollectionListFragment, position: Int): View {
        val list = sheet.requireView().findViewById<ListView>(R.id.bottomListView)
        // A null convertView makes getView build a new row on each call, so every call reflects
        // the adapter's current data.
        return list.adapter.getView(position, null, list as ViewGroup)
    }

    private fun collect(videoID: String, word: String) = stand.collect(me, word, videoID)

    /**
     * Lists the user's vocabulary on the server with sort 0 and language 2 and returns just the
     * words.
     */
    private fun words() = stand.post("study/vocabulary/list", signedIn(me).apply { addProperty("sort", 0); addProperty("language", 2) })
        .getAsJsonArray("list").map { it.asJsonObject.get("vocabulary").asString }
}
