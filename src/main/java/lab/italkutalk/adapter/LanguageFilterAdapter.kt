/*
 * Fills a single-text-row list from an array of strings, inflating a row only when no view is
 * recycled and keeping its ViewHolder in the view's tag for reuse.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import lab.italkutalk.R

class LanguageFilterAdapter(context: Context, list:Array<String>) :
        ArrayAdapter<String>(context, R.layout.item_language_filter, list){

    /**
     * Overwritten on every getView call, so it only refers to the row currently being bound.
     */
    private lateinit var holder: ViewHolder

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if(convertView == null){
            // Inflated without a parent, so layout params from the list are not applied to the
            // root.
            convertView = View.inflate(context, R.layout.item_language_filter, null)
            holder = ViewHolder(convertView)
            convertView.tag = holder
        }else{
            holder = convertView.tag as ViewHolder
        }

        holder.tv_language.text = getItem(position)

        return convertView!!
    }

    private class ViewHolder(v: View){
        val tv_language = v.findViewById<TextView>(R.id.tv_language)!!
    }
}
