/*
 * Request to post a video with its language, type, privacy, URL and metadata.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoPostReq(val language: Int, val type: Int, val privacy: Int, val url: String, val title: String, val description: String, val thumbnails: String, val duration: String, val publishedAt: String): BaseRequest()
