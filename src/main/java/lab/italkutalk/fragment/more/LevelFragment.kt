/*
 * Shows a list of levels and the user's own study progress for one learning language.
 * onActivityCreated builds the list from a resource array and sends a StudyLevelReq, and update
 * fills the "my level" panel and refreshes the adapter with the returned level. When the screen is
 * not for another user, the action bar shows the language as a selector. Its dialog sends a new
 * request for the chosen language, and the response then drives the label. The fields level,
 * language and adapter carry state between these steps.
 */
package lab.italkutalk.fragment.more

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.util.ArrayList
import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.LanguageFilterAdapter
import lab.italkutalk.adapter.LevelAdapter
import lab.italkutalk.data.study.StudyLevelReq
import lab.italkutalk.data.study.StudyLevelRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class LevelFragment : ObserverFragment() {
    /**
     * When true, the language comes from the arguments and the action bar gets no language
     * selector.
     */
    private var isOther = false
    private var level = 0
    /**
     * The value 2 is used when no arguments are given, and also as the fallback when sp is null.
     */
    private var language = 2

    private lateinit var adapter: LevelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            isOther = bundle.getBoolean("IsOther")
            level = bundle.getInt("Level")
            language = bundle.getInt("Language")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_level, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 設置列表
        val list = ArrayList<Level>()
        val typedArray = resources.obtainTypedArray(R.array.level_image)
        // Each list position doubles as the level number, paired with its drawable. getResourceId
        // returns 0 for an entry that is not a resource.
        for (index in 0 until typedArray.length()) {
            list.add(Level(index, typedArray.getResourceId(index, 0)))
        }
        // The TypedArray must be recycled once read, so it is released right after the loop.
        typedArray.recycle()

        // The adapter starts with the level from the arguments, and update replaces it with the
        // server value.
        adapter = LevelAdapter(mActivity, list, level)
        requireView().findViewById<ListView>(R.id.listView).run { adapter = this@LevelFragment.adapter }
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.title_learn_status))

        if (isOther) {
            DialogManager.getInstance().showLoading(mActivity as Activity)
            DataManager.getInstance().doStudyLevel(StudyLevelReq(language))
        } else {
            // For the user's own view, the stored learning language overrides any "Language"
            // argument.
            language = DataManager.getInstance().sp?.learningLanguage ?: 2
            setLanguageView(language)

            DialogManager.getInstance().showLoading(mActivity as Activity)
            DataManager.getInstance().doStudyLevel(StudyLevelReq(language))
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        // The loading dialog is cancelled for every StudyLevelRes on the calling thread. A nonzero
        // status leaves the list and panel unchanged.
        if (arg is StudyLevelRes) {
            DialogManager.getInstance().cancelLoading()
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    level = arg.result.level
                    // The label follows the language in the response, so after a choice in the
                    // dialog it shows what the server returned.
                    setLanguageView(arg.result.language)
                    setMyLevel(arg.result.correctSpeak, arg.result.localRecord, arg.result.partnerVideoTime)
                    adapter.setLevel(level)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun setMyLevel(correctSpeak: Int, localRecord: Int, partnerTime: Int) {
        // 0 maps to BABY, 1–6 to ELEM., 7–9 to MIDDLE and 10–12 to HIGH. Anything else, such as 13
        // or a negative value, gets an empty rank.
        val rank = if (level == 0) "BABY"
        else if (1 <= level && 6 >= level) "ELEM."
        else if (7 <= level && 9 >= level) "MIDDLE"
        else if (10 <= level && 12 >= level) "HIGH"
        else ""

        val levelText = requireView().findViewById<View>(R.id.content_my_level)
                .findViewById<TextView>(R.id.tv_level)
        val rankText = requireView().findViewById<View>(R.id.content_my_level)
                .findViewById<TextView>(R.id.tv_rank)
        val msg = requireView().findViewById<View>(R.id.content_my_level)
                .findViewById<TextView>(R.id.tv_msg)
        val img = requireView().findViewById<View>(R.id.content_my_level)
                .findViewById<ImageView>(R.id.img_level)

        // partnerVideoTime is divided by 3600 and shown in hours, so 5400 becomes "1.50". The
        // format uses the default locale's decimal separator.
        val time = String.format("%.2f", partnerTime / 3600.0)
        // The level is zero-padded to two digits, so 7 shows as "Lv. 07" and 12 as "Lv. 12".
        levelText.text = "Lv. " + String.format("%02d", level)
        img.setImageResource(mActivity.getLevelImage(level))
        rankText.text = rank
        msg.text =
                getString(R.string.level_correct_pronunciation) + " $correctSpeak" + "\n" +
                getString(R.string.level_record_count) + " $localRecord" + "\n" +
                getString(R.string.level_video_learn) + " $time " + getString(R.string.hour)
    }

    private fun setLanguageView(langId: Int) {
        val array = resources.getStringArray(R.array.languages_for_video_filter)
        // The converted id minus one indexes the string array, so a converted value of 1 selects
        // the first language.
        val index = Method.changeLanguageToNew(langId) - 1

        val img = resources.getDrawable(R.drawable.arrow_down_black, null)
        // setCompoundDrawables draws nothing without bounds, so the arrow is given a square whose
        // side is half its intrinsic height.
        img.setBounds(0, 0, img.intrinsicHeight / 2, img.intrinsicHeight / 2)

        // When isOther is true, the action bar text, arrow and click handler are all left unset.
        if (!isOther) {
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
                    .setText(array[index])
                    .apply {
                        setCompoundDrawables(null, null, img, null)
                        setBackgroundResource(R.drawable.btn_transparent)
                        setOnClickListener { showLanguageDialog() }
                    }
        }
    }

    private fun showLanguageDialog() {
        val dialogLayout = DialogManager.getInstance().showCustom(
                mActivity as Activity,
                R.layout.dialog_language_filter,
                true,
                Gravity.BOTTOM
        )

        dialogLayout?.let {
            val title: TextView = it.findViewById(R.id.tv_title)
            val gridView: GridView = it.findViewById(R.id.gridView)
            val btnCancel: ImageView = it.findViewById(R.id.img_cancel)

            val data = resources.getStringArray(R.array.languages_for_video_filter)
            val videoAdapter = LanguageFilterAdapter(mActivity, data)

            title.text = getString(R.string.select_video_language)
            gridView.adapter = videoAdapter
            videoAdapter.notifyDataSetChanged()

            // 選擇語言
            gridView.setOnItemClickListener { adapterView, view, i, l ->
                DialogManager.getInstance().cancelDialog()
                // Grid positions are zero-based, so i + 1 is the inverse of the -1 in
                // setLanguageView. The language field itself is not updated here.
                val langId = Method.changeLanguageToOld(i + 1)
                DialogManager.getInstance().showLoading(mActivity as Activity)
                DataManager.getInstance().doStudyLevel(StudyLevelReq(langId))
            }

            // Closing the dialog this way sends no request and leaves the current language as it
            // is.
            btnCancel.setOnClickListener { /*取消*/DialogManager.getInstance().cancelDialog() }
        }
    }

    /**
     * 等級Data
     */
    class Level(val level: Int, val image: Int)
}
