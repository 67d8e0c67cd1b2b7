package cn.syretix.yinsou.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.syretix.yinsou.player.BrowseViewModel
import cn.syretix.yinsou.player.PlaybackViewModel
import cn.syretix.yinsou.ui.components.CenteredHint
import cn.syretix.yinsou.ui.components.LoadingBox
import cn.syretix.yinsou.ui.components.SongRow

/**
 * 「搜索」：输入关键词，按源聚合出歌曲列表。
 */
@Composable
fun SearchScreen(browse: BrowseViewModel, playback: PlaybackViewModel) {
    val state by browse.search.collectAsState()
    val favorites by playback.favorites.collectAsState()
    val playState by playback.state.collectAsState()
    val favKeys = remember(favorites) { favorites.map { it.key }.toSet() }
    // Starts from the last keyword, so coming back to this tab shows what the results are for.
    var text by remember { mutableStateOf(state.keyword) }
    // Copied to locals so the null checks below smart-cast.
    val failures = state.failures
    val partial = state.partialFailures

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                label = { Text("搜索歌曲 / 歌手") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { browse.search(text) }),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { browse.search(text) }) { Text("搜索") }
        }
        when {
            state.searching -> LoadingBox("正在搜索…")
            failures != null -> CenteredHint(failures)
            state.songs.isNotEmpty() -> {
                // 部分源失败：仍然列出结果，上面标一行。
                if (partial != null) {
                    Text(
                        partial,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                val songs = state.songs
                // Keys are unique: search() already drops duplicate song keys.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(songs, key = { it.key }) { song ->
                        SongRow(
                            song = song,
                            isFavorite = song.key in favKeys,
                            isCurrent = playState.song?.key == song.key,
                            model = playback,
                            onClick = { playback.play(song, songs) },
                        )
                    }
                }
            }
            state.keyword.isEmpty() -> CenteredHint("输入歌名或歌手，回车搜索")
            else -> CenteredHint("没有找到「${state.keyword}」相关的歌曲")
        }
    }
}
