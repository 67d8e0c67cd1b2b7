/*
 * Normalizes the typed server address and rejects blank or loopback input with a message.
 * Otherwise it probes the address and saves it only if the probe succeeds. The testing flag is set
 * at the start and cleared before each return.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.runtime.MutableState
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.ServerAddress
import cn.syretix.yinsou.player.BrowseViewModel

internal suspend fun settingsTestServer(
    browse: BrowseViewModel,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverInput: MutableState<String>
) {
    testing.value = true
    // Clears the previous message so a stale result is not shown while the probe runs.
    testResult.value = null
    val norm = ServerAddress.normalize(serverInput.value)
    if (norm.isEmpty()) {
        testResult.value = "先填服务器地址，例如 http://192.168.1.10:27183"
        testing.value = false
        return
    }
    // 回环地址不做探活，直接给出提示
    if (ServerAddress.isLoopback(norm)) {
        testResult.value = ServerAddress.friendlyError(norm, null)
        testing.value = false
        return
    }
    val result = browse.testServer(norm)
    // On success the probe's own value becomes the message; on failure the error text is turned
    // into a friendly message.
    val msg = result.getOrElse { ServerAddress.friendlyError(norm, it.message) }
    if (result.isSuccess) {
        // 只有探活成功才保存并同步设置。
        AppGraph.settings.setServerUrl(norm)
        AppGraph.syncSettings()
    }
    testResult.value = msg
    testing.value = false
}
