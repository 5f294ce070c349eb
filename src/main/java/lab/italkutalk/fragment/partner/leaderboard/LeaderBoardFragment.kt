/*
 * Shows one leaderboard, chosen by `mode`: a ListView of ranked people plus a header with the
 * cover holder, the user's avatar, name, counts, region and own rank. `setData` stores the mode
 * and asks `DataManager` for fresh data, then 250 ms later for locally stored data. Both answers
 * reach `update` through the observer, as `LeaderboardPeopleRes` or `LocalData`, and are dropped
 * unless they succeeded and match the current mode. Outside mode 2, a one-second timer counts down
 * to the next half hour and asks for data again at that mark. Tapping your own rank with no avatar
 * leads to crop, upload, profile update and a new fetch.
 */
package lab.italkutalk.fragment.partner.leaderboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.Calendar
import java.util.Observable
import java.util.Timer
import java.util.TimerTask

import lab.italkutalk.R
import lab.italkutalk.adapter.LeaderboardAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.leaderboard.LeaderboardPeopleReq
import lab.italkutalk.data.leaderboard.LeaderboardPeopleRes
import lab.italkutalk.data.user.UserInfoUpdateReq
import lab.italkutalk.data.user.UserInfoUpdateRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.aws.Uploader

class LeaderBoardFragment : ObserverFragment() {

    /**
     * Built once in `initList` over `list`, so rows change only when `list` is changed in place
     * and `notifyDataSetChanged` is then called.
     */
    lateinit var adapter: LeaderboardAdapter
    /**
     * Chosen leaderboard. Responses whose `result.mode` differs are ignored. Mode 2 hides the
     * timer row and shows the invite layout when only one entry comes back. `onActivityCreated`
     * reads it to pick the timer and the adapter, so it must be set before then to take effect
     * there.
     */
    var mode = 0
    /**
     * Rows shown by the adapter. Each accepted response clears it and refills it, so nothing from
     * an earlier response survives.
     */
    val list = kotlin.collections.ArrayList<LeaderboardPeopleRes.RankList>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_leaderboard, container, false)
        return view
    }

    /**
     * Runs after the view exists, so `requireView` is valid here. `region` is filled last; it must
     * hold the country names before a response is drawn, because the header looks up `regionIndex`
     * in it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        if (mode == 2)
            requireView().findViewById<LinearLayout>(R.id.ll_timer).visibility = View.GONE
        else
            initTimer()
        region.addAll(mActivity.resources.getStringArray(R.array.countries))
    }

    /**
     * One `Timer` serves the whole fragment. After `cancel` in `onDestroy` it takes no more tasks,
     * so the countdown ends with the fragment.
     */
    private val timer = Timer()
    /**
     * Holds the task now scheduled, so `initTimer` can cancel the previous one before it stores
     * the new one.
     */
    private var timerTask: TimerTask? = null
    override fun onDestroy() {
        timer.cancel()
        timer.purge()
        super.onDestroy()
    }

    /**
     * Codes 4 and 5 are both crop results: 4 is the avatar crop started from the own-rank dialog,
     * 5 a wall photo. A null `data` returns at once. A crop error only shows a toast. Passing
     * `requestCode` on lets the upload listener know which profile field to update.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?:return
        when (requestCode) {
            5,
            4 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    Uploader.beginUpload(mActivity, result.uri, PhotoUploadListener(mActivity, requestCode))
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val errMsg = getString(R.string.cutting_failure) + ": " + result.error
                    Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs the base `Uploader` listener first, then acts on the final state. Code 4 shows the
     * uploaded `url` in the header avatar at once and saves it as `photo`; code 5 saves it as
     * `wallPhoto`. The failure toast is shown only while the fragment is added, since `getString`
     * needs an attached fragment.
     */
    inner class PhotoUploadListener(context: Context, private val requestCode: Int) : Uploader.Companion.UploadListener(context), TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            if (newState === TransferState.COMPLETED) {
                when (requestCode) {
                    4 -> {
                        AsyncImageLoader.loadImage(this@LeaderBoardFragment.view?.findViewById(R.id.img_avatar), url)
                        DataManager.getInstance().doUserInfoUpdate(UserInfoUpdateReq(photo = url))
                    }
                    5 -> {
                        DataManager.getInstance().doUserInfoUpdate(UserInfoUpdateReq(wallPhoto = url))
                    }
                }
            } else if (newState === TransferState.FAILED && this@LeaderBoardFragment.isAdded) {
                Toast.makeText(this@LeaderBoardFragment.mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles three kinds of message. A leaderboard response redraws the list and header. A
     * successful profile update asks for the leaderboard again. Stored `LocalData` holding a
     * leaderboard response redraws the same way. Drawing is posted with `runOnUiThread` so views
     * are touched on the main thread whatever thread sent the notification.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is LeaderboardPeopleRes) {
            if (arg.status == 0 && mode == arg.result.mode) {
                mActivity.runOnUiThread {
                    list.run {
                        clear()
                        addAll(arg.result.rankList)

                        // In mode 2, a single entry means the user is alone. Example: rankList has
                        // one person, so `list` is cleared to zero rows, own rank reads "-", the
                        // cover text hides and the invite layout shows.
                        if (list.size == 1 && mode == 2) {
                            clear()
                            requireView().findViewById<TextView>(R.id.tv_rank2).text = "-"
                            requireView().findViewById<TextView>(R.id.tv_cover).visibility = View.GONE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).setOnClickListener {
                                (mActivity as MainActivity).inviteFriend()
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_cover).visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).visibility = View.GONE
                        }
                        adapter.notifyDataSetChanged()
                        AsyncImageLoader.loadImage(
                                requireView().findViewById(R.id.img_cover), arg.result.coverUrl, ImageMethodEnum.Photo)
                        AsyncImageLoader.loadImage(
                                requireView().findViewById(R.id.img_avatar), arg.result.avatar, ImageMethodEnum.Person)
                        requireView().findViewById<TextView>(R.id.tv_cover)?.run {
                            text = when {
                                // Picks the cover text. With no entries it says nobody holds the
                                // cover. In mode 2 it shows the first entry's name alone.
                                // Otherwise it adds the days held, formatted with `day_int` from
                                // `occupyDay`.
                                arg.result.rankList.size == 0 ->
                                    getString(R.string.no_person) +
                                            " " + getString(R.string.occupy_cover)
                                mode == 2 -> arg.result.rankList[0].name + " " + getString(R.string.occupy_cover)

                                else -> arg.result.rankList[0].name + " " +
                                        getString(R.string.occupy_cover) +
                                        "(" + String.format(
                                        getString(R.string.day_int), arg.result.occupyDay
                                ) + ")"
                            }
                        }
                        requireView().findViewById<TextView>(R.id.tv_name)?.run {
                            text = arg.result.name
                        }
                        requireView().findViewById<TextView>(R.id.tv_count)?.run {
                            text = getString(R.string.accumulate_correct_pronunciation_record_count,
                                    arg.result.correctSpeakCount, arg.result.localRecordCount)
                        }
                        requireView().findViewById<TextView>(R.id.tv_rank)?.run {
                            // `regionIndex` is treated as 1-based: index 1 shows `region[0]`, the
                            // first name in the countries array.
                            text = "(" + region[arg.result.regionIndex - 1] + ")"
                        }
                        requireView().findViewById<TextView>(R.id.tv_rank2)?.run {
                            // Shows the numeric rank only within 1..200. Example: rank 57 shows
                            // "57", while 0 or 201 shows " - ". Mode 2 with a single entry always
                            // shows "-".
                            text = if (arg.result.rankList.size == 1 && mode == 2) "-" else when (arg.result.rank) {
                                !in 1..200 -> " - "
                                else -> arg.result.rank.toString()
                            }
                        }
                        // The click does something only while the response had an empty avatar.
                        // The dialog view returned by `showMessage` gets a handler that closes the
                        // dialog and opens a fixed-ratio oval crop, requested at 1000×1000, under
                        // code 4.
                        requireView().findViewById<ConstraintLayout>(R.id.cl_my_rank)?.run {
                            setOnClickListener {
                                if (arg.result.avatar.isEmpty())
                                    DialogManager.getInstance().showMessage(
                                            mActivity, getString(R.string.upload_first_profile_photo), true)?.run {
                                        setOnClickListener {
                                            DialogManager.getInstance().cancelDialog()
                                            startActivityForResult(
                                                    CropImage.activity()
                                                            .setInitialCropWindowPaddingRatio(0f)
                                                            .setFixAspectRatio(true)
                                                            .setRequestedSize(1000, 1000)
                                                            .setCropShape(CropImageView.CropShape.OVAL)
                                                            .getIntent(mActivity), 4
                                            )
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        } else if (arg is UserInfoUpdateRes) {
            // A successful profile change, such as a new avatar, may change the header, so the
            // same mode is fetched again.
            if (arg.status == 0)
                DataManager.getInstance().doLeaderboardPeople(LeaderboardPeopleReq(mode))
        } else if (arg is LocalData) {
            // Same drawing as the network branch, but it reads through `arg.res`, which holds the
            // locally stored response.
            if (arg.res is LeaderboardPeopleRes && arg.res.status == 0 && arg.res.result.mode == mode) {
                mActivity.runOnUiThread {
                    list.run {
                        clear()
                        addAll(arg.res.result.rankList)

                        if (list.size == 1 && mode == 2) {
                            clear()
                            requireView().findViewById<TextView>(R.id.tv_rank2).text = "-"
                            requireView().findViewById<TextView>(R.id.tv_cover).visibility = View.GONE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).setOnClickListener {
                                (mActivity as MainActivity).inviteFriend()
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_cover).visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.cl_no_friend).visibility = View.GONE
                        }
                        adapter.notifyDataSetChanged()
                        AsyncImageLoader.loadImage(
                                requireView().findViewById(R.id.img_cover), arg.res.result.coverUrl, ImageMethodEnum.Photo)
                        AsyncImageLoader.loadImage(
                                requireView().findViewById(R.id.img_avatar), arg.res.result.avatar, ImageMethodEnum.Person)
                        requireView().findViewById<TextView>(R.id.tv_cover)?.run {
                            text = when {
                                arg.res.result.rankList.size == 0 ->
                                    getString(R.string.no_person) +
                                            " " + getString(R.string.occupy_cover)

                                else -> arg.res.result.rankList[0].name + " " +
                                        getString(R.string.occupy_cover) +
                                        "(" + String.format(
                                        getString(R.string.day_int), arg.res.result.occupyDay
                                ) + ")"
                            }
                        }
                        // This second assignment to the cover text replaces the one just above it,
                        // so the mode 2 rule here decides what is shown.
                        requireView().findViewById<TextView>(R.id.tv_cover)?.run {
                            text = when {
                                arg.res.result.rankList.size == 0 ->
                                    getString(R.string.no_person) +
                                            " " + getString(R.string.occupy_cover)
                                mode == 2 -> arg.res.result.rankList[0].name + " " + getString(R.string.occupy_cover)

                                else -> arg.res.result.rankList[0].name + " " +
                                        getString(R.string.occupy_cover) +
                                        "(" + String.format(
                                        getString(R.string.day_int), arg.res.result.occupyDay
                                ) + ")"
                            }
                        }
                        requireView().findViewById<TextView>(R.id.tv_name)?.run {
                            text = arg.res.result.name
                        }
                        requireView().findViewById<TextView>(R.id.tv_count)?.run {
                            text = getString(R.string.accumulate_correct_pronunciation_record_count,
                                    arg.res.result.correctSpeakCount, arg.res.result.localRecordCount)
                        }
                        requireView().findViewById<TextView>(R.id.tv_rank)?.run {
                            text = "(" + region[arg.res.result.regionIndex - 1] + ")"
                        }
                        requireView().findViewById<TextView>(R.id.tv_rank2)?.run {
                            text = if (arg.res.result.rankList.size == 1 && mode == 2) "-" else when (arg.res.result.rank) {
                                !in 1..200 -> " - "
                                else -> arg.res.result.rank.toString()

                            }
                        }
                        requireView().findViewById<ConstraintLayout>(R.id.cl_my_rank)?.run {
                            setOnClickListener {
                                // As in the network branch, the crop dialog opens only when the
                                // stored response had no avatar.
                                if (arg.res.result.avatar.isEmpty())
                                    DialogManager.getInstance().showMessage(
                                            mActivity, getString(R.string.upload_first_profile_photo), true)?.run {
                                        setOnClickListener {
                                            DialogManager.getInstance().cancelDialog()
                                            startActivityForResult(
                                                    CropImage.activity()
                                                            .setInitialCropWindowPaddingRatio(0f)
                                                            .setFixAspectRatio(true)
                                                            .setRequestedSize(1000, 1000)
                                                            .setCropShape(CropImageView.CropShape.OVAL)
                                                            .getIntent(mActivity), 4
                                            )
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for choosing a leaderboard. It sends the network request first, then schedules
     * the local read, which also ends in `update`. If the preferences or their user ID are null,
     * only the network request is made.
     */
    fun setData(item: Int) {
        mode = item
        DataManager.getInstance().doLeaderboardPeople(LeaderboardPeopleReq(mode))
        // The stored record is looked up by the user ID combined with the mode, so each mode has
        // its own stored entry per user.
        DataManager.getInstance().sp?.userID?.let {
            // `Handler()` with no looper is tied to the calling thread's looper, so `setData` must
            // be called on a thread that has one, normally the main thread.
            with(Handler()) {
                postDelayed({
                    DataManager.getInstance().getLocalDataByID(LeaderboardPeopleRes::class.java, it + mode)
                }, 250)
            }
        }
    }

    /**
     * Country names from `R.array.countries`, looked up by `regionIndex - 1` when the header is
     * drawn.
     */
    private val region = kotlin.collections.ArrayList<String>()

    /**
     * The adapter is created only on the first call and takes the mode at that moment; a later
     * `setData` changes the shown data but not the mode passed to the adapter.
     */
    private fun initList() {
        if (!::adapter.isInitialized) adapter = LeaderboardAdapter(mActivity, list, mode)
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, i, _ ->
            with(requireView().findViewById<ImageView>(R.id.img_cover)) {
                setImageResource(R.drawable.bg_itut2)
                AsyncImageLoader.loadImage(this, list[i].coverUrl, ImageMethodEnum.Photo)
            }
        }
    }

    /**
     * Fires at once, then every 1000 ms, on the timer's own thread. The text update is posted to
     * the UI thread, and `view?` skips the tick when the view is gone.
     */
    private fun initTimer() {
        timer.schedule(object : TimerTask() {
            override fun run() {
                mActivity.runOnUiThread {
                    view?.findViewById<TextView>(R.id.tv_timer)?.run {
                        text = String.format(getString(R.string.update_rank_after_min), getTimeText())
                    }
                }
            }
        }.also { timerTask?.cancel(); timerTask = it }, 0, 1000)
    }

    /**
     * Counts the seconds since the start of the current hour and measures how far the next :00 or
     * :30 mark is. Example: at 12:40:15, seconds = 2415, which is 1800 or more, so 3600 − 2415 =
     * 1185 left, shown as 19 min 45 s. It also sends the scheduled fetch, because it is called
     * once per timer tick.
     */
    fun getTimeText(): String {
        // Time left until the next full or half hour, when the ranking is refreshed
        val seconds = 60 * Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.SECOND)
        // Exactly at :00:00 or :30:00 (seconds 0 or 1800), the remaining time is a full 1800
        // seconds: 30 minutes, 0 seconds.
        val minuteNum = (if (seconds >= 1800) 3600 - seconds else 1800 - seconds) / 60
        val secondNum = (if (seconds >= 1800) 3600 - seconds else 1800 - seconds) % 60
        val minute = minuteNum.toString() + " " + getString(R.string.minute)
        val second = secondNum.toString() + " " + getString(R.string.second)
        // Only the tick that lands exactly on the mark sees 30:00, so this sends one request per
        // half hour.
        if (minuteNum == 30 && secondNum == 0)
            DataManager.getInstance().doLeaderboardPeople(LeaderboardPeopleReq(mode))
        // With less than a minute left, only the seconds part is shown, for example "45 s" and not
        // "0 min 45 s".
        return if (minuteNum == 0)
            second
        else
            "$minute $second"
    }
}
