/*
 * Builds the app's single screen: a Scaffold with a bottom bar (mini player plus four tabs) and
 * the current tab's page, with a playlist detail page and a full-screen player drawn over it as
 * layers in one Box. Three remembered values, tab, showPlayer and detail, decide what is visible,
 * and the back handler closes the layers in the reverse of their drawing order. The playback and
 * browse view models are created once in AppRoot and passed down, so every page, the mini players
 * and the full player act on the same instances. Detail songs are loaded by an effect keyed on the
 * open playlist, while FullPlayer collects playback state and settings itself and keeps slider
 * drag state locally.
 */
package cn.syretix.yinsou.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.syretix.yinsou.AppGraph
import cn.syretix.yinsou.data.AppSettings
import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.player.BrowseViewModel
import cn.syretix.yinsou.player.PlayMode
import cn.syretix.yinsou.player.PlaybackUiState
import cn.syretix.yinsou.player.PlaybackViewModel
import cn.syretix.yinsou.ui.components.CoverImage
import cn.syretix.yinsou.ui.screens.HomeScreen
import cn.syretix.yinsou.ui.screens.LibraryScreen
import cn.syretix.yinsou.ui.screens.PlaylistDetailScreen
import cn.syretix.yinsou.ui.screens.SearchScreen
import cn.syretix.yinsou.ui.screens.SettingsScreen
import cn.syretix.yinsou.ui.theme.YinsouTheme

@Composable
fun AppRoot() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so these survive
    // recomposition and configuration changes and are the same objects handed to every child
    // below.
    val playback: PlaybackViewModel = viewModel()
    val browse: BrowseViewModel = viewModel()
    // Until the settings flow emits its first value the default AppSettings() is used, so the
    // first frame uses its default theme mode.
    val settings by AppGraph.settings.flow.collectAsState(initial = AppSettings())
    val playState by playback.state.collectAsState()

    // Tab index 0..3, matching the NavigationBar order. Held with remember rather than
    // rememberSaveable, so it goes back to 0 (Discover) when the activity is recreated.
    var tab by remember { mutableIntStateOf(0) }
    /** true = 全屏播放器，左上角返回或系统返回键可收起。 */
    var showPlayer by remember { mutableStateOf(false) }
    /** 非 null = 歌单详情页覆盖主内容，左上角返回或系统返回键退出。 */
    var detail by remember { mutableStateOf<Playlist?>(null) }

    // 歌单详情数据：detail 变化时重新加载，失败时为空列表。
    var detailSongs by remember { mutableStateOf<List<Song>>(emptyList()) }
    // Only meaningful while detail is non-null; it is passed straight to PlaylistDetailScreen.
    var detailLoading by remember { mutableStateOf(false) }
    // Keyed on detail, so switching playlists cancels the running load and starts a new one.
    // Setting detail to null returns early and leaves detailSongs holding the last list, which is
    // hidden because the page is no longer drawn.
    LaunchedEffect(detail) {
        val p = detail ?: return@LaunchedEffect
        detailLoading = true
        // Cleared before loading so, on opening playlist B after A, A's tracks never show under
        // B's title while B loads.
        detailSongs = emptyList()
        val res = browse.loadPlaylistSongs(p)
        // A failed Result becomes an empty list, so the page shows no tracks rather than an error.
        detailSongs = res.getOrDefault(emptyList())
        detailLoading = false
    }

    // 展开播放器 / 详情时拦截系统返回：优先关播放器，其次退歌单详情。
    BackHandler(enabled = showPlayer || detail != null) {
        // The order of these branches is the rule: the player is checked first because it is drawn
        // above the detail page.
        when {
            showPlayer -> showPlayer = false
            detail != null -> detail = null
        }
    }

    // The theme wraps all layers, so a theme mode change in settings repaints the overlays too.
    YinsouTheme(mode = settings.themeMode) {
        // Children of a Box are stacked in call order: Scaffold at the bottom, then the detail
        // page, then the full player on top.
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

            // The full-size Surface paints an opaque background, hiding the Scaffold and its
            // bottom bar underneath.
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
                // Drawn last, so it covers the detail page as well when both are open.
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
    // With no current song nothing is emitted, so the bottom bar shrinks to just the navigation
    // bar and the Scaffold's inner padding shrinks with it.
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
            // Weight 1 takes the width left between the cover and the two buttons, so long titles
            // are ellipsized instead of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(song.displayArtist, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The icon and its description follow isPlaying, so the same button shows pause while
            // playing and play while paused.
            IconButton(onClick = onToggle) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "暂停" else "播放",
                )
            }
            IconButton(onClick = onNext) {
                Icon(Icons.Filled.SkipNext, contentDescription = "下一首")
            }
        }
    }
}

/** 底部：迷你播放条（有歌时才显示）+ 四个页签。 */
@Composable
private fun AppRootBottomBar(
    playback: PlaybackViewModel,
    playState: PlaybackUiState,
    onOpenPlayer: () -> Unit,
    tab: Int,
    onTabChange: (Int) -> Unit,
) {
    // The Scaffold measures this whole column as its bottom bar, so the 60dp mini player, when
    // present, is added to the bottom inner padding the pages receive.
    Column {
        MiniPlayer(
            state = playState,
            onClick = onOpenPlayer,
            onToggle = { playback.togglePlay() },
            onNext = { playback.next() },
        )
        NavigationBar {
            // The index of each entry is the tab number AppRootPages switches on.
            listOf(
                "发现" to Icons.Filled.Home,
                "搜索" to Icons.Filled.Search,
                "我的" to Icons.Filled.LibraryMusic,
                "设置" to Icons.Filled.Settings,
            ).forEachIndexed { index, (label, icon) ->
                NavigationBarItem(
                    selected = tab == index,
                    onClick = { onTabChange(index) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/** 当前页签的页面：0 发现 · 1 搜索 · 2 我的 · 3 设置。 */
@Composable
private fun AppRootPages(
    browse: BrowseViewModel,
    playback: PlaybackViewModel,
    tab: Int,
    onOpenDetail: (Playlist) -> Unit,
    innerPadding: PaddingValues,
) {
    Box(Modifier.padding(innerPadding)) {
        // The else branch catches 3 and any other value, so an out-of-range tab falls back to
        // Settings.
        when (tab) {
            0 -> HomeScreen(browse, onOpenDetail)
            1 -> SearchScreen(browse, playback)
            2 -> LibraryScreen(playback)
            else -> SettingsScreen(browse)
        }
    }
}

/** 歌单详情页：返回 + 歌单名，曲目列表，底部迷你播放条（详情盖住了底栏）。 */
@Composable
private fun AppRootDetail(
    playlist: Playlist,
    playback: PlaybackViewModel,
    onBack: () -> Unit,
    detailSongs: List<Song>,
    detailLoading: Boolean,
    onOpenPlayer: () -> Unit,
) {
    // Collects state itself rather than taking the root's playState, because this page is called
    // with only the view model.
    val state by playback.state.collectAsState()
    // This page is drawn outside the Scaffold, so it keeps clear of the system bars itself.
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(
                playlist.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Weight 1 gives the track list all height between the header row and the mini player at
        // the bottom.
        Box(Modifier.weight(1f)) {
            // Play all starts the queue at index 0; tapping a track passes that song together with
            // the list it came from.
            PlaylistDetailScreen(
                title = playlist.name,
                songs = detailSongs,
                loading = detailLoading,
                onPlayAll = { playback.playQueue(it, 0) },
                onPlay = { s, list -> playback.play(s, list) },
                playback = playback,
            )
        }
        // Repeated here because this overlay hides the Scaffold's bottom bar and its mini player.
        MiniPlayer(
            state = state,
            onClick = onOpenPlayer,
            onToggle = { playback.togglePlay() },
            onNext = { playback.next() },
        )
    }
}

/** 全屏播放器：封面、歌名、歌词（占剩余高度）、进度条和播放控制。 */
@Composable
private fun FullPlayer(
    playback: PlaybackViewModel,
    onDismiss: () -> Unit,
) {
    val state by playback.state.collectAsState()
    val settings by AppGraph.settings.flow.collectAsState(initial = AppSettings())
    val song = state.song
    // Remembered so the lyric scroll position survives recomposition and can be driven by the
    // effect below.
    val lyricList = rememberLazyListState()
    // 当前歌词行变了就滚过去，保持在可见范围里。
    LaunchedEffect(state.lyricIndex) {
        // A negative index leaves the list where it is. Each new index restarts the effect,
        // cancelling any scroll still animating, and animateScrollToItem brings that line to the
        // top of the visible area.
        val index = state.lyricIndex
        if (index >= 0) lyricList.animateScrollToItem(index)
    }
    // Non-null only while the slider is being dragged, so the 250 ms position updates do not pull
    // the thumb back; the seek happens once, on release.
    var dragMs by remember { mutableStateOf<Float?>(null) }
    // At least 1 so the slider range is never empty while the duration is still unknown.
    val duration = state.durationMs.coerceAtLeast(1L).toFloat()
    // Example: durationMs 0 gives a range of 0..1, so a position of 5000 is clamped to 1; with
    // durationMs 200000 and the thumb dragged to 83000, shownMs is 83000 and the left label reads
    // 01:23.
    val shownMs = (dragMs ?: state.positionMs.toFloat()).coerceIn(0f, duration)

    // Drawn outside the Scaffold, so it keeps clear of the system bars itself.
    BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
        // A third of the height at most, so a 640dp-high screen still leaves room for the lyrics.
        val coverSize = minOf(220.dp, maxHeight / 3)
        // Column children take their natural height except the lyric box, which has weight 1, so
        // lyrics get whatever the cover, text and controls leave over.
        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "收起")
                }
            }
            // With no song an empty cover string and empty title and artist are passed, so the
            // layout keeps its shape.
            CoverImage(song?.cover.orEmpty(), size = coverSize, corner = 12.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                song?.title.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                song?.displayArtist.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Copied to a local so the null check smart-casts.
            val error = state.error
            // The error row appears only while state.error is non-null; the two buttons hand
            // retrying and dismissing to the view model.
            if (error != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = { playback.retryCurrent() }) { Text("重试") }
                    TextButton(onClick = { playback.consumeMessage() }) { Text("关闭") }
                }
            }
            Spacer(Modifier.height(8.dp))
            // 歌词占剩下的高度，自己滚动。
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // An empty lyric list shows a placeholder instead of an empty LazyColumn.
                if (state.lyric.isEmpty()) {
                    Text("暂无歌词", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    LazyColumn(
                        state = lyricList,
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The current line is found by comparing its index with lyricIndex; only
                        // that line is bold and in the primary colour, and every line uses the
                        // font size from settings.
                        itemsIndexed(state.lyric) { index, line ->
                            val current = index == state.lyricIndex
                            Text(
                                line.text,
                                modifier = Modifier.padding(vertical = 6.dp),
                                fontSize = settings.lyricFontSize.sp,
                                textAlign = TextAlign.Center,
                                color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
            // While dragging, onValueChange only stores dragMs so the thumb follows the finger; on
            // release one seekTo is sent with the value truncated to whole milliseconds, then
            // dragMs is cleared so the reported position drives the thumb again.
            Slider(
                value = shownMs,
                onValueChange = { dragMs = it },
                valueRange = 0f..duration,
                onValueChangeFinished = {
                    dragMs?.let { playback.seekTo(it.toLong()) }
                    dragMs = null
                },
            )
            Row(Modifier.fillMaxWidth()) {
                // The left label follows shownMs, so it tracks the thumb during a drag; the right
                // label uses the raw durationMs, which shows 00:00 while the duration is 0.
                Text(formatTime(shownMs.toLong()), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                Text(formatTime(state.durationMs), style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tap advances the play mode in the view model, and the button text is the
                // label of the mode now in state.
                TextButton(onClick = { playback.cyclePlayMode() }) { Text(PlayMode.label(state.playMode)) }
                IconButton(onClick = { playback.previous() }) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首")
                }
                IconButton(onClick = { playback.togglePlay() }) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (state.isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(36.dp),
                    )
                }
                IconButton(onClick = { playback.next() }) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "下一首")
                }
                // Favourited shows a filled heart tinted with the error colour; otherwise an
                // outline heart in the current content colour.
                IconButton(onClick = { playback.toggleFavorite() }) {
                    Icon(
                        if (state.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (state.favorite) "取消收藏" else "收藏",
                        tint = if (state.favorite) MaterialTheme.colorScheme.error else LocalContentColor.current,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** 毫秒 → mm:ss，例如 83000 → "01:23"。 */
private fun formatTime(ms: Long): String {
    // Negative input is clamped to 0, and integer division drops the remainder, so 83999 ms is 83
    // seconds and prints 01:23.
    val totalSec = ms.coerceAtLeast(0L) / 1000
    // Minutes are not capped at 59: 3600000 ms prints 60:00, and 100 minutes or more print three
    // digits.
    return "%02d:%02d".format(totalSec / 60, totalSec % 60)
}
