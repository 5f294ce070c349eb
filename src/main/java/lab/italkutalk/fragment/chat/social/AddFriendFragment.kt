/*
 * Shows an expandable list with two groups of people from the social list and lets the user act on
 * each entry. onActivityCreated requests the list and builds the adapter over the shared header
 * and child collections. update receives responses as an observer, refills child on the UI thread
 * and tells the adapter to redraw. A successful SocialUserEditRes or PartnerEternalMatchRes sends
 * the same list request again, so both groups refresh after each change.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_add_friend.*
import lab.italkutalk.R
import lab.italkutalk.adapter.AddFriendAdapter
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerEternalMatchRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.social.SocialUserEditRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import java.util.Observable

class AddFriendFragment : ObserverFragment() {

    private val header = ArrayList<Int>()
    /**
     * Maps group index 0 and 1 to that group's people. The adapter holds these same header and
     * child objects, so update changes them in place and only needs notifyDataSetChanged.
     */
    private val child = SparseArray<MutableList<SocialListRes.Person>>()
    private lateinit var adapter: AddFriendAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_friend, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DataManager.getInstance().doSocialList(SocialListReq(2))
        setActionbar()
        initList()
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg is SocialListRes) {
            // Only successful responses with mode 2, matching the request sent, are used. Any
            // other response leaves the shown list unchanged.
            if (arg.status == 0 && arg.result?.mode == 2) {
                mActivity.runOnUiThread {
                    // clear removes both keys, but both are put back before the adapter is
                    // notified, so groups 0 and 1 always have a list.
                    child.clear()
                    val list1 = mutableListOf<SocialListRes.Person>()
                    val list2 = mutableListOf<SocialListRes.Person>()
                    // type 3 fills the first group, type 6 the second
                    for (person in arg.result.list) {
                        if (person.type == 3) {
                            // Inserting at index 0 reverses the response order. For example, type
                            // 3 people A, B, C are shown as C, B, A. People of any other type are
                            // dropped.
                            list1.add(0, person)
                        } else if (person.type == 6) {
                            list2.add(0, person)
                        }
                    }
                    child.put(0, list1)
                    child.put(1, list2)
                    adapter.notifyDataSetChanged()
                }
            }

        } else if (arg is SocialUserEditRes) {
            if (arg.status == 0) {
                DataManager.getInstance().doSocialList(SocialListReq(2))
            }

        } else if (arg is PartnerEternalMatchRes) {
            if (arg.status == 0) {
                DataManager.getInstance().doSocialList(SocialListReq(2))
            }
        }
    }

    private fun initList() {
        // This guard keeps header from gaining a second 0 and 1 when onActivityCreated runs again
        // on the same fragment. The list view is still rebound and both groups are expanded each
        // time.
        if (!::adapter.isInitialized) {
            header.add(0)
            child.put(0, mutableListOf())
            header.add(1)
            child.put(1, mutableListOf())
            adapter = AddFriendAdapter(header, child)
            adapter.setAddFriendAdapterListener(object : AddFriendAdapter.AddFriendAdapterListener {
                override fun onClick(position: Int) {
                    val bundle = Bundle()
                    // onClick gets only a position, so the user is looked up in group 1.
                    bundle.putString("UserID", child[1][position].userID)
                    Method.switchTo(mActivity, EternalInviteFragment(), bundle)
                }

                override fun onAgree(groupPosition: Int, childPosition: Int) {
                    showBeEternalDialog(child[groupPosition][childPosition].userID)
                }

                override fun onCancel(groupPosition: Int, childPosition: Int) {
                    val bundle = Bundle()
                    bundle.putString("UserID", child[groupPosition][childPosition].userID)
                    Method.switchTo(mActivity, EternalInviteFragment(), bundle)
                }
            })
        }
        listView.setAdapter(adapter)
        listView.expandGroup(0)
        listView.expandGroup(1)
    }

    private fun setActionbar() {
        CustomActionBar.setTitle(getString(R.string.invitation))
    }

    private fun showBeEternalDialog(userID: String) {
        DialogManager.getInstance().showSendPartnerInvite(mActivity) {
            // it is the value the dialog passes back, sent as the last request field. A successful
            // response makes update reload the list.
            DataManager.getInstance().doPartnerEternalMatch(PartnerEternalMatchReq(userID, 2, 0, it))
        }
    }

    private fun showRejectEternalDialog(userID: String) {
        DialogManager.getInstance().showPartnerIgnore(mActivity) {
            DataManager.getInstance().doPartnerEternalMatch(PartnerEternalMatchReq(userID, 3, 0))
        }
    }

}
