/*
 * An empty BaseRespond subclass with no fields or members of its own.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoDeleteRes : BaseRespond()
