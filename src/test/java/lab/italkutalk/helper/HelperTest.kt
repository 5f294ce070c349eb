/*
 * Checks two helpers from lab.italkutalk.helper under Robolectric. The first test checks that
 * DataManager.setAccount keeps the password encrypted on disk and that both getEncryptedFile and
 * getAccount read it back as plain text. The second checks that the Calendar extensions
 * equals(other, field) and format(pattern) compare a single field and format with a pattern.
 */
package lab.italkutalk.helper

import lab.italkutalk.manager.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelperTest {
    @Test
    fun passwordIsStoredEncryptedAndReadBack() {
        // The encrypted file needs an AndroidKeyStore provider, which the JVM lacks, so install
        // has to run before the first encrypted write.
        TestKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        DataManager.instance.setAccount(context, "someone@example.com", "secret-1")
        // The second write must replace the first, so the encrypted file has to be overwritable
        // and not just created once.
        DataManager.instance.setAccount(context, "someone@example.com", "secret-2")

        assertEquals("secret-2", context.getEncryptedFile(EncryptedFileType.Password))
        val stored = File(context.filesDir, "encrypt/password.txt").readBytes()
        // ISO_8859_1 maps every byte to one char, so any stored bytes decode, and plain text would
        // show up if it were written unencrypted.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("secret-2"))
        assertEquals("secret-2", DataManager.instance.getAccount(context).second)
    }

    @Test
    fun calendarsCompareOneFieldAndFormatWithThePattern() {
        Locale.setDefault(Locale.US)
        val first = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 10, 30) }
        val second = Calendar.getInstance().apply { set(2024, Calendar.JULY, 5, 8, 0) }

        // Both dates are in 2024 and on day 5, but one is in March and one in July, so only MONTH
        // differs.
        assertTrue(first.equals(second, Calendar.YEAR))
        assertTrue(first.equals(second, Calendar.DAY_OF_MONTH))
        assertFalse(first.equals(second, Calendar.MONTH))
        assertEquals("2024/03/05 10:30", first.format("yyyy/MM/dd HH:mm"))
    }
}
