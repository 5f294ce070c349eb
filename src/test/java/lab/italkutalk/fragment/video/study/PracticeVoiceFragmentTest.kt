/*
 * Exercises PracticeVoiceFragment in Robolectric against a StandInServer holding three collected
 * sentences: dictation and speech scoring, the stepping sort button and the settings dialog. start
 * signs in an account, sets the learning and translation languages and collects the sentences one
 * after another. Every test then calls open, which stores the server's list locally, attaches the
 * fragment to HostActivity and waits until every row is translated. row builds a sentence's row
 * view, spell types into its dictation dialog and confirms, and record, listResult and onServer
 * reach the server directly.
 */
package lab.italkutalk.fragment.video.study

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class PracticeVoiceFragmentTest {
    /**
     * Bare BaseActivity subclass that open builds and attaches the fragment to.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * Collected in this order, so newest first gives How, Is, Good, the first order the sort test
     * expects.
     */
    private val sentences = listOf("Good morning, everyone.", "Is it far from here?", "How much are the oranges?")

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        DataManager.instance.sp?.learningLanguage = 2
        DataManager.instance.sp?.translatedLanguage = 4 // Korean
        sentences.forEach { caption ->
            stand.collect(me, caption)
            // Keeps the collect times apart so the newest-first order is the same in every test.
            Thread.sleep(5)
        }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun rightDictationRecordsADay() {
        val fragment = open()
        // Opening translated the sentences and sent the translations to the server.
        assertEquals(sentences.map { "[ko] $it" }, sentences.map { onServer(it).get("translated").asString })
        // Removed and collected again elsewhere after the list was read: the row's vocabularyID still answers.
        stand.post("video/caption/collection", signedIn(me).apply {
            addProperty("mode", 2)
            // Mode 2 with an info array of one vocabularyID removes that sentence from the
            // collection, while the fragment's row keeps the old vocabularyID.
            add("info", JsonArray().apply { add(JsonObject().apply { addProperty("vocabularyID", onServer("Is it far from here?").get("vocabularyID").asString) }) })
        })
        stand.collect(me, "Is it far from here?")
        // Lower-case "is" still scores 100 %, so dictation here ignores case.
        val dialog = spell(fragment, "Is it far from here?", "is it far from here?")
        assertEquals("100 %", dialog.findViewById<TextView>(R.id.tv_correct).text.toString())
        waitFor { dialog.findViewById<TextView>(R.id.tv_count).text.toString() == "Days correct: 1" }
        // onServer finds the entry by its text, not by the row's vocabularyID, so it reads the
        // entry the new collect made.
        assertEquals(1, onServer("Is it far from here?").get("voiceSpellCorrectDay").asInt)
    }

    @Test
    fun recognisedAnswerIsScoredAndRecordedAsSpoken() {
        val fragment = open()
        // Granted before the click that opens the speech dialog and its recogniser.
        shadowOf(fragment.requireActivity().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        row(fragment, "Good morning, everyone.").findViewById<View>(R.id.img_speak).performClick()
        val dialog = DialogManager.instance.dialog!!
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Lower case and no comma, yet the expected score is 100 %.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("good morning everyone")) })
        assertEquals("100 %", dialog.findViewById<TextView>(R.id.tv_rate).text.toString())
        // A right spoken answer is recorded as one voiceSpeakCorrectDay.
        waitFor { onServer("Good morning, everyone.").get("voiceSpeakCorrectDay").asInt == 1 }
    }

    @Test
    fun wrongDictationIsScoredByLettersAndRecordedAsWrong() {
        val fragment = open()
        // Two of the 19 compared characters wrong: 17 / 19.
        val dialog = spell(fragment, "Is it far from here?", "is at far from hare")
        // 17 of 19 is 89.47, shown as 89; the "is" against "Is" is not one of the two wrong
        // letters.
        assertEquals("89 %", dialog.findViewById<TextView>(R.id.tv_correct).text.toString())
        waitFor { onServer("Is it far from here?").get("voicePracticeStatus").asInt == 2 }
        // A wrong dictation leaves voicePracticeStatus 2 and no day counted.
        assertEquals(0, onServer("Is it far from here?").get("voiceSpellCorrectDay").asInt)
    }

    @Test
    fun sortButtonStepsThroughTheOrders() {
        // Type 3 with mode 1 for Is and mode 2 for Good gives the two sentences different spoken
        // records, and How has none.
        record("Is it far from here?", 3, 1)
        record("Good morning, everyone.", 3, 2)
        val fragment = open()
        fun next(): List<String> {
            fragment.requireView().findViewById<View>(R.id.img_2).performClick()
            // Every click moves to the next order, so the four asserts below must run in this
            // sequence.
            return fragment.list.map { it.vocabulary.substring(0, 2) }
        }
        // Server order (newest first), reversed, then by spoken status up and down.
        assertEquals(listOf("Ho", "Is", "Go"), next())
        assertEquals(listOf("Go", "Is", "Ho"), next())
        assertEquals(listOf("Ho", "Go", "Is"), next())
        assertEquals(listOf("Is", "Go", "Ho"), next())
    }

    @Test
    fun settingsSendTheSpeechRateAndTheTranslationLanguage() {
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        val fragment = open()
        fragment.requireView().findViewById<View>(R.id.img_1).performClick()
        // Progress is set directly, then the spinner moves to position 2, and only then is
        // tv_voice_reduce clicked.
        DialogManager.instance.dialog!!.findViewById<SeekBar>(R.id.sb_voice).progress = 57
        DialogManager.instance.dialog!!.findViewById<Spinner>(R.id.sp_language).setSelection(2)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_voice_reduce).performClick()
        // The rate is in DataManager as soon as the click returns; the server's copy has to be
        // waited for.
        assertEquals(0.5f, DataManager.instance.sp!!.speakRate)
        waitFor { stand.post("user/info", signedIn(me)).get("speakRate")?.asDouble == 0.5 }
        // Spinner position 2 reaches the server as language 3, as in the text practice test.
        waitFor { stand.post("study/vocabulary/translated/language", signedIn(me)).get("language")?.asInt == 3 }
        // Lets the list reload that the language change starts finish before stop runs.
        settle()
    }

    private fun row(fragment: PracticeVoiceFragment, sentence: String): View {
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        // Builds a fresh row view for the sentence's current index in fragment.list.
        return listView.adapter.getView(fragment.list.indexOfFirst { it.vocabulary == sentence }, null, listView)
    }

    private fun spell(fragment: PracticeVoiceFragment, sentence: String, typed: String): android.app.Dialog {
        row(fragment, sentence).findViewById<View>(R.id.img_spell).performClick()
        val dialog = DialogManager.instance.dialog!!
        val grid = dialog.findViewById<GridLayout>(R.id.gl_group)
        // Character i goes to cell i; disabled cells are left untouched and their characters
        // dropped.
        typed.forEachIndexed { i, c ->
            val cell = (grid.getChildAt(i) as LinearLayout).getChildAt(0) as EditText
            if (cell.isEnabled) cell.setText(c.toString())
        }
        // Confirm is clicked every time, even when nothing was typed.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        return dialog
    }

    private fun record(sentence: String, type: Int, mode: Int) = stand.post("study/practice/record", signedIn(me).apply {
        // The vocabularyID comes from the server's current entry for the sentence.
        addProperty("vocabularyID", onServer(sentence).get("vocabularyID").asString); addProperty("type", type); addProperty("mode", mode)
    })

    private fun listResult() = stand.post("study/vocabulary/list", signedIn(me).apply {
        addProperty("sort", 0); addProperty("language", 2); addProperty("keyword", "")
    })

    private fun onServer(sentence: String) =
        listResult().getAsJsonArray("list").map { it.asJsonObject }.first { it.get("vocabulary").asString == sentence }

    private fun open(): PracticeVoiceFragment {
        // The list is in the store too, as after an earlier visit, so the stored answer and the
        // server's show the same sentences whichever comes first.
        val res = Gson().fromJson(JsonObject().apply { addProperty("status", 0); add("result", listResult()) }, StudyVocabularyListRes::class.java)
        // Stored under learning language 2, the language listResult asks for.
        DataManager.instance.setVocabularyRecord(2, res, arrayListOf())
        settle()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = PracticeVoiceFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Both answers reshuffle the list, so the rows are read only after both are shown.
        settle()
        // All three sentences are rows once both answers have been shown.
        assertEquals(sentences.size, fragment.list.size)
        // The sentences are translated, and the list reshuffled, before the test goes on.
        waitFor { fragment.list.all { it.translated.isNotEmpty() } }
        settle()
        return fragment
    }
}
