package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Song
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 起播失败后的"备用源"挂钩：通过自建 server（见 SourceRegistry）找出同一首歌的可用版本。
 *
 * 先用当前列表做种子，再按"歌名 主歌手"搜索，候选均经 server.inspectAvailable 验证可播。
 *
 * 本实例会记录验证失败的候选，之后不再重复尝试同一源。
 */
class AlternativeFinder(
    private val registry: SourceRegistry,
    private val triedKeys: MutableSet<String> = mutableSetOf(),
) {
    private val searchCache = HashMap<String, List<Song>>()

    /**
     * 为失败的 source 找一个可立即起播的备用对象；没有则 null。
     * 1) 种子：先复用当前列表里的版本候选，验证可播即用；
     * 2) 搜索：按"歌名 主歌手"搜索一次（结果按关键词缓存，失败视为空），
     *    再逐个验证候选到找到可播为止。
     */
    suspend fun findPlayable(failed: Song, pool: List<Song> = emptyList()): Song? {
        if (!registry.hasServer) return null
        val server = registry.serverSource()

        SourceFallback.findAlternatives(failed, pool, triedKeys)
            .let { probe(it, server) }?.let { return it }

        val query = searchQuery(failed)
        if (query.isBlank()) return null
        val results = synchronized(searchCache) { searchCache[query] }
            ?: runCatching { server.search(query, 25) }.getOrDefault(emptyList())
                // The sources turn a cancelled request into a failure: stop before caching it as no results.
                .also { currentCoroutineContext().ensureActive() }
                .also { synchronized(searchCache) { searchCache[query] = it } }
        val candidates = SourceFallback.findAlternatives(failed, results, triedKeys)
        return probe(candidates, server)
    }

    /**
     * 依次验证候选，返回第一个可播的；验证失败（或出错）的候选记入 triedKeys。
     * 全部不可用返回 null。
     */
    private suspend fun probe(candidates: List<SourceFallback.Candidate>, server: ServerSource): Song? {
        for (c in candidates) {
            if (runCatching { server.inspectAvailable(c.song) }.getOrDefault(false)) return c.song
            // A cancelled caller stops here, so its remaining candidates are not recorded as tried.
            currentCoroutineContext().ensureActive()
            // Both unavailable and throwing candidates are recorded, so later calls on this
            // instance skip them.
            triedKeys += c.song.key
        }
        return null
    }

    companion object {
        /** 搜索关键词：去掉原 title 里的括号修饰，拼"歌名 主歌手"，避免被版本词带偏。 */
        fun searchQuery(failed: Song): String {
            // Opening and closing marks need not match. "晴天 (Live)【MV】" becomes "晴天".
            val clean = failed.title.replace(Regex("[（(\\[【《][^）)\\]】》]*[）)\\]】》]"), "").trim()
            // Only the first artist is kept: "A/B & C" gives "A".
            val artist = failed.artist.split("/", "&").first().trim()
            return "$clean $artist".trim()
        }
    }
}
