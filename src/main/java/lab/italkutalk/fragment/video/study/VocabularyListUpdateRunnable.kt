/*
 * Applies a vocabulary-list response to the fragment only when it succeeded and still matches the
 * fragment's sort, language and keyword. It sets the simplified-Chinese flag, replaces both lists,
 * and recomputes listPosition when the first video changed. Rows with empty translations are
 * collected by index. The untranslated snapshot is saved first. Then either a recursive
 * translation starts behind a loading dialog and finishes in UpdateTranslationsAction, or the
 * adapter refreshes at once.
 */
package lab.italkutalk.fragment.video.study

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.doRecursionTranslation

/**
 * arg is typed Any, but run casts it to StudyVocabularyListRes and throws ClassCastException for
 * anything else.
 */
class VocabularyListUpdateRunnable(
    internal val fragment: VocabularyListFragment,
    private val arg: Any
) : Runnable {
    override fun run() {
        val data = arg as StudyVocabularyListRes
        if (data.status == 0) {
            data.result?.let {
                // A response for an older query is dropped, so it cannot overwrite results for the
                // settings now shown.
                if (it.sort == fragment.sort && it.language == fragment.language && it.keyword == fragment.keyword) {
                    val caption = DataManager.instance.sp?.getVideoCaptionMode("zh-tw", 3)
                    // Simplified mode is on only for language 1 with caption mode Simple or
                    // SimpleBilingual; a null caption setting turns it off.
                    val allowUpdate = fragment.language == 1 && (
                            (caption != null && caption == YouTubeActivity.CaptionMode.Simple.ordinal) ||
                            (caption != null && caption == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal))
                    fragment.isChineseSimple = allowUpdate
                    fragment.adapter.setChineseSimple(fragment.isChineseSimple)

                    //先記錄舊的第一項videoID
                    var allowResort = false
                    // Compared before the lists are replaced; an empty old or new list never
                    // triggers the re-sort.
                    if (fragment.list.isNotEmpty() && it.list.isNotEmpty() && fragment.list[0].videoID != it.list[0].videoID) {
                        allowResort = true
                    }
                    //換取新的資料
                    fragment.list.clear()
                    fragment.allList.clear()
                    fragment.list.addAll(it.list)
                    fragment.allList.addAll(it.list)
                    //取新的資料之後
                    //如果有原本排序重新排一次(更新當前順位)
                    if (allowResort) {
                        fragment.requireView().findViewById<ListView?>(R.id.listView)?.post {
                            //更新listPosition
                            run loop@{ fragment.list.forEachIndexed { index, postdata ->
                                if (fragment.playVideoID == 0L || fragment.playVideoID.toString() == postdata.videoID) {
                                    // Takes the first row matching the playing video, or any row
                                    // when playVideoID is 0. That row must also have an allList
                                    // position of at least allPosition. listPosition must be 0 or
                                    // already that index.
                                    if ((fragment.listPosition == 0 || fragment.listPosition == index) && fragment.allPosition <= fragment.allList.indexOf(postdata)) {
                                        fragment.listPosition = index
                                        // This ends the whole loop at the first matching item.
                                        return@loop
                                    }
                                }
                            } }
                        }
                    }

                    //接著要檢測雖然有資料不過沒有翻譯的狀況
                    val translateMap = mutableMapOf<Int, String>()
                    // Cleared before the new pass, so translations from an earlier response don't
                    // mix into this one.
                    fragment.resultMap.clear()
                    fragment.resultList.clear()
                    fragment.list.forEachIndexed { index, vocabulary ->
                        //如果沒有翻譯，放入未翻譯表來進行翻譯
                        if (vocabulary.translated.isEmpty()) {
                            // Keyed by the row's index in list, not by the word, so duplicate
                            // words each get their own entry.
                            translateMap[index] = vocabulary.vocabulary
                        }
                    }
                    //不管有沒有翻譯，都先儲存最一開始的版本
                    val newItem = StudyVocabularyListRes.Result("", fragment.sort, fragment.language, fragment.keyword, fragment.translatedLanguage, fragment.list.toTypedArray())
                    DataManager.instance.setVocabularyRecord(fragment.language, StudyVocabularyListRes(newItem), fragment.resultList)

                    if (translateMap.isNotEmpty()) {
                        DialogManager.instance.showLoading(fragment.mActivity as Activity)
                        // No adapter refresh happens on this branch; completion goes to
                        // UpdateTranslationsAction with the saved array.
                        doRecursionTranslation(translateMap, fragment.mActivity as AppCompatActivity, fragment.translatedLanguage, fragment.resultMap, 50, 0, completion = UpdateTranslationsAction(this, newItem.list))
                    }
                    else {
                        fragment.adapter.notifyDataSetChanged()
                    }
                    // Set right away, even while translation is pending, because the row count is
                    // already final.
                    fragment.requireView().findViewById<TextView?>(R.id.tv_notrecord)?.visibility = if (fragment.list.size > 0) View.GONE else View.VISIBLE
                }
            }
        }
    }
}
