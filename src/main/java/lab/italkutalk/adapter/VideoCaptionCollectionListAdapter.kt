/*
 * Renders a list of saved vocabulary entries, each row showing the word, its translation and two
 * counts from the entry's spellCorrectCount and correctCount. Rows are recycled through a
 * ViewHolder kept in the view's tag. getView fills that holder and then calls setListen, which
 * wires the row's buttons to forward the position and word to a CollectionListener.
 * setCollectionListener must run before any button is tapped, because the listener is lateinit.
 * Which row's panel is open comes from expandPosition, and whether a row counts as collected comes
 * from the caller-owned cancelList.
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
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.tool.ZhConverterUtil

class VideoCaptionCollectionListAdapter(private val cancelList: ArrayList<Int>, private val isChineseSimple: Boolean, context: Context, list:ArrayList<VideoDetailRes.CollectionList>) : ArrayAdapter<VideoDetailRes.CollectionList>(context, R.layout.item_video_vocabulary, list) {

    /**
     * -1 matches no row, so every panel starts collapsed.
     */
    private var expandPosition:Int = -1
    private lateinit var collectionListener: CollectionListener
    /**
     * Shared by getView and setListen, so setListen must run right after getView assigns it for
     * the same row.
     */
    private lateinit var holder: ViewHolder

    fun setCollectionListener(listener: CollectionListener){
        collectionListener = listener
    }
    /**
     * Only changes rows drawn after this call; rows already on screen keep their old panel state
     * until they are bound again.
     */
    fun setExpandPosition(position: Int){
        expandPosition = position
    }
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var item:View
        // A null convertView means a fresh row, so the holder is created once and stored in the
        // tag for later reuse.
        if(convertView == null){
            item = View.inflate(context, R.layout.item_video_vocabulary, null)
            holder = ViewHolder(item)
            item.tag = holder
        }else{
            item = convertView
            holder = item.tag as ViewHolder
        }
        getItem(position)?.let {
            holder.tv_caption.text = if(isChineseSimple) ZhConverterUtil.toSimple(it.vocabulary) else it.vocabulary
            // An empty translation shows the no_result string instead of a blank line.
            holder.tv_result.text = if(it.translated.isNotEmpty()) it.translated else context.getString(R.string.no_result)
            holder.tv_count.text = context.resources.getString(R.string.correct_count, it.spellCorrectCount, it.correctCount)
            holder.group_panel.visibility = if(expandPosition!=position) View.GONE else View.VISIBLE
            // A position listed in cancelList counts as uncollected. For example, if cancelList
            // holds 3, row 3 gets voc_collection_before and every other row gets voc_collection.
            val isCollection = !cancelList.contains(position)
            holder.img_collection.setImageResource(if(isCollection) R.drawable.voc_collection else R.drawable.voc_collection_before)
            setListen(position)
        }
        return item
    }

    /**
     * Each bind replaces the click listeners on the recycled views, so a reused row forwards its
     * new position and word, not those of the row it showed before.
     */
    private fun setListen(position: Int){
        getItem(position)?.let { item ->
            holder.img_speaker.setOnClickListener {
                collectionListener.onSpeak(position, item.vocabulary)
            }
            holder.img_speaker_slow.setOnClickListener {
                collectionListener.onSpeakSlow(position, item.vocabulary)
            }
            holder.img_collection.setOnClickListener {
                // The isAdd argument is true when the row is currently in cancelList, that is,
                // when it is shown as uncollected.
                collectionListener.onCollection(position, cancelList.contains(position), item.vocabulary)
            }
            holder.img_record.setOnClickListener {
                collectionListener.onRecord(position)
            }
            holder.img_spell.setOnClickListener {
                collectionListener.onSpell(position)
            }
            holder.img_edit.setOnClickListener {
                collectionListener.onEdit(position)
            }
            holder.img_video.setOnClickListener {
                collectionListener.onVideo(position)
            }
        }

    }

    private class ViewHolder(v:View){
        val tv_caption: TextView = v.findViewById(R.id.tv_caption)
        val tv_result: TextView = v.findViewById(R.id.tv_result)
        val tv_count: TextView = v.findViewById(R.id.tv_count)
        val img_collection:ImageView = v.findViewById(R.id.img_collection)
        val group_panel:Group = v.findViewById(R.id.group_panel)
        val img_edit = v.findViewById<ImageView>(R.id.img_edit)
        val img_spell = v.findViewById<ImageView>(R.id.img_spell)
        val img_record = v.findViewById<ImageView>(R.id.img_record)
        val img_speaker = v.findViewById<ImageView>(R.id.img_speaker)
        val img_speaker_slow = v.findViewById<ImageView>(R.id.img_speaker_slow)
        val img_video = v.findViewById<ImageView>(R.id.img_video)
    }

    interface CollectionListener{
        fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int)
        fun onCollection(position: Int, isAdd: Boolean, text: String)
        fun onEdit(position: Int)
        fun onRecord(position: Int)
        fun onSpeak(position: Int, text: String)
        fun onSpeakSlow(position: Int, text: String)
        fun onSpell(position: Int)
        fun onVideo(position: Int)
    }
}
