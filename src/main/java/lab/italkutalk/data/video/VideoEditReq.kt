package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

//編輯影片
data class VideoEditReq(val language: Int,val hash: String,val videoID: String,val caption: String,val editCaption:String, val editTranslation:String): BaseRequest()
