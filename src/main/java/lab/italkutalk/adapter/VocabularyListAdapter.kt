/*
 * Binds vocabulary study entries to list rows, showing the word (optionally converted to
 * simplified Chinese), its translation or a fallback string, and two correctness counts. Each row
 * view caches its child views in a holder stored in its tag. Only the row whose position matches
 * the panel position set from outside shows the panel group. The collection icon depends on
 * whether the row's video, caption and language match an entry in the delete list passed in at
 * construction. Taps on the row's icons go to a listener with the row position, so the listener
 * must be set before any icon is tapped.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.tool.ZhConverterUtil

class VocabularyListAdapter(
    context: Context,
    list: ArrayList<StudyVocabularyListRes.List>,
    private val deleteList: ArrayList<Info>
) : ArrayAdapter<StudyVocabularyListRes.List>(
    context, R.layout.item_vocabulary, list
) {

    private lateinit var mListener: VocabularyListener
    private var isChineseSimple = false
    private var mExpandPosition = -1
    /**
     * -1 matches no row, because positions start at 0, so no panel is shown until a position is
     * set.
     */
    private var mPanelPosition = -1
    /**
     * Holds the holder of the row being bound; setListen reads it, so it must be assigned earlier
     * in the same getView call.
     */
    private lateinit var viewHolder: VocabularyListAdapter.ViewHolder

    override fun getView(position : Int, convertView: View?, parent: ViewGroup): View {
        var convertViews = convertView

        if (convertViews == null) {
            // nothing to recycle, inflate a new row
            convertViews = View.inflate(context, R.layout.item_vocabulary, null)!!
            viewHolder =
                ViewHolder(convertViews)
            convertViews.tag = viewHolder
        } else {
            viewHolder = convertViews.tag as ViewHolder
        }


        // If the position is at or past the item count, the row is returned unbound and keeps
        // whatever a previous position put in it.
        if (count <= position) return convertViews
        val info: StudyVocabularyListRes.List? = getItem(position)

        if (info != null) {
            val caption = if (isChineseSimple) {
                ZhConverterUtil.toSimple(info.vocabulary)

            } else {
                info.vocabulary
            }
            viewHolder.tv_caption.text = caption
            // A null or empty translation shows the no_result string instead.
            val result = if (!info.translated.isNullOrEmpty()) {
                info.translated
            } else {
                context.getString(R.string.no_result)
            }
            viewHolder.tv_result.text = result
            // The correct_count format receives spellCorrectCount first and correctCount second.
            viewHolder.tv_count.text = context.resources.getString(R.string.correct_count,
                info.spellCorrectCount, info.correctCount)

            if (position != mPanelPosition) {
                viewHolder.group_panel.visibility = View.GONE
            } else {
                viewHolder.group_panel.visibility = View.VISIBLE
            }

            val color = context.resources.getColor(android.R.color.white, null)
            convertViews.setBackgroundColor(color)

            // Shows voc_collection when the entry is absent from deleteList, and
            // voc_collection_before when a matching entry is present.
            val img_collection = if (!isContainValue(deleteList, getInfo(position))) {
                R.drawable.voc_collection
            } else {
                R.drawable.voc_collection_before
            }
            viewHolder.img_collection.setImageResource(img_collection)
            viewHolder.img_video.setImageResource(R.drawable.video_play_sample_yellow)

            setListen(position)
            return convertViews
        }
        return convertViews
    }

    /**
     * Listeners are attached again on every bind, so a recycled row's icons report the new
     * position rather than the one it had before.
     */
    private fun setListen(position: Int) {
        viewHolder.img_speaker.setOnClickListener {
            mListener.onSpeak(position)
        }
        viewHolder.img_speaker_slow.setOnClickListener {
            mListener.onSpeakSlow(position)
        }
        viewHolder.img_collection.setOnClickListener {
            mListener.onCollection(position)
        }
        viewHolder.img_video.setOnClickListener {
            mListener.onVideo(position)
        }
        viewHolder.img_record.setOnClickListener {
            mListener.onRecord(position)
        }
        viewHolder.img_spell.setOnClickListener {
            mListener.onSpell(position)
        }
    }

    /**
     * Builds a lookup key from the item at this position; missing fields fall back to empty
     * strings and language 1.
     */
    private fun getInfo(position: Int): Info {
        val vocabularyID = getItem(position)?.vocabularyID ?: ""
        val videoID = getItem(position)?.videoID ?: ""
        val caption = getItem(position)?.vocabulary ?: ""
        val language = getItem(position)?.language ?: 1
        return Info(vocabularyID, videoID, caption, language)
    }

    /**
     * A linear scan of deleteList, run once for each row bound.
     */
    private fun isContainValue(list: ArrayList<Info>, info: Info): Boolean {
        for (item in list) {
            if (isValueEqual(item, info)) return true
        }
        return false
    }

    /**
     * vocabularyID is not compared. For example, two entries with caption "cat", language 1 and
     * the same videoID match even if their vocabularyIDs differ.
     */
    private fun isValueEqual(item: Info, info: Info): Boolean {
        return (item.caption == info.caption &&
                item.language == info.language) && item.videoID == info.videoID
    }

    /**
     * Each callback receives the adapter position of the row whose icon was tapped.
     */
    interface VocabularyListener {
        fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int)
        fun onSpeak(position: Int)
        fun onSpeakSlow(position: Int)
        fun onCollection(position: Int)
        fun onVideo(position: Int)
        fun onRecord(position: Int)
        fun onSpell(position: Int)
    }

    fun setVocabularyListener(listener: VocabularyListener) {
        mListener = listener
    }

    fun setExpandPosition(position: Int) {
        mExpandPosition = position
    }

    fun setPanelPosition(position: Int) {
        mPanelPosition = position
    }

    /**
     * Only affects rows bound after this call, so visible rows keep their old text until the
     * adapter is refreshed.
     */
    fun setChineseSimple(isSimple: Boolean) {
        isChineseSimple = isSimple
    }

    /**
     * Looks up the child views once per inflated row, so recycled rows skip repeated findViewById
     * calls.
     */
    private class ViewHolder(v: View) {
        var img_collection = v.findViewById<ImageView>(R.id.img_collection)
        var tv_caption = v.findViewById<TextView>(R.id.tv_caption)
        var tv_result = v.findViewById<TextView>(R.id.tv_result)
        var tv_count = v.findViewById<TextView>(R.id.tv_count)
        var group_panel = v.findViewById<Group>(R.id.group_panel)
        var img_record = v.findViewById<ImageView>(R.id.img_record)
        var img_video = v.findViewById<ImageView>(R.id.img_video)
        var img_speaker = v.findViewById<ImageView>(R.id.img_speaker)
        var img_speaker_slow = v.findViewById<ImageView>(R.id.img_speaker_slow)
        var img_spell = v.findViewById<ImageView>(R.id.img_spell)
    }
}
