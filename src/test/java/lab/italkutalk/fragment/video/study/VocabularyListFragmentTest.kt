package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VocabularyListFragmentTest {
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var me: JsonObject
    private val sentences = listOf("Good morning, everyone.", "How much are the oranges?", "Is it far from here?")

    @Before
    fun start() {
        stand = StandInServer()
        val guest = stand.guestKey()
        me = stand.post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", "me") })
        stand.signIn(me)
        dataManager.sp?.learningLanguage = 2
        dataManager.sp?.translatedLanguage = 4 // Korean
        // Collected one by one from the seeded English videos, so the newest comes first.
        sentences.forEach { caption ->
            stand.collect(me, caption, if (caption.startsWith("Is")) "v2" else "v1")
            Thread.sleep(5)
        }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun collectedSentencesShowAndAnUncollectedOneIsDeletedOnTheServer() {
        val fragment = open()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        assertEquals(sentences.reversed(), (0 until listView.adapter.count).map { captionAt(listView, it) })

        listView.adapter.getView(0, null, listView).findViewById<ImageView>(R.id.img_collection).performClick()
        waitFor { fragment.hasDeleteList }
        assertEquals(sentences.take(2), onServer("vocabulary", sort = 1))
        // The row stays, drawn as uncollected, until the screen is left.
        assertEquals(3, listView.adapter.count)

        listView.adapter.getView(0, null, listView).findViewById<ImageView>(R.id.img_collection).performClick()
        waitFor { !fragment.hasDeleteList }
        assertEquals(sentences, onServer("vocabulary", sort = 1).sortedBy { sentences.indexOf(it) })
    }

    @Test
    fun sortDialogOrdersTheListByTextAndReversesTheServerOrder() {
        val fragment = open()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        fun sortBy(position: Int): List<String> {
            fragment.requireView().findViewById<ImageView>(R.id.img_2).performClick()
            DialogManager.instance.dialog!!.findViewById<ListView>(R.id.listView).performItemClick(null, position, 0)
            return (0 until listView.adapter.count).map { captionAt(listView, it) }
        }
        assertEquals(sentences, sortBy(1))
        assertEquals(sentences.sorted(), sortBy(2))
        assertEquals(sentences.sortedDescending(), sortBy(3))
        assertEquals(sentences.reversed(), sortBy(0))
        // The sentences were collected in their order, so row 1 lists the oldest first and row 0 the newest.
        fragment.requireView().findViewById<ImageView>(R.id.img_2).performClick()
        val rows = DialogManager.instance.dialog!!.findViewById<ListView>(R.id.listView).adapter
        assertEquals(listOf("Newest first", "Oldest first"), listOf(rows.getItem(0), rows.getItem(1)))
    }

    @Test
    fun translationGoesToTheChosenLanguageButNotTheLearningOne() {
        val fragment = open()
        // Sentences without a translation are translated into Korean, shown, sent to the server and stored.
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        val rows = { (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.tv_result).text.toString() } }
        assertEquals(sentences.reversed().map { "[ko] $it" }, rows())
        assertEquals(sentences.reversed().map { "[ko] $it" }, onServer("translated"))
        assertEquals(sentences.reversed().map { "[ko] $it" }, stored().result!!.list.map { it.translated })
        // translatedLanguage is a position of R.array.translation_list, where 1 is English.
        fragment.translatedLanguage = 1
        val sample = TextView(fragment.mActivity).apply { text = sentences[0] }
        val translation = TextView(fragment.mActivity)
        fragment.setGoogleTranslation(sample, translation, ImageView(fragment.mActivity))
        assertEquals(fragment.getString(R.string.can_not_translate_the_same_language), translation.text.toString())
        assertEquals(View.VISIBLE, translation.visibility)

        // Any other language goes to the translate service on the app's server, token included.
        Method.initZhConverterMap(fragment.mActivity)
        fragment.translatedLanguage = 2
        fragment.setGoogleTranslation(sample, translation, ImageView(fragment.mActivity))
        waitFor { translation.text.toString() == "[ja] " + sentences[0] }
    }

    @Test
    fun relatedSentenceFromTheAppIsCopiedAndOpensInTheAppsVideoScreen() {
        val fragment = open()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        listView.adapter.getView(0, null, listView).findViewById<ImageView>(R.id.img_video).performClick()
        waitFor { DialogManager.instance.dialog?.findViewById<View>(R.id.tv_done) != null && fragment.serverList.isNotEmpty() }
        val dialog = DialogManager.instance.dialog!!
        dialog.findViewById<View>(R.id.img_copy).performClick()
        assertEquals(fragment.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.img_gotovideo).performClick()
        assertEquals(fragment.getString(R.string.pay_go_video), dialog.findViewById<TextView>(R.id.tv_goto_video).text.toString())
        dialog.findViewById<View>(R.id.tv_done).performClick()
        val started = shadowOf(fragment.mActivity).nextStartedActivityForResult
        assertEquals(YouTubeActivity::class.java.name, started.intent.component!!.className)
        assertEquals("v2", started.intent.getStringExtra("VideoID"))
        settle()
    }

    @Test
    fun settingsSendTheSpeechRateAndTheTranslationLanguage() {
        stand.post("register/supplyinfo", signedIn().apply { addProperty("name", "Mei") })
        val fragment = open()
        assertEquals(false, fragment.translatedLanguage == 2)
        fragment.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).findViewById<View>(R.id.img_1).performClick()
        DialogManager.instance.dialog!!.findViewById<SeekBar>(R.id.sb_rate).progress = 50
        DialogManager.instance.dialog!!.findViewById<Spinner>(R.id.sp_language).setSelection(2)
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_done).performClick()
        assertEquals(0.5f, dataManager.sp!!.speakRate)
        waitFor { fragment.translatedLanguage == 2 }
        waitFor { stand.post("user/info", signedIn()).get("speakRate")?.asDouble == 0.5 }
        // The list comes again in Japanese: none made yet, so the screen makes them and the server keeps them.
        waitFor { fragment.list.map { it.translated } == sentences.reversed().map { "[ja] $it" } }
        waitFor { onServer("translated") == sentences.reversed().map { "[ja] $it" } }
        settle()
    }

    private fun captionAt(listView: ListView, position: Int) =
        listView.adapter.getView(position, null, listView).findViewById<TextView>(R.id.tv_caption).text.toString()

    /** [field] of each collected sentence in the server's list, in its order [sort] (0 newest first, 1 oldest first). */
    private fun onServer(field: String, sort: Int = 0) = stand.post("study/vocabulary/list", signedIn().apply {
        addProperty("sort", sort); addProperty("language", 2); addProperty("keyword", "")
    }).getAsJsonArray("list").map { it.asJsonObject.get(field).asString }

    private fun stored(): StudyVocabularyListRes {
        var res: Any? = null
        val read = java.util.concurrent.CountDownLatch(1)
        val observer = java.util.Observer { _, arg -> if (arg is LocalData) { res = arg.res; read.countDown() } }
        dataManager.addObserver(observer)
        dataManager.getVocabularyRecord(2)
        read.await(10, java.util.concurrent.TimeUnit.SECONDS)
        dataManager.deleteObserver(observer)
        return res as StudyVocabularyListRes
    }

    private fun open(): VocabularyListFragment {
        // The screen asks the store and the server at once, and a stored (empty) answer that comes
        // last replaces the rows. As on a phone, the store answers first: a server answer that comes
        // first is held until the store's has been handed to the screen. Observers are told newest first.
        val stored = java.util.concurrent.CountDownLatch(1)
        dataManager.addObserver { _, arg -> if (arg is LocalData) stored.countDown() } // told after the screen
        val holdServer = java.util.Observer { _, arg -> if (arg is StudyVocabularyListRes) stored.await(10, java.util.concurrent.TimeUnit.SECONDS) }
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            // The screen starts observing here and asks in onStart; this one is told before it.
            override fun onFragmentActivityCreated(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment, state: android.os.Bundle?) =
                dataManager.addObserver(holdServer)
        }, false)
        val fragment = VocabularyListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.list.size == sentences.size }
        // The screen translates the sentences, sends and stores them; done before the test goes on.
        waitFor { fragment.list.all { it.translated.isNotEmpty() } }
        settle()
        return fragment
    }

    private fun signedIn() = JsonObject().apply {
        addProperty("userID", me.get("userID").asString)
        addProperty("accessKey", me.get("accessKey").asString)
    }
}
