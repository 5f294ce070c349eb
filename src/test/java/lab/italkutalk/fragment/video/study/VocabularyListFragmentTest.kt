package lab.italkutalk.fragment.video.study

import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lab.italkutalk.R
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class VocabularyListFragmentTest {
    class HostActivity : BaseActivity()

    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private val dataManager = DataManager.instance
    private val defaultServer = dataManager.serverUrl
    private lateinit var me: JsonObject
    private val sentences = listOf("Good morning, everyone.", "How much are the oranges?", "Is it far from here?")

    @Before
    fun start() {
        server = StubServer.start(0)
        dataManager.serverUrl = server.baseUrl()
        dataManager.initDataStore(RuntimeEnvironment.getApplication())
        val guest = JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl() + "api/GetGuestKey").build())
            .execute().body()!!.string()).asJsonObject.get("guestKey").asString
        me = post("register/verify", JsonObject().apply { addProperty("guestKey", guest); addProperty("kind", 1); addProperty("uid", "me") })
        dataManager.sp?.userID = me.get("userID").asString
        dataManager.sp?.accessKey = me.get("accessKey").asString
        dataManager.sp?.learningLanguage = 2
        // Collected one by one from the seeded English videos, so the newest comes first.
        sentences.forEach { caption ->
            post("video/caption/collection", signedIn().apply {
                addProperty("mode", 1)
                add("info", JsonArray().apply { add(JsonObject().apply {
                    addProperty("vocabularyID", ""); addProperty("videoID", if (caption.startsWith("Is")) "v2" else "v1")
                    addProperty("caption", caption); addProperty("language", 2)
                }) })
            })
            Thread.sleep(5)
        }
    }

    @After
    fun stop() {
        dataManager.deleteObservers()
        dataManager.closeDatabase()
        server.stop()
        dataManager.serverUrl = defaultServer
    }

    @Test
    fun collectedSentencesShowAndAnUncollectedOneIsDeletedOnTheServer() {
        val fragment = open()
        val listView = fragment.requireView().findViewById<ListView>(R.id.listView)
        assertEquals(sentences.reversed(), (0 until listView.adapter.count).map { captionAt(listView, it) })

        listView.adapter.getView(0, null, listView).findViewById<ImageView>(R.id.img_collection).performClick()
        waitFor { fragment.hasDeleteList }
        assertEquals(sentences.take(2), collectedOnServer())
        // The row stays, drawn as uncollected, until the screen is left.
        assertEquals(3, listView.adapter.count)

        listView.adapter.getView(0, null, listView).findViewById<ImageView>(R.id.img_collection).performClick()
        waitFor { !fragment.hasDeleteList }
        assertEquals(sentences, collectedOnServer().sortedBy { sentences.indexOf(it) })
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
    }

    @Test
    fun translationIntoTheLearningLanguageIsRefused() {
        val fragment = open()
        // translatedLanguage is a position of R.array.translation_list, where 1 is English.
        fragment.translatedLanguage = 1
        val sample = TextView(fragment.mActivity).apply { text = sentences[0] }
        val translation = TextView(fragment.mActivity)
        fragment.setGoogleTranslation(sample, translation, ImageView(fragment.mActivity))
        assertEquals(fragment.getString(R.string.can_not_translate_the_same_language), translation.text.toString())
    }

    private fun captionAt(listView: ListView, position: Int) =
        listView.adapter.getView(position, null, listView).findViewById<TextView>(R.id.tv_caption).text.toString()

    private fun collectedOnServer() = post("study/vocabulary/list", signedIn().apply {
        addProperty("sort", 1); addProperty("language", 2); addProperty("keyword", "")
    }).getAsJsonArray("list").map { it.asJsonObject.get("vocabulary").asString }

    private fun open(): VocabularyListFragment {
        // The screen shows its stored list first and then the server's; the store is opened here
        // so that its (empty) answer comes before the server's, as on a phone.
        val stored = java.util.concurrent.CountDownLatch(1)
        val observer = java.util.Observer { _, _ -> stored.countDown() }
        dataManager.addObserver(observer)
        dataManager.getVocabularyRecord(2)
        stored.await(10, java.util.concurrent.TimeUnit.SECONDS)
        dataManager.deleteObserver(observer)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = VocabularyListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.list.size == sentences.size }
        return fragment
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in time", condition())
    }

    private fun signedIn() = JsonObject().apply {
        addProperty("userID", me.get("userID").asString)
        addProperty("accessKey", me.get("accessKey").asString)
    }

    private fun post(path: String, body: JsonObject): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + "api/" + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        val reply = JsonParser.parseString(http.newCall(request).execute().body()!!.string()).asJsonObject
        assertEquals(reply.toString(), 0, reply.get("status").asInt)
        return if (reply.has("result") && reply.get("result").isJsonObject) reply.getAsJsonObject("result") else JsonObject()
    }
}
