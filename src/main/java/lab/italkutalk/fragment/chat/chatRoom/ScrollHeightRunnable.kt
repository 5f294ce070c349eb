package lab.italkutalk.fragment.chat.chatRoom

import androidx.constraintlayout.widget.ConstraintLayout
import android.widget.GridLayout
import android.widget.ScrollView

/**
 * 調整滾動視圖高度的Runnable。
 *
 * @property numLimit 數量限制
 * @property scrollView 滾動視圖
 * @property glGroup 網格佈局組
 * @property fragment 聊天室Fragment
 * @property language 語言
 * @property caption 字幕
 * @property goalWordList 目標單詞列表
 */
internal class ScrollHeightRunnable(
    private val numLimit: Int,
    private val scrollView: ScrollView,
    private val glGroup: GridLayout,
    private val fragment: ChatRoomFragment, private val language: String, private val caption: String,
    private val goalWordList: ArrayList<String>
) :
    Runnable {
    override fun run() {
        // Only captions longer than numLimit * 3 characters are capped. The scroll view then gets
        // three times the first cell's height, so a 40 px cell gives 120 px.
        if (caption.length > numLimit * 3) {
            var constraintLayout = scrollView.layoutParams as? ConstraintLayout.LayoutParams
            constraintLayout?.height = glGroup.getChildAt(0).height.times(3)
            // Assigning layoutParams back requests a new layout, so the changed height takes
            // effect.
            scrollView.layoutParams = constraintLayout
        }
    }
}
