/*
 * Loads a related-sentence response into a DictionaryFragment and wires its playback controls.
 * Position, keyword and both lists are reset first, so results from an earlier word never mix with
 * new ones. If either list has entries, they are copied in, then sample, translation and the
 * sentence panel are shown. Previous, next and play listeners get this runnable to reach the
 * fragment. With no entries, a no-data message is shown instead.
 */
package lab.italkutalk.fragment.video.study

import android.widget.ImageView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class RelatedSentenceRunnable(internal val fragment: DictionaryFragment, private val response:Any) : Runnable {
    override fun run() {
        fragment.videoPosition = 0
        fragment.keyword = ""
        fragment.list.clear()
        fragment.youglishList.clear()

        // Server entries and youglish entries form one sequence for videoPosition, with server
        // entries first.
        if ((response as StudyRelateSentenceRes).result.list.size + response.result.youglishList.size > 0) {
            fragment.list.addAll(response.result.list)
            fragment.youglishList.addAll(response.result.youglishList)
            fragment.keyword = response.result.keyword

            fragment.setSample()
            fragment.setTranslation()
            fragment.showSampleSentence(true)

            fragment.view!!.findViewById<ImageView>(R.id.img_last)!!.setOnClickListener(VideoPreviousClickListener(this))
            fragment.view!!.findViewById<ImageView>(R.id.img_next)!!.setOnClickListener(VideoNextClickListener(this))
            fragment.view!!.findViewById<ImageView>(R.id.img_play)!!.setOnClickListener(VideoPlayClickListener(this))
        } else {
            // Uses the response keyword because the fragment keyword was just reset to an empty
            // string.
            fragment.showSampleSentence(false, String.format(fragment.getString(R.string.related_sentence_no_data), response.result.keyword))
        }
    }
}
