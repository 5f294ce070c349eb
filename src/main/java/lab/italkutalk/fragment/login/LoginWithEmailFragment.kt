/*
 * Lets a user sign in with an email and password. send() checks both fields, disables the send
 * button, shows a loading dialog, starts a 10-second timeout and, once a push token is fetched,
 * asks DataManager to sign in with login type 2. The reply comes back through update(), which
 * cancels the timeout and the loading dialog. On success it stores the session fields, requests
 * user info, saves or clears the remembered account according to the checkbox, and then returns to
 * the first main page. The handler and workRunnable are shared by send, update and onDestroyView.
 */
package lab.italkutalk.fragment.login

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.Observable
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.Platform
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.user.SignInReq
import lab.italkutalk.data.user.SignInRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.tryFireBaseGetToken
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

/**
 * 使用Email登入
 */
class LoginWithEmailFragment: ObserverFragment() {
    /**
     * Uses the looper of the thread that builds the fragment and schedules only the sign-in
     * timeout.
     */
    private val handler = Handler()
    /**
     * Set in onCreate, which runs before send, update or onDestroyView can use it.
     */
    private lateinit var workRunnable: Runnable
    /**
     * Holds the latest error reason from an ExceptionLogRes with status 0.
     */
    private var errorString = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_with_email, container,
            false)
    }

    /*設定標題*/
    private fun setActionBar() {
        // 設定標題
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(this.getString(R.string.sign_in))
        // The action bar's send text runs the same send() as the tv_send button.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setText(this.getString(R.string.send)).setOnClickListener { send() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs when no SignInRes arrives within 10 seconds. It closes the loading dialog, shows a
        // failure toast and re-enables the send button.
        this.workRunnable = Runnable {
            DialogManager.getInstance().cancelLoading()
            Toast.makeText(mActivity, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
            requireView().findViewById<TextView>(R.id.tv_send)?.let {
                it.isEnabled = true
            }
        }
    }

    private fun send() {
        // The email is checked before the password, and only the first failing check shows a
        // toast.
        if (!Method.isEmailValid(requireView().findViewById<EditText>(R.id.ed_email).text.toString())) {
            Toast.makeText(mActivity, getString(R.string.email_format_error), Toast.LENGTH_SHORT).show()
        } else if (!Method.checkPassword(requireView().findViewById<EditText>(R.id.ed_password).text.toString())) {
            Toast.makeText(mActivity, getString(R.string.password_format_error), Toast.LENGTH_SHORT).show()
        } else {
            requireView().findViewById<TextView>(R.id.tv_send)?.let {
                it.isEnabled = false
            }
            DialogManager.getInstance().showLoading(mActivity)
            handler.let {
                // The pending timeout is removed before a new one is posted, so repeated sends
                // keep one timer counted from the latest send.
                it.removeCallbacks(workRunnable)
                it.postDelayed(workRunnable, 10000L)
            }
            // The request is sent only inside the token callback, so Platform always carries the
            // fetched token.
            tryFireBaseGetToken { token ->
                requireView().findViewById<EditText>(R.id.ed_password)?.let {
                    val platform = Platform(token)
                    val email = requireView().findViewById<EditText>(R.id.ed_email).text.toString()
                    val password = it.text.toString()
                    DataManager.getInstance().doSignIn(SignInReq(2, platform, email = email, password = password))
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()

        DataManager.getInstance().getAccount(mActivity).let {
            val email = it.first
            val password = it.second
            // Fields are filled only when the stored email is non-null and non-empty and the
            // stored password is non-empty. A cleared account, saved as two empty strings, leaves
            // them blank.
            if(!email.isNullOrEmpty() && password.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.ed_email).setText(email)
                requireView().findViewById<EditText>(R.id.ed_password).setText(password)
                requireView().findViewById<CheckBox>(R.id.cb_password).isChecked = true
            }
        }

        requireView().findViewById<TextView>(R.id.tv_forgot).setOnClickListener {
            // 顯示忘記密碼頁
            val bundle = Bundle()
            // Passes a Forgot flag set to true in the arguments of SendEmailFragment.
            bundle.putBoolean("Forgot", true)
            Method.switchTo(mActivity, SendEmailFragment(), bundle)
        }

        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener {
            send()
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        // 登入結果
        if (arg is SignInRes) {
            // Runs for any SignInRes status, so a late timeout cannot show a failure toast after
            // the reply.
            handler.removeCallbacks(workRunnable)
            DialogManager.getInstance().cancelLoading()
            // View changes go through runOnUiThread, so they run on the main thread whatever
            // thread calls update.
            mActivity.runOnUiThread {
                requireView().findViewById<TextView>(R.id.tv_send)?.let {
                    it.isEnabled = true
                }
            }
            // Only status 0 with a result counts as success. If sp is null, nothing is stored and
            // no navigation happens.
            if (arg.status == 0 && arg.result != null) {
                DataManager.getInstance().sp?.let {
                    it.accessKey = arg.result.accessKey
                    it.userID = arg.result.userID
                    it.name = arg.result.userName
                    it.photo = arg.result.userPhoto
                    it.email = arg.result.userEmail
                    it.loginType = 2
                    // 取得基本資料
                    DataManager.getInstance().doUserInfo(UserInfoReq())

                    mActivity.runOnUiThread {
                        val email: String
                        val password: String
                        // If the box is checked, the returned email and the typed password are
                        // saved. Otherwise both are saved as empty strings, which turns off
                        // prefilling on the next visit.
                        if (requireView().findViewById<CheckBox>(R.id.cb_password).isChecked) {
                            email = arg.result.userEmail
                            password = (requireView().findViewById<EditText>(R.id.ed_password)?.text ?: "").toString()
                        } else {
                            email = ""
                            password = ""
                        }
                        DataManager.getInstance().setAccount(mActivity, email, password)
                        Toast.makeText(mActivity, getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show()
                        // Clears the whole back stack before the main activity switches to page 0,
                        // 0.
                        Method.popBackAll(mActivity)
                        (mActivity as MainActivity).setPage(0, 0)
                        (mActivity as MainActivity).doVideoList()
                        (mActivity as MainActivity).addFriend()
                    }
                }
            } else if (arg.status == 1) {
                // Status 1 asks for a guest key instead. Other statuses only re-enable the button.
                DataManager.getInstance().doGuestKey()
            }
        } else if (arg is ExceptionLogRes) {
            if(arg.status == 0){
                mActivity.runOnUiThread {
                    errorString = arg.result.errorReason
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the fragment stops being visible.
        Method.hideKeyBoard(mActivity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a pending timeout, because its requireView() call would throw once the view is
        // destroyed.
        handler.removeCallbacks(workRunnable)
    }
}
