/*
 * Shows one user's profile page. It reads a user ID and a mode from the fragment arguments, or
 * takes the signed-in user's ID through tagSet, and asks DataManager for that user's partner info
 * both by request and from local data. Results arrive through the observer callback update, which
 * stores them in list on the UI thread and calls setData to fill the views. The level icon opens
 * LevelFragment once list is set. The overflow menu dims the window and, after the user confirms,
 * sends a mode-dependent dismissal request and leaves the page.
 */
package lab.italkutalk.fragment.personal

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerInfoReq
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.data.partner.PartnerMatchReq
import lab.italkutalk.fragment.more.LevelFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageMethodEnum
import lab.italkutalk.tool.Method

/**
 * 夥伴資料
 */
class HomePageFragment : ObserverFragment() {
    /**
     * Filled from string resources in init; setData indexes them with one-based codes from the
     * response, so code 1 maps to entry 0.
     */
    private val countries = ArrayList<String>()
    private val languages = ArrayList<String>()
    /**
     * setData adds one entry for each matchInfo item on every call.
     */
    private val interestRegionList = ArrayList<RegionPeople>()
    /**
     * Controls the page: -1 hides the action bar, 2 shows no overflow menu, 1 targets partnerID
     * with doPartnerMatch, and 0 targets userID with doPartnerEternalMatch.
     */
    private var mode: Int = 0
    private var userID = ""
    private var myUserID: String = ""
    /**
     * Set only inside the runnables posted by update, so any code that may run before the first
     * response must check isInitialized.
     */
    private lateinit var list: PartnerInfoRes.Result

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // An empty ID makes init skip both fetches; the page then stays empty until tagSet
            // supplies one.
            userID = it.getString("UserID", "")
            mode = it.getInt("Mode")
        }
        // Compared with userID later to decide whether the page shows the viewer's own profile.
        DataManager.getInstance().sp?.let {
            myUserID = it.userID
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_homepage, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view already exists here, so the requireView calls in init and setListener succeed.
        init()
        setListener()
    }

    private fun init() {
        resources.getStringArray(R.array.countries).toCollection(countries)
        resources.getStringArray(R.array.languages).toCollection(languages)

        // Both the request and the local lookup report back through update, so setData can run
        // twice, once for each source.
        if (userID.isNotEmpty()) {
            DataManager.getInstance().doPartnerInfo(
                PartnerInfoReq(
                    userID
                )
            )
            DataManager.getInstance().getLocalDataByID(
                PartnerInfoRes::class.java,
                userID
            )
        }

        if (mode == -1) {
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).visibility =
                View.GONE
        }
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.img_level).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicks before any response arrives are ignored instead of reading an
                // uninitialized list.
                if (!this@HomePageFragment::list.isInitialized) return
                val bundle = Bundle()
                bundle.putInt("Level", list.level)
                bundle.putInt("Language", list.learningLanguage)
                bundle.putBoolean("IsOther", true)
                Method.switchTo(
                    mActivity as AppCompatActivity,
                    LevelFragment(),
                    bundle
                )
            }
        })
    }

    /**
     * Switches the page to the signed-in user's own profile. If the view does not exist yet, only
     * the mode is stored, and init hides the bar later for -1.
     */
    fun tagSet(mode: Int) {
        this.mode = mode
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.let {
            if (mode == -1) {
                it.visibility = View.GONE
            }
        }
        // Nothing is fetched when sp or its userID is null.
        DataManager.getInstance().sp?.userID?.let {

            this.userID = it
            DataManager.getInstance().doPartnerInfo(
                PartnerInfoReq(
                    it
                )
            )
            DataManager.getInstance().getLocalDataByID(
                PartnerInfoRes::class.java,
                it
            )
        }
    }

    /**
     * Needs both list and the view, which is why it is only called from update's UI-thread
     * runnables.
     */
    private fun setData() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(
            list.userName
        )
        if (mode != 2) {
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(
                1,
                R.drawable.more
            )?.let {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        popupOverflowMenu(
                            mode,
                            if (mode == 1) {
                                list.partnerID
                            } else {
                                list.userID
                            }
                        )
                    }
                })
            }
        }
        var allPeople = 0
        var allVideoTime = 0
        for (info in list.matchInfo) {
            // A region counts as called when its video time is above zero.
            val hasCalled = info.videoTime > 0
            interestRegionList.add(
                RegionPeople(
                    info.region,
                    countries[info.region - 1],
                    info.people,
                    hasCalled
                )
            )
            allPeople += info.people
            allVideoTime += info.videoTime
        }
        //大頭貼
        with(requireView()) {
            //頭貼
            AsyncImageLoader.loadImage(findViewById(R.id.img_avatar), list.avatar)
            findViewById<CircleImageView>(R.id.img_avatar).background =
                mActivity.getDrawable(
                    if (list.gender == 1) {
                        R.drawable.ring_blue_small
                    } else {
                        R.drawable.ring_red_small
                    }
                )
            //等級
            findViewById<ImageView>(R.id.img_level).setImageResource(
                getLevelImage(
                    mActivity,
                    list.level
                )
            )
            //語言(等級上方)
            findViewById<TextView>(R.id.tv_language).text = when (list.isVerify) {
                // Codes of 0 or below are clamped to index 0, so code 0 and code 1 show the same
                // language; any isVerify other than 1 shows N/A.
                1 -> languages[if (list.learningLanguage - 1 < 0) 0 else list.learningLanguage - 1]
                2 -> "N/A"
                else -> "N/A"
            }
            //語言(等級下方)
            findViewById<TextView>(R.id.tv_learn_language).text =
                languages[if (list.learningLanguage - 1 < 0) 0 else list.learningLanguage - 1]
            //母語
            findViewById<TextView>(R.id.tv_nativeLanguage).text =
                languages[if (list.nativeLanguage - 1 < 0) 0 else list.nativeLanguage - 1]

            findViewById<TextView>(R.id.tv_region).text =
                countries[if (list.region - 1 < 0) 0 else list.region - 1]

            // Statistics appear only when the profile is public or is the viewer's own; otherwise
            // each field shows a dash.
            if (!list.isPublic && myUserID != userID) {
                findViewById<TextView>(R.id.tv_partner_region_count).text = "-"
                findViewById<TextView>(R.id.tv_partner_count).text = "-"
                findViewById<TextView>(R.id.tv_video_time).text =
                    "-"
            } else {
                findViewById<TextView>(R.id.tv_partner_region_count).text =
                    list.matchInfo.size.toString()
                findViewById<TextView>(R.id.tv_partner_count).text =
                    allPeople.toString()
                // Seconds become hours, minutes and seconds; for example 3725 gives 1, 2 and 5 and
                // is shown as 01:02:05.
                findViewById<TextView>(R.id.tv_video_time).text =
                    "${setTimeString(allVideoTime / 3600)}:${setTimeString((allVideoTime % 3600) / 60)}:${setTimeString(
                        (allVideoTime % 3600) % 60
                    )}"
            }
            //語言區總覽
            findViewById<TextView>(R.id.tv_native).text = getString(
                if (myUserID == userID) {
                    R.string.my_native_language
                } else {
                    R.string.his_her_native_language
                }
            )
            //bg
            AsyncImageLoader.loadImage(
                findViewById(R.id.img_bg),
                list.wallPhoto,
                ImageMethodEnum.Photo
            )

            findViewById<TextView>(
                R.id.tv_mood_message
            ).text = list.moodMsg
        }
    }


    /**
     * Pads a single digit with a leading zero, so 7 becomes 07 and 12 stays 12.
     */
    private fun setTimeString(num: Int): String {
        return if (num < 10) {
            "0$num"
        } else {
            num.toString()
        }
    }

    private fun popupOverflowMenu(mode: Int, partnerId: String) {
        // Dims the whole activity window; the dismiss listener below restores it.
        setWindowAlpha(0.5f)
        val mActivity = this.mActivity
        // The vertical offset comes from half the action bar height passed through getPixel, and
        // the horizontal offset from 16 passed through getPixel, so the menu opens near the top
        // end corner.
        val y = getPixel(
            mActivity,
            requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).height / 2
        )
        val x = getPixel(this.mActivity, 16)
        val popView: View = this.mActivity.layoutInflater.inflate(R.layout.menu_partner, null)
        // The last argument makes the popup focusable, so it receives the first touch outside and
        // back presses.
        val p = PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        //設定背景
        p.setBackgroundDrawable(ColorDrawable(0))
        //可取得focus
        p.isFocusable = true
        //設置外部點擊會關閉
        p.isOutsideTouchable = true
        //disimis 動畫(漸漸淡出)
        p.animationStyle = android.R.style.Animation_Dialog
        //顯示在右上角(顯示要考慮父體參照)
        p.showAtLocation(requireView(), Gravity.TOP or Gravity.END, x, y)
        //disimis事件
        p.setOnDismissListener(object : PopupWindow.OnDismissListener {
            // Fires on every dismissal, including outside taps, so the window never stays dimmed.
            override fun onDismiss() {
                setWindowAlpha(1f)
            }
        })
        popView.findViewById<TextView>(R.id.tv_item_first).apply {
            text = getString(R.string.partner_dismiss)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The popup is closed first, so only the confirmation dialog stays on screen.
                    p.dismiss()
                    // showMessage may return null; the listener is then never attached and nothing
                    // is sent.
                    val alertDialog = DialogManager.getInstance().showMessage(
                        this@HomePageFragment.mActivity,
                        getString(R.string.partner_dismiss_msg),
                        true
                    )
                    alertDialog?.setOnClickListener(object : View.OnClickListener {
                        override
                        fun onClick(v: View?) {
                            DialogManager.getInstance().cancelDialog()
                            // Mode 0 sends an eternal-match request with 4 and 0, mode 1 sends a
                            // match request with 3, and any other mode sends nothing but still
                            // leaves the page.
                            when (mode) {
                                0 -> {
                                    DataManager.getInstance().doPartnerEternalMatch(
                                        PartnerEternalMatchReq(
                                            partnerId,
                                            4,
                                            0
                                        )
                                    )
                                }
                                1 -> {
                                    DataManager.getInstance().doPartnerMatch(PartnerMatchReq(partnerId,3))
                                }
                            }

                            // Runs right after the request is handed to DataManager, without
                            // waiting for its response.
                            Method.popBack(this@HomePageFragment.mActivity as AppCompatActivity)
                        }
                    })
                }
            })
        }
    }

    /**
     * Attributes are written back to the window because changing the object alone does not apply
     * the new alpha.
     */
    private fun setWindowAlpha(alpha: Float) {
        mActivity.window.attributes.also {
            it.alpha = alpha
            mActivity.window.attributes = it
        }
    }

    /**
     * Observer callback; it may run off the main thread, which is why view work is posted with
     * runOnUiThread. Responses with a status other than 0 are ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is PartnerInfoRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        list = (arg as PartnerInfoRes).result
                        setData()
                    }
                })
            }
        } else if (arg is LocalData) {
            val data = arg
            // Local data is used only when its wrapped result is a PartnerInfoRes with status 0.
            if (data.res is PartnerInfoRes) {
                if ((data.res as PartnerInfoRes).status == 0) {
                    mActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            list = ((arg as LocalData).res as PartnerInfoRes).result
                            setData()
                        }
                    })
                }
            }
        }
    }

    /**
     * One matched region: its code, its display name from countries, the people count and whether
     * any video time was logged.
     */
    class RegionPeople(
        val region: Int,
        val regionName: String,
        val people: Int,
        val hasCalled: Boolean
    )
}
