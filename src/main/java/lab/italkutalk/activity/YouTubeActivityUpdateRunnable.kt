/*
 * Applies a loaded video detail response to a YouTubeActivity on one pass of run(). It copies
 * scalar fields, then rebuilds the vocabulary collection lists and the saved flag. On the caption
 * list page it also rebuilds the main, sub and user-edited caption lists and picks a caption mode.
 * The activity's refresh calls always run last.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.listView.FooterListView

/**
 * arg must be a LocalData whose res is a VideoDetailRes, or the casts throw ClassCastException; a
 * null result throws at the first !!.
 */
internal class YouTubeActivityUpdateRunnable(val activity: YouTubeActivity, val arg: Any?) : Runnable {

    override fun run() {
        activity.saveJson = (arg as LocalData).res as VideoDetailRes
        activity.videoLength = (arg.res as VideoDetailRes).result!!.videoInfo.duration
        activity.totalCorrectCount = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.totalCorrectCount
        activity.totalRecordCount = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.totalRecordCount
        activity.allLanguageCorrectCount = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.allLanguageCorrectCount
        activity.audioUrl = (arg.res as VideoDetailRes).result!!.audio
        activity.translatedLanguage = (arg.res as VideoDetailRes).result!!.videoInfo.translatedLanguage
        // These five lists are cleared together and refilled in one loop, so index i in each of
        // them describes the same collection entry.
        activity.vocabularyIDList.clear()
        activity.collectionCaptionList.clear()
        activity.practiceList.clear()
        activity.correctList.clear()
        activity.collectionList.clear()
        activity.findViewById<TextView>(R.id.tv_main_editor)?.text = activity.getString(R.string.chief_editor) + " : " + (arg.res as VideoDetailRes).result!!.mainEditor

        // Each run replaces the previous click listener; a tap shows the editors of this detail.
        activity.findViewById<TextView>(R.id.tv_main_editor).setOnClickListener(LocalDataEditorClickListener(this))

        for (list in (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.collectionList) {
            activity.vocabularyIDList.add(list.vocabularyID)
            activity.collectionCaptionList.add(list.vocabulary)
            activity.practiceList.add(list.practiceCount)
            activity.correctList.add(list.correctCount)
            activity.collectionList.add(list)
        }

        // Any entry whose userID matches the current user switches action bar image 3 to the saved
        // icon; this loop only ever sets isCollection to true.
        for (collection in (arg.res as VideoDetailRes).result!!.collections) {
            if (collection.userID == activity.userID) {
                activity.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(3, R.drawable.video_save)
                activity.isCollection = true
            }
        }

        if (activity.isCaptionListPage) {

            // Only state 4 loads captions; any other state marks the captions empty and shows the
            // no-caption text.
            if ((arg.res as VideoDetailRes).result!!.videoInfo.captionResult.state == 4) {
                activity.mainCaptionList.clear()
                activity.subCaptionList.clear()

                // results[0] is always the main language, so an empty results list throws here.
                activity.mainCaptionLanguage = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results[0].language
                activity.mainCaptionList.addAll((arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results[0].captions)
                activity.compareManager = StringCompareManager(activity.mainCaptionLanguage)

                // Exactly two results means the second one holds the sub captions; otherwise there
                // are no server sub captions.
                val isDoublePracticeMode = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results.size == 2
                if (isDoublePracticeMode) {
                    activity.subCaptionLanguage = (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results[1].language
                    activity.subCaptionList.addAll((arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results[1].captions)
                } else {
                    // A sub language already set is kept; otherwise it comes from the stored
                    // language, so "zh-cn" becomes "zh-tw" and "ja" stays "ja", with "en" when
                    // none is stored.
                    activity.subCaptionLanguage = if (activity.subCaptionLanguage.isEmpty()) DataManager.getInstance().sp?.language?.let { if (it.contains("zh")) "zh-tw" else it } ?: "en" else activity.subCaptionLanguage
                }

                val languageIndex = Method.getLanguageIndex(activity.subCaptionLanguage)

                activity.editSubCaptionList.clear()
                // Records, with its caption index, the first user translation of each main caption
                // in the sub language; captions without one are skipped, so translations only on
                // caption 1 of 0..2 give [(1, content)].
                for ((translateIndex, caption) in (arg.res as VideoDetailRes).result!!.videoInfo.captionResult.results[0].captions.withIndex()) {
                    val userEditTranslation = caption.userTranslation.firstOrNull { it.language == languageIndex }
                    var editListContent = ""
                    userEditTranslation?.run {
                        editListContent = userEditTranslation.content
                        activity.editSubCaptionList.add(YouTubeActivity.UserEditTranslation(translateIndex, editListContent))
                    }
                }

                val isChinese = activity.mainCaptionLanguage.contains("zh")
                // For example, a "zh-tw" main with one result uses the stored mode for "zh-tw" or
                // 3, an "en" main with two results uses the stored mode or 0, and an "en" main
                // alone is always Main; a stored value must be a valid CaptionMode index.
                val defaultCaptionMode = if (isChinese) 3 else 0
                activity.captionMode = if (isDoublePracticeMode || isChinese)
                    YouTubeActivity.CaptionMode.values()[DataManager.getInstance().sp?.getVideoCaptionMode(activity.mainCaptionLanguage, defaultCaptionMode) ?: defaultCaptionMode]
                else {
                    YouTubeActivity.CaptionMode.Main
                }
                // The image and mode are set before notifying the adapter, so the list redraws
                // with the new lists in the chosen mode.
                activity.setCaptionImage()
                activity.changeCaptionMode()
                activity.captionAdapter.notifyDataSetChanged()
                activity.isCaptionEmpty = false
                activity.findViewById<TextView>(R.id.tv_no_caption).visibility = View.GONE
            } else {
                activity.isCaptionEmpty = true
                activity.findViewById<TextView>(R.id.tv_no_caption).visibility = View.VISIBLE
            }

        }
        // These run on every pass, even off the caption list page or when captions are empty.
        activity.updatePracticeRate()
        activity.findViewById<FooterListView>(R.id.listView).stopLoadMore()
        activity.setStudyLanguage()
    }
}
