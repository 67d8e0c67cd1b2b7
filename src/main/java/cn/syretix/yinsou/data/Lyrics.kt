/*
 * Turns LRC text into time-sorted lyric lines, each split into timed chunks, and finds the line
 * for a playback position. parse drops empty, metadata and credit lines, converts each time tag to
 * milliseconds with tagToMs, and sorts the result. indexAt depends on that sorted order for its
 * binary search.
 */
package cn.syretix.yinsou.data

/** LRC 解析 + 时戳对齐。 */
object Lyrics {

    data class Chunk(val timeMs: Long, val text: String)
    data class Line(val timeMs: Long, val text: String, val chunks: List<Chunk>)

    /**
     * Matches [mm:ss], [mm:ss.f] or [mm:ss:fff]: one or two minute digits, exactly two second
     * digits, and an optional fraction of one to three digits after a dot or colon.
     */
    private val TIME_TAG = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?]""")
    // 忽略常见元信息行 [ti:] [ar:] [al:] ...
    private val META_TAG = Regex("""^\[(ti|ar|al|by|offset|length|kana|re|ve|au):""", RegexOption.IGNORE_CASE)
    // 过滤“作词/作曲/编曲/混音/和声/录音”等 LRC 署名行
    private val CREDIT_TAG = Regex(
        "^(?:作词|作詞|作曲|编曲|編曲|填词|填詞|作詞\\s*/\\s*作曲|作词\\s*/\\s*作曲" +
            "|混音|混縮|混缩|母带|母帶|和声|和聲|监制|監製|制作人|製作人|出品人?" +
            "|统筹|統籌|录音|錄音|吉他|贝斯|貝斯|键盘|鍵盤|鼓|弦乐|弦樂|和音|伴唱" +
            "|原曲|改编|改編|翻唱|演唱|主唱|独奏|配唱|OP|SP)\\s*[:：]",
        RegexOption.IGNORE_CASE,
    )

    /** 解析 LRC 文本。同一行多个时戳 → 拆成该行的多个 chunk；行首连续的时戳 → 同一句的多行。 */
    fun parse(raw: String?): List<Line> {
        if (raw.isNullOrBlank()) return emptyList()
        val lines = mutableListOf<Line>()
        raw.lineSequence().forEach { srcLine ->
            val s = srcLine.trim()
            if (s.isEmpty() || META_TAG.containsMatchIn(s)) return@forEach
            val tags = TIME_TAG.findAll(s).toList()
            if (tags.isEmpty()) return@forEach
            // 每个 tag 后跟随到下一个 tag 的内容作为一个 chunk
            val chunks = mutableListOf<Chunk>()
            // 行首连续的时戳（[00:12.00][01:30.00]同一句）共用后面的歌词，每个各成一行
            val shared = mutableListOf<Long>()
            // For "[00:12.00][01:30.00]Hi", the first tag is followed directly by the second, so
            // 12000 goes to shared, and the second tag yields chunk (90000, "Hi"). An empty tag
            // that comes after text has started is dropped.
            tags.forEachIndexed { i, m ->
                val tStart = m.range.last + 1
                val tEnd = if (i + 1 < tags.size) tags[i + 1].range.first else s.length
                if (tEnd > tStart) {
                    val text = s.substring(tStart, tEnd)
                    if (text.isNotEmpty()) {
                        chunks += Chunk(tagToMs(m), text)
                    }
                } else if (chunks.isEmpty()) shared += tagToMs(m)
            }
            if (chunks.isNotEmpty()) {
                // Chunk texts are joined as they are, so spacing between tags survives; only the
                // outer whitespace is trimmed.
                val txt = chunks.joinToString("") { it.text }.trim()
                if (!CREDIT_TAG.containsMatchIn(txt)) {
                    // A line's time is its first chunk's tag, even if later tags are earlier.
                    lines += Line(chunks[0].timeMs, txt, chunks)
                    // Each shared time gets a copy of the line with every chunk shifted by the
                    // same offset; in the example, the copy's chunk lands at 90000 − 90000 + 12000
                    // = 12000.
                    shared.forEach { t -> lines += Line(t, txt, chunks.map { it.copy(timeMs = it.timeMs - chunks[0].timeMs + t) }) }
                }
            }
        }
        /**
         * sortedBy is stable, so lines with equal times keep their input order.
         */
        return lines.sortedBy { it.timeMs }
    }

    /** 二分找最后一个 timeMs <= positionMs 的行；lines 为空时返回 -1。 */
    fun indexAt(lines: List<Line>, positionMs: Long): Int {
        if (lines.isEmpty()) return -1
        // idx starts at 0, so a position before the first line returns 0, not -1.
        var lo = 0; var hi = lines.lastIndex; var idx = 0
        while (lo <= hi) {
            // ushr 1 halves the sum without turning negative if the Int addition overflows.
            val mid = (lo + hi) ushr 1
            if (lines[mid].timeMs <= positionMs) { idx = mid; lo = mid + 1 } else hi = mid - 1
        }
        return idx
    }

    private fun tagToMs(m: MatchResult): Long {
        // Example: [01:02.5] gives (1*60 + 2)*1000 + 500 = 62500 ms. Seconds are not capped at 59,
        // so [00:75] gives 75000.
        val mm = m.groupValues[1].toLongOrNull() ?: 0L
        val ss = m.groupValues[2].toLongOrNull() ?: 0L
        val frac = m.groupValues[3]
        val ms = fractionToMs(frac)
        return (mm * 60 + ss) * 1000 + ms
    }

    /** "1" → 100, "12" → 120, "123" → 123。 */
    private fun fractionToMs(f: String): Long = when (f.length) {
        0 -> 0L
        1 -> f.toLong() * 100
        2 -> f.toLong() * 10
        else -> f.take(3).toLong()
    }
}
