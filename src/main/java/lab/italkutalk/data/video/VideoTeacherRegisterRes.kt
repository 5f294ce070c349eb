/*
 * Declares no fields or members of its own, so all of its content comes from BaseRespond.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoTeacherRegisterRes: BaseRespond()
