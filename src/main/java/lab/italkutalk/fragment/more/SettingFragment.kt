/*
 * Edits the signed-in user's profile: nickname, mood message, gender, region, native language,
 * avatar and wall photo. The profile comes either from the "UserInfo" argument or, when that is
 * absent, from a delayed DataManager.doUserInfo request whose UserInfoRes arrives through update.
 * Either path fills the views and the shared fields photo, wall, countryIndex and languageIndex.
 * Image taps start a crop activity, onActivityResult hands the cropped file to Uploader, and
 * PhotoUploadListener writes the uploaded url back into photo or wall. saveAll validates the
 * fields and sends a UserInfoUpdateReq, and the UserInfoUpdateRes arriving in update closes the
 * screen on status 0.
 */
package lab.italkutalk.fragment.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.fragment.login.SendEmailFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * The private fields are the working copy of the profile: saveAll submits them, and isDataChange
 * compares them against userInfo.
 */
class SettingFragment : ObserverFragment() {

    /**
     * These are 1-based positions into countrys and languages, and 0 means nothing is chosen,
     * which saveAll rejects and the display code skips. For example, countryIndex 3 displays
     * countrys[2].
     */
    private var countryIndex = 0
    private var languageIndex = 0
    /**
     * Filled once from string arrays in onCreate and handed to SearchFragment as its list; a list
     * position maps to an index value by adding one.
     */
    private var countrys = ArrayList<String>()
    private var languages = ArrayList<String>()
    /**
     * URLs of the current avatar and wall photo. They are set from the loaded profile, replaced by
     * PhotoUploadListener after a finished upload, and sent unchanged in the update request.
     */
    private var photo : String? = null
    private var wall : String? = null
    /**
     * Profile passed in as an argument; it is null when the fragment must fetch the profile
     * itself. update never assigns it, so isDataChange keeps returning false after a fetched
     * profile arrives.
     */
    private var userInfo : UserInfoRes? = null
    /**
     * When true, setActionBar hides the action bar's back button; the value is read from the
     * "IsFillInAgain" argument.
     */
    var isFillInAgain = false

    /**
     * Receives crop results for both image pickers: request code 4 is the avatar and 5 is the wall
     * photo, as started in setListen. A null Intent ends processing, so the current images stay as
     * they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(data == null) return
        if (requestCode == 5 || requestCode == 4) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // The request code travels with the listener so that upload completion knows which
                // image and which field to update.
                Uploader.beginUpload(mActivity as Context, resultUri, PhotoUploadListener(mActivity as Context, requestCode))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                // A crop error is only reported; photo and wall keep their values.
                Toast.makeText(mActivity as Context, "${getString(R.string.cutting_failure)}: $error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the arguments before the string arrays are loaded; a missing nationality or language
     * falls back to 0, the unset value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            isFillInAgain = it.getBoolean("IsFillInAgain")
            userInfo = it.getSerializable("UserInfo") as? UserInfoRes
            photo = userInfo?.result?.userPhoto
            wall = userInfo?.result?.userWallPhoto
            countryIndex = userInfo?.result?.nationality ?: 0
            languageIndex = userInfo?.result?.primaryLanguage ?: 0
        }

        countrys.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))

        // Without a passed profile, the loading dialog is shown and the request is posted 100 ms
        // later through a Handler. The answer comes back in update, which cancels the dialog.
        if (userInfo == null) {
            DialogManager.getInstance().showLoading(mActivity as Activity)
            Handler().postDelayed({
                DataManager.getInstance().doUserInfo(UserInfoReq())
            }, 100)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * Sets the title and turns the action bar's text button into the save action, so tapping it
     * runs saveAll.
     */
    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.setting))
        if (isFillInAgain) requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).hideBack()
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).
            setText(getString(R.string.ok)).setOnClickListener {
                saveAll()
        }
    }

    /**
     * Checks the required fields in a fixed order and stops at the first missing one with a toast
     * naming it: nickname, avatar, email, region, then native language. Only when every check
     * passes does it show the loading dialog and send the update, whose reply is handled in
     * update.
     */
    fun saveAll() {
        // 驗證資料
        if (requireView().findViewById<EditText>(R.id.ed_name) != null) {
            // When nickname, photo, both indexes and email are all empty, one generic message
            // without a field name is shown instead of the per-field ones.
            if (requireView().findViewById<EditText>(R.id.ed_name).text.isEmpty()) {
                if (photo.isNullOrEmpty() && countryIndex == 0 && languageIndex == 0)
                    if (requireView().findViewById<TextView>(R.id.tv_email).text.isEmpty()) {
                        Toast.makeText(mActivity as Context, getString(R.string.please_complete_basic_info), Toast.LENGTH_SHORT).show()
                        return
                    }
            }
            if (requireView().findViewById<EditText>(R.id.ed_name).text.isEmpty()) {
                Toast.makeText(mActivity as Context, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.nick_name)})", Toast.LENGTH_SHORT).show()
                return
            }
            if (photo.isNullOrEmpty()) {
                Toast.makeText(mActivity as Context, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.avatar)})", Toast.LENGTH_SHORT).show()
                return
            }
            if (requireView().findViewById<TextView>(R.id.tv_email).text.isEmpty()) {
                Toast.makeText(mActivity as Context, "${getString(R.string.please_complete_basic_info)}(Email)", Toast.LENGTH_SHORT).show()
                return
            }
            if (countryIndex == 0) {
                Toast.makeText(mActivity as Context, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.region)})", Toast.LENGTH_SHORT).show()
                return
            }
            if (languageIndex == 0) {
                Toast.makeText(mActivity as Context, "${getString(R.string.please_complete_basic_info)}(${getString(R.string.native_language)})", Toast.LENGTH_SHORT).show()
                return
            }

            // update cancels this dialog when the UserInfoUpdateRes arrives. In the request below,
            // gender is sent as 2 when the female button is checked and as 1 otherwise.
            DialogManager.getInstance().showLoading(mActivity as Activity)

            //UserInfoUpdate
            DataManager.getInstance().doUserInfoUpdate(
                UserInfoUpdateReq(
                    name = requireView().findViewById<EditText>(R.id.ed_name).text.toString(),
                    photo = photo,
                    wallPhoto = wall,
                    gender = if (requireView().findViewById<RadioButton>(R.id.btn_female).isChecked) 2 else 1,
                    moodMessage = requireView().findViewById<EditText>(R.id.ed_moodmsg).text.toString(),
                    nationality = countryIndex,
                    primaryLanguage = languageIndex
                ))
        }
    }

    /**
     * With an argument profile, this fills every view from it. Otherwise it shows only the photo
     * and wall already held and the email stored in DataManager's sp, leaving the rest to update.
     * Listeners and image hints are set in both cases, and afterwards the region and language
     * texts are applied again from the indexes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val userData = userInfo?.result
        if (userInfo != null && userData != null) {
            AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_person), userData.userPhoto)
            AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_background), userData.userWallPhoto, ImageMethodEnum.Photo)
            requireView().findViewById<TextView>(R.id.tv_email)?.text = userData.email
            requireView().findViewById<EditText>(R.id.ed_name)?.setText(userData.userName)
            requireView().findViewById<EditText>(R.id.ed_moodmsg)?.setText(userData.moodMessage)
            requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = userData.gender == 2
            // Index 0 is clamped to the first entry here: countryIndex 0 shows countrys[0], while
            // countryIndex 5 shows countrys[4].
            requireView().findViewById<TextView>(R.id.tv_region)?.text = countrys[if(countryIndex - 1 < 0) 0 else countryIndex - 1]
            requireView().findViewById<TextView>(R.id.tv_native_language)?.text = languages[if(languageIndex - 1 < 0) 0 else languageIndex - 1]
            // primaryEdit decides whether the language can still be changed; a disabled view
            // ignores taps, and the grey colour marks the locked state.
            requireView().findViewById<TextView>(R.id.tv_native_language)?.isEnabled = userData.primaryEdit
            val nav_id = if (userData.primaryEdit) R.color.black_popular else R.color.gray_light
            requireView().findViewById<TextView>(R.id.tv_native_language)?.setTextColor(
                resources.getColor(
                    nav_id,
                    null
                )
            )
            // With genderEdit, both buttons are shown and clickable. Otherwise only the button
            // matching the stored gender stays visible: gender 1 shows male, and any other value
            // shows female.
            if (userData.genderEdit) {
                requireView().findViewById<RadioButton>(R.id.btn_male)?.isClickable = true
                requireView().findViewById<RadioButton>(R.id.btn_female)?.isClickable = true
                requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.VISIBLE
                requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.VISIBLE
            } else if (userData.gender == 1) {
                requireView().findViewById<RadioButton>(R.id.btn_male)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.VISIBLE
                requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.GONE
            } else {
                requireView().findViewById<RadioButton>(R.id.btn_male)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.GONE
                requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.VISIBLE
            }
        } else {
            // An empty string is passed when no URL is held yet.
            AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_person), photo ?: "")
            AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_background), wall ?: "", ImageMethodEnum.Photo)
            requireView().findViewById<TextView>(R.id.tv_email).text = DataManager.getInstance().sp?.email ?: ""
        }


        //設定資料
        setActionBar()
        // setStatus reads photo and wall, so it must run after they are assigned.
        setListen()
        setStatus()

        // Applies the region and language text for indexes above 0, which also covers the path
        // where no profile was passed.
        if (countryIndex > 0) {
            requireView().findViewById<TextView>(R.id.tv_region).text = countrys[countryIndex - 1]
        }

        if (languageIndex > 0) {
            requireView().findViewById<TextView>(R.id.tv_native_language).text = languages[languageIndex - 1]
        }
    }


    /**
     * Receives results from DataManager, and all view work runs inside runOnUiThread. A
     * UserInfoRes refreshes the form, and a UserInfoUpdateRes ends a save.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is UserInfoRes) {
            DialogManager.getInstance().cancelLoading()
            val res = arg
            val data = res.result

            // Statuses 0 and 17 are both accepted as a usable profile. Only a profile whose userID
            // matches the user stored in sp is applied; any other result just closes the loading
            // dialog.
            if ((res.status == 0 || res.status == 17) && data != null) {
                if (data.userID == DataManager.getInstance().sp?.userID) {
                    // The fresh values are copied into the working fields first, because setStatus
                    // and the index-based text lookups read those fields.
                    mActivity!!.runOnUiThread {
                        photo = data.userPhoto
                        wall = data.userWallPhoto
                        countryIndex = data.nationality
                        languageIndex = data.primaryLanguage

                        //顯示圖片
                        setStatus()

                        //設定資料
                        AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_person), data.userPhoto)
                        AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_background), data.userWallPhoto, ImageMethodEnum.Photo)
                        requireView().findViewById<TextView>(R.id.tv_email)?.text = data.email
                        requireView().findViewById<EditText>(R.id.ed_name)?.setText(data.userName)
                        requireView().findViewById<EditText>(R.id.ed_moodmsg)?.setText(data.moodMessage)
                        requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = data.gender == 2
                        if (countryIndex > 0) {
                            requireView().findViewById<TextView>(R.id.tv_region)?.text = countrys[countryIndex - 1]
                        }
                        if (languageIndex > 0) {
                            requireView().findViewById<TextView>(R.id.tv_native_language)?.text = languages[languageIndex - 1]
                        }
                        requireView().findViewById<TextView>(R.id.tv_native_language)?.isEnabled = data.primaryEdit
                        val nav_id = if (data.primaryEdit) R.color.black_popular else R.color.gray_light
                        requireView().findViewById<TextView>(R.id.tv_native_language)?.setTextColor(resources.getColor(nav_id, null))
                        // An empty email in the response also sets the email kept in sp to an
                        // empty string.
                        if (data.email.isNullOrEmpty()){
                            DataManager.getInstance().sp?.email = ""
                        }

                        if (data.genderEdit) {
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.isClickable = true
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.isClickable = true
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.VISIBLE
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.VISIBLE
                        } else if (data.gender == 1) {
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.isChecked = true
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.VISIBLE
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = false
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.GONE
                        } else {
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.isChecked = false
                            requireView().findViewById<RadioButton>(R.id.btn_male)?.visibility = View.GONE
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.isChecked = true
                            requireView().findViewById<RadioButton>(R.id.btn_female)?.visibility = View.VISIBLE
                        }
                        //設定監聽器
                        setListen()
                    }
                }
            }
        } else if (arg is UserInfoUpdateRes) {
            // Only status 0 shows the success toast, hides the keyboard and pops the screen; any
            // other status just closes the loading dialog.
            mActivity!!.runOnUiThread {
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0) {
                    Toast.makeText((mActivity as Context), getString(R.string.success_modify), Toast.LENGTH_SHORT).show()
                    Method.hideKeyBoard(mActivity as AppCompatActivity)
                    Method.popBack(mActivity as AppCompatActivity)
                }
            }
        }
    }

    /**
     * Sets tap handlers on the avatar, wall photo, email, region and language views. update calls
     * it again after each profile load, replacing the earlier listeners.
     */
    private fun setListen() {
        //點圖圖 -> 換頭貼
        requireView().findViewById<CircleImageView>(R.id.img_person)?.setOnClickListener {
            // The avatar crop uses a fixed square ratio and an oval shape, requests a 1000 by 1000
            // output and returns with request code 4.
            startActivityForResult(
                CropImage
                    .activity()
                    .setInitialCropWindowPaddingRatio(0f)
                    .setFixAspectRatio(true)
                    .setRequestedSize(1000, 1000)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .getIntent(mActivity as Context), 4)
        }
        //點大圖 -> 換背景
        requireView().findViewById<ImageView>(R.id.img_background)?.setOnClickListener {
            // The wall crop uses a fixed 3:2 ratio, requests a 1500 by 1000 output and returns
            // with request code 5.
            startActivityForResult(
                CropImage
                    .activity()
                    .setInitialCropWindowPaddingRatio(0f)
                    .setFixAspectRatio(true)
                    .setRequestedSize(1500, 1000)
                    .setAspectRatio(3,2)
                    .getIntent(mActivity as Context), 5)
        }
        //更改email
        requireView().findViewById<TextView>(R.id.tv_email)?.setOnClickListener {
            // The email screen opens only while no email is shown, so an email that is already set
            // can't be changed from here.
            if (requireView().findViewById<TextView>(R.id.tv_email).text.length < 1) {
                Method.switchTo(mActivity as AppCompatActivity, SendEmailFragment())
            }
        }
        //  -> 選擇地區
        requireView().findViewById<TextView>(R.id.tv_region)?.setOnClickListener {
            val Title = getString(R.string.region)
            val Hint = getString(R.string.please_enter_region)
            switchToSearchFragment(0, Title, Hint, countrys)
        }
        //  -> 選擇語言
        requireView().findViewById<TextView>(R.id.tv_native_language)?.setOnClickListener {
            val Title = getString(R.string.native_language)
            val Hint = getString(R.string.please_enter_native_language)
            switchToSearchFragment(1, Title, Hint, languages)
        }
    }

    /**
     * Opens SearchFragment in single-select mode with the given title, hint and list. Mode 0
     * updates countryIndex, and any other mode updates languageIndex.
     */
    private fun switchToSearchFragment(mode: Int, Title: String, Hint: String, List: ArrayList<String>) {
        val fragment = SearchFragment()
        val bundle = Bundle()
        fragment.setCallbackListener(object : SearchFragment.CallbackListener {
            override fun onSelect(position: Int, text: String) {
                if (mode == 0) {
                    // The callback position is 0-based, so one is added to keep the 1-based index,
                    // and -1 keeps the previous value. For example, choosing the third country
                    // (position 2) stores 3.
                    countryIndex = if (position != -1) position + 1 else countryIndex
                } else {
                    languageIndex = if (position != -1) position + 1 else languageIndex
                }
            }
            override fun onMultiSelect(position: Array<Int>, text: Array<String>) {}
        })
        bundle.putBoolean("IsMultiMode", false)
        bundle.putString("Title", Title)
        bundle.putString("Hint", Hint)
        bundle.putStringArrayList("List", List)
        Method.switchTo(mActivity as AppCompatActivity, fragment, bundle)
    }

    /**
     * Marks the avatar and wall views that still need an image. An empty avatar, or one equal to
     * the fixed URL compared below, gets alphaAnimation(true, 1f, 0.45f, 450), and an empty avatar
     * also hides the camera icon. Any other avatar gets alphaAnimation(false). The wall's camera
     * icon is animated only while wall is empty.
     */
    private fun setStatus() {
        // 初次設定頭貼、背景
        if (photo.isNullOrEmpty()) {
            //先檢查頭貼
            requireView().findViewById<CircleImageView>(R.id.img_person)
                ?.let { it.alphaAnimation(true, 1f, 0.45f, 450) }
            requireView().findViewById<ImageView>(R.id.img_camera)?.visibility = View.GONE
        }
        else if (photo == "https://cdn.example/pic/default_personal_2019.jpg") {
            requireView().findViewById<CircleImageView>(R.id.img_person)
                ?.let { it.alphaAnimation(true, 1f, 0.45f, 450) }
        }
        else {
            requireView().findViewById<CircleImageView>(R.id.img_person)
                ?.let { it.alphaAnimation(false) }
        }

        if (wall.isNullOrEmpty()) {
            // 再檢查背景
            requireView().findViewById<ImageView>(R.id.img_camera_bg)
                ?.let { it.alphaAnimation(true, 1f, 0.45f, 450) }
        }
        else {
            requireView().findViewById<ImageView>(R.id.img_camera_bg)
                ?.let { it.alphaAnimation(false) }
        }
    }

    /**
     * Compares the form with the argument profile field by field and returns true if any field
     * differs; with no argument profile it returns false. Gender counts as changed when the button
     * for the stored gender (male for 1, female otherwise) is no longer checked.
     */
    fun isDataChange(): Boolean {
        val userData = userInfo?.result ?: return false
        val bool0  = requireView().findViewById<EditText>(R.id.ed_name).text.toString() != userData.userName
        val bool1  = requireView().findViewById<EditText>(R.id.ed_moodmsg).text.toString() != userData.moodMessage
        val bool2  = photo != userData.userPhoto
        val bool3  = wall != userData.userWallPhoto
        val bool4  = countryIndex != userData.nationality
        val bool6  = languageIndex != userData.primaryLanguage
        val bool5  = if(userData.gender == 1) !requireView().findViewById<RadioButton>(R.id.btn_male).isChecked
                else !requireView().findViewById<RadioButton>(R.id.btn_female).isChecked

        return bool0 || bool1 || bool2 || bool3 || bool4 || bool5 || bool6
    }

    /**
     * Reacts to upload state changes for one crop result. On COMPLETED, request code 5 updates the
     * wall image and wall, and any other code updates the avatar, shows the camera icon and sets
     * photo. Both use the url held by the base UploadListener. A FAILED state is reported only
     * while the fragment is still added.
     */
    inner class PhotoUploadListener(_context: Context, val requestCode: Int) : Uploader.Companion.UploadListener(_context) {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            if(newState == TransferState.COMPLETED) {
                if(requestCode == 5) {
                    // view can be null if the upload finishes after the view is gone; the ?. calls
                    // then skip the view updates, but the field is still set below.
                    view?.findViewById<ImageView>(R.id.img_background)?.let {
                        AsyncImageLoader.loadImage(it, url, ImageMethodEnum.Photo)
                    }
                    view?.findViewById<ImageView>(R.id.img_camera_bg)
                        ?.let { it.alphaAnimation(false) }
                    wall = url
                } else {
                    view?.findViewById<CircleImageView>(R.id.img_person)?.let {
                        AsyncImageLoader.loadImage(it, url)
                    }
                    view?.findViewById<CircleImageView>(R.id.img_person)
                        ?.let { it.alphaAnimation(false) }
                    view?.findViewById<ImageView>(R.id.img_camera)?.visibility = View.VISIBLE
                    photo = url
                }
            } else if(newState == TransferState.FAILED && isAdded) {
                Toast.makeText(mActivity as Context, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
