/*
 * Response to an edit message request; it adds no fields beyond BaseRespond.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoEditMessageRes: BaseRespond()
