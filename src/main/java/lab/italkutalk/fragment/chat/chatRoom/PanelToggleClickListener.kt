/*
 * Switches the chat input between the attachment panel and the soft keyboard, with
 * fragment.keyboardType as the mode flag. The value 2 means panel; any other value counts as
 * keyboard and is set to 1 on the way back. Each click first hides the texture layout. Switching
 * to the panel hides the keyboard and shows the panel 100 ms later through ShowPanelRunnable.
 * Switching back hides the panel and opens the keyboard on the message field.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.R
import lab.italkutalk.tool.Method

internal class PanelToggleClickListener(internal val fragment: ChatRoomFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val clTexture = fragment.requireView().findViewById<ConstraintLayout>(R.id.cl_texture)
        clTexture.visibility = View.GONE
        fragment.textureStatus = false // panel 띄우면 텍스처 비활성화

        // 현재 키보드 타입 2가 아니면 2로 바꾸고
        if (fragment.keyboardType != 2) {
            fragment.keyboardType = 2

            // 패널 눌렀으니 이미지 keyboard 띄움
            fragment.requireView().findViewById<ImageView>(R.id.img_more).setImageResource(R.drawable.keyboard)

            // 키보드를 숨기고 잠시 후 패널 표시
            Method.hideKeyBoard(fragment.mActivity as AppCompatActivity?)
            // Handler() binds to the calling thread's Looper, here the UI thread handling the
            // click, so the panel is shown on that thread.
            Handler().postDelayed(ShowPanelRunnable(this), 100)
        } else {
            fragment.keyboardType = 1

            // 패널 눌렀으니 이미지 menu 띄움
            fragment.requireView().findViewById<ImageView>(R.id.img_more).setImageResource(R.drawable.menu)

            val pl = fragment.requireView().findViewById<LinearLayout>(R.id.panelLayout)
            pl.visibility = View.GONE

            val edMessage: EditText = fragment.requireView().findViewById(R.id.ed_message)
            Method.showKeyBoard(fragment.mActivity as AppCompatActivity?, edMessage)
        }
    }
}
