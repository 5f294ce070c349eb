/*
 * Lets the user set a new password with a verification code for the account whose ID arrives in
 * the fragment arguments. Tapping send checks both password fields, disables the button, shows a
 * loading dialog and arms a ten-second timeout, then asks DataManager for the reset. The resend
 * link asks DataManager to send the code again. Replies come back through update, which cancels
 * the timeout and the dialog, then either returns to the email login screen or re-enables send.
 * The handler and its one timeout runnable are shared by the click path, update and onDestroyView.
 */
package lab.italkutalk.fragment.login

import android.os.Bundle
import android.os.Handler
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

import java.util.Locale
import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.user.ForgotReq
import lab.italkutalk.data.user.ForgotRes
import lab.italkutalk.data.user.PasswordResetReq
import lab.italkutalk.data.user.PasswordResetRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class ResetPasswordFragment : ObserverFragment() {

    /**
     * The same handler both posts and cancels workRunnable, so each removeCallbacks call here
     * reaches the pending timeout.
     */
    private var handler: Handler = Handler()
    /**
     * Timeout action: if no reply arrives in time, it closes the loading dialog, shows a failure
     * toast and re-enables send so the user can retry. It is built in onCreate so it exists before
     * any click or update.
     */
    private lateinit var workRunnable : Runnable

    private lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The "ID" key holds the email that SendEmailFragment puts in the bundle; a missing
            // value becomes an empty string.
            userId = it.getString("ID") ?: ""
        }

        workRunnable = Runnable {
            DialogManager.getInstance().cancelLoading()
            Toast.makeText(mActivity, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
            requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending timeout so it cannot run after the view is gone, where requireView
        // would throw.
        handler.removeCallbacks(workRunnable)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setActionBar()

        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Both fields must pass Method.checkPassword before they are compared, so a format
                // error wins over a mismatch. For example, two valid but different entries fall
                // through to the inconsistency toast.
                if (!Method.checkPassword(requireView().findViewById<EditText>(R.id.ed_password).text.toString()) ||
                    !Method.checkPassword(requireView().findViewById<EditText>(R.id.ed_password2).text.toString())
                ) {
                    Toast.makeText( mActivity, getString(R.string.password_format_error), Toast.LENGTH_SHORT).show()

                } else if (requireView().findViewById<EditText>(R.id.ed_password).text.toString() !=
                    requireView().findViewById<EditText>(R.id.ed_password2).text.toString() ) {

                    Toast.makeText( mActivity, getString(R.string.password_inconsistent), Toast.LENGTH_SHORT).show()

                } else {
                    // Send stays disabled until a reply or the timeout re-enables it, which blocks
                    // duplicate submissions.
                    requireView().findViewById<TextView>(R.id.tv_send).isEnabled = false

                    DialogManager.getInstance().showLoading(mActivity)

                    // Clearing any earlier timeout first keeps at most one pending, so the 10000
                    // ms count restarts from this tap.
                    handler.removeCallbacks(workRunnable)
                    handler.postDelayed(workRunnable, 10000)

                    // The request carries the stored ID, the typed code and the first password
                    // field, which by now equals the second.
                    DataManager.getInstance().doPasswordReset(
                        PasswordResetReq(
                            userId,
                            requireView().findViewById<EditText>(R.id.ed_verification).text.toString(),
                            requireView().findViewById<EditText>(R.id.ed_password).text.toString()
                        )
                    )
                }
            }
        } )

        val info = SpannableString(getString(R.string.verification_code_hint))
        val clickableSpan = object : ClickableSpan() {

            override fun onClick(widget: View) {
                // Resend reuses the forgot request with the same ID; no dialog or timeout is armed
                // here, and the ForgotRes branch of update handles the reply.
                DataManager.getInstance().doForgot(
                    ForgotReq(
                        2,
                        userId
                    )
                )
            }

            // Draws the link in the primary dark colour without an underline, so it reads as
            // styled text inside the hint.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.colorPrimaryDark,mActivity.theme);
                ds.isUnderlineText = false
            }
        }
        // The clickable "resend" part sits at the end of the hint; its length depends on the language
        info.setSpan(clickableSpan, if (Locale.getDefault().displayLanguage.contains("English")) (info.length - 12)  else (info.length - 5), info.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        requireView().findViewById<TextView>(R.id.tv_resend).setText(info)
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        requireView().findViewById<TextView>(R.id.tv_resend).setMovementMethod(LinkMovementMethod.getInstance());
    }


    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.forgot_password))
    }

    /**
     * Each branch cancels the timeout first, so a late timeout cannot override a reply that has
     * arrived; view work is then posted to the UI thread.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is PasswordResetRes) {

            handler.removeCallbacks(workRunnable)

            DialogManager.getInstance().cancelLoading()
            mActivity.runOnUiThread (object : Runnable{
                override fun run() {

                    // A status of 0 counts as success; any other value only re-enables send and
                    // keeps the typed values for another try.
                    if (arg.status == 0) {
                        Method.hideKeyBoard(mActivity)
                        // Clears the back stack, then opens LoginFragment and
                        // LoginWithEmailFragment in that order before the success toast.
                        Method.popBackAll(mActivity)
                        Method.switchTo(mActivity, LoginFragment())
                        Method.switchTo(mActivity, LoginWithEmailFragment())

                        Toast.makeText( mActivity, getString(R.string.success_modify), Toast.LENGTH_SHORT).show()

                    } else {
                        requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
                    }
                }

            })
        } else if (arg is ForgotRes) {

            handler.removeCallbacks(workRunnable)
            DialogManager.getInstance().cancelLoading()
            mActivity.runOnUiThread (object : Runnable{
                override fun run() {
                    if (arg.status == 0) {
                        // The toast names userId. Send is re-enabled whatever the status.
                        Toast.makeText( mActivity, getString(R.string.email_send_to, userId), Toast.LENGTH_SHORT).show()
                    }
                    requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
                }
            })


        }
    }

}
