/*
 * Displays one partner's profile for an eternal-partner invitation and lets the user accept or
 * reject it. When the activity is created, it fills in the static text, builds the picture pager
 * and wires up the two buttons. It then requests partner info for the userID taken from the
 * arguments. When update receives a PartnerInfoRes with status 0, it stores the result in list and
 * renders it, filling pictureList for the pager and one dot per picture in imageList. Both buttons
 * send a match request for list.userID and then pop the screen, so list must be assigned before
 * either is pressed.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.viewpager2.widget.ViewPager2

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.ImageAdapter
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerInfoReq
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.ImageTransformer
import lab.italkutalk.tool.Method

class EternalInviteFragment: ObserverFragment() {

    private lateinit var adapter: ImageAdapter
    private var currentPicturePosition = 0
    private lateinit var list: PartnerInfoRes.Result
    private val countries = ArrayList<String>()
    private val languages = ArrayList<String>()
    private var imageList = ArrayList<ImageView>()
    private val pictureList = ArrayList<String>()
    private var vWidth = 0
    private lateinit var userID: String

    /**
     * Reads the target user's id from the fragment arguments; a missing UserID value becomes an
     * empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run{
            this.getString("UserID").also {
                userID = it ?: ""
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_partner_select, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        setViewPager()
        setListener()
        // The request is sent last because handling its result calls setPicture, which needs the
        // adapter that setViewPager has just created.
        DataManager.getInstance().doPartnerInfo(PartnerInfoReq(userID))
    }

    private fun init() {
        requireView().findViewById<Group>(R.id.gp_progress).visibility = View.GONE
        countries.addAll(resources.getStringArray(R.array.countries))
        languages.addAll(resources.getStringArray(R.array.languages))
        requireView().findViewById<TextView>(R.id.tv_update_time).text = getString(R.string.update_time_am9)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.eternal_partner))
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).cl_title.setBackgroundResource(R.drawable.actionbar_gray)
        val metrics = DisplayMetrics()
        mActivity.windowManager.apply {
            defaultDisplay.getMetrics(metrics)
        }
        // Keeps the screen width in pixels, read from the activity's default display metrics.
        vWidth = metrics.widthPixels
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.img_ok).setOnClickListener {
            showBeEternalDialog()
        }
        requireView().findViewById<ImageView>(R.id.img_no).setOnClickListener {
            showRejectEternalDialog()
        }
    }

    private fun showBeEternalDialog() {

        // On confirm, sends a match request with code 2 and the value the dialog passes back, then
        // leaves the screen.
        DialogManager.getInstance().showSendPartnerInvite(mActivity) {
            DataManager.getInstance().doPartnerEternalMatch(PartnerEternalMatchReq(list.userID, 2, 0, it))
            Method.popBack(mActivity)
        }
    }

    private fun showRejectEternalDialog() {
        DialogManager.getInstance().showPartnerIgnore(mActivity) {
            // On confirm, sends a match request with code 3 and no dialog value, then leaves the
            // screen.
            DataManager.getInstance().doPartnerEternalMatch(PartnerEternalMatchReq(list.userID, 3, 0))
            Method.popBack(mActivity)
        }
    }

    private fun setData() {
        list.apply {
            setPicture(this.lifePhoto)
            val learnStatus = resources.getStringArray(R.array.learn_status)

            requireView().findViewById<ImageView>(R.id.img_learn_language).setImageDrawable(resources.getDrawable(if (learningStatus == 1)
                R.drawable.circle_green2 else R.drawable.circle_red2, null ))
            // learningStatus is treated as 1-based, so status 1 reads entry 0 of the learn_status
            // array.
            requireView().findViewById<TextView>(R.id.tv_learn_language).text = learnStatus[(learningStatus - 1)]
            requireView().findViewById<TextView>(R.id.tv_name).text = userName
            AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), avatar)
            // Gender 1 gets the blue ring, and any other value gets the red ring.
            requireView().findViewById<CircleImageView>(R.id.img_avatar).background = mActivity.getDrawable(if (gender == 1)
                R.drawable.ring_blue_small
            else
                R.drawable.ring_red_small)
            // Codes below 1 are clamped to the first entry; for example, learningLanguage 3 picks
            // languages[2], and 0 picks languages[0].
            requireView().findViewById<TextView>(R.id.tv_language).text =  getString(R.string.learn_language) +
                    " : ${languages[if (learningLanguage - 1 < 0) 0 else learningLanguage - 1]} Lv.${level}"
            requireView().findViewById<TextView>(R.id.tv_nativeLanguage).text = getString(R.string.his_her_native_language) +
                    " : ${languages[if (nativeLanguage - 1 < 0) 0 else nativeLanguage - 1]}"
            requireView().findViewById<TextView>(R.id.tv_region).text = getString(R.string.from_the_region) +
                    " : ${countries[if (region - 1 < 0) 0 else region - 1]}"
        }
    }

    private fun setViewPager() {
        adapter = ImageAdapter(pictureList)
        requireView().findViewById<ViewPager2>(R.id.vp_pic).offscreenPageLimit = 3
        requireView().findViewById<ViewPager2>(R.id.vp_pic).setPageTransformer(ImageTransformer())
        requireView().findViewById<ViewPager2>(R.id.vp_pic).adapter = adapter
    }

    /**
     * Replaces the pager contents with the single life photo, rebuilds the dots, positions the
     * pager and hooks dot updates to page changes.
     */
    private fun setPicture(img: String) {
        pictureList.clear()
        pictureList.add(img)
        initPictureCount(pictureList)
        adapter.notifyDataSetChanged()
        // With several pictures, start in the middle of the range (aligned to the last picture) so paging can loop both ways
        currentPicturePosition = (if (pictureList.size > 1) Integer.MAX_VALUE / 2 else 0)
        // Snaps the start position to the last picture of a cycle. With one picture, 0 + 1 - 0 % 1
        // - 1 = 0. With three pictures, 1073741823 % 3 = 0, so the result is 1073741823 + 3 - 0 -
        // 1 = 1073741825, which is 2 mod 3.
        currentPicturePosition = currentPicturePosition + imageList.size - currentPicturePosition % imageList.size - 1
        requireView().findViewById<ViewPager2>(R.id.vp_pic).run {
            this.setCurrentItem(currentPicturePosition)
        }
        // A single picture gets no page-selected callback at registration, so its dot is
        // highlighted directly.
        if (pictureList.size == 1) setPictureCount(0)
        requireView().findViewById<ViewPager2>(R.id.vp_pic).registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Folds the pager's virtual position back onto a dot index, so position 1073741825
                // with three dots marks dot 2.
                setPictureCount(position % imageList.size)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        if (pictureList.size > 1) {
            // After 100 ms, advances one page from the starting position.
            Handler().postDelayed({
                changePicture(true)
            }, 100)
        }
    }

    /**
     * Reads the pager's current item, steps it forward or back by one, and moves the pager there,
     * keeping currentPicturePosition in sync.
     */
    private fun changePicture(isNext: Boolean) {
        currentPicturePosition = if (isNext)
            requireView().findViewById<ViewPager2>(R.id.vp_pic).run {
                currentPicturePosition = this.currentItem
                ++currentPicturePosition
            }
        else
            requireView().findViewById<ViewPager2>(R.id.vp_pic).run {
                currentPicturePosition = this.currentItem
                --currentPicturePosition
            }
        requireView().findViewById<ViewPager2>(R.id.vp_pic)?.run {
            setCurrentItem(currentPicturePosition)
        }
    }

    /**
     * Builds one gray dot per picture, with the picture's index as its view id and fixed 20 by 10
     * sizing plus 5 horizontal padding from getPixel. Both the layout and imageList are cleared
     * first so that repeated calls don't stack dots.
     */
    private fun initPictureCount(pictureList: ArrayList<String>) {
        imageList.clear()
        requireView().findViewById<LinearLayout>(R.id.ll_group).removeAllViews()
        val params = LinearLayout.LayoutParams(mActivity.getPixel(20), mActivity.getPixel(10))
        pictureList.forEachIndexed { index, _ ->
            val img = ImageView(mActivity).apply {
                this.id = index
                this.layoutParams = params
                this.setPadding(mActivity.getPixel(5), 0, mActivity.getPixel(5), 0)
                this.setImageDrawable(resources.getDrawable(R.drawable.circle_gray, null))
            }
            requireView().findViewById<LinearLayout>(R.id.ll_group).addView(img)
            imageList.add(img)
        }
    }

    /**
     * Resets every dot to gray, then marks the one at position black; position must be a valid
     * index into imageList.
     */
    private fun setPictureCount(position: Int) {
        imageList.forEach {
            it.setImageDrawable(resources.getDrawable(R.drawable.circle_gray, null))
        }
        imageList[position].apply {
            this.setImageDrawable(resources.getDrawable(R.drawable.bg_circle_black, null))
        }
    }



    /**
     * Only successful responses are shown. Rendering is posted to the UI thread because setData
     * touches views and update may be called from another thread.
     */
    override fun update(observable: Observable?, arg: Any?) {
        when (arg) {
            is PartnerInfoRes -> {
                if (arg.status == 0)
                    mActivity.runOnUiThread {
                        list = arg.result
                        setData()
                    }
            }
        }
    }

}
