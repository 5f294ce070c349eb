package lab.italkutalk.fragment.chat.chatRoom

import android.view.View

/**
 * 貼圖點擊監聽器實現，播放貼圖點擊文本。
 *
 * @property fragment 聊天室Fragment
 * @property languageCode 語言代碼
 * @property stickerClick 貼圖點擊文本
 * @property language 語言
 * @property stickerTranslation 貼圖翻譯文本
 */
internal class StickerSpeakClickListener(
    private val fragment: ChatRoomFragment, private val languageCode: Int, private val stickerClick: String,
    private val language: String, private val stickerTranslation: String
) :
    View.OnClickListener {
    /**
     * Speaks stickerClick in the given language on every tap.
     */
    override fun onClick(v: View?) {
        fragment.speakText(language, stickerClick)
    }
}
