package cn.syretix.yinsou.data

/**
 * 把 SAF 文档 id 映射为**真实文件路径**。
 *
 * 例如 `primary:Music/YinSou/x.mp3` → `/storage/emulated/0/Music/YinSou/x.mp3`，
 * 连续的斜杠会被合并为一个。
 * 仅支持主存储 (`primary:`)；非主存储卷返回 null，由调用方自行处理。
 */
object SafPaths {

    const val PRIMARY_ROOT = "/storage/emulated/0"

    /**
     * 把 SAF 文档 id（如 `primary:Music/YinSou/x.mp3`）转成 [root] 下的绝对路径。
     * 非 `primary:` 前缀或路径为空时返回 null。
     */
    fun absolutePath(documentId: String, root: String = PRIMARY_ROOT): String? {
        val colon = documentId.indexOf(':')
        // Rejects ids with no colon (index -1) as well as ids with an empty volume such as ":x".
        if (colon <= 0) return null
        val volume = documentId.substring(0, colon)
        val rel = documentId.substring(colon + 1)
        if (volume != "primary" || rel.isBlank()) return null
        // Example: root "/storage/emulated/0/" with id "primary:/Music//x.mp3" gives
        // "/storage/emulated/0/Music/x.mp3".
        return "$root/$rel".replace(Regex("/{2,}"), "/")
    }
}
