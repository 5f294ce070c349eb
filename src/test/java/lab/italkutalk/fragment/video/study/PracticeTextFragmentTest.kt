/*
 * Drives PracticeTextFragment in Robolectric against a StandInServer holding three collected
 * sentences, and checks both what the rows and dialogs show and what the server keeps afterwards.
 * start registers and signs in an account, sets the learning and translation languages and
 * collects the sentences. Each test then calls open, which stores the server's list locally,
 * attaches the fragment to a bare HostActivity and waits until every row is translated. spell and
 * speak open a row's practice dialog and feed it typed letters or a recognised phrase, while
 * record, listResult, collected and onServer read or write the server directly.
 */
package lab.italkutalk.fragment.video.study

import android.Manifest
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class PracticeTextFragmentTest {
    /**
     * Empty subclass that gives the fragment a BaseActivity host; open builds it with Robolectric.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * Collected in this order in start, so the server's newest-first list is How, Is, Good, which
     * the sort test depends on.
     */
    private val sentences = listOf("Good morning, everyone.", "Is it far from here?", "How much are the oranges?")

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        // Language 2 is also what listResult asks for and what open stores under, and speak
        // expects the recogniser to be asked for "en" under it.
        DataManager.instance.sp?.learningLanguage = 2
        DataManager.instance.sp?.translatedLanguage = 4 // Korean
        sentences.forEach { caption ->
            stand.collect(me, caption)
            // Spaces the collect calls so each sentence is collected after the one before, which
            // keeps the newest-first order fixed.
            Thread.sleep(5)
        }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun rightlySpelledSentenceScoresAHundredAndRecordsACorrectDay() {
        val fragment = open()
        // Rows and the spelling prompt show the translation made on opening, also sent to the server.
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        // Builds every row through the adapter's getView, so the check does not depend on which
        // rows the ListView has laid out.
        assertEquals(fragment.list.map { "[ko] " + it.vocabulary }, (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.tv_topic).text.toString() })
        assertEquals(sentences.map { "[ko] $it" }, sentences.map { onServer(it).get("translated").asString })
        val dialog = spell(fragment, "Is it far from here?", "Is it far from here?")
        assertEquals("[ko] Is it far from here?", dialog.findViewById<TextView>(R.id.tv_topic).text.toString())
        // Every letter typed right gives 100 %.
        assertEquals("100 %", dialog.findViewById<TextView>(R.id.tv_rate).text.toString())
        val answer = dialog.findViewById<TextView>(R.id.tv_correct_result).text as Spanned
        assertEquals("Answer: Is it far from here?", answer.toString())
        // With nothing wrong the answer carries exactly one ForegroundColorSpan, and none of the
        // red ones the wrong-answer test counts.
        assertEquals(1, answer.getSpans(0, answer.length, ForegroundColorSpan::class.java).size)
        // The day count shows up only after some delay, so it is waited for rather than read at
        // once.
        waitFor { dialog.findViewById<TextView>(R.id.tv_count).text.toString() == "Days correct: 1" }
        assertEquals(1, onServer("Is it far from here?").get("spellCorrectDay").asInt)
        // A right spelling leaves status 3; the wrong-answer test expects 2.
        assertEquals(3, onServer("Is it far from here?").get("textPracticeStatus").asInt)
    }

    @Test
    fun recognisedSpeechIsScoredByWordsAndRecorded() {
        val fragment = open()
        val recognised = speak(fragment, "Is it far from here?", "is it far from here")
        assertEquals("[ko] Is it far from here?", recognised.findViewById<TextView>(R.id.tv_topic).text.toString())
        assertEquals("100 %", recognised.findViewById<TextView>(R.id.tv_rate).text.toString())
        waitFor { onServer("Is it far from here?").get("speakCorrectDay").asInt == 1 }
    }

    @Test
    fun wrongAnswersAreMarkedRedScoredAndRecordedAsWrong() {
        val fragment = open()
        // One wrong letter of the 19 compared characters (spaces included, "?" left out).
        val dialog = spell(fragment, "Is it far from here?", "Is it fur from here?")
        // 18 of 19 is 94.7, and the test expects 94, so the share is cut down rather than rounded.
        assertEquals("94 %", dialog.findViewById<TextView>(R.id.tv_rate).text.toString())
        val answer = dialog.findViewById<TextView>(R.id.tv_correct_result).text as Spanned
        // Only spans of the opaque red 0xFFEA0000 count; they mark wrongly typed letters.
        val red = answer.getSpans(0, answer.length, ForegroundColorSpan::class.java).filter { it.foregroundColor == 0xFFEA0000.toInt() }
        // The red span lies on the answer's letter, the "a" of "far", not on the typed "u".
        assertEquals(listOf("a"), red.map { answer.subSequence(answer.getSpanStart(it), answer.getSpanEnd(it)).toString() })
        waitFor { onServer("Is it far from here?").get("textPracticeStatus").asInt == 2 }
        assertEquals(0, onServer("Is it far from here?").get("spellCorrectDay").asInt)
        // Closes the spelling dialog so that DialogManager.instance.dialog in speak is the new
        // speech dialog.
        DialogManager.instance.dismissAll()

        // Four of the five words said.
        val spoken = speak(fragment, "Is it far from here?", "is it far from there")
        // 4 of 5 words is 80 %; speech is scored by words, and the right-answer test shows that
        // lower case and a missing "?" cost nothing.
        assertEquals("80 %", spoken.findViewById<TextView>(R.id.tv_rate).text.toString())
        waitFor { onServer("Is it far from here?").get("textSpeakPracticeStatus").asInt == 2 }
        assertEquals(0, onServer("Is it far from here?").get("speakCorrectDay").asInt)
    }

    @Test
    fun sortDialogOrdersByServerOrderAndByDaysSpokenRight() {
        // Type 1, mode 1 gives this sentence one day spoken right before the list loads, so the
        // forget and remember orders differ from the server order.
        record("Is it far from here?", 1, 1)
        val fragment = open()
        fun sortBy(row: Int): List<String> {
            fragment.requireView().findViewById<View>(R.id.img_2).performClick()
            // Each call opens the sort dialog again, clicks one row by id and reads the first two
            // letters of each sentence in fragment.list.
            DialogManager.instance.dialog!!.findViewById<View>(row).performClick()
            return fragment.list.map { it.vocabulary.substring(0, 2) }
        }
        // The server lists the newest first.
        assertEquals(listOf("Ho", "Is", "Go"), sortBy(R.id.ll_asc))
        assertEquals(listOf("Go", "Is", "Ho"), sortBy(R.id.ll_desc))
        // Sentences with no day spoken right come first, Ho and Go in server order, and Is comes
        // last; ll_remember puts Is first.
        assertEquals(listOf("Ho", "Go", "Is"), sortBy(R.id.ll_forget))
        assertEquals(listOf("Is", "Ho", "Go"), sortBy(R.id.ll_remember))
        // Each row says what its order does.
        fragment.requireView().findViewById<View>(R.id.img_2).performClick()
        fun label(row: Int) = (DialogManager.instance.dialog!!.findViewById<LinearLayout>(row).getChildAt(0) as TextView).text.toString()
        // ll_asc is labelled and sorts newest first, and ll_desc gives the reverse.
        assertEquals(listOf("Newest first", "Oldest first"), listOf(label(R.id.ll_asc), label(R.id.ll_desc)))
    }

    @Test
    fun collectToggleAndResetProgressReachTheServer() {
        val fragment = open()
        // Empty text only opens the dialog: nothing is typed and confirm is not clicked, so the
        // dialog stays open for the favourite clicks.
        val dialog = spell(fragment, "Is it far from here?", "")
        dialog.findViewById<View>(R.id.img_favorite).performClick()
        // The first click uncollects the sentence: the fragment keeps it in deleteList, and the
        // server then lists 2 of the 3.
        waitFor { fragment.deleteList.size == 1 }
        assertEquals(2, collected().size)
        dialog.findViewById<View>(R.id.img_favorite).performClick()
        // The second click collects it again, which empties deleteList and brings the server back
        // to 3.
        waitFor { fragment.deleteList.isEmpty() }
        assertEquals(3, collected().size)
        DialogManager.instance.dismissAll()
        // Type 0, mode 1 gives one day spelled right, which the row must show as spellCorrectDay 1
        // before the reset.
        record("Is it far from here?", 0, 1)

        // Settings: translation into Japanese (position 2), then reset progress.
        fragment.requireView().findViewById<View>(R.id.img_1).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_translation).performClick()
        // Picks position 2 of the language list; the fragment keeps 2, while the server reports
        // language 3.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        waitFor { fragment.translatedLanguage == 2 }
        assertEquals(3, stand.post("study/vocabulary/translated/language", signedIn(me)).get("language").asInt)
        settle() // the list the language reloads
        // A lambda, so each call finds the row in the current fragment.list, which the language
        // reload replaces.
        val row = { fragment.list.first { it.vocabulary == "Is it far from here?" } }
        assertEquals(1, row().spellCorrectDay)
        fragment.requireView().findViewById<View>(R.id.img_1).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_reset).performClick()
        // Confirms the reset in its alert; the server's spellCorrectDay for the sentence must drop
        // to 0.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { onServer("Is it far from here?").get("spellCorrectDay").asInt == 0 }
        // The rows show the reset at once.
        waitFor { row().spellCorrectDay == 0 }
    }

    private fun record(sentence: String, type: Int, mode: Int) = stand.post("study/practice/record", signedIn(me).apply {
        // The vocabularyID comes from the server's current list, so the sentence must still be
        // collected when record is called.
        addProperty("vocabularyID", onServer(sentence).get("vocabularyID").asString); addProperty("type", type); addProperty("mode", mode)
    })

    private fun listResult() = stand.post("study/vocabulary/list", signedIn(me).apply {
        // sort 0 lists the newest first; language 2 matches the learning language set in start.
        addProperty("sort", 0); addProperty("language", 2); addProperty("keyword", "")
    })

    private fun collected() = listResult().getAsJsonArray("list").map { it.asJsonObject }

    private fun spell(fragment: PracticeTextFragment, sentence: String, typed: String): View {
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        // Found by text, because open and the sorts leave fragment.list in any order.
        val row = fragment.list.indexOfFirst { it.vocabulary == sentence }
        listView.adapter.getView(row, null, listView).findViewById<View>(R.id.img_spell).performClick()
        val dialog = DialogManager.instance.dialog!!.findViewById<View>(android.R.id.content)
        val grid = dialog.findViewById<GridLayout>(R.id.gl_group)
        // Character i goes to grid cell i; a disabled cell is skipped and its character is
        // dropped, not moved on to the next cell.
        typed.forEachIndexed { i, c ->
            val cell = (grid.getChildAt(i) as LinearLayout).getChildAt(0) as EditText
            if (cell.isEnabled) cell.setText(c.toString())
        }
        if (typed.isNotEmpty()) dialog.findViewById<View>(R.id.btn_confirm).performClick()
        return dialog
    }

    /** Opens the speech dialog of [sentence] and hands [heard] to the app as the recogniser's result. */
    private fun speak(fragment: PracticeTextFragment, sentence: String, heard: String): View {
        // Granted before the click, so the speak button reaches the recogniser this method then
        // reads.
        shadowOf(fragment.requireActivity().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        val row = fragment.list.indexOfFirst { it.vocabulary == sentence }
        listView.adapter.getView(row, null, listView).findViewById<View>(R.id.img_speak).performClick()
        val dialog = DialogManager.instance.dialog!!.findViewById<View>(android.R.id.content)
        // The latest recogniser is the one this dialog made; the ready and result callbacks below
        // go to its listener.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnReadyForSpeech(Bundle())
        // The heard text is passed as the only recognition result.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard)) })
        return dialog
    }

    /**
     * Fetches the whole list on every call, so it sees whatever the fragment has sent so far.
     */
    private fun onServer(sentence: String) = collected().first { it.get("vocabulary").asString == sentence }

    private fun open(): PracticeTextFragment {
        // The list is in the store too, as after an earlier visit, so the stored answer and the
        // server's show the same sentences whichever comes first.
        val res = Gson().fromJson(JsonObject().apply { addProperty("status", 0); add("result", listResult()) }, StudyVocabularyListRes::class.java)
        // Stored under learning language 2, with an empty list as the last argument.
        DataManager.instance.setVocabularyRecord(2, res, arrayListOf())
        settle()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = PracticeTextFragment()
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
