/*
 * Fills a MoreFragment's profile screen from a LocalData wrapper whose res holds a UserInfoRes.
 * run() unwraps the response, stores it on the fragment, then writes the avatar, gender ring,
 * images, level, language, mood, friend count and weekly and total practice counts into the
 * fragment's views. The two rank rows are filled indirectly: setRankingData gets a week and a
 * total rank callback that keep a reference to this runnable and write into the same fragment's
 * views when invoked. Because it touches views, run() belongs on the main thread and needs the
 * fragment's view to exist.
 */
package lab.italkutalk.fragment.more

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import lab.italkutalk.R
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.tool.AsyncImageLoader

/**
 * fragment is public so the rank callbacks can reach it through outer.fragment.
 */
internal class LocalDataUpdateRunnable(val fragment: MoreFragment, private val arg: Any): Runnable {
    override fun run() {
        // Both casts are unchecked: arg must be a LocalData whose res is a UserInfoRes, or this
        // throws ClassCastException.
        val res = (arg as LocalData).res as UserInfoRes
        // Throws if result is null; the later res.result accesses rely on this check.
        val week = res.result!!.practiceData.week
        val total = res.result.practiceData.total
        // Gender 1 picks the blue ring; every other value, including 0, picks red.
        val imgGenderRing = if (res.result.gender == 1) {
            R.drawable.ring_blue_small
        } else {
            R.drawable.ring_red_small
        }
        // Languages are stored 1-based; fall back to the first entry
        val learnLanguage = if (res.result.learnLanguage > 0) {
            // Example: learnLanguage 3 gives index 2 into the languages array; 0 or a negative
            // value gives index 0.
            res.result.learnLanguage - 1
        } else {
            0
        }

        // Assigned before setAvatar() so the fragment already holds this response when that call
        // runs.
        fragment.userInfoRes = res
        fragment.setAvatar()
        // view!! throws if the fragment's view is gone, while ?. silently skips a widget missing
        // from the layout.
        fragment.view!!.findViewById<CircleImageView>(R.id.img_avatar)?.background = (fragment.resources.getDrawable(imgGenderRing, null))
        // The avatar and background views go straight to the loader with no null check, unlike the
        // other lookups.
        AsyncImageLoader.loadImage(fragment.view!!.findViewById<CircleImageView>(R.id.img_avatar), res.result.userPhoto)
        AsyncImageLoader.loadImage(fragment.view!!.findViewById<ImageView>(R.id.img_bg), res.result.userWallPhoto)
        fragment.view!!.findViewById<ImageView>(R.id.img_level)?.setImageResource(getLevelImage(fragment.mActivity as Context, res.result.level))
        fragment.view!!.findViewById<TextView>(R.id.tv_learn_language)?.text = fragment.resources.getStringArray(R.array.languages)[learnLanguage]
        fragment.view!!.findViewById<TextView>(R.id.tv_mood_msg)?.text = res.result.moodMessage
        fragment.view!!.findViewById<TextView>(R.id.tv_friend_count)?.text = res.result.friendTotal.toString()
        // Index 0 is paired with the week-rank callback; the rank text arrives later through that
        // callback, not here.
        fragment.setRankingData(0, true, LocalDataWeekRankCallback(this))
        fragment.view!!.findViewById<TextView>(R.id.tv_correct_speak_week)?.text = week.correctSpeakCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_local_record_week)?.text = week.localRecordCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_read_spell_week)?.text = week.textSpellCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_read_speak_week)?.text = week.textSpeakCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_listen_spell_week)?.text = week.voiceSpellCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_listen_speak_week)?.text = week.voiceSpeakCorrectDay.toString()
        // Index 1 is paired with the total-rank callback, which fills tv_total_rank.
        fragment.setRankingData(1, true, LocalDataTotalRankCallback(this))
        // tv_correct_speak and tv_correct_speak_total show the same total count, as do
        // tv_record_count and tv_local_record_total.
        fragment.view!!.findViewById<TextView>(R.id.tv_correct_speak)?.text = total.correctSpeakCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_record_count)?.text = total.localRecordCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_correct_speak_total)?.text = total.correctSpeakCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_local_record_total)?.text = total.localRecordCount.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_read_spell_total)?.text = total.textSpellCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_read_speak_total)?.text = total.textSpeakCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_listen_spell_total)?.text = total.voiceSpellCorrectDay.toString()
        fragment.view!!.findViewById<TextView>(R.id.tv_listen_speak_total)?.text = total.voiceSpeakCorrectDay.toString()
    }
}
