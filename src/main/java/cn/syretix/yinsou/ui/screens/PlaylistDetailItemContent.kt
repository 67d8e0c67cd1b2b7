/*
 * Draws the header row of a playlist detail list, with the title, song count and buttons to play
 * or download every song. The download state and settings arrive as Compose State objects, which
 * are read during composition, so the button label, progress bar and result text update as the
 * download changes. Play-all passes the list to the supplied callback. Download-all goes through
 * startDownload, which needs a saved download folder.
 */
package cn.syretix.yinsou.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.AppSettings
import cn.syretix.yinsou.data.DownloadState
import cn.syretix.yinsou.data.model.Song

/**
 * Holds State objects rather than plain values so each composition reads the latest download
 * progress and settings.
 */
class PlaylistDetailItemContent(
    private val download: State<DownloadState>,
    private val onPlayAll: (List<Song>) -> Unit,
    private val songs: List<Song>,
    private val settings: State<AppSettings?>,
    private val context: Context,
    private val title: String
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "${songs.size} 首",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                TextButton(onClick = { onPlayAll(songs) }) {
                    Text("播放全部")
                }
                // Disabled while download.value.running is true, so this button cannot start a
                // second batch during a running one.
                TextButton(
                    onClick = { startDownload(context, songs, settings) },
                    enabled = !download.value.running
                ) {
                    Text(if (download.value.running) "下载中" else "下载全部")
                }
            }
            if (download.value.running) {
                Spacer(Modifier.height(4.dp))
                // Progress is done divided by total, clamped to 0..1, so 3 of 12 gives 0.25; a
                // total of zero shows an empty bar instead of dividing by zero.
                LinearProgressIndicator(
                    progress = {
                        if (download.value.total > 0) {
                            (download.value.done.toFloat() / download.value.total).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(4.dp)
                )
                Spacer(Modifier.height(6.dp))
                // Puts the counts and the current entry on one line, such as "3/12" followed by
                // two spaces and download.value.current.
                Text(
                    "${download.value.done}/${download.value.total}  ${download.value.current}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Drawn outside the running check, so the last result message stays visible after a
            // download stops running.
            val message = download.value.lastResult
            if (message != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    message,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    // Downloads all songs into the configured folder, or asks the user to choose one first.
    private fun startDownload(context: Context, songs: List<Song>, settings: State<AppSettings?>) {
        // A null settings value or a null or blank folder URI both lead to the toast; only a
        // non-blank tree URI starts the download with the shared registry.
        val treeUri = settings.value?.downloadTreeUri
        if (!treeUri.isNullOrBlank()) {
            AppGraph.downloads.start(songs, treeUri, AppGraph.registry)
        } else {
            // Nothing is started on this path, so the user must pick a folder in settings and then
            // press the button again.
            Toast.makeText(context, "先到「设置 → 下载」里选一个保存目录", Toast.LENGTH_LONG).show()
        }
    }
}
