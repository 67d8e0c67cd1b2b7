/*
 * Builds a song's download file name, ending in .mp3, from its artist and title, with characters
 * that are not allowed in file names replaced.
 */
package cn.syretix.yinsou.data

import cn.syretix.yinsou.data.model.Song

internal object DownloadFileNames {
    fun of(song: Song): String {
        val raw = if (song.artist.isBlank()) song.title else "${song.artist} - ${song.title}"
        // The name is cut to 96 characters, and a blank result (such as a title made only of dots)
        // falls back to the song id.
        val stem = sanitize(raw)
            .take(96)
            .ifBlank { "yinsou-${song.id}" }
        return "$stem.mp3"
    }

    fun sanitize(value: String): String {
        return value
            .replace(BLANKS, " ")
            .replace(ILLEGAL, "_")
            .trim()
            .trim('.')
    }

    private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]")
    private val BLANKS = Regex("\\s+")
}
