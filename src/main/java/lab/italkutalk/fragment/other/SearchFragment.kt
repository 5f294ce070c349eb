/*
 * Lets the user pick one or several strings from a list passed in the arguments, with a text box
 * that filters the list as they type. In single mode, tapping a row reports it at once through
 * CallbackListener and pops back. In multi mode, tapping a row toggles it, and the action-bar Save
 * button reports every selection and then pops back. allList holds the full list, while list holds
 * the filtered rows shared with SearchAdapter. Reported indices always refer to allList, so they
 * stay the same whatever filter is active.
 */
package lab.italkutalk.fragment.other

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import lab.italkutalk.R
import lab.italkutalk.adapter.SearchAdapter
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class SearchFragment : BaseFragment() {
    private lateinit var adapter: SearchAdapter
    private var isMultiMode = false
    /**
     * The complete items from the "List" argument. This list is never changed after onCreate.
     */
    private val allList = arrayListOf<String>()
    /**
     * The rows currently shown. It is rebuilt in place on each filter change, so the adapter keeps
     * the same instance.
     */
    private val list = arrayListOf<String>()
    private var title = ""
    private var hint = ""
    private var selectedText = ""
    /**
     * Stays -1 until a single-mode tap happens.
     */
    private var selectedIndex = -1
    private var selectedTextList = arrayListOf<String>()
    private var selectedIndexList = arrayListOf<Int>()

    private lateinit var callbackListener: CallbackListener

    interface CallbackListener {
        fun onSelect(position: Int, text: String)
        fun onMultiSelect(position: Array<Int>, text: Array<String>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isMultiMode = it.getBoolean("IsMultiMode")
            title = it.getString("Title") ?: getString(R.string.app_name)
            hint = it.getString("Hint") ?: ""
            it.getStringArrayList("List")?.let { it1 -> allList.addAll(it1) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionbar()
        initList()
        setListen()

        view!!.findViewById<EditText>(R.id.ed_search).hint = hint
    }

    /**
     * Optional. If no listener is set, selections still hide the keyboard and pop back, but
     * nothing is reported.
     */
    fun setCallbackListener(l: CallbackListener) {
        callbackListener = l
    }

    private fun setActionbar() {
        view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(title)
        // Only multi mode gets a Save button. Single mode returns as soon as a row is tapped.
        if (isMultiMode) {
            view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setText(getString(R.string.save))
                .setOnClickListener {
                    // Step 2 如果是Callback就透過callbackListener回傳
                    if (::callbackListener.isInitialized) callbackListener.onMultiSelect(
                        selectedIndexList.toTypedArray(),
                        selectedTextList.toTypedArray()
                    )

                    Method.hideKeyBoard(mActivity as AppCompatActivity)
                    Method.popBack(mActivity as AppCompatActivity)
                }
        }
    }

    private fun initList() {
        // Starts unfiltered. The adapter also gets the selectedTextList instance that the
        // multi-mode toggles change.
        list.addAll(allList)

        adapter = SearchAdapter(mActivity, list, selectedTextList)
        view!!.findViewById<ListView>(R.id.listView).adapter = adapter
        view!!.findViewById<ListView>(R.id.listView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (!isMultiMode) {
                    selectedText = list[position]
                    // Translates the filtered row position back to its position in allList. For
                    // example, with allList [Apple, Banana, Cherry] and the filter "an", row 0 is
                    // Banana and gives index 1. Duplicate strings all map to their first
                    // occurrence.
                    selectedIndex = allList.indexOf(selectedText)

                    // Step 3 有就是就直接執行
                    if (::callbackListener.isInitialized) callbackListener.onSelect(selectedIndex, selectedText)

                    Method.hideKeyBoard(mActivity as AppCompatActivity)
                    Method.popBack(mActivity as AppCompatActivity)
                } else {
                    val text = list[position]
                    val index = allList.indexOf(text)
                    // Selection is keyed by the allList index, so a second tap on the same item
                    // unselects it even if the filter has changed in between.
                    if (!selectedIndexList.contains(index)) {
                        selectedTextList.add(text)
                        selectedIndexList.add(index)
                        adapter.notifyDataSetChanged()
                    } else {
                        selectedTextList.remove(text)
                        // On a List<Int>, Kotlin's remove removes the matching value, not the
                        // element at that position, which is what removeAt would do.
                        selectedIndexList.remove(index)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
    }

    private fun setListen() {
        view!!.findViewById<EditText>(R.id.ed_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the field itself rather than s. The result is the same text.
                val key = view!!.findViewById<EditText>(R.id.ed_search).text.toString()
                list.clear()
                allList.forEach {
                    // A case-insensitive substring match. An empty key matches every item and
                    // restores the full list.
                    if (it.toLowerCase().contains(key.toLowerCase())) list.add(it)
                }
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        view!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            // Clearing the text fires afterTextChanged with an empty key, which shows all items
            // again.
            view!!.findViewById<EditText>(R.id.ed_search).setText("")
        }
    }
}
