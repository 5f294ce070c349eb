/*
 * Declares no fields; everything it carries comes from BaseRespond.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoCollectionRes : BaseRespond()
