package cn.syretix.yinsou.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val durationMs: Long = 0,
    val source: String = "",
    val cover: String = "",
) {
    /**
     * Getter without backing field, so never serialized; e.g. "netease:186016".
     */
    val key: String get() = "$source:$id"

    val displayArtist: String get() = artist.ifBlank { "未知歌手" }
}
