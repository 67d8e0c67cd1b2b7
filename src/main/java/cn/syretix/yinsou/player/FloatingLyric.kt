package cn.syretix.yinsou.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Checks the overlay permission and starts/stops [FloatingLyricService].
 */
object FloatingLyric {

    fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Start the overlay service. Returns false if the overlay permission
     * hasn't been granted -- callers should send the user to
     * [overlaySettingsIntent] first -- or if starting the service fails.
     */
    fun start(context: Context): Boolean {
        if (!canDraw(context)) return false
        val intent = Intent(context, FloatingLyricService::class.java)
        // startService can throw, for example when the app is in the background. That is reported
        // as false instead of crashing.
        return runCatching {
            context.startService(intent)
            true
        }.getOrDefault(false)
    }

    fun stop(context: Context) {
        runCatching {
            context.stopService(Intent(context, FloatingLyricService::class.java))
        }
        // The bus is cleared even if stopService threw, so no old lyric state is left behind.
        LyricBus.clear()
    }

    /** Intent that opens this app's "Display over other apps" settings page. */
    fun overlaySettingsIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    )
}
