package cn.syretix.yinsou.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.AppSettings
import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.player.BrowseViewModel
import cn.syretix.yinsou.player.PlaybackUiState
import cn.syretix.yinsou.player.PlaybackViewModel
import cn.syretix.yinsou.ui.components.CoverImage
import cn.syretix.yinsou.ui.theme.YinsouTheme

@Composable
fun AppRoot() {
    // Both come from the nearest ViewModelStoreOwner, so they survive recomposition and are shared
    // with other viewModel() calls under that owner.
    val playback: PlaybackViewModel = viewModel()
    val browse: BrowseViewModel = viewModel()
    // AppSettings() defaults apply until the settings flow first emits, so the first frame may use
    // the default theme.
    val settings by AppGraph.settings.flow.collectAsState(initial = AppSettings())
    val playState by playback.state.collectAsState()

    var tab by remember { mutableIntStateOf(0) }
    /** true = 全屏播放器，左上角返回或系统返回键可收起。 */
    var showPlayer by remember { mutableStateOf(false) }
    /** 非 null = 歌单详情页覆盖主内容，左上角返回或系统返回键退出。 */
    var detail by remember { mutableStateOf<Playlist?>(null) }

    // 歌单详情数据：detail 变化时重新加载，失败时为空列表。
    var detailSongs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var detailLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on detail, so opening another playlist cancels the load still running for the old one,
    // and its result can never land under the new one. When detail turns null the effect stops
    // here and leaves the last list in place, hidden.
    LaunchedEffect(detail) {
        val p = detail ?: return@LaunchedEffect
        detailLoading = true
        // Cleared before loading so the previous playlist's songs are not shown while the new ones
        // arrive.
        detailSongs = emptyList()
        val res = browse.loadPlaylistSongs(p)
        // A failed load shows as an empty list, not an error.
        detailSongs = res.getOrDefault(emptyList())
        detailLoading = false
    }

    // 展开播放器 / 详情时拦截系统返回：优先关播放器，其次退歌单详情。
    BackHandler(enabled = showPlayer || detail != null) {
        // The player is checked first because it is drawn above the detail page, so back closes
        // the top layer.
        when {
            showPlayer -> showPlayer = false
            detail != null -> detail = null
        }
    }

    YinsouTheme(mode = settings.themeMode) {
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                bottomBar = {
                    AppRootBottomBar(
                        playback = playback,
                        playState = playState,
                        onOpenPlayer = { showPlayer = true },
                        tab = tab,
                        onTabChange = { tab = it },
                    )
                },
            ) { inner ->
                AppRootPages(
                    browse = browse,
                    playback = playback,
                    tab = tab,
                    onOpenDetail = { detail = it },
                    innerPadding = inner,
                )
            }

            // Later children of the Box draw on top. The detail page covers the pages, and the
            // player, placed after it, covers both.
            detail?.let { p ->
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppRootDetail(
                        playlist = p,
                        playback = playback,
                        onBack = { detail = null },
                        detailSongs = detailSongs,
                        detailLoading = detailLoading,
                        onOpenPlayer = { showPlayer = true },
                    )
                }
            }

            // 全屏播放器叠加层
            if (showPlayer) {
                // A full-size Surface gives the overlay an opaque background so the content
                // beneath does not show through.
                Surface(modifier = Modifier.fillMaxSize()) {
                    FullPlayer(
                        playback = playback,
                        onDismiss = { showPlayer = false },
                    )
                }
            }
        }
    }
}

/** 底部迷你播放条：点击区域进全屏播放器，右侧按钮直接操作。 */
@Composable
private fun MiniPlayer(
    state: PlaybackUiState,
    onClick: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
) {
    // With no current song the bar draws nothing.
    val song = state.song ?: return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoverImage(song.cover, size = 40.dp, corner = 6.dp)
            Spacer(Modifier.width(10.dp))
            // Takes the width left after the cover and buttons, so long titles are cut with an
            // ellipsis while the buttons keep their size.
            Column(Modifier.weight(1f)) {
                Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(song.displayArtist, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onToggle) {
                Icon(
                    if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.playing) "暂停" else "播放",
                )
            }
            IconButton(onClick = onNext) {
                Icon(Icons.Filled.SkipNext, contentDescription = "下一首")
            }
        }
    }
}
