/*
 * Takes the user from the partner screen into a voice chat room. It differs from the video
 * listener only in DialType 1 and VideoLearn false; RoomType stays 4.
 */
package lab.italkutalk.fragment.partner

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.tool.Method

internal class PartnerVoicePanelClickListener internal constructor(private val fragment: PartnerInfoFragment, private val roomID: String) : View.OnClickListener {

    override fun onClick(view: View) {
        val bundle = Bundle().apply {
            putString("RoomID", roomID)
            putInt("RoomType", 4)
            putInt("DialType", 1)
            putBoolean("VideoLearn", false)
        }
        Method.popBack(fragment.mActivity as AppCompatActivity)
        Method.switchTo(fragment.mActivity as AppCompatActivity, ChatRoomFragment(), bundle)
        // Switches MainActivity to page 2 after 100 ms, using a Handler tied to the calling
        // thread's looper, so this runs after the switch call above has returned.
        Handler().postDelayed({ (fragment.mActivity as MainActivity).setPage(2) }, 100)
    }
}
