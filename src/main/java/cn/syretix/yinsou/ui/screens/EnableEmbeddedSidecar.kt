package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.MusicDlSidecar

internal suspend fun enableEmbeddedSidecar(context: android.content.Context) {
    // Order: persist the flag, retry the sidecar, then sync settings.
    AppGraph.settings.setEmbeddedSidecar(true)
    MusicDlSidecar.retry(context, true)
    AppGraph.syncSettings()
}
