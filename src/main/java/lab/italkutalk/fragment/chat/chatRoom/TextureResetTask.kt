/*
 * Re-enables sticker sending by setting fragment.setTexture back to true when
 * TextureSelectListener's 500 ms timer fires.
 */
package lab.italkutalk.fragment.chat.chatRoom

import java.util.TimerTask

class TextureResetTask(
    private val listener: TextureSelectListener
) : TimerTask() {

    override fun run() {
        listener.fragment.setTexture = true
    }
}
