/*
 * Opens YouTubeActivity on v1 against a StandInServer and drives the VideoTestFragment that the
 * collection icon opens at the second caption. The spelling test types into the dialog's letter
 * boxes and checks the marked word, the percentage, and the practice and accomplish counts, both
 * on the fragment's captionList and in the server's video detail. The speech test feeds results
 * through Robolectric's ShadowSpeechRecognizer under two pass marks, and the rate test checks that
 * the rate is both stored and sent. openTest sets the pass mark and caption position on the
 * activity before the click that opens the test, so both are in place when the fragment reads
 * them.
 */
package lab.italkutalk.fragment.video

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.YouTubeActivity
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
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VideoTestFragmentTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    private val sentence = "The market opens at seven."

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun spellingTestMarksTheWrongWordAndRecordsAFail() {
        val test = openTest(0f)
        test.requireView().findViewById<View>(R.id.cl_spell).performClick()
        val boxes = DialogManager.instance.dialog!!.findViewById<ConstraintLayout>(R.id.cl_editText)
        "The markit opens at seven.".forEachIndexed { i, c ->
            val box = (boxes.getChildAt(i) as LinearLayout).getChildAt(0) as EditText
            // Boxes are matched to the sentence by character index; a disabled box is skipped, so
            // nothing is typed for that character.
            if (box.isEnabled) box.setText(c.toString())
        }
        // The confirm button is taken from the dialog that holds the letter boxes.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.btn_confirm).performClick()

        val hint = DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_hint).text as Spanned
        assertEquals(sentence, hint.toString())
        // Only the misspelt word is expected to be covered by a span of the colour that red()
        // looks for.
        assertEquals(listOf("market"), red(hint))
        // Four of the sentence's five words are right, which matches the 80% shown.
        assertEquals("80%", DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_percent).text.toString())
        // Index 1 is the caption the test was opened at; one try has been counted and no success.
        assertEquals(1 to 0, test.captionList[1].spellPractice to test.captionList[1].spellAccomplish)
        // The server copy changes later than the fragment's, so it is polled until the try is
        // counted.
        waitFor { caption().get("spellPractice").asInt == 1 }
        assertEquals(0, caption().get("spellAccomplish").asInt)

        // The right spelling after the wrong one passes and is recorded as right.
        waitFor { test.btnSolutionClick }
        // The loop starts only after the fragment has set btnSolutionClick; the correct letters
        // then go into the same boxes.
        sentence.forEachIndexed { i, c ->
            val box = (boxes.getChildAt(i) as LinearLayout).getChildAt(0) as EditText
            if (box.isEnabled) box.setText(c.toString())
        }
        boxes.rootView.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("100%", DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_percent).text.toString())
        // Both tries are now counted, and only the second one as a success.
        assertEquals(2 to 1, test.captionList[1].spellPractice to test.captionList[1].spellAccomplish)
        waitFor { caption().get("spellAccomplish").asInt == 1 }
    }

    @Test
    fun spokenSentencePassesOnlyAtTheServersPassMarkOrElse85() {
        // Without the microphone permission the pronunciation button does not reach the speech
        // recognizer that speak() answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Four of the five words score 80: below the default mark of 85, above a server mark of 80.
        var test = openTest(0f)
        // Four of the five words are spoken, which the comment above says scores 80.
        speak(test, "the market opens at")
        assertEquals(1 to 0, test.captionList[1].pronouncePractice to test.captionList[1].pronounceAccomplish)
        waitFor { caption().get("pronouncePractice").asInt == 1 }
        assertEquals(0, caption().get("pronounceAccomplish").asInt)

        // A second activity is opened with a pass mark of 80, which a score of 80 meets.
        test = openTest(80f)
        // The screen shows the stored detail or the server's, whichever came last: 0 or 1 tries so far.
        val tries = test.captionList[1].pronouncePractice
        speak(test, "the market opens at")
        // The try count is compared with the value read before speaking, so the test holds
        // whichever detail came last.
        assertEquals(tries + 1 to 1, test.captionList[1].pronouncePractice to test.captionList[1].pronounceAccomplish)
        waitFor { caption().get("pronounceAccomplish").asInt == 1 }
    }

    @Test
    fun speechRateChosenInTheTestIsStoredAndSent() {
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        val test = openTest(0f)
        // img_1 on the action bar opens the speech-rate dialog.
        test.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).findViewById<View>(R.id.img_1).performClick()
        // A seekbar progress of 50 is expected to end up as a stored rate of 0.5.
        DialogManager.instance.dialog!!.findViewById<SeekBar>(R.id.seekbar).progress = 50
        DialogManager.instance.dialog!!.findViewById<View>(R.id.btn_default).performClick()
        assertEquals(0.5f, DataManager.instance.sp!!.speakRate)
        // The rate reaches the server after the stored value, so user/info is polled until it
        // returns 0.5.
        waitFor { stand.post("user/info", signedIn(me)).get("speakRate")?.asDouble == 0.5 }
    }

    /** Opens the video, with the server's pass mark [passMark], and its test at the second caption. */
    private fun openTest(passMark: Float): VideoTestFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), YouTubeActivity::class.java)
            .putExtra("VideoID", "v1").putExtra("VideoURL", "https://www.youtube.com/watch?v=stubVideo01")
            .putExtra("VideoTitle", "Morning at the market").putExtra("Thumbnails", "")
        val activity = Robolectric.buildActivity(YouTubeActivity::class.java, intent).setup().get()
        // Waits until all six captions are loaded and the caption list has more than one child, so
        // position 1 is on screen.
        waitFor { activity.mainCaptionList.size == 6 && activity.findViewById<ListView>(R.id.captionListView).childCount > 1 }
        settle() // both the stored detail and the server's, whichever came first, before the test uses the counts
        // quizPronunceState carries the pass mark; 0 is passed when the server gives none, as the
        // test name describes.
        activity.quizPronunceState = passMark
        activity.currentPositionOfCaptionList = 1
        activity.findViewById<View>(R.id.img_collection).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The test fragment is expected in fl_fragment once the looper has run the click.
        return activity.supportFragmentManager.findFragmentById(R.id.fl_fragment) as VideoTestFragment
    }

    private fun speak(test: VideoTestFragment, words: String) {
        test.requireView().findViewById<View>(R.id.cl_pronunce).performClick()
        // A single recognition candidate holding the spoken words is placed under
        // RESULTS_RECOGNITION.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
        // The latest recognizer is the one created by the click above, so the result reaches the
        // fragment under test.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Fetches v1's detail with type 0 and returns caption 1 of the first result, the same caption
     * the test was opened at.
     */
    private fun caption(): JsonObject = stand.post("video/detail", signedIn(me).apply { addProperty("videoID", "v1"); addProperty("type", 0) })
        .getAsJsonObject("videoInfo").getAsJsonObject("captionResult").getAsJsonArray("results")[0].asJsonObject
        .getAsJsonArray("captions")[1].asJsonObject

    /**
     * Returns, in getSpans order, the text under each ForegroundColorSpan whose colour equals that
     * constant.
     */
    private fun red(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        .filter { it.foregroundColor == 0xFFEA0000.toInt() }.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
}
