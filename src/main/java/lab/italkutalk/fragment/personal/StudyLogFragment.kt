/*
 * Shows a user's study profile (avatar, wallpaper, mood message, learning language, level, counts
 * and four ranks) and sends taps on it to the level, leaderboard and video screens. On activity
 * creation, init fills the string arrays and asks DataManager for the study info and for a locally
 * stored copy. update takes either a UserInfoStudyRes or a LocalData wrapping one, stores the
 * result in list and fills the views on the UI thread. Week and total ranks go through
 * setRankingData, where calculateRanking picks a server rank, a stored rank or a random estimate,
 * and new estimates are saved back. Tap handlers do nothing until list has been set.
 */
package lab.italkutalk.fragment.personal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import de.hdodenhof.circleimageview.CircleImageView
import lab.italkutalk.R
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.user.UserInfoStudyReq
import lab.italkutalk.data.user.UserInfoStudyRes
import lab.italkutalk.database.TotalRanking
import lab.italkutalk.database.WeekRanking
import lab.italkutalk.fragment.more.LevelFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardTagFragment
import lab.italkutalk.fragment.video.MyVideoFragment
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method
import java.util.Observable

class StudyLogFragment : ObserverFragment() {

    private val countries = ArrayList<String>()
    /**
     * Learning-language names from resources, read by update with the one-based learnLanguage
     * value, so init must fill this before any result is shown.
     */
    internal val languages = ArrayList<String>()

    /**
     * Latest study result from update; every tap handler checks isInitialized on it, and
     * calculateRanking reads it without a check.
     */
    internal lateinit var list: UserInfoStudyRes.Result

    /**
     * Last week and total ranking records handed back by DataManager; a null reply keeps the
     * previous record, and calculateRanking compares their saved counts with the current result.
     */
    internal lateinit var weekRanking: WeekRanking
    internal lateinit var totalRanking: TotalRanking

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_study_log, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()

        setListener()
    }

    private fun init() {
        countries.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))

        // Requests the study info and then its local copy; update tells the two apart by type and
        // passes isLocal to the rank logic accordingly.
        DataManager.getInstance().doUserInfoStudy(UserInfoStudyReq())
        DataManager.getInstance().getLocalData2(UserInfoStudyRes::class.java)
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.img_level).setOnClickListener {
            // Taps that come before any result arrives are ignored, since reading list before it
            // is set would throw.
            if (!this::list.isInitialized) return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("Level", list.level)
            bundle.putInt("Language", list.learnLanguage)
            bundle.putBoolean("IsOther", true)
            Method.switchTo(mActivity as AppCompatActivity, LevelFragment(), bundle)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_total).setOnClickListener {
            switchToLeaderBoard(0)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_week).setOnClickListener {
            switchToLeaderBoard(1)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_friend).setOnClickListener {
            switchToLeaderBoard(2)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_favorite).setOnClickListener {
            switchToVideo(1)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_history).setOnClickListener {
            switchToVideo(2)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_medal).setOnClickListener {
            switchToVideo(3)
        }
    }

    /**
     * Opens the leaderboard on the given page: 0 total, 1 week, 2 friend, as chosen by the tap
     * handlers above.
     */
    private fun switchToLeaderBoard(page: Int) {
        if (!this::list.isInitialized) return
        val bundle = Bundle()
        bundle.putInt("Mode", page)
        Method.switchTo(mActivity as AppCompatActivity, LeaderBoardTagFragment(), bundle)
    }

    /**
     * Opens the user's video list for mode 1 favorites, 2 history or 3 medals, but shows a
     * no-record toast instead when the matching count is zero, e.g. mode 1 with favoriteCount 0.
     */
    private fun switchToVideo(mode: Int) {
        if (!this::list.isInitialized) return
        if (mode == 1 && list.favoriteCount == 0) {
            Toast.makeText(mActivity, getString(R.string.no_record), Toast.LENGTH_SHORT).show()
            return
        }
        if (mode == 2 && list.historyCount == 0) {
            Toast.makeText(mActivity, getString(R.string.no_record), Toast.LENGTH_SHORT).show()
            return
        }
        if (mode == 3 && list.medalCount == 0) {
            Toast.makeText(mActivity, getString(R.string.no_record), Toast.LENGTH_SHORT).show()
            return
        }
        val bundle = Bundle()
        bundle.putInt("Mode", mode)
        Method.switchTo(mActivity as AppCompatActivity, MyVideoFragment(), bundle)
    }

    /**
     * Shows "-" for 0; update also uses this for the medal, favorite and history counts, so a zero
     * count shows as "-" too.
     */
    internal fun getRank(rank: Int): String {
        return if (rank == 0) "-" else rank.toString()
    }

    /**
     * Here mode 0 is week and mode 1 is total, unlike the leaderboard pages; the stored ranking is
     * fetched first, a non-null one replaces the field, and result gets the text from
     * calculateRanking, while any other mode yields an empty string at once.
     */
    internal fun setRankingData(mode: Int, isLocal: Boolean, result: (String) -> Unit) {
        when (mode) {
            0 -> {
                DataManager.getInstance().getWeekRanking { ranking ->
                    if (ranking != null) {
                        weekRanking = ranking
                    }
                    result(calculateRanking(mode, isLocal))
                }
            }
            1 -> {
                DataManager.getInstance().getTotalRanking { ranking ->
                    if (ranking != null) {
                        totalRanking = ranking
                    }
                    result(calculateRanking(mode, isLocal))
                }
            }
            else -> {
                result("")
            }
        }

    }
    /**
     * Picks the rank text in this order: a nonzero server rank; on the local path, a stored rank;
     * the online-user count when the user has no correct speaks; a stored rank whose both counts
     * still match; otherwise a random estimate that is saved to DataManager.
     */
    private fun calculateRanking(mode: Int, isLocal: Boolean): String {
        if (mode == 0 && list.weekRank != 0) return list.weekRank.toString()
        if (mode == 1 && list.totalRank != 0) return list.totalRank.toString()
        // Only the local-copy path reuses a stored rank without the count check; getRank turns a
        // stored 0 into "-".
        if (mode == 0 && isLocal && this::weekRanking.isInitialized) {
            return getRank(weekRanking.currentRank)
        }
        if (mode == 1 && isLocal && this::totalRanking.isInitialized) {
            return getRank(totalRanking.currentRank)
        }

        val onlineUser = list.onlineUser
        val week = if (mode == 0) list.practiceData.week else list.practiceData.total
        var lastCorrectSpeakCnt = week.lastCorrectSpeakCnt
        val correctSpeakCnt = week.correctSpeakCnt

        // With no correct speaks the user is shown at the online-user count, i.e. last place.
        if (correctSpeakCnt == 0) {
            return onlineUser.toString()
        }

        // Raised to 1 so the interval division below cannot divide by zero; the match check and
        // the saved counts then use 1 as well.
        if (lastCorrectSpeakCnt == 0) {
            lastCorrectSpeakCnt = 1

        }

        // check 在 weekRanking / totalRanking 是否一致
        when (mode) {
            0 -> {
                if (this::weekRanking.isInitialized) {
                    // A stored rank is reused only when both counts are unchanged since it was
                    // saved, so the same numbers give the same rank on each visit.
                    val lastMatch = weekRanking.lastCount == lastCorrectSpeakCnt
                    val myMatch = weekRanking.myCount == correctSpeakCnt
                    if (lastMatch && myMatch) {
                        return weekRanking.currentRank.toString()
                    }
                }
            }

            1 -> {
                if (this::totalRanking.isInitialized) {
                    val lastMatch = totalRanking.lastCount == lastCorrectSpeakCnt
                    val myMatch = totalRanking.myCount == correctSpeakCnt
                    if (lastMatch && myMatch) {
                        return totalRanking.currentRank.toString()
                    }
                }
            }

            else -> {
                return "-"
            }
        }

        // Estimates start below a fixed top 200: the remaining online users are split into
        // lastCorrectSpeakCnt bands, e.g. onlineUser 1200 and lastCorrectSpeakCnt 10 give interval
        // 100.
        val cnt = 200
        // Interval: 200~activeUser
        val interval = (onlineUser - cnt) / lastCorrectSpeakCnt
        val newRank: Int

        // Returns start plus a random 1..interval, since Math.random() lies in [0, 1); with start
        // 200 and interval 100 that is 201..300.
        fun getOnlineRank(interval: Int, start: Int): Int {
            val result = start + (Math.random() * interval).toInt() + 1
            return result
        }

        // At or above lastCorrectSpeakCnt the rank can only stay or improve: a stored rank above
        // 220 is replaced by a random one from 201 up to that rank, one of 220 or below is
        // returned unchanged and not saved again, and with no stored record the top band
        // 201..200+interval is used.
        newRank = if (correctSpeakCnt >= lastCorrectSpeakCnt) {
            if (this::weekRanking.isInitialized && mode == 0) {
                if (weekRanking.currentRank > cnt * 1.1) {
                    cnt + ((Math.random()) * (weekRanking.currentRank - cnt)).toInt() + 1
                } else {
                    return weekRanking.currentRank.toString()
                }
            } else if (this::totalRanking.isInitialized && mode == 1) {
                if (totalRanking.currentRank > cnt * 1.1) {
                    cnt + ((Math.random()) * (totalRanking.currentRank - cnt)).toInt() + 1
                } else {
                    return totalRanking.currentRank.toString()
                }
            } else {
                getOnlineRank(interval, cnt)
            }
        } else {
            // Below lastCorrectSpeakCnt each missing correct speak drops the user one band; e.g.
            // 1200 online, last 10, correct 7 gives start 200 + 3*100 = 500 and a rank from 501 to
            // 600.
            getOnlineRank(interval, cnt + (lastCorrectSpeakCnt - correctSpeakCnt) * interval)
        }

        // The estimate is saved with the counts it came from, so the match check above can return
        // it on the next call.
        if (mode == 0) {
            DataManager.getInstance().setWeekRanking(lastCorrectSpeakCnt, correctSpeakCnt, newRank)
        } else {
            DataManager.getInstance().setTotalRanking(lastCorrectSpeakCnt, correctSpeakCnt, newRank)
        }

        return newRank.toString()
    }

    /**
     * Both branches fill the same views and differ only in the isLocal flag passed for the ranks;
     * a status other than 0 leaves the screen untouched.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is UserInfoStudyRes) {
            if (arg.status == 0) {
                // Views are changed on the UI thread, and list is set here before setRankingData,
                // whose calculateRanking reads it.
                mActivity.runOnUiThread {
                    list = arg.result
                    val result = arg.result

                    requireView().findViewById<CircleImageView>(R.id.img_avatar)?.apply {
                        AsyncImageLoader.loadImage(this, result.userPhoto)
                        background = mActivity.getDrawable(if (result.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small)
                    }
                    AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_bg), result.userWallPhoto, ImageMethodEnum.Photo)
                    requireView().findViewById<TextView>(R.id.tv_mood_message)?.apply {
                        text = result.moodMessage
                    }
                    requireView().findViewById<TextView>(R.id.tv_learn_language)?.apply {
                        // learnLanguage is one-based: 3 selects languages[2], and 0 or below falls
                        // back to the first entry.
                        text = languages[if (result.learnLanguage - 1 < 0) 0 else (result.learnLanguage - 1 )]
                    }
                    requireView().findViewById<ImageView>(R.id.img_level)?.apply {
                        setImageResource(getLevelImage(mActivity, result.level))
                    }
                    requireView().findViewById<TextView>(R.id.tv_correct_count)?.apply {
                        text = getString(R.string.level_correct_pronunciation).plus(" ").plus(result.correctSpeakCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_correct)?.apply {
                        text = getString(R.string.level_record_count).plus(" ").plus(result.localRecordCount)
                    }

                    // Total is requested before week; each callback writes only its own TextView,
                    // whenever DataManager answers.
                    setRankingData(1, false) {
                        requireView().findViewById<TextView>(R.id.tv_total)?.apply {
                            text = it
                        }
                    }

                    setRankingData(0, false) {
                        requireView().findViewById<TextView>(R.id.tv_week)?.apply {
                            text = it
                        }
                    }

                    requireView().findViewById<TextView>(R.id.tv_friend)?.apply {
                        text = getRank(result.friendRank)
                    }
                    requireView().findViewById<TextView>(R.id.tv_medal)?.apply {
                        text = getRank(result.medalCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_favorite)?.apply {
                        text = getRank(result.favoriteCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_history)?.apply {
                        text = getRank(result.historyCount)
                    }
                }
            }
        } else if (arg is LocalData) {
            // The wrapped response is checked for type and status before each cast.
            if (arg.res is UserInfoStudyRes && (arg.res as UserInfoStudyRes).status == 0) {
                mActivity.runOnUiThread {
                    list = (arg.res as UserInfoStudyRes).result
                    val result = (arg.res as UserInfoStudyRes).result

                    requireView().findViewById<CircleImageView>(R.id.img_avatar)?.apply {
                        AsyncImageLoader.loadImage(this, result.userPhoto)
                        background = mActivity.getDrawable(if (result.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small)
                    }
                    AsyncImageLoader.loadImage(requireView().findViewById(R.id.img_bg), result.userWallPhoto, ImageMethodEnum.Photo)
                    requireView().findViewById<TextView>(R.id.tv_mood_message)?.apply {
                        text = result.moodMessage
                    }
                    requireView().findViewById<TextView>(R.id.tv_learn_language)?.apply {
                        text = languages[if (result.learnLanguage - 1 < 0) 0 else (result.learnLanguage - 1 )]
                    }
                    requireView().findViewById<ImageView>(R.id.img_level)?.apply {
                        setImageResource(getLevelImage(mActivity, result.level))
                    }
                    requireView().findViewById<TextView>(R.id.tv_correct_count)?.apply {
                        text = getString(R.string.level_correct_pronunciation).plus(" ").plus(result.correctSpeakCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_correct)?.apply {
                        text = getString(R.string.level_record_count).plus(" ").plus(result.localRecordCount)
                    }
                    // Same as the network path except that isLocal true lets a stored week or
                    // total rank be shown without the count match.
                    setRankingData(1, true) {
                        requireView().findViewById<TextView>(R.id.tv_total)?.apply {
                            text = it
                        }
                    }

                    setRankingData(0, true) {
                        requireView().findViewById<TextView>(R.id.tv_week)?.apply {
                            text = it
                        }
                    }
                    requireView().findViewById<TextView>(R.id.tv_friend)?.apply {
                        text = getRank(result.friendRank)
                    }
                    requireView().findViewById<TextView>(R.id.tv_medal)?.apply {
                        text = getRank(result.medalCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_favorite)?.apply {
                        text = getRank(result.favoriteCount)
                    }
                    requireView().findViewById<TextView>(R.id.tv_history)?.apply {
                        text = getRank(result.historyCount)
                    }
                }
            }
        }
    }
}
