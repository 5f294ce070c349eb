/*
 * Drives the partner tab screen. It wires fixed navigation panels once the activity is ready, then
 * reacts to results delivered through update() to fill in partner detail, apply status, online
 * counts and invite routing. A PartnerDetailRes, from the network or wrapped in LocalData, becomes
 * the shared detail field. Most click handlers and setPartnerView read that field, so they check
 * isInitialized or run only after it is set. isLocal starts true and turns false only after a
 * network detail result, so actions needing fresh data ask the user to wait and re-request detail.
 * An avatar crop result is uploaded, and its completion sends a user-info update whose success
 * triggers a new detail request.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar
import java.util.Observable
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.EternalAdapter
import lab.italkutalk.adapter.PartnerAdapter
import lab.italkutalk.adapter.PartnerNoPassAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.leaderboard.LeaderboardCountryPeopleRes
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerLearnStatusRes
import lab.italkutalk.data.partner.PartnerSystemStatusReq
import lab.italkutalk.data.partner.PartnerSystemStatusRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.leaderboard.CountryPeopleFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardTagFragment
import lab.italkutalk.fragment.personal.PersonalTagFragment
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * update() is the single entry point for data results, and most UI changes it makes are posted
 * with runOnUiThread before touching views.
 */
class PartnerFragment : ObserverFragment() {

    /**
     * Screen states chosen by setPartnerView. NotApply, Failure and Verifying show the not-passed
     * panel; Success, Miss and Close show the passed panel with the partner grid.
     */
    enum class ApplyStatus {
        NotApply,
        Verifying,
        Success,
        Failure,
        Close,
        Miss,
    }

    /**
     * Rebuilt on every setPartnerGridView call that has a non-empty person list.
     */
    private var adapterPartner: PartnerAdapter? = null
    private var adapterPartner2: EternalAdapter? = null
    /**
     * Created once, the first time setNotPassAvatar finds avatarList empty and detail set.
     */
    private var adapterNotPass : PartnerNoPassAdapter? = null

    /**
     * Filled at most once per fragment instance, so later detail results do not reshuffle the
     * not-passed avatars.
     */
    private val avatarList = ArrayList<String>()
    /**
     * Set from a network PartnerDetailRes or from LocalData; readers outside the render path guard
     * with isInitialized.
     */
    internal lateinit var detail: PartnerDetailRes.Result
    /**
     * Read by the ll_list and ll_partner clicks to choose page (2, 3) over their normal page.
     */
    internal var gotoChatDetailInvite = false
    /**
     * Throttle for detail re-requests: cleared after a request and set back by a Timer 1000 ms
     * later, so taps within that second send at most one doPartnerDetail.
     */
    internal var canClick = true
    /**
     * True until a network PartnerDetailRes with status 0 or 31 to 33 has been applied; LocalData
     * results leave it unchanged.
     */
    internal var isLocal = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_partner, container, false)
    }

    /**
     * setPanel and setUserData call requireView, so they must run after onCreateView has inflated
     * the layout. The social list request with mode 2 comes back as a SocialListRes that sets
     * gotoChatDetailInvite.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setPanel()
        setUserData()

        DataManager.getInstance().doSocialList(
            SocialListReq(mode = 2))
    }

    /**
     * A null data intent returns early, so nothing is shown for a crop that comes back without
     * data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) return
        // Only request code 4 is handled; the same code is handed to PhotoUploadListener, which
        // checks it again on completion.
        if (requestCode == 4) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image uri is uploaded; on completion the listener shows the new
                // avatar and sends a user-info update with the uploaded url.
                Uploader.beginUpload(
                    mActivity,
                    result.uri,
                    PhotoUploadListener(
                        mActivity,
                        requestCode
                    )
                )
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mActivity, getString(R.string.cutting_failure) + ": " + result.error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Dispatches on the runtime type of arg; any other type, and any result with a non-matching
     * status, is ignored.
     */
    override fun update(observable: Observable?, arg: Any?) {
        // This result comes from the doLeaderboardCountryPeople call that setPartnerView makes for
        // the NotApply, Failure and Verifying states.
        if (arg is LeaderboardCountryPeopleRes){
            if (arg.status == 0){
                 mActivity.runOnUiThread{
                     // Lookups are nullable, so a layout without these views skips the step
                     // quietly.
                     val layout: ConstraintLayout? = requireView().findViewById(R.id.cl_people_online)
                     layout?.setOnClickListener{
                         switchToCountryPeopleFragment()
                     }
                     val view: TextView? = requireView().findViewById(R.id.tv_people_online)
                     view?.text = getString(R.string.online_user_from_region,
                         arg.result.people,
                         arg.result.region)
                 }
            }
        }else if (arg is PartnerDetailRes) {
            // Lets through status 0 and 30 to 33. For example, status 34 opens SettingFragment
            // with IsFillInAgain and returns; status 5 just returns; status 30 passes, but neither
            // branch below renders for it.
            if (arg.status != 0 &&
                (30 > arg.status ||
                        33 < arg.status)
            ) {
                if (arg.status == 34) {
                    val bundle = Bundle().also { it.putBoolean("IsFillInAgain", true) }
                    Method.switchTo(mActivity, SettingFragment(), bundle)
                }
                return
            }

            // detail is replaced before setListener and setPreLoad, because both read it.
            mActivity.runOnUiThread {
                detail = arg.result
                setListener()
                setPreLoad()

                if (arg.status == 0){
                    // verify values 0 to 3 map to the four apply states; any other value falls
                    // back to NotApply.
                    val status = when (arg.result.verify){
                        0 -> ApplyStatus.NotApply
                        1 -> ApplyStatus.Verifying
                        2 -> ApplyStatus.Success
                        3 -> ApplyStatus.Failure
                        else -> ApplyStatus.NotApply
                    }
                    // Only the first server error message, if any, is shown; the Verifying branch
                    // ignores it.
                    setPartnerView(status, arg.errMsgs.getOrNull(0))
                    isLocal = false

                }else if (arg.status in 31..33){
                    val status = when (arg.status){
                        31 -> ApplyStatus.Close
                        32 -> ApplyStatus.Miss
                        33 -> ApplyStatus.Miss
                        else -> ApplyStatus.NotApply
                    }
                    setPartnerView(status, arg.errMsgs.getOrNull(0))
                    isLocal = false
                }
            }
        }else if (arg is PartnerLearnStatusRes){
            // Patches detail.user.learningStatus in place; the update is dropped if no detail has
            // arrived yet.
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    if (this::detail.isInitialized){
                        detail.user.apply { learningStatus = arg.result.mode }
                    }
                }
            }
        }else if (arg is SocialListRes){
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    if (arg.result?.mode == 2){
                       // The flag is recomputed from each list, so a pending type 3 or 6 entry
                       // with status 1 routes the list and partner buttons to page (2, 3).
                       gotoChatDetailInvite = false
                       // Any single matching entry sets the flag; an empty list leaves it false.
                       for (user in arg.result.list){
                            if ((user.type == 3 || user.type == 6) && user.status == 1){
                                gotoChatDetailInvite = true
                            }
                        }
                    }
                }
            }
        }else if (arg is PartnerSystemStatusRes){
            // Stores the mode confirmed by the server. The button label was already switched in
            // partnerSystem before this reply arrived.
            if (arg.status == 0){
                mActivity.runOnUiThread{
                    if (this::detail.isInitialized){
                        detail.systemMode = arg.result.mode
                    }
                }
            }
        }else if (arg is UserInfoUpdateRes){
            // A successful user-info update, such as the one after an avatar upload, refetches
            // partner detail so the screen reflects it.
            if (arg.status == 0){
                DataManager.getInstance().doPartnerDetail()
            }
        }else if (arg is NotifyMsg){
            // Notification modes 501 through 505 inclusive each trigger a detail refetch.
            if (arg.mode in 501..505){
                DataManager.getInstance().doPartnerDetail()
            }
        }else if (arg is LocalData){
            // Renders cached detail without an error message and without preloading, and leaves
            // isLocal true, so actions that need fresh data still wait for the network result.
            if (arg.res is PartnerDetailRes && arg.res.status == 0){
                mActivity.runOnUiThread {
                    detail = arg.res.result
                    setListener()
                    val status = when (arg.res.result.verify){
                        0 -> ApplyStatus.NotApply
                        1 -> ApplyStatus.Verifying
                        2 -> ApplyStatus.Success
                        3 -> ApplyStatus.Failure
                        else -> ApplyStatus.NotApply
                    }
                    setPartnerView(status)
                }
            }
        }
    }

    /**
     * These panel clicks do not depend on detail, so they are wired once when the activity is
     * created.
     */
    private fun setPanel(){
       requireView().findViewById<LinearLayout>(R.id.ll_union).setOnClickListener{
            Method.switchTo(mActivity, LeaderBoardTagFragment())
       }

        requireView().findViewById<LinearLayout>(R.id.ll_online).setOnClickListener{
            switchToCountryPeopleFragment()
       }

        // The page switch is posted on a Handler with a 100 ms delay rather than run inside the
        // click; a pending invite sends the user to (2, 3), otherwise to (2, 2).
        requireView().findViewById<LinearLayout>(R.id.ll_list).setOnClickListener{
           if (gotoChatDetailInvite){
               Handler().postDelayed({
                   (mActivity as MainActivity).setPage(2, 3)
               }, 100)
           }else{
               Handler().postDelayed({
                   (mActivity as MainActivity).setPage(2, 2)
               }, 100)
           }
       }

        requireView().findViewById<LinearLayout>(R.id.ll_friend).setOnClickListener{
            Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
       }

        // Same routing as ll_list, except the default page is (2, 1).
        requireView().findViewById<LinearLayout>(R.id.ll_partner).setOnClickListener {
            if (gotoChatDetailInvite){
                Handler().postDelayed({
                    (mActivity as MainActivity).setPage(2, 3)
                }, 100)
            }else{
                Handler().postDelayed({
                    (mActivity as MainActivity).setPage(2, 1)
                }, 100)
            }
        }
    }

    /**
     * Runs each time detail is applied; setting a click listener replaces the previous one, so
     * repeated calls do not stack handlers.
     */
    private fun setListener(){
        requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass)?.setOnClickListener {
            gotoApplyPartner()
        }

        requireView().findViewById<CircleImageView>(R.id.img_avatar)?.setOnClickListener {
            val bundle = Bundle().also { it.putInt("Mode", 1) }
            Method.switchTo(mActivity, PersonalTagFragment(), bundle)
        }

        // Modes 1, 2 and 3 select eternalMale, eternalFemale and eternalStudy in
        // gotoSelectFragment.
        requireView().findViewById<LinearLayout>(R.id.ll_male)?.setOnClickListener {
            gotoSelectFragment(1)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_female)?.setOnClickListener {
            gotoSelectFragment(2)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_language)?.setOnClickListener {
            gotoSelectFragment(3)
        }
    }

    /**
     * Warms the image cache with the avatar and life photo of the first entry in each eternal
     * list; empty lists are skipped.
     */
    private fun setPreLoad() {
        if (!this::detail.isInitialized) return

        if (detail.eternalMale.isNotEmpty()) {
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalMale[0].avatar)
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalMale[0].lifePhoto)
        }

        if (detail.eternalFemale.isNotEmpty()) {
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalFemale[0].avatar)
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalFemale[0].lifePhoto)
        }

        if (detail.eternalStudy.isNotEmpty()) {
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalStudy[0].avatar)
            AsyncImageLoader.preLoadImage(mActivity, detail.eternalStudy[0].lifePhoto)
        }
    }

    internal fun switchToCountryPeopleFragment() {
        Method.switchTo(
            mActivity,
            CountryPeopleFragment()
        )
    }

    /**
     * Reads detail without a guard in the passed branches, so callers must assign detail first.
     * The Success branch and the Miss/Close branch perform identical steps.
     */
    private fun setPartnerView(status: ApplyStatus, errorMsg: String? = null) {
        when(status){
            ApplyStatus.NotApply,
            ApplyStatus.Failure -> {
                // Requests the online-user count; its reply sets the cl_people_online text and
                // click.
                DataManager.getInstance().doLeaderboardCountryPeople()
                requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass)?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_pass)?.visibility = View.GONE

                // Builds the avatar grid only on the first call that has detail, so repeated
                // renders keep the same shuffled order.
                setNotPassAvatar()
                errorMsg?.let { DialogManager.getInstance().showMessage(mActivity, it) }

                requireView().findViewById<TextView>(R.id.tv_apply)?.setTextColor(resources.getColor(R.color.white, null))
                requireView().findViewById<TextView>(R.id.tv_apply)?.background =
                    resources.getDrawable(R.drawable.btn_gray, null)
                requireView().findViewById<TextView>(R.id.tv_apply)?.isEnabled = true
                requireView().findViewById<TextView>(R.id.tv_apply)?.text = getString(R.string.partner_apply)

                // Only this state attaches the apply click; Verifying disables the button instead.
                requireView().findViewById<TextView>(R.id.tv_apply)?.setOnClickListener {
                    gotoApplyPartner()
                }
            }
            // Shows no error dialog and sets no listener. A listener left from an earlier NotApply
            // render stays attached, but isEnabled false stops it from receiving clicks.
            ApplyStatus.Verifying -> {
                setNotPassAvatar()

                DataManager.getInstance().doLeaderboardCountryPeople()
                requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass)?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_pass)?.visibility = View.GONE

                requireView().findViewById<TextView>(R.id.tv_apply)
                    ?.setTextColor(resources.getColor(R.color.gray_negative_logic, null))
                requireView().findViewById<TextView>(R.id.tv_apply)?.background =
                    resources.getDrawable(R.drawable.bg_gray4, null)
                requireView().findViewById<TextView>(R.id.tv_apply)?.isEnabled = false
                requireView().findViewById<TextView>(R.id.tv_apply)?.text =
                    getString(R.string.partner_data_verify)
            }
            ApplyStatus.Success -> {
                requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass)?.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.cl_pass)?.visibility = View.VISIBLE
                errorMsg?.let { DialogManager.getInstance().showMessage(mActivity, it) }

                // Copies of the current lists are captured by the click closures below, while
                // detail.systemMode is read live each time the button is tapped.
                val person = ArrayList<PartnerDetailRes.Person>()
                val partner = ArrayList<PartnerDetailRes.Partner>()
                // systemMode 1 gives the black_popular color with the turn-off label; any other
                // value gives learn_status_busy with the turn-on label.
                val color = if(detail.systemMode == 1) R.color.black_popular else R.color.learn_status_busy
                person.addAll(detail.person)
                partner.addAll(detail.partner)

                setPartnerGridView(person, partner)
                requireView().findViewById<TextView>(R.id.tv_system_mode)?.text =
                    getString(if(detail.systemMode == 1) R.string.turn_off_recommend else R.string.turn_on_recommend)
                requireView().findViewById<TextView>(R.id.tv_system_mode)?.setTextColor(resources.getColor(color, null))

                // With an empty person list, mode 2 shows system_open_hint and mode 1 shows
                // system_time_rule; a non-empty list shows the choice hint; any other mode with an
                // empty list shows nothing. The literal "21:00" is replaced with getSystemTime().
                val personSubTitle = when {
                    detail.systemMode == 2 && person.size == 0 -> {
                        getString(R.string.system_open_hint).replace("21:00", getSystemTime())
                    }
                    detail.systemMode == 1 && person.size == 0 -> {
                        getString(R.string.system_time_rule).replace("21:00", getSystemTime())
                    }
                    person.size != 0 -> {
                        getString(R.string.click_partner_make_choice)
                    }
                    else -> { "" }
                }

                // Toggles recommendations. Until network detail has arrived it only shows a wait
                // toast.
                requireView().findViewById<TextView>(R.id.tv_system_mode)?.setOnClickListener {
                    if (isLocal){
                        Toast.makeText(mActivity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // Precomputes the subtitle for the mode after the toggle. For example, mode 1
                    // with no persons yields system_open_hint, the same text the view shows for
                    // mode 2 with no persons.
                    val subText = when {
                        person.size == 0 && detail.systemMode == 2 -> {
                            getString(R.string.system_time_rule).replace("21:00", getSystemTime())
                        }
                        person.size == 0 && detail.systemMode == 1 -> {
                            getString(R.string.system_open_hint).replace("21:00", getSystemTime())
                        }
                        else -> {
                            getString(R.string.click_partner_make_choice)
                        }
                    }

                    // Turning off asks for confirmation through the dialog's returned view; if
                    // showMessage returns null, no listener is attached and nothing toggles.
                    // Turning on happens at once.
                    if (detail.systemMode == 1){
                        DialogManager.getInstance().showMessage(
                            mActivity, getString(R.string.system_close_hint), true)?.setOnClickListener {
                            DialogManager.getInstance().cancelDialog()
                            // The target mode sent is derived inside partnerSystem from
                            // detail.systemMode, not from the Boolean passed here.
                            partnerSystem(requireView().findViewById(R.id.tv_system_mode), false, subText)
                        }
                    }else{
                        partnerSystem(requireView().findViewById(R.id.tv_system_mode), true, subText)
                    }
                }

                requireView().findViewById<TextView>(R.id.tv_not_login)?.text = personSubTitle
            }
            // Renders exactly like Success, including the toggle and subtitle rules.
            ApplyStatus.Miss,
            ApplyStatus.Close -> {
                requireView().findViewById<ConstraintLayout>(R.id.cl_not_pass)?.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.cl_pass)?.visibility = View.VISIBLE
                errorMsg?.let { DialogManager.getInstance().showMessage(mActivity, it) }

                val person = ArrayList<PartnerDetailRes.Person>()
                val partner = ArrayList<PartnerDetailRes.Partner>()
                val color = if(detail.systemMode == 1) R.color.black_popular else R.color.learn_status_busy
                person.addAll(detail.person)
                partner.addAll(detail.partner)

                setPartnerGridView(person, partner)
                requireView().findViewById<TextView>(R.id.tv_system_mode)?.text =
                    getString(if(detail.systemMode == 1) R.string.turn_off_recommend else R.string.turn_on_recommend)
                requireView().findViewById<TextView>(R.id.tv_system_mode)?.setTextColor(resources.getColor(color, null))

                val personSubTitle = when {
                    detail.systemMode == 2 && person.size == 0 -> {
                        getString(R.string.system_open_hint).replace("21:00", getSystemTime())
                    }
                    detail.systemMode == 1 && person.size == 0 -> {
                        getString(R.string.system_time_rule).replace("21:00", getSystemTime())
                    }
                    person.size != 0 -> {
                        getString(R.string.click_partner_make_choice)
                    }
                    else -> { "" }
                }

                requireView().findViewById<TextView>(R.id.tv_system_mode)?.setOnClickListener {
                    if (isLocal){
                        Toast.makeText(mActivity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    val subText = when {
                        person.size == 0 && detail.systemMode == 2 -> {
                            getString(R.string.system_time_rule).replace("21:00", getSystemTime())
                        }
                        person.size == 0 && detail.systemMode == 1 -> {
                            getString(R.string.system_open_hint).replace("21:00", getSystemTime())
                        }
                        else -> {
                            getString(R.string.click_partner_make_choice)
                        }
                    }

                    if (detail.systemMode == 1){
                        DialogManager.getInstance().showMessage(
                            mActivity, getString(R.string.system_close_hint), true)?.setOnClickListener {
                            DialogManager.getInstance().cancelDialog()
                            partnerSystem(requireView().findViewById(R.id.tv_system_mode), false, subText)
                        }
                    }else{
                        partnerSystem(requireView().findViewById(R.id.tv_system_mode), true, subText)
                    }
                }

                requireView().findViewById<TextView>(R.id.tv_not_login)?.text = personSubTitle
            }
        }
    }

    /**
     * Uses the profile cached in DataManager.sp and returns when it is null. An empty photo makes
     * the avatar INVISIBLE, which keeps its layout space; gender 1 gets the blue ring and every
     * other value the red ring.
     */
    fun setUserData() {
        val user = DataManager.getInstance().sp ?: return

        //頭像
        if (user.photo.isEmpty()) {
            requireView().findViewById<CircleImageView>(R.id.img_avatar)?.visibility = View.INVISIBLE
        } else {
            if (requireView().findViewById<CircleImageView>(R.id.img_avatar) != null) {
                requireView().findViewById<CircleImageView>(R.id.img_avatar)?.visibility = View.VISIBLE
                AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_avatar), user.photo)

                val color = if (user.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small
                requireView().findViewById<CircleImageView>(R.id.img_avatar)?.background = mActivity.getDrawable(color)
            }
        }
    }

    /**
     * An empty person list returns before touching the grid, so an adapter from an earlier call
     * stays in place.
     */
    private fun setPartnerGridView(person: ArrayList<PartnerDetailRes.Person>, partner: ArrayList<PartnerDetailRes.Partner>){
        if (person.isEmpty()) return

        adapterPartner = PartnerAdapter(mActivity, person)
        adapterPartner?.setNewPartnerAdapterListener(object : PartnerAdapter.NewPartnerAdapterListener {
            override fun onClick(position: Int) {
                // Checks the network first and shows guestkey_failed when it is unavailable.
                if (mActivity.getNetwork()){
                    // Opening a profile requires network-fresh detail; otherwise a throttled
                    // refetch is sent and a pairing toast is shown.
                    if (!isLocal && this@PartnerFragment::detail.isInitialized){
                        val bundle = Bundle().also {
                            it.putSerializable("Info", person[position])
                            // Tells PartnerInfoFragment whether the user already has a partner of
                            // the tapped person's gender, and that partner's name, which is null
                            // when there is none.
                            it.putBoolean("HasSameGenderPartner", partner.any { found-> found.gender == person[position].gender })
                            it.putString("SameGenderPartnerName", partner.firstOrNull { found -> found.gender == person[position].gender }?.userName)
                            // A person with status 1 is flagged as waiting for a reply.
                            it.putBoolean("IsWaitReply", person[position].status == 1)
                            it.putInt("MyRegion", detail.user.region)
                        }

                        Method.switchTo(mActivity, PartnerInfoFragment(), bundle)
                    }else{
                        if (canClick){
                            DataManager.getInstance().doPartnerDetail()
                            canClick = false
                            // The Timer thread resets canClick after 1000 ms, so a later tap can
                            // re-request detail.
                            Timer("SettingUp", false).schedule(object : TimerTask() {
                                override fun run() {
                                    canClick = true
                                }
                            }, 1000L)
                        }

                        Toast.makeText(mActivity, getString(R.string.partner_pairing), Toast.LENGTH_SHORT).show()
                        return
                    }
                }else{
                    Toast.makeText(mActivity, getString(R.string.guestkey_failed), Toast.LENGTH_SHORT).show()
                }
            }
        })

        requireView().findViewById<GridView>(R.id.gv_partner)?.apply {
            // Mode 1 sizes the partner cells at 80 with spacing 8, passed through getPixel.
            setGridViewLayout(this, person.size, 1)
            adapter = adapterPartner
        }
    }

    /**
     * Same network and fresh-data checks as a partner tap. Modes other than 1 to 3 leave the list
     * empty and end at the no_eternal toast before eternalCount is indexed.
     */
    private fun gotoSelectFragment(mode: Int){
        if (mActivity.getNetwork()){
            if (!isLocal && this::detail.isInitialized){
                val list = ArrayList<PartnerDetailRes.Eternal>()
                when(mode){
                    1 -> list.addAll(detail.eternalMale)
                    2 -> list.addAll(detail.eternalFemale)
                    3 -> list.addAll(detail.eternalStudy)
                }

                if (list.isEmpty()){
                    Toast.makeText(mActivity, getString(R.string.no_eternal), Toast.LENGTH_SHORT).show()
                    return
                }

                val bundle = Bundle().also {
                    it.putSerializable("Info", list)
                    it.putSerializable("User", detail.user)
                    // eternalCount is indexed by mode minus one, so mode 1 reads index 0 and mode
                    // 3 reads index 2.
                    it.putInt("Count", detail.eternalCount[mode - 1])
                    it.putInt("Mode", mode)
                }

                Method.switchTo(mActivity, EternalSelectFragment(), bundle)
            }else{
                if (canClick){
                    DataManager.getInstance().doPartnerDetail()
                    canClick = false
                    Timer("SettingUp", false).schedule(object : TimerTask() {
                        override fun run() {
                            canClick = true
                        }
                    }, 1000L)
                }

                Toast.makeText(mActivity, getString(R.string.partner_pairing), Toast.LENGTH_SHORT).show()
                return
            }
        }else{
            Toast.makeText(mActivity, getString(R.string.guestkey_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a shuffled copy of detail.userAvatar. If that list is empty, avatarList stays empty
     * and a later call tries again.
     */
    private fun setNotPassAvatar() {
        if (avatarList.isEmpty() && ::detail.isInitialized) {
            avatarList.addAll(detail.userAvatar.shuffled())

            adapterNotPass = PartnerNoPassAdapter(mActivity, avatarList)
            adapterNotPass?.setAvatarAdapterListener(object : PartnerNoPassAdapter.AvatarAdapterListener{
                override fun onAvatar(item: Int) {
                    gotoApplyPartner()
                }
            })

            requireView().findViewById<GridView>(R.id.gv_pic1)?.apply {
                // Default mode 0 gives cells of 65 and spacing 5 through getPixel.
                setGridViewLayout(this, avatarList.size)
                adapter = this@PartnerFragment.adapterNotPass
                adapterNotPass?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Lays every item out in one row with one column per item. Total width = cell × size + space ×
     * (size − 1); for mode 0 and 4 items that is getPixel(65) × 4 + getPixel(5) × 3.
     */
    private fun setGridViewLayout(view: GridView, size: Int, mode: Int=0) {
        val width = getPixel(mActivity, if (mode == 0) 65 else 80)
        val space = getPixel(mActivity, if (mode == 0) 5 else 8)
        val mWidth = width * size + (space * (size - 1))

        val params = LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT)

        view.layoutParams = params
        view.horizontalSpacing = space       //設置橫間距
        view.columnWidth = width             //設置欄位寬度
        view.numColumns = size               //設置欄數=資料數量
    }

    /**
     * Does nothing until detail exists, because the apply form needs detail.user.
     */
    private fun gotoApplyPartner(){
        if(!this::detail.isInitialized) return

        val bundle = Bundle().also { it.putSerializable("User", detail.user) }
        Method.switchTo(mActivity, PartnerApplyFragment(), bundle)
    }

    /**
     * Flips the mode from detail.systemMode, so 1 becomes 2 and any other value becomes 1. The
     * label and color are switched right away, while detail.systemMode changes only when
     * PartnerSystemStatusRes arrives in update().
     */
    internal fun partnerSystem(tv_system_mode: TextView, open: Boolean, personSubTitle: String) {
        if(!this::detail.isInitialized) return

        val mode = if(detail.systemMode == 1) 2 else 1
        val req = PartnerSystemStatusReq(mode)
        val color = if(mode == 1) R.color.black_popular else R.color.learn_status_busy
        DataManager.getInstance().doPartnerSystemStatus(req)

        tv_system_mode.text = getString(if(mode == 1) R.string.turn_off_recommend else R.string.turn_on_recommend)
        tv_system_mode.setTextColor(resources.getColor(color, null))

        // Shows the subtitle the caller precomputed for the new mode.
        requireView().findViewById<TextView>(R.id.tv_not_login).text = personSubTitle
    }

    /**
     * Returns 21:00 Taipei time expressed in the device's time zone.
     */
    internal fun getSystemTime(): String {
        val date = Calendar.getInstance()
        date.timeZone = TimeZone.getTimeZone("Asia/Taipei")
        // Sets 21:00:00 on today's date in the Taipei zone; milliseconds are not cleared, but only
        // hour and minute are formatted.
        date.set(
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH),
            21,
            0,
            0);

        // Copying the instant into a default-zone Calendar converts it. Taipei is UTC+8, so a
        // device on UTC gets "13:00" and a device on Taipei time gets "21:00".
        var now = Calendar.getInstance()
        now.timeInMillis = date.timeInMillis

        return String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
    }

    /**
     * Inner class so it can reach the fragment's view and state; url comes from the base
     * UploadListener.
     */
    inner class PhotoUploadListener(context: Context, val requestCode: Int) :
        Uploader.Companion.UploadListener(context), TransferListener {

        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)

            // If the fragment's view is gone, the image load is skipped but the user-info update
            // is still sent.
            if (newState == TransferState.COMPLETED) {
                if (requestCode == 4) {
                    this@PartnerFragment.view?.findViewById<CircleImageView>(R.id.img_avatar)?.let {
                        AsyncImageLoader.loadImage(it, url)
                    }
                    DataManager.getInstance().doUserInfoUpdate(UserInfoUpdateReq(null, null, url))
                }
            } else if (newState == TransferState.FAILED) {
                // The failure toast is shown only while the fragment is still attached.
                if (!isAdded) return
                Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
