package cn.syretix.yinsou.data.source

/**
 * Pure scanner-rule tables: the marker/extension sets that decide which
 * directories look like music libraries and which files are audio.
 */
object LocalScanRules {

    /** Common subdirectory candidates to probe under a picked root. */
    val CANDIDATE_DIRS = listOf(
        "Music",
        "Download",
        "netease/cloudmusic/Music",
        "kgmusic/download",
        "kugou/download",
        "migu",
        "",
    )

    /** Folder-name keywords that signal a likely music directory. */
    fun looksLikeMusicDir(name: String): Boolean =
        name.contains("music", ignoreCase = true) ||
            "" == name ||
            "" == name

    /** Audio file extensions the scanner collects. */
    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "ape", "wma"
    )

    fun isAudioFile(fileName: String): Boolean {
        val dot = fileName.lastIndexOf('.')
        if (dot <= 0 || dot == fileName.length - 1) return false
        return fileName.substring(dot + 1).lowercase() in AUDIO_EXTENSIONS
    }
}
