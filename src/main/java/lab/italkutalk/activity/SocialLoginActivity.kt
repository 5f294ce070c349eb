/*
 * Runs a Facebook login as soon as the activity opens, then fetches the user's profile and hands
 * it back to the caller as the activity result. onCreate registers a callback with the shared
 * LoginManager before starting the login, and onActivityResult forwards the login screen's result
 * to the CallbackManager, which fires that callback. On success an asynchronous Graph request
 * runs, and its response sets RESULT_OK with ID, Name, Email and Photo extras before finishing.
 * Cancel and error finish without setting a result.
 */
package lab.italkutalk.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import lab.italkutalk.tool.Method

class SocialLoginActivity : AppCompatActivity() {
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any session already held by the shared LoginManager so each launch starts a fresh
        // login.
        LoginManager.getInstance().logOut()

        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { obj, response ->
                    var returnBundle = Bundle()
                    // If the response has no JSON object, the same four keys are still set to
                    // empty strings, so the caller always receives all four extras.
                    obj?.let {
                        Method.logE("FB", obj.toString())
                        // The picture value is a nested JSON object, and optString returns its
                        // text. Gson then maps it onto Picture by matching the field names data
                        // and url.
                        val picture = Gson().fromJson(obj.optString("picture"), Picture::class.java)

                        returnBundle.putString("ID", obj.optString("id"))
                        returnBundle.putString("Name", obj.optString("name"))
                        // Falls back to an empty string when the response has no email key.
                        returnBundle.putString("Email", if (obj.has("email")) obj.optString("email") else "")
                        returnBundle.putString("Photo", picture.data.url)
                    } ?: run {
                        returnBundle.putString("ID", "")
                        returnBundle.putString("Name", "")
                        returnBundle.putString("Email", "")
                        returnBundle.putString("Photo", "")
                    }
                    setResult(RESULT_OK, Intent().putExtras(returnBundle))
                    finish()
                }
                val parameter = Bundle()
                // picture.type(large) asks for the large version of the profile picture.
                parameter.putString("fields", "id,name,email,picture.type(large)")
                request.parameters = parameter
                request.executeAsync()

                // This runs as soon as the request is queued, not after its response arrives. The
                // request already carries loginResult's token.
                if (AccessToken.getCurrentAccessToken() != null)
                    LoginManager.getInstance().logOut()
            }

            override fun onCancel() {
                finish()
            }

            override fun onError(error: FacebookException) {
                if (AccessToken.getCurrentAccessToken() != null)
                    LoginManager.getInstance().logOut()
                Toast.makeText(this@SocialLoginActivity, error.toString(), Toast.LENGTH_SHORT).show()
                Method.logE("onError",error.toString())
                finish()
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("public_profile", "email"))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, none of the registered login callbacks would fire.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Field names match the Graph picture JSON keys so Gson can fill them by name.
     */
    class Picture(val data:Data){
        class Data(
            val is_silhouette: Boolean,
            val url: String,
            val height: Int,
            val width: Int
        )
    }
}
