/*
 * Binds each vocabulary entry into a row that shows a speaker icon and a line of spelling and
 * speaking correct-day counts, using the voice-related fields of the item. getView inflates or
 * reuses a row and stores its ViewHolder in the shared holder field. setImageAndText and setListen
 * then read that field, so they must run after getView assigns it. Taps on the speaker, spell and
 * speak icons pass the row position to the listener through three separate callbacks.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyListRes

/**
 *
 * 음성으로 만들어진 단어장 어댑터 ~_~
 *
 * */
class PracticeVoiceAdapter(context: Context, list: ArrayList<StudyVocabularyListRes.List>) :
    ArrayAdapter<StudyVocabularyListRes.List>(context, R.layout.item_practice_voice, list) {

    /**
     * Reassigned on every getView call, so setImageAndText and setListen bind whichever row is
     * current.
     */
    private lateinit var holder: ViewHolder
    /**
     * Must be set through setPracticeSpeechAdapterListener before any icon is tapped, because
     * reading an unset lateinit throws.
     */
    private lateinit var listener: PracticeSpeechAdapterListener

    interface PracticeSpeechAdapterListener {
        fun onSpellPractice(position: Int)
        fun onSpeakPractice(position: Int)
        /**
         * Called when the speaker image itself is tapped, separately from the two practice icons.
         */
        fun onSpeak(position: Int)
    }

    fun setPracticeSpeechAdapterListener(l: PracticeSpeechAdapterListener) {
        listener = l
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View

        // A recycled row keeps its ViewHolder in its tag, so view lookups happen only when a new
        // row is inflated.
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_practice_voice, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        setImageAndText(position)
        setListen(position)

        return view
    }

    private fun setImageAndText(position: Int) {
        val data = getItem(position) ?: return
        // The larger of the two statuses picks the speaker icon. For example, spelling 1 and
        // speaking 0 give 1, which selects the red icon. Any value other than 1 or 2 selects the
        // black icon.
        val correctStatus =
            setOf(data.voicePracticeStatus, data.voiceSpeakPracticeStatus).max()

        val imageResource = when (correctStatus) {
            1 -> R.drawable.speaker_small_red
            2 -> R.drawable.speaker_small_blue
            else -> R.drawable.speaker_small_black
        }

        val correctDays =
            SpannableStringBuilder(context.getString(R.string.correct_days3))

        // Each count is wrapped in its own colored span, so the spelling and speaking parts can
        // differ in color from each other.
        correctDays.append(getColorText(" ${context.getString(R.string.spell)} ${data.voiceSpellCorrectDay}", data.voicePracticeStatus))
        correctDays.append(getColorText(" ${context.getString(R.string.speak)} ${data.voiceSpeakCorrectDay}", data.voiceSpeakPracticeStatus))

        holder.img_topic.setImageResource(imageResource)
        holder.tv_correct_day.text = correctDays
    }

    /**
     * Maps status 1 to red, 2 to blue and any other value to black, and colors the full text with
     * that single span.
     */
    private fun getColorText(text: String, status: Int): SpannableString {
        val spell = SpannableString(text)

        val statusColor = when (status) {
            1 -> R.color.num_red
            2 -> R.color.num_blue
            else -> R.color.num_black
        }
        val statusColorSpan = ForegroundColorSpan(context.getColor(statusColor))
        spell.setSpan(statusColorSpan, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return spell
    }

    private fun setListen(position: Int) {
        // Setting these listeners again on every bind replaces the old ones, so a recycled row
        // reports its current position.
        holder.img_topic.setOnClickListener {
            listener.onSpeak(position)
        }
        holder.img_spell.setOnClickListener {
            listener.onSpellPractice(position)
        }
        holder.img_speak.setOnClickListener {
            listener.onSpeakPractice(position)
        }
    }

    private class ViewHolder(v: View) {
        val img_topic = v.findViewById<ImageView>(R.id.img_topic)
        val tv_correct_day = v.findViewById<TextView>(R.id.tv_correct_day)
        val img_spell = v.findViewById<ImageView>(R.id.img_spell)
        val img_speak = v.findViewById<ImageView>(R.id.img_speak)
    }
}
