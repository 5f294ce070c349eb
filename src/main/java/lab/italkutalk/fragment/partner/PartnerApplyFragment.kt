/*
 * Gathers a partner application: it copies the serialized user passed in the arguments into
 * fields, shows those fields on screen, and lets the user crop and upload an avatar and a life
 * photo. It also lets the user pick languages and interest regions through SearchFragment, then
 * submits a PartnerApplyReq through DataManager. Language and region fields hold 1-based indices
 * into string arrays loaded in onCreate, and 0 means nothing is chosen. Upload callbacks replace
 * the photo URLs, and update closes the page when the response status is 0.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.partner.PartnerApplyReq
import lab.italkutalk.data.partner.PartnerApplyRes
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * 申請夥伴
 */
class PartnerApplyFragment : ObserverFragment() {

    /**
     * Filled from resources in onCreate before onActivityCreated indexes them; list index 0
     * matches stored value 1.
     */
    private val countrys = ArrayList<String>()
    private val languages = ArrayList<String>()
    /**
     * Holds 1-based region codes; onMultiSelect replaces the whole list rather than appending to
     * it.
     */
    private val interestRegionList = ArrayList<Int>()
    /**
     * 0 means unset; for example, a value of 3 is shown as languages[2].
     */
    private var learningLanguage: Int = 0

    private var nativeLanguage: Int = 0

    /**
     * Only the value 2 is acted on in onActivityCreated, where it checks the female button.
     */
    private var gender: Int = 0
    private var skill: String = ""

    /**
     * Starts from the user data and is replaced when an upload completes; saveAll requires it to
     * be non-empty and to contain "http".
     */
    private var avatarUrl: String = ""

    private var lifePhotoUrl: String = ""

    private var user: PartnerDetailRes.User? = null


    /**
     * fragment初始化，第一次被創建時會被調用，故可做資料載入。
     * 傳進來的參數可用getArguments()來取得
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //取得國家與語言
        countrys.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))
        arguments?.apply {

            // Values are copied into the fragment's own fields, so later picks change those fields
            // and not the user object.
            user = getSerializable("User") as PartnerDetailRes.User

            user?.apply {
                this@PartnerApplyFragment.gender = user!!.gender
                this@PartnerApplyFragment.nativeLanguage = user!!.nativeLanguage
                this@PartnerApplyFragment.learningLanguage = user!!.learningLanguage
                this@PartnerApplyFragment.avatarUrl = user!!.avatar
                this@PartnerApplyFragment.lifePhotoUrl = user!!.lifePhoto
                // addAll appends, so the list keeps any earlier entries.
                interestRegionList.addAll(user!!.interestRegion)
                this@PartnerApplyFragment.skill = user!!.skill
            }

        }
    }


    /**
     * fragment上view初始化時會被調用。
     * 載入xml版面。
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @param savedInstanceState Bundle?
     * @return View?
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_partner_apply, container, false)


    /**
     * 當上面之onCreateView執行完畢後調用，並為此fragment設置監聽。
     * @param savedInstanceState Bundle?
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //依使用者是否有選資料顯示到介面上
        if (learningLanguage != 0)
            // The stored value minus one gives the list index; for example, learningLanguage 1
            // shows languages[0].
            requireView().apply { this.findViewById<TextView>(R.id.tv_learn_language).text = languages[learningLanguage - 1] }
        if (nativeLanguage != 0)
            requireView().apply { this.findViewById<TextView>(R.id.tv_native_language).text = languages[nativeLanguage - 1] }
        if (interestRegionList.size > 0)
            requireView().apply {
                var countryText = ""
                // Joins region names with "、"; for example, codes [2, 5] give countrys[1] + "、" +
                // countrys[4].
                interestRegionList.forEachIndexed { index, i ->
                    if (index > 0) countryText += "、"
                    countryText += countrys[i - 1]
                }
                this.findViewById<TextView>(R.id.tv_interest_region).text = countryText
            }
        requireView().apply {
            // Only the female button is set here; gender 1 or 0 leaves it unchecked.
            this.findViewById<RadioButton>(R.id.btn_female).isChecked = if (gender == 2) true else false
            this.findViewById<EditText>(R.id.ed_skill).setText(skill)
            AsyncImageLoader.loadImage(this.findViewById<CircleImageView>(R.id.img_avatar), avatarUrl)
            AsyncImageLoader.loadImage(this.findViewById<ImageView>(R.id.img_life), lifePhotoUrl, ImageMethodEnum.Photo)
        }
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.partner_data_review))
        // The action bar's send text starts the checks and submission in saveAll.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setText(getString(R.string.send)).setOnClickListener { saveAll() }
        //設置各種監聽
        setListen()
    }


    /**
     * Request codes 4 (avatar) and 6 (life photo) match those used in setListen; a null data
     * intent returns before any check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data ?: return

        if (requestCode == 6 // 生活照
            || requestCode == 4 // 頭像
        ) {
            //裁切
            val activityResult = CropImage.getActivityResult(data)
            //裁切成功
            if (resultCode == Activity.RESULT_OK) {
                //將押瘦個照片資訊
                val compressFileUrl = activityResult.uri
                //上傳並提出通知資訊的物件
                Uploader.beginUpload(
                    mActivity,
                    compressFileUrl,
                    PhotoUploadListener(mActivity, requestCode)
                )
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) { //裁切失敗
                //顯示提示框
                Toast.makeText(
                    mActivity,
                    "${getString(R.string.cutting_failure)}: ${activityResult.error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } //end if (上傳類型)
    }

    /**
     * 有被監聽的 subject 調用了自己的 notifyObservers，則此處會執行。
     * @param o Observable?
     * @param arg Any?
     */
    override fun update(o: Observable?, arg: Any?) {
        // Loading is dismissed for any PartnerApplyRes, but the page is popped only when status is
        // 0, and the pop is posted to the UI thread.
        if (arg is PartnerApplyRes) {
            DialogManager.getInstance().cancelLoading()
            if (arg.status == 0) mActivity.runOnUiThread {
                Method.popBack(mActivity)
            }
        }

    }

    /**
     * 儲存資料
     */
    fun saveAll() {
        //資料不得為空值
        if ((lifePhotoUrl.isEmpty() || avatarUrl.isEmpty())) {
            // Checks run in order (photos present, both languages set, languages differ), and the
            // first failure shows its toast and stops.
            Toast.makeText(mActivity, getString(R.string.please_describe_identity_upload_file), Toast.LENGTH_SHORT).show()
            return
        } else if (nativeLanguage == 0 || learningLanguage == 0) {
            Toast.makeText(mActivity, getString(R.string.please_finish_the_data), Toast.LENGTH_SHORT).show()
            return
        } else if (nativeLanguage == learningLanguage) {
            Toast.makeText(mActivity, getString(R.string.partner_data_learn_language_the_same_mother_tongue), Toast.LENGTH_SHORT)
                .show()
            return
        }
        //兩張照片皆須為已上傳的 http 網址
        if (lifePhotoUrl.contains("http") && avatarUrl.contains("http")) {
            //btn_male被勾選則為男(1)，否則為女(2)
            val gender: Int =
                if (requireView().findViewById<RadioButton>(R.id.btn_male)?.isChecked == true) 1 else 2
            //取得自我描述
            val skill =
                if (requireView().findViewById<EditText>(R.id.ed_skill)?.text == null) ""
                else requireView().findViewById<EditText>(R.id.ed_skill).text.toString()
            //建立向參與者申請的物件
            val req = PartnerApplyReq(
                gender,
                nativeLanguage,
                learningLanguage,
                avatarUrl,
                lifePhotoUrl,
                skill,
                interestRegionList.toTypedArray()
            )
            //顯示讀取中
            DialogManager.getInstance().showLoading(mActivity)
            //提交資料
            DataManager.getInstance().doPartnerApply(req)
        }
    }


    /**
     * An inner class, so a completed upload writes straight into the fragment's URL fields; url
     * comes from the base UploadListener.
     */
    inner class PhotoUploadListener(context: Context, val requestCode: Int) :
        Uploader.Companion.UploadListener(context), TransferListener {

        /**
         * Called when the transfer changes state; this is generally due to network
         * interruption, re-establishing connectivity, or a successful completion.
         *
         * @param id The unique identifier for the upload.
         * @param newState The updated state of the upload.
         */
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            // requestCode 6 updates the life photo; any other code is treated as the avatar.
            if (newState == TransferState.COMPLETED) {
                //取代照片
                if (requestCode == 6) {
                    // view may be null if the upload finishes after the view is gone; the URL
                    // field is still updated.
                    view?.findViewById<ImageView>(R.id.img_life)?.let { AsyncImageLoader.loadImage(it, url, ImageMethodEnum.Photo) }
                    //更新暫存最新的url
                    lifePhotoUrl = url
                } else {
                    view?.findViewById<CircleImageView>(R.id.img_avatar)?.let { AsyncImageLoader.loadImage(it, url) }
                    avatarUrl = url
                }
            } else if (newState == TransferState.FAILED && isAdded) {
                // The isAdded check ensures getString and the toast run only while the fragment is
                // attached.
                Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }

    }


    //按鈕監聽
    private fun setListen() {
        //設定頭像按下監聽 觸發 裁切動作
        requireView().findViewById<CircleImageView>(R.id.img_avatar).setOnClickListener {
            // Request code 4 opens an oval, fixed-ratio crop at 1000x1000.
            startActivityForResult(
                CropImage.activity().setInitialCropWindowPaddingRatio(0f).setFixAspectRatio(true).setRequestedSize(1000, 1000).setCropShape(CropImageView.CropShape.OVAL).getIntent(
                    mActivity
                ), 4
            )
        }
        //設定照片牆上按下監聽
        requireView().findViewById<ImageView>(R.id.img_life).setOnClickListener {
            // Request code 6 opens a fixed 3:2 crop at 1500x1000.
            startActivityForResult(
                CropImage.activity().setInitialCropWindowPaddingRatio(0f).setFixAspectRatio(true).setRequestedSize(1500, 1000).setAspectRatio(3, 2).getIntent(
                    mActivity
                ), 6
            )
        }
        //學習語言點擊設定
        requireView().findViewById<TextView>(R.id.tv_learn_language).setOnClickListener {
            // Mode 0 sets the learning language, 1 the native language and 2 the interest regions.
            switchToSearchFragment(
                0,
                getString(R.string.learn_language),
                getString(R.string.please_enter_learn_language),
                languages
            )
        }
        //母語 點擊設定
        requireView().findViewById<TextView>(R.id.tv_native_language).setOnClickListener {
            switchToSearchFragment(1, getString(R.string.native_language), getString(R.string.please_enter_native_language), languages)
        }
        //興趣地區點選設定
        requireView().findViewById<TextView>(R.id.tv_interest_region).setOnClickListener {
            switchToSearchFragment(2, getString(R.string.region), getString(R.string.please_enter_region), countrys)
        }
    }

    /**
     * 切換到 SearchFragment 用
     * @param mode Int 0 為學習語言 1 為 母語 2 感興圖區
     * @param title String
     * @param hint String
     * @param list ArrayList<String>
     */
    private fun switchToSearchFragment(mode: Int, title: String, hint: String, list: ArrayList<String>) {
        //取得切換物件
        val toFragment = SearchFragment().apply {
            // The callback is attached before the switch, so selections write back into this
            // fragment's fields.
            setCallbackListener(object : SearchFragment.CallbackListener {
                override fun onSelect(position: Int, text: String) {
                    when (mode) {
                        0 -> {
                            //選擇學習語言
                            learningLanguage = if (position != -1) position + 1 else learningLanguage
                        }
                        // Mode 2 has no branch here because regions arrive through onMultiSelect.
                        1 -> {
                            //選擇母語言
                            nativeLanguage = if (position != -1) position + 1 else nativeLanguage
                        }
                    }
                }

                override fun onMultiSelect(position: Array<Int>, text: Array<String>) {
                    //有選擇時才取代原本的興趣地區
                    val size = position.size
                    // An empty selection keeps the previous regions instead of clearing them.
                    if (size != 0) {
                        interestRegionList.clear()

                        for (i in 0 until size) {
                            val p = position[i];
                            // Converts the 0-based position to the 1-based code that
                            // onActivityCreated and the request expect.
                            interestRegionList.add(p + 1)
                        }

                    }
                }
            })
        }
        val argumentsLocal = Bundle().apply {
            // Only mode 2 asks SearchFragment for multi-select.
            putBoolean("IsMultiMode", if (mode == 2) true else false)
            putString("Title", title)
            putString("Hint", hint)
            putStringArrayList("List", list)
        }
        Method.switchTo(mActivity, toFragment, argumentsLocal)

    }

}
