/*
 * Lets the user find another user by email, or by a "TargetID" argument, then shows that person
 * and offers one friendship action button. Requests go out through DataManager, and their replies
 * come back later into update(), which branches on the reply type. A user search fills the photo,
 * name and button and keeps the first hit in result. A social edit reply updates that stored
 * status, and a chat room reply opens the chat room. The button's click handler reads result, so
 * it does nothing until a search has found someone.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Observable
import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.social.SocialUserEditReq
import lab.italkutalk.data.social.SocialUserEditRes
import lab.italkutalk.data.user.UserSearchReq
import lab.italkutalk.data.user.UserSearchRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class SearchPersonFragment : ObserverFragment() {
    /**
     * First hit of the latest successful search, or null when that search found nothing. Its
     * friendStatus picks both the button label and the request sent on click, and social edit
     * replies overwrite it in place.
     */
    private var result : UserSearchRes.Result? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_searchperson, container, false)
    }

    private fun setActionBar() {
        val customActionBar: CustomActionBar = view?.findViewById<CustomActionBar>(R.id.CustomActionBar)!!
        customActionBar.setTitle(getString(R.string.search_person)) // 設置標題
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the arguments carry "TargetID", a search starts at once and its reply fills the
        // screen through update(). Without that key, return@let skips the search and the user
        // types an email instead.
        val bundle = arguments
        bundle?.let {
            val queryByCode = it.getString("TargetID") ?: return@let
            DataManager.getInstance().doUserSearch(UserSearchReq(queryByCode))
        }

        setActionBar()
        setListen()
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg is UserSearchRes) {
            // View changes are wrapped in runOnUiThread so they run on the UI thread, whatever
            // thread calls update().
            mActivity.runOnUiThread {
                // Only status 0 is handled. Any other status leaves the screen and result
                // unchanged.
                when(arg.status){
                    0 -> {
                        when{
                            // Only the first result is shown and kept, even when several match.
                            arg.results != null && arg.results.isNotEmpty() -> {
                                result = arg.results[0]

                                AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_photo), arg.results[0].userPhoto)
                                requireView().findViewById<TextView>(R.id.tv_name)?.text = arg.results[0].name

                                // Statuses 0, 4 and 7 read as add friend, 1 as chat, and 2 and 3
                                // as cancel invite. Any other value keeps the previous label.
                                when(arg.results[0].friendStatus){
                                    0, 4 ->{ requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.add_friend)}
                                    1 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.chat)
                                    2, 3 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.cancel_invite)
                                    7 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.add_friend)
                                }

                                // The button shows for statuses 0 to 4 and 7. For example, status
                                // 5 or 6 hides it.
                                if(arg.results[0].friendStatus == 7 || arg.results[0].friendStatus in 0..4){
                                    requireView().findViewById<TextView>(R.id.tv_invite)?.visibility = View.VISIBLE
                                }else{
                                    requireView().findViewById<TextView>(R.id.tv_invite)?.visibility = View.GONE
                                }
                            }
                            else -> {
                                // Clearing result stops a click on the hidden button from acting
                                // on the person found earlier.
                                result = null
                                requireView().findViewById<CircleImageView>(R.id.img_photo)?.setImageResource(R.drawable.person3)
                                requireView().findViewById<TextView>(R.id.tv_name)?.text = ""
                                requireView().findViewById<TextView>(R.id.tv_invite)?.visibility = View.GONE
                                Toast.makeText(mActivity, getString(R.string.not_found), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }else if(arg is SocialUserEditRes){
            mActivity.runOnUiThread {
                when(arg.status){
                    0 -> {
                        when{
                            // A reply for some other user is ignored. For example, an edit reply
                            // for the previous person can arrive after a new search has replaced
                            // result.
                            arg.result != null && arg.result.userID == result?.userID -> {
                                // Storing the new status makes the next click send the request
                                // that matches the label shown below.
                                result?.friendStatus = arg.result.friendStatus
                                when(arg.result.friendStatus){
                                    0, 4 ->{ requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.add_friend)}
                                    1 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.chat)
                                    2, 3 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.cancel_invite)
                                    7 -> requireView().findViewById<TextView>(R.id.tv_invite)?.text = getString(R.string.add_friend)
                                }

                                if(arg.result.friendStatus == 7 || arg.result.friendStatus in 0..4){
                                    requireView().findViewById<TextView>(R.id.tv_invite)?.visibility = View.VISIBLE
                                }else{
                                    requireView().findViewById<TextView>(R.id.tv_invite)?.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        }else if(arg is ChatRoomSearchRes){
            // Opening the chat room needs at least one back stack entry, a status of 0 and a
            // non-null result. The room ID and type are passed on to ChatRoomFragment.
            if (mActivity.supportFragmentManager.backStackEntryCount > 0) {
                if(arg.status == 0 &&  arg.result != null) {

                    val bundle = Bundle()
                    bundle.putString("RoomID", arg.result.roomID) // 傳遞房間ID
                    bundle.putInt("RoomType", arg.result.type) // 傳遞房間類別
                    Method.switchTo(mActivity as AppCompatActivity, ChatRoomFragment() as Fragment, bundle)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard when leaving, since the email field may still have focus.
        Method.hideKeyBoard(mActivity as AppCompatActivity)
    }

    private fun setListen(){
        // Handles the keyboard's search key. Returning true consumes that action, while any other
        // action returns false so default handling goes on. An address that fails isEmailValid
        // only shows a toast and sends no request.
        requireView().findViewById<EditText>(R.id.ed_email).setOnEditorActionListener { _, actionId, _ ->
            when(actionId){
                EditorInfo.IME_ACTION_SEARCH -> {
                    if(!Method.isEmailValid(requireView().findViewById<EditText>(R.id.ed_email).text.toString())){
                        Toast.makeText(mActivity, getString(R.string.email_format_error), Toast.LENGTH_SHORT).show()
                    }else{
                        DataManager.getInstance().doUserSearch(UserSearchReq(requireView().findViewById<EditText>(R.id.ed_email).text.toString()))
                    }
                    true
                }
                else -> false
            }
        }

        requireView().findViewById<TextView>(R.id.tv_invite).setOnClickListener{
            // Statuses 0, 4 and 7 send SocialUserEditReq with 1, and 2 and 3 send it with 2.
            // Status 1 sends ChatRoomSearchReq, whose reply opens the chat in update(). A null
            // result or any other status sends nothing.
            result?.let {
                when(it.friendStatus){
                    0, 4 ->{
                        DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(it.userID,1))
                    }
                    1 ->  DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(it.userID, 1))
                    2, 3 -> DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(it.userID,2))
                    7 -> DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(it.userID,1))
                }
            }
        }

        // Repeats the keyboard search, with the same email check and the same request.
        requireView().findViewById<ImageView>(R.id.img_search).setOnClickListener {
            if(!Method.isEmailValid(requireView().findViewById<EditText>(R.id.ed_email).text.toString())){
                Toast.makeText(mActivity, getString(R.string.email_format_error), Toast.LENGTH_SHORT).show()
            }else{
                DataManager.getInstance().doUserSearch(UserSearchReq(requireView().findViewById<EditText>(R.id.ed_email).text.toString()))
            }
        }
    }
}
