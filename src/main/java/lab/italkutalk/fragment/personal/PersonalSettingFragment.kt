/*
 * Shows and edits the signed-in user's personal settings: profile header, partner verification,
 * membership, video playback speed and dictionary translation language. On activity creation it
 * loads the country and language string arrays, sends each network request through DataManager,
 * asks for the cached copy of the same data and then wires the click listeners. Results come back
 * later through update(), either as live responses or wrapped in LocalData, and view changes are
 * applied on the UI thread. A shared dialog edits speed and language, and its confirm button
 * writes the new values back to the server and to the stored preferences.
 */
package lab.italkutalk.fragment.personal

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.partner.PartnerInfoReq
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.data.study.StudyVocabularyLanguageReq
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.PartnerInfoEditFragment
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method

/**
 * Receives every response through the observer callback update(), so the screen fills in as
 * replies arrive.
 */
class PersonalSettingFragment : ObserverFragment() {
    /**
     * Copied from the stored preferences in onCreate, before any view exists.
     */
    private var myUserID: String? = null
    private var userInfoRes: UserInfoRes? = null
    private val countries = ArrayList<String>()
    /**
     * Partner info result, assigned only in update(); anything reading it must check isInitialized
     * first, as switchToSetPartnerInfo does.
     */
    lateinit var list: PartnerInfoRes.Result
    private val languagesDictionary = ArrayList<String>()
    /**
     * Filled by setData with one entry per matchInfo item.
     */
    private val interestRegionList = ArrayList<RegionPeople>()
    /**
     * Playback rate as a multiplier; 1f is kept only when no preferences object exists.
     */
    private var videoSpeed = 1f
    /**
     * Position in languagesDictionary and the spinner, not the server's language code; Method
     * converts between the two.
     */
    private var translatedLanguage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataManager.getInstance().sp?.let {
            myUserID = it.userID
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_personal_setting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init runs before setListener so that the arrays and labels are ready before any dialog
        // can be opened.
        init()
        setListener()
    }

    private fun init() {
        val countrylist = resources.getStringArray(R.array.countries)
        countries.addAll(countrylist)
        val translationlist = resources.getStringArray(R.array.translation_list)
        languagesDictionary.addAll(translationlist)

        val sp = DataManager.getInstance().sp
        if (sp != null) {
            // The server request and the cached lookup both report back through update(), so the
            // header may be filled twice, first from cache and then from the live reply.
            DataManager.getInstance().doPartnerInfo(PartnerInfoReq(sp.userID))
            DataManager.getInstance().getLocalDataByID(PartnerInfoRes::class.java, sp.userID)
            videoSpeed = sp.speakRate
        }

        DataManager.getInstance().doInAppPayMember(InAppPayMemberReq(false))
        DataManager.getInstance().getLocalData2(InAppPayMemberRes::class.java)
        DataManager.getInstance().doUserInfo(UserInfoReq())
        DataManager.getInstance().sp?.userID?.let {
            DataManager.getInstance().getLocalDataByID(UserInfoRes::class.java, it)
        }
        // The stored server code, or 2 when absent, is converted to a list index that must fall
        // inside translation_list for the next line's lookup.
        translatedLanguage = Method.reverseServerListToLanguage(DataManager.getInstance().sp?.translatedLanguage?:2)
        requireView().findViewById<TextView>(R.id.tv_dictionary).text = languagesDictionary[translatedLanguage]
        requireView().findViewById<TextView>(R.id.tv_video).text = videoSpeed.toString()
    }

    private fun setListener() {
        requireView().findViewById<ConstraintLayout>(R.id.cl_info).setOnClickListener {
            switchToSetInfo()
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_partner).setOnClickListener {
            switchToSetPartnerInfo()
        }
        // Mode 1: video speed setting
        requireView().findViewById<ConstraintLayout>(R.id.cl_video).setOnClickListener {
            showSettingDialog(1)
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_member).setOnClickListener {
            switchToMember()
        }
        // Mode 2: dictionary language setting
        requireView().findViewById<ConstraintLayout>(R.id.cl_dictionary).setOnClickListener {
            showSettingDialog(2)
        }
    }

    /**
     * Uses list, so it is called only from update() after list has been assigned.
     */
    private fun setData() {
        list.matchInfo.forEach {
            // A region counts as called when its video time is positive.
            val hasCalled = it.videoTime > 0
            // Region numbers start at 1, so region 1 takes its name from countries[0].
            interestRegionList.add(RegionPeople(it.region, countries[(it.region - 1)], it.people, hasCalled))
            val people = it.people
            val videoTime = it.videoTime
        }


        AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), list.avatar)
        // Gender 1 gets the blue ring; every other value gets the red one.
        requireView().findViewById<CircleImageView>(R.id.img_avatar).background = mActivity.getDrawable(if (list.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small)
        requireView().findViewById<ImageView>(R.id.img_level).setImageResource(mActivity.getLevelImage(list.level))
        AsyncImageLoader.loadImage(requireView().findViewById<ImageView>(R.id.img_bg), list.wallPhoto, ImageMethodEnum.Photo)
        requireView().findViewById<TextView>(R.id.tv_mood_message).text = list.moodMsg
        // Verified partners (isVerify 1) show the finished text in black, and all others show the
        // in-progress text in the busy color.
        requireView().findViewById<TextView>(R.id.tv_partner).text = if (list.isVerify == 1) getString(R.string.pay_order_finish) else getString(R.string.pay_order_doing)
        requireView().findViewById<TextView>(R.id.tv_partner).setTextColor(resources.getColor(if (list.isVerify == 1) R.color.black else R.color.learn_status_busy, null))
        requireView().findViewById<TextView>(R.id.tv_info).text = getString(R.string.pay_order_finish)
    }

    private fun switchToSetPartnerInfo() {
        // Does nothing until partner info has arrived.
        if (!this::list.isInitialized) return
        if (list.isVerify == 1) {
            val bundle = Bundle()
            bundle.putSerializable("List", list)
            Method.switchTo(mActivity, PartnerInfoEditFragment(), bundle)
        } else {
            (mActivity as? MainActivity)?.setPage(1)
            Method.popBackAll(mActivity)
        }
    }

    private fun switchToMember() {
        // Only an explicit false blocks the purchase screen; with no preferences object the
        // comparison is false and the else branch runs.
        if (DataManager.getInstance().sp?.adAllow == false) {
            Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
        } else {
            val bundle = Bundle()
            bundle.putInt("AdCount", -1)
            bundle.putInt("TotalCount", 0)
            bundle.putInt("Mode", 0)
            val intent = Intent(mActivity, InAppPayActivity::class.java).putExtras(bundle)
            // Opens the purchase activity with request code 8, then closes any open dialog.
            startActivityForResult(intent, 8)
            DialogManager.getInstance().cancelDialog()
        }
    }

    private fun switchToSetInfo() {
        // Does nothing until update() has stored a UserInfoRes for this user.
        userInfoRes?.let {
            val bundle = Bundle()
            bundle.putSerializable("UserInfo", it)
            Method.switchTo(mActivity, SettingFragment(), bundle)
        }
    }

    /**
     * Mode 1 hides the language group and mode 2 hides the speed group, but both controls are
     * still set up, and confirm applies both values whatever the mode.
     */
    private fun showSettingDialog(mode: Int) {
        // Returns at once when DialogManager gives no view.
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_voc_setting) ?: return
        val mTextVolume = view.findViewById<SeekBar>(R.id.sb_rate)
        val mTextVolumeResult = view.findViewById<TextView>(R.id.tv_rate)
        val title = view.findViewById<TextView>(R.id.tv_title)
        val mSpinnerLanguage = view.findViewById<Spinner>(R.id.sp_language)
        val mBtnConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        val mBtnCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val group1 = view.findViewById<Group>(R.id.gp_dic_language)
        val group2 = view.findViewById<Group>(R.id.gp_speak_rate)


        // Any mode other than 2 gets the video title.
        title.text = getString(if (mode == 2) R.string.translate_language else R.string.setting_video)
        when (mode) {
            1 -> group1.visibility = View.GONE
            2 -> group2.visibility = View.GONE
        }

        //Spinner
        mSpinnerLanguage.adapter = ArrayAdapter(mActivity, R.layout.item_textview3, languagesDictionary)
        mSpinnerLanguage.setSelection(translatedLanguage)
        //SeekBar
        var speakRate = if (videoSpeed == 0f) 10 else (videoSpeed * 100).toInt()
        mTextVolume.progress = speakRate
        mTextVolumeResult.text = (speakRate.toFloat() / 100).toString()
        mTextVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Snap to steps of 10 with a minimum of 10
                speakRate = progress / 10 * 10
                if (speakRate < 10) {
                    speakRate = 10
                    mTextVolume.progress = 10
                }
                mTextVolumeResult.text = (speakRate.toFloat() / 100).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        //Button
        mBtnConfirm.setOnClickListener {
            // The speed is sent and saved on every confirm, even when unchanged.
            DialogManager.getInstance().cancelDialog()
            DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.toDouble() / 100))
            DataManager.getInstance().sp?.speakRate = speakRate.toFloat() / 100
            videoSpeed = speakRate.toFloat() / 100
            requireView().findViewById<TextView>(R.id.tv_video).text = videoSpeed.toString()
            // The language label changes at once, but a request goes out only when the spinner
            // position differs from the current one.
            requireView().findViewById<TextView>(R.id.tv_dictionary).text = languagesDictionary[mSpinnerLanguage.selectedItemPosition]
            if (translatedLanguage != mSpinnerLanguage.selectedItemPosition) {
                translatedLanguage = mSpinnerLanguage.selectedItemPosition
                // The loading dialog stays up until update() receives the
                // StudyVocabularyLanguageRes.
                DialogManager.getInstance().showLoading(mActivity)
                DataManager.getInstance().doStudyVocabularyLanguage(StudyVocabularyLanguageReq(Method.changeLanguageToServerList(mSpinnerLanguage.selectedItemPosition)))
            }
        }
        mBtnCancel.setOnClickListener { DialogManager.getInstance().cancelDialog() }
    }

    /**
     * The callback may run off the main thread, so every view change is posted through
     * runOnUiThread. Storing userInfoRes touches no view and is done directly.
     */
    override fun update(observable: Observable?, o: Any?) {
        when (o) {
            is PartnerInfoRes -> {
                if (o.status == 0) {
                    mActivity.runOnUiThread {
                        list = o.result
                        setData()
                    }
                }
            }
            is InAppPayMemberRes -> {
                if (o.status == 0) {
                    mActivity.runOnUiThread {
                        requireView().findViewById<TextView>(R.id.tv_member)?.let {
                            it.text = getString(if (o.result.isMember == true) R.string.yes else R.string.no)
                        }
                        requireView().findViewById<TextView>(R.id.tv_member)?.let {
                            it.setTextColor(resources.getColor(if (o.result.isMember == true) R.color.black else R.color.learn_status_busy, null))
                        }
                    }
                }
            }
            is UserInfoRes -> {
                // Skips the response unless its status is 0 and it has a result.
                if (o.status == 0)
                    if (o.result != null) {
                        val userID = o.result.userID
                        // Only the signed-in user's own info is kept; replies about other IDs are
                        // ignored.
                        if (userID == DataManager.getInstance().sp?.userID) {
                            userInfoRes = o
                        }
                    }
            }
            is StudyVocabularyLanguageRes -> {
                // The loading dialog is dismissed for any status, and the label and stored
                // language change only on status 0.
                DialogManager.getInstance().cancelLoading()
                when (o.status) {
                    0 -> {
                        mActivity.runOnUiThread {
                            // The preferences keep the server code, while the field and the label
                            // use the converted list index.
                            DataManager.getInstance().sp?.translatedLanguage = o.result.language
                            translatedLanguage = Method.reverseServerListToLanguage(o.result.language)
                            requireView().findViewById<TextView>(R.id.tv_dictionary).text = languagesDictionary[translatedLanguage]
                        }
                    }
                }
            }
            is LocalData -> {
                // Cached copies arrive wrapped in LocalData and go through the same handling as
                // live responses.
                when (val localdata = o.res) {
                    is PartnerInfoRes -> {
                        if (localdata.status == 0) {
                            mActivity.runOnUiThread {
                                list = localdata.result
                                setData()
                            }
                        }
                    }
                    is InAppPayMemberRes -> {
                        if (localdata.status == 0) {
                            mActivity.runOnUiThread {
                                requireView().findViewById<TextView>(R.id.tv_member)?.let {
                                    it.text = getString(if (localdata.result.isMember == true) R.string.yes else R.string.no)
                                }
                                requireView().findViewById<TextView>(R.id.tv_member)?.let {
                                    it.setTextColor(resources.getColor(if (localdata.result.isMember == true) R.color.black else R.color.learn_status_busy, null))
                                }
                            }
                        }
                    }
                    is UserInfoRes -> {
                        if (localdata.status == 0)
                            if (localdata.result != null) {
                                val userID = localdata.result.userID
                                if (userID == DataManager.getInstance().sp?.userID) {
                                    userInfoRes = localdata
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Holds the region number, its name from the countries array, the people count and whether the
     * region has been called.
     */
    class RegionPeople(val region: Int, val regionName: String, val people: Int, val hasCalled: Boolean)
}
