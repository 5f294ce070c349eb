/*
 * Model of the reply to a video detail request, with captions and study data nested inside the
 * video's metadata. The data nests from Result to VideoInfo to CaptionResult, whose results group
 * captions by language and whose collectionList holds vocabulary entries with their practice
 * counts. Many fields are var, so they can be changed in place after parsing. The caption,
 * vocabulary, translation and pinyin classes implement java.io.Serializable, but Result, VideoInfo
 * and CaptionResult do not.
 */
package lab.italkutalk.data.video

import java.io.Serializable
import java.util.ArrayList

import lab.italkutalk.data.BaseRespond

/**
 * The result is nullable, so callers must check it for null before reading any video data.
 */
class VideoDetailRes(val result: Result?)
    : BaseRespond()
{
    class Result(val videoID: String,
                 val language: Int,
                 val audio: String,
                 val mainEditor: String,
                 val otherEditor: Array<String>,
                 var videoInfo: VideoInfo,
                 val collections: ArrayList<Collections>)

    class VideoInfo(val type: Int,
                    val videourl: String,
                    val title: String,
                    val thumbnails: String,
                    val duration: Long,
                    val translatedLanguage: Int,
                    var captionResult: CaptionResult)

    /**
     * Holds caption sets grouped by language, the vocabulary list, and total correct and record
     * counts, with quizPronunceState as a float.
     */
    class CaptionResult(val state: Int,
                        var results: Array<MultiCaptions>,
                        val collectionList: Array<CollectionList>,
                        val totalCorrectCount: Int,
                        val totalRecordCount: Int,
                        val allLanguageCorrectCount: Int,
                        val quizPronunceState: Float
    )

    class CollectionList(
            val vocabularyID: String,
            var vocabulary: String,
            var translated: String,
            var practiceCount: Int,
            var correctCount: Int,
            var spellCorrectCount: Int): Serializable

    /**
     * Here language is a String, while Result and UserTranslation store language as an Int.
     */
    class MultiCaptions(
            val language: String,
            var captions: Array<Caption>)

    /**
     * This class is Serializable, and so are the UserTranslation and PinyinList types it contains.
     */
    class Caption(val time: Long,
                  var content: String,
                  val contentSimple: String,
                  var practiceCount: Int,
                  var correctCount: Int,
                  val highestRate: Int,
                  var pronouncePractice: Int,
                  var pronounceAccomplish: Int,
                  var spellPractice: Int,
                  var spellAccomplish: Int,
                  var recordCount: Int,
                  var contentUserEdit: String,
                  var userTranslation: ArrayList<UserTranslation>,
                  val pinyinList: Array<PinyinList>): Serializable

    class UserTranslation(val language: Int,
                          var content: String): Serializable

    class PinyinList(val pinyinSplit: Array<Pinyin>,
                        val pinyinType: Int): Serializable

    class Pinyin(val text: String,
                 val pinyin: String): Serializable

    /**
     * Inside this response, the name Collections refers to this nested class, which holds a user's
     * ID, name and photo.
     */
    class Collections(val userID : String,
                      val userName: String,
                      val userPhoto: String)
}
