/*
 * Drives the profile screens reached from MainActivity against a StandInServer: the supply-info
 * form, the basic profile settings and the More dashboard. Each test opens MainActivity, switches
 * a fragment in with Method.switchTo and taps its views. Wherever a tap opens the image cropper,
 * crop() answers it with the fixed picture bytes. The server's user/info reply, read through
 * profile(), then shows what was saved. assertUploaded downloads each stored photo URL and
 * compares the bytes with the picture, so it proves that the upload carried that exact file. The
 * helpers idle the main looper after triggering UI work, so that posted work runs before the next
 * step.
 */
package lab.italkutalk.fragment.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.shownRowsBeside
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.fragment.login.register.SupplyInfoFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject
    /**
     * Set by openMain(); show() and crop() both use it, so openMain must run first in each test.
     */
    private lateinit var main: MainActivity
    // A 1x1 PNG.
    private val picture = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

    /** Robolectric's legacy graphics can't decode a picture file, so the form's preview of it is left out here. */
    @Implements(ImageView::class)
    class NoFilePreview : ShadowView() {
        // A no-op, so the view keeps no picture while the rest of the form goes on running; only
        // tests that name this shadow in @Config get it.
        @Implementation
        protected fun setImageURI(uri: Uri?) = Unit
    }

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
        val app = RuntimeEnvironment.getApplication()
        // Skips initializeApp when a FirebaseApp is already registered for this application.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    @After
    fun stop() = stand.stop()

    @Test
    @Config(shadows = [NoFilePreview::class])
    fun supplyInfoSendsTheFullFormWithTheUploadedPhoto() {
        openMain()
        // The form opens with an empty name and photo; the test types the name, and the region and
        // language come from the picker taps below.
        val form = show(SupplyInfoFragment(), Bundle().apply { putString("Name", ""); putString("Photo", ""); putString("Email", "amy@mail.example") })
        form.requireView().findViewById<EditText>(R.id.ed_name).setText("Amy")
        form.requireView().findViewById<View>(R.id.img_photo).performClick()
        // Answers the crop screen that the photo tap just opened.
        crop()
        // Position 2 of the countries list; the saved nationality asserted below is 3, one above
        // the position, just as language position 1 is saved as 2.
        pick(form.requireView().findViewById(R.id.tv_region), 2)
        pick(form.requireView().findViewById(R.id.tv_native_language), 1)
        // The form's view is rebuilt on return and shows the picks.
        assertEquals(main.resources.getStringArray(R.array.countries)[2], form.requireView().findViewById<TextView>(R.id.tv_region).text.toString())
        assertEquals(main.resources.getStringArray(R.array.languages)[1], form.requireView().findViewById<TextView>(R.id.tv_native_language).text.toString())
        // tv_text is the form's submit control.
        form.requireView().findViewById<View>(R.id.tv_text).performClick()

        // Waiting for the locally stored name gives the asynchronous submit time to reach the
        // server before the profile is read back.
        waitFor { DataManager.instance.sp?.name == "Amy" }
        val info = profile()
        assertEquals("Amy", info.get("userName").asString)
        assertEquals(3, info.get("nationality").asInt)
        assertEquals(2, info.get("primaryLanguage").asInt)
        assertUploaded(info.get("userPhoto").asString)
        // An empty back stack shows that the form closed itself after submitting.
        waitFor { main.supportFragmentManager.backStackEntryCount == 0 }
    }

    @Test
    fun editBasicProfileNeedsAnAvatarThenSavesItWithTheName() {
        // Seeds a full profile with no avatar, so the settings screen has a name to load and the
        // avatar check is reached.
        stand.post("register/supplyinfo", signedIn(me).apply {
            addProperty("name", "Mei"); addProperty("email", "mei@mail.example"); addProperty("gender", 2)
            addProperty("nationality", 1); addProperty("primaryLanguage", 2)
        })
        openMain()
        val setting = show(SettingFragment(), null)
        val name = setting.requireView().findViewById<EditText>(R.id.ed_name)
        // The name arrives from an asynchronous load; the edits below must wait for it, or the
        // load could overwrite them.
        waitFor { name.text.toString() == "Mei" }

        val ok = setting.requireView().findViewById<View>(R.id.tv_text)
        name.setText("")
        ok.performClick()
        // An empty name is refused first: the toast ends with the nickname label in parentheses.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(${main.getString(R.string.nick_name)})"))
        name.setText("Mei Lin")
        ok.performClick()
        // With a name in place, the next missing field reported is the avatar, so the name check
        // runs before the avatar check.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(${main.getString(R.string.avatar)})"))

        setting.requireView().findViewById<View>(R.id.img_person).performClick()
        crop()
        // The avatar crop must finish and show its camera icon before the background picture is
        // picked.
        waitFor { setting.requireView().findViewById<View>(R.id.img_camera).visibility == View.VISIBLE }
        setting.requireView().findViewById<View>(R.id.img_background).performClick()
        crop()
        // Waiting for the camera animation to clear lets the wall picture's handling finish before
        // saving.
        waitFor { setting.requireView().findViewById<View>(R.id.img_camera_bg).animation == null }
        ok.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.success_modify) }
        // Name, avatar and wall photo are all read back from one user/info reply.
        val info = profile()
        assertEquals("Mei Lin", info.get("userName").asString)
        assertUploaded(info.get("userPhoto").asString)
        assertUploaded(info.get("userWallPhoto").asString)
    }

    @Test
    fun moreDashboardEditsTheMoodAndAvatarAndKeepsDonateBehindTheAdSetting() {
        // Only a name is supplied, so the account has no avatar, and the avatar tap at the end
        // asks for one.
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        stand.post("user/mood/edit", signedIn(me).apply { addProperty("moodMessage", "Hello") })
        openMain()
        // Turned off after MainActivity starts and before the dashboard is shown, so the donate
        // tap gives a coming-soon toast instead of opening an activity.
        DataManager.instance.sp?.adAllow = false
        val more = show(MoreFragment(), null)
        // Nothing in this commit opens the dashboard; it fills from the next user info reply.
        DataManager.instance.doUserInfo(UserInfoReq())
        val mood = more.requireView().findViewById<TextView>(R.id.tv_mood_msg)
        waitFor { mood.text.toString() == "Hello" }

        more.requireView().findViewById<View>(R.id.img_donate).performClick()
        assertEquals(main.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast())
        // The donate tap started no activity.
        assertNull(shadowOf(main).nextStartedActivity)
        // The logout dialog shows only the rows this screen binds.
        more.requireView().findViewById<View>(R.id.img_1).performClick()
        // The rows are listed in the dialog's order: review, practice, logout.
        assertEquals(listOf(R.id.ll_review, R.id.ll_practice, R.id.ll_logout), shownRowsBeside(R.id.ll_logout))
        assertEquals(main.getString(R.string.logout), DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_logout).text.toString())
        // Closes the logout dialog, so the mood dialog opened next is the one that
        // DialogManager.instance.dialog holds.
        DialogManager.instance.dismissAll()

        mood.performClick()
        val dialog = DialogManager.instance.dialog!!
        val edit = dialog.findViewById<EditText>(R.id.ed_mood)
        assertEquals("Hello", edit.text.toString())
        // The delete icon clears the field before the new text is typed.
        dialog.findViewById<View>(R.id.img_mood_delete).performClick()
        assertEquals("", edit.text.toString())
        edit.setText("Learning every day")
        dialog.findViewById<View>(R.id.tv_mood_save).performClick()
        waitFor { mood.text.toString() == "Learning every day" }
        // Read back from the server, which shows that the save reached it and not only the label.
        assertEquals("Learning every day", profile().get("moodMessage").asString)

        // Without an avatar, a tap asks for one and uploads the cropped picture.
        more.requireView().findViewById<View>(R.id.img_avatar).performClick()
        // tv_yes accepts the prompt for an avatar and opens the crop screen that crop() answers.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        crop()
        // The upload is asynchronous, so the server profile is polled until a photo URL appears.
        waitFor { profile().get("userPhoto").asString.isNotEmpty() }
        assertUploaded(profile().get("userPhoto").asString)
    }

    /**
     * Builds and starts MainActivity, then runs the work its start-up posted to the main looper.
     */
    private fun openMain() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Switches the fragment into MainActivity with optional arguments and idles the looper until
     * it is shown.
     */
    private fun show(fragment: Fragment, args: Bundle?): Fragment {
        Method.switchTo(main, fragment, args)
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /** Answers the crop screen the last tap opened with a picked picture. */
    private fun crop() {
        // The last activity that MainActivity started for a result is the crop request made by the
        // tap.
        val request = shadowOf(main).nextStartedActivityForResult
        // The cropper is built from that same intent, so it starts its own picker request, which
        // is answered next.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        val file = File(main.cacheDir, "face.png").apply { writeBytes(picture) }
        // Writes the picture to the cache and hands its file URI to the cropper, as a picker
        // result would.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Passes the cropper's result code and intent back to MainActivity as the answer to the
        // original request.
        shadowOf(main).receiveResult(request.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps [field] and picks entry [position] of the search list it opens. */
    private fun pick(field: View, position: Int) {
        field.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The search list takes the place of the form in fl_fragment, which is why the form's view
        // is rebuilt on return.
        val search = main.supportFragmentManager.findFragmentById(R.id.fl_fragment) as SearchFragment
        // The view is null and the row id 0; only the position counts here.
        search.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun profile(): JsonObject = stand.post("user/info", signedIn(me))

    private fun assertUploaded(url: String) {
        // The URL must sit under the server's picture path; on failure the URL is the assertion
        // message.
        assertTrue(url, url.startsWith(stand.server.baseUrl() + "s3/picture/"))
        // A plain blocking fetch; body()!! fails the test if the response has no body.
        val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        assertArrayEquals(picture, body)
    }
}
