/*
 * Runs a web-based Apple sign-in and hands the signed-in user's ID back to the calling activity.
 * The main WebView loads the sign-in URL with JavaScript and popup windows enabled, behind a
 * loading dialog. A popup the page opens is hosted in a child WebView added inside it. The main
 * view is made visible only when the authorize page finishes loading a second time. The page
 * reports back through the "android" JavaScript bridge: onSuccess reads the "sub" claim from the
 * returned token and finishes with RESULT_OK and an "ID" extra, while onFail finishes without
 * setting a result, which leaves the caller with a canceled result.
 */
package lab.italkutalk.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.auth0.android.jwt.JWT
import kotlinx.android.synthetic.main.activity_apple_login.*
import lab.italkutalk.APPLE_SIGN_IN_URL
import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

class AppleLoginActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apple_login)

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        // Page scripts call onSuccess and onFail on the object exposed under the name "android".
        webView.addJavascriptInterface(JsInterface(), "android")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Each popup request gets a new WebView, attached inside the requesting view and
                // handed back through the transport message so that the popup's content loads
                // there.
                val newWebView = WebView(this@AppleLoginActivity)
                newWebView.settings.javaScriptEnabled = true
                newWebView.settings.setSupportZoom(true)
                newWebView.settings.builtInZoomControls = true
                newWebView.settings.setSupportMultipleWindows(true)
                view?.addView(newWebView)
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = newWebView
                // Sent only after the transport holds the new WebView, which is where the popup's
                // content loads.
                resultMsg!!.sendToTarget()

                // Shared by this popup's callbacks: the first finished load of the authorize page
                // is skipped, and only a later one dismisses the loading dialog.
                var isFirstPageFinish = true

                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String?
                    ): Boolean {
                        // Each navigation stays inside this popup WebView instead of going to
                        // another app.
                        if (url != null) {
                            view.loadUrl(url)
                        }
                        return true
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        if (url?.contains("https://appleid.apple.com/auth/authorize") == true) {
                            if (isFirstPageFinish) {
                                isFirstPageFinish = false
                            } else {
                                DialogManager.getInstance().cancelLoading()
                                webView.visibility = View.VISIBLE
                            }
                        }
                        //取得螢幕長寬
                        val r = Rect()
                        val params: ViewGroup.LayoutParams? = view?.layoutParams
                        // Sets the popup's height to the visible window frame, the area not
                        // covered by system bars or the on-screen keyboard, after each page load.
                        window.decorView.getWindowVisibleDisplayFrame(r)
                        params?.height = r.height()
                        view?.layoutParams = params
                    }
                }
                return true
            }
        }

        DialogManager.getInstance().showLoading(this)
        //載入登入網址
        webView.loadUrl(APPLE_SIGN_IN_URL)
    }

    inner class JsInterface {
        @JavascriptInterface
        fun onSuccess(res: String) {
            // The claim's value becomes the "ID" extra handed back to the caller.
            val sub =
                JWT(res).getClaim("sub")
                    .asString()

            val intent = Bundle()
            intent.putString("ID", sub)
            setResult(
                Activity.RESULT_OK,
                Intent().putExtras(intent)
            )
            finish()
        }

        @JavascriptInterface
        fun onFail(res: String) {
            finish()
        }
    }
}
