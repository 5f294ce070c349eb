/*
 * Shows one circular-free avatar row per string in the list, loading each image asynchronously
 * into a recycled ImageView. Binding runs three steps in a fixed order: clear the loader's work on
 * the view, show the person3 placeholder, then start loading this position's string. Taps on any
 * row go to the one registered listener, which is told nothing about which row was tapped.
 */
package lab.italkutalk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import lab.italkutalk.R
import lab.italkutalk.tool.AsyncImageLoader

class CountryPeopleAvatarAdapter(private val list: ArrayList<String>) : RecyclerView.Adapter<CountryPeopleAvatarAdapter.ViewHolder>() {

    private var listener: AvatarAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.item_country_people_avatar, parent, false))

        // Attached once per holder. The listener is read when the tap happens, so one set after
        // rows exist still applies, and a tap before any is set does nothing.
        holder.itemView.setOnClickListener {
            listener?.onAvatarClick()
        }

        return holder
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Clearing first keeps a recycled view from holding an older image while the new load is
        // pending.
        AsyncImageLoader.clear(holder.img_avatar)
        holder.img_avatar.setImageResource(R.drawable.person3)
        AsyncImageLoader.loadImage(holder.img_avatar, list[position])
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
    }

    interface AvatarAdapterListener {
        fun onAvatarClick()
    }

    fun setAvatarAdapterListener(l: AvatarAdapterListener) {
        listener = l
    }
}
