/*
 * Shows a chooser dialog with Facebook, email and Apple options for either registering or signing
 * in. Email options switch to an email fragment. Facebook and Apple options launch a login
 * activity for a result. The returned ID, plus the value handed back by tryFireBaseGetToken,
 * becomes a verify or sign-in request sent through DataManager. Responses arrive later in update,
 * which stores credentials in the shared sp object and then opens SupplyInfoFragment, returns to
 * the main page, relaunches social login or requests a guest key. The isFacebook flag carries the
 * social origin from onActivityResult to the verify response.
 */
package lab.italkutalk.fragment.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Observable
import lab.italkutalk.R
import lab.italkutalk.activity.AppleLoginActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.SocialLoginActivity
import lab.italkutalk.data.Platform
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.register.VerifyReq
import lab.italkutalk.data.register.VerifyRes
import lab.italkutalk.data.user.SignInReq
import lab.italkutalk.data.user.SignInRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.fragment.login.register.EmailRegisterFragment
import lab.italkutalk.fragment.login.register.SupplyInfoFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.tryFireBaseGetToken
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class LoginFragment : ObserverFragment() {

    /**
     * Holds the chooser currently on screen, so a new one can replace it and onDestroyView can
     * dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set true inside the social-login token callback and never reset in this fragment; forwarded
     * as "IsFB" to SupplyInfoFragment.
     */
    private var isFacebook = false
    /**
     * Receives the errorReason of an ExceptionLogRes whose status is 0.
     */
    private var errorString = ""


    /**
     * Request codes match those passed to startActivityForResult in showChoiceDialog: 9 for Apple,
     * 3 for social sign-in and 2 for social registration. A null data Intent ends handling
     * whatever the resultCode is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) {
            return
        }
        when (requestCode) {
            //Apple 登入
            9 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Loading is shown before the token call and again inside its callback; update
                    // calls cancelLoading once a VerifyRes or SignInRes arrives.
                    DialogManager.getInstance().showLoading(mActivity)
                    tryFireBaseGetToken {
                        DialogManager.getInstance().showLoading(mActivity)
                        val get = data.extras
                        if (get != null) {
                            // Kind 5 is the Apple sign-in kind, which update's SignInRes branch
                            // also accepts and stores as loginType.
                            val signInData = SignInReq(5, Platform(it), get.getString("ID"))
                            DataManager.getInstance().doSignIn(signInData)
                        }
                    }
                }
            }

            //Facebook 註冊(2) / 登入(3)
            2, 3 -> {

                if (resultCode == Activity.RESULT_OK) {
                    DialogManager.getInstance().showLoading(mActivity)
                    // Profile fields from the returned extras are written into sp before the token
                    // call, so a later VerifyRes can pass them to SupplyInfoFragment. A missing
                    // Name or Photo becomes an empty string.
                    val sp = DataManager.getInstance().sp
                    if (sp != null) {
                        data.extras?.let {
                            sp.name = it.getString("Name") ?: ""
                            sp.photo = it.getString("Photo") ?: ""
                            sp.email = (it.getString("Email", ""))
                        }
                    }
                    tryFireBaseGetToken {
                        DialogManager.getInstance().showLoading(mActivity)
                        isFacebook = true
                        val get = data.extras
                        if (get != null) {
                            // Inside the callback the same request code decides: 2 sends a
                            // VerifyReq for registration and 3 sends a SignInReq, both with kind
                            // 0.
                            if (requestCode == 2) {
                                val verifyData = VerifyReq(0, Platform(it), get.getString("ID"))
                                DataManager.getInstance().doVerify(verifyData)
                            } else {
                                val signInData = SignInReq(0, Platform(it), get.getString("ID"))
                                DataManager.getInstance().doSignIn(signInData)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * Both links open the same chooser; the flag only changes which options appear and where each
     * option leads.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()
        view!!.findViewById<TextView>(R.id.tv_register).setOnClickListener {
            showChoiceDialog(false) //註冊頁
        }
        view!!.findViewById<TextView>(R.id.tv_signin).setOnClickListener {
            showChoiceDialog(true) //登入頁
        }
    }

    private fun setActionBar() {
        view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.sign_in))
    }

    /**
     * Any earlier dialog is dismissed first, so repeated taps never stack choosers.
     */
    private fun showChoiceDialog(isSignIn: Boolean) {
        dialog?.dismiss()
        dialog = android.app.AlertDialog.Builder(mActivity).create()
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.show()
        val view = View.inflate(mActivity, R.layout.dialog_sigin, null)
        dialog?.setContentView(view)
        val facebook = view.findViewById<TextView>(R.id.tv_fb)  //facebook
        val email = view.findViewById<TextView>(R.id.tv_email) //email
        val apple = view.findViewById<TextView>(R.id.tv_apple) //apple
        val more = view.findViewById<TextView>(R.id.tv_other) //more
        val rusPrompt = view.findViewById<TextView>(R.id.tv_prompt)

        // With language "ru", Facebook starts hidden. During sign-in, tapping more reveals
        // Facebook and Apple; during registration it reveals Facebook and the prompt text. For
        // other languages, more is visible only for sign-in and reveals Apple.
        if (DataManager.getInstance().sp?.language == "ru") {
            facebook.visibility = View.GONE
            if (isSignIn) {
                more.setOnClickListener {
                    facebook.visibility = View.VISIBLE
                    apple.visibility = View.VISIBLE
                    more.visibility = View.GONE
                }
            } else {
                more.setOnClickListener {
                    facebook.visibility = View.VISIBLE
                    more.visibility = View.GONE
                    rusPrompt.visibility = View.VISIBLE
                }
            }
        } else {
            more.visibility = if (isSignIn) View.VISIBLE else View.GONE
            more.setOnClickListener {
                apple.visibility = View.VISIBLE
                more.visibility = View.GONE
            }
        }

        facebook.setOnClickListener {
            dialog?.dismiss()
            // Sign-in uses 3 and registration uses 2, which onActivityResult maps to SignInReq and
            // VerifyReq respectively.
            startActivityForResult(Intent(mActivity, SocialLoginActivity::class.java), if (isSignIn) 3 else 2)
        }
        email.setOnClickListener {
            dialog?.dismiss()
            // mActivity is cast to AppCompatActivity here and to MainActivity after sign-in, so a
            // host of another type would throw ClassCastException.
            if (isSignIn) Method.switchTo(mActivity as AppCompatActivity, LoginWithEmailFragment())
            else Method.switchTo(mActivity as AppCompatActivity, EmailRegisterFragment())
        }
        apple.setOnClickListener {
            dialog?.dismiss()
            startActivityForResult(Intent(mActivity, AppleLoginActivity::class.java), 9)
        }
    }

    /**
     * UI work in this observer callback is posted with runOnUiThread rather than done directly.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is VerifyRes) {
            DialogManager.getInstance().cancelLoading()
            val res = arg
            // Status 0 with result kind 0 saves the access key and user ID, sets loginType 0 and
            // opens SupplyInfoFragment with the profile stored in onActivityResult. If sp is null
            // it falls through to the status checks below.
            if (res.status == 0) {
                val vRes = res.result
                if (vRes != null && vRes.kind == 0) {
                    val sp = DataManager.getInstance().sp
                    if (sp != null) {
                        sp.accessKey = res.result.accessKey
                        sp.userID = res.result.userID
                        sp.loginType = 0
                        mActivity.runOnUiThread {
                            val bundle = Bundle()
                            bundle.putString("Name", sp.name)
                            bundle.putString("Photo", sp.photo)
                            bundle.putString("Email", sp.email)
                            bundle.putBoolean("IsFB", isFacebook)
                            Method.switchTo(mActivity as AppCompatActivity, SupplyInfoFragment(), bundle)
                        }
                        return
                    }
                }
            }
            // Status 1 requests a guest key. Status 24 relaunches social login with request 3, so
            // the flow continues as a sign-in rather than a registration.
            if (res.status == 1) {
                DataManager.getInstance().doGuestKey()
            } else if (res.status == 24) {
                startActivityForResult(Intent(mActivity, SocialLoginActivity::class.java), 3)
            }
        }
        if (arg is SignInRes) {
            DialogManager.getInstance().cancelLoading()
            val res = arg
            val sRes = res.result
            // Only kinds 0 and 5, the kinds sent from onActivityResult, count as success; anything
            // else reaches the status-1 check. Example: status 0 with kind 5 stores the returned
            // account with loginType 5.
            if (res.status == 0 && sRes != null && (sRes.kind == 0 || sRes.kind == 5)) {
                val sp = DataManager.getInstance().sp
                if (sp != null) {
                    sp.accessKey = res.result.accessKey
                    sp.userID = res.result.userID
                    sp.name = res.result.userName
                    sp.photo = res.result.userPhoto
                    sp.email = res.result.userEmail
                    sp.loginType = res.result.kind
                }
                // Sent even when sp is null, right after the credentials are stored.
                DataManager.getInstance().doUserInfo(UserInfoReq()) // 登入成功後要主動打一隻userInfo

                mActivity.runOnUiThread {
                    Toast.makeText(mActivity, getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show()
                    // Clears the back stack, then selects page 0, 0 on MainActivity and reloads
                    // the video list.
                    Method.popBackAll(mActivity as AppCompatActivity)
                    (mActivity as MainActivity).setPage(0, 0)
                    (mActivity as MainActivity).doVideoList()
                }
                return
            }
            if (res.status == 1) {
                DataManager.getInstance().doGuestKey()
            }
        } else if (arg is ExceptionLogRes) {
            // Only status 0 updates errorString, and the assignment is posted to the UI thread.
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    errorString = arg.result.errorReason
                }
            }
        }
    }

    /**
     * Dismissing here keeps the chooser from outliving the fragment's view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.dismiss()
    }
}
