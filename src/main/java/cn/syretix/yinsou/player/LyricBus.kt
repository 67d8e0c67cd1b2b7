package cn.syretix.yinsou.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide now-playing info, published by PlaybackViewModel and read by the lyric overlay. */
object LyricBus {
    data class NowPlaying(
        val title: String = "",
        val artist: String = "",
        val line: String = "",
        val hasLyric: Boolean = false,
        val isPlaying: Boolean = false,
    )

    private val _state = MutableStateFlow(NowPlaying())
    val state: StateFlow<NowPlaying> = _state.asStateFlow()

    fun publish(title: String, artist: String, line: String, hasLyric: Boolean, isPlaying: Boolean) {
        _state.value = NowPlaying(title, artist, line, hasLyric, isPlaying)
    }

    fun clear() {
        _state.value = NowPlaying()
    }
}
