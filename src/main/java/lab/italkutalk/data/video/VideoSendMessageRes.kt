/*
 * Response to sending a video message; it adds no fields.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoSendMessageRes:BaseRespond(){
}
