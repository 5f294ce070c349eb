/*
 * Sets equal gaps between items in a grid of spanCount columns, either with or without gaps at the
 * outer edges.
 */
package lab.italkutalk.tool

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

class SpacesItemDecoration(private val spanCount: Int, private val spacing: Int, private val hasEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val columnIndex = itemPosition % spanCount

        if (hasEdge){
            outRect.apply {
                // With spanCount 3 and spacing 30, the left and right offsets for columns 0, 1 and
                // 2 are 30/10, 20/20 and 10/30, so each item gets 40.
                left = spacing - columnIndex * spacing / spanCount
                right = (columnIndex + 1) * spacing / spanCount
                if (itemPosition < spanCount){ top = spacing }
                bottom = spacing
            }
        }else{
            outRect.apply {
                // With the same numbers, the offsets are 0/20, 10/10 and 20/0, so the outer edges
                // get no gap.
                left = columnIndex * spacing / spanCount
                right = spacing - (columnIndex + 1) * spacing / spanCount
                if (itemPosition >= spanCount){
                    top = spacing
                }
            }
        }
    }
}
