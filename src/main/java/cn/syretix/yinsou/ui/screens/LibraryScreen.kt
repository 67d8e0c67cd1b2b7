/*
 * LibraryScreen shows three tabs: favorites and recent come from library flows, while the local
 * list is scanned on demand. Two counters drive it: tab plus token trigger a regular scan, and
 * deepToken triggers a deep scan that polls the regular scan. Both paths write the shared local
 * and scannedFor state. PlaylistDetailScreen renders an already fetched track list. Both screens
 * read PlaybackViewModel state to mark the current song and favorites by key, and a tapped row
 * passes its whole list along as context.
 */
package cn.syretix.yinsou.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.player.PlaybackViewModel
import cn.syretix.yinsou.ui.components.CenteredHint
import cn.syretix.yinsou.ui.components.LoadingBox
import cn.syretix.yinsou.ui.components.SongRow
import kotlinx.coroutines.delay

/**
 * 「我的」：收藏 / 最近播放 / 本地音乐。
 */
@Composable
fun LibraryScreen(playback: PlaybackViewModel) {
    val favorites by AppGraph.library.favorites.collectAsState(initial = emptyList())
    val recent by AppGraph.library.recent.collectAsState(initial = emptyList())
    val uiState by playback.state.collectAsState()
    // Rebuilt only when the favorites list changes, so each row checks favorite status with a set
    // lookup instead of scanning the list.
    val favKeys = remember(favorites) { favorites.map { it.key }.toSet() }
    var tab by remember { mutableIntStateOf(0) }
    // Index order matters: 0, 1 and 2 map to favorites, recent and local in the when below and in
    // every tab == 2 check.
    val tabs = listOf("❤️ 收藏", "🕘 最近播放", "📁 本地音乐")
    val context = LocalContext.current

    // null = 还没扫过；按 token 重扫。
    var local by remember { mutableStateOf<List<Song>?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var token by remember { mutableIntStateOf(0) }
    // Records which token the current local list belongs to; -1 never equals the initial token 0,
    // so the first visit to the local tab always scans.
    var scannedFor by remember { mutableIntStateOf(-1) }
    // 常规扫描扫不到时的「补扫 + 刷新 + 重扫」流水线。
    var deepToken by remember { mutableIntStateOf(0) }
    var deepScanning by remember { mutableStateOf(false) }

    // 授权后触发深度扫描。
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Changing the key restarts the deep-scan LaunchedEffect below.
            deepToken++
        } else {
            Toast.makeText(context, "没有授权就读不了手机里的音频文件", Toast.LENGTH_SHORT).show()
        }
    }

    // 切到本地页、且当前 token 还没扫过时扫描一次。
    LaunchedEffect(tab, token) {
        // Returning to tab 2 with an unchanged token skips the scan: after the first scan token is
        // 0 and scannedFor is 0, so the list is reused.
        if (tab == 2 && scannedFor != token) {
            scanning = true
            // Any scan failure becomes an empty list, which shows the empty-state view with the
            // deep-scan button.
            local = runCatching { AppGraph.registry.localSource().scan() }.getOrDefault(emptyList())
            scanning = false
            scannedFor = token
        }
    }

    // 深度扫描把文件提交给系统媒体库后，等索引完成再重扫，最多试 4 次，找到就停。
    LaunchedEffect(deepToken) {
        if (deepToken <= 0) return@LaunchedEffect
        deepScanning = true
        // A thrown error counts as 0 files added and takes the same "nothing found" path.
        val added = runCatching { AppGraph.registry.localSource().deepScan() }.getOrDefault(0)
        if (added == 0) {
            deepScanning = false
            Toast.makeText(context, "常见音乐目录里没有找到音频文件", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        // The first wait is 1200 ms and later waits are 1600 ms, so giving up takes at most 1200 +
        // 3 × 1600 = 6000 ms of waiting.
        for (i in 0 until 4) {
            delay(if (i == 0) 1200L else 1600L)
            val found = runCatching { AppGraph.registry.localSource().scan() }.getOrDefault(emptyList())
            if (found.isNotEmpty()) {
                local = found
                // Tagging the result with the current token stops the tab effect from replacing it
                // with another scan when it next runs for that token.
                scannedFor = token
                deepScanning = false
                Toast.makeText(context, "已找到 ${found.size} 首本地歌曲", Toast.LENGTH_SHORT).show()
                return@LaunchedEffect
            }
        }
        // After four empty results the files have still been handed over, so the toast reports
        // that count instead of a failure.
        deepScanning = false
        Toast.makeText(
            context,
            "已提交 $added 个文件给系统媒体库，稍后点「重新扫描」刷新",
            Toast.LENGTH_LONG,
        ).show()
    }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { index, label ->
                Tab(selected = tab == index, onClick = { tab = index }) {
                    // Only the favorites tab shows a count, and only when it is non-zero, for
                    // example "❤️ 收藏（3）".
                    Text(
                        text = if (index == 0 && favorites.isNotEmpty()) "$label（${favorites.size}）" else label,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
        // A null local list, meaning it has never been scanned, is shown as empty.
        val songs = when (tab) {
            0 -> favorites
            1 -> recent
            else -> local ?: emptyList()
        }

        // Returning from the Column keeps the tab row and swaps only the body for the loading view
        // during a regular scan.
        if (tab == 2 && scanning) {
            LoadingBox(message = "正在扫描本地音乐…")
            return@Column
        }

        // An empty local tab gets its own view with the deep-scan action; empty favorites and
        // recent tabs fall through to the simpler hint below.
        if (tab == 2 && songs.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "本地没有找到音乐\n\n" +
                        "把 mp3 拷到手机的音乐目录，或在歌单详情里用「批量下载」存进来。\n" +
                        "（刚拷进来的文件可能要等系统媒体库索引完成）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(20.dp))
                // During a deep scan the button is replaced by status text, so it cannot start a
                // second run.
                if (deepScanning) {
                    Text("正在扫描手机里的音频文件…", style = MaterialTheme.typography.bodyMedium)
                } else {
                    // 没有读取权限先申请，已有权限就直接触发深度扫描。
                    Button(onClick = {
                        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Android 13 (API 33) and later use the audio-only media permission;
                            // older versions need broad external storage read access.
                            Manifest.permission.READ_MEDIA_AUDIO
                        } else {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        }
                        if (ContextCompat.checkSelfPermission(context, perm) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // If permission is already granted, the dialog is skipped and the deep
                            // scan starts directly.
                            deepToken += 1
                        } else {
                            // The result arrives in permLauncher's callback, which either bumps
                            // deepToken or shows the denial toast.
                            permLauncher.launch(perm)
                        }
                    }) {
                        Text("找不到？深度扫描手机的音频文件")
                    }
                }
            }
            return@Column
        }

        if (songs.isEmpty()) {
            CenteredHint(
                if (tab == 0) "还没有收藏的歌\n在列表或播放页点心形按钮试试" else "还没播过歌",
            )
            return@Column
        }

        LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
            if (tab == 2) {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "共 ${songs.size} 首",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f),
                        )
                        // Incrementing token makes it differ from scannedFor, so the tab effect
                        // runs a fresh regular scan.
                        TextButton(enabled = !scanning, onClick = {
                            token++
                        }) { Text("重新扫描") }
                    }
                }
            }
            // Keys must be unique within a list, because LazyColumn rejects duplicate item keys.
            // The full list goes to play so playback gets the surrounding songs as well.
            items(songs, key = { it.key }) { song ->
                SongRow(
                    song = song,
                    isFavorite = song.key in favKeys,
                    isCurrent = uiState.song?.key == song.key,
                    model = playback,
                    onClick = { playback.play(song, songs) },
                )
            }
        }
    }
}

/** 歌单详情：显示歌曲列表，并提供「播放全部」按钮。 */
@Composable
fun PlaylistDetailScreen(
    title: String,
    songs: List<Song>,
    loading: Boolean,
    onPlayAll: (List<Song>) -> Unit,
    onPlay: (Song, List<Song>) -> Unit,
    playback: PlaybackViewModel,
) {
    val uiState by playback.state.collectAsState()
    // Favorites come from the playback model here, while LibraryScreen reads AppGraph.library
    // directly.
    val favorites by playback.favorites.collectAsState()
    val favKeys = remember(favorites) { favorites.map { it.key }.toSet() }
    // downloads and settings stay as State objects without delegation and are passed to the
    // header, which reads their values itself.
    val downloads = AppGraph.downloads.state.collectAsState()
    // 批量下载要用到设置里的保存目录。
    val settings = AppGraph.settings.flow.collectAsState(initial = null)
    val context = LocalContext.current

    // loading is checked first, so an empty list during a fetch shows the spinner instead of the
    // failure hint.
    when {
        loading -> LoadingBox(message = "正在读取曲目…")
        songs.isEmpty() -> CenteredHint("这个歌单没有取到曲目\n可能是源站限流，稍后重试或换一个歌单")
        else -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
            // The header is built by PlaylistDetailItemContent and invoked with this item scope as
            // receiver, placing it above the song rows.
            item { PlaylistDetailItemContent(downloads, onPlayAll, songs, settings, context, title).invoke(this) }
            // 每一行按歌曲 key 标识。
            itemsIndexed(songs, key = { _, s -> s.key }) { _, song ->
                SongRow(
                    song = song, isFavorite = song.key in favKeys,
                    isCurrent = uiState.song?.key == song.key, model = playback,
                    onClick = { onPlay(song, songs) },
                )
            }
        }
    }
}
