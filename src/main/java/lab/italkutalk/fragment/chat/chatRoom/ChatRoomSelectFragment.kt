/*
 * Lets the user tick chat rooms, friends or partners from a searchable list and collects the room
 * IDs of the ticked entries in userIds. The host picks the active list with setChatRoomList or
 * setChatRoomSocialList, and data also arrives through update, which runs on the UI thread. The
 * search box refills per-type search lists in place and swaps the matching adapter into
 * lv_transit_select on every keystroke. Ticking a friend or partner without a roomID sends a chat
 * room search request, and the reply adds the room later in update. The setters touch
 * lv_transit_select and mActivity, so they need the view and activity to exist.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import java.util.ArrayList
import java.util.HashSet
import java.util.Observable
import kotlinx.android.synthetic.main.fragment_chatroom_select.*
import lab.italkutalk.R
import lab.italkutalk.adapter.ChatRoomListTagAdapter
import lab.italkutalk.adapter.SocialListTagAdapter
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager

class ChatRoomSelectFragment : ObserverFragment() {
    var transitMessage: ArrayList<String> = ArrayList()
    /**
     * Chooses which source list the search box filters and which adapter it installs; both setters
     * change it, and onActivityCreated reads its ordinal once when it builds the social adapters.
     */
    var thisType: ListType = ListType.ChatRoom
    /**
     * Source lists, replaced whole by the setters; the search lists below are what the adapters
     * built in onActivityCreated display.
     */
    private var listChatRoom = ArrayList<ChatRoomListRes.ChatRoom>()
    private var listSocialFriend = ArrayList<SocialListRes.Person>()
    private var listSocialPartner = ArrayList<SocialListRes.Person>()

    // The chat room search list is a separate list; the social search lists start out as the
    // same instances as the source lists
    private val listChatRoomSearch = ArrayList<ChatRoomListRes.ChatRoom>()
    private val listSocialFriendSearch = listSocialFriend
    private val listSocialPartnerSearch = listSocialPartner
    /**
     * Holds roomID values, not user IDs, for ticked entries of all three lists; the same set is
     * passed to every adapter and returned by getUserIDs.
     */
    val userIds: HashSet<String> = HashSet()

    enum class ListType { ChatRoom, Friend, Partner }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        return inflater.inflate(R.layout.fragment_chatroom_select,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Adapters are built over the search lists, which the text watcher refills in place, so
        // these adapter instances stay valid across searches.
        val chatRoomAdapter = ChatRoomListTagAdapter(mActivity as Context, listChatRoomSearch,userIds)
        chatRoomAdapter.setMsgListener(object :ChatRoomListTagAdapter.MsgListener{
            // Toggles membership: ticking a room already in the set removes it, otherwise it is
            // added.
            override fun onCheckbox(position: Int) {
                if(userIds.contains(listChatRoomSearch[position].roomID)){
                    userIds.remove(listChatRoomSearch[position].roomID)
                }else{
                    userIds.add(listChatRoomSearch[position].roomID)
                }
            }
        })

        val friendAdapter = SocialListTagAdapter(thisType.ordinal, mActivity as Context, listSocialFriendSearch as ArrayList<Any>,userIds)
        friendAdapter.setMsgListener(object :SocialListTagAdapter.MsgListener{
            override fun onCheckbox(position: Int) {
                // Three cases: an entry whose room is already selected is removed; an entry with
                // an empty roomID has no room yet, so a search request is sent instead; otherwise
                // the room is added.
                if(userIds.contains(listSocialFriendSearch[position].roomID)){
                    userIds.remove(listSocialFriendSearch[position].roomID)
                }else if(listSocialFriendSearch[position].roomID.isEmpty()){
                    // Sent with 1 on the friend path; update adds the returned roomID when the
                    // reply's type is 1 or 4, which completes the tick asynchronously.
                    DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(listSocialFriendSearch[position].userID,1))
                }else{
                    userIds.add(listSocialFriendSearch[position].roomID)
                }
            }
        })

        val partnerAdapter = SocialListTagAdapter(thisType.ordinal, mActivity as Context, listSocialPartnerSearch as ArrayList<Any>,userIds)
        partnerAdapter.setMsgListener(object :SocialListTagAdapter.MsgListener{
            override fun onCheckbox(position: Int) {
                if(userIds.contains(listSocialPartnerSearch[position].roomID)){
                    userIds.remove(listSocialPartnerSearch[position].roomID)
                }else if(listSocialPartnerSearch[position].roomID.isEmpty()){
                    // Same path as for friends but sent with 4, the other type update accepts.
                    DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(listSocialPartnerSearch[position].userID,4))
                }else{
                    userIds.add(listSocialPartnerSearch[position].roomID)
                }
            }
        })

        ed_search.hasFocus()

        ed_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}


            // Each change refilters the list selected by thisType with a case-sensitive substring
            // match on roomTitle or userName. For example, titles "abc" and "xyz" with query "b"
            // leave only "abc".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ed_search.text.isEmpty()) {
                    img_cancel.visibility = View.GONE
                } else {
                    img_cancel.visibility = View.VISIBLE
                }
                when(thisType){
                    ListType.ChatRoom->{
                        listChatRoomSearch.clear()
                        // The isNotEmpty condition makes an empty query match nothing, so the next
                        // check refills the whole list in that case.
                        listChatRoomSearch.addAll(listChatRoom.filter { it.roomTitle.contains(ed_search.text.toString()) && ed_search.text.isNotEmpty() })

                        // This only refills when the query is empty. A non-empty query with no
                        // match stays empty, and that shows tv_no_info.
                        if(listChatRoomSearch.isEmpty() && ed_search.text.isEmpty()){
                            listChatRoomSearch.addAll(listChatRoom)
                        }

                        tv_no_info.visibility = if(listChatRoomSearch.isEmpty()) View.VISIBLE else View.GONE
                        // The adapter is set again on every keystroke, so a change of thisType
                        // shows the other list at the next edit.
                        lv_transit_select.adapter = chatRoomAdapter
                    }
                    ListType.Friend->{
                        listSocialFriendSearch.clear()
                        listSocialFriendSearch.addAll(listSocialFriend.filter { it.userName.contains(ed_search.text.toString()) && ed_search.text.isNotEmpty() })
                        if(listSocialFriendSearch.isEmpty() && ed_search.text.isEmpty()){
                            listSocialFriendSearch.addAll(listSocialFriend)
                        }

                        tv_no_info.visibility = if(listSocialFriendSearch.isEmpty()) View.VISIBLE else View.GONE
                        lv_transit_select.adapter = friendAdapter
                    }
                    else->{
                        listSocialPartnerSearch.clear()
                        listSocialPartnerSearch.addAll(listSocialPartner.filter { it.userName.contains(ed_search.text.toString()) && ed_search.text.isNotEmpty() })
                        if(listSocialPartnerSearch.isEmpty() && ed_search.text.isEmpty()){
                            listSocialPartnerSearch.addAll(listSocialPartner)
                        }

                        tv_no_info.visibility = if(listSocialPartnerSearch.isEmpty()) View.VISIBLE else View.GONE
                        lv_transit_select.adapter = partnerAdapter
                    }
                }
            }
        })

        // Clearing the text fires onTextChanged, which restores the full list for the current
        // type.
        img_cancel.setOnClickListener { ed_search.setText("") }
    }

    /**
     * Makes the given list the chat room source and, for ListType.ChatRoom, shows it at once. For
     * other types it only changes thisType and listChatRoom.
     */
    fun setChatRoomList(type: ListType, list:ArrayList<ChatRoomListRes.ChatRoom>){
        thisType = type
        listChatRoom = list

        if(type==ListType.ChatRoom){
            // This adapter is bound to the passed list itself, not listChatRoomSearch, and stays
            // until the next edit in the search box installs the search-list adapter.
            val chatRoomAdapter = ChatRoomListTagAdapter(mActivity as Context, list,userIds)
            chatRoomAdapter.setMsgListener(object :ChatRoomListTagAdapter.MsgListener{
                override fun onCheckbox(position: Int) {
                    if(userIds.contains(list[position].roomID)){
                        userIds.remove(list[position].roomID)
                    }else{
                        userIds.add(list[position].roomID)
                    }
                }

            })

            lv_transit_select.adapter = chatRoomAdapter
        }
    }

    /**
     * Unchecked cast: the list is taken as SocialListRes.Person entries. Types other than Friend
     * and Partner only change thisType.
     */
    fun setChatRoomSocialList(type: ListType, list:ArrayList<Any>){
        thisType = type
        if(type==ListType.Friend){
            listSocialFriend = list as ArrayList<SocialListRes.Person>
            val friendAdapter = SocialListTagAdapter(type.ordinal, mActivity as Context, list, userIds)
            friendAdapter.setMsgListener(object :SocialListTagAdapter.MsgListener{
                override fun onCheckbox(position: Int) {
                    // Reads listSocialFriend as it is when the tick happens, so a later
                    // reassignment changes which person a position refers to.
                    if(userIds.contains(listSocialFriend[position].roomID)){
                        userIds.remove(listSocialFriend[position].roomID)
                    }else if(listSocialFriend[position].roomID.isEmpty()){
                        DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(listSocialFriend[position].userID,1))
                    }else{
                        userIds.add(listSocialFriend[position].roomID)
                    }
                }
            })

            lv_transit_select.adapter = friendAdapter
        }else if(type==ListType.Partner){
            listSocialPartner = list as ArrayList<SocialListRes.Person>
            val partnerAdapter = SocialListTagAdapter(type.ordinal, mActivity as Context, list, userIds)
            partnerAdapter.setMsgListener(object :SocialListTagAdapter.MsgListener{
                override fun onCheckbox(position: Int) {
                    if(userIds.contains(listSocialPartner[position].roomID)){
                        userIds.remove(listSocialPartner[position].roomID)
                    }else if(listSocialPartner[position].roomID.isEmpty()){
                        DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(listSocialPartner[position].userID,4))
                    }else{
                        userIds.add(listSocialPartner[position].roomID)
                    }
                }
            })

            lv_transit_select.adapter = partnerAdapter
        }
    }

    fun setMessage(message: ArrayList<String>){
        transitMessage = message
    }

    /**
     * Returns the live set rather than a copy, so ticks made afterwards show up in what the caller
     * holds.
     */
    fun getUserIDs(): HashSet<String> {
        return userIds
    }

    /**
     * Observer callback. Only responses with status 0 are used, and each list change runs on the
     * UI thread because it touches views and adapters.
     */
    override fun update(o: Observable?, arg: Any?) {
        if(arg is ChatRoomListRes){
            if(arg.status == 0){
                mActivity.runOnUiThread(Runnable {
                    val friend = arg.result?.friend
                    // The chat room list is filled only while it is empty, so later responses do
                    // not add to a list that already holds rooms.
                    if(friend!=null && listChatRoom.isEmpty()){
                        listChatRoom.addAll(friend)
                        (lv_transit_select?.adapter as? BaseAdapter)?.notifyDataSetChanged()
                    }
                })
            }
        }else if(arg is SocialListRes){
            if(arg.status == 0){
                mActivity.runOnUiThread(Runnable {
                    arg.result?.list?.let {
                        // Splits one response: persons with type 1 go to the friend search list,
                        // type 2 to the partner list, and other types are dropped. Entries are
                        // appended without clearing.
                        listSocialFriendSearch.addAll(it.filter { person -> person.type==1 })
                    }

                    arg.result?.list?.let {
                        listSocialPartnerSearch.addAll(it.filter { person -> person.type==2 })
                    }
                    (lv_transit_select?.adapter as? BaseAdapter)?.notifyDataSetChanged()
                })
            }
        }else if(arg is ChatRoomSearchRes){
            if(arg.status == 0){
                mActivity.runOnUiThread(Runnable {
                    // Accepts reply types 1 and 4, the values sent from the friend and partner
                    // tick paths, and adds the returned roomID to the selection.
                    if(arg.result?.type==1 || arg.result?.type==4){
                        userIds.add(arg.result.roomID)
                    }
                })
            }
        }
    }
}
