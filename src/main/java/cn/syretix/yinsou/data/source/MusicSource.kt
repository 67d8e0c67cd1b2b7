/*
 * Defines the contract that each music provider implements. The playlist methods default to empty
 * lists, and downloadUrl defaults to playUrl, so a minimal source only has to supply id, label,
 * search, playUrl and lyric.
 */
package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import java.io.UnsupportedEncodingException

interface MusicSource {
    val id: String
    val label: String

    suspend fun recommendPlaylists(): List<Playlist> = emptyList()
    suspend fun toplists(): List<Playlist> = emptyList()
    suspend fun playlistSongs(playlist: Playlist): List<Song> = emptyList()
    @Throws(SourceUnavailable::class, UnsupportedEncodingException::class)
    suspend fun search(keyword: String, limit: Int = 30): List<Song>
    @Throws(SourceUnavailable::class, UnsupportedEncodingException::class)
    suspend fun playUrl(song: Song): String?
    /** 下载时的取流；默认退回试听 URL，音源可覆盖它。 */
    @Throws(SourceUnavailable::class, UnsupportedEncodingException::class)
    suspend fun downloadUrl(song: Song): String? = playUrl(song)
    /** 检查歌曲在此音源是否可用；默认视为可用。 */
    suspend fun inspectAvailable(song: Song): Boolean = true
    /**
     * Has no default, so each source decides what a missing lyric looks like.
     */
    suspend fun lyric(song: Song): String?
    val requiresConfig: Boolean get() = false
}
