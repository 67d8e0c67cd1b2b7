package cn.syretix.yinsou.data

import cn.syretix.yinsou.data.model.Song
import kotlinx.serialization.Serializable

/**
 * Decoding a playlist with no songs field gives it an empty list.
 */
@Serializable
data class UserPlaylist(
    val id: String,
    val name: String,
    val songs: List<Song> = emptyList()
)
