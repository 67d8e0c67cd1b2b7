/*
 * Turns the embedded sidecar on by saving the flag, retrying the sidecar with true, and then
 * syncing settings.
 */
package cn.syretix.yinsou.ui.screens

import android.content.Context
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.MusicDlSidecar

internal suspend fun enableEmbeddedSidecar(context: Context) {
    AppGraph.settings.setEmbeddedSidecar(true)
    MusicDlSidecar.retry(context, true)
    AppGraph.syncSettings()
}
