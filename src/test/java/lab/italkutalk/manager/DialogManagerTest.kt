/*
 * Drives DialogManager on a Robolectric activity and reads the shown dialogs through ShadowDialog.
 * It checks that a message dialog shows its text and is closed by the returned button. It checks
 * that cancelDialog closes only the newest message dialog and dismissAll closes the remaining
 * message dialogs, while the loading dialog stays up until cancelLoading. It also checks that a
 * finishing activity gets no dialog.
 */
package lab.italkutalk.manager

import android.app.Activity
import android.widget.TextView
import lab.italkutalk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogManagerTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a fresh
     * activity; the last test finishes its own.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun messageIsShownAndItsButtonClosesIt() {
        val button = DialogManager.getInstance().showMessage(activity, "Saved")!!
        val dialog = ShadowDialog.getLatestDialog()

        assertTrue(dialog.isShowing)
        assertEquals("Saved", dialog.findViewById<TextView>(R.id.tv_message).text.toString())
        button.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelDialogClosesTheLatestOnlyAndLeavesLoading() {
        DialogManager.instance.showMessage(activity, "first")
        // dialog holds the newest message dialog; after cancelDialog it points back at the one
        // below, as the assertSame further down checks.
        val first = DialogManager.instance.dialog!!
        DialogManager.instance.showLoading(activity)
        // Read from the shadow straight away, before the second message makes another dialog the
        // latest.
        val loading = ShadowDialog.getLatestDialog()
        DialogManager.instance.showMessage(activity, "second")
        val second = DialogManager.instance.dialog!!

        DialogManager.instance.cancelDialog()
        assertFalse(second.isShowing)
        assertSame(first, DialogManager.instance.dialog)
        assertTrue(loading.isShowing)

        DialogManager.instance.dismissAll()
        assertFalse(first.isShowing)
        assertTrue(loading.isShowing)
        DialogManager.instance.cancelLoading()
        assertFalse(loading.isShowing)
    }

    @Test
    fun nothingIsShownForAFinishingActivity() {
        activity.finish()
        // A null return means no dialog and no button, so callers must handle null instead of
        // using !!.
        assertEquals(null, DialogManager.instance.showMessage(activity, "late"))
    }
}
