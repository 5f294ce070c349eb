/*
 * Runnable that applies a VideoDetailRes to the YouTubeActivity. It copies video and caption
 * statistics into activity fields, rebuilds the vocabulary collection lists, and marks the video
 * collected when the current user appears in its collections. On a caption-list page with caption
 * state 4 it loads the main and sub captions, the user's translations for the sub language and the
 * caption mode; otherwise it shows the no-caption notice. It always ends by refreshing the
 * practice rate, stopping the list's load-more and setting the study language. The arg must be a
 * VideoDetailRes with a non-null result, or the first lines throw.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.video.VideoCollectionReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.data.video.VideoStudyLogRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.listView.FooterListView

internal class UpdateVideoTask(private val activity: YouTubeActivity, private val arg: Any?) : Runnable {

    override fun run() {
        // Any other type throws ClassCastException here; the later reads rely on the smart-cast
        // arg.
        activity.saveJson = arg as VideoDetailRes
        activity.videoLength = arg!!.result!!.videoInfo.duration
        activity.totalCorrectCount = arg!!.result!!.videoInfo.captionResult.totalCorrectCount
        activity.totalRecordCount = arg!!.result!!.videoInfo.captionResult.totalRecordCount
        activity.allLanguageCorrectCount = arg!!.result!!.videoInfo.captionResult.allLanguageCorrectCount
        activity.audioUrl = arg!!.result!!.audio
        activity.translatedLanguage = arg!!.result!!.videoInfo.translatedLanguage
        activity.quizPronunceState = arg!!.result!!.videoInfo.captionResult.quizPronunceState
        // All five lists are cleared before they are refilled, so repeated runs do not append
        // duplicates. The loop at 141 then adds one entry per collection item to each list, which
        // keeps them index-aligned.
        activity.vocabularyIDList.clear()
        activity.collectionCaptionList.clear()
        activity.practiceList.clear()
        activity.correctList.clear()
        activity.collectionList.clear()

        val tvMainEditor = activity!!.findViewById<TextView>(R.id.tv_main_editor)
        if (tvMainEditor != null) {
            tvMainEditor!!.text =
                activity!!.getString(R.string.chief_editor) + " : " + arg!!.result!!.mainEditor
        }

        // Unlike the null-checked lookup above, this one assumes tv_main_editor exists. The
        // listener reads editors from this run's arg.
        activity!!.findViewById<TextView>(R.id.tv_main_editor).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.showEditorDialog(
                    (arg as VideoDetailRes).result!!.mainEditor,
                    (arg as VideoDetailRes).result!!.otherEditor
                )
            }
        })

        val sp = DataManager.getInstance().sp
        // Stores the translated language in preferences only when the sp holder is non-null.
        sp?.translatedLanguage = activity.translatedLanguage

        for (item in arg!!.result!!.videoInfo!!.captionResult.collectionList) {
            activity.vocabularyIDList.add(item.vocabularyID)
            activity.collectionCaptionList.add(item.vocabulary)
            activity.practiceList.add(item.practiceCount)
            activity.correctList.add(item.correctCount)
            activity.collectionList.add(item)
        }

        // Any collection entry whose userID matches the activity's user switches the icon to
        // video_save and sets isCollection to true. Nothing here sets it back to false, so the
        // earlier value stays when no entry matches.
        for (collection in arg!!.result!!.collections!!) {
            if (collection.userID == activity.userID) {
                val imgView = activity!!.findViewById<CustomActionBar>(R.id.CustomActionBar)
                    .setImage(3, R.drawable.video_save)
                if (imgView != null) {
                    imgView!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val req = VideoCollectionReq(activity.videoID, if (activity.isCollection) 2 else 1)
                            val resId = if (activity.isCollection) R.drawable.video_save else R.drawable.video_save_before
                            DataManager.getInstance().doVideoCollection(req)
                            activity!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(
                                3,
                                resId
                            )
                        }
                    })
                }

                activity.isCollection = true
            }
        }

        if (activity.isCaptionListPage) {
            // State 4 is the only case treated as having captions, and results[0] must exist
            // because it supplies the main language and captions.
            if (arg!!.result!!.videoInfo!!.captionResult.state == 4) {
                activity.mainCaptionList.clear()
                activity.subCaptionList.clear()

                activity.mainCaptionLanguage = arg!!.result!!.videoInfo!!.captionResult.results[0].language
                activity.mainCaptionList.addAll(arg!!.result!!.videoInfo!!.captionResult.results[0].captions)
                activity.compareManager = StringCompareManager(activity.mainCaptionLanguage)

                // The local study log is requested only when mode is not -1 and reading
                // videoStudyLogJson throws. Its ID is the language index followed by the mode as
                // text, so index 2 and mode 1 give "21".
                if (activity.mode != -1 && runCatching { activity.videoStudyLogJson }.isFailure) {
                    DataManager.getInstance().getLocalDataByID(
                        VideoStudyLogRes::class.java,
                        "" + Method.getLanguageIndex(activity.mainCaptionLanguage) + activity.mode
                    )
                }

                // The first main caption that contains scrollToCaption becomes the scroll target,
                // and the request is cleared so it applies once. If nothing matches, the text
                // stays and the position is left unchanged. An empty request sets the position to
                // -1.
                if (activity.scrollToCaption.length > 0) {
                    var index = 0
                    for (caption in activity.mainCaptionList) {
                        if (caption.content.contains(activity.scrollToCaption)) {
                            activity.captionAdapter.setScrollPosition(index)
                            activity.scrollToCaption = ""
                            break
                        }
                        index++
                    }
                } else {
                    activity.captionAdapter.setScrollPosition(-1)
                }

                // Exactly two results means a bilingual video, and results[1] supplies the sub
                // captions. Otherwise the sub language is set only when it is empty: from the
                // saved language, where any zh variant becomes zh-tw, or en when none is saved.
                val isDoubleLang = arg!!.result!!.videoInfo!!.captionResult.results.size == 2
                if (isDoubleLang) {
                    activity.subCaptionLanguage = arg!!.result!!.videoInfo!!.captionResult.results[1].language
                    activity.subCaptionList.addAll(arg!!.result!!.videoInfo!!.captionResult.results[1].captions)
                } else {
                    if (activity.subCaptionLanguage.length == 0) {
                        val sp1 = DataManager.getInstance().sp
                        var subCaption = sp1?.language
                        subCaption = if (subCaption != null) {
                            if (subCaption!!.contains("zh")) "zh-tw" else subCaption!!
                        } else {
                            "en"
                        }
                        activity.subCaptionLanguage = subCaption
                    }
                }

                // Translations are matched by language index against every main caption. Each
                // match stores that caption's position, so the pairs can be sparse: translations
                // on captions 0 and 3 give indices 0 and 3.
                val language = Method.getLanguageIndex(activity.subCaptionLanguage)

                activity.editSubCaptionList.clear()
                val subCaption0 = arg!!.result!!.videoInfo!!.captionResult.results[0].captions

                var subIndex = 0
                for (captionUnion in subCaption0) {
                    val subCaption = captionUnion
                    var userTranslation: VideoDetailRes.UserTranslation? = null
                    for (ut in subCaption.userTranslation) {
                        if (ut.language == language) {
                            userTranslation = ut
                            break
                        }
                    }

                    if (userTranslation != null) {
                        activity.editSubCaptionList.add(
                            YouTubeActivity.UserEditTranslation(
                                subIndex,
                                userTranslation!!.content
                            )
                        )
                    }

                    subIndex++
                }

                // Chinese main captions default to caption mode 3, others to mode 0
                val isChinese = activity.mainCaptionLanguage.contains("zh")
                val defaultCaptionMode = if (isChinese) 3 else 0
                val sp2 = DataManager.getInstance().sp

                var captionModeIndex: Int

                // A mode saved for the main language overrides the default; without sp the default
                // is used.
                if (sp2 != null) {
                    captionModeIndex = sp2!!.getVideoCaptionMode(
                        activity.mainCaptionLanguage,
                        defaultCaptionMode
                    )
                } else {
                    captionModeIndex = defaultCaptionMode
                }

                // Single-language, non-Chinese videos always get Main whatever was saved.
                // Otherwise the saved index picks from CaptionMode.values() and must be within its
                // range, or this line throws.
                activity.captionMode =
                    if (!isDoubleLang && !isChinese) {
                        YouTubeActivity.CaptionMode.Main
                    } else {
                        YouTubeActivity.CaptionMode.values()[captionModeIndex]
                    }

                // The image, mode change and adapter refresh run only after every list is filled,
                // so the adapter sees the new data.
                activity.setCaptionImage()
                activity.changeCaptionMode()
                activity.captionAdapter.notifyDataSetChanged()
                activity.isCaptionEmpty = false

                val noCaptionTV = activity!!.findViewById<TextView>(R.id.tv_no_caption)
                noCaptionTV.visibility = View.GONE
            } else {
                activity.isCaptionEmpty = true
                val noCaptionTV = activity!!.findViewById<TextView>(R.id.tv_no_caption)
                noCaptionTV.visibility = View.VISIBLE
            }
        }

        // These steps run for every result, including ones not on the caption-list page.
        activity.updatePracticeRate()

        // The !! makes a missing listView fail here rather than later.
        val listView = activity!!.findViewById<FooterListView>(R.id.listView)!!
        listView.stopLoadMore()

        activity.setStudyLanguage()
    }
}
