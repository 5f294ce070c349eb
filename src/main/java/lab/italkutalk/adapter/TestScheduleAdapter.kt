/*
 * Shows captions as a list of numbered cells whose text color reflects practice progress, and
 * reports taps on a number to a listener. getView picks which counters to read from status and
 * mode, then colors the number. It then uses that color to choose a filled background for the cell
 * at numberPosition, which gets white text. Callers set vWidth, vHeight, numberPosition, status
 * and mode on the adapter and refresh it. The listener must be set through
 * setTestScheduleAdapterListener before any number is tapped, because the lateinit field is read
 * on click.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import lab.italkutalk.R
import lab.italkutalk.data.video.VideoDetailRes

class TestScheduleAdapter(context: Context, list: ArrayList<VideoDetailRes.Caption>) : ArrayAdapter<VideoDetailRes.Caption>(context, 0, list) {
    /**
     * Reassigned on every getView call, so it only refers to the row being bound at that moment.
     */
    private lateinit var holder: ViewHolder

    private lateinit var listener: TestScheduleAdapterListener

    interface TestScheduleAdapterListener {
        fun onTestScheduleClick(positionClick: Int)
    }

    private val textPink = ContextCompat.getColor(context, R.color.test_pink)
    private val textBlue = ContextCompat.getColor(context, R.color.test_blue)
    private val textBlack = ContextCompat.getColor(context, R.color.test_black)

    /**
     * Cell size in pixels applied to each number; init starts both at 50 and numberPosition at 0.
     */
    var vWidth = 0
    var vHeight = 0
    /**
     * Zero-based index of the highlighted cell; position 0 displays as 1.
     */
    var numberPosition = 0

    /**
     * 0 colors by the spell or pronounce counters chosen by mode; any other value uses
     * practiceCount and correctCount.
     */
    var status = 0

    /**
     * 0 selects the spell counters, any other value the pronounce counters; only read when status
     * is 0.
     */
    var mode = 0

    init {
        vWidth = 50
        vHeight = 50
        numberPosition = 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(context, R.layout.item_test_schedule, null)
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        if (item != null) {
            holder.tv_number.width = vWidth
            holder.tv_number.height = vHeight
            holder.tv_number.text = (position + 1).toString()

            // Pink: not practiced, black: practiced and accomplished, blue: practiced only
            if (status == 0) {
                if (mode == 0 ) {
                    // Example: spellPractice 3 with spellAccomplish 0 falls to blue; a negative
                    // practice count also ends in blue.
                    if (item.spellPractice == 0) {
                        holder.tv_number.setTextColor(textPink)
                    } else if (item.spellPractice > 0 && item.spellAccomplish > 0) {
                        holder.tv_number.setTextColor(textBlack)

                    } else {
                        holder.tv_number.setTextColor(textBlue)
                    }
                } else {
                    if (item.pronouncePractice == 0) {
                        holder.tv_number.setTextColor(textPink)
                    } else if (item.pronouncePractice > 0 && item.pronounceAccomplish > 0) {
                        holder.tv_number.setTextColor(textBlack)
                    } else {
                        holder.tv_number.setTextColor(textBlue)
                    }
                }
            } else {
                if (item.practiceCount == 0) {
                    holder.tv_number.setTextColor(textPink)
                } else if (item.practiceCount > 0 && item.correctCount > 0) {
                    holder.tv_number.setTextColor(textBlack)
                } else {
                    holder.tv_number.setTextColor(textBlue)
                }
            }

            // The selected number gets a background matching its text color
            if (position == numberPosition) {
                // Reads back the color chosen above, so this must follow the coloring step; white
                // then replaces it.
                val color = holder.tv_number.currentTextColor
                if (color == textPink) {
                    holder.tv_number.background = ContextCompat.getDrawable(context, R.drawable.bg_pink_test)
                } else if (color == textBlue) {
                    holder.tv_number.background = ContextCompat.getDrawable(context, R.drawable.bg_blue_test)
                } else if (color == textBlack) {
                    holder.tv_number.background = ContextCompat.getDrawable(context, R.drawable.bg_black_test)
                }
                holder.tv_number.setTextColor(Color.WHITE)
            } else {
                holder.tv_number.background = ContextCompat.getDrawable(context, R.drawable.alpha0)
            }

            holder.tv_number.setOnClickListener{
                listener.onTestScheduleClick(position)
            }
        }
        return view
    }

    class ViewHolder(v: View) {
        val tv_number: TextView = v.findViewById(R.id.tv_number)
    }

    fun setTestScheduleAdapterListener(l: TestScheduleAdapterListener) {
        listener = l
    }
}
