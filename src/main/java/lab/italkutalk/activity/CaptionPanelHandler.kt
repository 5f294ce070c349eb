package lab.italkutalk.activity

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import lab.italkutalk.R
import lab.italkutalk.adapter.VideoCaptionAdapter
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.UserInfoSharedPreferences

/**
 * Handles caption-row actions for one activity. Each position indexes activity.mainCaptionList, so
 * an out-of-range position throws.
 */
open class CaptionPanelHandler(private val activity: YouTubeActivity) : VideoCaptionAdapter.CaptionPanelListener {

    /**
     * Dictionary query caption sentences
     *
     * @param position Caption list position
     */
    override fun onDictionary(position: Int) {
        val content = activity.mainCaptionList[position].content
        // An empty simplified caption falls back to the original text, so simplified modes never
        // show a blank caption.
        val contentSimple = activity.mainCaptionList[position].contentSimple.takeIf { it.isNotEmpty() } ?: content
        // Simplified Chinese modes show the simplified caption
        val isSimple = activity.captionMode == YouTubeActivity.CaptionMode.Simple || activity.captionMode == YouTubeActivity.CaptionMode.SimpleBilingual
        // Shared by the speaker, clear and query buttons. It stays empty until a query runs.
        var query = ""
        DialogManager.getInstance().showCustom(activity, R.layout.dialog_dictionary)?.let { customDialog ->
            // Customize dialog
            val imgSpeaker = customDialog.findViewById<ImageView>(R.id.img_speak)
            val imgClear = customDialog.findViewById<ImageView>(R.id.img_clear)
            val tvCaption = customDialog.findViewById<TextView>(R.id.tv_caption)
            val tvSelect = customDialog.findViewById<TextView>(R.id.tv_select)
            val tvTranslation = customDialog.findViewById<TextView>(R.id.tv_translation)
            val tvOriginal = customDialog.findViewById<TextView>(R.id.tv_original)
            val tvQuery = customDialog.findViewById<TextView>(R.id.tv_query)
            val resultGroup = customDialog.findViewById<Group>(R.id.group_result)
            var isQueryFinish = false
            // Initialize controls
            tvCaption.text = if (isSimple) contentSimple else content
            tvCaption.setTextIsSelectable(true)
            // Keep text selection without showing the system action menu
            tvCaption.customSelectionActionModeCallback = object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    menu?.clear()
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

                override fun onDestroyActionMode(mode: ActionMode?) {
                }
            }
            // Click a speaker: read the looked-up word after a query, otherwise the whole caption
            imgSpeaker.setOnClickListener {
                Method.loadDictionaryMp3(activity, activity.mainCaptionLanguage, if (isQueryFinish) query else if (isSimple) contentSimple else content)
            }
            // Clear the current selection
            imgClear.setOnClickListener {
                query = ""
                isQueryFinish = false
                tvSelect.text = if (isSimple) contentSimple else content
            }
            // Look up the selected part of the caption, or the whole caption when nothing is selected
            tvQuery.setOnClickListener {
                val caption = if (isSimple) contentSimple else content
                val start = tvCaption.selectionStart
                val end = tvCaption.selectionEnd
                // A selection counts only when start is before end. With no selection (-1) or an
                // empty one, the whole caption is looked up. Example: start 3, end 8 takes
                // characters 3 to 7, trimmed.
                query = if (start in 0 until end) tvCaption.text.substring(start, end).trim() else caption
                tvSelect.text = query
                Method.queryDictionary(activity, activity.mainCaptionLanguage, query, tvOriginal, tvTranslation)
                resultGroup.visibility = View.VISIBLE
                isQueryFinish = true
            }
        }
        // The player is paused whether or not the dialog could be shown.
        activity.exist(activity.player)?.also { it.pause() }

    }

    /**
     * Start demo conversion
     *
     * @param position Switch the Caption list position of the clicked user.
     */
    override fun onSpeech(position: Int) {
        activity.speechPosition = position
        // Check if it is playing to stop playing
        if (activity.isTtsInitialized && activity.ttsManager!!.isSpeaking) activity.ttsManager!!.stopSpeaking()
        // Request recording permission
        if (Method.requestPermission(activity, PERMISSION_RECORD_AUDIO)) activity.showRecordDialog(position)
    }

    /**
     * Repeat, start repeating the sentence pointed to by the list
     *
     * @param position Cliced index of VideoCaption list
     */
    override fun onRepeat(position: Int) {
        val firstPosition = activity.findViewById<ListView>(R.id.captionListView).firstVisiblePosition
        // getChildAt takes an index among the visible rows, so the position is offset by
        // firstVisiblePosition. For example, position 12 with 10 first visible gives child 2. A
        // row scrolled off screen gives null, and the tap is ignored.
        val childView = activity.findViewById<ListView>(R.id.captionListView).getChildAt(position - firstPosition)
        if (childView != null) {
            // Set repeat controls
            val tvStart = childView!!.findViewById<ImageView>(R.id.img_repeat)
            // Icon and text are chosen from the state before the toggle below.
            val drawable = if (activity!!.isRepeatOpen) R.drawable.repeat else R.drawable.repeat_stop
            val text = activity.getString(if (activity!!.isRepeatOpen) R.string.close else R.string.open)
            tvStart.setImageResource(drawable)
            activity.isRepeatOpen = !activity.isRepeatOpen
            activity.isCaptionSeekTo = true
            // Time is truncated to a whole number before multiplying by 1000: 12.7 becomes 12000.
            activity.setVideoTime(activity.mainCaptionList.get(position).time.toInt() * 1000)
            activity.clickPositionOfCaptionList = position
            activity.currentPositionOfCaptionList = position
            // Check if it is playing, stop playing
            if (activity.isTtsInitialized && activity.ttsManager!!.isSpeaking) activity.ttsManager!!.stopSpeaking()
            try {
                // This reads the new, toggled state: turning repeat on plays, turning it off
                // pauses.
                if (activity!!.isRepeatOpen) {
                    activity.exist(activity.player)?.also { it.play() }
                    activity!!.captionAdapter.setRepeatStatus(true)
                } else {
                    activity.exist(activity.player)?.also { it.pause() }
                    activity!!.captionAdapter.setRepeatStatus(false)
                }
            } catch (ex: Exception) {
                // Open Caption Repeat Exception Log
                if (activity.errorString != ex.toString())
                    // A server log is sent only when the message differs from
                    // activity.errorString. The stack trace is always printed.
                    DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_onRepeat", ex.toString()))
                ex.printStackTrace()
            }
        }

    }

    /**
     * Launch voice emulator
     *
     * @param position Cliced index of Caption list
     */
    override fun onSpeaker(position: Int) {
        activity.exist(activity.player)?.also { it.pause() }
        activity.speechPosition = position
        // Check if it is playing to stop playing
        if (activity.isTtsInitialized && activity.ttsManager!!.isSpeaking) activity.ttsManager!!.stopSpeaking()
        activity.showRecordingDialog(position)
    }

    /**
     * Start voice slow reading.
     *
     * @param position Cliced index of Caption list
     */
    override fun onSpeakerSlow(position: Int) {
        activity.exist(activity.player)?.also { it.pause() }
        // Use the saved speaking rate, falling back to 0.1 when none is set
        val sp: UserInfoSharedPreferences? = DataManager.getInstance().sp
        // 0.1 is used both when there are no preferences and when the saved rate is exactly zero.
        var speed = sp?.speakRate ?: 0.1f
        if (speed == 0.0f) {
            speed = 0.1f
        }
        // This always reads the original content, even in simplified modes.
        activity.speakText(activity.mainCaptionLanguage, activity.mainCaptionList[position].content, speed)
    }
}
