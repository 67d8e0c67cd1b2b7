/*
 * Publishes the diagnostic result lines, and only then clears the running flag.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.runtime.MutableState

internal fun finishDiagnostics(
    diagLines: MutableState<List<String>>,
    diagRunning: MutableState<Boolean>,
    result: List<String>
) {
    diagLines.value = result
    diagRunning.value = false
}
