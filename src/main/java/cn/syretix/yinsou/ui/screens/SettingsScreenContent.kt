/*
 * Renders the server part of the settings screen, emitting its children directly into whatever
 * layout calls it: a music-dl address field with a connection test and a clear action, a switch
 * and status line for the on-device sidecar, and a diagnostics list shown on demand. The address
 * text, test result and testing flag are MutableState holders owned by the caller and also handed
 * to the test action, so the button, its label and the result line all react to the same values.
 * Sidecar status comes from collecting MusicDlSidecar.state. Saved settings arrive as a State that
 * is null until loaded. Only the diagnostics state is remembered locally, and its work runs on the
 * IO dispatcher.
 */
package cn.syretix.yinsou.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.syretix.yinsou.data.AppSettings
import cn.syretix.yinsou.data.MusicDlSidecar
import cn.syretix.yinsou.player.BrowseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun SettingsContent(
    scope: CoroutineScope,
    context: Context,
    serverInput: MutableState<String>,
    testResult: MutableState<String?>,
    browse: BrowseViewModel,
    testingState: MutableState<Boolean>,
    settingsState: State<AppSettings?>,
) {
    val settings by settingsState
    // Delegated var, so reads and writes go through testingState, the same holder
    // SettingsTestAction receives.
    var testing by testingState

    // music-dl Web 服务器——聚合搜索、榜单、每日推荐都要它。
    Text(
        "填入电脑/NAS 上 music-dl Web 版的地址，例如 http://192.168.1.10:27183。" +
            "配好后能解锁聚合搜索、排行榜与每日推荐；不配也能用，只是只能搜网易云。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = serverInput.value,
        onValueChange = { serverInput.value = it; testResult.value = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("music-dl 服务地址") },
        placeholder = { Text("http://…:27183") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled while testing is true, which blocks a second concurrent test from repeated
        // taps.
        Button(onClick = SettingsTestAction(scope, browse, testingState, testResult, serverInput), enabled = !testing) {
            TestButtonLabel(testingState)
        }
        Spacer(Modifier.width(8.dp))
        // 清空自建地址，回到内置服务
        if (serverInput.value.isNotBlank()) {
            AssistChip(onClick = {
                scope.launch {
                    clearServerSettings(serverInput, testResult)
                }
            }, label = { Text("清空") })
        }
    }
    testResult.value?.let {
        Spacer(Modifier.height(8.dp))
        // Success is decided by message prefix only: "连接成功…" or "已清空…" get the primary colour, and
        // any other text, such as a failure message, gets the error colour.
        val fail = !it.startsWith("连接成功") && !it.startsWith("已清空")
        Text(it, color = if (fail) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    }

    // 内置 music-dl 开关：手机本地跑。
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the text column take all width left over after the switch, keeping the
        // switch at the row's end.
        Column(Modifier.weight(1f)) {
            Text("内置聚合服务（music-dl）", style = MaterialTheme.typography.bodyMedium)
            val sidecar by MusicDlSidecar.state.collectAsState()
            Text(
                when {
                    // Branch order matters: not ready with an empty detail means start-up is still
                    // in progress, while not ready with a detail shows that detail as the reason.
                    !sidecar.ready && sidecar.detail.isBlank() -> "正在手机本地启动…"
                    sidecar.ready -> "运行中（端口 ${sidecar.port}）· 聚合搜索/榜单/推荐已就绪"
                    else -> sidecar.detail
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (sidecar.ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Retry is offered only for a non-ready sidecar that reported something other than
            // "已关闭", so a sidecar switched off by the user shows no retry link.
            if (!sidecar.ready && sidecar.detail.isNotBlank() && sidecar.detail != "已关闭") {
                Spacer(Modifier.height(4.dp))
                Text("重试 →", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { scope.launch { enableEmbeddedSidecar(context) } })
            }
        }
        // Until settings load, the switch shows on (the default) but stays disabled, so it cannot
        // write a value before the real one is known.
        Switch(
            checked = settings?.embeddedSidecar ?: true,
            onCheckedChange = { on -> scope.launch { if (on) enableEmbeddedSidecar(context) else applyEmbeddedSidecar(false) } },
            enabled = settings != null,
        )
    }
    Text(
        "在手机本地运行 music-dl：不配电脑也能聚合搜索、看榜单和每日推荐。填了上面的自建服务地址时以自建为准，内置服务不启动。",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // 运行诊断：起不来时点这个看哪一步卡了。
    // Empty until the first run: a diagnosis always has lines.
    val diagLines = remember { mutableStateOf<List<String>>(emptyList()) }
    val diagRunning = remember { mutableStateOf(false) }
    val diagnosis by diagLines
    var diagnosing by diagRunning
    Spacer(Modifier.height(6.dp))
    if (diagnosing) {
        CircularProgressIndicator(Modifier.width(18.dp))
    } else {
        Text(
            if (diagnosis.isEmpty()) "运行诊断（起不来时点这个）" else "重新诊断",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable {
                // Set before launching so the spinner replaces the link on the next frame,
                // removing the click target while a run is in flight.
                diagnosing = true
                // diagnose runs off the main thread; the raw MutableState holders, not the
                // delegated values, are passed so the coroutine can update them.
                scope.launch(Dispatchers.IO) {
                    finishDiagnostics(diagLines, diagRunning, MusicDlSidecar.diagnose(context))
                }
            },
        )
    }
    // takeIf hides the whole block until a run has produced lines.
    diagnosis.takeIf { it.isNotEmpty() }?.let { lines ->
        Spacer(Modifier.height(6.dp))
        Column {
            lines.forEach {
                Text(it, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
