package cn.syretix.yinsou.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.player.BrowseViewModel
import cn.syretix.yinsou.ui.components.CenteredHint
import cn.syretix.yinsou.ui.components.CoverImage
import cn.syretix.yinsou.ui.components.LoadingBox

/**
 * 「发现」：推荐歌单 + 排行榜，点一行进歌单详情。
 */
@Composable
fun HomeScreen(browse: BrowseViewModel, onOpenDetail: (Playlist) -> Unit) {
    // loadHome skips by itself while loading or once toplists are in, so coming back to this tab
    // does not reload.
    LaunchedEffect(Unit) { browse.loadHome() }
    val state by browse.home.collectAsState()
    // Copied to a local so the null check below smart-casts.
    val error = state.error

    Column(Modifier.fillMaxSize()) {
        // 刷新在所有状态下都在，内置服务晚一步就绪时也能手动重新加载。
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { browse.loadHome(force = true) }, enabled = !state.loading) { Text("刷新") }
        }
        Box(Modifier.weight(1f)) {
            when {
                state.loading -> LoadingBox("正在加载…")
                !state.hasServer -> CenteredHint("还没有可用的 music-dl 服务\n到「设置」里填入服务器地址，或打开内置聚合服务")
                error != null -> Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = { browse.loadHome(force = true) }) { Text("重试") }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    if (state.recommended.isNotEmpty()) {
                        item { SectionHeader("推荐歌单") }
                        items(state.recommended) { p -> PlaylistRow(p) { onOpenDetail(p) } }
                    }
                    if (state.toplists.isNotEmpty()) {
                        item { SectionHeader("排行榜") }
                        items(state.toplists) { p -> PlaylistRow(p) { onOpenDetail(p) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** 一行歌单：封面、名字，第二行是「N 首 · 创建者 · 更新频率」里有的部分。 */
@Composable
private fun PlaylistRow(playlist: Playlist, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(playlist.cover, size = 52.dp, corner = 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                playlist.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            val detail = listOfNotNull(
                playlist.trackCount.takeIf { it > 0 }?.let { "$it 首" },
                playlist.creator.takeIf { it.isNotBlank() },
                playlist.updateFrequency.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (detail.isNotEmpty()) {
                Text(
                    detail,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
