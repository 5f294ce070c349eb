/*
 * Checks that a partner can be dismissed from the menu on his home page, once for an eternal
 * partnership and once for a free one. Each test builds the pairing by posting a request from Ken
 * and an answer from me. dismissFromHomePage then signs in, opens Ken's page in Mode 0, and taps
 * the menu, the first popup item and the confirm button. It waits until the page is left and my
 * social list with mode 1 is empty.
 */
package lab.italkutalk.fragment.personal

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomePageDismissTest {
    private lateinit var stand: StandInServer

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // FirebaseApp.initializeApp throws if the default app already exists, so it only runs when
        // none does.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun eternalPartnerIsDismissedFromTheHomePageMenu() {
        val me = stand.register("me")
        val ken = stand.register("ken")
        stand.post("register/supplyinfo", signedIn(ken).apply { addProperty("name", "Ken") })
        // Ken's request with mode 1 and my reply with mode 2 set up the eternal pairing that the
        // page later dismisses.
        stand.post("partner/eternal/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("type", 0) })
        stand.post("partner/eternal/match", signedIn(me).apply { addProperty("partnerID", id(ken)); addProperty("mode", 2); addProperty("type", 0) })
        dismissFromHomePage(me, ken)
    }

    @Test
    fun freePartnerIsDismissedFromTheHomePageMenu() {
        val me = stand.register("me")
        val ken = stand.register("ken")
        stand.post("register/supplyinfo", signedIn(ken).apply { addProperty("name", "Ken") })
        // For a free partnership, both sides post the same mode 1 match with a message.
        stand.post("partner/match", signedIn(ken).apply { addProperty("partnerID", id(me)); addProperty("mode", 1); addProperty("message", "Hi") })
        stand.post("partner/match", signedIn(me).apply { addProperty("partnerID", id(ken)); addProperty("mode", 1); addProperty("message", "Hi") })
        dismissFromHomePage(me, ken)
    }

    /** Opens [ken]'s home page as FriendFragment opens a partner's (Mode 0) and dismisses him from its menu. */
    private fun dismissFromHomePage(me: JsonObject, ken: JsonObject) {
        // Signing in before the activity is built makes me the viewer of Ken's page.
        stand.signIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = HomePageFragment()
        Method.switchTo(main, page, Bundle().apply { putString("UserID", id(ken)); putInt("Mode", 0) })
        // The menu button shows once the partner's info has come.
        waitFor { page.isResumed && page.requireView().findViewById<View>(R.id.img_1).visibility == View.VISIBLE }

        page.requireView().findViewById<View>(R.id.img_1).performClick()
        // The menu opens a popup window; tv_item_first in its content is tapped, and a confirm
        // dialog follows.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<TextView>(R.id.tv_item_first).performClick()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()

        // !== compares identity, so the wait ends once any other fragment, or none, is current.
        waitFor { Method.getCurrentFragment(main) !== page }
        // The server side of the dismissal: my social list with mode 1 no longer holds anyone.
        waitFor { stand.post("social/list", signedIn(me).apply { addProperty("mode", 1) }).getAsJsonArray("list").size() == 0 }
    }
}
