/*
 * Shows eternal-partner candidates one at a time and records the user's accept or reject answer
 * for each. The launch arguments fill partnerList and chooseList, and onActivityCreated builds the
 * views and draws chooseList[currentPosition]. Each answer goes through afterChoose, which sends
 * the match request, prunes and saves the cached PartnerDetailRes, and advances currentPosition
 * and count before setData draws the next candidate. Membership and the cached partner detail
 * arrive later through update(), so isMember and partnerDetail can still be unset when the buttons
 * are first pressed. A ViewPager2 with dot indicators shows the candidate's photo and is rebuilt
 * for each candidate by setPicture.
 */
package lab.italkutalk.fragment.partner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager2.widget.ViewPager2

import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.ArraySetAdapter
import lab.italkutalk.adapter.ImageAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageTransformer
import lab.italkutalk.tool.Method

class EternalSelectFragment : ObserverFragment() {
    /**
     * Candidates not yet answered; afterChoose removes the current one, and setSort rebuilds
     * chooseList from what is left here.
     */
    private val partnerList = arrayListOf<PartnerDetailRes.Eternal>()
    /**
     * Display order of candidates; setData reads chooseList[currentPosition], and afterChoose
     * never removes entries here, so advancing currentPosition is what moves to the next one.
     */
    private val chooseList = arrayListOf<PartnerDetailRes.Eternal>()
    /**
     * Index into chooseList of the candidate on screen; once it reaches chooseList.size, setData
     * shows the finish group instead.
     */
    private var currentPosition = 0
    /**
     * Mode from the "Mode" argument; it is sent with every match request and picks which cached
     * list afterChoose prunes (1 eternalMale, 2 eternalFemale, 3 eternalStudy).
     */
    var setItem = 0
    private val countries = arrayListOf<String>()
    private val languages = arrayListOf<String>()
    private val pictureList = arrayListOf<String>()
    /**
     * Set to the negation of the ignore dialog's result; once false, rejections go straight to
     * afterChoose without the dialog.
     */
    private var isRejectDisplay = true
    /**
     * Pager item index; 0 when only one picture is shown.
     */
    private var currentPicturePosition = 0
    private var vWidth = 0
    /**
     * Candidate total from the "Count" argument; it sets the progress bar's max and the total
     * labels, and init derives count from it.
     */
    private var totalSize = 100
    private lateinit var currentData: PartnerDetailRes.Eternal
    private lateinit var adapter: ImageAdapter
    /**
     * Indicator dots, one per entry in pictureList, rebuilt by initPictureCount.
     */
    private var imageList = arrayListOf<ImageView>()
    /**
     * Kept so setPicture can unregister the previous candidate's callback before adding a new one.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    var partnerDetail: PartnerDetailRes? = null
    /**
     * Stays false until update() receives a membership response with status 0.
     */
    private var isMember: Boolean = false
    private lateinit var learnStatusArray: Array<String>
    private var userInfo: PartnerDetailRes.User? = null
    /**
     * The user's language codes from the "User" argument; both stay 0 when that argument is
     * missing or not a PartnerDetailRes.User.
     */
    private var nativeLanguage = 0
    private var learningLanguage = 0

    /**
     * Reads the launch arguments; the candidate list is copied only when its first element is an
     * Eternal, and both lists start in the same order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            setItem = it.getInt("Mode")
            totalSize = it.getInt("Count")
            val list = it.getSerializable("Info") as ArrayList<*>
            if (list[0] is PartnerDetailRes.Eternal) {
                partnerList.clear()
                chooseList.clear()
                partnerList.addAll(list as ArrayList<PartnerDetailRes.Eternal>)
                chooseList.addAll(partnerList)
            }
            userInfo = it.getSerializable("User") as? PartnerDetailRes.User
            userInfo?.let { user ->
                nativeLanguage = user.nativeLanguage
                learningLanguage = user.learningLanguage
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_partner_select, container, false)
    }

    /**
     * Starts the local and network membership lookups, whose answers come back through update(),
     * then builds the screen. init must run before setData because setData reads count,
     * learnStatusArray and the language and country arrays, and setViewPager must run before
     * setData because setPicture uses adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DataManager.instance.getLocalData2(InAppPayMemberRes::class.java)
        DataManager.instance.doInAppPayMember(InAppPayMemberReq(false))
        init()
        setViewPager()
        setData(currentPosition)
        setListener()
    }

    private fun init() {
        // Requests the cached PartnerDetailRes for the signed-in user; it arrives in update() and
        // afterChoose does nothing until it is set.
        DataManager.instance.sp?.userID?.let {
            DataManager.instance.getLocalDataByID(PartnerDetailRes::class.java, it)
        }
        // Region and language codes are 1-based indexes into these arrays, as setData reads them.
        countries.addAll(resources.getStringArray(R.array.countries).toList())
        languages.addAll(resources.getStringArray(R.array.languages).toList())
        val dm = DisplayMetrics()
        mActivity.windowManager.defaultDisplay?.getMetrics(dm)
        vWidth = dm.widthPixels
        requireView().findViewById<TextView>(R.id.tv_finish).text = totalSize.toString()
        requireView().findViewById<TextView>(R.id.tv_total).text = totalSize.toString()
        requireView().findViewById<ProgressBar>(R.id.pb_schedule).max = totalSize
        // setData overwrites this with count straight away.
        requireView().findViewById<TextView>(R.id.tv_schedule).text = "1"
        requireView().findViewById<TextView>(R.id.tv_update_time).text =
            getString(R.string.update_time_am9)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).title =
            getString(R.string.eternal_partner)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).cl_title.setBackgroundResource(
            R.drawable.actionbar_gray
        )
        // Ordinal of the first candidate to show: with totalSize 100 and 40 candidates left, count
        // is 100 - 40 + 1 = 61.
        count = totalSize - chooseList.size + 1
        learnStatusArray = resources.getStringArray(R.array.learn_status)
    }

    private fun setListener() {
        // Accept path: without network only a toast appears; non-members get the purchase prompt
        // instead of the invite dialog.
        requireView().findViewById<ImageView>(R.id.img_ok).setOnClickListener {
            if (mActivity.getNetwork()) {
                if (!isMember) {
                    showMemberOrNot()
                } else {
                    showBeEternalDialog()
                }
            } else {
                Toast.makeText(
                    mActivity,
                    getString(R.string.guestkey_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Reject path also needs network; otherwise only the toast is shown.
        requireView().findViewById<ImageView>(R.id.img_no).setOnClickListener {
            if (mActivity.getNetwork()) {
                showRejectEternalDialog()
            } else {
                Toast.makeText(
                    mActivity,
                    getString(R.string.guestkey_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        requireView().findViewById<TextView>(R.id.tv_friend_list).setOnClickListener {
            // Goes back first, then 100 ms later asks MainActivity for page (2, 1).
            Method.popBack((mActivity as AppCompatActivity))
            Handler().postDelayed({
                (mActivity as MainActivity).setPage(2, 1)
            }, 100)
        }
    }

    /**
     * Prompt for non-members; Buy closes every dialog and opens InAppPayActivity with the extras
     * below, Cancel only closes the dialogs.
     */
    private fun showMemberOrNot() {
        DialogManager.instance.showCustom(
            mActivity as Activity,
            R.layout.dialog_member_ornot,
            false
        )?.let { dialog ->
            val tvBuy = dialog.findViewById<TextView>(R.id.tv_buy)
            val tvCancel = dialog.findViewById<TextView>(R.id.tv_cancel)

            val message = dialog.findViewById<TextView>(R.id.tv_message)
            message.text = getString(R.string.unlock_eternal)

            tvBuy.setOnClickListener {
                DialogManager.instance.dismissAll()
                startActivity(
                    Intent(
                        mActivity,
                        InAppPayActivity::class.java
                    ).putExtras(Bundle().apply {
                        putInt("AdCount", -1)
                        putInt("TotalCount", 0)
                        putInt("Mode", 1)
                    })
                )
            }

            tvCancel.setOnClickListener {
                DialogManager.instance.dismissAll()
            }
        }
    }

    /**
     * The invite dialog hands back the entered message; the answer is recorded before setData,
     * which then reads the advanced currentPosition.
     */
    private fun showBeEternalDialog() {
        DialogManager.instance.showSendPartnerInvite(mActivity as Activity) {
            afterChoose(true, it)
            setData(currentPosition)
        }
    }

    /**
     * showIgnore is passed on to the ignore dialog; the click listener uses the default false.
     */
    private fun showRejectEternalDialog(showIgnore: Boolean = false) {
        if (isRejectDisplay) {
            DialogManager.instance.showPartnerIgnore(mActivity as Activity, showIgnore) {
                // A true result turns the dialog off for the rest of this fragment's life, so
                // later rejections skip it.
                isRejectDisplay = !it
                afterChoose(false)
                setData(currentPosition)
            }
        } else {
            afterChoose(false)
            setData(currentPosition)
        }
    }

    /**
     * Lets the user pick one of three orders; picking the order already in use only closes the
     * dialog.
     */
    private fun showEternalSetDialog() {
        DialogManager.instance.showCustom(
            mActivity as Activity,
            R.layout.dialog_eternal_set,
            true
        )
            ?.let { dialog ->
                val listView = dialog.findViewById<ListView>(R.id.lv_item)
                val items = arrayOf(
                    getString(R.string.learn_language),
                    getString(R.string.male),
                    getString(R.string.female)
                )
                // The adapter is given setItem so the current choice is marked.
                val adapter = ArraySetAdapter(mActivity, items, setItem)
                adapter.setEternalSetAdapterListener(object :
                    ArraySetAdapter.ArraySetAdapterListener {
                    @SuppressLint("NotifyDataSetChanged")
                    override fun onClick(position: Int) {
                        DialogManager.instance.dismissAll()
                        if (position != setItem) {
                            // setSort runs before setItem changes and, since it is not a first
                            // run, removes currentData from partnerList, so a candidate must
                            // already have been drawn.
                            setSort(position)
                            setItem = position
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
                listView.adapter = adapter
                adapter.notifyDataSetChanged()
            }
    }

    /**
     * Ordinal shown on the progress bar and counter; set in init and increased by one per answer
     * in afterChoose.
     */
    private var count = 0

    @SuppressLint("SetTextI18n")
    private fun setData(position: Int) {
        // position equal to chooseList.size means every candidate in the list has been answered.
        if (position >= chooseList.size) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_choose).visibility = View.GONE
            requireView().findViewById<Group>(R.id.gp_finish).visibility = View.VISIBLE
            return
        }
        requireView().findViewById<ProgressBar>(R.id.pb_schedule).progress = count
        requireView().findViewById<TextView>(R.id.tv_schedule).text = count.toString()
        currentData = chooseList[position]
        // learningStatus 1 gets a green dot; any other value gets red.
        val imgLearnLanguage =
            if (currentData.learningStatus == 1)
                R.drawable.circle_green2
            else
                R.drawable.circle_red2

        requireView().findViewById<ImageView>(R.id.img_learn_language)
            .setImageDrawable(
                resources.getDrawable(
                    imgLearnLanguage,
                    null
                )
            )
        // learningStatus is 1-based: status 1 reads learnStatusArray[0].
        requireView().findViewById<TextView>(R.id.tv_learn_language).text =
            learnStatusArray[currentData.learningStatus - 1]
        requireView().findViewById<TextView>(R.id.tv_name).text = chooseList[position].userName
        AsyncImageLoader.loadImage(
            requireView().findViewById(R.id.img_avatar),
            chooseList[position].avatar
        )
        requireView().findViewById<CircleImageView>(R.id.img_avatar).background =
            mActivity.getDrawable(
                if (chooseList[position].gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small
            )
        // Codes are 1-based and clamped at 0: learningLanguage 3 reads languages[2], while 0 or a
        // negative code falls back to languages[0]; the same applies to the native language and
        // region below.
        requireView().findViewById<TextView>(R.id.tv_language).text =
            getString(R.string.learn_language) + " : " +
                    languages[if (chooseList[position].learningLanguage - 1 < 0) 0 else chooseList[position].learningLanguage - 1] + " Lv." + chooseList[position].level

        requireView().findViewById<TextView>(R.id.tv_nativeLanguage).text =
            getString(R.string.his_her_native_language) + " : " +
                    languages[if (chooseList[position].nativeLanguage - 1 < 0) 0 else chooseList[position].nativeLanguage - 1]
        requireView().findViewById<TextView>(R.id.tv_region).text =
            getString(R.string.from_the_region) + " : " +
                    countries[if (chooseList[position].region - 1 < 0) 0 else chooseList[position].region - 1]

        setPicture(chooseList[position].lifePhoto)
        // Preloads the next candidate's avatar and photo only when there is a next candidate.
        if ((position + 1) < chooseList.size) {
            AsyncImageLoader.preLoadImage(mActivity, chooseList[position + 1].avatar)
            AsyncImageLoader.preLoadImage(mActivity, chooseList[position + 1].lifePhoto)
        }
    }

    /**
     * Rebuilds the indicator row: one gray dot per picture, sized getPixel(20) by getPixel(10),
     * with its view id equal to its index, kept in imageList for setPictureCount.
     */
    private fun initPictureCount(pictureList: ArrayList<String>) {
        imageList.clear()
        requireView().findViewById<LinearLayout>(R.id.ll_group).removeAllViews()
        // Every dot shares this one LayoutParams instance.
        val params = LinearLayout.LayoutParams(
            mActivity.getPixel(20),
            mActivity.getPixel(10)
        )
        for (i in pictureList.indices) {
            val img = ImageView(mActivity)
            img.id = i
            img.layoutParams = params
            img.setPadding(mActivity.getPixel(5), 0, mActivity.getPixel(5), 0)
            img.setImageDrawable(resources.getDrawable(R.drawable.circle_gray, null))
            requireView().findViewById<LinearLayout>(R.id.ll_group).addView(img)
            imageList.add(img)
        }
    }

    /**
     * Turns every dot gray, then the dot at position black; position must be below imageList.size,
     * which onPageSelected ensures with a modulo.
     */
    private fun setPictureCount(position: Int) {
        for (i in imageList)
            i.setImageDrawable(resources.getDrawable(R.drawable.circle_gray, null))
        imageList[position].setImageDrawable(
            resources.getDrawable(
                R.drawable.bg_circle_black,
                null
            )
        )
    }

    private fun setViewPager() {
        // The adapter is given pictureList itself; setPicture changes that list and then calls
        // notifyDataSetChanged.
        adapter = ImageAdapter(pictureList)
        requireView().findViewById<ViewPager2>(R.id.vp_pic).apply {
            offscreenPageLimit = 3
        }
        requireView().findViewById<ViewPager2>(R.id.vp_pic)
            .setPageTransformer(ImageTransformer())
        requireView().findViewById<ViewPager2>(R.id.vp_pic).adapter = adapter
    }

    /**
     * Shows img as the only photo of the current candidate and resets the dots, the start page and
     * the page callback.
     */
    private fun setPicture(img: String) {
        pictureList.clear()
        pictureList.add(img)

        initPictureCount(pictureList)
        adapter.notifyDataSetChanged()
        // Start page: with more than one picture it is Int.MAX_VALUE / 2 rounded down to a
        // multiple of the dot count; with one picture it is 0.
        currentPicturePosition =
            (Int.MAX_VALUE / 2).let {
                if (pictureList.size > 1) {
                    it - (it % (imageList.size))
                } else {
                    0
                }
            }
        // Moves to the last dot's page of that cycle: with one picture 0 + 1 - 1 = 0; with two
        // dots 1073741822 + 1 = 1073741823, and 1073741823 % 2 = 1, the last dot.
        currentPicturePosition = currentPicturePosition + imageList.size - 1
        requireView().findViewById<ViewPager2>(R.id.vp_pic).currentItem = currentPicturePosition
        // The new callback is registered only after currentItem is set, so with one picture its
        // dot is highlighted here directly.
        if (pictureList.size == 1)
            setPictureCount(0)
        // Removing the previous candidate's callback keeps a single listener on the pager; without
        // it each candidate would add another.
        pageChangeCallback?.let {
            requireView().findViewById<ViewPager2>(R.id.vp_pic).unregisterOnPageChangeCallback(it)
        }
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Maps the pager position to a dot index by modulo over the dot count.
                    setPictureCount(position % imageList.size)
                }
            }.also {
                requireView().findViewById<ViewPager2>(R.id.vp_pic).registerOnPageChangeCallback(it)
            }

        // With more than one picture, steps one page forward after 100 ms.
        if (pictureList.size > 1)
            Handler().postDelayed({
                changePicture(true)
            }, 100)
    }

    /**
     * Moves the pager one page forward or back from the item it currently shows.
     */
    private fun changePicture(isNext: Boolean) {
        currentPicturePosition = requireView().findViewById<ViewPager2>(R.id.vp_pic).currentItem
        currentPicturePosition = if (isNext) {
            ++currentPicturePosition
        } else {
            --currentPicturePosition
        }
        requireView().findViewById<ViewPager2>(R.id.vp_pic)?.currentItem = currentPicturePosition
    }


    /**
     * Rebuilds chooseList from partnerList in the order for mode, first dropping currentData
     * unless isFirstRun; a mode other than 0, 1 or 2 leaves chooseList empty.
     */
    private fun setSort(mode: Int, isFirstRun: Boolean = false) {
        // With no candidates left, chooseList and currentPosition are left as they were.
        if (partnerList.isEmpty()) {
            return
        }
        if (!isFirstRun)
            partnerList.remove(currentData)
        currentPosition = if (isFirstRun) 0 else -1
        chooseList.clear()
        // Each mode splits partnerList into two groups, keeps partnerList's order inside each
        // group, and appends one group after the other.
        when (mode) {
            // Partners learning the same language come first
            0 -> {
                val mainList = arrayListOf<PartnerDetailRes.Eternal>()
                val exList = arrayListOf<PartnerDetailRes.Eternal>()
                for (data in partnerList) {
                    // Compares with the user's learningLanguage, which is 0 if the "User" argument
                    // was missing.
                    if (data.learningLanguage == learningLanguage) {
                        mainList.add(data)
                    } else {
                        exList.add(data)
                    }
                }
                chooseList.addAll(mainList)
                chooseList.addAll(exList)
            }
            // Mode 1 puts gender 1 first, mode 2 puts the others first
            1, 2 -> {
                val mainList = arrayListOf<PartnerDetailRes.Eternal>()
                val exList = arrayListOf<PartnerDetailRes.Eternal>()
                for (data in partnerList)
                    if (data.gender == 1) {
                        mainList.add(data)
                    } else {
                        exList.add(data)
                    }

                if (mode == 1) {
                    chooseList.addAll(mainList)
                    chooseList.addAll(exList)
                } else {
                    chooseList.addAll(exList)
                    chooseList.addAll(mainList)
                }
            }
        }
    }

    /**
     * Records the answer for currentData: sends the match request (status 1 to accept, 5 to
     * reject), prunes and saves the cached detail, then advances. If partnerDetail has not arrived
     * yet, the whole function returns at once, so nothing is sent and currentPosition and count
     * stay unchanged; setData then redraws the same candidate.
     */
    private fun afterChoose(isAccept: Boolean, msg: String = "") {
        (partnerDetail ?: return).let { detail ->
            DataManager.instance.doPartnerEternalMatch(
                PartnerEternalMatchReq(
                    currentData.userID,
                    if (isAccept) 1 else 5,
                    setItem,
                    msg
                )
            )
            // setItem picks which cached list holds this candidate; any other value leaves the
            // lists as they are, though the detail is still saved below.
            detail.result.let { result ->
                when (setItem) {
                    1 -> {
                        // Only the first entry with a matching userID is removed; if there is
                        // none, nothing changes.
                        result.eternalMale.firstOrNull { it.userID == currentData.userID }?.let {
                            result.eternalMale.remove(it)
                        }
                    }
                    2 -> {
                        result.eternalFemale.firstOrNull { it.userID == currentData.userID }?.let {
                            result.eternalFemale.remove(it)
                        }
                    }
                    3 -> {
                        result.eternalStudy.firstOrNull { it.userID == currentData.userID }?.let {
                            result.eternalStudy.remove(it)
                        }
                    }
                    else -> {}
                }
            }
            // The pruned detail is written back as JSON under the user's ID, only when a user ID
            // is present.
            DataManager.instance.sp?.userID?.let {
                DataManager.instance.setLocalData(
                    PartnerDetailRes::class.java,
                    Gson().toJson(detail),
                    it
                )
            }
        }

        // chooseList keeps the entry, so incrementing currentPosition is what moves setData to the
        // next candidate, and count moves the progress display on by one.
        partnerList.remove(currentData)
        currentPosition++
        count++
    }

    /**
     * Receives results from DataManager: cached data come wrapped in LocalData, while the network
     * membership reply comes as InAppPayMemberRes directly. Membership is taken only when status
     * is 0; otherwise isMember keeps its previous value.
     */
    override fun update(o: Observable?, arg: Any?) {
        when (arg) {
            is LocalData -> {
                when (arg.res) {
                    is PartnerDetailRes -> partnerDetail = arg.res as PartnerDetailRes
                    is InAppPayMemberRes -> {
                        if ((arg.res as InAppPayMemberRes).status == 0) {
                            isMember = (arg.res as InAppPayMemberRes).result.isMember
                        }
                    }
                }
            }
            is InAppPayMemberRes -> {
                if (arg.status == 0) {
                    isMember = arg.result.isMember
                }
            }
        }

    }
}
