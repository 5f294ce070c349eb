/*
 * Covers the partner profile screens in MainActivity against a StandInServer: the user's own
 * profile, a current partner, a recommended person and the partner info edit form. start()
 * registers two applicants in regions 1 and 3, signs the first in and launches MainActivity. It
 * then settles, so start-up replies are done before a test opens its screen. show() builds a
 * PartnerInfoFragment from one JSON entry of the partner/detail reply, read into the matching
 * PartnerDetailRes type. Tests confirm each tap by reading partner/detail or partner/info back
 * from the server. shown() reads whatever fragment fills fl_fragment, which is how tests see a
 * screen close or another open.
 */
package lab.italkutalk.fragment.partner

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.fragment.personal.PersonalSettingFragment
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PartnerProfileTest {
    private lateinit var stand: StandInServer
    private lateinit var main: MainActivity
    private lateinit var me: JsonObject
    private lateinit var ben: JsonObject

    @Before
    fun start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        stand = StandInServer()
        // Region 1 for the signed-in user and 3 for the other; partner() uses the region number as
        // the native language too.
        me = partner("me", "Amy", 2, 1)
        ben = partner("ben", "Ben", 1, 3)
        stand.signIn(me)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle() // the start's replies, before a test opens its screen
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun myProfileSwitchesPrivacyAndLearningStatus() {
        // The signed-in user's own card, from the detail reply's user entry; it has no img_ok
        // button.
        val view = show(PartnerDetailRes.User::class.java, detail().get("user")).requireView()
        assertEquals("Amy", view.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.img_ok).visibility)

        view.findViewById<CheckBox>(R.id.cb_privacy).performClick() // checked means private
        // Polls the server until isPublic is false.
        waitFor { !info(me).get("isPublic").asBoolean }
        view.findViewById<Spinner>(R.id.sp_learn_status).setSelection(1)
        // Spinner position 1 is stored as learning status 2.
        waitFor { info(me).get("learningStatus").asInt == 2 }
    }

    @Test
    fun partnerVideoPanelOpensTheirChatRoom() {
        val partner = partnered()
        show(PartnerDetailRes.Partner::class.java, partner).requireView().findViewById<View>(R.id.img_video).performClick()
        waitFor { shown() is ChatRoomFragment }
        assertEquals(partner.asJsonObject.get("roomID").asString, shown()!!.requireArguments().getString("RoomID"))
        // The chat room is opened with room type 4 and the partner's room ID from the detail
        // reply.
        assertEquals(4, shown()!!.requireArguments().getInt("RoomType"))
    }

    @Test
    fun dismissingTheCurrentPartnerEndsThePartnership() {
        val profile = show(PartnerDetailRes.Partner::class.java, partnered())
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.cl_partner_panel).visibility)
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.img_ok).visibility)

        // img_1 of the action bar opens a popup menu.
        profile.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.performClick()
        // Takes the first popup item; a confirmation dialog follows.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<TextView>(R.id.tv_item_first).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        // Done once the server lists no partner and the profile screen has closed.
        waitFor { detail().getAsJsonArray("partner").size() == 0 && shown() !is PartnerInfoFragment }
    }

    @Test
    fun recommendedPersonIsIgnoredOrAwaitsTheReply() {
        // The other user asks first, so the signed-in user sees them as a person who asked.
        stand.post("partner/match", signedIn(ben).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        val asked = show(PartnerDetailRes.Person::class.java, detail().getAsJsonArray("person")[0])
        asked.requireView().findViewById<View>(R.id.img_ignore).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        waitFor { detail().getAsJsonArray("person").size() == 0 && shown() !is PartnerInfoFragment }

        // Now the signed-in user asks the other one, so the card is shown as waiting for a reply.
        stand.post("partner/match", signedIn(me).apply { addProperty("partnerID", id(ben)); addProperty("mode", 1); addProperty("message", "Hi") })
        // waitReply true hides img_ok and shows tv_wait.
        val waiting = show(PartnerDetailRes.Person::class.java, detail().getAsJsonArray("person")[0], true).requireView()
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.img_ok).visibility)
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.tv_wait).visibility)
    }

    @Test
    fun agreeingToSomeoneWhoAskedMakesPartnersAtOnce() {
        stand.post("partner/match", signedIn(ben).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        val asked = show(PartnerDetailRes.Person::class.java, detail().getAsJsonArray("person")[0]).requireView()
        asked.findViewById<View>(R.id.img_ok).performClick()
        DialogManager.instance.dialog!!.findViewById<EditText>(R.id.ed_msg).setText("Glad to")
        // tv_ok sends the agreement with the typed message.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_ok).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.congratulate_become_partner) }
        // Agreeing clears the waiting label.
        assertEquals(View.GONE, asked.findViewById<View>(R.id.tv_wait).visibility)
        // The server lists the one who asked as the partner straight away.
        assertEquals(id(ben), detail().getAsJsonArray("partner")[0].asJsonObject.get("userID").asString)
    }

    @Test
    fun partnerInfoEditIsSentAndShownNextTime() {
        var edit = openEdit()
        // The form comes back from the picker with the pick list as long as the languages array.
        repeat(2) {
            edit.requireView().findViewById<View>(R.id.tv_learn_language).performClick()
            waitFor { shown() is SearchFragment && shown()!!.isResumed }
            val picker = shown()!!.requireView().findViewById<ListView>(R.id.listView)
            assertEquals(main.resources.getStringArray(R.array.languages).size, picker.adapter.count)
            picker.performItemClick(null, 1, 0) // the language already set
            // === checks that the same edit instance comes back and not a new one.
            waitFor { shown() === edit && edit.isResumed }
        }
        // Both boxes are asserted unchecked afterwards, so each tap here turns a checked box off.
        edit.requireView().findViewById<CheckBox>(R.id.cb_public).performClick()
        edit.requireView().findViewById<CheckBox>(R.id.cb_call).performClick()
        edit.requireView().findViewById<EditText>(R.id.ed_skill).setText("Cooking talk")
        edit.requireView().findViewById<View>(R.id.tv_text).performClick() // save
        waitFor { shown() !is PartnerInfoEditFragment }
        assertFalse(info(me).get("isPublic").asBoolean)
        // The learning status saved with the form reads 2 on the server.
        assertEquals(2, info(me).get("learningStatus").asInt)
        assertEquals("Cooking talk" to "[1,3]", introAndRegions()) // no region was picked

        edit = openEdit()
        assertFalse(edit.requireView().findViewById<CheckBox>(R.id.cb_public).isChecked)
        assertFalse(edit.requireView().findViewById<CheckBox>(R.id.cb_call).isChecked)
        // The form shows the stored intro and regions.
        waitFor { edit.requireView().findViewById<EditText>(R.id.ed_skill).text.toString() == "Cooking talk" }
        val countries = main.resources.getStringArray(R.array.countries)
        // Regions 1 and 3 show as countries[0] and countries[2], joined by an ideographic comma;
        // each region number is one above its array index.
        assertEquals("${countries[0]}、${countries[2]}", edit.requireView().findViewById<TextView>(R.id.tv_interest_region).text.toString())
        edit.requireView().findViewById<View>(R.id.tv_text).performClick()
        waitFor { shown() !is PartnerInfoEditFragment }
        // Saving again with no change leaves the intro and regions as they were.
        assertEquals("Cooking talk" to "[1,3]", introAndRegions())
    }

    @Test
    fun editRefusesLearningTheNativeLanguageAndAsksBeforeLeavingChanges() {
        // Native and learning language are both 2, which the form refuses on save.
        stand.post("partner/apply", signedIn(me).apply { addProperty("gender", 2); addProperty("nativeLanguage", 2); addProperty("learningLanguage", 2) })
        val edit = openEdit()
        edit.requireView().findViewById<CheckBox>(R.id.cb_public).performClick()
        // saveAll is called directly instead of through the save button.
        edit.saveAll()
        assertEquals(main.getString(R.string.partner_data_learn_language_the_same_mother_tongue), ShadowToast.getTextOfLatestToast())
        // The refused save sent nothing: isPublic on the server stays true.
        assertTrue(info(me).get("isPublic").asBoolean)

        main.onBackPressed()
        // Back with an unsaved change keeps the form and asks first with the abandon-edit dialog.
        assertTrue(shown() is PartnerInfoEditFragment)
        assertEquals(main.getString(R.string.abandon_edit),
            DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_message).text.toString())
    }

    private fun openEdit(): PartnerInfoEditFragment {
        val setting = PersonalSettingFragment()
        Method.switchTo(main, setting)
        // Waits until the partner row shows its finished text before tapping it.
        waitFor { setting.view?.findViewById<TextView>(R.id.tv_partner)?.text == main.getString(R.string.pay_order_finish) }
        settle()
        setting.requireView().findViewById<View>(R.id.cl_partner).performClick()
        waitFor { shown() is PartnerInfoEditFragment && shown()!!.isResumed }
        return shown() as PartnerInfoEditFragment
    }

    /**
     * Opens PartnerInfoFragment for one entry of the detail reply, read into the given type, and
     * waits until it is resumed.
     */
    private fun show(type: Class<out PartnerDetailRes.BasicData>, info: com.google.gson.JsonElement, waitReply: Boolean = false): Fragment {
        val fragment = PartnerInfoFragment()
        Method.switchTo(main, fragment, Bundle().apply {
            putSerializable("Info", Gson().fromJson(info, type) as java.io.Serializable)
            putBoolean("IsWaitReply", waitReply)
            putInt("MyRegion", 1) // as PartnerFragment passes mine
        })
        waitFor { fragment.isResumed }
        return fragment
    }

    /**
     * Each user asks the other, which makes them partners; the first partner entry is returned.
     */
    private fun partnered(): com.google.gson.JsonElement {
        stand.post("partner/match", signedIn(ben).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        stand.post("partner/match", signedIn(me).apply { addProperty("partnerID", id(ben)); addProperty("mode", 1) })
        return detail().getAsJsonArray("partner")[0]
    }

    private fun shown(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)

    private fun detail() = stand.post("partner/detail", signedIn(me))

    /** My intro and regions as the server holds them, from one detail answer. */
    private fun introAndRegions() = detail().getAsJsonObject("user").let { it.get("skill").asString to it.get("interestRegion").toString() }

    /**
     * Asked as the signed-in user, about the given user's partner info.
     */
    private fun info(user: JsonObject) = stand.post("partner/info", signedIn(me).apply { addProperty("targetID", id(user)) })

    /** A named user in [region] whose partner application is in (the stand-in approves at once). */
    private fun partner(uid: String, name: String, gender: Int, region: Int): JsonObject {
        val user = stand.register(uid)
        stand.post("register/supplyinfo", signedIn(user).apply { addProperty("name", name); addProperty("gender", gender); addProperty("nationality", region) })
        stand.post("partner/apply", signedIn(user).apply {
            addProperty("gender", gender); addProperty("nativeLanguage", region); addProperty("learningLanguage", 2)
            // Skill "hi" and interest regions 1 and 3 are each applicant's starting intro and
            // regions.
            addProperty("skill", "hi"); add("interestRegion", JsonArray().apply { add(1); add(3) })
        })
        return user
    }
}
