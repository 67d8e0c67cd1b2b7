/*
 * Turns search-result and listing HTML into Song and Playlist models with Jsoup selectors. It
 * reads data-* attributes first, then falls back to link query strings and visible text. Each
 * public parser returns an empty list for blank input and skips cards without an id or title. The
 * two playlist parsers drop repeats by source plus id, keeping the first card seen. Covers are
 * returned as written, so callers pass results through the absolutize functions with the page's
 * base URL.
 */
package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Playlist
import cn.syretix.yinsou.data.model.Song
import java.net.URI
import java.net.URLDecoder
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Extracts structured song / playlist data out of HTML fragments.
 * No network, no Android, no reflection: runs on the plain JVM.
 */
object HtmlParsers {

    /** Result-page `li.song-card` elements → normalised [Song]s (rejects
     *  empty ids and local-* sources). */
    fun songCards(html: String): List<Song> {
        if (html.isBlank()) return emptyList()
        val doc = Jsoup.parse(html)
        val out = mutableListOf<Song>()
        for (card in doc.select("li.song-card")) {
            val id = card.attr("data-id").trim()
            val source = card.attr("data-source").trim().lowercase()
            // Source is lowercased before the check, so "Local" and "LOCAL_FILE" are rejected too;
            // a blank source is kept.
            if (id.isEmpty() || source.startsWith("local")) continue
            // data-duration is read as seconds: "215.5" becomes 215500 ms, while a missing,
            // non-numeric, zero or negative value gives 0.
            out += Song(
                id = id,
                title = card.attr("data-name").trim(),
                artist = card.attr("data-artist").trim(),
                album = card.attr("data-album").trim(),
                durationMs = (card.attr("data-duration").toDoubleOrNull() ?: 0.0)
                    .takeIf { it > 0 }?.let { (it * 1000).toLong() } ?: 0L,
                source = source,
                cover = card.attr("data-cover").trim(),
            )
        }
        return out
    }

    /** `div.playlist-card` elements → [Playlist]s with `kind = "playlist"`. */
    fun playlistCards(html: String): List<Playlist> {
        if (html.isBlank()) return emptyList()
        val doc = Jsoup.parse(html)
        val out = mutableListOf<Playlist>()
        val seen = HashSet<String>()
        for (card in doc.select("div.playlist-card")) {
            val onClick = card.attr("onclick")
            // The card's link appears only inside its onclick handler; for example,
            // navigateTo('/playlist?id=7&source=qq') yields id 7 and source qq from the query.
            val href = Regex("""navigateTo\('([^']+)'\)""").find(onClick)?.groupValues?.get(1)
            val hrefParams = queryParams(href)
            // dataAttr also searches descendants, so the id may sit on an inner element; the href
            // id is used only when no non-blank data-external-id exists.
            val id = dataAttr(card, "external-id").ifBlank { hrefParams["id"].orEmpty() }.trim()
            val title = dataAttr(card, "name").ifBlank { hrefParams["name"].orEmpty() }
                .ifBlank { card.selectFirst(".playlist-title")?.text().orEmpty() }.trim()
            if (id.isEmpty() || title.isEmpty()) continue
            val source = dataAttr(card, "source").ifBlank { hrefParams["source"].orEmpty() }.lowercase()
            // Source may be empty here, giving a key like ":7"; add returns false for a repeat, so
            // later duplicates are skipped.
            if (!seen.add("$source:$id")) continue
            // Track count prefers data-track-count, then the first number followed by 首 in the
            // card's text ("32 首" gives 32), else 0.
            out += Playlist(
                id = id,
                name = title,
                source = source,
                cover = dataAttr(card, "cover").ifBlank { coverOf(card) },
                trackCount = dataAttr(card, "track-count").toIntOrNull()
                    ?: Regex("""(\d+)\s*首""").find(card.text())?.groupValues?.get(1)?.toIntOrNull()
                    ?: 0,
                creator = dataAttr(card, "creator").ifBlank { card.selectFirst(".playlist-author")?.text().orEmpty() }.trim(),
                description = dataAttr(card, "description"),
                kind = "playlist",
            )
        }
        return out
    }

    /** `a.toplist-card` → [Playlist]s with `kind = "toplist"`. */
    fun toplists(html: String): List<Playlist> {
        if (html.isBlank()) return emptyList()
        val doc = Jsoup.parse(html)
        val out = mutableListOf<Playlist>()
        val seen = HashSet<String>()
        for (card in doc.select("a.toplist-card")) {
            // Toplist id, name and source come only from the anchor's href query; the name falls
            // back to the .toplist-title text.
            val params = queryParams(card.attr("href"))
            val id = params["toplist_id"].orEmpty().trim()
            val title = params["toplist_name"].orEmpty()
                .ifBlank { card.selectFirst(".toplist-title")?.text().orEmpty() }.trim()
            if (id.isEmpty() || title.isEmpty()) continue
            val source = params["source"].orEmpty().lowercase()
            if (!seen.add("$source:$id")) continue
            // Play count is the text right after the headphones icon, falling back to
            // .toplist-play-count when that is blank.
            out += Playlist(
                id = id,
                name = title,
                source = source,
                cover = coverOf(card),
                trackCount = Regex("""(\d+)\s*首""").find(card.text())?.groupValues?.get(1)?.toIntOrNull() ?: 0,
                updateFrequency = card.selectFirst(".toplist-freq-tag")?.text().orEmpty().trim(),
                playCount = (card.selectFirst("i.fa-headphones")?.nextSibling()?.toString()?.trim()
                    .orEmpty().ifBlank { card.selectFirst(".toplist-play-count")?.text().orEmpty() }),
                kind = "toplist",
            )
        }
        return out
    }

    /** Resolve relative covers against [baseUrl]; absolute ones are kept. */
    fun absolutizeCovers(items: List<Song>, baseUrl: String): List<Song> {
        // With a blank base the list is returned unchanged; otherwise only non-blank relative
        // covers change, each in a copied Song.
        if (baseUrl.isBlank()) return items
        return items.map { s ->
            if (s.cover.isNotBlank() && !isAbsolute(s.cover)) s.copy(cover = urlJoin(baseUrl, s.cover)) else s
        }
    }

    /**
     * Same rule as absolutizeCovers, applied to playlist covers.
     */
    fun absolutizePlaylistCovers(items: List<Playlist>, baseUrl: String): List<Playlist> {
        if (baseUrl.isBlank()) return items
        return items.map { p ->
            if (p.cover.isNotBlank() && !isAbsolute(p.cover)) p.copy(cover = urlJoin(baseUrl, p.cover)) else p
        }
    }

    // ═════════════════════════ helpers ═════════════════════════

    private fun isAbsolute(url: String): Boolean {
        val l = url.lowercase()
        // The prefix test ignores case; a protocol-relative "//host/x" does not count, so it is
        // resolved against the base and takes the base's scheme.
        return l.startsWith("http://") || l.startsWith("https://") || l.startsWith("data:") || l.startsWith("file://")
    }

    private fun dataAttr(card: Element, name: String): String =
        card.attr("data-$name").ifBlank {
            // allElements lists the card first, then its descendants in document order, so the
            // first non-blank match wins.
            card.allElements.firstNotNullOfOrNull { e -> e.attr("data-$name").takeIf { it.isNotBlank() } }.orEmpty()
        }

    private fun coverOf(card: Element): String =
        card.selectFirst("img")?.let { it.attr("src").ifBlank { it.attr("data-src") } }.orEmpty().trim()

    private fun queryParams(url: String?): Map<String, String> {
        if (url.isNullOrBlank()) return emptyMap()
        // A URL that fails to parse yields an empty map rather than an exception.
        return runCatching {
            val q = URI(url).rawQuery ?: return emptyMap()
            q.split("&").mapNotNull {
                val eq = it.indexOf('=')
                // Parts without '=' or with an empty name are dropped; if a name repeats, toMap
                // keeps the last value.
                if (eq <= 0) null
                else decode(it.substring(0, eq)) to decode(it.substring(eq + 1))
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * URLDecoder turns '+' into a space; a malformed % escape makes it throw, and the raw text is
     * returned.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    private fun urlJoin(base: String, path: String): String =
        runCatching { URI("$base/").resolve(path).toString() }.getOrDefault("$base/$path")
}
