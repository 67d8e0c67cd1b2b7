/*
 * Saves the embedded sidecar flag, then calls the settings sync.
 */
package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.AppGraph

internal suspend fun applyEmbeddedSidecar(value: Boolean) {
    AppGraph.settings.setEmbeddedSidecar(value)
    AppGraph.syncSettings()
}
