/*
 * Binds a chosen song and its whole list into a no-argument callback that passes both to the play
 * handler.
 */
package cn.syretix.yinsou.ui.screens

import cn.syretix.yinsou.data.model.Song

class PlaylistDetailPlayAction(
    private val onPlay: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val songs: List<Song>
) : () -> Unit {
    override fun invoke() {
        onPlay(song, songs)
    }
}
