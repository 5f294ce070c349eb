// Stand-in for the phone: runs the app under Robolectric, its host here, against the stand-in server in stubs/server,
// the way README's start command does. It starts the launcher, lets it open MainActivity, waits for the first tab to load,
// prints the texts on the screen and saves a screenshot. Named so that `mvn test` leaves it out; run it with -Dtest=RunApp.
package stubhost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.PermissionActivity
import lab.italkutalk.manager.DataManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val server = StubServer.start(Integer.getInteger("stubserver.port", 0))
        DataManager.instance.serverUrl = server.baseUrl()
        // On a phone Firebase's init provider does this before the app's first activity.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val launcher = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val root = main.window.decorView
        // The first tab is loaded when what the screen shows has not changed for 2 s (at most 20 s).
        var shown = texts(root)
        var still = 0
        for (tick in 1..200) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            still = if (texts(root) == shown) still + 1 else 0
            shown = texts(root)
            if (tick > 30 && still >= 20) break
        }
        println("Screen of ${main.javaClass.simpleName}:")
        shown.forEach { println("  $it") }
        val screenshot = File(System.getProperty("screenshot", "target/app-screen.png")).absoluteFile
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $screenshot")
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
