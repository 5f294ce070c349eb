/*
 * Tests pronunciation scoring in YouTubeActivity, both from the microphone on a caption row and in
 * the practice fragment. start() signs in a new user and grants RECORD_AUDIO, so listening can
 * begin without a permission request. speak() hands one recognized sentence to the most recently
 * created ShadowSpeechRecognizer, so it must follow the click that starts listening. caption()
 * reads a caption's practice and correct counts back from the server's video detail, which is
 * polled until the activity's report has arrived.
 */
package lab.italkutalk.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.fragment.video.YouTubeSpeechFragment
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
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class YouTubeSpeechTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun captionPronunciationIsScoredAndRecordedCorrectOnlyFrom85() {
        val activity = open()
        val listView = activity.findViewById<ListView>(R.id.captionListView)
        // A lambda, so the row view is looked up again for each use instead of holding a child the
        // list may have replaced.
        val row = { listView.getChildAt(1 - listView.firstVisiblePosition) }

        row().findViewById<View>(R.id.img_speech).performClick()
        speak("the market opens at seven")
        // The exact caption scores "100 %", and the server's correct count for caption 1 becomes
        // 1.
        assertEquals("100 %", DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_rate).text.toString())
        waitFor { caption(1).get("correctCount").asInt == 1 }

        // Four of the five words score 80, below the mark: recorded, but not as correct.
        row().findViewById<View>(R.id.img_speech).performClick()
        speak("the market opens at")
        assertEquals("80 %", DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_rate).text.toString())
        // Two attempts are recorded on the server, while the correct count stays at 1; the local
        // caption keeps the same two counts.
        waitFor { caption(1).get("practiceCount").asInt == 2 }
        assertEquals(1, caption(1).get("correctCount").asInt)
        assertEquals(2 to 1, activity.mainCaptionList[1].practiceCount to activity.mainCaptionList[1].correctCount)
    }

    @Test
    fun speakingPracticeScoresTheCaptionAndReturnsItsPosition() {
        val activity = open()
        // Position 1 is set so the practice screen opens on the second caption.
        activity.currentPositionOfCaptionList = 1
        activity.findViewById<View>(R.id.img_speech).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val practice = activity.supportFragmentManager.findFragmentByTag("YouTubeSpeechFragment") as YouTubeSpeechFragment
        val view = practice.requireView()
        assertEquals("The market opens at seven.", view.findViewById<TextView>(R.id.tv_caption).text.toString())

        // img_next moves the practice to caption 2 before recording, and the exact text of caption
        // 2 is spoken.
        view.findViewById<View>(R.id.img_next).performClick()
        view.findViewById<View>(R.id.img_record).performClick()
        speak(activity.mainCaptionList[2].content)
        waitFor { caption(2).get("correctCount").asInt == 1 }
        // The fragment's count shows the count_correct string filled with 1.
        assertEquals(activity.getString(R.string.count_correct, 1), view.findViewById<TextView>(R.id.tv_count).text.toString())

        view.findViewById<View>(R.id.img_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the practice screen hands caption position 2 back to the activity.
        assertEquals(2, activity.currentPositionOfCaptionList)
    }

    private fun open(): YouTubeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), YouTubeActivity::class.java)
            .putExtra("VideoID", "v1").putExtra("VideoURL", "https://www.youtube.com/watch?v=stubVideo01")
            .putExtra("VideoTitle", "Morning at the market").putExtra("Thumbnails", "")
        val activity = Robolectric.buildActivity(YouTubeActivity::class.java, intent).setup().get()
        waitFor { activity.mainCaptionList.size == 6 && activity.findViewById<ListView>(R.id.captionListView).childCount > 1 }
        return activity
    }

    private fun speak(words: String) {
        // One result under RESULTS_RECOGNITION, as the recognizer would report it.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Follows videoInfo, then captionResult, then the first entry of results, then captions at the
     * given index.
     */
    private fun caption(index: Int): JsonObject = stand.post("video/detail", signedIn(me).apply { addProperty("videoID", "v1"); addProperty("type", 0) })
        .getAsJsonObject("videoInfo").getAsJsonObject("captionResult").getAsJsonArray("results")[0].asJsonObject
        .getAsJsonArray("captions")[index].asJsonObject
}
