/*
 * Binds notification entries to recycled list rows, keeping each row's ViewHolder in the view's
 * tag so child lookups happen once per inflated row. Each row gets the sender photo from
 * AsyncImageLoader, a title and subtitle, and the refresh timestamp rendered as a year/month/day
 * date. Read rows are transparent and unread rows are tinted. The social list passed in decides
 * whether a row shows the cancel and ok buttons, and taps on them go to the MsgListener with the
 * sender's userID and the row's mode.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.Calendar

import lab.italkutalk.R
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.user.NotifyListRes
import lab.italkutalk.tool.AsyncImageLoader

class NotifyListAdapter(context: Context, private val socialList: ArrayList<SocialListRes.Person>, list: ArrayList<NotifyListRes.Result>, private val listener: MsgListener) :
    ArrayAdapter<NotifyListRes.Result>(context, R.layout.adapter_notify_list, list) {

    /**
     * Reassigned on every getView call, so it only refers to the row being bound during that call.
     */
    private lateinit var holder: ViewHolder
    /**
     * One Calendar shared by all rows to split refreshTime into date fields; it is reset before
     * each use.
     */
    private val c = Calendar.getInstance()

    override fun getView(position: Int, v: View?, viewGroup: ViewGroup): View {
        var view = v
        if (view == null) {
            view = View.inflate(context, R.layout.adapter_notify_list, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        // A null item skips binding and returns the inflated or recycled view unchanged.
        getItem(position)?.run {
            view!!.setBackgroundResource(if (isRead) android.R.color.transparent else R.color.ivoryWhite)

            AsyncImageLoader.loadImage(holder.img_photo, userPhoto)
            holder.tv_title.text = content.title
            holder.tv_subtitle.text = content.subTitle

            c.timeInMillis = refreshTime
            // Calendar.MONTH is zero-based, so month index 2 prints as "03"; day and month are
            // zero-padded to two digits.
            holder.tv_time.text = String.format("%d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

            // Action buttons only for modes 201/701 whose sender has the matching entry in the social list
            if (mode == 201 && socialList.any { it.type == 3 && it.userID == userID } || mode == 701 && socialList.any { it.type == 6 && it.userID == userID }) {
                holder.tv_cancel.visibility = View.VISIBLE
                holder.tv_ok.visibility = View.VISIBLE
                // Mode 701 labels the cancel button with eternal_more, and mode 201 labels it with
                // ignore.
                holder.tv_cancel.text = context.getString(if (mode == 701) R.string.eternal_more else R.string.ignore)
                holder.tv_cancel.setOnClickListener { listener.onCancel(userID, mode) }
                holder.tv_ok.setOnClickListener { listener.onAgree(userID, mode) }
            } else {
                // Hidden explicitly because a recycled view may come from a row that showed the
                // buttons.
                holder.tv_cancel.visibility = View.GONE
                holder.tv_ok.visibility = View.GONE
            }

        }
        return view!!
    }

    interface MsgListener {
        fun onCancel(userID: String, mode: Int)

        fun onAgree(userID: String, mode: Int)
    }

    private class ViewHolder(v: View) {
        val img_photo: ImageView = v.findViewById(R.id.img_photo)
        val tv_title: TextView = v.findViewById(R.id.tv_title)
        val tv_time: TextView = v.findViewById(R.id.tv_time)
        val tv_subtitle: TextView = v.findViewById(R.id.tv_subtitle)
        val tv_cancel: TextView = v.findViewById(R.id.tv_cancel)
        val tv_ok: TextView = v.findViewById(R.id.tv_ok)
    }

}
