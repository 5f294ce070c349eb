/*
 * Opens the word-search panel for the sentence now playing: it hides the video area, pauses the
 * player, shows the sentence in a selectable TextView and wires the panel's buttons. Each tap
 * creates new Ref holders for the selected word, the last searched word and the translation. These
 * holders are shared by the cancel handler, the collection toggle and SearchClickListener, so all
 * of them read and write the same values. isCaptionCollection is passed in and flipped by the
 * collection button. Listeners are attached again on every tap, replacing those set on the same
 * views before.
 */
package lab.italkutalk.fragment.video

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.UserInfoSharedPreferences

internal class ShowVideoDialogClickListener(
    val cl_search: View, val cl_video: View,
    val group_result: Group, val tv_hint: TextView, val tv_caption: TextView,
    val isCaptionCollection: Ref.BooleanRef,
    val img_back: ImageView,
    val img_search_play: ImageView,
    val tv_select: TextView,
    val tv_search: TextView,
    val tv_result: TextView,
    val fragment: YouTubeCaptionCollectionListFragment,
    val result: StudyRelateSentenceRes.Result,
): View.OnClickListener {
    override fun onClick(v: View?) {

        cl_search.visibility = View.VISIBLE
        cl_video.visibility = View.GONE

        //暫停影片播放
        if (fragment.youtubePlayer != null) {
            fragment.youtubePlayer!!.pause()
        }
        //先清空查詢結果與提示
        group_result.visibility = View.INVISIBLE
        tv_hint.visibility = View.VISIBLE
        tv_hint.text = fragment.getString(R.string.please_select_word_want_query)

        //當前播放的例句內容
        val caption = if (fragment.serverList.size > fragment.videoPosition) {
            fragment.serverList[fragment.videoPosition].sentence
        } else {
            fragment.youglishList[fragment.videoPosition - fragment.serverList.size].sentence
        }

        //所選詞彙
        val contentSelect = Ref.ObjectRef<String>()
        contentSelect.element = ""
        //前一次攔截詞彙
        val lastSearch = Ref.ObjectRef<String>()
        lastSearch.element = ""
        //翻譯結果
        val translate = Ref.ObjectRef<String>()
        translate.element = ""

        tv_caption.text = caption
        //設置可複選
        tv_caption.setTextIsSelectable(true)
        tv_caption.customSelectionActionModeCallback = QuerySelectionActionModeCallback()

        //關閉時儲存收藏狀態
        val dialog: Dialog? = DialogManager.getInstance().dialog
        // The holders are read when the dialog is cancelled, so the call saves whatever word and
        // state the last search and toggle left.
        dialog?.setOnCancelListener {
            fragment.setCollection(contentSelect.element, isCaptionCollection.element)
        }

        //返回
        img_back.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                cl_search.visibility = View.GONE
                cl_video.visibility = View.VISIBLE
            }
        })

        //創單字list
        fragment.img_collection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Each tap flips the state and passes 1 to setVocabularyList when the word is now
                // collected and 2 when it is not, then the icon follows the new state.
                isCaptionCollection.element = !isCaptionCollection.element
                fragment.isCaptionCollectionDialogSave = isCaptionCollection.element

                fragment.setVocabularyList(contentSelect.element, translate.element, if (isCaptionCollection.element) 1 else 2)

                fragment.img_collection.setImageDrawable(fragment.mActivity.getDrawable(if (isCaptionCollection.element) R.drawable.voc_collection else R.drawable.voc_collection_before))
            }
        })

        //播放所選詞彙發音
        img_search_play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sp: UserInfoSharedPreferences? = DataManager.getInstance().sp
                // With no preferences the rate is 0.1, and a stored rate of 0 is also replaced by
                // 0.1.
                val rate = sp?.speakRate ?: 0.1f
                val speakRate = if (rate == 0f) 0.1f else rate
                // tv_select holds the word that SearchClickListener last displayed, so this speaks
                // that word in the caption language.
                fragment.speakText(fragment.mainCaptionLanguage, tv_select.text.toString(), speakRate)
            }
        })

        //查詢結果
        tv_search.setOnClickListener(SearchClickListener(this, contentSelect, caption, lastSearch, translate))
    }
}
