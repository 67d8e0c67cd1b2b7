package cn.syretix.yinsou.data.source

import cn.syretix.yinsou.data.model.Song
import java.util.Locale

/**
 * Cross-source fallback: when a song's URL fails, find the "same song" in
 * the current queue by normalized title, so playback can continue on a
 * different copy.
 *
 * ## Normalized title
 *
 * Strip bracketed content (()（）[]【】《》) twice →
 * drop trailing version markers (- live/- remix/- 纯音乐/…) → remove
 * whitespace → lowercase.
 * "Some Song (Live) [4K]" → "somesong".
 *
 * ## Same-song rule
 *
 * Normalized titles are equal. Artist comparison only orders the
 * candidates: exact artist match first, containment second, unrelated last.
 */
object SourceFallback {

    /** Normalize a title down to its core: drop bracketed parts, trailing
     *  version markers and whitespace. */
    fun normalizeTitle(title: String): String {
        // A blank title normalizes to "", which findAlternatives treats as having no same-song
        // match.
        if (title.isBlank()) return ""
        var t = title
        // Drop bracketed content twice ("Title (Remix) [2024Ver]" → "Title").
        repeat(2) { t = t.replace(Regex("""[（(\[【《][^）)\]】》]*[）)\]】》]"""), "") }
        // Drop trailing dash-separated version markers ("- live"/"— remix"/"- 伴奏").
        t = t.replace(
            Regex("""\s*[-—\-]+\s*(live|remix|纯音乐|伴奏|片段|demo|版|dj版|dj|instrumental|acoustic|cover|现场|清唱|合唱|演奏)\s*$""", RegexOption.IGNORE_CASE),
            "",
        )
        // Whitespace is removed only after the marker strip, because that pattern needs the spaces
        // around the dash. ROOT keeps lowercasing the same on every device locale.
        return t.replace(Regex("""\s+"""), "").lowercase(Locale.ROOT)
    }

    /**
     * Artist match tier (lower is better):
     * 0 = exact, 1 = one contains the other or either is empty,
     * 2 = both non-empty but unrelated.
     */
    private fun artistScore(failedArtist: String, candidateArtist: String): Int {
        val a = failedArtist.trim().lowercase(Locale.ROOT)
        val b = candidateArtist.trim().lowercase(Locale.ROOT)
        // An empty artist on either side gets the middle tier, so an unknown artist ranks with
        // partial matches rather than last.
        if (a.isEmpty() || b.isEmpty()) return 1
        if (a == b) return 0
        return if (a.contains(b) || b.contains(a)) 1 else 2
    }

    /** A same-song alternative from the pool with its artist-match tier. */
    data class Candidate(val song: Song, val tier: Int)

    /**
     * From [pool], find alternatives for [failed]: same normalized title,
     * different key, and not in [triedKeys].
     * Sorted by artist-match tier (exact → containment → unrelated).
     */
    fun findAlternatives(
        failed: Song,
        pool: List<Song>,
        triedKeys: Set<String> = emptySet(),
    ): List<Candidate> {
        val failedNorm = normalizeTitle(failed.title)
        /**
         * Titles that are empty after normalizing, such as "(Live)", return nothing; otherwise
         * every such song would match every other one.
         */
        if (failedNorm.isEmpty()) return emptyList()
        /**
         * sortedBy is stable, so songs within one tier keep their pool order.
         */
        return pool
            .asSequence()
            .filter { it.key != failed.key }
            .filter { it.key !in triedKeys }
            .filter { normalizeTitle(it.title) == failedNorm }
            .map { Candidate(it, artistScore(failed.artist, it.artist)) }
            .sortedBy { it.tier }
            .toList()
    }
}
