/*
 * Checks the LRC parser and the position lookup. Parsing sorts lines by time and drops tag lines,
 * credit lines and untimed lines. Inline word stamps are joined into one line that keeps chunks,
 * and a line with several leading stamps is repeated under each of them.
 */
package cn.syretix.yinsou.data

import org.junit.Assert.assertEquals
import org.junit.Test

class LyricsTest {
    @Test
    fun parseKeepsTimedLinesInOrderAndDropsMetaAndCredits() {
        val lines = Lyrics.parse(
            """
            [ti:晴天]
            [00:20.5]第二句
            [00:01.00]作词：周杰伦
            [00:05.12]第一句
            [00:30.123]逐[00:31.0]字
            [00:40.00][01:10.00]副歌
            没有时间的行
            """.trimIndent(),
        )
        assertEquals(listOf("第一句", "第二句", "逐字", "副歌", "副歌"), lines.map { it.text })
        // Fractions are read by digit count: .5 is 500 ms, .12 is 120 ms and .123 is 123 ms. A
        // stamp of 01:10.00 gives 70000.
        assertEquals(listOf(5120L, 20500L, 30123L, 40000L, 70000L), lines.map { it.timeMs })
        assertEquals(listOf(30123L, 31000L), lines[2].chunks.map { it.timeMs })
        assertEquals(emptyList<Lyrics.Line>(), Lyrics.parse("  "))
    }

    @Test
    fun indexAtFindsTheLastLineStartedByThePosition() {
        val lines = Lyrics.parse("[00:01.00]a\n[00:02.00]b\n[00:03.00]c")
        // An empty list gives -1. Otherwise the result is the last line whose time has passed,
        // clamped to the first line: position 0, before the line at 1000, still gives 0.
        assertEquals(-1, Lyrics.indexAt(emptyList(), 5000))
        assertEquals(0, Lyrics.indexAt(lines, 0))
        assertEquals(1, Lyrics.indexAt(lines, 2000))
        assertEquals(1, Lyrics.indexAt(lines, 2999))
        assertEquals(2, Lyrics.indexAt(lines, 60_000))
    }
}
