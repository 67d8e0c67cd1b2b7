/*
 * Hosts the Compose UI, asks for the notification permission on Android 13+ when it is missing,
 * then starts the floating lyric overlay if settings enable it and overlay drawing is allowed. The
 * settings read depends on AppGraph.init having already run in YinsouApp.onCreate.
 */
package cn.syretix.yinsou

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import cn.syretix.yinsou.player.FloatingLyric
import cn.syretix.yinsou.ui.AppRoot
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field because activity-result launchers must be registered before the
     * activity reaches STARTED; the result callback is empty, so a denial is ignored here.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent { AppRoot() }
        // Ask for the notification permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // float lrc
        lifecycleScope.launch {
            // AppGraph.settings is lateinit, so reading it before AppGraph.init would throw
            // UninitializedPropertyAccessException.
            val s = AppGraph.settings.current()
            if (s.floatingLyric && FloatingLyric.canDraw(this@MainActivity)) {
                FloatingLyric.start(this@MainActivity) // 无权限时不自动开
            }
        }
    }
}
