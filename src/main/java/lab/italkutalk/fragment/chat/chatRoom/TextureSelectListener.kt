/*
 * Handles taps in the sticker picker. A non-member in a room where fragment.isAllow holds gets the
 * membership prompt instead. Otherwise the sticker is sent as message type 6 and moved to the
 * front of fragment.recentlyUsedStickers. fragment.setTexture gates sending: it closes on each
 * send and reopens 500 ms later, so taps in between are dropped.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.ImageView

import java.util.Timer
import kotlin.concurrent.schedule

import lab.italkutalk.R
import lab.italkutalk.adapter.TextureSelectAdapter

class TextureSelectListener(
    internal val fragment: ChatRoomFragment
) : TextureSelectAdapter.TextureSelectAdapterListener {
    override fun onTextureSelectClick(item: Int) {
        if (!fragment.isMember && fragment.isAllow) {
            fragment.showMemberOrNot()
        } else if (fragment.setTexture) {
            fragment.setTexture = false
            val timer = Timer("SettingUp", false)
            // The timer thread cancels its own timer and runs TextureResetTask directly, so the
            // reset happens on that background thread, not the UI thread.
            timer.schedule(500) {
                timer.cancel()
                TextureResetTask(this@TextureSelectListener).run()
            }

            if (fragment.textureType == "rc") {
                val s = fragment.recentlyUsedStickers[item]

                fragment.sendMsg(6, s)

                // Moves the tapped entry to the front by shifting the earlier entries back one
                // place: [A, B, C] with item 2 becomes [C, A, B].
                val idx = fragment.recentlyUsedStickers.indexOf(fragment.recentlyUsedStickers[item])
                for (i in idx downTo 1) {
                    fragment.recentlyUsedStickers[i] = fragment.recentlyUsedStickers[i - 1]
                }

                fragment.recentlyUsedStickers[0] = s
                fragment.setRecentlyTexture()
            } else {
                val no: String
                // Pads the number to two digits for items 0 to 8: item 3 gives "04" and item 9
                // gives "10".
                if (item < 0 || 8 < item) {
                    no = (item + 1).toString()
                } else {
                    no = "0" + (item + 1)
                }

                fragment.textureUrl = "https://cdn.example/Sticker/Sticker_${fragment.textureType}01_$no.png"

                fragment.sendMsg(6, fragment.textureUrl)

                if (fragment.recentlyUsedStickers.isNotEmpty()) {
                    // A list of 1 to 7 entries grows by one for a sticker not yet in it; a list of
                    // 8 or more keeps its size.
                    if ((1..7).contains(fragment.recentlyUsedStickers.size)) {
                        if (!fragment.recentlyUsedStickers.contains(fragment.textureUrl)) {
                            fragment.recentlyUsedStickers.add(fragment.textureUrl)
                        }
                    }

                    if (fragment.recentlyUsedStickers.contains(fragment.textureUrl)) {
                        val idx =
                            fragment.recentlyUsedStickers.indexOf(fragment.textureUrl)
                        for (i in idx downTo 1) {
                            fragment.recentlyUsedStickers[i] = fragment.recentlyUsedStickers[i - 1]
                        }
                        fragment.recentlyUsedStickers[0] = fragment.textureUrl
                    } else {
                        // Reached only when a list of 8 or more lacks the URL: every entry shifts
                        // back, the last is dropped, and the new URL takes slot 0.
                        for (i in fragment.recentlyUsedStickers.size - 1 downTo 1) {
                            fragment.recentlyUsedStickers[i] = fragment.recentlyUsedStickers[i - 1]
                        }
                        fragment.recentlyUsedStickers[0] = fragment.textureUrl
                    }
                } else {
                    // The first sticker starts the list and reveals the history button.
                    fragment.recentlyUsedStickers.add(fragment.textureUrl)

                    fragment.requireView().findViewById<ImageView>(R.id.img_history).visibility = View.VISIBLE
                }
            }
        }
    }
}
