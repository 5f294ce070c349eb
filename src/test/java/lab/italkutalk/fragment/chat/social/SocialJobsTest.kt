/*
 * Runs EternalInviteFragment and QrCodeFragment in an empty BaseActivity host with "me" signed in,
 * and checks what they do. show sets a fragment's arguments and attaches it synchronously. The
 * eternal invite test confirms the acceptance on the server. The QR test compares the shared text
 * with the qrCode the server reports for me, then checks that the image can be saved.
 */
package lab.italkutalk.fragment.chat.social

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.data.user.UserInfoReq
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    /**
     * An empty BaseActivity subclass, used only as the fragment host.
     */
    class HostActivity : BaseActivity()

    private lateinit var stand: StandInServer
    private lateinit var me: JsonObject

    @Before
    fun start() {
        stand = StandInServer()
        me = stand.register("me")
        stand.signIn(me)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun acceptedEternalInviteMakesEternalPartners() {
        val ken = stand.register("ken")
        stand.post("register/supplyinfo", signedIn(ken).apply { addProperty("name", "Ken") })
        stand.post("partner/eternal/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("type", 0) })
        // The fragment takes the inviter from its "UserID" argument.
        val fragment = show(EternalInviteFragment(), Bundle().apply { putString("UserID", id(ken)) })
        val name = fragment.requireView().findViewById<TextView>(R.id.tv_name)
        // Waiting for the name shows ken's info has loaded before the accept button is used.
        waitFor { name.text.toString() == "Ken" }

        fragment.requireView().findViewById<android.view.View>(R.id.img_ok).performClick()
        // The dialog's send completes the acceptance; no message is typed here.
        DialogManager.instance.dialog!!.findViewById<android.view.View>(R.id.tv_send).performClick()

        // The server is polled inside waitFor because the acceptance reply is asynchronous; ken
        // must appear with type 6.
        waitFor {
            stand.post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list")
                .any { it.asJsonObject.get("userID").asString == id(ken) && it.asJsonObject.get("type").asInt == 6 }
        }
    }

    @Test
    fun qrCodeIsSharedAsItsAddress() {
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Mei") })
        val fragment = show(QrCodeFragment(), null)
        // doUserInfo is started by the test after the fragment is shown; the qrCode read from
        // user/info next is what the shared text must equal.
        DataManager.instance.doUserInfo(UserInfoReq())
        val qrCode = stand.post("user/info", signedIn(me)).get("qrCode").asString
        val share = fragment.requireView().findViewById<TextView>(R.id.tv_share)
        var chooser: Intent? = null
        // The click is retried on each poll until an activity is started, since a click before the
        // data arrives may start none; nextStartedActivity consumes the intent it returns.
        waitFor {
            share.performClick()
            chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
            chooser != null
        }
        // The started intent is a chooser that wraps the share intent in EXTRA_INTENT, and its
        // EXTRA_TEXT must be the qrCode.
        assertEquals(qrCode, chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // The address is an image that can be saved.
        shadowOf(fragment.requireActivity().application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fragment.requireView().findViewById<TextView>(R.id.tv_save).performClick()
        // The toast starts with save_in and goes on with the file's place, so only the prefix is
        // compared.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(fragment.getString(R.string.save_in)) == true }
    }

    private fun show(fragment: Fragment, args: Bundle?): Fragment {
        // Arguments are set before the commit so they exist when the fragment is created; null
        // leaves it with none.
        fragment.arguments = args
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }
}
