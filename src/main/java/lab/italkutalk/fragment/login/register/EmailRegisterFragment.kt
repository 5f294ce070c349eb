/*
 * Collects an email and password, checks them locally, then shows a loading dialog and asks
 * DataManager to sign up. The answer comes back later through update as a SignUpRes, whose status
 * picks the next step: move to email verification, call doGuestKey, or offer a jump to email
 * login. The email and passowrd fields are filled by send and read again in update, so send must
 * run before a success status is handled.
 */
package lab.italkutalk.fragment.login.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.register.SignUpReq
import lab.italkutalk.data.register.SignUpRes
import lab.italkutalk.fragment.login.LoginWithEmailFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class EmailRegisterFragment : ObserverFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_register, container, false)

    }


    /**
     * lateinit and set only in send; if a success status reaches update before any send call,
     * reading these throws UninitializedPropertyAccessException.
     */
    private lateinit var email: String
    private lateinit var passowrd: String

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()
        // The tv_send view and the action bar text both run the same send.
        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener { send() }

    }

    /**
     * Ignores every argument that is not a SignUpRes, and moves the UI work onto the main thread
     * whatever thread notifies it.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is SignUpRes) {
            mActivity.runOnUiThread {
                // The loading dialog is closed for every status, including ones with no branch
                // below.
                DialogManager.getInstance().cancelLoading()
                when (arg.status) {
                    6, 0 -> { //成功
                        val bundle = Bundle()
                        bundle.putString("Email", email)
                        bundle.putString("Password", passowrd)
                        Method.switchTo(mActivity, EmailVerifyFragment(), bundle)
                        // Status 6 also moves to verification with the credentials, but without
                        // the toast.
                        if(arg.status == 0) {
                            Toast.makeText(
                                    mActivity,
                                    getString(R.string.email_send_to, email),
                                    Toast.LENGTH_SHORT
                            ).show()
                        }

                    }
                    // Only calls doGuestKey here, with no navigation.
                    1 -> {
                        DataManager.getInstance().doGuestKey()
                    }
                    24 -> { //信箱已註冊過
                        // The safe call means no click listener is set when showMessage returns
                        // null.
                        DialogManager.getInstance()
                            .showMessage(
                                mActivity,
                                getString(R.string.account_registered_go_login),
                                true
                            )
                            ?.setOnClickListener {
                                DialogManager.getInstance().cancelDialog()
                                // Pops back first, then switches, so the login screen is opened
                                // after the pop.
                                Method.popBackFirst(mActivity)
                                Method.switchTo(mActivity, LoginWithEmailFragment())
                            }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setTitle(getString(R.string.register))

        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setText(getString(R.string.send)).setOnClickListener { send() }
    }

    private fun send() {
        email = requireView().findViewById<EditText>(R.id.ed_email).text.toString()
        passowrd = requireView().findViewById<EditText>(R.id.ed_password).text.toString()

        // Email is checked before password, so only the first failure gets a toast. For example, a
        // bad email and a bad password show only the email error.
        if (!Method.isEmailValid(email)) { // 信箱格式錯誤
            Toast.makeText(mActivity, getString(R.string.email_format_error), Toast.LENGTH_SHORT)
                .show()
        } else if (!Method.checkPassword(passowrd)) { //密碼格式錯誤
            Toast.makeText(mActivity, getString(R.string.password_format_error), Toast.LENGTH_SHORT)
                .show()
        } else {
            // The phone's language code goes into SignUpReq with the credentials.
            val language = Method.getPhoneLanguageCode()
            Method.hideKeyBoard(mActivity)
            DialogManager.getInstance().showLoading(mActivity)
            DataManager.getInstance().doSignUp(SignUpReq(email, passowrd, language))
        }
    }
}
