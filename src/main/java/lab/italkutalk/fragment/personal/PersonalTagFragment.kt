/*
 * Hosts a three-tab personal screen whose tabs are wired to a ViewPager through TabsAdapter, and
 * opens on the page picked by the "Mode" argument. The action bar shows the stored user name and
 * an exit icon. The icon opens a dialog offering a store link, an in-app purchase screen or
 * logout. As an observer, the fragment stores successful partner-info results, assigning them on
 * the UI thread.
 */
package lab.italkutalk.fragment.personal

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TabWidget
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.adapter.TabsAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.partner.PartnerInfoRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar

class PersonalTagFragment: ObserverFragment() {

    /**
     * Page index to open; it stays -1 when the fragment has no arguments, and Bundle.getInt gives
     * 0 when arguments exist but lack "Mode".
     */
    private var mode = -1
    private lateinit var list: PartnerInfoRes.Result
    private lateinit var adapter: TabsAdapter
    /**
     * Built once per fragment instance; its order (study log, home page, personal setting) matches
     * the order in which the tab specs below are added.
     */
    private val fragmentList = arrayOf<Fragment>(StudyLogFragment(), HomePageFragment(), PersonalSettingFragment())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       return inflater.inflate(R.layout.tabhost_leaderboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.let {
            mode = it.getInt("Mode")
        }
        requireView().findViewById<TabHost>(android.R.id.tabhost).setup()
        val tabWidget = requireView().findViewById<TabWidget>(android.R.id.tabs)
        val params = tabWidget.layoutParams
        // Sets the tab strip's width to the full system display width in pixels by changing the
        // existing layout params object.
        params.width = Resources.getSystem().displayMetrics.widthPixels
        // With three pages, a limit of 2 keeps every page alive from any position, so swiping
        // never recreates a tab fragment.
        requireView().findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 2
        adapter = TabsAdapter(
            mActivity, this, requireView().findViewById(android.R.id.tabhost),
            requireView().findViewById(R.id.pager),
            fragmentList
        )

        // Each spec is tagged with its localized label; the three addTab calls must follow
        // fragmentList's order.
        var tabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.learning_trace))
        adapter.addTab(tabSpec)

        tabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.activities))
        adapter.addTab(tabSpec)

        tabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.setting_personal))
        adapter.addTab(tabSpec)
        setActionbar()

        // Runs only after the adapter and tabs exist; for example, Mode 2 opens the personal
        // setting page.
        requireView().findViewById<ViewPager>(R.id.pager).currentItem = mode

        (fragmentList[1] as HomePageFragment).tagSet(-1)

    }

    private fun setActionbar() {
        // The title is set only when stored data and its name are both non-null; otherwise the
        // action bar keeps its default title.
        DataManager.getInstance().sp?.run {
            this.name?.let {
                requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(it)
            }
        }

        // setImage may return null, in which case the exit icon gets no click handler.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.exit)?.run{
            setOnClickListener {
                showLogoutDialog()
            }
        }
    }

    private fun showLogoutDialog() {
        // Every row handler below is attached only if showCustom returns a dialog.
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_logout)?.run {
            val directLine = findViewById<LinearLayout>(R.id.ll_direct)
            val adLine = findViewById<LinearLayout>(R.id.ll_ad)
            val logoutLine = findViewById<LinearLayout>(R.id.ll_logout)
            // The dialog layout is shared, so these rows are hidden to leave only store, ad and
            // logout choices.
            for (row in listOf(R.id.ll_rate, R.id.ll_review, R.id.ll_practice)) findViewById<View>(row).visibility = View.GONE

            directLine.setOnClickListener {
                startActivity(
                Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk")
                ))
                DialogManager.getInstance().cancelDialog()
            }

            adLine.setOnClickListener {
               val sp = DataManager.getInstance().sp
               // The toast appears only when stored data exists and explicitly disallows ads; with
               // no stored data the purchase screen still opens, and the dialog stays open in the
               // toast case.
               if (sp != null && !sp.adAllow) {
                    Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
                } else {
                    val bundle = Bundle()
                    bundle.putInt("AdCount", -1)
                    bundle.putInt("TotalCount", 0)
                    bundle.putInt("Mode", 0)

                    // Request code 8 identifies this launch in any result callback.
                    startActivityForResult(Intent(mActivity, InAppPayActivity::class.java).putExtras(bundle), 8)
                    DialogManager.getInstance().cancelDialog()
                }
            }

            // Shows the loading indicator before starting logout, then closes the dialog.
            logoutLine.setOnClickListener {
                DialogManager.getInstance().showLoading(mActivity)
                DataManager.getInstance().doLogout()
                DialogManager.getInstance().cancelDialog()
            }
        }
    }

    // Keeps the latest partner info, whether it arrives directly or wrapped in LocalData
    override fun update(p0: Observable?, p1: Any?) {
        when (p1) {
            is PartnerInfoRes -> {
                if (p1.status == 0) {
                    mActivity.runOnUiThread {
                        list = p1.result
                    }
                }
            }
            is LocalData -> {
                // A LocalData wrapper counts only if its res is a PartnerInfoRes with status 0;
                // the smart cast lets res.result be read directly.
                if (p1.res is PartnerInfoRes && p1.res.status == 0) {
                    mActivity.runOnUiThread {
                        list = p1.res.result
                    }
                }
            }
        }
    }
}
