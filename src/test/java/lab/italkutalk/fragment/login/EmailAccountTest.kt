/*
 * Walks the email account flows through MainActivity's fragments: register, verify and fill the
 * profile, sign in with a wrong and a right password, reset a forgotten password, and reject bad
 * input. start clears the stored account and waits until an accessKey is stored, so every test
 * begins with no signed-in user. Verification codes come from stand.server.lastEmailCode. open
 * switches fragments and drains the main looper, shown returns whatever sits in fl_fragment, and
 * fill types into the current form and taps send.
 */
package lab.italkutalk.fragment.login

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.login.register.EmailRegisterFragment
import lab.italkutalk.fragment.login.register.EmailVerifyFragment
import lab.italkutalk.fragment.login.register.SupplyInfoFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailAccountTest {
    private lateinit var stand: StandInServer
    private val dataManager = DataManager.instance
    private lateinit var main: MainActivity

    @Before
    fun start() {
        stand = StandInServer()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // Clearing before MainActivity is built means the accessKey the wait sees was obtained
        // during this test.
        dataManager.sp?.clear()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { dataManager.sp?.accessKey?.isNotEmpty() == true }
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun registerVerifyThenSignInWithWrongAndRightPassword() {
        open(EmailRegisterFragment())
        // On EmailRegisterFragment, fill sends the registration, and the verify screen follows.
        fill("amy@mail.example", "secret123")
        waitFor { shown() is EmailVerifyFragment }
        // The code the server recorded for that address is typed in.
        shown().requireView().findViewById<EditText>(R.id.ed_verification).setText(stand.server.lastEmailCode("amy@mail.example"))
        shown().requireView().findViewById<TextView>(R.id.tv_send).performClick()
        waitFor { shown() is SupplyInfoFragment }
        // Reaching SupplyInfoFragment means a userID has been stored for the new account.
        val userID = dataManager.sp!!.userID
        assertTrue(userID.isNotEmpty())

        // The profile form refuses to send with the name empty.
        shown().requireView().findViewById<TextView>(R.id.tv_text).performClick()
        // Tapping tv_text with the name empty gives a toast that mentions the nick_name string.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(main.getString(R.string.nick_name)))

        settle() // the registration screens' replies still in flight, before the account is cleared
        // Clearing the account and asking for a new guest key takes the app back to a user with no
        // userID before the sign-in.
        dataManager.sp?.clear()
        dataManager.doGuestKey()
        waitFor { dataManager.sp?.accessKey?.isNotEmpty() == true }
        open(LoginWithEmailFragment())
        fill("amy@mail.example", "wrong-password")
        // The send button turning enabled again marks the wrong-password attempt as finished.
        waitFor { shown().requireView().findViewById<TextView>(R.id.tv_send).isEnabled }
        // The elvis turns a missing store into "", so the check only needs no userID to be stored.
        assertEquals("", dataManager.sp?.userID ?: "")
        fill("amy@mail.example", "secret123")
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.sign_in_successful) }
        // The right password brings back the same userID the registration made.
        assertEquals(userID, dataManager.sp?.userID)
    }

    @Test
    fun forgotPasswordResetsIt() {
        open(EmailRegisterFragment())
        fill("ben@mail.example", "secret123")
        waitFor { shown() is EmailVerifyFragment }
        shown().requireView().findViewById<EditText>(R.id.ed_verification).setText(stand.server.lastEmailCode("ben@mail.example"))
        shown().requireView().findViewById<TextView>(R.id.tv_send).performClick()
        waitFor { shown() is SupplyInfoFragment }
        // Same registration as above; the userID is kept for the final check.
        val userID = dataManager.sp!!.userID

        open(LoginWithEmailFragment())
        shown().requireView().findViewById<TextView>(R.id.tv_forgot).performClick()
        waitFor { shown() is SendEmailFragment }
        shown().requireView().findViewById<EditText>(R.id.ed_email).setText("ben@mail.example")
        shown().requireView().findViewById<TextView>(R.id.tv_send).performClick()
        waitFor { shown() is ResetPasswordFragment }
        val view = shown().requireView()
        view.findViewById<EditText>(R.id.ed_verification).setText(stand.server.lastEmailCode("ben@mail.example"))
        view.findViewById<EditText>(R.id.ed_password).setText("newpass456")
        view.findViewById<EditText>(R.id.ed_password2).setText("newpass456")
        view.findViewById<TextView>(R.id.tv_send).performClick()
        waitFor { shown() is LoginWithEmailFragment }

        // Emptying userID means the wait below passes only when the new password's sign-in stores
        // it again.
        dataManager.sp?.userID = ""
        // The reset flow ends on LoginWithEmailFragment, so fill types into its fields.
        fill("ben@mail.example", "newpass456")
        waitFor { dataManager.sp?.userID == userID }
    }

    @Test
    fun badEmailOrPasswordFormatSendsNothing() {
        open(EmailRegisterFragment())
        fill("not-an-email", "secret123")
        // Each toast is read right after the click with no wait, so these format checks complete
        // before anything is sent.
        assertEquals(main.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast())
        fill("amy@mail.example", "1")
        assertEquals(main.getString(R.string.password_format_error), ShadowToast.getTextOfLatestToast())
        // With both empty, the email check fails first.
        fill("", "")
        assertEquals(main.getString(R.string.email_format_error), ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(shown() is EmailRegisterFragment)
        // lastEmailCode is null, so the server recorded no code for that address.
        assertEquals(null, stand.server.lastEmailCode("amy@mail.example"))
    }

    private fun open(fragment: Fragment) {
        Method.switchTo(main, fragment)
        idle()
    }

    /**
     * The fragment in fl_fragment; the !! fails the test if none is shown.
     */
    private fun shown(): Fragment = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)!!

    /** Types into the shown form's email and password fields and taps its send button. */
    private fun fill(email: String, password: String) {
        // The view is fetched on each call, so after a screen switch fill targets the new form.
        val view = shown().requireView()
        view.findViewById<EditText>(R.id.ed_email).setText(email)
        view.findViewById<EditText>(R.id.ed_password).setText(password)
        view.findViewById<TextView>(R.id.tv_send).performClick()
    }

    /**
     * Runs every task queued on Robolectric's paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
