/*
 * Binds each vocabulary entry into a row that shows its translated text and a line of spelling and
 * speaking correct-day counts, each colored by its status. getView either inflates a new row or
 * reuses a recycled one, and stores that row's ViewHolder in the shared holder field. setText and
 * setListen then read holder, so they must run only after getView has assigned it. Taps on the
 * spell and speak icons pass the row position to the registered listener.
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
 * 텍스트로 만들어진 단어장 어댑터 ~_~
 *
 * */
class PracticeTextAdapter(context: Context, list: ArrayList<StudyVocabularyListRes.List>) :
    ArrayAdapter<StudyVocabularyListRes.List>(context, R.layout.item_practice_text, list) {

    /**
     * Reassigned on every getView call and read by setText and setListen right after, so it refers
     * to the row currently being bound.
     */
    private lateinit var holder: ViewHolder
    /**
     * Must be set through setPracticeSpellAdapterListener before any icon is tapped, because
     * reading an unset lateinit throws.
     */
    private lateinit var listener: PracticeSpellAdapterListener

    interface PracticeSpellAdapterListener {
        fun onSpellPractice(position: Int)
        fun onSpeakPractice(position: Int)
    }

    fun setPracticeSpellAdapterListener(l: PracticeSpellAdapterListener) {
        listener = l
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a new row is inflated.
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_practice_text, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        setText(position)
        setListen(position)

        return view
    }

    private fun setText(position: Int) {
        val data = getItem(position) ?: return
        // The row's overall status is the larger of the two values. For example, spelling 1 and
        // speaking 2 give 2, so the translated text turns blue. If both values are equal, the set
        // holds one element and max returns it.
        val correctStatus = setOf(data.textPracticeStatus, data.textSpeakPracticeStatus).max()

        val textColor = when (correctStatus) {
            1 -> R.color.num_red
            2 -> R.color.num_blue
            else -> R.color.num_black
        }
        val correctDays = SpannableStringBuilder(context.getString(R.string.correct_days3))

        // Each count gets its own span, so the spelling part, the speaking part and the heading
        // can each show a different color.
        correctDays.append(getColorText(" ${context.getString(R.string.spell)} ${data.spellCorrectDay}", data.textPracticeStatus))
        correctDays.append(getColorText(" ${context.getString(R.string.speak)} ${data.speakCorrectDay}", data.textSpeakPracticeStatus))

        holder.tv_topic.text = data.translated
        holder.tv_topic.setTextColor(context.getColor(textColor))
        holder.tv_correct_day.text = correctDays
    }

    /**
     * Maps status 1 to red, 2 to blue and any other value to black, then applies that one color to
     * the whole text.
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
        // Each bind replaces the row's previous listeners, so a recycled row reports its current
        // position rather than the one it had when it was created.
        holder.img_spell.setOnClickListener {
            listener.onSpellPractice(position)
        }
        holder.img_speak.setOnClickListener {
            listener.onSpeakPractice(position)
        }
    }

    private class ViewHolder(v: View) {
        val tv_topic: TextView = v.findViewById(R.id.tv_topic)
        val tv_correct_day = v.findViewById<TextView>(R.id.tv_correct_day)
        val img_spell = v.findViewById<ImageView>(R.id.img_spell)
        val img_speak = v.findViewById<ImageView>(R.id.img_speak)
    }
}
