// Stand-in for the Android host's launcher, used for runs here: starts the app as Android does
// (YinsouApp, then MainActivity) inside Robolectric, pointed at the music-dl stand-in, and saves a
// PNG screenshot of what it shows. Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package cn.syretix.yinsou.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.MainActivity
import cn.syretix.yinsou.StandIns
import cn.syretix.yinsou.bindPlaybackService
import cn.syretix.yinsou.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        StandIns.start()
        runBlocking { AppGraph.settings.setServerUrl(System.getProperty("yinsou.server") ?: StandIns.SERVER) }
        bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Let the first page load from the server before the picture is taken. Nothing draws
            // the window by itself here, and Compose lays out (and starts loading covers) as it draws.
            val scratch = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
            runCatching { waitUntil(15_000) { scenario.onActivity { it.window.decorView.draw(scratch) }; false } }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("yinsou.screenshot") ?: "target/screenshots/start.png")
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("AppLauncher: screenshot saved to ${out.absolutePath}")
            }
        }
    }
}
