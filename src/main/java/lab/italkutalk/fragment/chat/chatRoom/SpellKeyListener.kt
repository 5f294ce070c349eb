/*
 * Moves focus back to the previous spelling cell when Delete is pressed in an empty cell, so the
 * learner can erase across cells. The EditText's id is treated as its cell index in glGroup. The
 * fragment's getLastFocusEditTextID searches back from that index, using symbolIndexMap and
 * caption, and returns the target index through a callback.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import java.util.SortedMap

/**
 * 用于监听键盘按键事件的实现。
 *
 * @property editText 编辑框
 * @property symbolIndexMap 符号索引映射
 * @property glGroup 网格布局组
 * @property fragment 聊天室Fragment
 * @property language 语言
 * @property caption 字幕
 * @property goalWordList 目标单词列表
 */
internal class SpellKeyListener(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val fragment: ChatRoomFragment, private val language: String, private val caption: String,
    private val goalWordList: ArrayList<String>
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down event is handled, so a single press moves focus once rather than
        // twice.
        if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
            // A cell that still has text is left alone, so Delete erases within that cell first.
            if (editText.text.toString().isEmpty()) {
                fragment.getLastFocusEditTextID(editText.id - 1, symbolIndexMap, caption) {
                    val linearLayout = glGroup.getChildAt(it) as? LinearLayout
                    linearLayout?.requestFocus()
                }
            }
        }
        // The event is never consumed, so the platform's normal delete handling still runs.
        return false
    }
}
