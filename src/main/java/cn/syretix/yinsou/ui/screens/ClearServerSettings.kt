/*
 * Blanks both the on-screen server field and the saved server URL, syncs settings, then shows a
 * confirmation message.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.runtime.MutableState
import cn.syretix.yinsou.AppGraph

internal suspend fun clearServerSettings(
    serverInput: MutableState<String>,
    testResult: MutableState<String?>
) {
    serverInput.value = ""
    AppGraph.settings.setServerUrl("")
    AppGraph.syncSettings()
    testResult.value = "已清空，只使用内置网易源"
}
