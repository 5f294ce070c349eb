/*
 * Collects an email and sends it either as a forgot-password request or as an email verification
 * request. The boolean "Forgot" argument picks which, and it also picks the action bar title. The
 * send click checks the address, disables the button, shows loading and arms a ten-second timeout.
 * update receives the matching response, cancels the timeout and, on status 0, opens the next
 * screen with the email in a bundle. The handler and timeout runnable are shared by the click,
 * update and onDestroyView.
 */
package lab.italkutalk.fragment.login

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.user.ForgotReq
import lab.italkutalk.data.user.ForgotRes
import lab.italkutalk.data.user.VerifyEmailReq
import lab.italkutalk.data.user.VerifyEmailRes
import lab.italkutalk.fragment.login.register.EmailVerifyFragment
import lab.italkutalk.fragment.login.register.InfoEmailVerifyFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class SendEmailFragment : ObserverFragment() {
    private var handler: Handler = Handler()
    /**
     * Timeout action: closes the loading dialog, shows a failure toast and re-enables send. It is
     * posted on each valid tap and cancelled by any reply or by onDestroyView.
     */
    private lateinit var workRunnable : Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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
        return inflater.inflate(R.layout.fragment_send_email, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setActionBar()

        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // An invalid address only shows a toast; the button, dialog and timeout are left
                // untouched.
                if (!Method.isEmailValid(requireView().findViewById<EditText>(R.id.ed_email).text.toString())) {
                    Toast.makeText( mActivity, getString(R.string.email_format_error), Toast.LENGTH_SHORT).show()
                } else {
                    requireView().findViewById<TextView>(R.id.tv_send).isEnabled = false

                    DialogManager.getInstance().showLoading(mActivity)

                    Method.hideKeyBoard(mActivity)

                    // Keeps at most one timeout pending, so the 10000 ms count restarts from the
                    // latest tap.
                    handler.removeCallbacks(workRunnable)
                    handler.postDelayed(workRunnable, 10000)

                    // The null check comes first because requireArguments throws when there are no
                    // arguments. A missing "Forgot" key reads as false, so that case takes the
                    // verification path.
                    if (arguments != null && requireArguments().getBoolean("Forgot")) {
                        DataManager.getInstance().doForgot(
                            ForgotReq(
                                2,
                                requireView().findViewById<EditText>(R.id.ed_email).text.toString()
                            )
                        )
                    } else {
                        DataManager.getInstance().doVerifyEmail(
                            VerifyEmailReq(
                                requireView().findViewById<EditText>(R.id.ed_email).text.toString()
                            )
                        )
                    }
                }
            }
        } )
    }

    /**
     * Only ForgotRes and VerifyEmailRes are handled; any other argument is ignored and leaves the
     * timeout running.
     */
    override fun update(o: Observable?, arg: Any?) {

        if (arg is ForgotRes) {
            handler.removeCallbacks(workRunnable)

            DialogManager.getInstance().cancelLoading()
            mActivity.runOnUiThread(object:Runnable {
                override fun run() {
                    if (arg.status == 0) {
                        Toast.makeText( mActivity, getString(R.string.email_send_to, requireView().findViewById<EditText>(R.id.ed_email).text.toString()), Toast.LENGTH_SHORT).show()


                        val data = Bundle()
                        // The key "ID" matches what ResetPasswordFragment reads, so the reset
                        // screen receives this email as its account ID.
                        data.putString("ID", requireView().findViewById<EditText>(R.id.ed_email).text.toString())
                        Method.switchTo(mActivity,
                            ResetPasswordFragment(),
                            data,
                            true)

                        Method.hideKeyBoard(mActivity)
                    }

                    // Re-enabled after every reply, so a failed request can be sent again.
                    requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
                }
            })
        } else if (arg is VerifyEmailRes) {
            handler.removeCallbacks(workRunnable)

            DialogManager.getInstance().cancelLoading()
            mActivity.runOnUiThread(object:Runnable {
                override fun run() {
                    if (arg.status == 0) {
                        Toast.makeText( mActivity, getString(R.string.email_send_to, requireView().findViewById<EditText>(R.id.ed_email).text.toString()), Toast.LENGTH_SHORT).show()

                        val data = Bundle()
                        // The verification screens get the address under the "Email" key.
                        data.putString("Email", requireView().findViewById<EditText>(R.id.ed_email).text.toString())

                        // "IsFillInfo" is read the same way as "Forgot": if it is absent or there
                        // are no arguments, EmailVerifyFragment opens.
                        if (arguments != null && requireArguments().getBoolean("IsFillInfo")) {
                            Method.switchTo(mActivity, InfoEmailVerifyFragment (), data)
                        } else {
                            Method.switchTo(mActivity, EmailVerifyFragment (), data)
                        }
                    }

                    requireView().findViewById<TextView>(R.id.tv_send)?.isEnabled = true
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        handler.removeCallbacks(workRunnable)
    }

    private fun setActionBar() {
        // The title follows the same "Forgot" test as the click handler, so it always matches the
        // request that send will make.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(if (arguments != null && requireArguments().getBoolean("Forgot")) R.string.forgot_password else R.string.verify_email))
    }
}
