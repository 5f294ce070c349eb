/*
 * A screen where the user enters an emailed verification code, running in one of two modes chosen
 * by the fragment arguments. A non-empty "Password" argument selects the sign-up mode: resending
 * repeats doSignUp, and submitting sends doVerify with a Firebase token. Otherwise the email-check
 * mode resends with doVerifyEmail and submits with doCheckEmail. Replies come back through update
 * as Observable notifications and are dispatched by response type. A verified sign-up stores the
 * user in sp and opens SupplyInfoFragment; a verified email stores the address and pops back.
 */
package lab.italkutalk.fragment.login.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.Platform
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.register.SignUpReq
import lab.italkutalk.data.register.SignUpRes
import lab.italkutalk.data.register.VerifyReq
import lab.italkutalk.data.register.VerifyRes
import lab.italkutalk.data.user.CheckEmailReq
import lab.italkutalk.data.user.CheckEmailRes
import lab.italkutalk.data.user.VerifyEmailReq
import lab.italkutalk.fragment.login.LoginWithEmailFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.tryFireBaseGetToken
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class EmailVerifyFragment : ObserverFragment() {
    lateinit var email: String
    private lateinit var passowrd: String
    private var errorString = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys fall back to "", so a bundle without "Password" puts the fragment in
            // email-check mode.
            email = it.getString("Email", "")
            passowrd = it.getString("Password", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_email_verify, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setActionBar()
        // The address is inserted into the formatted "sent to" text.
        requireView().findViewById<TextView>(R.id.tv_email).text = getString(R.string.email_send_to, email)
        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener {
            this.send()
        }

        // 重發驗證
        val content = SpannableString(getString(R.string.verification_code_hint))

        // The span covers the whole hint string, from 0 to its length, so a tap anywhere on it
        // triggers a resend.
        content.setSpan(object : ClickableSpan() {
            override fun onClick(textView: View) {

                // 有passowrd代表註冊
                if (passowrd.isNotEmpty()) {
                    val phoneLanguage = Method.getPhoneLanguageCode()
                    // The resend on the sign-up path repeats the full sign-up request, and its
                    // SignUpRes with status 0 shows the "sent to" toast in update.
                    DataManager.getInstance().doSignUp(SignUpReq(email, passowrd, phoneLanguage))
                } else {
                    DataManager.getInstance().doVerifyEmail(VerifyEmailReq(email))
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Overriding updateDrawState replaces the default link styling with the primary
                // dark colour and no underline.
                ds.color = resources.getColor(R.color.colorPrimaryDark, mActivity.theme)
                ds.isUnderlineText = false
            }
        }, 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.tv_resend).text = content
        // Without LinkMovementMethod the TextView would not pass taps to its ClickableSpan.
        requireView().findViewById<TextView>(R.id.tv_resend).movementMethod = LinkMovementMethod.getInstance()

        // 聯絡email
        val emailContact = requireView().findViewById<TextView>(R.id.tv_email_contact).text.toString()

        val regex = Regex("contact@mail.example")

        // find returns the first match or null, so if the displayed contact text lacks the
        // address, it stays plain and unclickable.
        val matchResult: MatchResult? = regex.find(emailContact)

        if (matchResult != null) {
            val emailMsg = SpannableString(emailContact)

            // MatchResult.range.last is inclusive while the span end is exclusive, so a match over
            // 10..29 gives a span from 10 to 30.
            emailMsg.setSpan(object : ClickableSpan() {
                override fun onClick(textView: View) {

                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // email.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null))
                    val sp = DataManager.getInstance().sp
                    // The stored user name becomes the subject, and a null sp yields the text
                    // "null".
                    intent.putExtra(Intent.EXTRA_SUBJECT, sp?.name.toString())

                    startActivity((Intent.createChooser(intent, "Send email...")))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.colorPrimaryDark, mActivity.theme)
                    ds.isUnderlineText = false
                }
            }, matchResult.range.first, matchResult.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.tv_email_contact).text = emailMsg
            requireView().findViewById<TextView>(R.id.tv_email_contact).movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Each UI change is posted through runOnUiThread, so this dispatcher does not rely on the
     * thread that calls it.
     */
    override fun update(o: Observable?, arg: Any?) {

        if (arg is SignUpRes) {
            mActivity.runOnUiThread {
                when (arg.status) {
                    0 -> {
                        // 驗證信已重新寄出
                        Toast.makeText(mActivity, getString(R.string.email_send_to, email), Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        // Status 1 on either sign-up or verify requests a guest key instead of
                        // changing the screen.
                        DataManager.getInstance().doGuestKey()
                    }
                    24 -> {
                        // showMessage may return null, in which case no click listener is
                        // attached.
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.account_registered_go_login), true)?.setOnClickListener {
                            DialogManager.getInstance().cancelDialog()
                            // The back stack is cleared to its first entry before the login screen
                            // is pushed, so back does not return here.
                            Method.popBackFirst(mActivity)
                            Method.switchTo(mActivity, LoginWithEmailFragment())
                        }
                    }
                }
            }
        } else if (arg is VerifyRes) {
            mActivity.runOnUiThread {
                // The loading dialog is closed and the send button re-enabled for every VerifyRes,
                // whatever its status.
                DialogManager.getInstance().cancelLoading()
                requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
            }

            // Only status 0 with kind 2 counts as success, and kind is then saved as the login
            // type.
            if (arg.status == 0 && arg.result?.kind == 2) {
                mActivity.runOnUiThread { Method.hideKeyBoard(mActivity) }

                // The sp fields are written on the calling thread before the navigation is posted
                // to the UI thread.
                val sp = DataManager.getInstance().sp
                sp?.accessKey = arg.result.accessKey
                sp?.userID = arg.result.userID
                sp?.name = arg.result.userName
                sp?.photo = arg.result.userPhoto
                sp?.email = arg.result.userEmail
                sp?.loginType = arg.result.kind

                mActivity.runOnUiThread {
                    val bundle = Bundle()
                    bundle.putString("Name", arg.result.userName)
                    bundle.putString("Photo", arg.result.userPhoto)
                    bundle.putString("Email", arg.result.userEmail)
                    Method.switchTo(mActivity, SupplyInfoFragment(), bundle)
                }

            } else if (arg.status == 1) {
                DataManager.getInstance().doGuestKey()
            }
        } else if (arg is CheckEmailRes) {
            mActivity.runOnUiThread {
                DialogManager.getInstance().cancelLoading()

                // Any other status only closes the loading dialog and leaves the screen as it is.
                if (arg.status == 0) {
                    val sp = DataManager.getInstance().sp
                    sp?.email = arg.result.userEmail
                    Toast.makeText(mActivity, getString(R.string.verify_success), Toast.LENGTH_SHORT).show()

                    Method.popBackFirst(mActivity)
                }
            }
        } else if (arg is ExceptionLogRes) {

            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    // The error reason is recorded but not shown anywhere in this fragment.
                    errorString = arg.result.errorReason
                }
            }
        }

    }

    private fun setActionBar() {
        // The title is left unset when the stored language is "ru".
        if (DataManager.getInstance().sp?.language != "ru")
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.verify_email))

        // The action bar's send button and tv_send both call send().
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setText(getString(R.string.send)).setOnClickListener {
            this.send()
        }
    }

    private fun send() {
        // Codes shorter than 5 characters are ignored without feedback, and a missing field counts
        // as length 0.
        if ((requireView().findViewById<EditText>(R.id.ed_verification)?.length() ?: 0) < 5) return

        if (passowrd.isNotEmpty()) {
            // The loading dialog appears only once the token callback runs, so nothing is shown
            // while the token is fetched.
            tryFireBaseGetToken { token ->
                DialogManager.getInstance().showLoading(mActivity)
                requireView().findViewById<EditText>(R.id.ed_verification)?.let {
                    DataManager.getInstance().doVerify(VerifyReq(2, Platform(token)
                            , email = email, code = it.text.toString()))
                }
            }
        }
        // 驗證email
        else {
            // In email-check mode no token is needed and the request goes out at once.
            DialogManager.getInstance().showLoading(mActivity)
            requireView().findViewById<EditText>(R.id.ed_verification)?.let {
                DataManager.getInstance().doCheckEmail(CheckEmailReq(email, it.text.toString()))
            }
        }
    }
}
