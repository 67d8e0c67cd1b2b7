package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.AppGraph

internal suspend fun clearServerSettings(
    serverInput: androidx.compose.runtime.MutableState<String>,
    testResult: androidx.compose.runtime.MutableState<String?>
) {
    serverInput.value = ""
    // Storing an empty URL leaves only the built-in source in use.
    AppGraph.settings.setServerUrl("")
    AppGraph.syncSettings()
    testResult.value = "已清空，只使用内置网易源"
}
