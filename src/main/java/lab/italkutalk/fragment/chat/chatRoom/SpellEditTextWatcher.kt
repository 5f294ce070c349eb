package lab.italkutalk.fragment.chat.chatRoom

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.SortedMap

/**
 * 用於監聽拼音編輯框文字變化的實現。
 *
 * @property editText 編輯文字框
 * @property symbolIndexMap 符號索引映射
 * @property glGroup 網格佈局組
 * @property scrollView 滾動視圖
 * @property fragment 聊天室Fragment
 * @property language 語言
 * @property caption 字幕
 * @property goalWordList 目標單詞列表
 */
class SpellEditTextWatcher(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val scrollView: ScrollView,
    private val fragment: ChatRoomFragment,
    private val language: String,
    private val caption: String,
    private val goalWordList: ArrayList<String>
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    /**
     * 在文本改變時調用。
     *
     * @param charSequence 變化後的字符序列
     * @param i 開始索引
     * @param i1 改變之前的字符數
     * @param i2 改變之後的字符數
     */
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        // Only a non-empty box advances focus. Clearing a box keeps focus here, and
        // SpellKeyListener handles stepping back.
        if ((charSequence ?: "").isNotEmpty()) {
            // The search starts at the next view id and passes a grid child index to the callback.
            fragment.getNextFocusEditTextID(editText.id.plus(1), symbolIndexMap, caption) {
                val linearLayout = glGroup.getChildAt(
                    it
                ) as? LinearLayout
                // This scrolls the target cell's top edge into view before it takes focus, so the
                // focused box is not hidden below the visible area.
                linearLayout?.top?.let { it1 -> scrollView.smoothScrollTo(0, it1) }
                linearLayout?.requestFocus()
            }
        }
    }

    override fun afterTextChanged(p0: Editable?) {}
}
