/*
 * Shows which address a verification code was sent to and checks the code the user types. Either
 * send button builds a CheckEmailReq and shows a loading dialog, and the observer callback update
 * later handles the CheckEmailRes. On status 0 it stores the returned email, shows a toast and
 * closes the screen. Two clickable spans add a resend-code link and a mail link to the support
 * contact. The email is read from the arguments in onCreate and is used by the views, the resend
 * link and the request.
 */
package lab.italkutalk.fragment.login.register

import android.app.Activity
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

import androidx.appcompat.app.AppCompatActivity

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.user.CheckEmailReq
import lab.italkutalk.data.user.CheckEmailRes
import lab.italkutalk.data.user.VerifyEmailReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

/**
 * 驗證email, action bar按下發送後, 接口callback成功會自動關閉此Fragment
 */
class InfoEmailVerifyFragment : ObserverFragment() {
    /**
     * Filled from the "Email" argument in onCreate, and an absent key gives an empty string.
     */
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            email = bundle.getString("Email") ?: ""
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_email_verify, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()

        requireView().findViewById<TextView>(R.id.tv_email).run {
            text = getString(R.string.email_send_to, email)
        }

        requireView().findViewById<TextView>(R.id.tv_send).run {
            setOnClickListener { send() }
        }

        // The span covers the whole hint text, from 0 to its length, so a tap anywhere on it asks
        // DataManager for a new code. No loading dialog is shown for this call.
        val ss = SpannableString(getString(R.string.verification_code_hint))
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(textView: View) {
                DataManager.getInstance().doVerifyEmail(VerifyEmailReq(email))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link colour comes from colorPrimaryDark in the host activity's theme, and
                // the underline is turned off.
                ds.color = resources.getColor(R.color.colorPrimaryDark, mActivity.theme)
                ds.isUnderlineText = false
            }
        }, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tv_resend).run {
            text = ss
        }

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the link
        // would be dead.
        requireView().findViewById<TextView>(R.id.tv_resend).run {
            movementMethod = LinkMovementMethod.getInstance()
        }

        // make the contact email address clickable
        val reg = Regex("support@company.example")
        val textView = requireView().findViewById<TextView>(R.id.tv_email_contact)
        // The mail link is applied only when the layout text contains the support address.
        // Otherwise the text stays plain and has no link.
        val matchResult = reg.find(textView.text.toString())
        if (matchResult != null) {
            val sp = SpannableString(textView.text.toString())
            // Regex ranges are inclusive but span ends are exclusive, so the end is last + 1. A
            // match over 10..30 becomes span [10, 31).
            sp.setSpan(object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null))
                    // If sp is null, the safe call yields null and toString() turns it into the
                    // literal subject "null".
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, DataManager.getInstance().sp?.name.toString())
                    startActivity(Intent.createChooser(emailIntent, "Send email..."))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.colorPrimaryDark, mActivity.theme)
                    ds.isUnderlineText = false
                }
            }, matchResult.range.first, matchResult.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.tv_email_contact).run { text = sp }
            requireView().findViewById<TextView>(R.id.tv_email_contact).run {
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * The callback may arrive off the main thread, so the UI work is posted with runOnUiThread.
     * The loading dialog closes for every CheckEmailRes, but a nonzero status shows no message.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is CheckEmailRes) {
            mActivity.runOnUiThread {
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0) {
                    // The stored email is replaced with the one the server returns, not the one
                    // typed on this screen.
                    DataManager.getInstance().sp?.run { email = arg.result.userEmail } // 驗證通過更新email

                    Toast.makeText(mActivity, getString(R.string.verify_success), Toast.LENGTH_SHORT).show()
                    Method.hideKeyBoard(mActivity as AppCompatActivity)
                    Method.popBack(mActivity as AppCompatActivity, 2)
                }
            }
        }
    }

    private fun setActionBar() {
        val title = getString(R.string.verify_email)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(title)

        val send = getString(R.string.send)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
                .setText(send)
                .setOnClickListener { send() }
    }

    /**
     * Both the action bar button and tv_send call this method.
     */
    private fun send() {
        // Only codes longer than 5 characters, meaning 6 or more, are sent. A shorter code does
        // nothing and gives no feedback.
        if ((requireView().findViewById<EditText>(R.id.ed_verification)?.length() ?: 0) > 5) {
            val verificationCode = requireView().findViewById<EditText>(R.id.ed_verification).text.toString()
            val req = CheckEmailReq(email, verificationCode)

            // The loading dialog opened here is closed in update when the CheckEmailRes arrives.
            DialogManager.getInstance().showLoading(mActivity as Activity)
            DataManager.getInstance().doCheckEmail(req)
        }
    }
}
