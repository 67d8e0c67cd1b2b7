package cn.syretix.yinsou.player

import cn.syretix.yinsou.data.Lyrics
import cn.syretix.yinsou.data.model.Song

/** What the player screens show; PlaybackViewModel copies it on every change. */
data class PlaybackUiState(
    val song: Song? = null,
    val queue: List<Song> = emptyList(),
    val index: Int = -1,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val lyric: List<Lyrics.Line> = emptyList(),
    val lyricIndex: Int = -1,
    val error: String? = null,
    /** true while a song is being resolved or buffered. */
    val loading: Boolean = false,
    val favorite: Boolean = false,
    val isPlaying: Boolean = false,
    val playMode: Int = 0,
)

/** 0 顺序播放 · 1 单曲循环 · 2 随机播放（PlaybackViewModel.advance 按这个读）。 */
object PlayMode {
    fun next(mode: Int): Int = (mode + 1) % 3

    fun label(mode: Int): String = when (mode) {
        1 -> "单曲循环"
        2 -> "随机播放"
        else -> "顺序播放"
    }
}
