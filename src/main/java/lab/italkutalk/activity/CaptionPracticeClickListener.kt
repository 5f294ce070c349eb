/*
 * Opens the caption practice dialog when the view is clicked, or shows a short toast if the
 * activity has no captions. The activity's captions, translations, counts and collection lists go
 * to a YouTubeSpeechFragment through its arguments bundle. The fragment calls practicePosition to
 * send a chosen sentence back, and this listener then moves the video and the caption list to that
 * sentence.
 */
package lab.italkutalk.activity

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.fragment.video.YouTubeSpeechFragment

internal class CaptionPracticeClickListener(private val activity: YouTubeActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // isCaptionEmpty is nullable and forced with !!, so a null value throws here instead of
        // reaching either branch.
        if (!activity.isCaptionEmpty!!) {
            val captionPracticeFragment = YouTubeSpeechFragment()
            val captionPracticeArgs = Bundle()
            // Check if it is simplified Chinese
            val isSimple = (activity.captionMode == YouTubeActivity.CaptionMode.Simple || activity.captionMode == YouTubeActivity.CaptionMode.SimpleBilingual)

            // The callback is set before show() so that the fragment can report a sentence right
            // away.
            captionPracticeFragment.setCallbackListener(object : YouTubeSpeechFragment.CallbackListener {
                override fun practicePosition(position: Int) {
                    // Turn off repeat mode
                    activity.isRepeatOpen = false
                    // Seek to the time of the selected sentence
                    activity.isCaptionSeekTo = true
                    // The caption time is multiplied by 1000 before the seek, so a time of 12
                    // becomes 12000.
                    activity.setVideoTime(activity.mainCaptionList[position].time.toInt() * 1000)
                    activity.clickPositionOfCaptionList = position
                    activity.currentPositionOfCaptionList = position
                    // Keep the correct count from the practice fragment
                    activity.allLanguageCorrectCount = captionPracticeFragment.allLanguageCorrectCount
                    // Collapse the previously expanded caption panel
                    if (activity.expandPosition != -1) activity.setCaptionPanelView(activity.expandPosition, false)
                    // Copy the edited translations from the practice fragment
                    activity.editSubCaptionList.clear()
                    // Clearing and refilling keeps the activity's list object the same while
                    // taking over the edits made in the fragment.
                    activity.editSubCaptionList.addAll(captionPracticeFragment.editSubCaptionList)
                    // Expand selection position
                    activity.expandPosition = position
                    // The panel that was open before is closed first, so only the chosen
                    // sentence's panel ends up open.
                    activity.setCaptionPanelView(position, true)
                    activity!!.findViewById<ListView>(R.id.captionListView).setSelection(position)
                    // The list is scrolled to the sentence, then the adapter is told to redraw its
                    // rows with the new open and repeat state.
                    activity.captionAdapter.notifyDataSetChanged()
                }
            })
            // Set parameters required for the Activity to go to the Fragment
            captionPracticeArgs.putBoolean("IsChineseSimple", isSimple)
            captionPracticeArgs.putString("VideoID", activity.videoID)
            captionPracticeArgs.putString("VideoURL", activity.videoUrl)
            captionPracticeArgs.putString("Url", activity.audioUrl)
            // -1 means no sentence is selected yet, so practice then starts at the first caption.
            captionPracticeArgs.putInt("Position", if (activity!!.currentPositionOfCaptionList != -1) activity.currentPositionOfCaptionList else 0)
            captionPracticeArgs.putString("CaptionLanguage", activity.mainCaptionLanguage)
            captionPracticeArgs.putSerializable("SubCaptionList", activity.subCaptionList)
            captionPracticeArgs.putSerializable("EditSubCaptionList", activity.editSubCaptionList)
            captionPracticeArgs.putSerializable("CaptionList", activity.mainCaptionList)
            captionPracticeArgs.putString("SubCaptionLanguage", activity.subCaptionLanguage)
            captionPracticeArgs.putInt("TranslatedLanguage", activity.translatedLanguage)
            captionPracticeArgs.putInt("TotalCorrectCount", activity.totalCorrectCount)
            captionPracticeArgs.putInt("TotalRecordCount", activity.totalRecordCount)
            captionPracticeArgs.putInt("AllLanguageCorrectCount", activity.allLanguageCorrectCount)
            captionPracticeArgs.putStringArrayList("VocabularyIDList", activity.vocabularyIDList)
            captionPracticeArgs.putStringArrayList("CollectionList", activity.collectionCaptionList)
            captionPracticeFragment.setArguments(captionPracticeArgs)
            // The fragment's class name is used as the tag it is shown under.
            captionPracticeFragment.show(activity.supportFragmentManager, captionPracticeFragment.javaClass.getSimpleName())
            activity.exist(activity.player)?.also { it.pause() }
        } else Toast.makeText(activity, activity.getString(R.string.no_practical_sentences), Toast.LENGTH_SHORT).show()
    }
}
