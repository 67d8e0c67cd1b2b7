/*
 * Serializable playlist record whose optional fields default to empty or zero, plus a derived key.
 */
package cn.syretix.yinsou.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val source: String = "",
    val cover: String = "",
    val trackCount: Int = 0,
    val creator: String = "",
    val description: String = "",
    val updateFrequency: String = "",
    val playCount: String = "",
    val kind: String = "playlist",
) {
    /**
     * Example: kind playlist, source a and id 7 give playlist:a:7. It has no backing field, so it
     * is not serialized.
     */
    val key: String get() = "$kind:$source:$id"
}
