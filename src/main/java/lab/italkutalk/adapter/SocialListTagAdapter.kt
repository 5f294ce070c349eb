/*
 * Binds rows of a checkbox list whose items are social persons, or cue tags when mode is 4. Each
 * row shows a photo, a name and a checkbox. A click on the checkbox or on the title area sends
 * only the row position to the MsgListener, so setMsgListener must be called before any row is
 * clicked.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R
import lab.italkutalk.data.cue.CueListRes
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.tool.AsyncImageLoader

/**
 * userIds holds the roomIDs of the checked persons. Items must be SocialListRes.Person unless mode
 * is 4, when they must be CueListRes.Tag, or the casts in getView fail.
 */
class SocialListTagAdapter(val mode: Int, context: Context, list: ArrayList<Any>, var userIds: HashSet<String>) : ArrayAdapter<Any>(context, R.layout.item_friend, list) {
	/**
	 * This is lateinit, so a click before setMsgListener throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var listener: MsgListener
	private var isSocialListRes = true

	override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
		val layout: View
		val holder: ViewHolder

		if (convertView == null) {
			layout = View.inflate(context, R.layout.item_friend, null)
			holder = ViewHolder(layout)
			layout.tag = holder
		} else {
			layout = convertView
			holder = convertView.tag as ViewHolder
		}
		val item = getItem(position)
		// Mode 4 lists cue tags, every other mode lists social persons
		isSocialListRes = mode != 4
		AsyncImageLoader.loadImage(holder.img_person, if (isSocialListRes) (item as SocialListRes.Person).userPhoto else (item as CueListRes.Tag).userPhoto)
		holder.tv_name.text = if (isSocialListRes) (item as SocialListRes.Person).userName else (item as CueListRes.Tag).userName
		holder.cb_transit.visibility = View.VISIBLE
		// For social persons the checked state is rebuilt from userIds, keyed by roomID, on every
		// bind, so a recycled row never keeps the previous item's tick.
		if (isSocialListRes) holder.cb_transit.isChecked = userIds.contains((item as SocialListRes.Person).roomID)
		// The adapter never changes userIds itself, so the handler of onCheckbox has to update it,
		// or the next bind of a person row resets the tick.
		holder.cb_transit.setOnClickListener { listener.onCheckbox(position) }
		holder.cl_title.setOnClickListener {
			// The checkbox is looked up inside the clicked title view and toggled there, and then
			// the same position is reported as for a direct checkbox click.
			val cb_transit: CheckBox = it.findViewById(R.id.cb_transit)
			cb_transit.isChecked = !cb_transit.isChecked
			listener.onCheckbox(position)
		}
		return layout
	}

	fun setMsgListener(l: MsgListener) {
		this.listener = l
	}

	private class ViewHolder constructor(v: View) {
		val img_person: ImageView = v.findViewById(R.id.img_person)
		val tv_name: TextView = v.findViewById(R.id.tv_name)
		val cb_transit: CheckBox = v.findViewById(R.id.cb_transit)
		val cl_title: ConstraintLayout = v.findViewById(R.id.cl_title)
	}

	interface MsgListener {
		fun onCheckbox(position: Int)
	}
}
