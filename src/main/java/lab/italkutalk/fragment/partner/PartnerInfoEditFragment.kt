/*
 * Edits the user's partner profile: learning language, interest regions, skill text, avatar and
 * three on/off settings. The fragment arguments supply the current profile, and an optional user
 * object receives the edits once they are saved. The learning language and regions are chosen in a
 * SearchFragment. The avatar is cropped, then uploaded through Uploader. On save, each toggle that
 * changed gets its own request, then one info-edit request carries the rest. Responses come back
 * through update(): a detail response fills in skill and regions once, and a successful edit
 * response updates the user, notifies the listener and leaves the screen.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.Observable

import kotlinx.android.synthetic.main.fragment_partner_info_edit.*

import lab.italkutalk.R
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerDetailSwitchReq
import lab.italkutalk.data.partner.PartnerInfoEditReq
import lab.italkutalk.data.partner.PartnerInfoEditRes
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.data.partner.PartnerLearnStatusReq
import lab.italkutalk.data.partner.PartnerSystemStatusReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.other.SearchFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

class PartnerInfoEditFragment : ObserverFragment() {
    /**
     * Working copy of the profile. The pickers and avatar uploads change it in place, and
     * saveAll() builds its requests from it.
     */
    private lateinit var list: PartnerInfoRes.Result
    /**
     * Optional. A successful save copies the edited fields into it; if it is null, nothing is
     * copied and the listener is never called.
     */
    private var user: PartnerDetailRes.User? = null

    private val countrys = ArrayList<String>()
    private val languages = ArrayList<String>()
    /**
     * Region codes start at 1, so code n names countrys[n - 1].
     */
    private val interestRegionList = ArrayList<Int>()

    private var skill = ""
    /**
     * Lets the detail response be applied only once, because addAll on a second response would
     * duplicate regions. It also stops onActivityCreated from asking again when the view is
     * rebuilt.
     */
    private var isDetailLoaded = false
    /**
     * Rate in hundredths, so 10 means 0.1.
     */
    private var speakRate = 10
    /**
     * Avatar and language are saved here at creation, so isDataChange() can tell whether the
     * upload or the picker replaced them in list.
     */
    private var originPhoto = ""
    private var originLanguage = 0

    interface CallbackListener {
        fun onDataChanged(user: PartnerDetailRes.User)
    }

    /**
     * Setting the listener is optional: it is checked with isInitialized before every use.
     */
    private lateinit var callbackListener: CallbackListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The arguments must carry "List". Otherwise this cast throws, and if there are no
            // arguments at all, reading list below throws because it is still uninitialized.
            list = it.getSerializable("List") as PartnerInfoRes.Result
            // A safe cast, so a missing "User" entry just leaves user null.
            user = it.getSerializable("User") as? PartnerDetailRes.User
        }

        originPhoto = list.avatar
        originLanguage = list.learningLanguage
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_partner_info_edit, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        setActionbar()
        setListen()
        setData()
        // partner/info has no intro or regions: they come from the partner detail, once.
        if (!isDetailLoaded) DataManager.getInstance().doPartnerDetail()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without data there is no crop result to read, so cancelled or empty returns are ignored.
        if (data == null) return
        when (requestCode) {
            6, 4 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val uri = result.uri
                    // The upload runs in the background. The request code goes with it so
                    // PhotoUploadListener knows which field to update when it completes.
                    Uploader.beginUpload(mActivity, uri, PhotoUploadListener(mActivity, requestCode))
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(
                        mActivity,
                        "${getString(R.string.cutting_failure)}: ${result.error}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Observer callback carrying response objects. UI work is posted to the main thread because
     * the callback's thread is not guaranteed.
     */
    override fun update(o: Observable?, arg: Any?) {
        when (arg) {
            is PartnerDetailRes -> if (arg.status == 0 && !isDetailLoaded) mActivity.runOnUiThread {
                isDetailLoaded = true
                skill = arg.result.user.skill
                interestRegionList.addAll(arg.result.user.interestRegion)
                // The view is null while another fragment, such as the picker, has replaced this
                // one. In that case onActivityCreated calls setData() again when the view comes
                // back.
                if (view != null) setData()
            }
            is PartnerInfoEditRes -> {
                // The loading dialog closes for every status, but only status 0 updates the user
                // and leaves the screen.
                DialogManager.getInstance().cancelLoading()
                when (arg.status) {
                    0 -> {
                        mActivity.runOnUiThread {
                            user?.avatar = arg.result.avatar
                            user?.nativeLanguage = arg.result.nativeLanguage
                            user?.learningLanguage = arg.result.learningLanguage
                            user?.interestRegion = arg.result.interestRegion
                            user?.skill = arg.result.skill

                            if (::callbackListener.isInitialized) {
                                user?.let { callbackListener.onDataChanged(it) }
                            }
                            // Leaves the screen only after the listener has seen the updated user.
                            Method.popBack(mActivity)
                        }
                    }
                }
            }
        }
    }

    fun setCallbackListener(l: CallbackListener) {
        this.callbackListener = l
    }

    /**
     * Runs from the action bar's save button.
     */
    fun saveAll() {
        // A learning language equal to the native language blocks the whole save, toggles
        // included.
        if(list.nativeLanguage == list.learningLanguage) {
            Toast.makeText(mActivity, getString(R.string.partner_data_learn_language_the_same_mother_tongue), Toast.LENGTH_SHORT).show()
        } else {
            // A checked box is 1 and an unchecked one is 2, the inverse of setData(), which checks
            // the box when the value is 1.
            val learningStatus: Int = if (cb_call.isChecked) {
                1
            } else {
                2
            }
            // Only changed settings are sent. These three requests are separate from the edit
            // request, and update() handles none of their responses.
            if (list.learningStatus != learningStatus) {
                DataManager.getInstance().doPartnerLearnStatus(PartnerLearnStatusReq(learningStatus))
            }
            val systemMode: Int = if (cb_notify.isChecked) {
                1
            } else {
                2
            }
            if (list.systemMode != systemMode) {
                DataManager.getInstance().doPartnerSystemStatus(PartnerSystemStatusReq(systemMode))
            }
            val isPublic: Boolean = cb_public.isChecked
            if (list.isPublic != isPublic) {
                DataManager.getInstance().doPartnerDetailSwitch(PartnerDetailSwitchReq(isPublic))
            }

            // The avatar here is the uploaded URL if an upload completed; otherwise it is the
            // original. The skill is whatever is in the text field right now.
            val partnerInfoEditReq = PartnerInfoEditReq(
                list.nativeLanguage,
                list.learningLanguage,
                list.avatar,
                ed_skill.text.toString(),
                interestRegionList.toTypedArray()
            )
            // The dialog stays open until a PartnerInfoEditRes reaches update().
            DialogManager.getInstance().showLoading(mActivity)
            DataManager.getInstance().doPartnerInfoEdit(partnerInfoEditReq)
        }
    }


    //=================================================================================================
    private fun init() {
        // The form comes back here from each picker; the pick lists are filled once.
        if (countrys.isNotEmpty()) return
        // Array positions are 0-based. Stored codes are position + 1.
        countrys.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))
    }

    private fun initSeekBar() {
        val rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        // The stored rate is a fraction, so 0.5 gives 50. A stored 0 falls back to 10.
        speakRate = if (rate == 0f) 10 else (rate * 100).toInt()
        sb_rate.progress = speakRate
        tv_rate.text = (speakRate.toFloat() / 100).toString()

        sb_rate.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Rounds down to a multiple of 10, so 57 becomes 50. Anything under 10 is clamped:
                // 7 becomes 0, then 10, and the thumb is moved back to match.
                speakRate = i / 10 * 10
                if (speakRate < 10) {
                    speakRate = 10
                    sb_rate.progress = speakRate
                }
                // Shows the fraction, so 50 is displayed as "0.5".
                tv_rate.text = (speakRate.toFloat() / 100).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Copies list and the loaded detail fields into the form. It runs on every view creation and
     * again when the detail response arrives.
     */
    private fun setData() {
        // Code 0 means no language is set, so the label is left unchanged.
        if (list.learningLanguage != 0) tv_learn_language.text = languages[list.learningLanguage - 1]

        // The list holds the stored regions until a multi-select replaces them, and names are
        // joined with "、".
        if (interestRegionList.size > 0) {
            var str = ""
            for ((index, value) in interestRegionList.withIndex()) {
                if (index > 0) str += "、"
                // For example, [3, 1] shows countrys[2] + "、" + countrys[0].
                str += countrys[value - 1]
            }
            tv_interest_region.text = str
        }

        ed_skill.setText(skill)
        AsyncImageLoader.loadImage(img_avatar, list.avatar)
        cb_call.isChecked = list.learningStatus == 1
        cb_notify.isChecked = list.systemMode == 1
        cb_public.isChecked = list.isPublic
    }

    private fun setActionbar() {
        CustomActionBar.setTitle(getString(R.string.partner_edit_info))
        CustomActionBar.setText(getString(R.string.save)).setOnClickListener { saveAll() }
    }

    private fun setListen() {
        img_avatar.setOnClickListener {
            // Request code 4 must match the cases in onActivityResult and PhotoUploadListener. The
            // crop is a fixed-ratio oval, sized 1000 x 1000.
            startActivityForResult(
                CropImage.activity()
                    .setInitialCropWindowPaddingRatio(0f)
                    .setFixAspectRatio(true)
                    .setRequestedSize(1000, 1000)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .getIntent(mActivity),
                4
            )
        }

        tv_learn_language.setOnClickListener {
            switchToSearchFragment(
                0,
                getString(R.string.learn_language),
                getString(R.string.please_enter_learn_language),
                languages
            )
        }

        tv_interest_region.setOnClickListener {
            switchToSearchFragment(
                2,
                getString(R.string.region),
                getString(R.string.please_enter_region),
                countrys
            )
        }
    }

    /**
     * Mode 0 picks one learning language. Mode 2 opens the picker in multi-select mode for
     * regions.
     */
    private fun switchToSearchFragment(mode: Int, title: String, hint: String, data: ArrayList<String>) {
        val f: Fragment = SearchFragment()
        val bundle = Bundle()
        (f as SearchFragment).setCallbackListener(object : SearchFragment.CallbackListener {
            override fun onSelect(position: Int, text: String) {
                // Position -1 keeps the current language. Otherwise the 0-based position becomes a
                // code, so position 2 saves language 3.
                if (mode == 0) this@PartnerInfoEditFragment.list.learningLanguage =
                    if (position == -1) this@PartnerInfoEditFragment.list.learningLanguage else position + 1
            }

            override fun onMultiSelect(position: Array<Int>, text: Array<String>) {
                // An empty selection keeps the previous regions instead of clearing them.
                if (position.size > 0) {
                    interestRegionList.clear()
                    for (item in position) {
                        interestRegionList.add(item + 1)
                    }
                }
            }
        })
        bundle.putBoolean("IsMultiMode", mode == 2)
        bundle.putString("Title", title)
        bundle.putString("Hint", hint)
        bundle.putStringArrayList("List", data)
        Method.switchTo(mActivity, f, bundle)
    }

    /**
     * Toggles are compared with list, and avatar and language with their saved originals. Skill
     * and regions are not compared.
     */
    fun isDataChange(): Boolean =
        (list.learningStatus != if (cb_call.isChecked) {
            1
        } else {
            2
        }) || list.systemMode != (if (cb_notify.isChecked) {
            1
        } else {
            2
        }) || list.isPublic != cb_public.isChecked || originPhoto != list.avatar || originLanguage != list.learningLanguage

    /**
     * An inner class, so a finished upload can reach img_avatar and list.
     */
    inner class PhotoUploadListener(context: Context, val requestCode: Int): Uploader.Companion.UploadListener(context) {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            if(newState == TransferState.COMPLETED) {
                when(requestCode) {
                    4 -> {
                        AsyncImageLoader.loadImage(img_avatar, url)
                        // Storing the URL makes the next saveAll() send it and makes
                        // isDataChange() report a change.
                        list.avatar = url
                    }
                }
            } else if(newState == TransferState.FAILED) {
                // The upload can finish after the fragment has been detached, and getString needs
                // it attached.
                if(isAdded) Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
