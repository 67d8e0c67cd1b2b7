/*
 * Wraps the server test as a no-argument callback that a button can call; each call launches the
 * suspend test on the given scope.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.runtime.MutableState
import cn.syretix.yinsou.player.BrowseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 测试并保存：先探活，成功才落盘，然后同步设置。 */
class SettingsTestAction(
    private val scope: CoroutineScope,
    private val model: BrowseViewModel,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
    private val serverInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the test runs inside the launched coroutine.
        scope.launch {
            settingsTestServer(model, testing, testResult, serverInput)
        }
    }
}
