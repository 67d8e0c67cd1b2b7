/*
 * Wraps one song and the playback view model as a no-argument callback that toggles that song's
 * favorite state.
 */
package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.player.PlaybackViewModel

class PlaylistDetailFavoriteAction(
    private val playback: PlaybackViewModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        playback.toggleFavorite(song)
    }
}
