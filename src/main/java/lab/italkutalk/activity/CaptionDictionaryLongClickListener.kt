/*
 * Pauses the video, then shows the dictionary dialog for the caption at position in the activity's
 * mainCaptionList. The caption appears in simplified or original script depending on the caption
 * mode. The query, speaker and collection listeners all receive the same BooleanRef and ObjectRef,
 * so a selection stored by the query button, and the collection state, are seen by the other two
 * buttons.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

/**
 * Long press on a caption: opens the dictionary for the words the user selects in it.
 */
class CaptionDictionaryLongClickListener(val activity: YouTubeActivity, private val position: Int) : View.OnLongClickListener {
    /**
     * Returning true consumes the long press, so no click follows it.
     */
    override fun onLongClick(view: View?): Boolean {
        val caption = activity.mainCaptionList[position]
        val originText = caption.content
        // Captions without simplified text fall back to the original.
        val simpleText = caption.contentSimple.ifEmpty { originText }
        // Both simplified modes, plain and bilingual, show the simplified text.
        val isChineseSimple = activity.captionMode == YouTubeActivity.CaptionMode.Simple || activity.captionMode == YouTubeActivity.CaptionMode.SimpleBilingual
        activity.exist(activity.player)?.pause()
        // When showCustom gives no dialog, the press is still consumed and nothing else reacts to
        // it.
        val dialog = DialogManager.getInstance().showCustom(activity, R.layout.dialog_caption_dictionary) ?: return true
        val tvCaption = dialog.findViewById<TextView>(R.id.tv_caption)
        val tvSelect = dialog.findViewById<TextView>(R.id.tv_select)
        val imgCollection = dialog.findViewById<ImageView>(R.id.img_collection)
        // Both holders are new for each dialog, so state from an earlier long press does not carry
        // over.
        val isCaptionCollection = Ref.BooleanRef()
        val contentSelect = Ref.ObjectRef<String>().apply { element = "" }
        tvCaption.text = if (isChineseSimple) simpleText else originText
        tvCaption.setTextIsSelectable(true)
        tvCaption.customSelectionActionModeCallback = YouTubeDictionaryActionModeCallback()
        dialog.findViewById<TextView>(R.id.tv_query).setOnClickListener(YouTubeDictionaryClickListener(tvCaption, dialog.findViewById<Group>(R.id.group_result), dialog.findViewById(R.id.tv_hint), tvSelect, dialog.findViewById(R.id.tv_result), isCaptionCollection, imgCollection, this, isChineseSimple, simpleText, originText, contentSelect))
        dialog.findViewById<ImageView>(R.id.img_speaker).setOnClickListener(YouTubeDictionarySpeakListener(tvSelect, this, isChineseSimple, simpleText, originText, contentSelect))
        imgCollection.setOnClickListener(YouTubeDictionaryCollectionListener(isCaptionCollection, imgCollection, this, isChineseSimple, simpleText, originText, contentSelect))
        return true
    }
}
