package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

/**
 * photo and tags are arrays, so the generated equals compares them by reference.
 */
data class CueEditReq(
    //發言ID
    val cueID: String,
    //可見範圍(0:公開; 1: 好友)
    val privacy: Int,
    //文章內容
    val content: String,
    //照片實體路徑
    val photo: Array<String>,
    //HashTags
    val tags: Array<String>
) : BaseRequest()
