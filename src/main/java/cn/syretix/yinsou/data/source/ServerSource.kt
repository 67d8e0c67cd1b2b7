/*
 * Implements the music source interface against a self-hosted HTTP server by building query URLs
 * under a configured base address. Listing calls fetch HTML and pass it through HtmlParsers, then
 * make relative cover paths absolute against that same base. Play and download calls only build a
 * proxy URL and make no request. Each call reads the base address again, so a changed setting
 * applies to the next call.
 */
package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.net.Http
import java.net.URLEncoder

/**
 * music-dl 自建服务。
 * 路由：/music/search?q=&type=song · /music/download?id=&source=&name=&artist=&album=&cover=[&stream=1]
 *      /music/lyric?id=&source= · /music/recommend · /music/toplists · /music/playlist
 */
class ServerSource(
    private val baseUrlProvider: () -> String,
) : MusicSource {
    override val id = "server"
    override val label = "聚合（自建服务）"
    override val requiresConfig = true

    private fun base(): String =
        baseUrlProvider().trim().ifBlank {
            throw SourceUnavailable("尚未配置服务器地址。请在「设置」里填入电脑上 music-dl 的地址，例如 http://192.168.1.10:27183")
        }.trimEnd('/')

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    override suspend fun search(keyword: String, limit: Int): List<Song> {
        val b = base()
        val html = Http.text("$b/music/search?q=${enc(keyword)}&type=song")
        // The limit is not sent to the server: every parsed card is made absolute first, then the
        // list is cut to the first `limit` entries.
        return HtmlParsers.absolutizeCovers(HtmlParsers.songCards(html), b).take(limit)
    }

    override suspend fun playUrl(song: Song): String {
        return proxyUrl(song, stream = true)
    }

    /** 向服务端确认链接是否可用（返回里要有 "valid":true） */
    override suspend fun inspectAvailable(song: Song): Boolean {
        return try {
            val b = base()
            val url = "$b/music/inspect?id=${enc(song.id)}&source=${enc(song.source)}" +
                "&name=${enc(song.title.ifBlank{"Unknown"})}&artist=${enc(song.artist.ifBlank{"Unknown"})}"
            // A plain case-insensitive substring check on the response text, not JSON parsing.
            Http.text(url).contains("\"valid\":true", ignoreCase = true)
        } catch (_: Throwable) {
            // 查询失败时按不可用处理
            false
        }
    }

    override suspend fun downloadUrl(song: Song): String {
        return proxyUrl(song, stream = false)
    }

    /**
     * Only builds the URL. A blank title or artist is sent as "Unknown", and a blank album or
     * cover is left out entirely. playUrl adds stream=1, while downloadUrl does not.
     */
    private fun proxyUrl(song: Song, stream: Boolean): String {
        val b = base()
        val url = StringBuilder("id=").append(enc(song.id))
            .append("&source=").append(enc(song.source))
            .append("&name=").append(enc(song.title.ifBlank { "Unknown" }))
            .append("&artist=").append(enc(song.artist.ifBlank { "Unknown" }))
        if (song.album.isNotBlank()) url.append("&album=").append(enc(song.album))
        if (song.cover.isNotBlank()) url.append("&cover=").append(enc(song.cover))
        if (stream) url.append("&stream=1")
        return "$b/music/download?$url"
    }

    /**
     * Any failure, including a missing address, gives an empty lyric instead of an exception.
     */
    override suspend fun lyric(song: Song): String = runCatching {
        val b = base()
        Http.text("$b/music/lyric?id=${enc(song.id)}&source=${enc(song.source)}")
    }.getOrDefault("")

    /**
     * runCatching turns any failure, including a missing address, into an empty list, so callers
     * cannot tell "no data" from "no server".
     */
    override suspend fun recommendPlaylists(): List<Playlist> = runCatching {
        val b = base()
        HtmlParsers.absolutizePlaylistCovers(HtmlParsers.playlistCards(Http.text("$b/music/recommend")), b)
    }.getOrDefault(emptyList())

    override suspend fun toplists(): List<Playlist> = runCatching {
        val b = base()
        HtmlParsers.absolutizePlaylistCovers(HtmlParsers.toplists(Http.text("$b/music/toplists")), b)
    }.getOrDefault(emptyList())

    override suspend fun playlistSongs(playlist: Playlist): List<Song> = runCatching {
        val b = base()
        // Only kind "toplist" uses the toplist_songs route, which has its own parameter names.
        // Every other kind goes to /music/playlist.
        val url = if (playlist.kind == "toplist") {
            "$b/music/toplist_songs?source=${enc(playlist.source)}&toplist_id=${enc(playlist.id)}&toplist_name=${enc(playlist.name)}"
        } else {
            "$b/music/playlist?source=${enc(playlist.source)}&id=${enc(playlist.id)}&name=${enc(playlist.name)}"
        }
        HtmlParsers.absolutizeCovers(HtmlParsers.songCards(Http.text(url)), b)
    }.getOrDefault(emptyList())

    /** 探测服务器是否可用，并返回读到的榜单数 */
    suspend fun ping(): Result<String> = runCatching {
        val b = base()
        val html = Http.text("$b/music/toplists")
        if (html.isBlank()) throw SourceUnavailable("服务器返回空页面")
        val n = HtmlParsers.toplists(html).size
        if (n == 0) throw SourceUnavailable("已连接，但没有 /music/toplists（music-dl 需 ≥ 1.1.2）")
        "连接成功：读到 $n 个榜单"
    }
}
