/*
 * Pages fade and shrink as they leave the centre of a ViewPager2.
 */
package lab.italkutalk.tool

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class ImageTransformer : ViewPager2.PageTransformer {

    private val MAX_ALPHA = 0.5f
    private val MAX_SCALE = 0.9f
    override fun transformPage(page: View, position: Float) {

        page.alpha = when {
            position < -1 -> MAX_ALPHA // 对于不在正常状态下的 View，设置透明度为0.5f
            position > 1 -> MAX_ALPHA
            // At position 0 the alpha is 1; at -0.5 it is 0.5 + 0.5 * 0.5 = 0.75.
            position <= 0 -> MAX_ALPHA + (1 + position) * MAX_ALPHA // 对正常状态下的 View 给予特殊处理，使正中间的View完全不透明
            else -> MAX_ALPHA + (1 - position) * MAX_ALPHA
        }

        // Scale is 1 - |position| until it falls to 0.9; for example 0.05 gives 0.95, and 0.1 or
        // more gives 0.9.
        page.scaleX = MAX_SCALE.coerceAtLeast(1 - kotlin.math.abs(position)) // 位移的时候逐渐改变缩放比例
        page.scaleY = MAX_SCALE.coerceAtLeast(1 - kotlin.math.abs(position))

    }
}
