/*
 * Displays image URLs in a RecyclerView and loads each one through AsyncImageLoader. With two or
 * more images the reported item count is Int.MAX_VALUE and positions wrap back onto the list, so
 * scrolling appears to cycle endlessly.
 */
package lab.italkutalk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import lab.italkutalk.R
import lab.italkutalk.tool.AsyncImageLoader

class ImageAdapter(private val list : List<String>) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        return ViewHolder(v)
    }

    // With more than one image the list loops endlessly
    override fun getItemCount(): Int {
        return if(getRealSize() > 1) {
            Int.MAX_VALUE
        }else {
            getRealSize()
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 3 images, position 7 maps to 7 % 3 = 1. An empty list never reaches this point
        // because the count is then 0, which avoids a modulo by zero.
        val s = list[getRealPosition(position, getRealSize())]
        AsyncImageLoader.loadImage(holder.img_pic, s)
    }

    private fun getRealSize() : Int{
        // Both branches give list.size, which is 0 for an empty list.
        return if(list.isEmpty()){
            0
        }else {
            list.size
        }
    }

    private fun getRealPosition(pos : Int, size : Int) : Int{
        return pos % size
    }

    class ViewHolder(v : View) : RecyclerView.ViewHolder(v){
        val img_pic: ImageView = v.findViewById(R.id.img_pic)
    }
}
