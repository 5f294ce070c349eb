/*
 * Collects a nickname, avatar, email, region and native language after registration and submits
 * them to the server. Fragment arguments seed the fields. A new avatar comes from the crop
 * activity, and region and language come from SearchFragment callbacks that store 1-based indexes.
 * The action bar OK button checks every field, then either uploads the avatar first and sends
 * SupplyInfoReq from PhotoUploadListener once the upload completes, or sends the request straight
 * away. The reply reaches update as SupplyInfoRes, which copies the result into DataManager's sp
 * and leaves the registration screens.
 */
package lab.italkutalk.fragment.login.register

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_supply_info.*

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.register.SupplyInfoReq
import lab.italkutalk.data.register.SupplyInfoRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.fragment.login.SendEmailFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader
import lab.italkutalk.tool.aws.Uploader.Companion.UploadListener

class SupplyInfoFragment : ObserverFragment() {

    /**
     * Set only by a successful crop. When true, photo is a local file path that must be uploaded
     * before submitting, and onActivityCreated shows it by URI.
     */
    private var isPhotoChanged = false
    private var isFacebook = false

    /**
     * Holds either the URL passed in the arguments or, after cropping, a local file path. Null or
     * empty blocks submission.
     */
    private var photo: String? = null
    private var name = ""
    private var email = ""

    /**
     * True when the arguments carried no email. The email row is then shown and filled from the
     * stored email in DataManager's sp.
     */
    private var needVerifyEmail = false
    // 1-based positions in the lists below; 0 means nothing chosen yet
    private var countryIndex = 0
    private var languageIndex = 0

    /**
     * Filled from resources in onCreate. Its order defines the index sent as nationality, so
     * countryIndex 1 means the first entry.
     */
    private val countrys = ArrayList<String>()
    private val languages = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        countrys.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))
        (arguments)?.let {
            isFacebook = it.getBoolean("IsFB")
            photo = it.getString("Photo")
            name = it.getString("Name") ?: ""
            email = it.getString("Email") ?: ""
            // For example, arguments without "Email" give email "", so needVerifyEmail becomes
            // true.
            needVerifyEmail = (email.isEmpty())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_supply_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()
        AsyncImageLoader.loadImage(img_photo, photo ?: "")
        ed_name.setText(name);
        // Redraws the stored choices on a rebuilt view. For example, countryIndex 3 shows
        // countrys[2].
        if (countryIndex != 0){
            tv_region.text = countrys[countryIndex-1]
        }
        if (languageIndex != 0){
            tv_native_language.text = languages[languageIndex-1]
        }
        // A non-empty photo gets alphaAnimation(false). A freshly cropped image is set again by
        // URI because photo then holds a local path.
        if (photo?.isNotEmpty() == true) {
            img_photo.alphaAnimation(false)
            if (isPhotoChanged) {
                img_photo.setImageURI(Uri.parse(photo))
            }
        } else {
            img_photo.alphaAnimation(true, 1f, 0.45f, 450)
        }

        if (needVerifyEmail) {
            // If no email is stored, email stays empty, and the OK check stops submission at the
            // Email step.
            val tmpEmail = DataManager.getInstance().sp?.email ?: ""
            if (tmpEmail.isNotEmpty()) {
                this.email = tmpEmail
                tv_email.text = tmpEmail
            }
            tv_email_title.visibility = View.VISIBLE
            tv_email.visibility = View.VISIBLE
            view_email.visibility = View.VISIBLE
        }

        setListen()
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the title, the hidden back button and the OK listener on every resume,
        // because CustomActionBar is reached statically and other screens may change it.
        setActionBar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null data means there is nothing to read, so a result without an intent is ignored.
        if (data == null) {
            return
        }
        // 4 is the request code passed to startActivityForResult in setListen.
        if (requestCode == 4) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                isPhotoChanged = true
                // Stores the file path rather than the URI string. That path is what
                // Uploader.beginUpload later receives.
                photo = result.uri.path
                img_photo?.setImageURI(result.uri)
                img_photo?.alphaAnimation(false)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mActivity,
                    "${getString(R.string.cutting_failure)}: ${result.error}",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only SupplyInfoRes is handled. The loading dialog is cancelled whatever the status, but a
     * non-zero status or a null result leaves the user here without a message.
     */
    override fun update(o: Observable?, arg: Any?) {
        when (arg) {
            is SupplyInfoRes -> {
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0) {
                    arg.result?.let { res ->
                        val sp = DataManager.getInstance().sp ?: return
                        sp.name = res.userName
                        sp.gender = res.gender
                        sp.photo = res.userPhoto
                        DataManager.getInstance().doUserInfo(UserInfoReq())
                        // Posted to the UI thread so the keyboard and back-stack changes work
                        // whichever thread delivers the notification.
                        mActivity.runOnUiThread {
                            Method.hideKeyBoard(mActivity as AppCompatActivity)
                            Method.popBackAll(mActivity as AppCompatActivity)
                            (mActivity as MainActivity).doVideoList()
                            (mActivity as MainActivity).addFriend()
                        }
                    }
                }
            }
        }
    }

    private fun setActionBar() {
        CustomActionBar.setTitle(getString(R.string.register))
        CustomActionBar.hideBack()
        CustomActionBar.setText(getString(R.string.ok)).setOnClickListener {
            // When every field is empty, a generic message is shown. Otherwise the checks run in
            // the order name, avatar, email, region, language, and only the first missing field is
            // named.
            if (ed_name.text.isEmpty() && (photo == null || photo!!.isEmpty()) && email.isEmpty() && countryIndex == 0 && languageIndex == 0)
            {
                Toast.makeText(mActivity, getString(R.string.please_complete_basic_info), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (ed_name.text.isEmpty()) {
                Toast.makeText(mActivity, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.nick_name)})", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (photo == null || photo!!.isEmpty()) {
                Toast.makeText(mActivity, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.avatar)})", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (email.isEmpty()) {
                Toast.makeText(mActivity, "${getString(R.string.please_complete_basic_info)}(Email)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (countryIndex == 0) {
                Toast.makeText(mActivity, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.region)})", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (languageIndex == 0) {
                Toast.makeText(mActivity, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.native_language)})", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A remote Facebook photo is downloaded to a local file first, then uploaded
            if (photo != null && photo!!.contains("http")){
                // A remote URL when isFacebook is false falls through. Because isPhotoChanged is
                // then false, the request is sent with photo null.
                if (isFacebook && photo!!.contains("http")) {
                    // Strips backslashes from the URL before it is downloaded.
                    val url = photo!!.replace("\\", "")
                    MyTask(this@SupplyInfoFragment).execute(url)
                    return@setOnClickListener
                }
            }
            if (isPhotoChanged) {
                Uploader.beginUpload(mActivity, photo, PhotoUploadListener(mActivity))
            } else {
                // Gender is 1 when btn_male is checked, else 2. No new image was chosen, so photo
                // is sent as null.
                DialogManager.getInstance().showLoading(mActivity as Activity)
                DataManager.getInstance().doSupplyInfo(
                    SupplyInfoReq(
                        photo = null,
                        name = ed_name.text.toString(), email = email,
                        gender = if (btn_male.isChecked) 1 else 2, nationality = countryIndex,primaryLanguage = languageIndex
                    )
                )
            }
        }
    }

    /**
     * Downloads the image off the UI thread, saves it as a JPEG under filesDir/picture and returns
     * the path. The fragment is held through a WeakReference so the task does not keep a destroyed
     * fragment alive.
     */
    private class MyTask(fragment: SupplyInfoFragment) : AsyncTask<String, Void, String>() {
        private val weakReference = WeakReference(fragment)
        override fun doInBackground(vararg params: String?): String? {

            try {
                weakReference.get()?.context?.let { context ->
                    val filename = UUID.randomUUID().toString().replace("-", "")
                    val dir = File(context.filesDir.absolutePath + "/picture")
                    // The result of mkdir is ignored, which is fine when the folder already
                    // exists.
                    dir.mkdir()
                    val fos = FileOutputStream(dir.absolutePath + "/${filename}.jpg")
                    try {
                        fos.use {
                            // Compresses at JPEG quality 90. The use block closes the stream even
                            // on failure.
                            AsyncImageLoader.getBitmapImage(context, params[0]!!).compress(Bitmap.CompressFormat.JPEG, 90, it)
                            it.flush()
                        }
                    } catch (e: Exception) {
                        // Deletes the partial file and rethrows, so the outer catch logs the error
                        // and the method returns null.
                        File(dir.absolutePath + "/${filename}.jpg").delete()
                        throw e
                    }
                    // Makes the saved file known to the media scanner. No callback is given.
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(dir.absolutePath.plus("/${filename}.jpg")),
                        null,
                        null
                    )
                    return dir.absolutePath.plus("/${filename}.jpg")
                }
            } catch (e: Exception) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "SupplyInfoFragment_doInBackground",
                        e.toString()
                    )
                )
                e.printStackTrace()

            }
            // Null is also returned when the fragment or its context is already gone, and
            // onPostExecute then does nothing.
            return null
        }

        /**
         * Runs on the UI thread. A path starts the upload with a PhotoUploadListener, and null
         * shows the upload-failed toast.
         */
        override fun onPostExecute(url: String?) {
            weakReference.get()?.context?.let { context ->
                if (url != null) {
                    Uploader.beginUpload(context, url, weakReference.get()!!.PhotoUploadListener(context))
                } else {
                    Toast.makeText(context,weakReference.get()?.getString(R.string.upload_failed) , Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setListen() {
        img_photo.setOnClickListener {
            // Requests a square crop of 1000x1000 pixels, drawn as an oval with no initial
            // padding.
            val builder = CropImage.activity().setInitialCropWindowPaddingRatio(0f).setFixAspectRatio(true).setRequestedSize(1000, 1000)
                .setCropShape(CropImageView.CropShape.OVAL)
            startActivityForResult(builder.getIntent(mActivity), 4)
        }
        tv_email.setOnClickListener {
            // Opens SendEmailFragment only while no email is shown. Once filled, the email cannot
            // be changed here.
            if (tv_email.text.isEmpty()) {
                val bundle = Bundle()
                bundle.putBoolean("IsFillInfo", true)
                Method.switchTo(mActivity as AppCompatActivity, SendEmailFragment(), bundle)
            }
        }
        tv_region.setOnClickListener {
            switchToSearchFragment(0,getString(R.string.region),getString(R.string.please_enter_region),countrys)
        }

        tv_native_language.setOnClickListener {
            switchToSearchFragment(1,getString(R.string.native_language),getString(R.string.please_enter_native_language),languages)
        }
    }

    /**
     * Mode 0 updates countryIndex and any other mode updates languageIndex. Position -1 keeps the
     * earlier choice, and position 0 becomes index 1.
     */
    private fun switchToSearchFragment(mode:Int , title: String , hint:String , list:ArrayList<String>) {
        val fragment = SearchFragment()
        val bundle = Bundle()
        fragment.setCallbackListener(object : SearchFragment.CallbackListener {
            override fun onSelect(position: Int, text: String) {
                if (mode == 0){
                    countryIndex = if (position != -1) position+1 else countryIndex
                }else{
                    languageIndex = if (position != -1) position+1 else languageIndex
                }
            }

            override fun onMultiSelect(position: Array<Int>, text: Array<String>) {

            }
        })
        bundle.putBoolean("IsMultiMode", false)
        bundle.putString("Title", title)
        bundle.putString("Hint", hint)
        bundle.putStringArrayList("List", list)
        Method.switchTo(mActivity as AppCompatActivity, fragment, bundle)
    }

    /**
     * Sends the supply-info request only after the upload reaches COMPLETED, using the url
     * provided through UploadListener. A null btn_male counts as male because of the != false
     * check.
     */
    inner class PhotoUploadListener(context: Context) : UploadListener(context), TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            // The WeakReference is created and read at once, so this only checks whether the
            // fragment still has a context and returns when it is detached.
            if (WeakReference(this@SupplyInfoFragment.context).get() == null) return
            if (newState == TransferState.COMPLETED) {
                DialogManager.getInstance().showLoading(mActivity as Activity)
                DataManager.getInstance().doSupplyInfo(
                    SupplyInfoReq(
                        photo = url,
                        name = ed_name?.text?.toString() ?: "", email = email,
                        gender = if (btn_male?.isChecked != false) 1 else 2,nationality = countryIndex, primaryLanguage = languageIndex
                    )
                )
            } else if (newState == TransferState.FAILED) {
                // A failed upload only shows a toast. Other states do nothing beyond what the
                // superclass handles.
                Toast.makeText(this@SupplyInfoFragment.mActivity,getString(R.string.upload_failed) , Toast.LENGTH_SHORT).show()
            }
        }
    }
}
