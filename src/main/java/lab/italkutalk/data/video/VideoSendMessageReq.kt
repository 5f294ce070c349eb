/*
 * Request carrying a message for a video, its parent_uid and a timeTag.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoSendMessageReq (val videoID:String,val parent_uid : String ,val message :String, val timeTag:Int):BaseRequest()
