/*
 * Shows either the user's partners or friends from the social list and lets them open a person
 * dialog to chat, rename or visit a home page. onActivityCreated asks DataManager for a fresh list
 * and a cached copy, and the answers come back through update, where a SocialListRes, or a
 * LocalData wrapping one, refills the shared list and retitles the action bar. Successful edit,
 * nickname and match responses, and notify mode 201, each trigger another list request, so the
 * screen reloads from the server after every change. The list instance is shared with the adapter
 * and the search screen, so it is always cleared and refilled in place, never replaced.
 */
package lab.italkutalk.fragment.chat.social

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.FriendListAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditReq
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditRes
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerEternalMatchRes
import lab.italkutalk.data.partner.PartnerMatchReq
import lab.italkutalk.data.partner.PartnerMatchRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.social.SocialUserEditRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.HomePageFragment
import lab.italkutalk.helper.getPixel
import lab.italkutalk.helper.getScreenPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class FriendFragment : ObserverFragment() {

    /**
     * Read from the "Mode" argument; 0 keeps relationship types 2 and 6, any other value keeps
     * type 1.
     */
    private var mode = 0            //0 : 짝꿍 / 1 : 프렌드
    /**
     * Screen width in pixels, set by setData and read only inside click handlers and the popup to
     * size and place views.
     */
    private var vWidth    = 0
    /**
     * Passed by reference to the adapter, so mutating it and calling notifyDataSetChanged is how
     * the ListView is refreshed.
     */
    private var list      = ArrayList<SocialListRes.Person>()
    private lateinit var adapter: FriendListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments mode stays 0.
        arguments?.let {
            mode = it.getInt("Mode")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fresh request and the cached lookup both answer through update rather than returning
        // a value here.
        DataManager.getInstance().let {
            it.doSocialList(SocialListReq(1))
            it.getLocalData2(SocialListRes::class.java)
        }

        initList()
        setData()
        setActionbar()
    }

    override fun update(p0: Observable?, p1: Any?) {
        when(p1){
            is SocialListRes -> {
                // Only successful responses whose result mode is 1, matching the SocialListReq(1)
                // sent everywhere here, are applied; anything else leaves the list as it was.
                if (p1.status == 0 && p1.result != null && p1.result.mode == 1) {
                    mActivity.runOnUiThread{
                        list.clear()
                        // Example: types [1a, 2, 1b, 6] give [2, 6] in mode 0 and [1b, 1a]
                        // otherwise, since friends are reversed.
                        if (mode == 0) list.addAll(p1.result.list.filter { it.type == 2 || it.type == 6 })
                        else list.addAll(p1.result.list.filter { it.type == 1 }.reversed())

                        val title = if (mode == 0) getString(R.string.partner) else getString(R.string.friend)
                        // The title carries the count, for example the partner label followed by
                        // "(2)" for two entries.
                        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle("$title(${list.size})")

                        adapter.notifyDataSetChanged()
                    }
                }
            }
            is SocialUserEditRes -> {
                if (p1.status == 0){
                    mActivity.runOnUiThread {
                        DataManager.getInstance().doSocialList(SocialListReq(1))
                    }
                }
            }
            is ChatRoomNickNameEditRes -> {
                // A successful rename closes every open dialog, including the person and nickname
                // dialogs, before reloading.
                if (p1.status == 0){
                    mActivity.runOnUiThread {
                        DialogManager.getInstance().dismissAll()
                        DataManager.getInstance().doSocialList(SocialListReq(1))
                        Toast.makeText(mActivity, getString(R.string.success_modify), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            is NotifyMsg -> {
                when(p1.mode){
                    201 -> {
                        // This reload is not posted to the UI thread, unlike the other branches.
                        DataManager.getInstance().doSocialList(SocialListReq(1))
                    }
                }
            }
            is ChatRoomSearchRes -> {
                // Answers the search sent from the chat button when a person has no room ID yet;
                // the back stack is cleared before the room opens.
                mActivity.runOnUiThread {
                    val res = p1 as ChatRoomSearchRes
                    if (res.status == 0 && res.result != null) {
                        Bundle().let {
                            it.putString("RoomID", res.result.roomID)
                            it.putInt("RoomType", res.result.type)
                            Method.popBackAll(mActivity as AppCompatActivity)
                            Method.switchTo(mActivity as AppCompatActivity, ChatRoomFragment(), it)
                        }
                    }
                }
            }
            is PartnerEternalMatchRes -> {
                if (p1.status == 0){
                    mActivity.runOnUiThread {
                        DataManager.getInstance().doSocialList(SocialListReq(1))
                    }
                }
            }
            is PartnerMatchRes -> {
                if (p1.status == 0){
                    mActivity.runOnUiThread {
                        DataManager.getInstance().doSocialList(SocialListReq(1))
                    }
                }
            }
            is LocalData -> {

                // A cached response arrives wrapped, and is handled exactly like a live
                // SocialListRes.
                val res = p1.res

                if(res is SocialListRes){

                    if (res.status == 0 && res.result != null && res.result.mode == 1) {
                        mActivity.runOnUiThread{
                            list.clear()
                            if (mode == 0) list.addAll(res.result.list.filter { it.type == 2 || it.type == 6 })
                            else list.addAll(res.result.list.filter { it.type == 1 }.reversed())

                            val title = if (mode == 0) getString(R.string.partner) else getString(R.string.friend)
                            view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle("$title(${list.size})")

                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    private fun initList() {
        // The adapter survives view recreation, so later calls only attach the existing adapter
        // and list to the new ListView; the cached list is requested just once.
        if (!::adapter.isInitialized) {
            adapter = FriendListAdapter(mActivity, list)
            DataManager.getInstance().getLocalData(SocialListRes::class.java)
        }
        val listView = requireView().findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        adapter.notifyDataSetChanged()

        listView.setOnItemClickListener { adapterView, view, position, l ->
            val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_person)
            view?.let{
                val img         = it.findViewById<ImageView>(R.id.img)
                val tv_name     = it.findViewById<TextView>(R.id.tv_name)
                val tv_chat     = it.findViewById<TextView>(R.id.tv_chat)
                val tv_home     = it.findViewById<TextView>(R.id.tv_home)
                val cl_setName  = it.findViewById<ConstraintLayout>(R.id.cl_setName)
                val img_edit    = it.findViewById<ImageView>(R.id.img_edit)

                // The person is looked up by position at click time, so it reflects the list's
                // current contents.
                val person =list[position]
                AsyncImageLoader.loadImage(img, person.userPhoto)

                tv_name.text = person.userName
                // Example: with vWidth 1080 the limit is 756 minus getPixel(mActivity, 84).
                tv_name.maxWidth = (vWidth*0.7).toInt() - getPixel(mActivity, 84)
                img_edit.visibility = View.VISIBLE
                tv_chat.setOnClickListener {
                    DialogManager.getInstance().cancelDialog()
                    // chat room type derived from the relationship type
                    val type = when(person.type) {
                        // Partner type 2 maps to room type 4, type 6 to room type 5, and friends
                        // to 1.
                        2 -> 4
                        6 -> 5
                        else -> 1
                    }

                    val chatRoomId = person.roomID
                    // With a known room the chat opens directly; otherwise a search is sent and
                    // update opens the room from its reply.
                    if (chatRoomId.isNotEmpty()) {
                        Bundle().let {
                            it.putString("RoomID", chatRoomId)
                            it.putInt("RoomType", type)
                            Method.popBackAll(mActivity as AppCompatActivity)
                            Method.switchTo(mActivity as AppCompatActivity, ChatRoomFragment(), it)
                        }
                    } else DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(person.userID, type))
                }
                cl_setName.setOnClickListener {
                    // Opens on top of the person dialog, which stays open until a successful
                    // rename dismisses all dialogs.
                    val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_nickname_set, true)
                    view?.let{
                        val ed_setNickName  = it.findViewById<EditText>(R.id.ed_setNickName)
                        val btn_save        = it.findViewById<Button>(R.id.btn_save)
                        val img_delete      = it.findViewById<ImageView>(R.id.img_delete)
                        val tv_maxSize      = it.findViewById<TextView>(R.id.tv_maxSize)

                        var newNickName = ""
                        ed_setNickName.setText(person.userName)
                        ed_setNickName.setHint(person.userRealName)
                        ed_setNickName.hasFocus()
                        // Counter shows the current length over 20, for example "5/20" for a
                        // five-character name.
                        tv_maxSize.text = "${ed_setNickName.length()}/20"

                        // The clear icon is shown only when there is text to clear, and the
                        // watcher below keeps this in step with typing.
                        if (ed_setNickName.text.isEmpty()) img_delete.visibility = View.GONE
                        else img_delete.visibility = View.VISIBLE

                        ed_setNickName.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                            }

                            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                                           count: Int, after: Int) {
                            }

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                tv_maxSize.text = "${ed_setNickName.length()}/20"
                                if (ed_setNickName.text.isEmpty()) img_delete.visibility = View.GONE
                                else img_delete.visibility = View.VISIBLE
                            }
                        })

                        btn_save.setOnClickListener{
                            // An empty field falls back to the real name shown as the hint.
                            newNickName = if (ed_setNickName.text.isEmpty()) person.userRealName
                            else ed_setNickName.text.toString()
                            DataManager.getInstance().doChatRoomNickNameEdit(ChatRoomNickNameEditReq(person.userID, newNickName))
                            // The local entry is renamed at once; the server reply then triggers a
                            // reload that overwrites it with the stored value.
                            list.find {
                                it.userID == person.userID
                            }?.let { it.userName = newNickName }
                            adapter.notifyDataSetChanged()
                        }

                        img_delete.setOnClickListener {
                            // Clearing fires the watcher, which resets the counter to "0/20" and
                            // hides this icon.
                            ed_setNickName.setText("")
                        }
                    }
                }
                tv_home.setOnClickListener {
                    DialogManager.getInstance().cancelDialog()
                    Bundle().let {
                        it.putString("UserID", person.userID)
                        // Home page mode is 0 for partners and 2 for friends.
                        it.putInt("Mode", if (mode == 0) 0 else 2)
                        Method.switchTo(mActivity as AppCompatActivity, HomePageFragment(), it)
                    }
                }
            }
        }

    }

    private fun setData() {
        vWidth = getScreenPixel(mActivity).first
    }

    private fun setActionbar() {
        val title = if (mode == 0) getString(R.string.partner) else getString(R.string.friend)
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle("$title(${list.size})")

        // The search screen receives the mode and the current list, as a serializable ArrayList,
        // rather than fetching its own.
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(1, R.drawable.search)?.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("Mode", mode)
            bundle.putSerializable("List", list)
            Method.switchTo(mActivity as AppCompatActivity, SocialListFragment(), bundle)
        }
    }

    /**
     * The mode parameter shadows the field and selects the request: 0 sends an eternal-match
     * request and 1 a match request, and their replies reach update, which reloads the list.
     */
    private fun popupOverflowMenu(mode: Int, id: String, v: View) {
        val popVert = getPixel(mActivity, 24)
        // Example: with vWidth 1080 the horizontal offset is 162 plus getPixel(mActivity, 8),
        // measured from the top-end corner.
        val popHori = (vWidth*0.15).toInt() + getPixel(mActivity, 8)
        val layout = mActivity.layoutInflater.inflate(R.layout.menu_partner, null)
        val popup = PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // A background drawable together with outside-touchable lets a tap outside the popup close
        // it.
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.animationStyle = android.R.style.Animation_Dialog
        popup.showAtLocation(v, Gravity.END or Gravity.TOP, popHori, popVert)

        val tv_first = layout.findViewById<TextView>(R.id.tv_item_first)
        tv_first.text = getString(R.string.partner_dismiss)
        tv_first.setOnClickListener {
            val view = DialogManager.getInstance().showMessage(mActivity, getString(R.string.partner_dismiss_msg), true)
            // The confirm view's click closes the message dialog first; any mode other than 0 or 1
            // sends nothing but still dismisses the popup.
            view?.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
                when (mode) {
                    0 -> DataManager.getInstance().doPartnerEternalMatch(
                            PartnerEternalMatchReq(id, 4, 0))
                    1 -> DataManager.getInstance().doPartnerMatch(
                            PartnerMatchReq(id, 3))
                }
                popup.dismiss()
            }
        }
    }
}
