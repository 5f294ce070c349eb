/*
 * Binds a list of video captions to rows of a ListView and reports row taps back to the hosting
 * YouTubeActivity. For each row, getView takes the main caption from mainList and the translation
 * from subList at the same position. Entries in editList override that translation. The text shown
 * depends on the current caption mode. The activity sets expandPosition, scrollPosition, repeat
 * status and mode through the setters, and the changes appear on the next redraw. Both listeners
 * are lateinit, so they must be set before the list first draws or notifyDataSetChanged runs. The
 * context is cast to YouTubeActivity in several places.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import lab.italkutalk.R
import lab.italkutalk.activity.CaptionPracticeClickListener
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.activity.CaptionDictionaryLongClickListener
import lab.italkutalk.data.video.VideoDetailRes

class VideoCaptionAdapter(
    context: Context,
    mainList: ArrayList<VideoDetailRes.Caption>,
    val subList: ArrayList<VideoDetailRes.Caption>,
    val editList: ArrayList<YouTubeActivity.UserEditTranslation>,
    private val scrollToCaption: String
) : ArrayAdapter<VideoDetailRes.Caption>(context, R.layout.item_video_caption, mainList) {

    /**
     * Starts in Main mode; changeCaptionMode only stores the new value, so the caller must redraw
     * the list for it to show.
     */
    private var captionMode = YouTubeActivity.CaptionMode.Main

    /**
     * Holds the result of the last expand toggle made in setListen: true when a row was opened,
     * false when the open row was closed.
     */
    var isExpand = false
    /**
     * -1 means no scroll target; notifyDataSetChanged only re-scrolls when this is set.
     */
    private var scrollPosition = -1
    /**
     * Index of the single row whose action panel is open, or -1 when all rows are collapsed.
     */
    private var expandPosition = -1
    private var isRepeatOpen = false

    /**
     * Makes the search-term highlight and onScroll fire once, for the first row drawn whose
     * content contains scrollToCaption; notifyDataSetChanged re-arms it.
     */
    private var hasScroll = false

    /**
     * Shared by every row and reassigned on each getView call; setColorAndImage and setListen read
     * it, so they must only run inside getView after it is set.
     */
    private lateinit var holder: ViewHolder
    private lateinit var captionListener: CaptionListener
    private lateinit var captionPanelListener: CaptionPanelListener

    fun changeCaptionMode(captionMode: YouTubeActivity.CaptionMode) {
        this.captionMode = captionMode
    }

    fun setScrollPosition(position: Int) {
        scrollPosition = position
    }

    fun setExpandPosition(position: Int) {
        expandPosition = position
    }

    fun setRepeatStatus(isOpen: Boolean) {
        isRepeatOpen = isOpen
    }

    fun setCaptionListener(listener: CaptionListener) {
        captionListener = listener
    }

    fun setCaptionPanelListener(listener: CaptionPanelListener) {
        captionPanelListener = listener
    }

    /** Opens the speaking practice of the captions. */
    fun setCaptionPopup() {
        // A new blank View is created only to satisfy the onClick signature.
        CaptionPracticeClickListener(context as YouTubeActivity).onClick(View(context))
    }

    /** The video's chief editor (editors are kept per video, not per caption). */
    fun getMainEditor(position: Int): String = (context as YouTubeActivity).saveJson.result?.mainEditor ?: ""

    /**
     * Returns an empty array when the activity has no result loaded; position is not used.
     */
    fun getViceEditor(position: Int): Array<String> = (context as YouTubeActivity).saveJson.result?.otherEditor ?: arrayOf()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(context, R.layout.item_video_caption, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val caption = getItem(position)

        if (caption != null) {
            parent.clearFocus()

            // Example: contentUserEdit "" or equal to content gives false; "hi there" against
            // content "hi" gives true.
            var isEdit = caption.contentUserEdit.isNotEmpty() && caption.contentUserEdit != caption.content

            // A user-edited translation also counts as an edit when it differs from the subtitle
            if (!isEdit) {
                // Takes the first edit entry for this row that has a non-empty caption; the field
                // is spelled postion as declared.
                val edit = editList.find { it.postion == position && it.caption.isNotEmpty() }

                if (edit != null) {
                    if (subList.isNotEmpty()) {
                        // When subList is not empty, it is assumed to line up index for index with
                        // mainList. An edit counts only if it differs from the original
                        // translation.
                        if (edit.caption != subList[position].content) {
                            isEdit = true
                        }
                    } else if (edit.caption.isNotEmpty()) {
                        isEdit = true
                    }
                }
            }
            holder.tv_edited.visibility = if (isEdit) View.VISIBLE else View.GONE

            holder.tv_num.text = "${position + 1}"
            setColorAndImage(position)

            if (subList.isNotEmpty()) {
                // Unlike the edited check above, this lookup also takes an entry with an empty
                // caption, which then shows as blank sub text.
                val editSub = editList.find { it.postion == position }?.caption
                holder.tv_sub.text = if (editSub != null) {
                    editSub
                } else {
                    subList[position].content
                }
            }

            val isEditMain = caption.contentUserEdit.isNotEmpty()

            // A user edit of the main caption wins in every mode. The Simple modes otherwise use
            // contentSimple and the rest use content. Single-language modes reserve two lines, and
            // bilingual modes one line per view.
            when (captionMode) {
                YouTubeActivity.CaptionMode.Main -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.content
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.GONE
                    holder.tv_main.minLines = 2
                }
                YouTubeActivity.CaptionMode.Sub -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.content
                    holder.tv_main.visibility = View.GONE
                    holder.tv_sub.visibility = View.VISIBLE
                    holder.tv_sub.minLines = 2
                    holder.tv_sub.setLineSpacing(0.1f, 1.2f)
                }
                YouTubeActivity.CaptionMode.Bilingual -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.content
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.VISIBLE
                    holder.tv_main.minLines = 1
                    holder.tv_sub.minLines = 1
                }
                YouTubeActivity.CaptionMode.Simple -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.contentSimple
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.GONE
                    holder.tv_main.minLines = 2
                }
                YouTubeActivity.CaptionMode.SimpleBilingual -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.contentSimple
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.VISIBLE
                    holder.tv_main.minLines = 1
                    holder.tv_sub.minLines = 1
                }
                YouTubeActivity.CaptionMode.Tradition -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.content
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.GONE
                    holder.tv_main.minLines = 2
                }
                YouTubeActivity.CaptionMode.TraditionBilingual -> {
                    holder.tv_main.text = if (isEditMain) caption.contentUserEdit else caption.content
                    holder.tv_main.visibility = View.VISIBLE
                    holder.tv_sub.visibility = View.VISIBLE
                    holder.tv_main.minLines = 1
                    holder.tv_sub.minLines = 1
                }
                else -> {
                }
            }

            // Recycled rows may carry another background, so every bind resets it to white.
            view?.setBackgroundColor(context.resources.getColor(android.R.color.white, null))
            // Only the row matching expandPosition shows its panel; -1 hides all panels.
            holder.group_panel.visibility = if (expandPosition == position) View.VISIBLE else View.GONE
            holder.img_repeat.setImageResource(if (isRepeatOpen) R.drawable.repeat_stop else R.drawable.repeat)

            // The term is escaped, so it is matched literally. Example: term "cat" in "the cat"
            // gives range 4..6. The span then covers 4 to 7, with the end exclusive. The span is
            // applied to contentSimple in the Simple modes and to content otherwise, replacing the
            // text set above.
            if (scrollToCaption.isNotEmpty() && caption.content.contains(scrollToCaption) && !hasScroll) {
                hasScroll = true

                Regex(Regex.escape(scrollToCaption)).find(caption.content)?.range?.let {
                    val rawContent = if (captionMode == YouTubeActivity.CaptionMode.Simple || captionMode == YouTubeActivity.CaptionMode.SimpleBilingual) caption.contentSimple else caption.content
                    holder.tv_main.text = SpannableStringBuilder(SpannableString(rawContent).also { spannable ->
                        spannable.setSpan(
                            ForegroundColorSpan(Color.parseColor("#EA0000")),
                            it.first,
                            it.last + 1,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    })
                }

                // Reports the first matching row so the activity can scroll there; hasScroll stops
                // later matches from reporting again.
                captionListener.onScroll(position)
            }

            setListen(position)
        }

        return view!!
    }

    /**
     * The base call triggers a redraw. When a scroll target and search term exist, hasScroll is
     * reset so the next bind can highlight again, and the stored position is reported straight
     * away.
     */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        if (scrollPosition != -1 && scrollToCaption.isNotEmpty()) {
            hasScroll = false
            captionListener.onScroll(scrollPosition)
        }
    }

    /**
     * Number colour and practice icon follow one rule. With no practice the row is red. With at
     * least one correct answer it is black, and otherwise it is blue. Example: practiceCount 3 and
     * correctCount 0 give blue.
     */
    private fun setColorAndImage(position: Int) {
        val caption = getItem(position)

        caption?.let {
            val numColor = when {
                caption.practiceCount == 0 -> R.color.num_red
                caption.correctCount > 0 -> R.color.num_black
                else -> R.color.num_blue
            }
            val practiceImageId = when {
                caption.practiceCount == 0 -> R.drawable.speech_practice_red
                caption.correctCount > 0 -> R.drawable.speech_practice_black
                else -> R.drawable.speech_practice_blue
            }
            holder.tv_num.setTextColor(context.resources.getColor(numColor, null))
            holder.img_speech.setImageResource(practiceImageId)
            // The recording icon is blue until the caption has at least one recording, then black.
            holder.img_speaker.setImageResource(if (caption.recordCount == 0) R.drawable.record_blue else R.drawable.record_black)
        }
    }

    /**
     * Listeners are reattached on every bind because rows are recycled and each closure captures
     * this row's position.
     */
    private fun setListen(position: Int) {

        holder.cl_background.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Toggles the single expanded row. Example: with row 2 open, tapping row 2 gives
                // isExpand false, expandPosition -1 and lastPosition 2. Tapping row 5 instead
                // gives true, 5 and 2. The adapter does not redraw; the listener is expected to.
                val lastPosition = expandPosition
                isExpand = expandPosition != position
                expandPosition = if (isExpand) position else -1
                captionListener.onExpand(position, isExpand, lastPosition)
            }
        })

        holder.cl_caption.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionListener.onCaptionOutsideClick(position)
            }
        })

        holder.tv_sub.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionListener.onCaptionOutsideClick(position)
            }
        })

        // Same toggle as tapping the row background, so both paths keep expandPosition consistent.
        holder.img_expand.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val lastPosition = expandPosition
                isExpand = expandPosition != position
                expandPosition = if (isExpand) position else -1
                captionListener.onExpand(position, isExpand, lastPosition)
            }
        })

        holder.tv_main.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionListener.onCaptionOutsideClick(position)
            }
        })
        // A long press on the main caption goes to a dictionary handler built with the activity
        // and this row's position, not to captionListener.
        holder.tv_main.setOnLongClickListener(CaptionDictionaryLongClickListener(context as YouTubeActivity, position))

        holder.img_dictionary.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionPanelListener.onDictionary(position)
            }
        })

        holder.img_speech.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionPanelListener.onSpeech(position)
            }
        })

        holder.img_repeat.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionPanelListener.onRepeat(position)
            }
        })

        holder.img_speaker.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionPanelListener.onSpeaker(position)
            }
        })

        holder.img_speaker_slow.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                captionPanelListener.onSpeakerSlow(position)
            }
        })
    }

    /**
     * Looks up each child view once per inflated row; getView stores it in the row's tag for
     * reuse.
     */
    private class ViewHolder(v: View) {
        val cl_background = v.findViewById<ConstraintLayout>(R.id.cl_background)
        val cl_caption = v.findViewById<ConstraintLayout>(R.id.cl_caption)
        val tv_main = v.findViewById<TextView>(R.id.tv_main)
        val tv_sub = v.findViewById<TextView>(R.id.tv_sub)
        val tv_num = v.findViewById<TextView>(R.id.tv_num)
        val tv_edited = v.findViewById<TextView>(R.id.tv_edited)
        val img_expand = v.findViewById<ImageView>(R.id.img_expand)
        val group_panel = v.findViewById<Group>(R.id.group_panel)
        val img_dictionary = v.findViewById<ImageView>(R.id.img_dictionary)
        val img_speech = v.findViewById<ImageView>(R.id.img_speech)
        val img_repeat = v.findViewById<ImageView>(R.id.img_repeat)
        val img_speaker = v.findViewById<ImageView>(R.id.img_speaker)
        val img_speaker_slow = v.findViewById<ImageView>(R.id.img_speaker_slow)
    }

    /**
     * captionListener receives scroll requests, expand toggles and taps on caption text.
     */
    interface CaptionListener {
        fun onScroll(position: Int)
        fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int)
        fun onCaptionOutsideClick(position: Int)
    }

    /**
     * Only the five methods without bodies are called from this adapter; the rest default to doing
     * nothing.
     */
    interface CaptionPanelListener {
        fun onDictionary(position: Int)
        fun onSpeech(position: Int)
        fun onRepeat(position: Int)
        fun onSpeaker(position: Int)
        fun onSpeakerSlow(position: Int)
        fun onEditClick(position: Int, isSameLanguage: Boolean) {}
        fun onStudentCornerClick(position: Int) {}
        fun onMemoryChartClick(position: Int) {}
        fun onEditorsClick(position: Int) {}
        fun onRecordClick(position: Int) {}
        fun onRepeatClick(position: Int, isRepeat: Boolean) {}
        fun onVolumeClick(language: String, text: String) {}
    }
}
