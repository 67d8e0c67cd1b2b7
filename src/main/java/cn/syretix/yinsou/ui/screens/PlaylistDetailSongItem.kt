/*
 * Draws one song row of a lazy list, showing whether that song is the one now playing and whether
 * its key is among the favorites. Callers build the class once with the row data and callbacks,
 * then invoke it for each item index.
 */
package cn.syretix.yinsou.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.player.PlaybackUiState
import cn.syretix.yinsou.player.PlaybackViewModel
import cn.syretix.yinsou.ui.components.SongRow

private class PlaylistDetailSongItem(
    private val items: List<Song>,
    private val favoriteKeys: Set<String>,
    private val onPlay: (Song, List<Song>) -> Unit,
    private val songs: List<Song>,
    private val playback: PlaybackViewModel,
    private val playingState: State<PlaybackUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val song = items[index]
        // Reading the State value here makes this row recompose whenever the playback state
        // changes. The current-song check is a key comparison, so it is false when nothing is
        // playing.
        val current = playingState.value

        // onClick is remembered per song to stay stable across recompositions; a click queues
        // the full songs list, not items.
        SongRow(
            song = song,
            isCurrent = current.song?.key == song.key,
            isFavorite = song.key in favoriteKeys,
            onClick = remember(onPlay, song, songs) { { onPlay(song, songs) } },
            model = playback,
        )
    }
}
