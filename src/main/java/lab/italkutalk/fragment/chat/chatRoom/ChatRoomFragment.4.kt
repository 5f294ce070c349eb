package lab.italkutalk.fragment.chat.chatRoom

import android.annotation.SuppressLint
import android.content.res.TypedArray
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.adapter.TextureSelectAdapter
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getPixel

/**
 * Sticker picker state for the chat room. The fragment's view must exist before any method here
 * runs, because every UI step goes through requireView().
 */
class ChatRoomFragment: ObserverFragment() {
    internal lateinit var adapter: ChatRoomMsgAdapter
    private lateinit var adapter2: TextureSelectAdapter
    private lateinit var itut_sticker_en: TypedArray
    private lateinit var itut_sticker_ja: TypedArray
    private lateinit var itut_sticker_zh: TypedArray
    private lateinit var itut_sticker_de: TypedArray
    private lateinit var itut_sticker_es: TypedArray
    private lateinit var itut_sticker_fr: TypedArray
    private lateinit var itut_sticker_ko: TypedArray
    private lateinit var itut_sticker_ru: TypedArray
    private lateinit var itut_sticker_vi: TypedArray
    private lateinit var textureArray: TypedArray
    /**
     * The same list instance is handed to adapter2 in setGridView. It is cleared and refilled in
     * place, never reassigned, so that instance always holds what was last loaded.
     */
    private val texture = ArrayList<Int>()
    /**
     * Starts as "rc", matching the history button that setGridView highlights at start-up.
     */
    internal var textureType = "rc"
    /**
     * Order matters. The arrays and adapter2 are lateinit, so setTextureArray and setGridView must
     * run before changeTextureLanguage, which reads both. adapter must already be set, since
     * setTextureArray writes into it. setRecentlyTexture runs last and clears texture again, so
     * the recent list replaces the language set whenever it is non-empty.
     */
    private fun setTexture() {
        setTextureArray()
        setGridView()
        changeTextureLanguage()
        setTextureLanguagePosition()
        setRecentlyTexture()
    }
    /**
     * The arrays live as long as the fragment and are reread on every language switch, so they are
     * not recycled here. The lint check for that is silenced.
     */
    @SuppressLint("Recycle")
    private fun setTextureArray() {
        itut_sticker_en = resources.obtainTypedArray(R.array.itut_sticker_en)
        itut_sticker_de = resources.obtainTypedArray(R.array.itut_sticker_de)
        itut_sticker_es = resources.obtainTypedArray(R.array.itut_sticker_es)
        itut_sticker_fr = resources.obtainTypedArray(R.array.itut_sticker_fr)
        itut_sticker_ja = resources.obtainTypedArray(R.array.itut_sticker_ja)
        itut_sticker_ko = resources.obtainTypedArray(R.array.itut_sticker_ko)
        itut_sticker_ru = resources.obtainTypedArray(R.array.itut_sticker_ru)
        itut_sticker_vi = resources.obtainTypedArray(R.array.itut_sticker_vi)
        itut_sticker_zh = resources.obtainTypedArray(R.array.itut_sticker_zh)

        // Each obtainTypedArray call returns a new TypedArray, so adapter gets its own instances
        // rather than the fragment's fields.
        adapter.itut_sticker_en = resources.obtainTypedArray(R.array.itut_sticker_en)
        adapter.itut_sticker_de = resources.obtainTypedArray(R.array.itut_sticker_de)
        adapter.itut_sticker_es = resources.obtainTypedArray(R.array.itut_sticker_es)
        adapter.itut_sticker_fr = resources.obtainTypedArray(R.array.itut_sticker_fr)
        adapter.itut_sticker_ja = resources.obtainTypedArray(R.array.itut_sticker_ja)
        adapter.itut_sticker_ko = resources.obtainTypedArray(R.array.itut_sticker_ko)
        adapter.itut_sticker_ru = resources.obtainTypedArray(R.array.itut_sticker_ru)
        adapter.itut_sticker_vi = resources.obtainTypedArray(R.array.itut_sticker_vi)
        adapter.itut_sticker_zh = resources.obtainTypedArray(R.array.itut_sticker_zh)
    }
    /**
     * Resets every tab before highlighting the tapped view. Reversing the two steps would leave
     * the tapped view white as well.
     */
    private fun changeTexture(view: View, language: String) {
        changeTextureLanguage(language)
        clearBackground()
        view.background = mActivity.getDrawable(R.drawable.bg_gray2)
    }
    private fun clearBackground() {
        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_white7)
    }
    /**
     * With no argument, or with any code not listed below, the Chinese set is used.
     */
    private fun changeTextureLanguage(language: String = "zh") {
        textureArray = when (language) {
            "de" -> itut_sticker_de
            "en" -> itut_sticker_en
            "es" -> itut_sticker_es
            "fr" -> itut_sticker_fr
            "ja" -> itut_sticker_ja
            "ko" -> itut_sticker_ko
            "ru" -> itut_sticker_ru
            "vi" -> itut_sticker_vi
            else -> itut_sticker_zh
        }
        // Cleared first so that switching language replaces the grid content instead of appending
        // to it.
        texture.clear()
        for (i in 0 until textureArray.length())
            // An entry that is not a resource yields 0 rather than throwing.
            texture.add(textureArray.getResourceId(i, 0))
        // The grid has 4 columns, so up to 4 items fit in one row at 85. Anything more gets the
        // taller height: 127.5.toInt() truncates to 127, so 5 stickers give getPixel(127).
        requireView().findViewById<GridView>(R.id.gv_texture).layoutParams = (requireView().findViewById<GridView>(R.id.gv_texture).layoutParams as? ConstraintLayout.LayoutParams)?.apply { height = if (texture.size<=4) mActivity.getPixel(85) else mActivity.getPixel(127.5.toInt()) }
        // Tells adapter how many stickers the selected language provides. This is the array
        // length, taken before anything could be skipped.
        adapter.setTextureCount(textureArray.length())
        adapter2.notifyDataSetChanged()
    }
    internal val recentlyUsedStickers = ArrayList<String>()
    internal var setTexture = true
    /**
     * Shows recently used stickers when there are any; otherwise it hides the history button and
     * selects tab 0.
     */
    internal fun setRecentlyTexture() {
        texture.clear()
        if (recentlyUsedStickers.isNotEmpty()) {
            // Switching back to the recent view also restores "rc", which changeTextureLanguage
            // never sets.
            textureType = "rc"
            // Clears all tabs first, so the history button ends up as the only highlighted
            // control.
            clearBackground()
            requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_gray2)
            requireView().findViewById<ImageView>(R.id.img_history).visibility = View.VISIBLE
            for (i in recentlyUsedStickers) {
                // adapter maps each stored name to a resource id. Names that give -1 are skipped,
                // so texture can hold fewer items than recentlyUsedStickers; the height below uses
                // that reduced count.
                val set = adapter.setTexture(i)
                if (set != -1) texture.add(set)
            }
        } else {
            // In this branch the method itself adds nothing to texture, so it stays empty after
            // the clear above.
            setStickerStatus(0, requireView().findViewById(R.id.tv_sticker_0))
            requireView().findViewById<ImageView>(R.id.img_history).visibility = View.GONE
        }
        // Same one-row versus two-row height rule as in changeTextureLanguage, applied to the
        // recent list.
        requireView().findViewById<GridView>(R.id.gv_texture).layoutParams = (requireView().findViewById<GridView>(R.id.gv_texture).layoutParams as? ConstraintLayout.LayoutParams)?.apply { height = if (texture.size<=4) mActivity.getPixel(85) else mActivity.getPixel(127.5.toInt()) }
        adapter2.notifyDataSetChanged()
    }
    private fun setGridView() {
        // adapter2 reads from texture, so both refill paths call notifyDataSetChanged after
        // changing it.
        adapter2 = TextureSelectAdapter(mActivity, texture)
        adapter2.textureSelectAdapterListener = object : TextureSelectAdapter.TextureSelectAdapterListener {
            // count selects which tab to highlight: tv_sticker_<count> turns gray and the other
            // eight turn white. Values outside 0..8 change nothing, and img_history is left as it
            // is.
            override fun getTextureCount(count: Int) {
                when (count) {
                    0 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    2 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    3 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    4 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    5 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    6 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    7 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    8 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                }
            }
        }
        // Four columns. The height rule elsewhere assumes four items per row.
        requireView().findViewById<GridView>(R.id.gv_texture).numColumns = 4
        requireView().findViewById<GridView>(R.id.gv_texture).adapter = adapter2
        requireView().findViewById<GridView>(R.id.gv_texture).setSelection(0)
        // At start-up the history view counts as selected, consistent with textureType starting as
        // "rc".
        requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_gray2)
    }
}
