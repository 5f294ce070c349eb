package lab.italkutalk.manager

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes

import lab.italkutalk.R
import lab.italkutalk.adapter.ListDialogAdapter

/**
 * Shows the app's dialogs. Dialogs stack: `dialog` is the last one still open, cancelDialog closes
 * it and dismissAll closes all of them. The loading dialog is kept apart and closed only by
 * cancelLoading.
 */
class DialogManager private constructor() {

    companion object {
        @JvmField
        val instance = DialogManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private val dialogs = ArrayList<Dialog>()
    private var loadingDialog: Dialog? = null

    val dialog: Dialog?
        @JvmName("currentDialog") get() = dialogs.lastOrNull { it.isShowing }

    fun getDialog() = dialog

    /**
     * Returns the inflated layout, or null when the activity is going away.
     */
    fun showCustom(activity: Activity, @LayoutRes layout: Int, cancelable: Boolean = true, gravity: Int = Gravity.CENTER): View? {
        if (activity.isFinishing || activity.isDestroyed) return null
        val view = View.inflate(activity, layout, null)
        val newDialog = Dialog(activity)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.setContentView(view)
        newDialog.setCancelable(cancelable)
        newDialog.window?.setGravity(gravity)
        if (gravity == Gravity.BOTTOM) newDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogs.removeAll { !it.isShowing }
        dialogs.add(newDialog)
        newDialog.show()
        return view
    }

    fun showBottomDialog(activity: Activity, @LayoutRes layout: Int) = showCustom(activity, layout, true, Gravity.BOTTOM)

    /**
     * One-button message. Returns the button, which closes the dialog until the caller sets its
     * own listener.
     */
    fun showMessage(activity: Activity, message: String, cancelable: Boolean = false): View? {
        val view = showCustom(activity, R.layout.dialog_message, cancelable) ?: return null
        val shown = dialog
        view.findViewById<TextView>(R.id.tv_message).text = message
        return view.findViewById<View>(R.id.tv_yes).apply { setOnClickListener { shown?.dismiss() } }
    }

    /**
     * Two-button message; returns (yes, no).
     */
    fun showMessage2(activity: Activity, message: String): Pair<View?, View?> {
        val view = showCustom(activity, R.layout.dialog_message2) ?: return Pair(null, null)
        val shown = dialog
        view.findViewById<TextView>(R.id.tv_message).text = message
        val yes = view.findViewById<View>(R.id.tv_confirm).apply { setOnClickListener { shown?.dismiss() } }
        val no = view.findViewById<View>(R.id.tv_cancel).apply { setOnClickListener { shown?.dismiss() } }
        return Pair(yes, no)
    }

    fun showList(activity: Activity, items: Array<String>): ListView? {
        val listView = showCustom(activity, R.layout.dialog_list)?.findViewById<ListView>(R.id.listView) ?: return null
        listView.adapter = ListDialogAdapter(activity, R.layout.item_dialog_list, items)
        return listView
    }

    /**
     * Titled list whose rows carry a hidden img_select mark for the caller to show.
     */
    fun showList2(activity: Activity, items: Array<String>, title: String): ListView? {
        val view = showCustom(activity, R.layout.dialog_list2) ?: return null
        view.findViewById<TextView>(R.id.tv_title).text = title
        val listView = view.findViewById<ListView>(R.id.listView)
        listView.adapter = ListDialogAdapter(activity, R.layout.item_dialog_list2, items)
        return listView
    }

    /**
     * Asks for an optional message and passes it to onSend.
     */
    fun showSendPartnerInvite(activity: Activity, onSend: (String) -> Unit) {
        val view = showCustom(activity, R.layout.dialog_partner_invite) ?: return
        val shown = dialog
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { shown?.dismiss() }
        view.findViewById<View>(R.id.tv_send).setOnClickListener {
            shown?.dismiss()
            onSend(view.findViewById<EditText>(R.id.ed_message).text.toString())
        }
    }

    /**
     * Confirms a rejection. With showIgnore a "don't ask again" box is shown; onConfirm gets
     * whether it was ticked.
     */
    fun showPartnerIgnore(activity: Activity, showIgnore: Boolean = false, onConfirm: (Boolean) -> Unit) {
        val view = showCustom(activity, R.layout.dialog_partner_ignore) ?: return
        val shown = dialog
        val ignore = view.findViewById<CheckBox>(R.id.cb_ignore)
        ignore.visibility = if (showIgnore) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { shown?.dismiss() }
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            shown?.dismiss()
            onConfirm(ignore.isChecked)
        }
    }

    // A dialog whose window went away with its activity can't be closed any more; it is only dropped.
    fun cancelDialog() {
        runCatching { dialog?.cancel() }
    }

    fun cancel() = cancelDialog()

    fun dismissAll() {
        dialogs.forEach { runCatching { it.dismiss() } }
        dialogs.clear()
    }

    fun showLoading(activity: Activity) {
        cancelLoading()
        if (activity.isFinishing || activity.isDestroyed) return
        loadingDialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_loading)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun cancelLoading() {
        runCatching { loadingDialog?.dismiss() }
        loadingDialog = null
    }

    fun hideLoading() = cancelLoading()
}
