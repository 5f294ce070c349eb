/*
 * Extends the platform time picker dialog so that button presses and time changes go to a
 * TimePickerListener, which must be set before events arrive or they are dropped. hour and minute
 * mirror the last value passed to onTimeChanged.
 */
package lab.italkutalk.tool

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TimePicker

class CustomTimePickerDialog(context: Context, listener: TimePickerDialog.OnTimeSetListener, hour: Int, minute: Int, is24hour: Boolean) : TimePickerDialog(
    context,
    listener,
    hour,
    minute,
    is24hour
) {

    private var mTimePickerListener: TimePickerListener? = null

    /**
     * Stays null, like minute, until the picker reports a change, even though the dialog opens
     * with an initial time.
     */
    var hour: Int? = null
        private set
    private var min: Int? = null

    val minute: Int?
        get() = min



    /**
     * The superclass onClick is not called, so the constructor's OnTimeSetListener is not invoked
     * from here, and the time is read through onTimeChanged or hour and minute.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogStatus(false)
        when (which) {
            BUTTON_POSITIVE -> mTimePickerListener?.onPositiveClick(dialog, which)
            BUTTON_NEGATIVE-> mTimePickerListener?.onNegativeClick(dialog, which)
            else -> {
            }
        }
    }

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        hour = hourOfDay
        min = minute
        mTimePickerListener?.onTimeChanged(view, hourOfDay, minute)

    }

    fun setTimePickerListener(l: TimePickerListener) {
        mTimePickerListener = l
    }

    // Sets Dialog.mShowing via reflection to control whether a button click dismisses the dialog
    fun setDialogStatus(isDismiss: Boolean) {
        // The three-step climb from the runtime class reaches Dialog only when this class is
        // instantiated directly.
        val superclass = javaClass.superclass?.superclass?.superclass?.getDeclaredField("mShowing")
        superclass?.isAccessible = true
        superclass?.set(this, isDismiss)
    }

    interface TimePickerListener {
        fun onPositiveClick(dialog: DialogInterface, which: Int)
        fun onNegativeClick(dialog: DialogInterface, which: Int)
        fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int)
    }
}
