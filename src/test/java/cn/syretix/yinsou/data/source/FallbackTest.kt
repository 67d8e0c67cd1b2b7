/*
 * Checks how a replacement for an unplayable song is found. SourceFallback works on a given pool:
 * it normalises titles, excludes the failed song and any tried keys, and ranks candidates in tiers
 * by how well the artist matches. AlternativeFinder searches the server and keeps only versions
 * the server can actually play, recording in the shared set the keys it tried.
 */
package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.StandIns
import cn.syretix.yinsou.data.model.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FallbackTest {
    @Test
    fun sameSongIsFoundByNormalisedTitleAndRankedByArtist() {
        // Normalising lower-cases the title, removes bracketed parts and a trailing " - Live", and
        // drops spaces.
        assertEquals("somesong", SourceFallback.normalizeTitle("Some Song (Live) [4K]"))
        assertEquals("晴天", SourceFallback.normalizeTitle("晴天 - Live"))
        val failed = Song("1", "晴天", "周杰伦", source = "netease")
        val pool = listOf(
            failed,
            Song("2", "晴天 (Live)", "别人", source = "qq"),
            Song("3", "晴天", "周杰伦/五月天", source = "kuwo"),
            Song("4", "晴天【MV】", "周杰伦", source = "kugou"),
            Song("5", "雨天", "周杰伦", source = "qq"),
            Song("6", "晴天", "周杰伦", source = "migu"),
        )
        val found = SourceFallback.findAlternatives(failed, pool, triedKeys = setOf("migu:6"))
        // Tier 0 is an exact artist match, tier 1 an artist list that contains the artist, and
        // tier 2 any other artist. The song with a different title and the key already in
        // triedKeys are left out.
        assertEquals(listOf("kugou:4", "kuwo:3", "qq:2"), found.map { it.song.key })
        assertEquals(listOf(0, 1, 2), found.map { it.tier })
        // A title that normalises to empty matches nothing.
        assertTrue(SourceFallback.findAlternatives(Song("7", "(Live)"), pool).isEmpty())
    }

    @Test
    fun alternativeFinderTakesOnlyVersionsTheServerCanPlay() = runBlocking {
        // The query keeps only the title with its bracketed parts removed and the first artist
        // before / or &.
        assertEquals("晴天 周杰伦", AlternativeFinder.searchQuery(Song("1", "晴天 (Live)【MV】", "周杰伦/五月天 & 阿信")))
        val registry = SourceRegistry()
        val noRights = Song("186016", "晴天", "周杰伦", source = "netease")
        // With no server URL set, the finder returns null.
        assertNull(AlternativeFinder(registry).findPlayable(noRights))

        StandIns.start()
        registry.setServerUrl(StandIns.SERVER)
        val tried = mutableSetOf<String>()
        val finder = AlternativeFinder(registry, tried)
        assertEquals("kuwo:40168401", finder.findPlayable(noRights)?.key)
        // Another copy fails: the server's netease version can't play, is passed over and remembered.
        assertEquals("kuwo:40168401", finder.findPlayable(Song("9", "晴天", "周杰伦", source = "kugou"))?.key)
        assertTrue("netease:186016" in tried)
        // A song that has no playable copy on the server yields null.
        assertNull(finder.findPlayable(Song("003YsQlx03", "海阔天空", "Beyond", source = "qq")))
    }
}
