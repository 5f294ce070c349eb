/*
 * Shows one profile screen in one of three modes, chosen in onCreate by the runtime type of the
 * serialized "Info" argument: the user's own details (0), a matched partner (1) or a recommended
 * person (2). onActivityCreated fills the shared layout through setMyView or setOthersView, then
 * sets up the action bar. Later, server results and notifications reach update, which switches to
 * the UI thread and changes the same views. A recommended person can become a partner while the
 * screen is open, through personChangeToPartner, which rewrites partnerInfo and mode. A new avatar
 * goes from crop to upload to a user-info update, and the update's status sets hasAvatar.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.LearnStatusAdapter
import lab.italkutalk.adapter.PartnerRegionPeopleAdapter
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerDetailSwitchReq
import lab.italkutalk.data.partner.PartnerLearnStatusReq
import lab.italkutalk.data.partner.PartnerLearnStatusRes
import lab.italkutalk.data.partner.PartnerMatchReq
import lab.italkutalk.data.partner.PartnerMatchRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.CustomGridView
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * Reads the lateinit profile fields by mode, so any code that touches myInfo, partnerInfo or
 * personInfo must first check mode or isInitialized, as update and personChangeToPartner do.
 */
class PartnerInfoFragment : ObserverFragment() {


    // Params
    private var isWaitReply = false
    /**
     * Set only when "Info" is a PartnerDetailRes.User, which means mode 0.
     */
    lateinit var myInfo: PartnerDetailRes.User
    /**
     * Set from the arguments in mode 1, or replaced by personChangeToPartner when a person becomes
     * a partner.
     */
    lateinit var partnerInfo: PartnerDetailRes.Partner
    /**
     * Set only in mode 2 and kept after the switch to partner, so personChangeToPartner can still
     * read the person's data.
     */
    lateinit var personInfo: PartnerDetailRes.Person
    var hasSameGenderPartner = false
    var sameGenderPartnerName: String = ""
    /**
     * Region code of the current user; personChangeToPartner adds one person to it in the new
     * partner's region counts.
     */
    private var myRegion: Int = 0 // My region.
    // view mode: 0-myInfo, 1-partnerInfo, 2-personInfo.
    var mode: Int = 0
    /**
     * Changed from three places: setMyView sets it from the avatar string, and a UserInfoUpdateRes
     * status sets it again after an upload.
     */
    var hasAvatar: Boolean = false

    // Field
    private val countrys = ArrayList<String>()
    /**
     * Filled from the languages array; like countries it is indexed with a language code minus
     * one, and codes below 1 fall back to index 0.
     */
    private val languages = ArrayList<String>()
    /**
     * Rebuilt from matchInfo each time a view is set up; both the grid adapter and the expand
     * handlers read it.
     */
    private val interestRegionList = ArrayList<RegionPeople>()
    /**
     * Read only in mode 0, where it shows the action bar's img_1.
     */
    private var verifySuccess = false

    // Custom data type
    class RegionPeople(
        val region: Int,
        val regionName: String,
        val people: Int,
        val hasCalled: Boolean
    )
    // Init

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * The string arrays are loaded before the arguments are read, so the lists are ready
         * before onActivityCreated needs them.
         */
        super.onCreate(savedInstanceState)
        val countryArray = this.resources.getStringArray(R.array.countries)
        countrys.addAll(countryArray)
        val languageArray = this.resources.getStringArray(R.array.languages)
        languages.addAll(languageArray)

        /**
         * With no arguments bundle, every field keeps its default and mode stays 0.
         */
        arguments?.let {
            hasSameGenderPartner = it.getBoolean("HasSameGenderPartner")
            sameGenderPartnerName = it.getString("SameGenderPartnerName") ?: ""
            isWaitReply = it.getBoolean("IsWaitReply")
            myRegion = it.getInt("MyRegion")

            // The branch is chosen by the runtime type of the serialized object. If the object is
            // missing or of another type, mode keeps its default 0 and none of the three lateinit
            // fields is assigned.
            when (val info = it.getSerializable("Info")) {
                is PartnerDetailRes.User -> {
                    mode = 0
                    myInfo = info
                    // Read only for the own-profile case; partner and person screens ignore this
                    // flag.
                    verifySuccess = it.getBoolean("VerifySuccess")
                }
                is PartnerDetailRes.Partner -> {
                    mode = 1
                    partnerInfo = info
                }
                is PartnerDetailRes.Person -> {
                    mode = 2
                    personInfo = info
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; views are filled later in onActivityCreated, when both
        // requireView and mActivity can be used.
        return inflater.inflate(R.layout.fragment_partner_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init runs before setActionBar, so setMyView's own setTitle call is later overwritten
        // with the same title choice by setActionBar.
        init()
        setActionBar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result with no Intent is dropped before the request code is checked, so an empty
        // result is ignored with no toast.
        if (data == null) {
            return
        }

        // Request code 4 is the avatar crop. The same code is passed to PhotoUploadListener, which
        // only acts on 4.
        if (requestCode == 4) {
            val result = CropImage.getActivityResult(data)
            // When resultCode is neither OK nor the cropper's error code, for example a cancel
            // that still returns data, nothing happens.
            if (resultCode == Activity.RESULT_OK) {
                // Successful Crop
                Uploader.beginUpload(mActivity, result.uri, PhotoUploadListener(this.mActivity, requestCode))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Failed Crop
                Toast.makeText(
                    mActivity,
                    "${getString(R.string.cutting_failure)}: ${result.error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Looks up the action bar twice. The title is "my info" only in mode 0; partners and persons
     * both get the free-partner title.
     */
    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(
            getString(
                if (mode == 0) R.string.title_my_info
                else R.string.free_partner
            )
        )
        // setImage returns a nullable view, so the safe call skips the listener if no image slot 1
        // is returned.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.more)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                popupOverflowMenu()
            }
        })
    }

    /**
     * Init view. Change the view with not same panels when in different modes.
     */
    private fun init() {
        // Mode 1 passes true so the partner data and panel are used. Mode 2 passes false, which
        // shows the accept and ignore buttons for the person.
        if (mode == 0) setMyView() else setOthersView(mode == 1)

        // The update-time text is the same fixed string in every mode.
        requireView().findViewById<TextView>(R.id.tv_update_time).text = getString(R.string.update_time_pm9)



    }

    /**
     * Receives observed results from any thread. Each branch that touches views posts its work
     * with runOnUiThread, while hasAvatar is written directly.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is PartnerMatchRes) {
            // The loading dialog is closed for every match response, including ones with a
            // non-zero status, so a failed request does not leave the spinner showing.
            DialogManager.getInstance().cancelLoading()

            // Only status 0 changes the screen. The accept and ignore buttons are hidden first,
            // whatever result.mode follows.
            if (arg.status == 0)
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        requireView().findViewById<ImageView>(R.id.img_ok)?.visibility = View.GONE

                        requireView().findViewById<ImageView>(R.id.img_ignore)?.visibility = View.GONE

                        // Result modes: 1 shows the wait label, 2 and 3 leave the screen, 4 turns
                        // the person into a partner and redraws the screen in partner form. Any
                        // other value leaves both buttons hidden.
                        when (arg.result.mode) {
                            1 -> requireView().findViewById<TextView>(R.id.tv_wait)?.visibility = View.VISIBLE
                            2 -> Method.popBack(mActivity as AppCompatActivity)
                            3 -> Method.popBack(mActivity as AppCompatActivity)
                            4 -> {
                                requireView().findViewById<TextView>(R.id.tv_wait)?.visibility = View.GONE
                                // Must run before setOthersView(true), because that call reads
                                // partnerInfo, which personChangeToPartner assigns.
                                personChangeToPartner(arg.result.roomID)
                                setOthersView(true)
                                Toast.makeText(mActivity as Context,
                                    getString(R.string.congratulate_become_partner), Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                })
        }

        else if (arg is PartnerLearnStatusRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // The response can arrive in any mode, but only mode 0 sets myInfo, so the
                        // lateinit check stops an access before initialization.
                        if (::myInfo.isInitialized)
                            myInfo.learningStatus = arg.result.mode
                    }
                })
            }
        }

        else if (arg is UserInfoUpdateRes) {
            // Any non-zero status sets hasAvatar to false, even when an avatar was shown before.
            hasAvatar = arg.status == 0
        }

        else if (arg is NotifyMsg) {
            // The notification mode picks the action, and every action first checks that it
            // concerns the user shown on this screen.
            mActivity.runOnUiThread(object: Runnable {
                override fun run() {
                    when(arg.mode) {
                        502 -> {
                            // The short-circuit reads partnerInfo.userID only when mode is 1,
                            // where partnerInfo is known to be assigned. The return leaves only
                            // run, not update.
                            if (mode != 1 || arg.triggerID != partnerInfo.userID)
                                return

                            // Leaves the screen only when the triggering user is the partner shown
                            // here.
                            Method.popBack(mActivity as AppCompatActivity)
                        }

                        503 -> {
                            // Applies only while a recommended person is shown and that person
                            // sent the notification. It then does the same switch as a match
                            // result with mode 4.
                            if (mode != 2 || arg.triggerID != personInfo.userID)
                                return

                            requireView().findViewById<TextView>(R.id.tv_wait)?.visibility = View.GONE
                            // Uses the notification's roomID as the new partner's room, which
                            // setPartnerPanel then gives to the video and chat listeners.
                            personChangeToPartner(arg.roomID)
                            setOthersView(true)
                            Toast.makeText(mActivity as Context,
                                getString(R.string.congratulate_become_partner), Toast.LENGTH_SHORT)
                                .show()
                        }

                        504 -> {
                            // Updates both the stored status and the status dot, so later screens
                            // built from partnerInfo or personInfo show the new value.
                            if (mode == 1 && arg.triggerID == partnerInfo.userID) {
                                partnerInfo.learningStatus = arg.learnStatus
                                requireView().findViewById<ImageView>(R.id.img_learn_status)?.setImageResource(getLearnStatusCircle(arg.learnStatus))
                            }

                            else if (mode == 2 && arg.triggerID == personInfo.userID) {
                                personInfo.learningStatus = arg.learnStatus
                                requireView().findViewById<ImageView>(R.id.img_learn_status)?.setImageResource(getLearnStatusCircle(arg.learnStatus))
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the own-profile screen: it sums the region statistics, fills the text views, and
     * connects the privacy checkbox and the learning-status spinner to server requests.
     */
    private fun setMyView() {
        // Gender 1 gets the blue ring; every other value, including 0, gets the red one.
        val ring = mActivity.getDrawable(
            if (myInfo.gender == 1) R.drawable.ring_blue
            else R.drawable.ring_red
        )
        var allPeople = 0
        var allSecond = 0

        interestRegionList.clear()
        // For each region entry the people and seconds are added up. For example, entries with (3
        // people, 1800 s) and (2 people, 1925 s) give allPeople 5 and allSecond 3725.
        myInfo.matchInfo?.forEach {
            // The flag passed to the adapter is true only for regions with video time above zero.
            val isShow = it.videoTime > 0

            // The region name is looked up as countrys[region-1], so region 1 maps to the first
            // country.
            interestRegionList.add(RegionPeople(it.region, countrys[it.region-1], it.people, isShow))
            allPeople += it.people
            allSecond += it.videoTime
        }

        // Set view
        if (verifySuccess)
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.visibility = View.VISIBLE

        AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), myInfo.avatar)
        requireView().findViewById<CircleImageView>(R.id.img_avatar).background = ring // ring color.
        requireView().findViewById<TextView>(R.id.tv_name).text = myInfo.userName // user name.
        requireView().findViewById<TextView>(R.id.tv_mood_msg).text = myInfo.moodMsg // say.
        requireView().findViewById<TextView>(R.id.tv_correct_speak).text = "${myInfo.correctSpeakCount}" // correct time.
        requireView().findViewById<TextView>(R.id.tv_record_count).text = "${myInfo.localRecordCount}" // record time.
        // Codes below 1 are clamped to index 0. For example, learningLanguage 0 shows
        // languages[0], and 3 shows languages[2].
        requireView().findViewById<TextView>(R.id.tv_learn_language).text = languages[if (myInfo.learningLanguage-1<0) 0 else myInfo.learningLanguage-1] // learning language
        requireView().findViewById<TextView>(R.id.tv_level).text = "Lv.${myInfo.level}" // level text.
        requireView().findViewById<ImageView>(R.id.img_level).setImageResource(getLevelImage(mActivity as Context, myInfo.level)) // level image.
        requireView().findViewById<TextView>(R.id.textView2).text = getString(R.string.my_native_language) // native language title.
        requireView().findViewById<TextView>(R.id.tv_native_language).text = languages[if (myInfo.nativeLanguage-1<0) 0 else myInfo.nativeLanguage-1] // native language.
        requireView().findViewById<TextView>(R.id.tv_region).text = countrys[if (myInfo.region-1<0) 0 else myInfo.region-1] // region.
        // The people total from the loop above is formatted with the of_people pattern.
        requireView().findViewById<TextView>(R.id.tv_partner_count).text =
            String.format(getString(R.string.of_people), allPeople) // partner count.
        requireView().findViewById<TextView>(R.id.tv_partner_region_count).text =
            String.format(getString(R.string.unit_region), myInfo.matchInfo?.size ?: 0) // partner region count.
        requireView().findViewById<TextView>(R.id.tv_video_time).text =
            String.format(getString(R.string.hour_minute), allSecond/3600, (allSecond%3600)/60) // video time.

        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(
            R.string.title_my_info
        ))

        // Set listener.
        val adapter = PartnerRegionPeopleAdapter(mActivity as Context, interestRegionList.toTypedArray(), myInfo.isPublic)

        requireView().findViewById<CustomGridView>(R.id.gv_region).adapter = adapter // region interest.

        // Set from whether the avatar string is non-empty, before any upload can change it through
        // update.
        hasAvatar = myInfo.avatar.isNotEmpty()

        // Avatar click
        requireView().findViewById<CircleImageView>(R.id.img_avatar).setOnClickListener(SetMyViewClickListener(this))

        // Interest region unfold or retract.
        requireView().findViewById<View>(R.id.view_more).setOnClickListener( object: View.OnClickListener {
            // The activated state of view_more holds whether the region section is open. Each tap
            // flips it and shows or hides the collapse label and the grid together.
            override fun onClick(v: View) {
                // With no regions there is nothing to show, so the toggle keeps its state.
                if (interestRegionList.size==0)
                    return

                v.isActivated = !v.isActivated

                requireView().findViewById<TextView>(R.id.tv_collapse).visibility = if (v.isActivated) View.VISIBLE else View.GONE
                requireView().findViewById<CustomGridView>(R.id.gv_region).visibility = if (v.isActivated) View.VISIBLE else View.GONE
                // The blue hint is only toggled when some region has video time; otherwise it
                // keeps whatever visibility the layout gives it.
                if (allSecond > 0)
                    requireView().findViewById<TextView>(R.id.tv_blue_hint).visibility = if (v.isActivated) View.VISIBLE else View.GONE
            }
        })

        // CheckBox public or private set.
        if (!myInfo.isPublic) {
            val grayColor = mActivity.getColor(R.color.gray_negative_logic)

            requireView().findViewById<TextView>(R.id.tv_partner_count_title).setTextColor(grayColor) // partner count - title
            requireView().findViewById<TextView>(R.id.tv_partner_region_count_title).setTextColor(grayColor) // partner region count - title
            requireView().findViewById<TextView>(R.id.tv_video_time_title).setTextColor(grayColor) // video time - title

            requireView().findViewById<TextView>(R.id.tv_partner_count).setTextColor(grayColor)
            requireView().findViewById<TextView>(R.id.tv_partner_region_count).setTextColor(grayColor)
            requireView().findViewById<TextView>(R.id.tv_video_time).setTextColor(grayColor)

            // Checked means private. It is set while no listener is attached, so no
            // PartnerDetailSwitchReq is sent for the starting state.
            requireView().findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
            requireView().findViewById<CheckBox>(R.id.cb_privacy).setTextColor(mActivity.getColor(R.color.black_popular))
        }

        val checkBoxListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Every user toggle sends a request with the inverse of the box, so the request
                // carries true for public.
                DataManager.getInstance().doPartnerDetailSwitch(
                    PartnerDetailSwitchReq(!isChecked) // checked means private.
                )

                // Private greys both the titles and the values. Public gives grey titles and black
                // values, the reverse of the checkbox's own text colour below.
                val grayColor = if (isChecked) mActivity.getColor(R.color.gray_negative_logic) else mActivity.getColor(R.color.gray)
                val usefulInfo = if (isChecked) mActivity.getColor(R.color.gray_negative_logic) else mActivity.getColor(R.color.black_popular)

                requireView().findViewById<TextView>(R.id.tv_partner_count_title).setTextColor(grayColor) // partner count - title
                requireView().findViewById<TextView>(R.id.tv_partner_region_count_title).setTextColor(grayColor) // partner region count - title
                requireView().findViewById<TextView>(R.id.tv_video_time_title).setTextColor(grayColor) // video time - title

                requireView().findViewById<TextView>(R.id.tv_partner_count).setTextColor(usefulInfo)
                requireView().findViewById<TextView>(R.id.tv_partner_region_count).setTextColor(usefulInfo)
                requireView().findViewById<TextView>(R.id.tv_video_time).setTextColor(usefulInfo)

                buttonView.setTextColor(if (isChecked) mActivity.getColor(R.color.black_popular)
                    else mActivity.getColor(R.color.gray_negative_logic)
                )

                // Set interest region privacy.
                adapter.setPrivacy(!isChecked)
                adapter.notifyDataSetChanged()
            }
        }

        requireView().findViewById<CheckBox>(R.id.cb_privacy).setOnCheckedChangeListener(checkBoxListener) // privacy


        // The accept and ignore buttons only apply to other users, so they are hidden on the own
        // profile.
        requireView().findViewById<ImageView>(R.id.img_ignore).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_ok).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_learn_status).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_learn_status).setImageResource(getLearnStatusCircle(myInfo.learningStatus))
        // Spinner
        val labels  = resources.getStringArray(R.array.learn_status)
        // Spinner position 0 uses the green circle and position 1 the red one, the same order as
        // status codes 1 and 2 minus one.
        val drawable = arrayOf(R.drawable.circle_green, R.drawable.circle_red)

        requireView().findViewById<Spinner>(R.id.sp_learn_status).adapter = LearnStatusAdapter(mActivity as Context, labels, drawable)
        requireView().findViewById<Spinner>(R.id.sp_learn_status).setPopupBackgroundResource(R.drawable.bg_white5)

        // The listener is removed before setSelection and added back afterwards, so setting the
        // stored status does not send a doPartnerLearnStatus request to the server.
        requireView().findViewById<Spinner>(R.id.sp_learn_status)?.onItemSelectedListener = null
        // Status 1 selects position 0 and status 2 selects position 1. The false argument turns
        // off the selection animation.
        requireView().findViewById<Spinner>(R.id.sp_learn_status).setSelection(myInfo.learningStatus-1, false)
        // Posted so the circle is set after the spinner has laid out its selected-item view; until
        // then img_circle may not exist yet.
        requireView().findViewById<Spinner>(R.id.sp_learn_status)?.findViewById<ImageView>(R.id.img_circle)?.post(object : Runnable {
            override fun run() {
                requireView().findViewById<Spinner>(R.id.sp_learn_status)?.findViewById<ImageView>(R.id.img_circle)?.setImageResource(drawable[myInfo.learningStatus-1])
            }
        })
        requireView().findViewById<Spinner>(R.id.sp_learn_status)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position is turned back into a status code by adding one. The spinner's own circle,
            // the header dot and the server are all updated from the same choice.
            override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                selectedItemView?.findViewById<ImageView>(R.id.img_circle)?.setImageResource(drawable[position])
                requireView().findViewById<ImageView>(R.id.img_learn_status)?.setImageResource(getLearnStatusCircle(position + 1))
                DataManager.getInstance().doPartnerLearnStatus(PartnerLearnStatusReq(position+1)) // set status.
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                return
            }
        }
    }

    /**
     * Builds the screen for another user. The flag picks partnerInfo (true) or personInfo (false)
     * as the source, and only that object is read, so the other lateinit field can stay
     * unassigned.
     */
    private fun setOthersView(isHasMatch: Boolean) {
        val avatar = if (isHasMatch) partnerInfo.avatar else personInfo.avatar
        val gender = if (isHasMatch) partnerInfo.gender else personInfo.gender
        val name = if (isHasMatch) partnerInfo.userName else personInfo.userName
        val moodMsg = if (isHasMatch) partnerInfo.moodMsg else personInfo.moodMsg
        val level = if (isHasMatch) partnerInfo.level else personInfo.level
        val correctSpeakCount = if (isHasMatch) partnerInfo.correctSpeakCount else personInfo.correctSpeakCount
        val localRecordCount = if (isHasMatch) partnerInfo.localRecordCount else personInfo.localRecordCount
        val learningLanguage = if (isHasMatch) partnerInfo.learningLanguage else personInfo.learningLanguage
        val nativeLanguage = if (isHasMatch) partnerInfo.nativeLanguage else personInfo.nativeLanguage
        val region = if (isHasMatch) partnerInfo.region else personInfo.region
        val matchInfo = if (isHasMatch) partnerInfo.matchInfo else personInfo.matchInfo
        val isPublic = if (isHasMatch) partnerInfo.isPublic else personInfo.isPublic

        val userName =
            if (isHasMatch && gender==1) getString(R.string.my_partner_male)
            else if (isHasMatch && gender==2) getString(R.string.my_partner_female)
            else if (!isHasMatch && gender==1) "${getString(R.string.partner_system_recommend)}♂"
            else if (!isHasMatch && gender==2) "${getString(R.string.partner_system_recommend)}♀"
            else name
        // Uses the same gender rule as the own profile: 1 is blue and every other value is red.
        val ring = mActivity.getDrawable(if (gender == 1) R.drawable.ring_blue else R.drawable.ring_red)
        var allPeople = 0
        var allSecond = 0
        interestRegionList.clear()
        // Builds the region list the same way as setMyView; a null matchInfo leaves the list
        // empty.
        matchInfo?.forEach {
            val isShow = it.videoTime > 0

            interestRegionList.add(RegionPeople(it.region, countrys[it.region-1], it.people, isShow))
            allPeople += it.people
            allSecond += it.videoTime
        }

        // Set view
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.visibility = View.VISIBLE

        AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), avatar)

        requireView().findViewById<CircleImageView>(R.id.img_avatar).background = ring // ring color.
        requireView().findViewById<TextView>(R.id.tv_name).text = name // user name.
        requireView().findViewById<TextView>(R.id.tv_mood_msg).text = moodMsg // say.
        requireView().findViewById<TextView>(R.id.tv_correct_speak).text = "${correctSpeakCount}" // correct time.
        requireView().findViewById<TextView>(R.id.tv_record_count).text = "${localRecordCount}" // record time.
        requireView().findViewById<TextView>(R.id.tv_learn_language).text = languages[if (learningLanguage-1<0) 0 else learningLanguage-1] // learning language
        requireView().findViewById<TextView>(R.id.tv_level).text = "Lv.${level}" // level text.
        requireView().findViewById<ImageView>(R.id.img_level).setImageResource(getLevelImage(mActivity as Context, level)) // level image.
        requireView().findViewById<TextView>(R.id.textView2).text = getString(R.string.his_her_native_language) // native language title.
        requireView().findViewById<TextView>(R.id.tv_native_language).text = languages[if (nativeLanguage-1<0) 0 else nativeLanguage-1] // native language.
        requireView().findViewById<TextView>(R.id.tv_region).text = countrys[if (region-1<0) 0 else region-1] // region.
        // Other users' privacy cannot be changed here, so the checkbox and the blue hint are
        // always hidden.
        requireView().findViewById<CheckBox>(R.id.cb_privacy).visibility = View.GONE // privacy
        requireView().findViewById<TextView>(R.id.tv_blue_hint).visibility = View.GONE // blue hint.

        // Statistics and the region grid appear only for a public profile. A private one hides all
        // stat titles, values, the grid and the divider line.
        if (isPublic) {
            requireView().findViewById<TextView>(R.id.tv_partner_count).text =
                String.format(getString(R.string.of_people), allPeople) // partner count.
            requireView().findViewById<TextView>(R.id.tv_partner_region_count).text =
                String.format(getString(R.string.unit_region), matchInfo?.size ?: 0) // partner region count.
            requireView().findViewById<TextView>(R.id.tv_video_time).text =
                String.format(getString(R.string.hour_minute), allSecond/3600, (allSecond%3600)/60) // video time.

            // The grid for another user is built with privacy set to true, since this branch is
            // only reached for public profiles.
            requireView().findViewById<CustomGridView>(R.id.gv_region).adapter = PartnerRegionPeopleAdapter(mActivity as Context, interestRegionList.toTypedArray(), true)

            // Interest region unfold or retract.
            requireView().findViewById<View>(R.id.view_more).setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View) {
                    if (interestRegionList.size==0)
                        return

                    v.isActivated = !v.isActivated

                    requireView().findViewById<TextView>(R.id.tv_collapse).visibility = if (v.isActivated) View.VISIBLE else View.GONE
                    requireView().findViewById<CustomGridView>(R.id.gv_region).visibility = if (v.isActivated) View.VISIBLE else View.GONE
                    if (allSecond > 0)
                        requireView().findViewById<TextView>(R.id.tv_blue_hint).visibility = if (v.isActivated) View.VISIBLE else View.GONE
                }
            })
        }
        else {
            // Only visibility changes here; the text views are not filled, so they keep their
            // layout text.
            requireView().findViewById<TextView>(R.id.tv_partner_count_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_partner_region_count_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_video_time_title).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tv_partner_count).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_partner_region_count).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_video_time).visibility = View.GONE

            requireView().findViewById<CustomGridView>(R.id.gv_region).visibility = View.GONE
            requireView().findViewById<View>(R.id.line).visibility = View.GONE
        }

        // The status spinner is only for the own profile. Other users' status is shown by the
        // read-only img_learn_status dot.
        requireView().findViewById<Spinner>(R.id.sp_learn_status).visibility = View.GONE

        // Partners get the status dot and the chat panel. Persons get the accept and ignore
        // buttons, unless a reply is already pending.
        requireView().findViewById<ImageView>(R.id.img_ignore).visibility = if (isHasMatch) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_ok).visibility = if (isHasMatch) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_learn_status).visibility = if (isHasMatch) View.VISIBLE else View.GONE
        if (isHasMatch) {
            // Reads partnerInfo directly; after personChangeToPartner this holds the
            // learningStatus copied from the person.
            requireView().findViewById<ImageView>(R.id.img_learn_status).setImageResource(getLearnStatusCircle(partnerInfo.learningStatus))
        }

        if (isHasMatch)
            // Connects the video and chat buttons to the partner's room. After a person turns into
            // a partner this is the new roomID.
            setPartnerPanel(partnerInfo.roomID)

        // set btn listener.
        if (!isHasMatch) {
            // While a request is pending, the buttons are replaced by the wait label and no click
            // listeners are attached.
            if (isWaitReply) {
                requireView().findViewById<ImageView>(R.id.img_ok)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.img_ignore)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_wait)?.visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<ImageView>(R.id.img_ignore).setOnClickListener(OthersIgnoreClickListener(this))
                requireView().findViewById<ImageView>(R.id.img_ok).setOnClickListener(OthersViewClickListener(this))
            }
        }
    }

    // Event
    fun doPartnerMatch(mode: Int, msg: String? = null) {
        // Any open dialog is closed before the loading dialog is shown. The matching update branch
        // later calls cancelLoading.
        if (mode == 2 || (mode == 1 && msg!=null && msg.isNotEmpty())) {
            DialogManager.getInstance().cancelDialog()
            DialogManager.getInstance().showLoading(mActivity as Activity)

            DataManager.getInstance().doPartnerMatch(PartnerMatchReq(if (mode==2) personInfo.partnerID else personInfo.partnerID, mode, msg))
        }
        else if (mode == 3) {
            DialogManager.getInstance().showLoading(mActivity as Activity)

            // The request is built without a message, so only the partner ID and mode 3 are sent.
            DataManager.getInstance().doPartnerMatch(PartnerMatchReq(partnerInfo.partnerID, 3))
        }
    }

    /**
     * Dims the activity window to half alpha while the menu is open. The dismiss listener restores
     * full alpha, so every way of closing the popup undims the screen.
     */
    private fun popupOverflowMenu() {
        setWindowAlpha(0.5f)

        val r = Rect()
        mActivity.getWindow().getDecorView()
            .getWindowVisibleDisplayFrame(r)

        // The popup's top edge is placed at the top of the visible frame plus the action bar
        // height, minus 25 pixels so it overlaps the bar.
        val yY = r.top+ getActionBarHeight(mActivity
                as Context) - 25 // drop down offset.
        // With Gravity.END this is an 8 dp inset from the right edge of the window.
        val xX = Dp2Dx(mActivity as Context, 8f)
        val view = mActivity.getLayoutInflater().inflate(R.layout.menu_partner, null)
        // The focusable flag, the transparent background and outside-touch together let a tap
        // outside the popup close it.
        val popWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popWindow.setFocusable(true)
        popWindow.setOutsideTouchable(true)
        popWindow.setAnimationStyle(android.R.style.Animation_Dialog)
        popWindow.showAtLocation(this.requireView(), Gravity.TOP or Gravity.END, xX, yY)

        popWindow.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                setWindowAlpha(1f)
            }
        })

        val tv_item_first = view.findViewById<TextView>(R.id.tv_item_first)
        // The single menu item depends on mode: edit for the own profile, dismiss for a partner,
        // and report for a person or any other value.
        tv_item_first.text = when(mode){
            0 -> getString(R.string.partner_edit_info) // my info.
            1 -> getString(R.string.partner_dismiss) // partner.
            2 -> getString(R.string.partner_report) // person.
            else -> getString(R.string.partner_report)
        }

        // The listener gets both the fragment and the popup, so it can act on the current mode and
        // close the popup.
        tv_item_first.setOnClickListener(
                PopupOverflowMenuClickListener(this, popWindow)
        )
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts its complex dimension value to
     * whole pixels for the current display metrics.
     */
    private fun getActionBarHeight(ctx: Context): Int {
        val tv = TypedValue()
        ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
        return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics())
    }

    /**
     * Changes the alpha of the whole activity window, not only this fragment's view.
     */
    private fun setWindowAlpha(alpha: Float) {
        val lp = mActivity.getWindow().getAttributes()
        lp.alpha = alpha
        mActivity.getWindow().setAttributes(lp)
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel. For example, 8 dp at density
     * 2.75 gives 22.0 + 0.5, which truncates to 22.
     */
    private fun Dp2Dx(context: Context, dp: Float): Int {
        val scale = context.getResources().getDisplayMetrics().density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * The video and chat buttons each get a listener tied to this roomID, so calling this again
     * replaces them with the new room.
     */
    private fun setPartnerPanel(roomID: String) {
        requireView().findViewById<ConstraintLayout>(R.id.cl_partner_panel)?.visibility = View.VISIBLE

        requireView().findViewById<ImageView>(R.id.img_video)?.setOnClickListener(PartnerVideoPanelClickListener(this, roomID))
        requireView().findViewById<ImageView>(R.id.img_chat)?.setOnClickListener(PartnerVoicePanelClickListener(this, roomID))
    }

    /**
     * Turns the shown person into a partner in memory: it copies the profile fields, adds the
     * current user to the region counts, then switches mode to 1. Callers must call
     * setOthersView(true) afterwards to redraw the screen.
     */
    private fun personChangeToPartner(roomID: String) {

        // Only a fragment opened with a Person has personInfo, so in other modes, for example a
        // match result arriving in mode 0, this does nothing.
        if (!::personInfo.isInitialized)
            return

        // The new partner gets the person's partnerID and the room ID supplied by the match result
        // or notification.
        val newPartnerInfo = PartnerDetailRes.Partner(personInfo.partnerID, roomID)
        var isFailed = true

        newPartnerInfo.userID = personInfo.userID
        newPartnerInfo.userName = personInfo.userName
        newPartnerInfo.avatar = personInfo.avatar
        newPartnerInfo.level = personInfo.level
        newPartnerInfo.moodMsg = personInfo.moodMsg
        newPartnerInfo.learningStatus = personInfo.learningStatus
        newPartnerInfo.correctSpeakCount = personInfo.correctSpeakCount
        newPartnerInfo.localRecordCount = personInfo.localRecordCount
        newPartnerInfo.nativeLanguage = personInfo.nativeLanguage
        newPartnerInfo.learningLanguage = personInfo.learningLanguage
        newPartnerInfo.region = personInfo.region
        newPartnerInfo.skill = personInfo.skill
        newPartnerInfo.interestRegion = personInfo.interestRegion
        newPartnerInfo.gender = personInfo.gender
        newPartnerInfo.isPublic = personInfo.isPublic

        // Add myself to the region count; add my region if it is missing.
        val intersectPartnerInfoList = ArrayList<PartnerDetailRes.PartnerInfo>()
        // temp refers to the same PartnerInfo object held in personInfo.matchInfo, so the
        // increment changes the person's data too.
        personInfo.matchInfo?.forEach {
            val temp = it

            // Example: with myRegion 5 and regions [2, 5], the people count of region 5 goes up by
            // one. With [2, 3], no entry matches, isFailed stays true, and a (5, 1, 0) entry is
            // added after the loop.
            if (myRegion == temp.region) {
                isFailed = false
                temp.people+=1
            }

            intersectPartnerInfoList.add(temp)
        }

        if (isFailed) {
            intersectPartnerInfoList.add(PartnerDetailRes.PartnerInfo(myRegion, 1, 0))
        }

        newPartnerInfo.matchInfo = intersectPartnerInfoList.toTypedArray()

        // The mode is switched last, after partnerInfo has a complete object, so the mode-1 checks
        // in update never read a half-built partner.
        mode = 1
        partnerInfo = newPartnerInfo
    }

    /**
     * Maps status 1 to the green dot and 2 to the red dot. Any other value, including 0, falls
     * back to green.
     */
    private fun getLearnStatusCircle(status: Int): Int {
        return when(status) {
            1 -> R.drawable.circle_green_ring_white
            2 -> R.drawable.circle_red_ring_white
            else -> R.drawable.circle_green_ring_white
        }
    }

    /**
     * An inner class so it can reach the fragment's views. It takes the URL from the
     * UploadListener base and reacts only to a completed or failed transfer.
     */
    inner class PhotoUploadListener(context: Context, val requestCode: Int) : Uploader.Companion.UploadListener(context), TransferListener {

        override fun onStateChanged(id: Int, newState: TransferState) {
            // The base class handles the state change first. Only after that is the uploaded url
            // read below.
            super.onStateChanged(id, newState)

            when (newState) {
                TransferState.COMPLETED -> {
                    when (requestCode) {
                        4 -> {
                            // The upload can finish after the view is destroyed, so the avatar is
                            // only reloaded if a view exists. The server update is sent in either
                            // case.
                            if (view != null)
                                AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), url)
                            // Only the photo field is set in the request; its response arrives in
                            // update and sets hasAvatar.
                            DataManager.getInstance().doUserInfoUpdate(UserInfoUpdateReq(photo = url))
                        }
                    }
                }
                TransferState.FAILED -> {
                    // getString needs an attached fragment, so the failure toast is skipped once
                    // the fragment is detached.
                    if (isAdded)
                        Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Do nothing.
                }
            }
        }

    }
}
