package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Song
import cn.syretix.yinsou.data.net.Http
import cn.syretix.yinsou.data.source.PlaybackUnavailable.Reason
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 网易云音乐公开接口：
 *  - 搜索：`/search/get`
 *  - 播放：`/song/media/outer/url?id=ID`（免登录；只解析跳转目标）
 *  - 歌词：`/song/lyric?id=ID`
 *
 * 风险：无版权或付费单曲会跳转到 `/404`，我们把它映射为 [PlaybackUnavailable]。
 */
class NeteaseSource : MusicSource {

    override val id = "netease"
    override val label = "网易云（内置·实验性）"

    /**
     * ignoreUnknownKeys skips the many response fields never read, and isLenient tolerates loosely
     * formatted JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val site = "https://music.163.com"
    private val api = "$site/api"
    private val referer = "$site/"

    /** outer url 接口返回 302，跳转到实际资源地址。 */
    private fun outerUrl(songId: String) = "$site/song/media/outer/url?id=$songId.mp3"

    override suspend fun search(keyword: String, limit: Int): List<Song> {
        // Blank keywords return early, so no request is made.
        if (keyword.isBlank()) return emptyList()
        val url = "$api/search/get?s=${URLEncoder.encode(keyword, "UTF-8")}" +
            "&type=1&limit=$limit&offset=0"
        val body = Http.text(url, referer)
        // A non-JSON body, such as an HTML page, surfaces as SourceUnavailable instead of a raw
        // parse exception.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }
            .getOrElse { throw SourceUnavailable("网易云接口返回了非 JSON 内容，可能被限流") }
        // A response without result.songs yields an empty list rather than an error.
        val songs = root["result"]?.jsonObject?.get("songs")?.jsonArray ?: return emptyList()

        return songs.mapNotNull { el ->
            val o = el.jsonObject
            // Entries lacking a numeric id are dropped; other missing fields default to empty
            // strings or 0.
            val songIdNum = o["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val artistName = o["artists"]?.jsonArray
                ?.joinToString("/") { it.jsonObject["name"]?.jsonPrimitive?.content ?: "" } ?: ""
            val album = o["album"]?.jsonObject
            Song(
                id = songIdNum.toString(),
                title = o["name"]?.jsonPrimitive?.content ?: "",
                artist = artistName,
                album = album?.get("name")?.jsonPrimitive?.content ?: "",
                durationMs = o["duration"]?.jsonPrimitive?.longOrNull ?: 0,
                source = id,
                cover = album?.get("picUrl")?.jsonPrimitive?.content ?: ""
            )
        }
    }

    override suspend fun playUrl(song: Song): String {
        val target = outerUrl(song.id)
        // 只解析 302 跳转目标
        val (status, location) = try {
            Http.resolveRedirect(target, referer)
        } catch (t: Throwable) {
            throw PlaybackUnavailable(Reason.REQUEST_FAILED, t.message ?: "")
        }
        // 跳转到 /404 页面 => 该曲无版权/付费，无可播放源
        if (status in 300..399 && !location.isNullOrBlank()) {
            if (location.contains("/404") || location.contains("404.")) {
                throw PlaybackUnavailable(Reason.NO_COPYRIGHT)
            }
            return location            // 真实音频地址
        }
        // A 3xx without Location reaches the next check and becomes REQUEST_FAILED with "HTTP
        // 302".
        if (status == 403 || status == 404) throw PlaybackUnavailable(Reason.NO_COPYRIGHT)
        if (status !in 200..299) throw PlaybackUnavailable(Reason.REQUEST_FAILED, "HTTP $status")
        // 没有跳转且 2xx：直接用该地址
        return target
    }

    override suspend fun inspectAvailable(song: Song): Boolean = try {
        val (status, location) = Http.resolveRedirect(outerUrl(song.id), referer)
        // The same redirect rule as playUrl, but a missing Location or any exception yields false
        // instead of throwing.
        if (status in 300..399) {
            location?.let { !it.contains("/404") && !it.contains("404.") } ?: false
        } else status in 200..299
    } catch (_: Throwable) { false }

    override suspend fun lyric(song: Song): String = try {
        val root = json.parseToJsonElement(Http.text("$api/song/lyric?id=${song.id}&lv=1&kv=1&tv=-1", referer)).jsonObject
        (root["lrc"] as? JsonObject)?.get("lyric")?.jsonPrimitive?.content ?: ""
    } catch (_: Throwable) { "" }
}
