/*
 * Drives the profile and settings screen: it shows the signed-in user's avatar, mood and practice
 * data, and opens other screens, external links and dialogs. The user can change the avatar or
 * wall picture: the cropped image from onActivityResult goes through Uploader and
 * PhotoUploadListener, which loads the image locally and sends a user-info update request. Server
 * replies arrive through the observer callback update(), which changes the cached userInfoRes, the
 * avatar state, the mood text or the app language. setRankingData and calculateRanking produce the
 * week or total rank text, using the server rank when present and otherwise an estimate cached in
 * DataManager.
 */
package lab.italkutalk.fragment.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.user.SystemLanguageRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.data.user.UserMoodEditRes
import lab.italkutalk.data.LocalData
import lab.italkutalk.database.TotalRanking
import lab.italkutalk.database.WeekRanking
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardTagFragment
import lab.italkutalk.fragment.video.study.PracticeTextFragment
import lab.italkutalk.fragment.video.study.PracticeVoiceFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * A simple [Fragment] subclass.
 */
class MoreFragment : ObserverFragment() {

    /**
     * Gates the donate button; starts from the stored adAllow flag and is forced true for user IDs
     * in the fixed list in onActivityCreated.
     */
    private var isAllow = false
    /**
     * Last user info received; null until set from outside this class. Level and settings clicks
     * do nothing while it is null, and calculateRanking returns "-".
     */
    var userInfoRes: UserInfoRes? = null
    /**
     * Week ranking estimate from DataManager; it is kept when a later fetch returns null, so
     * calculateRanking can reuse it.
     */
    var weekRanking: WeekRanking? = null
    /**
     * Total ranking estimate, handled the same way as weekRanking but for mode 1.
     */
    var totalRanking: TotalRanking? = null
    /**
     * Holds the error reason from the latest successful ExceptionLogRes; it is written on the UI
     * thread.
     */
    private var errorString: String = ""

    /**
     * Handles crop results only; a null Intent is dropped before the request code is read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) {
            return
        }

        when {
            // Both codes take the same path; PhotoUploadListener later treats 5 as the wall
            // picture and any other code as the avatar.
            requestCode == 5 || requestCode == 4 -> {
                // Reads the cropper's result from the Intent; on success its uri is the local
                // cropped file handed to the uploader.
                val result = CropImage.getActivityResult(data)
                when {
                    // The request code is carried into the listener so that a finished upload
                    // updates the right image and field.
                    resultCode == Activity.RESULT_OK -> Uploader.beginUpload(
                        mActivity,
                        result.uri,
                        PhotoUploadListener(mActivity, requestCode)
                    )
                    // A crop error only shows a toast with the error appended; nothing is
                    // uploaded.
                    resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> Toast.makeText(
                        mActivity,
                        getString(R.string.cutting_failure) + ": " + result.error,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    /**
     * Listeners are wired before stored data is read, so the views respond even when no
     * preferences object exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListen()
        setPracticeDataListen()
        setActionbar()

        // If the preferences object is null, the ring, photo and adAllow value are all skipped and
        // isAllow stays false.
        DataManager.getInstance().sp?.run {
            isAllow = adAllow

            // get ring
            val ring = if (gender == 1)R.drawable.ring_blue_small else R.drawable.ring_red_small
            // Gender 1 gets the blue ring drawable and any other value gets the red one, set as
            // the avatar background behind the photo.
            requireView().findViewById<CircleImageView>(R.id.img_avatar).background = resources.getDrawable(ring, null)

            AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_avatar), photo)
        }

        // A match on the stored userID sets isAllow to true whatever adAllow said.
        val allowList = arrayOf(
            "71D7F77EF10DB9DD99D9033740F0BF9457E6DFB3",
            "E315AA9768AE6F603A922BCDD9C27C937AB0F382",
            "1B2E51E54DDA363608EABAA842DABA8AE05C9F3D",
            "1E458908E357755D293DB8768FB28FB635FA580F",
            "718F6F1F44113AAE30F88004117A847442CAF325"
        )

        if (allowList.contains(DataManager.getInstance().sp?.userID)) {
            isAllow = true
        }

        // The version label is the app name plus a fixed version string, not a value read from the
        // package.
        requireView().findViewById<TextView>(R.id.tv_version).text = "${getString(R.string.app_name)}    v2.3.3"
    }

    /**
     * Fetches the week (mode 0) or total (mode 1) ranking, then passes the rank text from
     * calculateRanking to the callback. Any other mode yields an empty string at once.
     */
    internal fun setRankingData(mode: Int, isLocal: Boolean, result: (String) -> Unit) {
        when (mode) {
            0 -> {
                // A null fetch result leaves the previous weekRanking in place, and the callback
                // still runs with whatever is cached.
                DataManager.getInstance().getWeekRanking { ranking ->
                    if (ranking != null) {
                        weekRanking = ranking
                    }
                    result.invoke(calculateRanking(mode, isLocal))
                }
            }

            1 -> {
                DataManager.getInstance().getTotalRanking { ranking ->
                    if (ranking != null) {
                        totalRanking = ranking
                    }
                    result.invoke(calculateRanking(mode, isLocal))
                }
            }

            else -> result.invoke("")
        }
    }

    private fun setActionbar() {
        requireView().findViewById<ImageView>(R.id.img_1).setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * Wires every click target on the screen. Most handlers either open a fragment through
     * Method.switchTo or fire an Intent.
     */
    private fun setListen() {
        requireView().findViewById<ImageView>(R.id.img_level).setOnClickListener {
            userInfoRes?.run {
                val args = Bundle()
                // Level falls back to 0 when the result is null; Language 2 and IsOther false mark
                // this as the user's own profile.
                args.putInt("Level", result?.level ?: 0)
                args.putInt("Language", 2)
                args.putBoolean("IsOther", false)
                Method.switchTo((mActivity as AppCompatActivity), LevelFragment(), args)
            }
        }

        // Avatar and wall picture clicks go to separate listener objects that get this fragment.
        requireView().findViewById<CircleImageView>(R.id.img_avatar).setOnClickListener(ProfilePhotoClickListener(this))

        requireView().findViewById<ImageView>(R.id.img_bg).setOnClickListener(WallPhotoClickListener(this))

        // The mood text and its edit icon open the same edit dialog.
        requireView().findViewById<TextView>(R.id.tv_mood_msg).setOnClickListener {
            editMood()
        }

        requireView().findViewById<ImageView>(R.id.img_mood_edit).setOnClickListener {
            editMood()
        }

        // Toggles the expanded state of the data card. When expanded, the practice detail shows
        // and the two summary rows hide, and collapsing reverses this.
        requireView().findViewById<ConstraintLayout>(R.id.cl_data).setOnClickListener { clData ->
            clData.isActivated = !clData.isActivated

            // The see-more label shows collapse text only when expanded and is blank otherwise.
            requireView().findViewById<TextView>(R.id.tv_see_more).text =
                if (clData.isActivated) getString(R.string.collapse_info) else ""
            requireView().findViewById<View>(R.id.content_practice_data).visibility =
                if (clData.isActivated) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.ll_correct_speak).visibility =
                if (clData.isActivated) View.GONE else View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_record_count).visibility =
                if (clData.isActivated) View.GONE else View.VISIBLE
        }

        // The full UserInfoRes is passed to the settings screen as a Serializable under
        // "UserInfo".
        requireView().findViewById<ImageView>(R.id.img_setting).setOnClickListener {
            userInfoRes?.run {
                val args = Bundle()
                args.putSerializable("UserInfo", this)
                Method.switchTo((mActivity as AppCompatActivity), SettingFragment(), args)
            }
        }

        // Browser links go through doActionViewIntent, which checks that some app can handle the
        // URL first.
        requireView().findViewById<ImageView>(R.id.img_fb).setOnClickListener {
            val url = getString(R.string.fans_club_url)
            doActionViewIntent(url)
        }

        requireView().findViewById<ImageView>(R.id.img_rate).setOnClickListener {
            val url = "https://play.google.com/store/apps/details?id=lab.italkutalk"
            doActionViewIntent(url)
        }

        requireView().findViewById<ImageView>(R.id.img_service_term).setOnClickListener {
            val url = "https://manage.app.example/services"
            doActionViewIntent(url)
        }

        // ACTION_SENDTO with a mailto Uri limits the chooser to mail apps. The subject starts with
        // the stored user name.
        requireView().findViewById<ImageView>(R.id.img_contact).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.fromParts("mailto", "feedback@mail.example", null) // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, "${DataManager.getInstance().sp?.name} ${getString(R.string.advice_for_iTalkuTalk)}")
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.write_suggestions))
            startActivity(Intent.createChooser(intent, "Send email..."))
        }

        requireView().findViewById<ImageView>(R.id.img_language).setOnClickListener(LanguageButtonClickListener(this))

        // Plain-text share; the message resource is formatted with two store links as arguments.
        requireView().findViewById<ImageView>(R.id.img_share).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context?.getString(R.string.share_link))
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(
                    R.string.share_italkutalk_msg,
                    "https://play.google.com/store/apps/details?id=lab.italkutalk",
                    "https://apps.apple.com/tw/app/italkutalk/id1263409577"
                )
            )
            context?.startActivity(Intent.createChooser(shareIntent, "Share App"))
        }

        // Only allowed users reach the payment screen; everyone else gets a coming-soon toast.
        requireView().findViewById<ImageView>(R.id.img_donate).setOnClickListener {
            if (isAllow) {
                val bundle = Bundle()
                // AdCount -1, TotalCount 0 and Mode 0 are the extras InAppPayActivity receives for
                // this entry point.
                bundle.putInt("AdCount", -1)
                bundle.putInt("TotalCount", 0)
                bundle.putInt("Mode", 0)
                // Started from the host activity with request code 8, so the result goes to the
                // activity and not to this fragment's onActivityResult.
                mActivity.startActivityForResult(
                    Intent(mActivity, InAppPayActivity::class.java).putExtras(
                        bundle
                    ), 8
                )
            } else {
                Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
            }
        }

        // The logout icon and the action-bar icon open the same dialog.
        requireView().findViewById<ImageView>(R.id.img_logout).setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * Opens the mood dialog prefilled with the mood currently on screen. Saving, clearing and
     * cancelling are handled by separate listener objects.
     */
    private fun editMood() {
        // If the dialog manager returns no dialog, nothing is wired and the call is a no-op.
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_mood_edit, true)?.run {
            val edMood = findViewById<EditText>(R.id.ed_mood)
            val imgMoodDelete = findViewById<ImageView>(R.id.img_mood_delete)
            val tvCancel = findViewById<TextView>(R.id.tv_mood_cancel)
            val tvSave = findViewById<TextView>(R.id.tv_mood_save)
            val mood = requireView().findViewById<TextView>(R.id.tv_mood_msg)
            edMood.setText(mood.text)
            imgMoodDelete.setOnClickListener(ClearMoodClickListener(edMood))

            // The save listener gets the fragment as well as the field.
            tvSave.setOnClickListener(EditMoodClickListener(edMood, this@MoreFragment))
            tvCancel.setOnClickListener(CancelMoodClickListener)
        }
    }

    /**
     * Makes each label and item in the practice-data panel clickable in three groups: week items
     * open the week leaderboard, text items open text practice and voice items open voice
     * practice.
     */
    private fun setPracticeDataListen() {
        val contentPracticeData = requireView().findViewById<View>(R.id.content_practice_data)
        val lo1 = contentPracticeData.findViewById<TextView>(R.id.textView3)
        val weekItem1 = contentPracticeData.findViewById<TextView>(R.id.week_item1)
        val weekItem2 = contentPracticeData.findViewById<TextView>(R.id.week_item2)
        val lo2 = contentPracticeData.findViewById<TextView>(R.id.textView4)
        val weekItem3 = contentPracticeData.findViewById<TextView>(R.id.week_item3)
        val weekItem4 = contentPracticeData.findViewById<TextView>(R.id.week_item4)
        val lo3 = contentPracticeData.findViewById<TextView>(R.id.textView5)
        val textItem1 = contentPracticeData.findViewById<TextView>(R.id.text_item1)
        val textItem2 = contentPracticeData.findViewById<TextView>(R.id.text_item2)
        val textItem3 = contentPracticeData.findViewById<TextView>(R.id.text_item3)
        val textItem4 = contentPracticeData.findViewById<TextView>(R.id.text_item4)
        val lo4 = contentPracticeData.findViewById<TextView>(R.id.textView6)
        val voiceItem1 = contentPracticeData.findViewById<TextView>(R.id.voice_item1)
        val voiceItem2 = contentPracticeData.findViewById<TextView>(R.id.voice_item2)
        val voiceItem3 = contentPracticeData.findViewById<TextView>(R.id.voice_item3)
        val voiceItem4 = contentPracticeData.findViewById<TextView>(R.id.voice_item4)

        val pc: () -> Unit = {
            Method.switchTo(mActivity as AppCompatActivity, PracticeTextFragment())
        }
        val pv: () -> Unit = {
            Method.switchTo(mActivity as AppCompatActivity, PracticeVoiceFragment())
        }
        // One lambda per target is shared by all views in its group, so a group's destination
        // changes in one place.
        val rk = { switchToWeekLeaderBoard() }

        lo1.setOnClickListener { rk() }
        weekItem1.setOnClickListener { rk() }
        weekItem2.setOnClickListener { rk() }
        lo2.setOnClickListener { rk() }
        weekItem3.setOnClickListener { rk() }
        weekItem4.setOnClickListener { rk() }

        lo3.setOnClickListener { pc() }
        textItem1.setOnClickListener { pc() }
        textItem2.setOnClickListener { pc() }
        textItem3.setOnClickListener { pc() }
        textItem4.setOnClickListener { pc() }

        lo4.setOnClickListener { pv() }
        voiceItem1.setOnClickListener { pv() }
        voiceItem2.setOnClickListener { pv() }
        voiceItem3.setOnClickListener { pv() }
        voiceItem4.setOnClickListener { pv() }
    }

    /**
     * Mode 1 is the value passed to LeaderBoardTagFragment for the week board reached from this
     * screen.
     */
    private fun switchToWeekLeaderBoard() {
        val bundle = Bundle()
        bundle.putInt("Mode", 1)
        Method.switchTo((mActivity as AppCompatActivity), LeaderBoardTagFragment(), bundle)
    }

    /**
     * Shows the logout dialog with three of its rows hidden. Review opens the store listing,
     * practice opens the fan club page, and logout signs the user out.
     */
    private fun showLogoutDialog() {
        val mDialog = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_logout)
        if (mDialog != null) {
            val llReviewShort = mDialog.findViewById<LinearLayout>(R.id.ll_review)
            val llPracticeShort = mDialog.findViewById<LinearLayout>(R.id.ll_practice)
            val llLogout = mDialog.findViewById<LinearLayout>(R.id.ll_logout)
            for (row in listOf(R.id.ll_rate, R.id.ll_ad, R.id.ll_direct)) mDialog.findViewById<View>(row).visibility = View.GONE

            // The review and practice rows each start a view Intent and then close the dialog.
            llReviewShort.setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=lab.italkutalk"
                    )
                )
                startActivity(intent)
                DialogManager.getInstance().cancelDialog()
            }

            llPracticeShort.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fans_club_url)))
                startActivity(intent)
                DialogManager.getInstance().cancelDialog()
            }

            // Shows the loading dialog, calls doLogout, then calls cancelDialog, in that order.
            llLogout.setOnClickListener {
                DialogManager.getInstance().showLoading(mActivity)
                DataManager.getInstance().doLogout()
                DialogManager.getInstance().cancelDialog()
            }
        }
    }

    /**
     * Opens a URL in any app that handles ACTION_VIEW. If resolveActivity finds none, it shows a
     * toast instead of letting startActivity throw.
     */
    private fun doActionViewIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(mActivity, "No application can open it", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets the avatar's visual state from the cached user photo.
     */
    internal fun setAvatar() {
        val photo = userInfoRes?.result?.userPhoto
        when {
            // With no photo, alphaAnimation runs with true, 1f, 0.45f and 450, and the camera icon
            // is hidden.
            photo.isNullOrEmpty() -> {
                requireView().findViewById<CircleImageView>(R.id.img_avatar).alphaAnimation(true, 1f, 0.45f, 450)
                requireView().findViewById<ImageView>(R.id.img_camera)?.run {
                    visibility = View.GONE
                }
            }

            // The fixed default picture gets the same animation, but the camera icon's visibility
            // is left as it is.
            photo == "https://assets.example/pic/default_personal_2019.jpg" ->
                requireView().findViewById<CircleImageView>(R.id.img_avatar).alphaAnimation(true, 1f, 0.45f, 450)

            else -> {
                // A custom photo calls alphaAnimation(false) and hides the camera icon.
                requireView().findViewById<CircleImageView>(R.id.img_avatar).alphaAnimation(false)
                requireView().findViewById<ImageView>(R.id.img_camera)?.run {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns the rank text for week (mode 0) or total (mode 1), or "-" when no user info exists.
     * A server rank or an allowed local cache wins; otherwise the rank is estimated from the
     * user's correct-speak count against the count at the reference line, and the new estimate is
     * cached through DataManager.
     */
    private fun calculateRanking(mode: Int, isLocal: Boolean): String {
        val practiceRanking = userInfoRes?.result ?: return "-"

        // A nonzero server rank is used as is. Zero means no rank was sent, so the code falls
        // through.
        if (mode == 0 && practiceRanking.practiceData.week.rank != 0)
            return practiceRanking.practiceData.week.rank.toString()
        else if (mode == 1 && practiceRanking.practiceData.total.rank != 0)
            return practiceRanking.practiceData.total.rank.toString()
        else if (mode == 0 && isLocal && weekRanking != null)
            return weekRanking!!.currentRank.toString()
        else if (mode == 1 && isLocal && totalRanking != null)
            return totalRanking!!.currentRank.toString()

        val onlineUser = practiceRanking.onlineUser
        var lastRecord = if (mode == 0)
            practiceRanking.practiceData.week.lastCorrectSpeakCount
        else
            practiceRanking.practiceData.total.lastCorrectSpeakCount
        val myRecord = if (mode == 0)
            practiceRanking.practiceData.week.correctSpeakCount
        else
            practiceRanking.practiceData.total.correctSpeakCount

        // A user with no correct answers gets "-" and no estimate is stored.
        if (myRecord == 0)
            return "-"

        // A reference count of 0 is raised to 1 so the division below never divides by zero. The
        // raised value is also what gets compared and cached.
        if (lastRecord == 0)
            lastRecord += 1

        when (mode) {
            0 -> {
                if (weekRanking != null) {
                    // The cached rank is reused only when both the reference count and the user's
                    // count are unchanged since it was stored.
                    val canUseLastRecord = weekRanking!!.lastCount == lastRecord
                    val canUseLastMyRecord = weekRanking!!.myCount == myRecord
                    if (canUseLastRecord && canUseLastMyRecord) {
                        return weekRanking!!.currentRank.toString()
                    }
                }
            }

            1 -> {
                if (totalRanking != null) {
                    val canUseLastRecord = totalRanking!!.lastCount == lastRecord
                    val canUseLastMyRecord = totalRanking!!.myCount == myRecord
                    if (canUseLastRecord && canUseLastMyRecord) {
                        return totalRanking!!.currentRank.toString()
                    }
                }
            }

            else -> {
                return "-"
            }
        }

        // Example: onlineUser 1200 and lastRecord 10 give count (1200-200)/10 = 100 under integer
        // division.
        val count = (onlineUser - 200) / lastRecord
        // Users behind the reference (myRecord < lastRecord) get 200 + gap*count + a random
        // 0..count-1 + 1. For example, myRecord 4, lastRecord 10 and count 100 give 801 to 900.
        val ranking: Int = when {
            // Users at or above the reference with no cache get a random rank from 201 to
            // 200+count.
            myRecord >= lastRecord -> {
                when {
                    weekRanking != null && mode == 0 -> {
                        // The threshold is 220.0. A cached rank above it is replaced by a random
                        // rank from 201 up to that rank; a cached rank at or below it is returned
                        // unchanged and not stored again.
                        val opp = 200 * 1.1
                        if (weekRanking!!.currentRank > opp) {
                            200 + (Math.random() * (weekRanking!!.currentRank - 200)).toInt() + 1
                        } else {
                            return weekRanking!!.currentRank.toString()
                        }
                    }

                    totalRanking != null && mode == 1 -> {
                        val opp = 200 * 1.1
                        if (totalRanking!!.currentRank > opp) {
                            200 + (Math.random() * (totalRanking!!.currentRank - 200)).toInt() + 1
                        } else {
                            return totalRanking!!.currentRank.toString()
                        }
                    }

                    else -> 200 + (Math.random() * count).toInt() + 1
                }
            }

            else -> 200 + (lastRecord - myRecord) * count + (Math.random() * count).toInt() + 1
        }

        // The new rank is stored with both counts, so the next call with the same counts reuses it
        // instead of picking a new random value.
        if (mode == 0) {
            DataManager.getInstance().setWeekRanking(lastRecord, myRecord, ranking)
        } else {
            DataManager.getInstance().setTotalRanking(lastRecord, myRecord, ranking)
        }

        return ranking.toString()
    }

    /**
     * Observer callback for replies from the data layer; it may run off the main thread, so most
     * branches move view work onto the UI thread.
     */
    override fun update(o: Observable?, arg: Any?) {
        when {
            // User info is applied only when it is successful, non-null and for the signed-in
            // userID, so another user's profile never reaches this screen.
            arg is UserInfoRes && arg.status == 0 && arg.result != null ->
                if (arg.result.userID == DataManager.getInstance().sp?.userID) {
                    mActivity.runOnUiThread(UserInfoUpdateRunnable(this, arg))
                }

            // Loading is dismissed for any update reply. Only a successful one copies the new
            // photo fields into the cached info and refreshes the avatar state.
            arg is UserInfoUpdateRes -> {
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0 && arg.result != null) {
                    mActivity.runOnUiThread {
                        userInfoRes?.result?.userPhoto = arg.result.userPhoto
                        userInfoRes?.result?.userWallPhoto = arg.result.userWallPhoto
                        setAvatar()
                    }
                }
            }

            // A successful language change is stored in preferences, the activity is marked for
            // restart and the app restarts.
            arg is SystemLanguageRes && arg.status == 0 && arg.result != null -> {
                DialogManager.getInstance().cancelLoading()
                DataManager.getInstance().sp?.language = arg.result.systemLanguage
                (mActivity as MainActivity).setRestart(true)
                mActivity.reStartApp()
            }

            // Successful mood edits update the label and then request fresh user info.
            arg is UserMoodEditRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        DialogManager.getInstance().cancelLoading()
                        requireView().findViewById<TextView>(R.id.tv_mood_msg)?.text = arg.result.moodMessage
                        DataManager.getInstance().doUserInfo(UserInfoReq())
                    }
                }
            }

            arg is ExceptionLogRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread { errorString = arg.result.errorReason }
                }
            }

            // Cached local data is handled like UserInfoRes, with the same checks, but through a
            // separate runnable.
            arg is LocalData -> {
                if (arg.res is UserInfoRes && arg.res.status == 0 && arg.res.result != null) {
                    if (arg.res.result.userID == DataManager.getInstance().sp?.userID) {
                        mActivity.runOnUiThread(LocalDataUpdateRunnable(this, arg))
                    }
                }
            }
        }
    }

    /**
     * Reacts to S3 transfer states for one photo upload. requestCode picks the image view and the
     * field of UserInfoUpdateReq that receives the listener's url.
     */
    inner class PhotoUploadListener(context: Context, val requestCode: Int) : Uploader.Companion.UploadListener(context),
        TransferListener {

        /**
         * The base listener handles the state first.
         */
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)

            when {
                newState == TransferState.COMPLETED -> {
                    // Code 5 shows the image in the wall view and sends url as the fourth request
                    // argument; anything else shows it in the avatar and sends it as the third.
                    if (requestCode == 5) {
                        // The view may be gone when the upload ends; then the local preview is
                        // skipped but the update request is still sent.
                        this@MoreFragment.view?.let { v ->
                            AsyncImageLoader.loadImage(
                                v.findViewById<ImageView>(R.id.img_bg),
                                url,
                                ImageMethodEnum.Photo
                            )
                        }
                        DialogManager.getInstance().showLoading(mActivity)
                        // Shows loading first; the UserInfoUpdateRes branch in update() dismisses
                        // it.
                        DataManager.getInstance().doUserInfoUpdate(
                            UserInfoUpdateReq(
                                null,
                                null,
                                null,
                                url,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )
                    } else {
                        this@MoreFragment.view?.let { v ->
                            AsyncImageLoader.loadImage(v.findViewById<CircleImageView>(R.id.img_avatar), url)
                        }
                        DialogManager.getInstance().showLoading(mActivity)
                        DataManager.getInstance().doUserInfoUpdate(
                            UserInfoUpdateReq(
                                null,
                                null,
                                url,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )
                    }
                }

                // The failure toast appears only while the fragment is still added, since
                // getString needs an attached fragment.
                newState == TransferState.FAILED && isAdded -> Toast.makeText(
                    mActivity,
                    getString(R.string.upload_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
