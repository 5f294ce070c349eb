/*
 * Declares no fields of its own beyond what BaseRespond supplies.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoDeleteMessageRes : BaseRespond()
